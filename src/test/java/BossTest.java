import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class BossTest extends GameHarness {
    @BeforeClass
    public static void story() {
        newGame("STORY");
        // the player cannot be hit, as after a respawn, while the bosses are tried
        hold();
        GameController.respawnCooldown = Integer.MAX_VALUE;
        resume();
    }

    @Test
    public void stageTenBossCallsMinionsTakesThrownOnesFallsAndRainsTreasure() {
        playStage(10);
        ToneChannel boss = GameController.bossActor;
        assertEquals(1, GameController.bossIndex);
        assertEquals(20, boss.tag);
        int x = boss.posX;
        waitFor("the boss moving", 100, () -> boss.posX != x);
        boss.attrs[10] = 2;
        throwAt(boss);
        waitFor("a hit", 30, () -> boss.attrs[10] == 1 && boss.attrs[23] > 0);
        waitFor("the pause after the hit", 30, () -> boss.attrs[23] == 0);
        throwAt(boss);
        waitFor("the boss down", 60, () -> !boss.active);
        waitFor("the treasure rain", 40, () -> GameController.rainState == 1);
        // the rain ends when a treasure falls past the map; only then does the stage clear
        hurry("the rain's end and stage 11", 2300, () -> GameController.stageNumber == 11 && GameController.sceneLoaded[4]);
    }

    @Test
    public void stagesTwentyToFortyBringTheFlyingBosses() {
        for (int stage = 20; stage <= 40; stage += 20) {
            playStage(stage);
            ToneChannel boss = GameController.bossActor;
            assertEquals(stage / 10, GameController.bossIndex);
            assertEquals(19 + stage / 10, boss.tag);
            int y = boss.posY;
            hurry("the boss flying up or down", 1000, () -> boss.posY != y);
        }
    }

    /** A minion, once the boss has called one in, thrown into the boss. */
    static void throwAt(ToneChannel boss) {
        // it calls one at about half of its stops at an edge, and a walk across takes some 90 frames
        waitFor("a minion called in", 1500, () -> GameController.enemyCounter > 0);
        hold();
        ScriptRunner minion = null;
        for (int i = GameController.firstEnemyIndex; i < GameController.enemyEndIndex; i++)
            if (ScriptRunner.pool[i].actor.active && phaseOf(ScriptRunner.pool[i]).phase < 11)
                minion = ScriptRunner.pool[i];
        assertTrue(minion != null);
        minion.setTarget(11);
        minion.actor.posX = boss.posX;
        minion.actor.posY = boss.posY;
        GameController.syncPrevious(minion.actor);
        resume();
    }
}
