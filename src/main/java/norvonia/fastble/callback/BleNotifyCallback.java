/*
 * Receives BleManager.notify's setup result, then every notified value of that characteristic, on
 * the main thread.
 */
package norvonia.fastble.callback;

import norvonia.fastble.exception.BleException;

public abstract class BleNotifyCallback {
    public abstract void onNotifySuccess();

    public abstract void onNotifyFailure(BleException exception);

    public abstract void onCharacteristicChanged(byte[] data);
}
