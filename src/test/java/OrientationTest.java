import static org.junit.Assert.*;

import org.junit.Test;

public class OrientationTest {
    @Test
    public void theOtherOrientationShowsTheRotateMessageAndDropsInput() throws Exception {
        // the emulator's screen is taller than wide
        GameScreen.orientation = "landscape";
        Host.start();
        Thread.sleep(500);
        Host.display().keyPressed(-3);
        Thread.sleep(200);
        // The press is dropped while the rotate message shows.
        assertEquals(0, GameScreen.keyHeld[0]);
        // the message is white text on black, where the game would draw its map
        assertEquals(0, Host.pixel(2, 2));
        // Back in the matching orientation the next press gets through.
        GameScreen.orientation = "portrait";
        Host.display().keyPressed(-3);
        Host.waitFor("the key", () -> GameScreen.keyHeld[0] == 1);
    }
}
