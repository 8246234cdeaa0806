/*
 * Object for a WebView's JavaScript bridge. Its one annotated method lets page script print a line
 * and show a short toast through the held context.
 */
package norvonia.com.gps.utils;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

public class WebHost {
    public Context context;

    public WebHost(Context context) {
        this.context = context;
    }

    @JavascriptInterface
    public void showSendNumber_msg_() {
        System.out.println("测试WebHost ");
        Toast.makeText(context, "点击了登录按钮！", Toast.LENGTH_SHORT).show();
    }
}
