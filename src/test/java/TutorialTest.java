/*
 * Plays the tutorial from the title. The first test reads the sign's message page by page while
 * play stays frozen. The second relies on name order to go on from there, clears all three steps
 * by sending every enemy away and ends at the title.
 */
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TutorialTest extends GameHarness {
    @Test
    public void test1_aSignOpensAMessageThatTypesWaitsAtAFullPageAndEnds() {
        key(16);
        choose("STORY");
        choose("TUTORIAL");
        waitFor("the tutorial's banner", 400, () -> GameController.screenId == 4 && GameController.sceneLoaded[4] && GameController.startTimer > 0);
        assertEquals(1, GameController.tutorialStep);
        assertEquals("the sky shows", 1, ScriptRunner.registers[0]);
        waitForPlay();
        ScriptRunner sign = ScriptRunner.findByTag(50);
        // The player is put under the sign's column on row 22, so the message opens within five
        // frames.
        ToneChannel player = calm(sign.actor.posX / 1024, 22);
        resume();
        waitFor("the message", 5, () -> GameController.textState > 0);
        // play stops from the frame after the one that opened it
        frames(2);
        hold();
        assertFalse("play is frozen", ScriptRunner.needsUpdate);
        assertFalse("the page is typing", GameController.pageDone);
        // The line and character reached are kept so that, two frames on, either must have grown.
        int line = GameController.currentLine, typed = GameController.charPos;
        resume();
        frames(2);
        hold();
        assertTrue("it types on", GameController.currentLine > line || GameController.charPos > typed);
        resume();
        int x = player.posX;
        hurry("a full page", 200, () -> GameController.pageDone);
        assertEquals(5, GameController.currentLine);
        // posX is the same after the whole page typed, as the player stays frozen meanwhile.
        assertEquals(x, player.posX);
        key(16);
        waitFor("the next page", 2, () -> GameController.pageStartLine == 6);
        hurry("the last page", 100, () -> GameController.pageDone);
        key(16);
        waitFor("the end", 5, () -> GameController.textState == 0 && ScriptRunner.needsUpdate);
    }

    @Test
    public void test2_clearingEachStepStartsTheNextAndTheThirdEndsAtTheTitle() {
        for (int step = 1; step <= 3; step++) {
            assertEquals(step, GameController.tutorialStep);
            assertTrue("its sign (step 1's was read above)", step == 1 || ScriptRunner.findByTag(50) != null);
            assertEquals(new int[] { 0, 2, 4 }[step - 1], ScriptRunner.registers[1]);
            hold();
            // Each enemy in the step's range gets target 13, the phase StoryTest sees after a
            // kill, and the counter is zeroed so the step counts as cleared.
            for (int i = GameController.firstEnemyIndex; i < GameController.enemyEndIndex; i++)
                ScriptRunner.pool[i].setTarget(13);
            GameController.enemyCounter = 0;
            resume();
            // After step 3 no step 4 follows, so that wait ends on the title screen instead.
            int next = step + 1;
            hurry("the next step", 300, () -> GameController.tutorialStep == next || GameController.screenId == 2);
            if (step < 3)
                waitForPlay();
        }
        hurry("the title", 200, () -> GameController.screenId == 2 && GameController.sceneLoaded[2]);
        assertEquals(0, GameController.tutorialStep);
    }
}
