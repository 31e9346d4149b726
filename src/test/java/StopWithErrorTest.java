import static org.junit.Assert.*;

import org.junit.Test;

public class StopWithErrorTest {
    @Test
    public void aFailingLoadStopsTheLoopAndShowsItsMessage() throws Exception {
        Host.start();
        String[] errors = new String[2];
        Host.betweenFrames(() -> {
            // a missing base set, then a missing text file after the example's: each load ends
            // where it fails, with no crash after its message
            GameEngine.tilesetName = "tiles";
            GameEngine.baseSetName = "missing";
            GameEngine.loadGame(0, 0);
            // Each message is taken and cleared, so each failure is seen alone.
            errors[0] = GameScreen.errorText;
            GameScreen.errorText = "";
            GameEngine.loadText("missing");
            errors[1] = GameScreen.errorText;
            GameScreen.errorText = "";
            // Without a base set the last load fails at the tileset, stage 6.
            GameEngine.baseSetName = null;
            GameEngine.tilesetName = "missing";
            GameEngine.loadGame(0, 0);
        });
        // After these failures the loop has stopped.
        assertFalse(CGame.running);
        assertEquals("loading of baseset failed\nloading stage: 13", errors[0]);
        assertTrue(errors[1].startsWith("Failed creating text missing.txt"));
        // The message is shown by a later frame, so the test waits for it.
        Host.waitFor("the message", () -> GameEngine.messageShown);
        assertEquals("Failed to load tileset missing\nloading stage: 6", GameEngine.loadingMessage);
    }
}
