/*
 * Boots the game through its intro and checks that both fonts are loaded and the first sprite slot
 * is 2. It then checks that a key clears the PRESS ANY KEY! prompt, and that the title menu's four
 * labels slide in and follow cursor keys.
 */
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

public class StartTest extends GameHarness {
    @Test
    public void startsThroughTheIntroToTheTitleMenu() {
        // initGame ran at the end of the intro: both fonts are loaded and kept
        assertNotNull(TextRenderer.fontSheet);
        assertNotNull(TextRenderer.smallFont);
        assertEquals(2, Sprite.firstSlot);
        waitFor("PRESS ANY KEY!", 20, () -> "PRESS ANY KEY!".equals(TextRenderer.textBuffer.toString()));
        key(16);
        assertFalse(GameController.waitingForKey);
        frames(2);
        assertArrayEquals(new String[] { "STORY", "SURVIVAL", "SOUND OFF", "EXIT" }, GameController.menuLabelSets[0]);
        waitFor("the menu", 50, () -> GameController.menuSlide == 0);
        key(8);
        assertEquals(1, GameController.menuCursor);
        // From 1, two presses of 4 leave the cursor on 3, the last of the four labels.
        key(4);
        key(4);
        assertEquals(3, GameController.menuCursor);
    }
}
