/*
 * From the title's key prompt, fires EXIT and checks that screen 11 comes, the game loop thread
 * ends and MicroEmulator no longer holds this MIDlet as current.
 */
import org.junit.Test;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertFalse;

public class ExitTest extends GameHarness {
    @Test
    public void exitEndsTheMidlet() throws Exception {
        key(16);
        choose("EXIT");
        waitFor("screen 11", 40, () -> GameController.screenId == 11);
        // The join waits up to five seconds, so a loop that never ends fails the asserts below
        // instead of hanging.
        GameView.gameThread.join(5000);
        assertFalse(GameView.looping);
        assertFalse("the game loop stopped", GameView.gameThread.isAlive());
        assertNotSame("the MIDlet was destroyed", GameView.midlet, org.microemu.MIDletBridge.getCurrentMIDlet());
    }
}
