import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * testset: page 0 holds sprite 0 (8 x 16, left half red, right half blue), sprite 1 (16 x 8 green)
 * and sprite 3 (4 x 40 yellow); page 1, in page group 3, sprite 2 (8 x 8 white). Frames 0, 1 and 2
 * show sprite 0 as it is, mirrored and upside down, 3 sprite 2, 4 sprite 0 moved by (-3, -5), 5
 * sprite 1 and 6 sprite 3.
 */
public class SpriteSetTest {
    /**
     * Colours without alpha, as Host.draw's pixels are compared.
     */
    static final int RED = 0xFF0000, BLUE = 0x0000FF, GREEN = 0x00FF00;
    static SpriteSet set;

    /**
     * Starts the host, suspends logging and loads testset between frames into the shared set used
     * by every test.
     */
    @BeforeClass
    public static void start() throws Exception {
        Host.start();
        Logger.suspend();
        Host.betweenFrames(() -> set = new SpriteSet("testset", true));
    }

    /**
     * The screen is 176 pixels wide.
     */
    static int at(int[] screen, int x, int y) {
        return screen[y * 176 + x];
    }

    @Test
    public void framesKeepTheirOffsetsAndFlips() throws Exception {
        int[] s = Host.draw(g -> {
            set.drawFrame(g, 0, 10, 10, false);
            set.drawFrame(g, 1, 30, 10, false);
            set.drawFrame(g, 4, 60, 20, false);
        });
        // Frame 0 at 10,10 has red at 11 and blue at 16. The mirrored frame 1 at 30 has blue at 31
        // and red at 36.
        assertEquals(RED, at(s, 11, 12));
        assertEquals(BLUE, at(s, 16, 12));
        assertEquals(BLUE, at(s, 31, 12));
        assertEquals(RED, at(s, 36, 12));
        // Frame 4 at 60,20, moved by -3,-5, starts at 57,15, so 56,15 is left empty.
        assertEquals(RED, at(s, 57, 15));
        assertEquals(0, at(s, 56, 15));
        // a version 6 set: sprite records of 7 bytes, frame records of 6, stored column by column;
        // frame 0 shows sprite 1, frame 1 sprite 0 mirrored and moved by (-3, -5)
        byte[] v6 = { 0, 6, 2, 0, 2, 0, 1, 0, -1, -1, 0,
                0, 8, 0, 0, 8, 16, 16, 8, 0, 0, 9, 9, 9, 9,
                0, 3, 0, 5, 1, 0, 0, 0x10, 9, 9, 9, 9 };
        // Writes the bytes as testset.bin and loads a second set from it between frames. It then
        // deletes the store, so later loads get the jar set again.
        RecordStore store = RecordStore.openRecordStore("testset.bin", true);
        store.addRecord(v6, 0, v6.length);
        store.closeRecordStore();
        Platform.refreshRecordList();
        SpriteSet[] newer = new SpriteSet[1];
        Host.betweenFrames(() -> newer[0] = new SpriteSet("testset", true));
        RecordStore.deleteRecordStore("testset.bin");
        Platform.refreshRecordList();
        s = Host.draw(g -> {
            newer[0].drawFrame(g, 0, 10, 10, false);
            newer[0].drawFrame(g, 1, 40, 30, false);
        });
        // The 16-wide green sprite at 10 ends at 25, so 26 is empty. Frame 1 at 40,30, moved by
        // -3,-5, covers 37 to 44 across; mirrored, blue comes first at 38 and red last at 43.
        assertEquals(GREEN, at(s, 24, 12));
        assertEquals(0, at(s, 26, 12));
        assertEquals(BLUE, at(s, 38, 27));
        assertEquals(RED, at(s, 43, 27));
    }

    @Test
    public void pageGroupsOutsideTheMaskAreDropped() throws Exception {
        Host.betweenFrames(() -> {
            // Clears bit 3 and reloads the pages: frame 3 shows sprite 2 from page 1 in group 3,
            // and draws nothing. Restoring all 16 bits brings back its white.
            GameEngine.enabledMask = 0xffff & ~(1 << 3);
            set.loadPageImages();
        });
        assertEquals(0, at(Host.draw(g -> set.drawFrame(g, 3, 10, 10, false)), 12, 12));
        Host.betweenFrames(() -> {
            GameEngine.enabledMask = 0xffff;
            set.loadPageImages();
        });
        assertEquals(0xFFFFFF, at(Host.draw(g -> set.drawFrame(g, 3, 10, 10, false)), 12, 12));
    }

    @Test
    public void thePaintRectAndTheClipRectCutFrames() throws Exception {
        // The paint rect from x 100 to 120, down to 220, cuts frame 0 at 95: 97 stays red and 101
        // is left out.
        GameEngine.paintLeft = 100;
        GameEngine.paintRight = 120;
        GameEngine.paintBottom = 220;
        int[] s = Host.draw(g -> set.drawFrame(g, 0, 95, 10, false));
        assertEquals(RED, at(s, 97, 12));
        assertEquals(0, at(s, 101, 12));
        // a fade draws the whole frame
        GameEngine.fadeMode = 1;
        s = Host.draw(g -> set.drawFrame(g, 0, 95, 10, false));
        GameEngine.fadeMode = 0;
        GameEngine.paintLeft = GameEngine.paintRight = GameEngine.paintBottom = 0;
        assertEquals(BLUE, at(s, 101, 12));
        // clipX2 12 cuts frame 0 at 10 after x 12, so 11 is red and 13 empty.
        GameEngine.clipX2 = 12;
        GameEngine.clipY2 = 220;
        s = Host.draw(g -> set.drawFrame(g, 0, 10, 10, false));
        GameEngine.clipX2 = GameEngine.clipY2 = 0;
        assertEquals(RED, at(s, 11, 12));
        assertEquals(0, at(s, 13, 12));
    }

    @Test
    public void alphaCopiesAreCachedMostRecentFirst() throws Exception {
        // At alpha 50 red becomes 0x7F0000. Drawing two frames caches two copies, with the last
        // one drawn, frame 5, at index 0.
        SpriteSet.defaultAlpha = 50;
        int[] s = Host.draw(g -> {
            set.drawFrame(g, 0, 10, 10, false);
            set.drawFrame(g, 5, 40, 10, false);
        });
        assertEquals(0x7F0000, at(s, 11, 12));
        assertEquals(2, set.cacheSize);
        assertEquals(5, set.cacheKeys[0]);
        // another set keeps its own copies
        SpriteSet[] other = new SpriteSet[1];
        Host.betweenFrames(() -> other[0] = new SpriteSet("testset", true));
        s = Host.draw(g -> other[0].drawFrame(g, 5, 40, 10, false));
        assertEquals(1, other[0].cacheSize);
        assertEquals(5, other[0].cacheKeys[0]);
        assertEquals(2, set.cacheSize);
        // Index 1 holds frame 0's copy. Drawing frame 0 again brings that same image to the front.
        Image copy = set.cacheImages[1];
        Host.draw(g -> set.drawFrame(g, 0, 10, 10, false));
        assertSame(copy, set.cacheImages[0]);
        assertEquals(0, set.cacheKeys[0]);
        // a copy made at another alpha is made again
        SpriteSet.defaultAlpha = 20;
        s = Host.draw(g -> set.drawFrame(g, 0, 10, 10, false));
        SpriteSet.defaultAlpha = 100;
        assertNotSame(copy, set.cacheImages[0]);
        assertEquals(2, set.cacheSize);
        assertEquals(0x330000, at(s, 11, 12));
    }

    @Test
    public void framesTurnAndPreRenderedTurnsAreCached() throws Exception {
        // a quarter turn clockwise about the anchor: the red left half comes on top
        int[] s = Host.draw(g -> set.drawSprite(g, 0, 50, 50, 900, 100, 100, 0, 0, false));
        assertEquals(RED, at(s, 42, 51));
        assertEquals(BLUE, at(s, 42, 56));
        assertEquals(0, at(s, 42, 59));
        // Pre-renders sprite 6 at 100 percent both ways. Its cached image is found by page 0, the
        // source rect 24,0 of 4 x 40, and the same angle and scale.
        Host.betweenFrames(() -> set.drawSpriteBlit(6, 0, 100, 100));
        Image turned = GfxPainter.getCachedImage(set.pageImages[0], 24, 0, 4, 40, 0, 100, 100, 0);
        // the whole 4 x 40 sprite, inside 10 pixels of margin
        int[] rgb = new int[1];
        // 12,48 is 2,38 inside the sprite plus the 10-pixel margin.
        turned.getRGB(rgb, 0, 1, 12, 48, 1, 1);
        assertEquals(0xFFFF00, rgb[0] & 0xffffff);
        s = Host.draw(g -> set.drawSprite(g, 6, 50, 50, 0, 100, 100, 0, 0, false));
        assertEquals(0xFFFF00, at(s, 51, 88));
    }
}
