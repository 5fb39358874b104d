/*
 * Declares the listener interfaces the BLE code reports through: adapter on, off or unsupported;
 * each device found and the scan timeout; connection success, failure, characteristic data and
 * disconnect; and the outcome of a single characteristic operation.
 */
package com.IXRENO.CallBack;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.IXRENO.BlueException.BleException;
import com.IXRENO.Device.LeAR2415BleDevice;

public class CallBack {
    public interface OnBlueStateCallBack{
        void onBlueStateOpen();
        void onBlueStateClose();
        void onBlueStateNoSupport();
    }
    public interface OnBlueScanCallBack{
        void onBlueFind(LeAR2415BleDevice device);
        void onBlueFindTimeOut();
    }
    public interface OnBlueConnectCallBack{
        /**
         * txNotificationEnabled is whether BleManager.enableTxNotification succeeded on this gatt.
         */
        void onConnectSuccess(BluetoothGatt gatt,boolean txNotificationEnabled);
        /**
         * Failures arrive as a BleException, which carries an error code and a description, as the
         * OtherException constructor shows.
         */
        void onConnectFailure(BleException exception);
        void onConnectData(BluetoothGattCharacteristic characteristic);
        void onDisconnect();
    }
    public interface OnBleCharacteristicCallback{
        void onSuccess(BluetoothGattCharacteristic characteristic);
        void onFailure(BleException exception);
    }
}
