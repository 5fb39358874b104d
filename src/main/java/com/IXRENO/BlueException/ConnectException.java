package com.IXRENO.BlueException;

import android.bluetooth.BluetoothGatt;

/**
 * A link that failed or dropped with a status other than GATT_SUCCESS.
 */
public class ConnectException extends BleException {
    public ConnectException(BluetoothGatt gatt, int status) {
        super(BleExceptionCode.CONNECT_ERR, "连接异常：" + gatt.getDevice().getAddress() + "，状态码：" + status);
    }
}
