/*
 * Shows a placeholder screen holding one text view that asks the user to log in, built in code
 * with no layout resource.
 */
package norvonia.bodyguardsaddgps.myapplication2.buletooth.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * 登录界面。退出登录后打开，本工程不含其登录内容
 */
public class LoginMain extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("请登录");
        setContentView(text);
    }
}
