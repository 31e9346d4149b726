/*
 * Measures the frame rate the loop keeps under each pacing setting, and how long a paint that
 * never ends its wait holds up a frame.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class FramePacingTest {
    static void assertBetween(int low, int high, int value) {
        assertTrue(value + " not in " + low + ".." + high, value >= low && value <= high);
    }

    @Test
    public void theFrameBudgetComesFromFpsLimitOrFrameDelay() throws Exception {
        Host.start();
        GameScreen.fpsLimit = 10;
        Thread.sleep(2200);
        assertBetween(8, 11, GameScreen.fps);
        GameScreen.fpsLimit = 0;
        GameScreen.frameDelayMs = 250;
        Thread.sleep(2200);
        // A 250 ms frame delay gives about 1000 / 250 = 4 frames a second.
        assertBetween(3, 5, GameScreen.fps);
        // a paint that never ends its wait holds the frame 100 ms, then the loop goes on
        GameScreen.frameDelayMs = 68;
        Host.betweenFrames(() -> {
            // Set between frames, so that the next paint finds its wait never ended.
            GameScreen.paintLock = 1;
            GameScreen.paintPending = true;
        });
        long start = System.currentTimeMillis();
        Host.waitFor("the wait to end", () -> !GameScreen.paintPending);
        assertBetween(80, 400, (int) (System.currentTimeMillis() - start));
        GameScreen.paintLock = 0;
        Thread.sleep(2200);
        // A 68 ms delay gives about 1000 / 68, near 14.7 frames a second.
        assertBetween(10, 16, GameScreen.fps);
    }
}
