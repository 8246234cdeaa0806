/*
 * Manages BLE connections keyed by device address. connect creates a Link, stores it in mLinks and
 * opens GATT, and notify, setMtu, write and disconnect later look that Link up by the same
 * address. Each Link is also the GATT callback: stack events update its fields, and results are
 * re-posted to the main thread through post. A connection counts as up only after service
 * discovery. A failed attempt is retried up to mReConnectCount times before the Link is dropped
 * and onConnectFail is posted. init must run before connect, because open passes the stored
 * Application to connectGatt.
 */
package norvonia.fastble;

import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import norvonia.fastble.callback.BleGattCallback;
import norvonia.fastble.callback.BleMtuChangedCallback;
import norvonia.fastble.callback.BleNotifyCallback;
import norvonia.fastble.callback.BleWriteCallback;
import norvonia.fastble.data.BleDevice;
import norvonia.fastble.exception.BleException;

/**
 * BLE 连接、MTU、通知和分包写入。回调都在主线程，并在调用返回之后到达。
 */
public class BleManager {
    /**
     * The standard Client Characteristic Configuration descriptor; writing
     * ENABLE_NOTIFICATION_VALUE to it asks the peripheral to send notifications.
     */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final BleManager INSTANCE = new BleManager();
    /** 回调送往主线程前的等待，如手机上的一个连接间隔 */
    private static final long CALLBACK_DELAY_MS = 10;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<String, Link> mLinks = new ConcurrentHashMap<>();
    private Application mContext;
    private boolean mLog;
    /**
     * Extra connect attempts after the first failure; the default, 0, means none.
     * mReConnectInterval is the wait in milliseconds before each retry.
     */
    private int mReConnectCount;
    private long mReConnectInterval;
    /**
     * Milliseconds from connectGatt until an attempt whose services are still undiscovered is
     * failed.
     */
    private long mConnectOverTime = 10000;
    /**
     * Default packet size for split writes: the 20-byte payload of the default 23-byte ATT MTU.
     */
    private int mSplitWriteNum = 20;

    public static BleManager getInstance() {
        return INSTANCE;
    }

    public void init(Application app) {
        mContext = app;
    }

    public BleManager enableLog(boolean enable) {
        mLog = enable;
        return this;
    }

    public BleManager setReConnectCount(int count, long interval) {
        mReConnectCount = count;
        mReConnectInterval = interval;
        return this;
    }

    public BleManager setConnectOverTime(long time) {
        mConnectOverTime = time;
        return this;
    }

    /** 操作超时：回调总在主线程到达，此处仅记录 */
    public BleManager setOperateTimeout(int timeout) {
        log("operate timeout " + timeout);
        return this;
    }

    public void setSplitWriteNum(int num) {
        // Non-positive values are ignored, which also keeps the divisor in write above zero.
        if (num > 0) {
            mSplitWriteNum = num;
        }
    }

    public BluetoothGatt connect(BleDevice bleDevice, BleGattCallback callback) {
        // onStartConnect runs at once on the calling thread. put replaces any earlier Link stored
        // for the same address.
        callback.onStartConnect();
        Link link = new Link(bleDevice, callback);
        mLinks.put(bleDevice.getDevice().getAddress(), link);
        link.open();
        // Returns the connectGatt handle straight away; the connection result arrives later
        // through the callback.
        return link.gatt;
    }

    public BluetoothGatt getBluetoothGatt(BleDevice bleDevice) {
        Link link = mLinks.get(bleDevice.getDevice().getAddress());
        return link == null ? null : link.gatt;
    }

    public void setMtu(BleDevice bleDevice, int mtu, final BleMtuChangedCallback callback) {
        Link link = mLinks.get(bleDevice.getDevice().getAddress());
        // Fails with code 102 when the device has no Link or its services are not yet discovered.
        if (link == null || !link.connected) {
            post(new Runnable() {
                public void run() {
                    callback.onSetMTUFailure(new BleException(102, "not connected"));
                }
            });
            return;
        }
        // Stored before requestMtu so onMtuChanged can find it. It is cleared again, with failure
        // code 101, if the stack does not start the request.
        link.mtuCallback = callback;
        if (!link.gatt.requestMtu(mtu)) {
            link.mtuCallback = null;
            post(new Runnable() {
                public void run() {
                    callback.onSetMTUFailure(new BleException(101, "requestMtu failed"));
                }
            });
        }
    }

    public void notify(BleDevice bleDevice, String serviceUuid, String characteristicUuid,
                       final BleNotifyCallback callback) {
        Link link = mLinks.get(bleDevice.getDevice().getAddress());
        // Null when the device has no Link or its discovered services lack this UUID pair.
        BluetoothGattCharacteristic characteristic = link == null ? null : link.find(serviceUuid, characteristicUuid);
        boolean ok = characteristic != null && link.gatt.setCharacteristicNotification(characteristic, true);
        if (ok) {
            // Registered by characteristic UUID before the descriptor write, so
            // onCharacteristicChanged can route values as soon as they arrive.
            link.notifyCallbacks.put(characteristic.getUuid(), callback);
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCCD);
            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                // Success means only that the descriptor write was queued; the peripheral's reply
                // is not awaited. Without a CCCD, the local enable alone counts as success.
                ok = link.gatt.writeDescriptor(descriptor);
            }
        }
        final boolean success = ok;
        post(new Runnable() {
            public void run() {
                if (success) {
                    callback.onNotifySuccess();
                } else {
                    callback.onNotifyFailure(new BleException(103, "notify failed"));
                }
            }
        });
    }

    /**
     * 写入数据，split 时按 setSplitWriteNum 分包，一包接一包写出（间隔 intervalBetweenTwoPackage），每包写完回调一次
     */
    public void write(BleDevice bleDevice, String serviceUuid, String characteristicUuid, final byte[] data, boolean split,
                      boolean sendNextWhenLastSuccess, final long intervalBetweenTwoPackage, final BleWriteCallback callback) {
        Link link = mLinks.get(bleDevice.getDevice().getAddress());
        BluetoothGattCharacteristic characteristic = link == null ? null : link.find(serviceUuid, characteristicUuid);
        if (characteristic == null) {
            post(new Runnable() {
                public void run() {
                    callback.onWriteFailure(new BleException(104, "this characteristic not support write"));
                }
            });
            return;
        }
        // Without split, the whole array is one packet. For example, 45 bytes split at 20 give
        // total = (45 + 19) / 20 = 3, with packets of 20, 20 and 5 bytes.
        final int size = split ? mSplitWriteNum : data.length;
        final int total = Math.max(1, (data.length + size - 1) / size);
        final Link writer = link;
        final BluetoothGattCharacteristic target = characteristic;
        // 分包在主线程上依次写出，write 本身立即返回
        post(new Runnable() {
            public void run() {
                // Set only when the posted task runs, so a later write replaces the callback that
                // onCharacteristicWrite reports to.
                writer.writeCallback = callback;
                writer.writeTotal = total;
                for (int i = 0; i < total; i++) {
                    // Counted from 1. onCharacteristicWrite reads this value when the stack
                    // reports, so it gives the packet index current at that moment.
                    writer.writeCurrent = i + 1;
                    target.setValue(Arrays.copyOfRange(data, i * size, Math.min(data.length, (i + 1) * size)));
                    // When the stack refuses a packet, code 105 is posted and the remaining
                    // packets are skipped.
                    if (!writer.gatt.writeCharacteristic(target)) {
                        post(new Runnable() {
                            public void run() {
                                callback.onWriteFailure(new BleException(105, "gatt writeCharacteristic fail"));
                            }
                        });
                        return;
                    }
                    // Pauses intervalBetweenTwoPackage milliseconds after each accepted packet,
                    // the last one included.
                    SystemClock.sleep(intervalBetweenTwoPackage);
                }
            }
        });
    }

    public void disconnect(BleDevice bleDevice) {
        Link link = mLinks.get(bleDevice.getDevice().getAddress());
        if (link != null) {
            // Marks the disconnect as requested, so onDisConnected reports isActiveDisConnected as
            // true. The Link is cleaned up later in onConnectionStateChange, not here.
            link.active = true;
            link.gatt.disconnect();
        }
    }

    private void post(Runnable runnable) {
        // Every user callback except onStartConnect goes through here, so each arrives on the main
        // thread after CALLBACK_DELAY_MS.
        mHandler.postDelayed(runnable, CALLBACK_DELAY_MS);
    }

    private void log(String msg) {
        if (mLog) {
            Log.i("FastBle", msg);
        }
    }

    /**
     * Holds one device's connection state and is the BluetoothGattCallback the stack calls on its
     * binder threads; main-thread tasks read the fields those calls set.
     */
    private class Link extends BluetoothGattCallback {
        final BleDevice device;
        final BleGattCallback callback;
        final Map<UUID, BleNotifyCallback> notifyCallbacks = new ConcurrentHashMap<>();
        BluetoothGatt gatt;
        BleMtuChangedCallback mtuCallback;
        BleWriteCallback writeCallback;
        int writeCurrent;
        int writeTotal;
        /**
         * Failed attempts so far; fail compares it with mReConnectCount.
         */
        int retries;
        /**
         * True from onServicesDiscovered until the next state change that is not a successful
         * connect.
         */
        boolean connected;
        boolean active;

        Link(BleDevice device, BleGattCallback callback) {
            this.device = device;
            this.callback = callback;
        }

        void open() {
            // autoConnect false makes a direct attempt, bounded by the timeout posted below.
            gatt = device.getDevice().connectGatt(mContext, false, this);
            final BluetoothGatt opened = gatt;
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    // gatt == opened makes a timeout left over from an earlier attempt do nothing
                    // once a retry has replaced gatt. Because connected waits for discovery, slow
                    // discovery also times out.
                    if (!connected && gatt == opened) {
                        fail(new BleException(100, "connect timeout"));
                    }
                }
            }, mConnectOverTime);
        }

        BluetoothGattCharacteristic find(String serviceUuid, String characteristicUuid) {
            BluetoothGattService service = gatt.getService(UUID.fromString(serviceUuid));
            return service == null ? null : service.getCharacteristic(UUID.fromString(characteristicUuid));
        }

        void fail(final BleException exception) {
            gatt.close();
            // For example, with mReConnectCount 2, the failures seen with retries 0 and 1 reopen
            // after mReConnectInterval and the third gives up, so there are at most three
            // attempts.
            if (retries++ < mReConnectCount) {
                log("reconnect " + retries);
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        open();
                    }
                }, mReConnectInterval);
                return;
            }
            // Removed before the callback is posted, so address lookups stop finding the failed
            // Link.
            mLinks.remove(device.getDevice().getAddress());
            post(new Runnable() {
                public void run() {
                    callback.onConnectFail(device, exception);
                }
            });
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt g, final int status, int newState) {
            // A connected state alone does not make the Link usable; connected becomes true only
            // once discovery completes.
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                g.discoverServices();
            } else if (connected) {
                connected = false;
                mLinks.remove(device.getDevice().getAddress());
                g.close();
                post(new Runnable() {
                    public void run() {
                        callback.onDisConnected(active, device, g, status);
                    }
                });
            } else {
                fail(new BleException(status, "gatt connect fail"));
            }
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt g, final int status) {
            // Status is not checked here; it is passed on to onConnectSuccess for the caller to
            // inspect.
            connected = true;
            post(new Runnable() {
                public void run() {
                    callback.onConnectSuccess(device, g, status);
                }
            });
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, final int mtu, final int status) {
            // Taken and cleared so each request gets exactly one callback; a change with no
            // pending setMtu is dropped.
            final BleMtuChangedCallback mtuChanged = mtuCallback;
            mtuCallback = null;
            if (mtuChanged != null) {
                post(new Runnable() {
                    public void run() {
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            mtuChanged.onMtuChanged(mtu);
                        } else {
                            mtuChanged.onSetMTUFailure(new BleException(status, "gatt set mtu fail"));
                        }
                    }
                });
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic,
                                          final int status) {
            // Snapshots these fields before posting, since a later write can change them before
            // the task runs.
            final BleWriteCallback written = writeCallback;
            final int current = writeCurrent;
            final int total = writeTotal;
            final byte[] value = characteristic.getValue();
            post(new Runnable() {
                public void run() {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        written.onWriteSuccess(current, total, value);
                    } else {
                        written.onWriteFailure(new BleException(status, "gatt write fail"));
                    }
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            // Values from characteristics with no notify registration are dropped.
            final BleNotifyCallback notifyCallback = notifyCallbacks.get(characteristic.getUuid());
            final byte[] value = characteristic.getValue();
            if (notifyCallback != null) {
                post(new Runnable() {
                    public void run() {
                        notifyCallback.onCharacteristicChanged(value);
                    }
                });
            }
        }
    }
}
