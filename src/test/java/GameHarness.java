import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;

import static org.junit.Assert.assertTrue;

/**
 * Starts MainMidlet in MicroEmulator's headless host once a test class (surefire gives each class
 * its own JVM) and drives the running game by frames and key bits.
 */
public abstract class GameHarness {
    @BeforeClass
    public static void startMidlet() {
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "MainMidlet" });
        waitFor("the title's key prompt", 2000, () -> GameController.screenId == 2 && GameController.waitingForKey);
    }

    /** Waits for the condition, letting frames run uncapped; fails after maxFrames frames. */
    public static void waitFor(String what, int maxFrames, BooleanSupplier condition) {
        int end = GameView.frameCount + maxFrames;
        while (!condition.getAsBoolean()) {
            assertTrue("no " + what + " after " + maxFrames + " frames", GameView.frameCount < end);
            GameView.capFps = false;
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static void frames(int count) {
        int end = GameView.frameCount + count;
        waitFor(count + " frames", count + 1, () -> GameView.frameCount >= end);
    }

    /** Key bits (as GameView.getKeyCode gives them) held until the game takes them. */
    public static void key(int bits) {
        GameView.keyState |= bits;
        waitFor("key bits " + bits + " taken", 100, () -> GameView.keyState == 0);
    }

    /** Moves the title menu's cursor to the item and fires. */
    public static void choose(String label) {
        String[] labels = GameController.menuLabelSets[GameController.menuIndex];
        waitFor("the menu", 50, () -> GameController.menuSlide == 0);
        while (!labels[GameController.menuCursor].equals(label))
            key(8);
        key(16);
    }
}
