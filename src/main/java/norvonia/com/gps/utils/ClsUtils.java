/*
 * Calls BluetoothDevice bonding methods by name through reflection. Each method looks up a public
 * no-argument method on btClass, invokes it on btDevice and unboxes the Boolean result. Lookup and
 * invocation errors propagate to the caller.
 */
package norvonia.com.gps.utils;

import android.bluetooth.BluetoothDevice;

import java.lang.reflect.Method;

/**
 * 通过反射调用 BluetoothDevice 的配对方法
 */
public class ClsUtils {
    public static boolean createBond(Class<?> btClass, BluetoothDevice btDevice) throws Exception {
        Method createBondMethod = btClass.getMethod("createBond");
        return (Boolean) createBondMethod.invoke(btDevice);
    }

    public static boolean removeBond(Class<?> btClass, BluetoothDevice btDevice) throws Exception {
        Method removeBondMethod = btClass.getMethod("removeBond");
        return (Boolean) removeBondMethod.invoke(btDevice);
    }
}
