/*
 * Tests Oadali's firmware update end to end: a Vehicle is registered at Phone.ADDRESS, an image is
 * served through Server.firmware, and loadFile (or oad directly) is started on a fresh activity.
 * The outcome is read from the "state" extra of the last UPDATEDIALOG broadcast: 2 where the
 * vehicle must end up holding the exact image, and 1 where it sends corrupted packets. Other tests
 * check side effects such as the saved file, the progress field, the toast and the dialog.
 */
package norvonia.com.gps.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.util.Random;

import norvonia.bodyguardsaddgps.myapplication2.AppTest;
import norvonia.bodyguardsaddgps.myapplication2.buletooth.constant.Actions;
import norvonia.fastble.BleManager;
import norvonia.fastble.callback.BleGattCallback;
import norvonia.fastble.data.BleDevice;
import norvonia.fastble.exception.BleException;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Phone;
import standin.Server;
import standin.Vehicle;

/** Oadali downloads the image from the server stand-in and updates the vehicle stand-in. */
public class FirmwareUpdateTest extends AppTest {
    private Activity activity;

    @Before
    public void openActivity() {
        // Cleared first so that an Oadali object an earlier test left in the static field is not
        // still there when this test calls getInstance.
        Oadali.instance = null;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Walks every broadcast the app has sent so far and keeps the state extra of the last
     * UPDATEDIALOG one, so a later broadcast overrides an earlier one. It gives null while none
     * has been sent, which the runUntil conditions wait on, and -1 for a broadcast without the
     * extra.
     */
    private Integer updateState() {
        Integer state = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (Actions.UPDATEDIALOG.equals(intent.getAction())) {
                state = intent.getIntExtra("state", -1);
            }
        }
        return state;
    }

    private static byte[] image(int size) {
        byte[] image = new byte[size];
        // The fixed seed 7 makes java.util.Random give the same bytes for a given size on every
        // run, so a failing image can be repeated.
        new Random(7).nextBytes(image);
        return image;
    }

    @Test
    public void downloadsAndSendsTheImageInCheckedPackets() {
        Vehicle vehicle = new Vehicle(Phone.ADDRESS, 4);
        byte[] image = image(20000);
        Oadali.getInstance(activity).loadFile(Server.firmware(image), Phone.ADDRESS, activity);
        // The condition turns true at the first UPDATEDIALOG broadcast. The checks below then
        // expect success: state 2, oadResult 0 and the vehicle holding, byte for byte, the 20000
        // bytes served.
        runUntil(() -> updateState() != null);
        assertEquals(2, (int) updateState());
        assertEquals(0, vehicle.oadResult);
        assertArrayEquals(image, vehicle.image);
        // The download must be saved as baobiao.bin in the app's internal files directory and not
        // in external storage.
        assertTrue(new File(activity.getFilesDir(), "baobiao.bin").exists());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "baobiao.bin").exists());
        assertEquals(100, Oadali.loading_process);
        assertTrue(ShadowDialog.getLatestDialog() instanceof MyDialog);
        runUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aPacketFailingItsCrcEndsInFailure() {
        Vehicle vehicle = new Vehicle(Phone.ADDRESS, 4);
        // Same flow as the success test, but with corruptPackets set on the vehicle; the expected
        // result turns into state 1 and oadResult 1.
        vehicle.corruptPackets = true;
        Oadali.getInstance(activity).loadFile(Server.firmware(image(9000)), Phone.ADDRESS, activity);
        runUntil(() -> updateState() != null);
        assertEquals(1, (int) updateState());
        assertEquals(1, vehicle.oadResult);
    }

    @Test
    public void aDownloadErrorShowsItsToast() {
        // The URL is taken before Server.stop, so loadFile gets a well-formed address whose
        // download then cannot be served; the test passes once the latest toast shows the text
        // below.
        String url = Server.firmware(image(10));
        Server.stop();
        Oadali.getInstance(activity).loadFile(url, Phone.ADDRESS, activity);
        runUntil(() -> "下载错误".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void anUpdateAfterAFailedWriteStillGoes() {
        new Vehicle(Phone.ADDRESS, 4);
        Oadali oadali = Oadali.getInstance(activity);
        // A one-byte notify write to a device built from a fixed address literal, followed by
        // runFor(100), comes before the update; the update after it must still reach state 2.
        oadali.writeBleMessageForNotify(new byte[]{(byte) 0xFF},
                new BleDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")));
        runFor(100);
        oadali.loadFile(Server.firmware(image(300)), Phone.ADDRESS, activity);
        runUntil(() -> updateState() != null);
        assertEquals(2, (int) updateState());
    }

    @Test
    public void aMissingImageClosesTheDialog() {
        new Vehicle(Phone.ADDRESS, 4);
        // This test initialises BleManager and connects on its own, then calls oad from
        // onConnectSuccess; loadFile is never called here, so no image is downloaded in this test.
        BleManager.getInstance().init(app);
        BleManager.getInstance().connect(new BleDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(Phone.ADDRESS)),
                new BleGattCallback() {
                    @Override
                    public void onStartConnect() {
                    }

                    @Override
                    public void onConnectFail(BleDevice device, BleException exception) {
                    }

                    @Override
                    public void onConnectSuccess(BleDevice device, BluetoothGatt gatt, int status) {
                        Oadali.getInstance(activity).oad(device);
                    }

                    @Override
                    public void onDisConnected(boolean active, BleDevice device, BluetoothGatt gatt, int status) {
                    }
                });
        // Both parts must hold at once, so a run where no MyDialog is ever shown does not pass.
        runUntil(() -> ShadowDialog.getLatestDialog() instanceof MyDialog && !ShadowDialog.getLatestDialog().isShowing());
    }
}
