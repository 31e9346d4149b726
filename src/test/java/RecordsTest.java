/*
 * Checks that a record store with a file's name wins over the jar resource of that name in
 * GameEngine's file calls, and that the registration record reads back what was saved. After each
 * change to the stores, Platform.refreshRecordList is called before reading.
 */
import static org.junit.Assert.*;

import java.io.InputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class RecordsTest {
    @BeforeClass
    public static void start() throws Exception {
        Host.start();
    }

    @Test
    public void aRecordStandsBeforeTheJarResourceOfTheSameName() throws Exception {
        // 486 bytes is the jar's level.bin, read while no record of that name exists.
        assertEquals(486, GameEngine.getFileSize("level.bin"));
        RecordStore store = RecordStore.openRecordStore("level.bin", true);
        store.addRecord(new byte[] { 1, 2 }, 0, 2);
        store.addRecord(new byte[] { 7, 8, 9 }, 0, 3);
        store.closeRecordStore();
        Platform.refreshRecordList();
        // the newest record of the store counts
        assertEquals(3, GameEngine.getFileSize("/level.bin"));
        assertArrayEquals(new byte[] { 7, 8, 9 }, GameEngine.readFileBytes("Level.bin", false));
        InputStream in = GameEngine.openResource("level.bin");
        assertEquals(7, in.read());
        RecordStore.deleteRecordStore("level.bin");
        Platform.refreshRecordList();
        // Once the store is deleted the jar resource is back at 486 bytes. A name found nowhere
        // gives a null stream.
        assertEquals(486, GameEngine.readFileBytes("level.bin", false).length);
        assertNull(GameEngine.openResource("missing.bin"));
    }

    @Test
    public void theRegistrationRecordIsWrittenAndReadBack() throws Exception {
        // written at start with value 1
        GameEngine.loadRegistration();
        assertEquals(1, GameEngine.registryValue);
        GameEngine.registryOption = true;
        // Saves value 5 with the option set, then clears both, so the asserts can only pass if
        // loadRegistration reads them back. The store still holds one record.
        GameEngine.saveRegistration(5);
        GameEngine.registryOption = false;
        GameEngine.registryValue = -1;
        GameEngine.loadRegistration();
        assertEquals(5, GameEngine.registryValue);
        assertTrue(GameEngine.registryOption);
        assertFalse(GameEngine.registered);
        assertEquals(1, RecordStore.openRecordStore("reg", false).getNumRecords());
    }
}
