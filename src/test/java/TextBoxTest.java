/*
 * Opens the text box through CGame.openTextBox between frames, waits for it to become current,
 * then answers it with a command and waits for the canvas to return. The tests check that HELP and
 * OK write the text back and CANCEL does not, how the flags pick the constraints and case, and
 * that scripts keep running while the box is open.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

public class TextBoxTest {
    @BeforeClass
    public static void start() throws Exception {
        Host.start();
    }

    /**
     * Returns the box only once the display shows it.
     */
    static TextBox open(int var, int maxLen, int flags) throws Exception {
        Host.betweenFrames(() -> CGame.openTextBox(var, maxLen, flags));
        Host.waitFor("the text box", () -> Host.display().getCurrent() instanceof TextBox);
        return (TextBox) Host.display().getCurrent();
    }

    static void press(TextBox box, int type) throws Exception {
        // Only the command's type is passed on, so the label is left empty.
        Host.display().commandAction(new Command("", type, 0), box);
        Host.waitFor("the canvas", () -> Host.display().getCurrent() == CGame.gameCanvas);
    }

    @Test
    public void applyWritesTheTextBackAndCancelDoesNot() throws Exception {
        // A 7-character text opened with a maximum of 5 is cut to 5, and the box shows the decoded
        // characters.
        GameEngine.setTextEncoded(-3, "\u0104BCDEFG");
        TextBox box = open(-3, 5, 0);
        assertEquals("\u0104BCDE", box.getString());
        assertEquals(5, box.getMaxSize());
        box.setString("\u0104xy");
        // HELP writes the text back like OK, in encoded form, so decodeText is needed to compare
        // it. Events are then ignored for more than 2 s.
        press(box, Command.HELP);
        assertEquals("\u0104xy", GameEngine.decodeText(GameEngine.getTextString(-3)));
        assertTrue(GameEngine.ignoreEventsUntil > System.currentTimeMillis() + 2000);
        box = open(-3, 5, 0);
        box.setString("zz");
        press(box, Command.OK);
        assertEquals("zz", GameEngine.getTextString(-3));
        box = open(-3, 5, 0);
        box.setString("no");
        press(box, Command.CANCEL);
        assertEquals("zz", GameEngine.getTextString(-3));
    }

    @Test
    public void theFlagsPickTheConstraint() throws Exception {
        GameEngine.setText(-3, "12");
        // Flags 2 | 256 give NUMERIC | NON_PREDICTIVE.
        TextBox box = open(-3, 8, 2 | 256);
        assertEquals(TextField.NUMERIC | TextField.NON_PREDICTIVE, box.getConstraints());
        press(box, Command.CANCEL);
        // mode 6 lowercases the text
        GameEngine.setText(-3, "ABC");
        box = open(-3, 8, 6);
        assertEquals("abc", box.getString());
        assertEquals(TextField.ANY, box.getConstraints());
        press(box, Command.CANCEL);
    }

    @Test
    public void theScriptsRunOnWhileTheBoxIsOpen() throws Exception {
        TextBox box = open(-3, 8, 0);
        // past the 3 s of ignored events the watchdog finds the canvas hidden
        Thread.sleep(4500);
        assertFalse(Scripts.suspended);
        press(box, Command.CANCEL);
    }
}
