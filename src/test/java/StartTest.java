import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StartTest {
    @Test
    public void startShowsTheCanvasAndReadsTheDevice() throws Exception {
        Host.start();
        assertSame(CGame.gameCanvas, Host.display().getCurrent());
        assertTrue(CGame.running);
        // the registration record is written at start
        RecordStore reg = RecordStore.openRecordStore("reg", false);
        assertEquals(7, reg.getRecord(1).length);
        assertEquals(1, reg.getRecord(1)[5]);
        // id.ent matched the emulator's device, and k.map mode 0 maps its keys
        assertArrayEquals(new int[] { -3, -4, -1, -2, -5, -6, -7, -8, 0, 0 }, GameScreen.keyCodes);
        assertEquals(0, GameScreen.cachedMapKey);
        assertEquals(CGame.gameCanvas.getWidth(), GameEngine.screenWidth);
        assertEquals(CGame.gameCanvas.getHeight(), GameEngine.screenHeight);
        // the scripts file is there: the scripts run
        assertTrue(GameEngine.debugLog);
        assertTrue(GameEngine.gameActive);
        // the watchdog runs beside the frame loop
        boolean watchdog = false;
        Thread[] threads = new Thread[Thread.activeCount() + 10];
        for (int i = Thread.enumerate(threads) - 1; i >= 0; i--)
            watchdog |= threads[i] instanceof GameLoader && threads[i].isAlive();
        assertTrue(watchdog);
    }
}
