/*
 * Checks that hiding the canvas clears held keys, that pauseApp stops frame updates, and that
 * startApp resumes them on the same live game thread.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class PauseTest extends GameHarness {
    @Test
    public void pauseStopsFramesAndResumeKeepsOneThread() {
        key(16);
        Thread thread = GameView.gameThread;
        // The first call has no keys held; the second shows hideNotify clears a held bit.
        MainMidlet.engine.hideNotify();
        GameView.keyState = 8;
        MainMidlet.engine.hideNotify();
        assertEquals("held keys are cleared", 0, GameView.keyState);
        MainMidlet midlet = GameView.midlet;
        midlet.pauseApp();
        int cursor = GameController.menuCursor;
        GameView.keyState = 8;
        // frames(5) still sees frameCount advance while the held bit stays untaken.
        frames(5);
        assertEquals("no frame update while paused", 8, GameView.keyState);
        midlet.startApp();
        waitFor("the key taken after resuming", 20, () -> GameView.keyState == 0);
        // The first frame after resuming takes bit 8 and moves the title menu's cursor.
        assertTrue(GameController.menuCursor != cursor);
        assertSame(thread, GameView.gameThread);
        assertTrue(thread.isAlive());
    }
}
