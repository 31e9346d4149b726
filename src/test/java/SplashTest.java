/*
 * Waits for the canvas to show its default image, then for that image to be dropped to null, and
 * checks that it lasted 3 frames.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SplashTest {
    @Test
    public void theSplashIsDrawnOnTheFirstFramesThenDropped() throws Exception {
        Host.start();
        Host.waitFor("the splash", () -> CGame.gameCanvas.defaultImageShown);
        Host.waitFor("the splash to go", () -> CGame.gameCanvas.defaultImage == null);
        assertEquals(3, CGame.gameCanvas.imageFrames);
    }
}
