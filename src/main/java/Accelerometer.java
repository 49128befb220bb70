import javax.microedition.io.Connector;
import javax.microedition.sensor.Data;
import javax.microedition.sensor.DataListener;
import javax.microedition.sensor.SensorConnection;
import javax.microedition.sensor.SensorInfo;
import javax.microedition.sensor.SensorManager;

/**
 * Accelerometer -- reads acceleration data via the JSR 256 Sensor API.
 */
public final class Accelerometer implements DataListener {
    private static SensorInfo[] sensorInfos;

    /** lastX acceleration value from sensor */
    private static int accelX;

    /** lastY acceleration value from sensor */
    private static int accelY;

    /** lastZ acceleration value (stored, not read) */
    private static int accelZ;

    /** Previous Y value for delta computation */
    private static int prevY;

    /** Sensor URL for sensor: URI connection */
    private static String sensorUrl =
            "sensor:acceleration;contextType=user;model=ST_LIS302DL;location=inside";

    /** Listener instance registered with the sensor connection */
    private static Accelerometer listener;

    /** Set when the listener is registered, cleared when data arrives */
    private static boolean dataPending;

    public Accelerometer() {}

    /**
     * Discover accelerometer sensors on the device.
     * Clears ImageUtil.available on failure.
     */
    public static void findSensors() {
        try {
            // On failure sensorInfos stays null, so openSensor fails too and also clears
            // ImageUtil.available.
            sensorInfos = SensorManager.findSensors("acceleration", "user");
        } catch (Throwable e) {
            ImageUtil.available = false;
            String message = "getInfo " + e.getMessage();
        }
    }

    /**
     * Open the first found sensor and register for data callbacks.
     * Clears ImageUtil.available on failure.
     */
    public static void openSensor() {
        try {
            // Replaces the default URL with the first found sensor's URL. An empty result throws
            // here and is caught.
            sensorUrl = sensorInfos[0].getUrl();
            SensorConnection sensorConnection =
                    (SensorConnection) Connector.open(sensorUrl);
            listener = new Accelerometer();
            // In JSR 256 the second argument is the buffer size, so each callback carries 2 values
            // per channel.
            sensorConnection.setDataListener(listener, 2);
            dataPending = true;
        } catch (Throwable e) {
            ImageUtil.available = false;
            String message = "register " + e.getMessage();
        }
    }

    /**
     * DataListener callback -- stores the average value of each axis channel.
     */
    public final void dataReceived(
            SensorConnection sensorConnection,
            Data[] data,
            boolean isDataLost) {
        // Integer average per channel, e.g. 10 and 14 give 12. Division truncates toward zero.
        for (int i = 0; i < data.length; i++) {
            int[] dataIntValues = data[i].getIntValues();
            int avgValue = 0;

            for (int j = 0; j < dataIntValues.length; j++) {
                avgValue += dataIntValues[j];
            }

            avgValue /= dataIntValues.length;
            String channelName = data[i].getChannelInfo().getName();
            // Both naming styles of the axis channels are accepted.
            if (channelName.compareTo("X") == 0 || channelName.compareTo("axis_x") == 0) {
                accelX = avgValue;
            } else if (channelName.compareTo("Y") == 0 || channelName.compareTo("axis_y") == 0) {
                // Only Y keeps its previous value, so computeDelta compares the two latest Y
                // readings.
                prevY = accelY;
                accelY = avgValue;
            } else if (channelName.compareTo("Z") == 0 || channelName.compareTo("axis_z") == 0) {
                accelZ = avgValue;
            }
        }

        dataPending = false;
    }

    // ----- accessors -----

    /** Raw X acceleration value from last sensor reading. */
    public static int getAccelX() {
        return accelX;
    }

    /** Raw Y acceleration value from last sensor reading. */
    public static int getAccelY() {
        return accelY;
    }

    /**
     * Change of Y between the last two readings, shifted left by
     * 4 / timeDelta; -1 if timeDelta is 0.
     */
    public static int computeDelta(int timeDelta) {
        if (timeDelta == 0) {
            return -1;
        } else {
            // The shift is 4 / timeDelta: 1 gives x16, 2 gives x4, 3 gives x2, 4 gives x1, and
            // above 4 gives no shift. For example, a change of 5 with timeDelta 2 gives 20.
            return (accelY - prevY) << (4 / timeDelta);
        }
    }
}
