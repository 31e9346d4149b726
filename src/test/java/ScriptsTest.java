import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/**
 * The example game's scripts, as a player sees them: the level with the sprite and the text, a key
 * goes on, the text box opens and Apply writes the text back.
 */
public class ScriptsTest {
    /**
     * Light means each channel is above 200.
     */
    static boolean light(int rgb) {
        return (rgb >> 16 & 0xff) > 200 && (rgb >> 8 & 0xff) > 200 && (rgb & 0xff) > 200;
    }

    /**
     * The label is looked for in x 40 to 135, y 22 to 39.
     */
    static boolean labelDrawn() throws Exception {
        int[] screen = Host.frame();
        for (int y = 22; y < 40; y++)
            for (int x = 40; x < 136; x++)
                if (light(screen[y * 176 + x]))
                    return true;
        return false;
    }

    @Test
    public void theExampleGamePlays() throws Exception {
        Host.start();
        assertNotNull(HandleHeap.data);
        assertTrue(GameEngine.callbacksEnabled);
        // the camera eases onto the sprite at the middle of the screen
        Host.waitFor("the sprite", () -> Host.pixel(88, 110) == 0xE62828);
        assertTrue(labelDrawn());
        Host.waitFor("the text box", () -> {
            // Fire is pressed again until the box opens, so a press that comes before the script
            // is ready does not fail the test.
            Host.display().keyPressed(-5);
            Host.display().keyReleased(-5);
            Thread.sleep(100);
            return Host.display().getCurrent() instanceof TextBox;
        });
        TextBox box = (TextBox) Host.display().getCurrent();
        // The box opens on text 1, "Player".
        assertEquals("Player", box.getString());
        box.setString("Alice");
        Host.display().commandAction(new Command("Apply", Command.OK, 0), box);
        Host.waitFor("the canvas", () -> Host.display().getCurrent() == CGame.gameCanvas);
        assertEquals("Alice", GameEngine.getTextString(1));
        // Gives the loop time to redraw the label with the new text.
        Thread.sleep(300);
        assertTrue(labelDrawn());
    }
}
