/*
 * Holds process-wide connection flags as static fields, plus string and int access to the private
 * "config" preferences file and helpers that send local broadcasts. The helpers put values under
 * the "state", "data", "uuid" and "address" extras that BaseActivity reads. LocalBroadcastManager
 * delivers them only to receivers inside this app's process. The flags are plain statics, so they
 * reset to their initial values whenever the process restarts.
 */
package norvonia.bodyguardsaddgps.myapplication2.buletooth.utils;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.ble.api.DataUtil;

/**
 * 连接状态标志、共享首选项和广播
 */
public class Parameter {
    /**
     * BaseActivity sets this to true when a broadcast with state 12 arrives.
     */
    public static boolean isConnected = false;
    public static boolean isOperation = false;
    public static boolean isStopSend = false;
    public static boolean isAutoConnected = false;
    public static boolean isClickConnect = false;
    public static boolean isBackgroundRun = false;
    public static boolean isInitiativeNotConnected = false;

    /** 发送前、发送后的停顿，毫秒 */
    public static final long START_SLEEP = 100;
    public static final long STOP_SLEEP = 100;

    private static final String CONFIG = "config";

    public static String getToShareStr(Context context, String key) {
        // Returns "" when the key is missing; MyApp treats an empty "address" as no saved device.
        return getToShareStr(context, key, "");
    }

    public static String getToShareStr(Context context, String key, String defValue) {
        return context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE).getString(key, defValue);
    }

    public static int getToShareInt(Context context, String key) {
        // Returns -1 when the key is missing.
        return getToShareInt(context, key, -1);
    }

    public static int getToShareInt(Context context, String key, int defValue) {
        return context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE).getInt(key, defValue);
    }

    public static void savaToSharedStr(Context context, String key, String value) {
        // commit blocks until the value is written, and its boolean result is dropped.
        context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    public static void savaToSharedInt(Context context, String key, int value) {
        context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE).edit().putInt(key, value).commit();
    }

    public static void sendBroadCast(String action, int state, Context context) {
        send(context, new Intent(action).putExtra("state", state));
    }

    public static void sendBroadCast(String action, byte[] data, Context context) {
        send(context, new Intent(action).putExtra("data", data));
    }

    public static void sendBroadCast(String action, BluetoothGattCharacteristic characteristic, Context context) {
        // Puts the characteristic's UUID as a string and its current value bytes into the
        // broadcast.
        send(context, new Intent(action).putExtra("uuid", characteristic.getUuid().toString())
                .putExtra("data", characteristic.getValue()));
    }

    public static void sendBroadCast2(String address, String action, BluetoothGattCharacteristic characteristic,
                                      Context context) {
        // Same as the three-argument form plus an "address" extra, so receivers can tell devices
        // apart.
        send(context, new Intent(action).putExtra("address", address)
                .putExtra("uuid", characteristic.getUuid().toString())
                .putExtra("data", characteristic.getValue()));
    }

    private static void send(Context context, Intent intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void d(String tag, String label, byte[] data) {
        // Logs at debug level the label, a space, then the bytes as hex text produced by DataUtil.
        Log.d(tag, label + " " + DataUtil.byteArrayToHex(data));
    }
}
