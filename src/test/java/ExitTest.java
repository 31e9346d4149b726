/*
 * Ends the game loop after starting task 1 and setting script mode 3, and expects the MIDlet to go
 * with its state flags, script mode and heap data cleared.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void theEndOfTheLoopFlushesReleasesAndDestroys() throws Exception {
        Host.start();
        CGame.gameState.runTask(1);
        Scripts.setMode(3);
        CGame.running = false;
        Host.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != CGame.instance);
        assertEquals(0, CGame.gameState.getFlags());
        assertEquals(0, Scripts.mode);
        assertNull(HandleHeap.data);
    }
}
