import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs CGame in the host the way its headless launcher does, with the MIDlet on the tests' class
 * loader so that the tests see the engine's state. Each test class gets its own JVM (pom.xml).
 */
class Host {
    interface Check {
        boolean holds() throws Exception;
    }

    static void start() throws Exception {
        Headless.main(new String[] { "--usesystemclassloader", "CGame" });
        // the example's first frame has loaded its level and drawn
        waitFor("the game to start", () -> GameEngine.commandsPending);
    }

    static void waitFor(String what, Check check) throws Exception {
        // Polls every 20 ms and gives up after 15 seconds.
        long end = System.currentTimeMillis() + 15000;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /**
     * Runs r between two frames, on the thread that runs the frame loop and the paint, and throws
     * what r throws. Calls that read texts go through here: a paint reads copied texts meanwhile.
     */
    static void betweenFrames(Runnable r) throws Exception {
        // Arrays let the lambda report back to the waiting thread.
        final boolean[] done = new boolean[1];
        final Throwable[] thrown = new Throwable[1];
        CGame.display.callSerially(() -> {
            try {
                r.run();
            } catch (Throwable t) {
                thrown[0] = t;
            }
            done[0] = true;
        });
        waitFor("the frame thread", () -> done[0]);
        // Errors, assertion failures among them, are rethrown with their own type. Other
        // throwables are wrapped.
        if (thrown[0] instanceof Error)
            throw (Error) thrown[0];
        if (thrown[0] != null)
            throw new RuntimeException(thrown[0]);
    }

    /** The screen as the host paints it now: RGB pixels, row by row. */
    static int[] frame() throws Exception {
        int w = CGame.gameCanvas.getWidth();
        int h = CGame.gameCanvas.getHeight();
        Image img = Image.createImage(w, h);
        betweenFrames(() -> CGame.gameCanvas.paint(img.getGraphics()));
        int[] rgb = new int[w * h];
        img.getRGB(rgb, 0, w, 0, 0, w, h);
        for (int i = 0; i < rgb.length; i++)
            rgb[i] &= 0xffffff;
        return rgb;
    }

    interface Draw {
        void on(BaseCanvas g);
    }

    /** Draws on a black 176 x 220 image between two frames, and gives its RGB pixels. */
    static int[] draw(Draw d) throws Exception {
        // The size matches the 176-pixel rows that the tests index.
        Image img = Image.createImage(176, 220);
        betweenFrames(() -> {
            GfxPainter g = new GfxPainter(img);
            g.setColor(0, 0, 0);
            // A black background makes undrawn pixels read 0.
            g.fillRect(0, 0, 176, 220);
            d.on(g);
        });
        int[] rgb = new int[176 * 220];
        img.getRGB(rgb, 0, 176, 0, 0, 176, 220);
        for (int i = 0; i < rgb.length; i++)
            rgb[i] &= 0xffffff;
        return rgb;
    }

    /** Runs the commands that writes puts in the stream, as draw does. */
    static int[] render(Runnable writes) throws Exception {
        return draw(g -> {
            // Each render starts from reset state, not from what the game's frames or earlier
            // renders left.
            GameEngine.resetState();
            writes.run();
            GameEngine.runCommands(g, GameEngine.currentScene);
        });
    }

    static int pixel(int x, int y) throws Exception {
        // This paints a whole frame to read one pixel.
        return frame()[y * CGame.gameCanvas.getWidth() + x];
    }
}
