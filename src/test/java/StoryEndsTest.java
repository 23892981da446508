/*
 * Plays the two ways a story game ends, a lost last life and a cleared stage forty. It waits for
 * each to reach its game over or ending screen and then come back to the loaded title scene.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class StoryEndsTest extends GameHarness {
    @Test
    public void losingTheLastLifeShowsGameOverThenTheTitle() {
        newGame("STORY");
        ToneChannel player = calm(5, 22);
        GameController.lives = 1;
        place(enemy(0).actor, 5, 22);
        resume();
        waitFor("the hit", 10, () -> player.phase == 11 || GameController.screenId == 6);
        waitFor("the game over screen with its text", 100, () -> GameController.screenId == 6 && GameController.messageTimer > 0);
        hurry("the title", 200, () -> GameController.screenId == 2 && GameController.sceneLoaded[2]);
    }

    @Test
    public void clearingStageFortyShowsTheEndingThenTheTitle() {
        newGame("STORY");
        hold();
        // StoryTest's stage clear is seen as a negative stage number, so this stands for stage
        // forty just cleared, with two left on the clear timer.
        GameController.stageNumber = -40;
        GameController.clearTimer = 2;
        resume();
        hurry("the ending", 100, () -> GameController.screenId == 7 && GameController.sceneLoaded[7]);
        assertEquals("it waits for fire", -1, GameController.messageTimer);
        hurry("the fade", 20, () -> GameController.fadeTimer == 0);
        key(16);
        hurry("the title", 200, () -> GameController.screenId == 2 && GameController.sceneLoaded[2]);
    }
}
