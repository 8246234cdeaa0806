/*
 * Base for Robolectric tests that drive BleSettingActivity against the Phone, Server and Vehicle
 * classes. Each test starts from a reset Phone with the Server running. It then calls pair to
 * create a Vehicle, open to build and start the screen, or openConnected for both plus a live
 * link. The other helpers find views, read stored strings and act as the user would on bars,
 * overlaid words and dialogs.
 */
package norvonia.bodyguardsaddgps.myapplication2;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import norvonia.bodyguardsaddgps.myapplication2.buletooth.utils.Parameter;
import norvonia.com.gps.activity.BleSettingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Phone;
import standin.Server;
import standin.Vehicle;

/** The app on the phone stand-in, with the server stand-in up and, when asked, the vehicle. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Application app;
    protected Vehicle vehicle;
    protected ActivityController<BleSettingActivity> controller;
    protected BleSettingActivity screen;

    @Before
    public void startPhone() throws Exception {
        app = Phone.reset();
        Server.start();
        // Server's settings and pings are static and outlive a test, so they are emptied before
        // each one.
        Server.settings.clear();
        Server.pings.clear();
    }

    @After
    public void stopPhone() {
        Phone.reset();
    }

    /** Logged in and paired with a vehicle of this version (4 plain, 5 cloud anti-theft). */
    protected Vehicle pair(int version) {
        // The Vehicle is created before Phone.pair, so it already exists at Phone.ADDRESS when
        // pairing can start a connection to that address.
        vehicle = new Vehicle(Phone.ADDRESS, version);
        Phone.pair(app);
        return vehicle;
    }

    protected BleSettingActivity open() {
        controller = Robolectric.buildActivity(BleSettingActivity.class).setup();
        screen = controller.get();
        return screen;
    }

    /** Paired, opened, and connected with operation started. */
    protected BleSettingActivity openConnected(int version) {
        pair(version);
        open();
        // Blocks until the app reports a connection with operation started and the Vehicle has
        // logged five or more 0xB3 frames; tests that count frames start from that point.
        runUntil(() -> Parameter.isConnected && Parameter.isOperation && vehicle.framesOf((byte) 0xB3).size() >= 5);
        return screen;
    }

    protected static void runUntil(BooleanSupplier condition) {
        Phone.runUntil(condition);
    }

    protected static void runFor(long millis) {
        Phone.runFor(millis);
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T view(int id) {
        return (T) screen.findViewById(id);
    }

    protected String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    protected String pref(String key) {
        return Parameter.getToShareStr(app, key);
    }

    /** The user lets go of the bar at this position. */
    protected void slide(int id, int progress) {
        SeekBar bar = view(id);
        bar.setProgress(progress);
        // setProgress alone does not call onStopTrackingTouch, so the screen's listener is called
        // directly with the bar, as when a drag ends.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    /** The user taps the middle of the word laid over this control; returns the word. */
    protected String tapWord(int id) {
        View control = view(id);
        ViewGroup frame = (ViewGroup) control.getParent();
        // The word is expected to be the control's next sibling in the same parent; the tap lands
        // on its centre in the parent's coordinates.
        TextView word = (TextView) frame.getChildAt(frame.indexOfChild(control) + 1);
        float x = word.getLeft() + word.getWidth() / 2f;
        float y = word.getTop() + word.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        frame.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event is stamped 50 ms after the down, which makes a plain tap rather than a long
        // press.
        frame.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        return word.getText().toString();
    }

    protected static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Presses a button of the dialog shown last, e.g. AlertDialog.BUTTON_POSITIVE. */
    protected static void press(int button) {
        dialog().getButton(button).performClick();
        // Idling the main looper runs whatever the click posted, so the caller sees its effects as
        // soon as this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
