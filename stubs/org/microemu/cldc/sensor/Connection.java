/*
 * Stand-in device: opens "sensor:" URLs for MicroEmulator's Connector, which looks a protocol up
 * as org.microemu.cldc.<protocol>.Connection.
 */
package org.microemu.cldc.sensor;

import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection {
    public javax.microedition.io.Connection open(String name) throws IOException {
        if (StandInAccelerometer.attached && name.startsWith("sensor:acceleration")) {
            return StandInAccelerometer.DEVICE;
        }
        throw new ConnectionNotFoundException(name);
    }
}
