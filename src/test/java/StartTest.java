import static org.junit.Assert.*;

import java.lang.reflect.Method;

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
        // The record is 7 bytes, with the value 1 at byte 5.
        assertEquals(7, reg.getRecord(1).length);
        assertEquals(1, reg.getRecord(1)[5]);
        // id.ent matched the emulator's device, and k.map mode 0 maps its keys
        assertArrayEquals(new int[] { -3, -4, -1, -2, -5, -6, -7, -8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
                GameScreen.keyCodes);
        assertEquals(0, GameScreen.cachedMapKey);
        assertEquals(CGame.gameCanvas.getWidth(), GameEngine.screenWidth);
        assertEquals(CGame.gameCanvas.getHeight(), GameEngine.screenHeight);
        // the scripts file is there: the scripts run
        assertTrue(GameEngine.debugLog);
        assertTrue(GameEngine.gameActive);
        // the watchdog runs beside the frame loop
        boolean watchdog = false;
        // Ten spare slots, as threads may start between the count and the enumerate.
        Thread[] threads = new Thread[Thread.activeCount() + 10];
        for (int i = Thread.enumerate(threads) - 1; i >= 0; i--)
            watchdog |= threads[i] instanceof GameLoader && threads[i].isAlive();
        assertTrue(watchdog);
        // the device's record is found after one for another screen size
        byte[] one = GameEngine.readFileBytes("/id.ent", false);
        // n is the length of one device record after the count byte.
        int n = one.length - 1;
        // Count 2, then two copies of the record.
        byte[] two = new byte[1 + 2 * n];
        two[0] = 2;
        System.arraycopy(one, 1, two, 1, n);
        System.arraycopy(one, 1, two, 1 + n, n);
        // Only the first copy is changed, so only the second matches the device.
        two[5] = (byte) 240;
        // and k.map values 11 to 19 stand for key codes that id.ent does not give
        byte[] map = new byte[82];
        map[0] = 2;
        map[1] = 15;
        map[81] = 1;
        addRecord("id.ent", two);
        addRecord("k.map", map);
        Platform.refreshRecordList();
        // checkIdentity is private, so it is called through reflection.
        Method check = GameScreen.class.getDeclaredMethod("checkIdentity", boolean.class);
        check.setAccessible(true);
        assertEquals(true, check.invoke(CGame.gameCanvas, false));
        assertTrue(GameScreen.loadMap(2));
        // Under the new k.map, key -3 holds slot 26 and not slot 0.
        CGame.gameCanvas.handleKey(-3, (byte) 1, true);
        assertEquals(1, GameScreen.keyHeld[26]);
        assertEquals(0, GameScreen.keyHeld[0]);
    }

    static void addRecord(String name, byte[] data) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, true);
        store.addRecord(data, 0, data.length);
        store.closeRecordStore();
    }
}
