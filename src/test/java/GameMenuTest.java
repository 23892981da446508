import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class GameMenuTest extends GameHarness {
    @Test
    public void theMenuContinuesUnlocksTheCheatKeysAndExits() {
        newGame("STORY");
        GameView.keyState = 0x200000;
        waitFor("the menu", 5, () -> GameController.screenId == 5 && GameController.continueLabels[1] != null);
        assertArrayEquals(new String[] { "CONTINUE", "SOUND OFF", "EXIT" }, GameController.continueLabels);
        choose(GameController.continueLabels, "CONTINUE");
        waitFor("play", 5, () -> GameController.screenId == 4);
        GameView.keyState = 0x400000;
        waitFor("the menu", 5, () -> GameController.screenId == 5);
        for (int i = 0; i < 5; i++)
            key(0x100000);
        assertTrue(GameController.debugUnlocked);
        choose(GameController.continueLabels, "CONTINUE");
        waitFor("play", 5, () -> GameController.screenId == 4);
        key(0x40000);
        assertEquals("UPGRADE!!!", GameController.messageText);
        assertEquals(1, GameController.speedLevel);
        GameView.keyState = 0x100000;
        waitFor("points", 5, () -> GameController.score >= 10000);
        GameView.keyState = 0;
        key(0x200);
        hurry("stage 2", 200, () -> GameController.stageNumber == 2);
        waitForPlay();
        GameView.keyState = 0x200000;
        waitFor("the menu", 5, () -> GameController.screenId == 5);
        choose(GameController.continueLabels, "EXIT");
        hurry("the title", 200, () -> GameController.screenId == 2 && GameController.sceneLoaded[2]);
    }
}
