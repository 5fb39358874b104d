package com.IXRENO.Receiver;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

/**
 * Re-exports the platform broadcast actions for adapter state changes and discovered devices.
 */
public class BleReceiver {
    public static final String ACTION_STATE_CHANGED =BluetoothAdapter.ACTION_STATE_CHANGED;
    public static final String ACTION_FOUND=BluetoothDevice.ACTION_FOUND;
}
