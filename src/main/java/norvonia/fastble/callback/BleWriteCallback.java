/*
 * Receives one result per packet written by BleManager.write; current counts from 1 up to total.
 */
package norvonia.fastble.callback;

import norvonia.fastble.exception.BleException;

public abstract class BleWriteCallback {
    public abstract void onWriteSuccess(int current, int total, byte[] justWrite);

    public abstract void onWriteFailure(BleException exception);
}
