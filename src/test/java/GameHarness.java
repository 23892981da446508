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
        hurry("the title's key prompt", 2000, () -> GameController.screenId == 2 && GameController.waitingForKey);
    }

    /** Waits for the condition at the game's own frame rate; fails after maxFrames frames. */
    public static void waitFor(String what, int maxFrames, BooleanSupplier condition) {
        waitFor(what, maxFrames, condition, true, 0);
    }

    /**
     * The same with frames uncapped, for waits whose frames need not be watched one by one: the
     * condition must last once it holds, and the game caps its frames again at its next fade's end.
     */
    public static void hurry(String what, int maxFrames, BooleanSupplier condition) {
        waitFor(what, maxFrames, condition, false, 0);
    }

    /**
     * Holds key bits down until the condition holds (the game's own read-modify-write of keyState
     * can drop a bit set once from another thread).
     */
    public static void press(int bits, String what, int maxFrames, BooleanSupplier condition) {
        waitFor(what, maxFrames, condition, true, bits);
    }

    static void waitFor(String what, int maxFrames, BooleanSupplier condition, boolean capped, int bits) {
        int end = GameView.frameCount + maxFrames;
        // frames stop coming if the game thread dies or hangs: fail then too, however slow it runs
        int lastFrame = GameView.frameCount;
        long lastMoved = System.currentTimeMillis();
        // hurry lifts the frame cap until the game sets it again, as it does at the end of a fade
        GameView.capFps = capped || condition.getAsBoolean();
        while (!condition.getAsBoolean()) {
            GameView.keyState |= bits;
            int frame = GameView.frameCount;
            assertTrue("no " + what + " after " + maxFrames + " frames", frame < end);
            if (frame != lastFrame) {
                lastFrame = frame;
                lastMoved = System.currentTimeMillis();
            }
            assertTrue("the game loop stalled waiting for " + what, System.currentTimeMillis() - lastMoved < 30000);
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // what comes after the wait runs at the game's own frame rate
        GameView.capFps = true;
    }

    public static void frames(int count) {
        int end = GameView.frameCount + count;
        waitFor(count + " frames", count + 5, () -> GameView.frameCount >= end);
    }

    /**
     * Key bits (as GameView.inputBits gives them) held until the game takes them, then the rest of
     * that frame, which acts on them after it clears them.
     */
    public static void key(int bits) {
        GameView.keyState |= bits;
        waitFor("key bits " + bits + " taken", 100, () -> GameView.keyState == 0);
        frames(1);
    }

    /** Moves the title menu's cursor to the item (its label's start) and fires. */
    public static void choose(String label) {
        choose(GameController.menuLabelSets[GameController.menuIndex], label);
    }

    public static void choose(String[] labels, String label) {
        waitFor("the menu", 50, () -> GameController.menuSlide == 0);
        while (!labels[GameController.menuCursor].startsWith(label))
            key(8);
        key(16);
    }

    /** Title, any key, the mode's menu, NEW GAME: waits until play runs. */
    public static void newGame(String mode) {
        key(16);
        choose(mode);
        choose("NEW GAME");
        waitForPlay();
    }

    /** Hurries to the loaded stage only: its start runs at the game's own rate into play. */
    public static void waitForPlay() {
        hurry("the stage", 400, () -> GameController.screenId == 4 && GameController.sceneLoaded[4]);
        waitFor("play", 50, () -> GameController.screenId == 4 && GameController.sceneLoaded[4]
                && GameController.fadeDirection == 0 && GameController.startTimer == 0);
    }

    /** Holds the game loop between frames so a test can set a scene up. */
    public static void hold() {
        GameView.paused = true;
        frames(2);
    }

    public static void resume() {
        GameView.paused = false;
    }

    /** Goes on to a stage the way a cleared stage does. */
    public static void playStage(int stage) {
        clearStage(stage - 1);
        hurry("stage " + stage, 100, () -> GameController.stageNumber == stage && GameController.sceneLoaded[4]);
        waitForPlay();
    }

    /** The state a cleared stage leaves, with its clear timer run out. */
    public static void clearStage(int stage) {
        hold();
        GameController.stageNumber = -stage;
        GameController.clearTimer = 2;
        resume();
    }

    /** Enemies stand still, out of the way; the player stands at (column, row), facing right. */
    public static ToneChannel calm(int column, int row) {
        hold();
        GameController.aiAggression = 0;
        ToneChannel player = GameController.playerActor;
        place(player, column, row);
        player.flipped = false;
        GameController.respawnCooldown = 0;
        for (int i = GameController.firstEnemyIndex; i < GameController.enemyEndIndex; i++)
            place(ScriptRunner.pool[i].actor, 20, 22);
        return player;
    }

    public static ToneChannel phaseOf(ScriptRunner runner) {
        return (ToneChannel)runner.actor;
    }

    public static ScriptRunner enemy(int i) {
        return ScriptRunner.pool[GameController.firstEnemyIndex + i];
    }

    public static void place(Actor actor, int column, int row) {
        GameController.setPosition(actor, column, row);
    }
}
