/*
 * Checks that the command stream draws what the engine's write helpers put into it. Each test
 * writes commands inside Host.render, which resets the engine state, runs the stream onto a black
 * 176 by 220 image and returns its RGB pixels; the test then reads single pixels back. Colours
 * reach the stream through the three fade fields, so a colour stays in force for every command
 * written after it until the next one is set.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class CommandStreamTest {
    static final int RED = 0xFF0000, GREEN = 0x00FF00, BLUE = 0x0000FF, WHITE = 0xFFFFFF;

    @BeforeClass
    public static void start() throws Exception {
        Host.start();
        Logger.suspend();
    }

    /**
     * The screen is 176 pixels wide, as Host.draw makes it, so (x, y) sits at y * 176 + x.
     */
    static int at(int[] screen, int x, int y) {
        return screen[y * 176 + x];
    }

    /**
     * Sets the colour the next written commands take, split into bytes: RED 0xFF0000 gives 255, 0
     * and 0.
     */
    static void color(int rgb) {
        GameEngine.fadeR = (short) (rgb >> 16 & 0xff);
        GameEngine.fadeG = (short) (rgb >> 8 & 0xff);
        GameEngine.fadeB = (short) (rgb & 0xff);
    }

    static void fill(int x, int y, int w, int h, int rgb) {
        color(rgb);
        // Command 7 is the filled rect that these tests use as a plain fill.
        GameEngine.writeRectCommand(false, 7, x, y, w, h);
    }

    /**
     * An opaque w by h image of one colour, for the image array.
     */
    static Image solid(int w, int h, int rgb) {
        Image img = Image.createImage(w, h);
        Graphics g = img.getGraphics();
        g.setColor(rgb);
        g.fillRect(0, 0, w, h);
        return img;
    }

    /** The leftmost column with a light pixel between rows top and bottom. */
    static int textLeft(int[] screen, int top, int bottom) {
        // A pixel counts as light when each channel has its top bit set, so the glyphs are found
        // by where they start, whatever their exact colour.
        for (int x = 0; x < 176; x++)
            for (int y = top; y < bottom; y++)
                if ((at(screen, x, y) & 0x808080) == 0x808080)
                    return x;
        return -1;
    }

    @Test
    public void shapesAndSpritesAreDrawnAsWritten() throws Exception {
        int[] s = Host.render(() -> {
            color(RED);
            GameEngine.writeRectCommand(false, 6, 5, 5, 30, 20);
            fill(40, 5, 30, 20, GREEN);
            color(BLUE);
            GameEngine.writeRectCommand(false, 15, 80, 5, 30, 20);
            color(WHITE);
            GameEngine.writeRectCommand(false, 25, 130, 15, 30, 20);
            GameEngine.writeRectCommand(false, 26, 130, 45, 30, 20);
            // 9: a filled ellipse with its own colour after two fields the stream skips
            GameEngine.writeBits(9, 5);
            GameEngine.writeBits(0, 1);
            GameEngine.writeBits(100, 20);
            GameEngine.writeBits(40, 20);
            GameEngine.writeBits(20, 11);
            GameEngine.writeBits(10, 11);
            GameEngine.writeBits(-1, 31);
            GameEngine.writeBits(0, 12);
            GameEngine.writeBits(0, 8);
            GameEngine.writeBits(255, 8);
            GameEngine.writeBits(0, 8);
            // 1: sprite 0 of the example's set, 24 x 24 around its position
            GameEngine.writeLine(false, 0, 20, 70);
            // 28: the same sprite twice its size, turned about its anchor
            GameEngine.writeImageCommand(0, 0, 100, 100, 0, 200, 200, 0, 0);
        });
        // Command 6 is expected to outline: its edge at x 5 is red, while (15, 15) inside it stays
        // black.
        assertEquals(RED, at(s, 5, 10));
        assertEquals(0, at(s, 15, 15));
        // The fill covers w + 1 by h + 1 pixels: 40 + 30 reaches x 70 and 5 + 20 reaches y 25,
        // while (71, 26) stays black.
        assertEquals(GREEN, at(s, 70, 25));
        assertEquals(0, at(s, 71, 26));
        assertEquals(BLUE, at(s, 80, 5));
        // Command 25 is expected to colour x 115, left of its x of 130, and to leave (130, 15)
        // itself black.
        assertEquals(WHITE, at(s, 115, 15));
        assertEquals(0, at(s, 130, 15));
        assertEquals(WHITE, at(s, 130, 45));
        // (110, 45) lies in the green ellipse, which was written after command 26.
        assertEquals(GREEN, at(s, 110, 45));
        // The sprite's colours are read at its position and at two points of the enlarged copy.
        assertEquals(0xE62828, at(s, 20, 70));
        assertEquals(0xFFDC00, at(s, 80, 100));
        assertEquals(0xE62828, at(s, 85, 100));
    }

    @Test
    public void theClipRectIsSetNarrowedSavedAndRestored() throws Exception {
        int[] s = Host.render(() -> {
            GameEngine.writeRectCommand(false, 13, 20, 20, 40, 40);
            fill(0, 0, 100, 100, WHITE);
            GameEngine.writeStateFlag(1);
            GameEngine.writeRectCommand(false, 16, 40, 40, 40, 40);
            fill(0, 0, 100, 100, RED);
            GameEngine.writeStateFlag(0);
            fill(0, 150, 100, 50, BLUE);
            GameEngine.writeRectCommand(false, 13, 0, 0, 0, 0);
            fill(120, 150, 40, 40, GREEN);
        });
        // Command 13 sets the clip to 20..60 on both axes, so the white fill shows at (30, 30) but
        // not at (10, 10).
        assertEquals(0, at(s, 10, 10));
        assertEquals(WHITE, at(s, 30, 30));
        // State flag 1 saves the clip before command 16 narrows it to the overlap 40..60; (70, 70)
        // lies inside the rect written but outside that overlap.
        assertEquals(RED, at(s, 50, 50));
        assertEquals(0, at(s, 70, 70));
        // restored to 20..60, which the blue fill at 150 misses
        assertEquals(0, at(s, 50, 170));
        // A zero clip from command 13 lets the green fill reach (140, 170), far outside every
        // earlier clip.
        assertEquals(GREEN, at(s, 140, 170));
    }

    @Test
    public void imagesAreDrawnAroundThePaintRectAndIntoImages() throws Exception {
        // Image 0 is white, image 1 is black to be drawn into, and image 2 is a blue 10 by 30
        // strip.
        GameEngine.imageArray = new Image[] { solid(40, 40, WHITE), solid(20, 20, 0), solid(10, 30, BLUE) };
        int[] s = Host.render(() -> {
            GameEngine.writeRectCommand(false, 12, 10, 10, 19, 19);
            GameEngine.writePointCommand(false, 0, 0, 0);
            GameEngine.writeMessageId(1);
            fill(0, 0, 40, 40, RED);
            GameEngine.writeMessageId(-1);
            fill(150, 0, 10, 10, GREEN);
            // 27: the tall image turned a quarter about its top left corner
            GameEngine.writeTimedCommand(0, 2, 100, 160, 900, 100, 100, 0, 0);
        });
        // Zeroes the four paint rect fields after the render, so later renders and frames start
        // without a paint rect.
        GameEngine.paintLeft = GameEngine.paintRight = GameEngine.paintTop = GameEngine.paintBottom = 0;
        // Image 0 is expected around the paint rect 10..29, but not at (20, 20) inside it.
        assertEquals(WHITE, at(s, 5, 5));
        assertEquals(0, at(s, 20, 20));
        assertEquals(WHITE, at(s, 35, 35));
        // Message id 1 sent the red fill into image 1, and -1 turned drawing back to the screen.
        int[] inside = new int[1];
        GameEngine.imageArray[1].getRGB(inside, 0, 1, 10, 10, 1, 1);
        assertEquals(RED, inside[0] & 0xffffff);
        assertEquals(GREEN, at(s, 155, 5));
        // 900 tenths of a degree is the quarter turn, so the 10 by 30 strip lies 30 wide and 10
        // high, left of x 100 from y 160: (85, 165) is blue and (105, 175) is outside.
        assertEquals(BLUE, at(s, 85, 165));
        assertEquals(0, at(s, 105, 175));
    }

    @Test
    public void alphaAndFontOffsetsApplyToWhatFollows() throws Exception {
        int[] s = Host.render(() -> {
            GameEngine.writeVolumes(50, 50);
            fill(0, 0, 20, 20, WHITE);
            GameEngine.writeVolumes(100, 0);
            fill(30, 0, 20, 20, WHITE);
            GameEngine.writeSpriteCommand(false, 3, 10, 40, 0, 0, 0, 0);
            // Sets a 10 pixel x offset for the text drawn after it; the call after that text sets
            // the offsets back to zero.
            GameEngine.writeThreeFields(0, 10, 0);
            GameEngine.writeSpriteCommand(false, 3, 10, 70, 0, 0, 0, 0);
            GameEngine.writeThreeFields(0, 0, 0);
        });
        // The first volumes pair blends the white fill half over black, to 0x7F in each channel;
        // the second pair draws it opaque.
        assertEquals(0x7F7F7F, at(s, 10, 10));
        assertEquals(WHITE, at(s, 40, 10));
        // The second text is expected to start 10 pixels right of the first, by the offset written
        // between them.
        assertEquals(textLeft(s, 40, 60) + 10, textLeft(s, 70, 90));
    }
}
