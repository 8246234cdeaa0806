/*
 * Receives the result of one BleManager.setMtu request, once, on the main thread.
 */
package norvonia.fastble.callback;

import norvonia.fastble.exception.BleException;

public abstract class BleMtuChangedCallback {
    public abstract void onSetMTUFailure(BleException exception);

    public abstract void onMtuChanged(int mtu);
}
