/*
 * Shows short toasts from either a text string or a string resource id. The int overload uses
 * Toast's resource-id form, so the int must be a valid resource id.
 */
package norvonia.com.gps.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Toast 统一管理类
 */

public class ToastUtil  {

    public static void show(Context context, String info){
        Toast.makeText(context, info, Toast.LENGTH_SHORT).show();
    }

    public static void show(Context context, int info){
        Toast.makeText(context, info, Toast.LENGTH_SHORT).show();
    }
}
