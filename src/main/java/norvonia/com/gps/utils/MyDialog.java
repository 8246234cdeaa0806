/*
 * Shows a horizontal progress dialog that Back cannot dismiss. updateProgress may be called from
 * any thread because it posts setProgress to a main-looper Handler, so the bar changes on the UI
 * thread in the order of the posts.
 */
package norvonia.com.gps.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * 固件升级进度框，可在任意线程更新进度
 */
public class MyDialog extends ProgressDialog {
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public MyDialog(Context context, int theme) {
        super(context, theme);
        setProgressStyle(STYLE_HORIZONTAL);
        setMessage("固件升级中");
        setCancelable(false);
    }

    public void updateProgress(final int progress) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                setProgress(progress);
            }
        });
    }
}
