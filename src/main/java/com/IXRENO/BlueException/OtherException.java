/*
 * Signals a BLE failure that carries the OTHER_ERR code and a description supplied by the caller.
 */
package com.IXRENO.BlueException;

public class OtherException extends BleException {
    public OtherException(String description) {
        super(BleExceptionCode.OTHER_ERR, description);

    }

}
