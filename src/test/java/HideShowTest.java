/*
 * Checks what hiding and showing the game canvas does. A hide is expected to set key 31 down,
 * suspend the scripts and turn the sound off; a show sets key 31's edge, resumes the scripts and
 * turns the sound back on. Each test starts from the shown, running canvas that the set-up waits
 * for.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class HideShowTest {
    @BeforeClass
    public static void start() throws Exception {
        Host.start();
    }

    @Before
    public void shown() throws Exception {
        GameScreen.skipShowEvents = false;
        // A switch back to the canvas before the ignore window ends would not count.
        Host.waitFor("events to count", () -> System.currentTimeMillis() > GameEngine.ignoreEventsUntil);
        if (Host.display().getCurrent() != CGame.gameCanvas)
            Host.display().setCurrent(CGame.gameCanvas);
        Host.waitFor("the canvas", () -> CGame.gameCanvas.isShown() && !Scripts.suspended);
        Thread.sleep(1100);
        GameScreen.clearKeys(false);
        CGame.soundOn = true;
    }

    @Test
    public void hideSuspendsAndShowResumes() throws Exception {
        Host.display().setCurrent(new Form("other"));
        Host.waitFor("the hide", () -> Scripts.suspended);
        assertEquals(1, GameScreen.keyDownState[31]);
        assertFalse(CGame.soundOn);
        Host.display().setCurrent(CGame.gameCanvas);
        Host.waitFor("the show", () -> !Scripts.suspended);
        assertEquals(1, GameScreen.keyEdgeState[31]);
        assertTrue(CGame.soundOn);
    }

    @Test
    public void theWatchdogHidesACanvasThatIsNotShown() throws Exception {
        // With the canvas's own show events skipped, the watchdog is expected to run the hide and
        // the show itself.
        GameScreen.skipShowEvents = true;
        Host.display().setCurrent(new Form("other"));
        Host.waitFor("the watchdog's hide", () -> GameScreen.keyDownState[31] == 1);
        Host.waitFor("the watchdog's show", () -> GameScreen.keyEdgeState[31] == 1);
    }

    @Test
    public void aLostMediaDeviceRunsAHideAndAShow() throws Exception {
        // A lost media device runs both at once, so key 31 holds both down and edge, and the game
        // ends up shown and running.
        CGame.gameCanvas.playerUpdate(null, "deviceUnavailable", null);
        assertEquals(1, GameScreen.keyDownState[31]);
        assertEquals(1, GameScreen.keyEdgeState[31]);
        assertTrue(CGame.soundOn);
        assertFalse(Scripts.suspended);
    }

    @Test
    public void eventsAreIgnoredAroundADisplaySwitch() throws Exception {
        GameEngine.ignoreEventsUntil = System.currentTimeMillis() + 3000;
        Host.display().setCurrent(new Form("other"));
        Thread.sleep(300);
        assertFalse(Scripts.suspended);
        assertTrue(CGame.soundOn);
        assertEquals(0, GameScreen.keyDownState[31]);
    }
}
