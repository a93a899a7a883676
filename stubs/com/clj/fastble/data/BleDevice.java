// Part of the working replacement of the FastBle Bluetooth LE library (not served by any registry),
// written from the plug-in's calls.
package com.clj.fastble.data;

import android.bluetooth.BluetoothDevice;

/** A device seen by a scan, or named by its MAC, with the signal strength it was seen at. */
public class BleDevice {

    private final BluetoothDevice device;
    private final int rssi;

    public BleDevice(BluetoothDevice device, int rssi) {
        this.device = device;
        this.rssi = rssi;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getName() {
        return device.getName();
    }

    public String getMac() {
        return device.getAddress();
    }

    public int getRssi() {
        return rssi;
    }
}
