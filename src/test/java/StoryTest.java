/*
 * Runs a single story game across ten tests. The class setup starts it once, and name order makes
 * each test go on from the state the one before left. Together they cover stage one, walls, jumps,
 * grabs and a throw that clears stage three, the save at stage six, a lost life, pickups and
 * letter bonuses. Positions are 1024 units to a tile, so column 3 is posX 3 * 1024 and row 22 is
 * posY 22 << 10.
 */
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest extends GameHarness {
    @BeforeClass
    public static void story() {
        newGame("STORY");
    }

    @Test
    public void test01_newGameShowsStageOneWithThePlayerThreeEnemiesAndTheHud() {
        hold();
        assertEquals(1, GameController.stageNumber);
        assertEquals(0, GameController.bossIndex);
        assertEquals(1, GameController.playerActor.tag);
        assertEquals(3, GameController.enemyCounter);
        for (int i = 0; i < 3; i++)
            assertTrue(enemy(i).actor.active && enemy(i).actor.tag >= 2 && enemy(i).actor.tag <= 14);
        assertEquals("the HUD's last line", "~120 ~190 ~060", TextRenderer.textBuffer.toString());
        // each loaded sprite counted once at its size, beside the map's cache, after scenes came and went
        int bytes = TileMap.cacheImage.getWidth() * TileMap.cacheImage.getHeight() * 2;
        for (Sprite sprite : Sprite.cache)
            bytes += sprite.cacheKey > 0 ? sprite.getMemorySize() : 0;
        assertEquals(bytes, Sprite.memoryUsed);
        resume();
    }

    @Test
    public void test02_fullActorPoolsGiveNoActorAndTheMapCacheBuildsWithoutARunner() {
        hold();
        // Marks each free slot (kind 0) of the 48 actors, so that only those are filled and
        // emptied again and slots already in use are left alone.
        boolean[] filled = new boolean[48];
        for (int i = 0; i < 48; i++) {
            filled[i] = Actor.pool[i].kind == 0;
            if (filled[i])
                Actor.pool[i].kind = Actor.KIND_MOVER;
        }
        // The finally block restores the pool even if an assertion fails, since the later tests
        // run on this same game.
        try {
            assertNull(Actor.newMover());
            assertNull(Actor.newBackground());
        } finally {
            for (int i = 0; i < 48; i++)
                if (filled[i])
                    Actor.pool[i].kind = 0;
        }
        GameController.tileMap.buildCache(null);
        assertTrue(GameController.tileMap.rendered);
        resume();
    }

    @Test
    public void test03_walkingStopsAtTheWall() {
        ToneChannel player = calm(3, 22);
        resume();
        // Held for 20 frames from column 3, the walk must end in phase 4 in column 1, where posX /
        // 1024 is 1.
        GameView.keyState = 1;
        frames(20);
        hold();
        GameView.keyState = 0;
        assertEquals(4, player.phase);
        assertTrue(player.posX < 3 * 1024);
        assertEquals(1, player.posX / 1024);
    }

    @Test
    public void test04_aJumpLandsOnThePlatformAbove() {
        int column = 1;
        // Scans right from column 1 for the first column whose row-18 tile is type 1, and puts the
        // player under it on row 22. The loop has no bound, so the map must hold such a tile.
        while (GameController.tileType(column, 18) != 1)
            column++;
        ToneChannel player = calm(column, 22);
        resume();
        // held up, it jumps again from the platform, which has none above it to reach
        press(4, "the jump", 20, () -> player.posY < 22 << 10);
        GameView.keyState = 0;
        // Landing counts only in phase 3 with posY exactly 18 << 10, four rows above the start.
        waitFor("the landing on the platform", 100, () -> player.phase == 3 && player.posY == 18 << 10);
    }

    @Test
    public void test05_aDashGrabsAndHoldingDestroysTheEnemyAndDropsAnItem() {
        ToneChannel player = calm(5, 22);
        ScriptRunner target = enemy(0);
        place(target.actor, 7, 22);
        int score = GameController.score, enemies = GameController.enemyCounter;
        resume();
        press(16, "the grab of the enemy", 20, () -> player.phase == 10 && phaseOf(target).phase == 10);
        // Holding the grab destroys the enemy for 15 points; after that it sits in phase 13, the
        // enemy counter is one lower and a pickup is out.
        waitFor("the enemy destroyed", 40, () -> GameController.score == score + 15);
        GameView.keyState = 0;
        assertEquals(13, phaseOf(target).phase);
        assertEquals(enemies - 1, GameController.enemyCounter);
        assertTrue("a treasure dropped", GameController.countPickups() > 0);
    }

    @Test
    public void test06_aThrowKnocksTheOthersDownDoublingThePointsAndAPerfectClears() {
        playStage(3);
        ToneChannel player = calm(5, 22);
        ScriptRunner thrown = enemy(0);
        // The thrown enemy stands one column from the player, and the other two further right at
        // columns 10 and 14.
        place(thrown.actor, 6, 22);
        place(enemy(1).actor, 10, 22);
        place(enemy(2).actor, 14, 22);
        // their points stay in these arrays after their slots are taken again
        int[] first = enemy(1).actor.attrs, second = enemy(2).actor.attrs;
        // a stunned enemy with a full gauge, as after a long hold
        thrown.setTarget(10);
        thrown.actor.attrs[30] = 1500;
        thrown.actor.attrs[27] = 3840;
        int score = GameController.score;
        resume();
        press(16, "the throw", 20, () -> phaseOf(thrown).phase == 11);
        GameView.keyState = 0;
        // The wait ends only once at most the thrown enemy is left and perfectFlag is set.
        waitFor("two knocked down, all but the thrown one", 60, () -> GameController.enemyCounter <= 1 && GameController.perfectFlag);
        // in either order, the second hit doubles the first
        assertEquals(25, Math.min(first[10], second[10]));
        assertEquals(50, Math.max(first[10], second[10]));
        assertTrue(GameController.score >= score + 25 + 50);
        waitFor("the stage cleared with PERFECT!!", 200, () -> GameController.stageNumber < 0 && "PERFECT!!".equals(GameController.messageText));
        hurry("stage 4", 200, () -> GameController.stageNumber == 4 && GameController.sceneLoaded[4]);
    }

    @Test
    public void test07_stageSixSaves() {
        playStage(6);
        // Reaching stage six shows GAME SAVED and writes the record, whose slot 6 then reads 6.
        assertEquals("GAME SAVED", GameController.messageText);
        assertEquals(-2, GameView.recordData[0]);
        assertEquals(6, GameView.recordData[6]);
    }

    @Test
    public void test08_touchingAnEnemyCostsALifeAndThePlayerRespawnsBlinking() {
        ToneChannel player = calm(5, 22);
        place(enemy(0).actor, 5, 22);
        int lives = GameController.lives;
        resume();
        waitFor("the hit", 10, () -> player.phase == 11 && "YOU ARE DEAD".equals(GameController.messageText));
        assertEquals(lives - 1, GameController.lives);
        hold();
        // The enemy is moved to column 2, row 6, away from the respawn point at column 11, row 22,
        // so the returning player does not touch it at once.
        place(enemy(0).actor, 2, 6);
        resume();
        waitFor("the respawn at the bottom middle", 60, () -> player.phase == 3 && player.posX == 11 << 10 && player.posY == 22 << 10);
        assertTrue("blinking", GameController.respawnCooldown > 0);
    }

    @Test
    public void test09_pickupsGivePointsUpgradesUpToThreeAndLives() {
        ToneChannel player = calm(5, 22);
        // From level 2, the two kind-9 speed items can raise it only once, to 3.
        GameController.speedLevel = 2;
        int lives = GameController.lives, score = GameController.score;
        for (int item : new int[] { 1, 9, 9, 12 })
            GameController.spawnActor(player.posX, player.posY, item);
        resume();
        waitFor("the pickups", 20, () -> GameController.countPickups() == 0);
        frames(2);
        assertEquals(3, GameController.speedLevel);
        assertEquals(lives + 1, GameController.lives);
        // the treasure's 100 and, past the cap, the second speed item's own 100
        assertEquals(score + 200, GameController.score);
    }

    @Test
    public void test10_aWordOfTheListGivesTheSuperBonusAndOtherLettersFiveHundred() {
        ToneChannel player = calm(5, 22);
        resume();
        int lives = GameController.lives;
        // AREA spells a word of the list, so its four letters give SUPER BONUS! and at least one
        // life.
        for (char c : "AREA".toCharArray())
            pickLetter(player, c);
        assertEquals("SUPER BONUS!", GameController.messageText);
        assertTrue(GameController.lives > lives);
        int score = GameController.score;
        for (char c : "CAKW".toCharArray())
            pickLetter(player, c);
        // CAKW spells no word, so its four letters together add just 500.
        assertEquals(score + 500, GameController.score);
        assertEquals(95, GameController.wordLetters[0]);
    }

    /**
     * Drops a kind-2 actor on the player and sets its frame to 28 plus the index of c in all
     * letter names joined. It then waits up to 30 frames for the actor to be gone or lose tag 31.
     * A c missing from the names gives index -1 and frame 27.
     */
    static void pickLetter(ToneChannel player, char c) {
        hold();
        ScriptRunner letter = GameController.createActor(player.posX, player.posY, 2);
        phaseOf(letter).currentFrame = (byte)(28 + String.join("", GameData.letterNames).indexOf(c));
        resume();
        waitFor("the letter", 30, () -> letter.actor == null || letter.actor.tag != 31);
    }
}
