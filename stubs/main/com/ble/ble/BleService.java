/*
 * Stand-in for the BLE library's com.ble.ble.BleService, which can't be had: an Android Service
 * over android.bluetooth that keeps one GATT link per address and reports its events to a
 * BleCallBack. Written from LeProxy's calls.
 */
package com.ble.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.ble.api.EncodeUtil;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class BleService extends Service {
    private static final UUID SERVICE = UUID.fromString("00001000-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE = UUID.fromString("00001001-0000-1000-8000-00805f9b34fb");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Map<String, BluetoothGatt> mGatts = new ConcurrentHashMap<>();
    private final Map<String, Integer> mStates = new ConcurrentHashMap<>();
    private final Map<String, Boolean> mAutoConnect = new ConcurrentHashMap<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final EncodeUtil mEncodeUtil = new EncodeUtil();
    private BleCallBack mCallBack = new BleCallBack() {
    };
    private BluetoothAdapter mAdapter;
    private boolean mDecode = true;
    private int mMaxConnected = 1;
    private int mConnectTimeout = 10000;

    public class LocalBinder extends Binder {
        public BleService getService(BleCallBack callBack) {
            mCallBack = callBack;
            return BleService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public boolean initialize() {
        mAdapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
        return mAdapter != null;
    }

    public void setDecode(boolean decode) {
        mDecode = decode;
    }

    public void setMaxConnectedNumber(int max) {
        mMaxConnected = max;
    }

    public void setConnectTimeout(int timeout) {
        mConnectTimeout = timeout;
    }

    public void setAutoConnect(String address, boolean autoConnect) {
        mAutoConnect.put(address, autoConnect);
    }

    /** A second connect to an address that already has a link opens no second link. */
    public synchronized boolean connect(final String address, boolean autoConnect) {
        if (mAdapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            return false;
        }
        if (mGatts.containsKey(address)) {
            return true;
        }
        if (mGatts.size() >= mMaxConnected) {
            return false;
        }
        boolean auto = autoConnect || Boolean.TRUE.equals(mAutoConnect.get(address));
        mStates.put(address, BluetoothProfile.STATE_CONNECTING);
        mGatts.put(address, mAdapter.getRemoteDevice(address).connectGatt(this, auto, mGattCallback));
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getConnectionState(address) == BluetoothProfile.STATE_CONNECTING) {
                    refresh(address);
                    mCallBack.onConnectTimeout(address);
                }
            }
        }, mConnectTimeout);
        return true;
    }

    public void disconnect(String address) {
        BluetoothGatt gatt = mGatts.get(address);
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    /** Drops the link of this address, so the next connect opens a fresh one. */
    public void refresh(String address) {
        BluetoothGatt gatt = mGatts.remove(address);
        mStates.remove(address);
        if (gatt != null) {
            gatt.close();
        }
    }

    public int getConnectionState(String address) {
        Integer state = mStates.get(address);
        return state == null ? BluetoothProfile.STATE_DISCONNECTED : state;
    }

    public BluetoothGatt getBluetoothGatt(String address) {
        return mGatts.get(address);
    }

    public boolean setCharacteristicNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                                 boolean enable) {
        if (!gatt.setCharacteristicNotification(characteristic, enable)) {
            return false;
        }
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCCD);
        if (descriptor == null) {
            return true;
        }
        descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        return gatt.writeDescriptor(descriptor);
    }

    /** Writes to the link's 1001 channel, encoded when asked. */
    public boolean send(String address, byte[] data, boolean encode) {
        BluetoothGatt gatt = mGatts.get(address);
        BluetoothGattService service = gatt == null ? null : gatt.getService(SERVICE);
        BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(WRITE);
        if (characteristic == null) {
            return false;
        }
        characteristic.setValue(encode ? mEncodeUtil.encodeMessage(data) : data);
        return gatt.writeCharacteristic(characteristic);
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String address = gatt.getDevice().getAddress();
            if (status != BluetoothGatt.GATT_SUCCESS) {
                refresh(address);
                mCallBack.onConnectionError(address, status, newState);
            } else if (newState == BluetoothProfile.STATE_CONNECTED) {
                mStates.put(address, newState);
                mCallBack.onConnected(address);
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                mStates.put(address, newState);
                mCallBack.onDisconnected(address);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mCallBack.onServicesDiscovered(gatt.getDevice().getAddress());
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            mCallBack.onCharacteristicWrite(gatt.getDevice().getAddress(), characteristic, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            mCallBack.onCharacteristicRead(gatt.getDevice().getAddress(), characteristic, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (mDecode) {
                characteristic.setValue(mEncodeUtil.decodeMessage(characteristic.getValue()));
            }
            mCallBack.onCharacteristicChanged(gatt.getDevice().getAddress(), characteristic);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            mCallBack.onReadRemoteRssi(gatt.getDevice().getAddress(), rssi, status);
        }
    };
}
