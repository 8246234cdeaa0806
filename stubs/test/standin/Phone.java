/*
 * Stand-in for the phone: Robolectric hosts the app in its place. start() is what the phone's
 * launcher does on a phone that was logged in and paired before: with the server and the vehicle
 * there, it loads MyApp and the manifest's launcher activity, waits for the vehicle's link and
 * prints what the screen shows. Tests use reset() and runUntil() to let the phone run.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import norvonia.bodyguardsaddgps.myapplication2.buletooth.service.LeProxy;
import norvonia.bodyguardsaddgps.myapplication2.buletooth.utils.Parameter;
import norvonia.bodyguardsaddgps.myapplication2.buletooth.utils.SharePerferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class Phone {
    public static final String ADDRESS = "C8:FD:19:3A:5B:01";
    public static final String MEMBER_ID = "1001";

    /** A phone as the app finds it: Bluetooth on, permissions granted, no link left from before. */
    public static Application reset() {
        LeProxy old = ReflectionHelpers.getStaticField(LeProxy.class, "mInstance");
        if (old != null) {
            old.resetBleService();
        }
        ReflectionHelpers.setStaticField(LeProxy.class, "mInstance", null);
        // the screens of earlier runs stay registered in the one LocalBroadcastManager otherwise
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        Parameter.isConnected = false;
        Parameter.isOperation = false;
        Parameter.isStopSend = false;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        return app;
    }

    /** Logged in as MEMBER_ID, with the vehicle at ADDRESS paired. */
    public static void pair(Context context) {
        context.getSharedPreferences("loginInfo", Context.MODE_PRIVATE).edit()
                .putString("memberId", MEMBER_ID).putString("VEHICLE_ID", ADDRESS).commit();
        Parameter.savaToSharedStr(context, "address", ADDRESS);
    }

    /** Lets the phone run (its main looper and clock) until the condition holds. */
    public static void runUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the phone waited 15 s in vain");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static void runFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        runUntil(() -> System.currentTimeMillis() >= end);
    }

    @Test
    public void start() throws Exception {
        Application app = reset();
        Server.start();
        Vehicle vehicle = new Vehicle(ADDRESS, 5);
        pair(app);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        runUntil(() -> Parameter.isConnected && ShadowToast.getTextOfLatestToast() != null);
        runFor(500);
        System.out.println("==== " + app.getPackageName() + " / " + screen.getClass().getSimpleName());
        System.out.println("connection: " + (LeProxy.getInstance(app).isConnected() ? "connected to " : "not connected to ")
                + vehicle.address);
        System.out.println("controller: " + ShadowToast.getTextOfLatestToast() + " ("
                + SharePerferenceUtils.getIns().getString("VERSION", "") + ")");
        print(screen.getWindow().getDecorView().findViewById(android.R.id.content), "");
        Server.stop();
    }

    private static void print(View view, String indent) {
        String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : null;
        StringBuilder line = new StringBuilder();
        if (view instanceof TextView) {
            line.append('"').append(((TextView) view).getText()).append('"');
        }
        if (view.getContentDescription() != null) {
            line.append('(').append(view.getContentDescription()).append(')');
        }
        if (view instanceof CompoundButton) {
            line.append(((CompoundButton) view).isChecked() ? " [on]" : " [off]");
        }
        if (view instanceof ProgressBar) {
            line.append(((ProgressBar) view).getProgress()).append('/').append(((ProgressBar) view).getMax());
        }
        if (view.getVisibility() != View.VISIBLE) {
            line.append(" (hidden)");
        }
        String next = indent;
        if (name != null || line.length() > 0) {
            System.out.println(indent + (name == null ? "" : name + ": ") + line);
            next = indent + "  ";
        }
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), next);
            }
        }
    }
}
