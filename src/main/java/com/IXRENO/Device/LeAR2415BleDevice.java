package com.IXRENO.Device;

import android.bluetooth.BluetoothDevice;
import android.util.SparseArray;

/**
 * One device found by a scan, with the signal strength it was seen with.
 */
public class LeAR2415BleDevice {
    private final BluetoothDevice device;
    private final int rssi;

    public LeAR2415BleDevice(BluetoothDevice device, int rssi) {
        this.device = device;
        this.rssi = rssi;
    }

    /**
     * The scan filter reads the manufacturer data before it hands the device on, so only the
     * device and its RSSI are kept.
     */
    public LeAR2415BleDevice(BluetoothDevice device, SparseArray<byte[]> manufacturerData, int rssi) {
        this(device, rssi);
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public int getRssi() {
        return rssi;
    }
}
