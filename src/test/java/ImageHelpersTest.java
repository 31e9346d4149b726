/*
 * Checks the image helpers of GameScreen and GfxPainter against exact ARGB values: the alpha copy,
 * the transparency test, the nearest-pixel scaler and the pattern fill. The host is started once
 * for the class. pixels() reads any image back so that index y * width + x holds pixel x, y.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class ImageHelpersTest {
    @BeforeClass
    public static void start() throws Exception {
        Host.start();
    }

    /**
     * The scan length equals the width, so the rows lie end to end with no gaps.
     */
    static int[] pixels(Image img) {
        int[] rgb = new int[img.getWidth() * img.getHeight()];
        img.getRGB(rgb, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
        return rgb;
    }

    @Test
    public void alphaImagesKeepMagentaAndClampTheAlpha() {
        // A 2 x 2 source: opaque red, opaque magenta, fully transparent magenta, then opaque
        // green.
        Image src = Image.createRGBImage(new int[] { 0xFFFF0000, 0xFFFF00FF, 0x00FF00FF, 0xFF00FF00 }, 2, 2, true);
        // At 50 percent the opaque red and green get alpha 0x7F, half of 0xFF rounded down. Both
        // magenta pixels keep their own alpha, opaque or transparent.
        int[] half = pixels(GameScreen.makeAlphaImage(src, 0, 0, 2, 2, 50));
        assertEquals(0x7FFF0000, half[0]);
        assertEquals(0xFFFF00FF, half[1]);
        assertEquals(0x00FF00FF, half[2]);
        assertEquals(0x7F00FF00, half[3]);
        // 500 percent is clamped: the 1 x 1 region at 1,1 is the green pixel, and its alpha stays
        // 0xFF rather than overflowing. A null source gives null.
        assertEquals(0xFF00FF00, pixels(GameScreen.makeAlphaImage(src, 1, 1, 1, 1, 500))[0]);
        assertNull(GameScreen.makeAlphaImage(null, 0, 0, 1, 1, 50));
    }

    @Test
    public void onlyPartialAlphaCountsAsTransparency() {
        // An alpha of 0 beside opaque pixels does not count; only an alpha between the two, such
        // as 0x80, does.
        assertFalse(GameScreen.hasTransparency(Image.createRGBImage(new int[] { 0xFF000000, 0x00FFFFFF }, 2, 1, true)));
        assertTrue(GameScreen.hasTransparency(Image.createRGBImage(new int[] { 0xFF000000, 0x80FFFFFF }, 2, 1, true)));
    }

    @Test
    public void scalingPicksTheNearestSourcePixel() {
        Image src = Image.createRGBImage(new int[] { 0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFFFFFFFF }, 2, 2, false);
        // Doubling to 4 x 4 repeats each source pixel over a 2 x 2 block. For example, 1,1 is
        // still red, 3,0 green, 0,3 blue and 2,2 white.
        int[] big = pixels(GfxPainter.scaleImage(src, 4, 4));
        assertEquals(0xFFFF0000, big[1 * 4 + 1]);
        assertEquals(0xFF00FF00, big[0 * 4 + 3]);
        assertEquals(0xFF0000FF, big[3 * 4 + 0]);
        assertEquals(0xFFFFFFFF, big[2 * 4 + 2]);
    }

    @Test
    public void patternFillsBlendInsideTheirRectOnly() {
        Image img = Image.createImage(100, 100);
        GfxPainter g = new GfxPainter(img);
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, 100, 100);
        g.setColor(255, 255, 255);
        // White at level 50 over the rect from 10,10, 65 wide and 40 high, turns the black to 0x7F
        // grey. Its last pixel is 74,49, while 75,50 and 9,9 just outside stay black.
        g.fillPatternRect(10, 10, 65, 40, 50);
        g.setColor(0, 0, 255);
        // A level of 150 gives pure blue inside its rect, as a full cover would.
        g.fillPatternRect(0, 80, 10, 10, 150);
        int[] rgb = pixels(img);
        assertEquals(0xFF7F7F7F, rgb[49 * 100 + 74]);
        assertEquals(0xFF000000, rgb[50 * 100 + 75]);
        assertEquals(0xFF000000, rgb[9 * 100 + 9]);
        assertEquals(0xFF0000FF, rgb[85 * 100 + 5]);
    }
}
