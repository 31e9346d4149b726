/*
 * Checks GameEngine's map drawing and camera on the example level. Its tiles are plain colours, so
 * expected() can predict any screen pixel from the camera, the map bytes and the tileset. camera()
 * sets the mode and target and updates the camera in a single step between frames, then records
 * where it went. The other tests cover the paint rect, region drawing, layer remapping and the
 * blank screen.
 */
import static org.junit.Assert.*;


import org.junit.BeforeClass;
import org.junit.Test;

public class MapCameraTest {
    static final int W = 176, H = 220;

    @BeforeClass
    public static void start() throws Exception {
        Host.start();
        Logger.suspend();
    }

    /** The colour the example level has under screen pixel x, y: its tiles are plain colours. */
    static int expected(int x, int y) {
        // Screen position plus camera gives a map position, and dividing by 16 gives the cell. For
        // example, x 20 with cameraX 62 is column 82 / 16 = 5.
        int col = (x + GameEngine.cameraX) / 16;
        int row = (y + GameEngine.cameraY) / 16;
        // The low 6 bits of the map byte pick the tile. Its colour is sampled at its centre, x =
        // tile * 16 + 8, y = 8.
        int tile = GameEngine.mapTiles8[row * GameEngine.mapWidthTiles + col] & 0x3f;
        int[] rgb = new int[1];
        GameEngine.tilesetImage.getRGB(rgb, 0, 1, tile * 16 + 8, 8, 1, 1);
        return rgb[0] & 0xffffff;
    }

    static int seenX, seenY;

    /** Sets the camera target and updates the camera, as a tick does; seenX, seenY is where it went. */
    static void camera(int mode, int x, int y) throws Exception {
        Host.betweenFrames(() -> {
            GameEngine.cameraMode = mode;
            GameEngine.setCameraTarget(x, y);
            GameEngine.updateCamera();
            seenX = GameEngine.cameraX;
            seenY = GameEngine.cameraY;
        });
    }

    @Test
    public void theRingBufferRedrawsWhatScrollsIn() throws Exception {
        // Small steps, a diagonal step, a jump well past the map's edge, then moves back. The
        // buffer has to show the right tiles after each of them.
        int[][] targets = { { 100, 100 }, { 105, 100 }, { 122, 113 }, { 90, 140 }, { 300, 250 }, { 296, 249 }, { 150, 120 } };
        for (int[] t : targets) {
            camera(1, t[0], t[1]);
            int[] screen = Host.draw(g -> GameEngine.drawMapBuffer(g));
            // Samples every 7th pixel both ways, starting at 2,1.
            for (int y = 1; y < H; y += 7)
                for (int x = 2; x < W; x += 7)
                    assertEquals("at " + x + "," + y + " for " + t[0] + "," + t[1], expected(x, y), screen[y * W + x]);
        }
    }

    @Test
    public void theCameraEasesJumpsAndStaysOnTheMap() throws Exception {
        camera(1, 150, 120);
        int x = seenX;
        // mode 0 closes an eighth of the distance each tick
        camera(0, 230, 120);
        // 230 - 150 = 80, and an eighth of that is 10.
        assertEquals(x + 10, seenX);
        // modes 1 and 5 follow the target at once
        camera(5, 250, 120);
        // The target is centred: 250 - 176 / 2 = 162.
        assertEquals(250 - W / 2, seenX);
        camera(1, -500, -500);
        // The camera is clamped at 0, and at the far side at 24 * 16 - 176 = 208 and 20 * 16 - 220
        // = 100.
        assertEquals(0, seenX);
        assertEquals(0, seenY);
        camera(1, 5000, 5000);
        assertEquals(24 * 16 - W, seenX);
        assertEquals(20 * 16 - H, seenY);
    }

    @Test
    public void thePaintRectIsLeftOutAndARegionDrawsItsTilesOnly() throws Exception {
        camera(1, 150, 120);
        // Pixels inside the paint rect, 40 to 100 across and 50 to 120 down, are left undrawn, so
        // 70,80 stays 0. Pixels outside it, such as 20,80 and 120,130, show the map.
        GameEngine.paintLeft = 40;
        GameEngine.paintRight = 100;
        GameEngine.paintTop = 50;
        GameEngine.paintBottom = 120;
        int[] screen = Host.draw(g -> GameEngine.drawMapBuffer(g));
        // Resets the paint rect before asserting, so a failure cannot leave it set.
        GameEngine.paintLeft = GameEngine.paintRight = GameEngine.paintTop = GameEngine.paintBottom = 0;
        assertEquals(0, screen[80 * W + 70]);
        assertEquals(expected(20, 80), screen[80 * W + 20]);
        assertEquals(expected(120, 130), screen[130 * W + 120]);
        // the region's tiles, not tile 0, and nothing outside
        screen = Host.draw(g -> GameEngine.drawMapRegion(g, 32, 64, 32, 64));
        for (int y = 36; y < 64; y += 8)
            for (int x = 36; x < 64; x += 8) {
                int tile = GameEngine.mapTiles8[GameEngine.getTileIndex((x + GameEngine.cameraX) / 16, (y + GameEngine.cameraY) / 16)];
                assertEquals(tile == 0 ? 0 : expected(x, y), screen[y * W + x]);
            }
        assertEquals(0, screen[150 * W + 150]);
    }

    @Test
    public void layerModesRemapThroughTheScriptsArrays() {
        // Allocates 24 ints holding 23 down to 0, a reversed table, and makes it the only layer.
        int handle = HandleHeap.allocate(24);
        for (int i = 0; i < 24; i++)
            HandleHeap.data[HandleHeap.blockStart[handle] + i] = 23 - i;
        GameEngine.layerIndex = handle;
        GameEngine.layerCount = 1;
        GameEngine.layerMode = 0;
        // Mode 0 remaps the row: entry 2 is 21, giving 3 + 21 * 24. Mode 2 remaps the column:
        // entry 3 is 20, giving 20 + 2 * 24. With layerCount 0 nothing is remapped, giving 3 + 2 *
        // 24.
        assertEquals(3 + 21 * 24, GameEngine.getTileIndex(3, 2));
        GameEngine.layerMode = 2;
        assertEquals(20 + 2 * 24, GameEngine.getTileIndex(3, 2));
        GameEngine.layerCount = 0;
        assertEquals(3 + 2 * 24, GameEngine.getTileIndex(3, 2));
        HandleHeap.free(handle);
    }

    @Test
    public void theBlankScreenHidesTheMap() throws Exception {
        // A tick takes up the request, so the test waits for blankScreen to change before drawing.
        GameEngine.blankRequested = true;
        Host.waitFor("the blank", () -> GameEngine.blankScreen);
        int[] screen = Host.draw(g -> GameEngine.drawMap(g));
        assertEquals(0, screen[100 * W + 100]);
        GameEngine.unblankRequested = true;
        Host.waitFor("the map", () -> !GameEngine.blankScreen);
        screen = Host.draw(g -> GameEngine.drawMap(g));
        assertEquals(expected(100, 100), screen[100 * W + 100]);
    }
}
