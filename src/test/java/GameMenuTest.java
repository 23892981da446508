/*
 * Runs one story game through the pause menu: it opens the menu with two different key bits,
 * unlocks the cheat keys from inside it, then uses cheats for an upgrade, points and a stage skip,
 * and exits to the title.
 */
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class GameMenuTest extends GameHarness {
    @Test
    public void theMenuContinuesUnlocksTheCheatKeysAndExits() {
        newGame("STORY");
        // the enemies stand by while the menus are tried
        calm(5, 22);
        resume();
        // press keeps setting the bit until the menu is up with its labels filled and never clears
        // it, so keyState is cleared by hand afterwards.
        press(0x200000, "the menu", 5, () -> GameController.screenId == 5 && GameController.continueLabels[1] != null);
        GameView.keyState = 0;
        assertArrayEquals(new String[] { "CONTINUE", "SOUND OFF", "EXIT" }, GameController.continueLabels);
        choose(GameController.continueLabels, "CONTINUE");
        waitFor("play", 5, () -> GameController.screenId == 4);
        press(0x400000, "the menu", 5, () -> GameController.screenId == 5);
        GameView.keyState = 0;
        // Five presses of this bit while the menu is open set debugUnlocked.
        for (int i = 0; i < 5; i++)
            key(0x100000);
        assertTrue(GameController.debugUnlocked);
        choose(GameController.continueLabels, "CONTINUE");
        waitFor("play", 5, () -> GameController.screenId == 4);
        key(0x40000);
        waitFor("UPGRADE!!!", 2, () -> "UPGRADE!!!".equals(GameController.messageText));
        assertEquals(1, GameController.speedLevel);
        // The bit is held, not tapped, so points keep coming until the score reaches 10000.
        GameView.keyState = 0x100000;
        waitFor("points", 5, () -> GameController.score >= 10000);
        GameView.keyState = 0;
        // a stage's start gives its actors new attributes
        int[] stageOne = GameController.playerActor.attrs;
        key(0x200);
        hurry("stage 2", 100, () -> GameController.stageNumber == 2 && GameController.sceneLoaded[4]
                && GameController.playerActor.attrs != stageOne);
        waitForPlay();
        press(0x200000, "the menu", 5, () -> GameController.screenId == 5);
        GameView.keyState = 0;
        choose(GameController.continueLabels, "EXIT");
        hurry("the title", 200, () -> GameController.screenId == 2 && GameController.sceneLoaded[2]);
    }
}
