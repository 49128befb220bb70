/*
 * Stand-in for the JSR 256 Mobile Sensor API, which no registry serves: only the members the
 * game calls.
 */
package javax.microedition.sensor;

import org.microemu.cldc.sensor.StandInAccelerometer;

public final class SensorManager {
    private SensorManager() {
    }

    /** The sensors of the given quantity and context type; the stand-in accelerometer is the only one. */
    public static SensorInfo[] findSensors(String quantity, String contextType) {
        if (StandInAccelerometer.attached && "acceleration".equals(quantity)
                && (contextType == null || "user".equals(contextType))) {
            return new SensorInfo[] {StandInAccelerometer.DEVICE};
        }
        return new SensorInfo[0];
    }
}
