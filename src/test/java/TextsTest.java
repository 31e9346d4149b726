/*
 * Checks the engine's text handling through GameEngine and Host: loading text files, looking texts
 * up from properties and overrides with $(...) expansion, setting and measuring texts, wrapping
 * and trimming to a width, one-byte encoding, and drawing markup, number fields and queued sprite
 * commands. The drawing tests render into a 176 by 220 pixel buffer and judge the result only by
 * the box of light pixels that extent finds, so they compare edges and widths, not exact images.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class TextsTest {
    @BeforeClass
    public static void start() throws Exception {
        Host.start();
        // Once Logger is suspended, Logger.tick returns at once, so the script calls in
        // allscripts1.bin cannot set texts while these tests run.
        Logger.suspend();
    }

    static boolean lit(int rgb) {
        // A pixel counts as light only if the top bit of each of red, green and blue is set, e.g.
        // 0x808080 or 0xFFFF00, but not 0x7F7F7F.
        return (rgb & 0x808080) == 0x808080;
    }

    /** Left, right, top and bottom of the light pixels. */
    static int[] extent(int[] screen) {
        // The starting values lose to any real pixel, so a blank screen returns {999, -1, 999,
        // -1}.
        int[] e = { 999, -1, 999, -1 };
        for (int y = 0; y < 220; y++)
            for (int x = 0; x < 176; x++)
                if (lit(screen[y * 176 + x])) {
                    e[0] = Math.min(e[0], x);
                    e[1] = Math.max(e[1], x);
                    e[2] = Math.min(e[2], y);
                    e[3] = Math.max(e[3], y);
                }
        return e;
    }

    static int[] markup(String text, int x, int alignX) throws Exception {
        GameEngine.setText(-5, text);
        // Draws text -5 at (x, 20) with the given horizontal alignment and returns the box of
        // light pixels it produced.
        return extent(Host.draw(g -> GameEngine.drawMarkupText(g, 0, x, 20, alignX, 0, -5, 42)));
    }

    @Test
    public void textFilesComeInBothOffsetFormsWithNonBreakingSpaces() throws Exception {
        Host.betweenFrames(() -> GameEngine.loadText("texts32"));
        // The texts32 file holds exactly two texts.
        assertEquals(2, GameEngine.textCount);
        // Decoding turns the stored byte back into a non-breaking space.
        assertEquals("Why\u00a0?", GameEngine.decodeText(GameEngine.getTextString(0)));
        assertEquals("Yes!", GameEngine.getTextString(1));
        Host.betweenFrames(() -> GameEngine.loadText("text"));
        assertEquals("Press Select", GameEngine.getTextString(0));
    }

    @Test
    public void textsComeFromAppPropertiesThenOverrides() {
        String name = "NAME";
        GameEngine.addTextOverride(name, "Alice");
        GameEngine.addTextOverride("microedition.profiles", "none");
        assertEquals("Alice", GameEngine.getText("NAME"));
        // The override for microedition.profiles is ignored because the application property
        // already gives a value, while NAME has only its override.
        assertEquals("MIDP-2.0", GameEngine.getText("microedition.profiles"));
        // An unknown key comes back unchanged.
        assertEquals("UNKNOWN", GameEngine.getText("UNKNOWN"));
        assertEquals("Hi Alice, MIDP-2.0!", GameEngine.expandVariables("Hi $(NAME), $(microedition.profiles)!"));
        // Without a closing parenthesis, the variable is left in the text as written.
        assertEquals("Hi $(NAME", GameEngine.expandVariables("Hi $(NAME"));
    }

    @Test
    public void fileAndScriptTextsAreSetAndMeasured() throws Exception {
        Host.betweenFrames(() -> {
            GameEngine.setText(1, "Bob");
            assertEquals("Bob", GameEngine.getTextString(1));
            // The '|' counts as one of the 11 characters of the second text.
            assertEquals(3, GameEngine.getTextLength(1));
            GameEngine.setText(-2, "Hello|again");
            assertEquals("Hello|again", GameEngine.getTextString(-2));
            assertEquals(11, GameEngine.getTextLength(-2));
            GlyphFont font = GameEngine.fonts[0];
            // '|' splits the text into two lines, and the expected width is that of "again" less
            // one pixel.
            assertEquals(font.stringWidth("again".getBytes(), 0, -1) - 1, GameEngine.getTextWidth(-2));
            assertEquals(2 * font.getHeight(), GameEngine.getTextHeight(-2));
            // the line height byte is the height change plus 52
            GameEngine.setText(-2, "\u00a4" + (char) (52 + 10) + "A|B");
            // With the height byte at 52 + 10, each of the two lines grows by 10 pixels.
            assertEquals(2 * (font.getHeight() + 10), GameEngine.getTextHeight(-2));
        });
    }

    @Test
    public void queuedCommandsKeepTheTextTheyWereGiven() throws Exception {
        int[] narrow = new int[1];
        Host.betweenFrames(() -> {
            GameEngine.setText(-2, "Hi");
            narrow[0] = GameEngine.getTextWidth(-2);
            GameEngine.setText(-2, "Hello there");
        });
        int[] e = extent(Host.render(() -> {
            GameEngine.writeSpriteCommand(false, 3, 10, 10, 0, 0, -2, 0);
            // Text -2 changes to "Hi" only after the sprite command was queued with "Hello there".
            GameEngine.setText(-2, "Hi");
        }));
        // The drawn width is still more than 10 pixels wider than "Hi", so the queued command kept
        // the longer text.
        assertTrue(e[1] - e[0] > narrow[0] + 10);
    }

    @Test
    public void markupDrawsNumbersBreaksFontsStylesAndAlignment() throws Exception {
        int[] plain = markup("WW", 10, 0);
        int[] number = markup("WW^", 10, 0);
        // The trailing '^' draws something more than 5 pixels to the right of the plain "WW".
        assertTrue(number[1] > plain[1] + 5);
        int[] twoLines = markup("WW|WW", 10, 0);
        assertTrue(twoLines[3] - twoLines[2] > GameEngine.fonts[0].getHeight());
        int[] right = markup("WW", 150, 2);
        // With right alignment at x = 150, the rightmost light pixel lies between 146 and 150.
        assertTrue(right[1] <= 150 && right[1] >= 146);
        int[] centred = markup("WW", 88, 1);
        // With centre alignment, the middle of the box, rounded down by integer division, is
        // within 1 pixel of 88.
        assertTrue(Math.abs((centred[0] + centred[1]) / 2 - 88) <= 1);
        // font 1 is yellow
        GameEngine.setText(-5, "\u00aa1WW");
        int[] screen = Host.draw(g -> GameEngine.drawMarkupText(g, 0, 10, 20, 0, 0, -5, -999999));
        boolean yellow = false;
        // Only a pixel that exactly equals 0xFFFF00 counts.
        for (int i = 0; i < screen.length; i++)
            yellow |= screen[i] == 0xFFFF00;
        assertTrue(yellow);
        // a font digit past the loaded fonts draws in font 0
        GameEngine.setText(-5, "W\u00aa9W");
        screen = Host.draw(g -> GameEngine.drawMarkupText(g, 0, 10, 20, 0, 0, -5, -999999));
        // The light area reaches past one 'W' width, so the second 'W' was still drawn.
        assertTrue(extent(screen)[1] > 10 + GameEngine.fonts[0].charWidth('W'));
        // style 1 is bold, which is wider
        Host.betweenFrames(() -> {
            GameEngine.setText(-5, "WWWW");
            int regular = GameEngine.getTextWidth(-5);
            GameEngine.setText(-5, "\u00ac5WWWW");
            assertTrue(GameEngine.getTextWidth(-5) > regular);
        });
    }

    @Test
    public void textStaysInsideTheCommandClipRect() throws Exception {
        GameEngine.setText(-5, "WWWWWWWW");
        int[] e = extent(Host.render(() -> {
            // Command 13 with a 40 by 100 box at the origin is set before the sprite, and the zero
            // box after it, so only the sprite text is clipped.
            GameEngine.writeRectCommand(false, 13, 0, 0, 40, 100);
            GameEngine.writeSpriteCommand(false, 3, 10, 20, 0, 0, -5, 0);
            GameEngine.writeRectCommand(false, 13, 0, 0, 0, 0);
        }));
        assertTrue(e[0] >= 10 && e[0] < 14);
        // Text starting at x = 10 is cut before x = 40, yet still reaches past 33.
        assertTrue(e[1] <= 39 && e[1] > 33);
    }

    @Test
    public void numberFieldsArePadded() throws Exception {
        int zero = GameEngine.fonts[0].charWidth('0');
        int[] zeros = extent(Host.draw(g -> GameEngine.drawNumberField(g, 0, 10, 20, 0, 0, 7, 5, 1)));
        int[] spaces = extent(Host.draw(g -> GameEngine.drawNumberField(g, 0, 10, 20, 0, 0, 7, 5, 0)));
        // Zero padding puts a digit within the first character width.
        assertTrue(zeros[0] < 10 + zero);
        // Space padding leaves at least four zero widths blank before the first digit.
        assertTrue(spaces[0] >= 10 + 4 * zero);
        // The padding only changes the left side, so both fields end at the same right edge.
        assertEquals(zeros[1], spaces[1]);
    }

    @Test
    public void wrapBreaksAtSpacesAndHyphenationPoints() throws Exception {
        Host.betweenFrames(() -> {
            GlyphFont font = GameEngine.fonts[0];
            int width = font.stringWidth("aaaa bbbb".getBytes(), 0, -1);
            GameEngine.setText(-3, "aaaa bbbb cccc");
            // Mode 1 puts both wrapped lines into text -4, joined by '|'.
            assertEquals(2, GameEngine.wrapText(1, -4, -3, width));
            assertEquals("aaaa bbbb|cccc", GameEngine.getTextString(-4));
            // Mode 0 instead puts the first line into text -6 and the next into text -5.
            assertEquals(2, GameEngine.wrapText(0, -6, -3, width));
            assertEquals("aaaa bbbb", GameEngine.getTextString(-6));
            assertEquals("cccc", GameEngine.getTextString(-5));
            // after a hyphenation point a word too long for the box is broken where it passes the box
            GameEngine.setText(-3, "abc~defghij");
            GameEngine.wrapText(1, -4, -3, font.stringWidth("abc-d".getBytes(), 0, -1));
            String wrapped = GameEngine.getTextString(-4);
            assertTrue(wrapped, wrapped.startsWith("abc-|") && wrapped.indexOf('|', 5) > 5);
            // Apart from the added breaks, the only change is that '~' became '-'.
            assertEquals("abc-defghij", wrapped.replace("|", ""));
            // the first line is indented
            GameEngine.indentWidth = font.charWidth(' ');
            GameEngine.indentLimit = 1;
            GameEngine.setText(-3, "aaaa bbbb");
            GameEngine.wrapText(1, -4, -3, width);
            // With a one-space indent and a limit of 1, only the first line is indented, which
            // pushes "bbbb" onto the second line.
            assertEquals(" aaaa|bbbb", GameEngine.getTextString(-4));
        });
    }

    @Test
    public void trimCutsOneLineTextsOnly() throws Exception {
        Host.betweenFrames(() -> {
            GlyphFont font = GameEngine.fonts[0];
            GameEngine.setText(-3, "abcdef");
            // It returns 1 when it cut the text.
            assertEquals(1, GameEngine.trimTextToWidth(-3, font.stringWidth("abc".getBytes(), 0, -1)));
            assertEquals("abc", GameEngine.getTextString(-3));
            // It returns 0 when the text already fits.
            assertEquals(0, GameEngine.trimTextToWidth(-3, 100));
            // a first line that fits leaves a wider later line alone
            GameEngine.setText(-3, "ab|abcdef");
            // Only the first line is measured, so "abcdef" on the second line is not cut.
            assertEquals(0, GameEngine.trimTextToWidth(-3, font.stringWidth("abc".getBytes(), 0, -1)));
            assertEquals("ab|abcdef", GameEngine.getTextString(-3));
        });
    }

    @Test
    public void encodingMapsToOneByteAndBack() {
        String encoded = GameEngine.encodeText("\u0104\u0411\u2026\u4e00x");
        assertEquals("\u0080\u00c1...x", encoded);
        // Decoding maps 0x80 back to U+0104 but leaves 0xC1 as it is, and the "..." from U+2026
        // and the dropped U+4E00 stay as they are.
        assertEquals("\u0104\u00c1...x", GameEngine.decodeText(encoded));
    }
}
