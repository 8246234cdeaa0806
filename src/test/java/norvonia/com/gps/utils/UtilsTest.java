/*
 * Unit tests for small helpers under Robolectric: countdowns on a TextView driven by the main
 * looper clock, toasts read back through ShadowToast, Oadali's CRC16_IBM, and copying an asset
 * into the cache directory.
 */
package norvonia.com.gps.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import norvonia.bodyguardsaddgps.myapplication2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void timeCountCountsDownSecondsThenOffersResend() {
        TextView button = new TextView(app);
        new TimeCount(3000, 1000, button).start();
        // idleMainLooper runs what is queued without moving the clock, so only the first tick has
        // run: the text shows 3 seconds and the button is not clickable.
        ShadowLooper.idleMainLooper();
        assertEquals("3秒", button.getText().toString());
        assertFalse(button.isClickable());
        // Moving the clock 3 seconds runs the remaining ticks and the finish, after which the
        // resend text, clickability and tag 1 are expected.
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals("重新发送", button.getText().toString());
        assertTrue(button.isClickable());
        assertEquals(1, button.getTag());
    }

    @Test
    public void skipCountsDownThenClicksItself() {
        TextView button = new TextView(app);
        // An array lets the lambda, which can capture only effectively final locals, count the
        // clicks: 0 while counting down and 1 after the finish.
        int[] clicks = {0};
        button.setOnClickListener(v -> clicks[0]++);
        new Skip(3000, 1000, button).start();
        ShadowLooper.idleMainLooper();
        assertEquals("3 跳过广告", button.getText().toString());
        assertEquals(0, clicks[0]);
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals("完毕", button.getText().toString());
        assertEquals(1, clicks[0]);
    }

    @Test
    public void toastUtilShowsTextAndResource() {
        ToastUtil.show(app, "已保存");
        assertEquals("已保存", ShadowToast.getTextOfLatestToast());
        ToastUtil.show(app, R.string.reaction_closed);
        assertEquals(app.getString(R.string.reaction_closed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void webHostBridgeShowsItsToast() {
        new WebHost(app).showSendNumber_msg_();
        assertEquals("点击了登录按钮！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void crc16IbmOfKnownInput() {
        // 0xBB3D is the well-known CRC-16/ARC check value for the ASCII digits 1 to 9. Empty input
        // must give 0.
        assertEquals(0xBB3D, Oadali.CRC16_IBM("123456789".getBytes()));
        assertEquals(0, Oadali.CRC16_IBM(new byte[0]));
    }

    @Test
    public void assetIsCopiedToTheCacheAndAMissingOneGivesNoPath() throws Exception {
        Oadali oadali = Oadali.getInstance(app);
        // The asset must come back as an absolute path to a file of the same name in the cache
        // directory, with its contents intact. A name with no asset gives null, not an exception.
        String path = oadali.getAssetsCacheFile(app, "oad.txt");
        assertEquals(new File(app.getCacheDir(), "oad.txt").getAbsolutePath(), path);
        assertEquals("OAD image v2\n", new String(Files.readAllBytes(new File(path).toPath())));
        assertNull(oadali.getAssetsCacheFile(app, "none.bin"));
    }
}
