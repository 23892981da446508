/*
 * Runs in name order as one session, each test taking up the game where the one before left it, to
 * check saving, continuing, the laboratory and the record's slot layout.
 */
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProgressTest extends GameHarness {
    @Test
    public void test1_storyContinuesAtTheSavedStageAfterTheStoreIsReadAnew() {
        newGame("STORY");
        // Reaching stage 6 saves the story game, shown by the GAME SAVED message.
        playStage(6);
        assertEquals("GAME SAVED", GameController.messageText);
        toTitle();
        // what a new start of the program has before it reads the store
        java.util.Arrays.fill(GameView.recordData, (byte)0);
        // CONTINUE must then restore from the store itself: stage 6, with 3 lives.
        continueGame("STORY");
        assertEquals(6, GameController.stageNumber);
        assertEquals(3, GameController.lives);
    }

    @Test
    public void test2_survivalSavesEachStageOpensTheLabAndBuysAnUpgrade() {
        toTitle();
        newGame("SURVIVAL");
        assertEquals(1, GameController.gameMode);
        playStage(2);
        // The survival slot starts at byte 32: its first byte holds -2 and byte 6 the stage, here
        // 2.
        assertEquals(-2, GameView.recordData[32]);
        assertEquals(2, GameView.recordData[32 + 6]);
        clearStage(2);
        hurry("the laboratory", 200, () -> GameController.screenId == 3 && GameController.sceneLoaded[3]);
        assertTrue(GameController.labBackground != null);
        hold();
        // Set while held, so the game's next frame sees a score of 5000.
        GameController.score = 5000;
        resume();
        choose(GameController.buyLabels, "SPEED UP");
        waitFor("the purchase", 5, () -> GameController.speedLevel == 1);
        frames(2);
        // SPEED UP cost 1000 here: 5000 falls to 4000, and the next level's label reads 1500.
        assertEquals(4000, GameController.score);
        waitFor("the new price", 5, () -> "SPEED UP 1500".equals(GameController.buyLabels[1]));
        // choose fires only once the buy cooldown has run out.
        waitFor("the cooldown", 20, () -> GameController.buyCooldown == 0);
        choose(GameController.buyLabels, "CONTINUE");
        hurry("stage 3", 200, () -> GameController.stageNumber == 3);
        waitForPlay();
    }

    @Test
    public void test3_aSurvivalGameOverClearsItsSave() {
        // With one life left, an enemy put on the player's cell ends the game, and survival then
        // returns to the title.
        calm(5, 22);
        GameController.lives = 1;
        place(enemy(0).actor, 5, 22);
        resume();
        hurry("the title", 400, () -> GameController.screenId == 2 && GameController.sceneLoaded[2]);
        // The cleared save makes CONTINUE start over: stage 1, 3 lives and no score.
        continueGame("SURVIVAL");
        assertEquals(1, GameController.stageNumber);
        assertEquals(3, GameController.lives);
        assertEquals(0, GameController.score);
    }

    @Test
    public void test4_theLabSellsOnlyAboveThePriceAndUpToLevelFive() {
        // clearStage goes straight to the laboratory, the mode still being survival from test3's
        // continue.
        clearStage(4);
        hurry("the laboratory", 200, () -> GameController.screenId == 3 && GameController.sceneLoaded[3]);
        hold();
        GameController.score = 1000;
        GameController.reachLevel = 0;
        resume();
        choose(GameController.buyLabels, "REACH UP");
        frames(3);
        // A score of 1000 buys nothing at reach level 0, and at level 5 even 10000 buys nothing.
        assertEquals("the price is not more than the score", 0, GameController.reachLevel);
        assertEquals(1000, GameController.score);
        hold();
        GameController.score = 10000;
        GameController.reachLevel = 5;
        resume();
        // The cursor still rests on REACH UP, so key 16 tries the buy again.
        key(16);
        frames(3);
        assertEquals(5, GameController.reachLevel);
        assertEquals(10000, GameController.score);
    }

    @Test
    public void test5_theRecordKeepsOneSlotAModeAndStoryContinuesWithTheStageAlone() {
        hold();
        // Each mode's 32-byte slot is copied before the next save, so the raw bytes can be checked
        // afterwards.
        byte[] slots = new byte[64];
        for (int mode = 0; mode < 2; mode++) {
            GameController.gameMode = mode;
            GameController.stageNumber = 7 + mode;
            GameController.lives = 5;
            GameController.score = 1234;
            GameController.speedLevel = 2;
            GameController.saveGame();
            System.arraycopy(GameView.recordData, mode * 32, slots, mode * 32, 32);
        }
        // With recordData zeroed, loadGame still finds both saves, so it reads them back from the
        // store.
        java.util.Arrays.fill(GameView.recordData, (byte)0);
        GameController.gameMode = 1;
        assertTrue(GameController.loadGame());
        assertEquals(8, GameController.stageNumber);
        assertEquals(5, GameController.lives);
        assertEquals(1234, GameController.score);
        assertEquals(2, GameController.speedLevel);
        // Story restores the stage alone: lives go back to 3, and score and speed to 0.
        GameController.gameMode = 0;
        assertTrue(GameController.loadGame());
        assertEquals(7, GameController.stageNumber);
        assertEquals(3, GameController.lives);
        assertEquals(0, GameController.score);
        assertEquals(0, GameController.speedLevel);
        assertEquals(-2, slots[0]);
        assertEquals(-2, slots[32]);
        assertEquals(5, slots[1]);
        // Score 1234 sits in bytes 7 to 10 of the survival slot, high byte first.
        assertEquals(1234, (slots[32 + 7] & 0xff) << 24 | (slots[32 + 8] & 0xff) << 16 | (slots[32 + 9] & 0xff) << 8 | slots[32 + 10] & 0xff);
        resume();
    }

    /**
     * From the title's key prompt: any key, the mode's menu, then CONTINUE into play.
     */
    static void continueGame(String mode) {
        key(16);
        choose(mode);
        choose("CONTINUE");
        waitForPlay();
    }

    /**
     * Opens the pause menu and exits, waiting for the title's key prompt that continueGame's first
     * key answers.
     */
    static void toTitle() {
        key(0x200000);
        choose(GameController.continueLabels, "EXIT");
        hurry("the title", 200, () -> GameController.screenId == 2 && GameController.waitingForKey);
    }
}
