package com.IXRENO.BlueException;

/**
 * A GATT operation that the device answered with a status other than GATT_SUCCESS.
 */
public class GattException extends BleException {
    public GattException(int status) {
        super(BleExceptionCode.GATT_ERR, "GATT操作失败，状态码：" + status);
    }
}
