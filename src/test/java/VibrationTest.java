/*
 * Checks that GameEngine.vibrate2 reaches the device's vibrate call with a duration of at least
 * 100, and that it returns false and asks nothing when CGame marks vibration as disabled or
 * unsupported.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

public class VibrationTest {
    /**
     * Holds the duration given to the last vibrate call.
     */
    static int asked;

    @Test
    public void vibrationGoesThroughTheDisplayWithItsLimits() throws Exception {
        Host.start();
        // the emulator's device has no vibrator: this one tells what it was asked for
        Device device = DeviceFactory.getDevice();
        // The proxy catches vibrate and passes every other Device call on to the real device.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] { Device.class },
                (proxy, method, args) -> {
                    if (method.getName().equals("vibrate")) {
                        asked = (Integer) args[0];
                        return true;
                    }
                    return method.invoke(device, args);
                }));
        assertTrue(GameEngine.vibrate2(0, 30));
        // A request for 30 reaches the device as 100, while 400 is passed on unchanged.
        assertEquals(100, asked);
        assertTrue(GameEngine.vibrate2(0, 400));
        assertEquals(400, asked);
        // Cleared here so that a zero at the end proves neither refused call reached the device.
        asked = 0;
        CGame.vibrationEnabled = false;
        assertFalse(GameEngine.vibrate2(0, 400));
        CGame.vibrationEnabled = true;
        CGame.vibrationSupported = false;
        assertFalse(GameEngine.vibrate2(0, 400));
        assertEquals(0, asked);
        DeviceFactory.setDevice(device);
    }
}
