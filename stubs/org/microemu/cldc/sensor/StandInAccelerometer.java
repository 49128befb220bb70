/*
 * Stand-in device: a 3-axis accelerometer with no hardware behind it. Readings come only from
 * feed(); each time bufferSize readings have been fed, the listener receives one Data per axis
 * channel (axis_x, axis_y, axis_z).
 */
package org.microemu.cldc.sensor;

import javax.microedition.sensor.ChannelInfo;
import javax.microedition.sensor.Data;
import javax.microedition.sensor.DataListener;
import javax.microedition.sensor.SensorConnection;
import javax.microedition.sensor.SensorInfo;

public final class StandInAccelerometer implements SensorInfo, SensorConnection {
    public static final StandInAccelerometer DEVICE = new StandInAccelerometer();
    /** Whether the device is there to be found and opened. */
    public static boolean attached = true;
    private static final String[] CHANNELS = {"axis_x", "axis_y", "axis_z"};
    private DataListener listener;
    private int[][] buffer;
    private int count;

    private StandInAccelerometer() {
    }

    public String getUrl() {
        return "sensor:acceleration;contextType=user;model=stand-in";
    }

    /**
     * A null listener or a bufferSize below 1 is not rejected here, unlike JSR 256, which throws
     * IllegalArgumentException.
     */
    public synchronized void setDataListener(DataListener listener, int bufferSize) {
        this.listener = listener;
        buffer = new int[CHANNELS.length][bufferSize];
        count = 0;
    }

    public synchronized void close() {
        listener = null;
    }

    /** One reading of the three axes; a full buffer goes to the listener. */
    public static void feed(int x, int y, int z) {
        DEVICE.add(new int[] {x, y, z});
    }

    private void add(int[] reading) {
        DataListener target;
        Data[] data;
        synchronized (this) {
            if (listener == null) {
                return;
            }
            for (int axis = 0; axis < CHANNELS.length; axis++) {
                buffer[axis][count] = reading[axis];
            }
            if (++count < buffer[0].length) {
                return;
            }
            data = new Data[CHANNELS.length];
            for (int axis = 0; axis < CHANNELS.length; axis++) {
                data[axis] = new Channel(CHANNELS[axis], (int[]) buffer[axis].clone());
            }
            count = 0;
            target = listener;
        }
        target.dataReceived(this, data, false);
    }

    private static final class Channel implements Data, ChannelInfo {
        private final String name;
        private final int[] values;

        Channel(String name, int[] values) {
            this.name = name;
            this.values = values;
        }

        public int[] getIntValues() {
            return values;
        }

        public ChannelInfo getChannelInfo() {
            return this;
        }

        public String getName() {
            return name;
        }
    }
}
