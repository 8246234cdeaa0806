/*
 * Wraps the private "spf" preferences file behind a lazily created singleton, kept apart from
 * Parameter's "config" file. getIns always builds the instance from MyApp's stored context, and
 * every put writes synchronously with commit.
 */
package norvonia.bodyguardsaddgps.myapplication2.buletooth.utils;

import android.content.Context;
import android.content.SharedPreferences;

import norvonia.bodyguardsaddgps.myapplication2.buletooth.app.MyApp;

/**
 * 应用级的共享首选项
 */
public class SharePerferenceUtils {
    private static SharePerferenceUtils ins;
    private final Context context;
    private final SharedPreferences preferences;

    private SharePerferenceUtils(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences("spf", Context.MODE_PRIVATE);
    }

    public static synchronized SharePerferenceUtils getIns() {
        // Rebuilds the instance when MyApp's stored context is a different object from the cached
        // one, compared by reference. The method is synchronized so two threads cannot race
        // through this check.
        if (ins == null || ins.context != MyApp.getmContext()) {
            ins = new SharePerferenceUtils(MyApp.getmContext());
        }
        return ins;
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).commit();
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).commit();
    }

    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).commit();
    }

    public int getInt(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }
}
