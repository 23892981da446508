import javax.microedition.media.Player;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

public class SoundTest extends GameHarness {
    static Player slot(int i) {
        return (Player)ScriptRunner.sounds[i];
    }

    @Test
    public void soundOnPlaysTheMusicLoopedAndAThrowOnceAndSoundOffStopsAll() {
        // with the sound off, a throw leaves its effect's player as it was: not started, not played out
        newGame("STORY");
        int effectState = slot(0).getState();
        throwOne();
        assertEquals("no effect with sound off", effectState, slot(0).getState());
        assertNotEquals(Player.STARTED, slot(ScriptRunner.currentMusic).getState());
        openMenu();
        choose(GameController.continueLabels, "EXIT");
        hurry("the title", 200, () -> GameController.screenId == 2 && GameController.waitingForKey);
        key(16);
        int titleMusic = ScriptRunner.currentMusic;
        assertNotEquals(Player.STARTED, slot(titleMusic).getState());
        choose("SOUND OFF");
        waitFor("SOUND ON and the music", 5, () -> "SOUND ON".equals(GameController.titleLabels[2])
                && slot(titleMusic).getState() == Player.STARTED);
        choose("STORY");
        choose("NEW GAME");
        waitForPlay();
        int gameMusic = ScriptRunner.currentMusic;
        assertNotEquals(titleMusic, gameMusic);
        assertEquals(Player.STARTED, slot(gameMusic).getState());
        assertNotEquals(Player.STARTED, slot(titleMusic).getState());
        // a throw plays effect 0 once, over the music
        throwOne();
        // the host closes a player that has played its loops out
        waitFor("the effect", 5, () -> slot(0).getState() == Player.STARTED || slot(0).getState() == Player.CLOSED);
        hurry("the effect's end", 200, () -> slot(0).getState() != Player.STARTED);
        assertEquals(Player.STARTED, slot(gameMusic).getState());
        openMenu();
        choose(GameController.continueLabels, "SOUND ON");
        waitFor("the music stopped", 5, () -> GameView.flags[0] == 0 && slot(gameMusic).getState() != Player.STARTED);
    }

    static void openMenu() {
        // the throw may clear the stage: the menu opens once play runs again
        press(0x200000, "the menu", 300, () -> GameController.screenId == 5 && GameController.continueLabels[1] != null);
        GameView.keyState = 0;
    }

    static void throwOne() {
        // a stage whose clear is still running has no enemy left to throw
        hurry("enemies in play", 300, () -> GameController.enemyCounter > 0 && GameController.clearTimer == 0
                && GameController.fadeDirection == 0 && GameController.startTimer == 0);
        calm(5, 22);
        int i = 0;
        while (!enemy(i).actor.active)
            i++;
        ScriptRunner thrown = enemy(i);
        place(thrown.actor, 6, 22);
        thrown.setTarget(10);
        thrown.actor.attrs[30] = 1500;
        thrown.actor.attrs[27] = 3840;
        resume();
        press(16, "the throw", 20, () -> phaseOf(thrown).phase == 11);
        GameView.keyState = 0;
    }
}
