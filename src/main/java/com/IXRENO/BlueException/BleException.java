package com.IXRENO.BlueException;

/**
 * A failure reported to a listener. It is handed on, not thrown, and its code tells its kind.
 */
public class BleException extends Exception {
    public enum BleExceptionCode {
        OTHER_ERR,
        INITIATED_ERR,
        GATT_ERR,
        CONNECT_ERR
    }

    private final BleExceptionCode code;

    public BleException(BleExceptionCode code, String description) {
        super(description);
        this.code = code;
    }

    @Override
    public String toString() {
        return "BleException{" +
                "code=" + code +
                ", description='" + getMessage() + '\'' +
                '}';
    }
}
