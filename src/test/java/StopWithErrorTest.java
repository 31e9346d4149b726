import static org.junit.Assert.*;

import org.junit.Test;

public class StopWithErrorTest {
    @Test
    public void aFailingLoadStopsTheLoopAndShowsItsMessage() throws Exception {
        Host.start();
        Host.betweenFrames(() -> {
            GameEngine.tilesetName = "missing";
            try {
                GameEngine.loadGame(0, 0);
            } catch (RuntimeException e) {
                // the frame loop ends on it
            }
        });
        assertFalse(CGame.running);
        Host.waitFor("the message", () -> GameEngine.messageShown);
        assertTrue(GameEngine.loadingMessage.startsWith("Failed to load tileset missing\nloading stage: 6"));
    }
}
