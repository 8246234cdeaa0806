/*
 * Saves and loads the two User settings in the private "user" preferences file, kept apart from
 * the "config" and "spf" files.
 */
package norvonia.bodyguardsaddgps.myapplication2.buletooth.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 保存和读取登录用户
 */
public class LoginUtils {
    private static final String USER = "user";

    public static void setUser(Context context, User user) {
        // commit writes synchronously on the calling thread, and its success result is ignored.
        context.getSharedPreferences(USER, Context.MODE_PRIVATE).edit()
                .putString("isShake", user.getIsShake())
                .putString("isBat", user.getIsBat())
                .commit();
    }

    public static User getUser(Context context) {
        // Missing keys read as "", the same value a new User starts with.
        SharedPreferences preferences = context.getSharedPreferences(USER, Context.MODE_PRIVATE);
        User user = new User();
        user.setIsShake(preferences.getString("isShake", ""));
        user.setIsBat(preferences.getString("isBat", ""));
        return user;
    }
}
