/*
 * Loads levels through GameEngine.loadGame the way the game does, always inside betweenFrames so
 * that no tick runs mid-load. It then checks what a load leaves behind: the map bytes, the
 * tileset, the map buffer, the bottom layer and the loading screen. Logging is suspended for the
 * whole class. load() fills the tileset and level names and sets pendingLoad before the call. The
 * tests load "tiles" again at their end, so the next one finds the example's level.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class LevelLoadingTest {
    @BeforeClass
    public static void start() throws Exception {
        Host.start();
        Logger.suspend();
    }

    /**
     * Sets the static names that loadGame reads, then pendingLoad, before calling it between
     * frames.
     */
    static void load(String tileset) throws Exception {
        Host.betweenFrames(() -> {
            GameEngine.tilesetName = tileset;
            GameEngine.mapLevelName = "level";
            GameEngine.pendingLoad = true;
            GameEngine.loadGame(0, 0);
        });
    }

    @Test
    public void theLevelCallLoadsEachPartAndKeepsWhatDidNotChange() throws Exception {
        // the example's level call
        assertTrue(GameEngine.currentScene.loaded);
        assertEquals("Press Select", GameEngine.getTextString(0));
        // One byte per cell of a 24 by 20 map. The buffer is the view width plus 16, one tile
        // column more.
        assertEquals(24 * 20, GameEngine.mapTiles8.length);
        assertEquals(4, GameEngine.tilesetColumns);
        assertEquals(GameEngine.viewWidth + 16, GameEngine.mapBuffer.getWidth());
        assertFalse(GameEngine.loading);
        Image tiles = GameEngine.tilesetImage;
        SpriteSet scene = GameEngine.currentScene;
        // Reloading the same tileset keeps the very same image and scene objects. A different
        // tileset replaces the image, and its column count becomes 2.
        load("tiles");
        assertSame(tiles, GameEngine.tilesetImage);
        assertSame(scene, GameEngine.currentScene);
        load("testset0");
        assertNotSame(tiles, GameEngine.tilesetImage);
        assertEquals(2, GameEngine.tilesetColumns);
        load("tiles");
    }

    @Test
    public void theBottomLayerShowsUnderTileZero() throws Exception {
        // Turns the bottom layer on before the load so that it is loaded with the level. The map
        // is then drawn once, with the camera in mode 1 at 0,0, into a 176 x 220 image.
        GameEngine.botlayEnabled = true;
        GameEngine.botlaySetName = "testset0";
        GameEngine.botlayLevelName = "level";
        load("tiles");
        Image shot = Image.createImage(176, 220);
        Host.betweenFrames(() -> {
            GameEngine.cameraMode = 1;
            GameEngine.setCameraTarget(0, 0);
            GameEngine.updateCamera();
            GameEngine.drawMapBuffer(new GfxPainter(shot));
        });
        // Turns the layer off and reloads before the asserts, so a failing assert leaves no bottom
        // layer behind.
        GameEngine.botlayEnabled = false;
        load("tiles");
        // Slot 0 gets pixel 18,34, which is cell 1,2 at offset 2,2 because 18 / 16 = 1 and 34 / 16
        // = 2. Slot 1 gets 18,18, in cell 1,1.
        int[] rgb = new int[2];
        // cell 1,2 holds tile 0: the bottom layer's tile 0 shows, red at its 2,2
        shot.getRGB(rgb, 0, 1, 18, 34, 1, 1);
        // cell 1,1 holds tile 1 of the tileset
        shot.getRGB(rgb, 1, 1, 18, 18, 1, 1);
        assertEquals(0xFF0000, rgb[0] & 0xffffff);
        assertEquals(0x3CA03C, rgb[1] & 0xffffff);
    }

    @Test
    public void theLoadingScreenShowsTheBarThePercentAndTheScroll() throws Exception {
        Image shot = Image.createImage(176, 220);
        // Fills the shot with the graphics' default colour, black, so anything drawn on it stands
        // out.
        shot.getGraphics().fillRect(0, 0, 176, 220);
        GameEngine.scrollTiles = new SpriteSet("testset", true);
        GameEngine.showScroll = true;
        GameEngine.scrollCount = 6;
        GameEngine.scrollX = 10;
        GameEngine.scrollY = 10;
        // Points GameScreen.graphics at the shot for the load, so every repaint of the loading
        // screen lands there. The screen's own graphics are put back afterwards.
        Host.betweenFrames(() -> {
            Graphics screen = GameScreen.graphics;
            GameScreen.graphics = shot.getGraphics();
            GameEngine.tilesetName = "tiles";
            GameEngine.pendingLoad = true;
            GameEngine.loadGame(0, 0);
            GameScreen.graphics = screen;
        });
        GameEngine.showScroll = false;
        int[] rgb = new int[176 * 220];
        shot.getRGB(rgb, 0, 176, 0, 0, 176, 220);
        // the last repaint shows the bar full: it starts at barX and 2 * barBottomMargin above the bottom
        assertEquals(0x00AAFF, rgb[183 * 176 + 30] & 0xffffff);
        assertEquals(0xFFFFFF, rgb[179 * 176 + 19] & 0xffffff);
        // Searches a 36 x 28 box above the bar for any white pixel, which would be the percent
        // label.
        boolean label = false;
        for (int y = 150; y < 178; y++)
            for (int x = 70; x < 106; x++)
                label |= (rgb[y * 176 + x] & 0xffffff) == 0xFFFFFF;
        assertTrue(label);
        // each step clears the screen first: above the bar stands only the last label, as drawn alone
        int[] last = Host.draw(g -> CGame.gameCanvas.drawFrame(g));
        // Compares rows 150 to 178 pixel by pixel with a frame drawn alone.
        for (int i = 150 * 176; i < 179 * 176; i++)
            assertEquals(last[i], rgb[i] & 0xffffff);
        // at 100 percent the scroll shows frame 6 of its set, a yellow bar 4 wide
        assertEquals(0xFFFF00, rgb[40 * 176 + 11] & 0xffffff);
    }
}
