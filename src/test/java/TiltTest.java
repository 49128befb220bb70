import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.cldc.sensor.StandInAccelerometer;

/** Job 15: readings from the accelerometer the program opened on its first frame. */
@RunWith(Emulated.class)
public class TiltTest {
    @Test
    public void tilt() {
        // The program asked for buffers of 2 readings: each axis arrives as their average.
        StandInAccelerometer.feed(10, 3, 0);
        StandInAccelerometer.feed(14, 5, 1);
        // (10 + 14) / 2 and (3 + 5) / 2.
        assertEquals(12, Accelerometer.getAccelX());
        assertEquals(4, Accelerometer.getAccelY());
        StandInAccelerometer.feed(-3, 9, 0);
        assertEquals("half a buffer delivers nothing", 12, Accelerometer.getAccelX());
        StandInAccelerometer.feed(-4, 11, 0);
        // (-3 + -4) / 2 is -3.5, which Java's integer division makes -3.
        assertEquals("the average truncates toward zero", -3, Accelerometer.getAccelX());
        assertEquals(10, Accelerometer.getAccelY());
        // The Y change (10 - 4) shifted left by 4 / timeDelta.
        assertEquals(6 << 4, Accelerometer.computeDelta(1));
        assertEquals(6 << 2, Accelerometer.computeDelta(2));
        assertEquals(6, Accelerometer.computeDelta(5));
        assertEquals(-1, Accelerometer.computeDelta(0));
    }

    @Test
    public void missingSensorClearsAvailable() {
        StandInAccelerometer.attached = false;
        try {
            Accelerometer.findSensors();
            Accelerometer.openSensor();
            assertFalse(ImageUtil.available);
        } finally {
            // Puts the sensor back and reopens it even if the assertion fails, so later tests in
            // the same run still get readings.
            StandInAccelerometer.attached = true;
            ImageUtil.available = true;
            Accelerometer.findSensors();
            Accelerometer.openSensor();
        }
        assertTrue(ImageUtil.available);
    }
}
