/*
 * Starts the app's Bluetooth link when the process starts and exposes app-wide objects through
 * static getters. onCreate stores the application context, loads the saved user and binds
 * BleService. Once the service is bound, its binder goes to LeProxy, which then connects to the
 * address saved under "address" in Parameter's config preferences. The static getters depend on
 * onCreate having run first.
 */
package norvonia.bodyguardsaddgps.myapplication2.buletooth.app;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.ble.ble.BleService;

import norvonia.bodyguardsaddgps.myapplication2.buletooth.service.LeProxy;
import norvonia.bodyguardsaddgps.myapplication2.buletooth.utils.LoginUtils;
import norvonia.bodyguardsaddgps.myapplication2.buletooth.utils.Parameter;
import norvonia.bodyguardsaddgps.myapplication2.buletooth.utils.User;

/**
 * 绑定蓝牙服务，交给 LeProxy，然后连接保存的车辆地址
 */
public class MyApp extends Application {
    private static Context mContext;
    private static User saveUser;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LeProxy leProxy = LeProxy.getInstance(mContext);
            leProxy.initBleService(service);
            String address = Parameter.getToShareStr(mContext, "address");
            if (!"".equals(address)) {
                leProxy.connect(address);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LeProxy.getInstance(mContext).resetBleService();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
        saveUser = LoginUtils.getUser(this);
        bindService(new Intent(this, BleService.class), mConnection, BIND_AUTO_CREATE);
    }

    public static Context getmContext() {
        return mContext;
    }

    /**
     * Returns the User read once in onCreate; later LoginUtils.setUser calls do not update it.
     */
    public static User getSaveUser() {
        return saveUser;
    }

    public static LeProxy getmBluetoothService() {
        return LeProxy.getInstance(mContext);
    }

    public static BluetoothAdapter getBluetoothAdapter() {
        return ((BluetoothManager) mContext.getSystemService(BLUETOOTH_SERVICE)).getAdapter();
    }
}
