/*
 * Presses and releases keys through the display and through direct handleKey and keyPressed calls,
 * then reads GameScreen's static key arrays. keyHeld holds the keys that are down, and
 * keyDownState and keyEdgeState mark presses and releases. Slot 30 is set beside any key's own
 * slot. The tests share these arrays and the running host, so each one releases what it pressed.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class KeysTest {
    @BeforeClass
    public static void start() throws Exception {
        Host.start();
    }

    @Test
    public void keysSetTheirSlotsAndTheAnyKeySlot() throws Exception {
        // Lets the frame loop get going first. betweenFrames runs the clearing and the press
        // together, so no tick sees one without the other.
        Thread.sleep(250);
        Host.betweenFrames(() -> {
            GameScreen.clearKeys(false);
            Host.display().keyPressed(-4);
        });
        // The press shows up on a later tick, so the test waits for it instead of asserting at
        // once.
        Host.waitFor("the press", () -> GameScreen.keyHeld[1] == 1);
        assertEquals(1, GameScreen.keyDownState[1]);
        assertEquals(1, GameScreen.keyDownState[30]);
        // selectedIndex follows the pressed slot, 1 here.
        assertEquals(1, GameScreen.selectedIndex);
        Host.display().keyReleased(-4);
        Host.waitFor("the release", () -> GameScreen.keyHeld[1] == 0);
        assertEquals(1, GameScreen.keyEdgeState[1]);
        assertEquals(1, GameScreen.keyEdgeState[30]);
    }

    @Test
    public void code32AndClearOnRelease() throws Exception {
        // A state byte of 1 is a press. Code 32 lands in slot 33 and also sets slot 30.
        CGame.gameCanvas.handleKey(32, (byte) 1, true);
        assertEquals(1, GameScreen.keyHeld[33]);
        assertEquals(1, GameScreen.keyHeld[30]);
        // with clearOnRelease, releasing RIGHT releases LEFT too
        GameScreen.clearOnRelease = true;
        CGame.gameCanvas.handleKey(-3, (byte) 1, true);
        CGame.gameCanvas.handleKey(-4, (byte) 1, true);
        CGame.gameCanvas.handleKey(-4, (byte) 0, true);
        assertEquals(0, GameScreen.keyHeld[0]);
        assertEquals(1, GameScreen.keyEdgeState[0]);
        assertEquals(0, GameScreen.keyHeld[33]);
        GameScreen.clearOnRelease = false;
    }

    @Test
    public void keysAreBlockedAfterALoad() throws Exception {
        // A press within 200 ms of this point leaves slot 2 clear; after 250 ms the same press
        // registers.
        GameScreen.keyBlockUntil = System.currentTimeMillis() + 200;
        CGame.gameCanvas.keyPressed(-1);
        assertEquals(0, GameScreen.keyHeld[2]);
        Thread.sleep(250);
        CGame.gameCanvas.keyPressed(-1);
        assertEquals(1, GameScreen.keyHeld[2]);
        // Releases the key so that slot 2 does not stay held for other tests.
        CGame.gameCanvas.keyReleased(-1);
    }
}
