/*
 * Robolectric tests that press the setting screen's controls while connected to a version 4 or 5
 * Vehicle and check what reaches it. The controls covered are induction and distance, meter
 * calibration with tire and voltage, auto-off lock, anti-theft, start mode and no-charge flags,
 * no-app pairing, unpairing and the controller version rows. Results are read from the Vehicle's
 * fields and recorded frames, from stored preferences, and from the screen's views and toasts. One
 * test opens without a link to check that connection-only controls refuse and later come back.
 */
package norvonia.com.gps.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import norvonia.bodyguardsaddgps.myapplication2.AppTest;
import norvonia.bodyguardsaddgps.myapplication2.R;
import norvonia.bodyguardsaddgps.myapplication2.buletooth.service.LeProxy;
import norvonia.bodyguardsaddgps.myapplication2.buletooth.utils.Parameter;
import norvonia.bodyguardsaddgps.myapplication2.buletooth.utils.SendMessage;
import norvonia.bodyguardsaddgps.myapplication2.buletooth.utils.SharePerferenceUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Phone;
import standin.Server;
import standin.Vehicle;

/** The screen's jobs that reach the vehicle stand-in. */
public class ScreenWithVehicleTest extends AppTest {

    private ToggleButton toggle(int id) {
        return view(id);
    }

    @Test
    public void inductionToggleAndDistanceReachTheVehicle() {
        openConnected(4);
        // Turning induction on stores "true" and sends induction with the default distance of 2;
        // the bar at 4 then sends 4 and stores it under seekBar.
        toggle(R.id.reactionToggleButton_setting).performClick();
        assertEquals("true", pref("reaction"));
        runUntil(() -> vehicle.induction && vehicle.distance == 2);
        slide(R.id.seekBar, 4);
        runUntil(() -> vehicle.distance == 4);
        assertEquals(4, Parameter.getToShareInt(app, "seekBar"));

        toggle(R.id.reactionToggleButton_setting).performClick();
        runUntil(() -> !vehicle.induction);
        assertEquals("false", pref("reaction"));
        // With induction off the bar refuses: it snaps back to 0, shows the reaction_closed toast
        // and leaves the stored distance at 4.
        slide(R.id.seekBar, 5);
        assertEquals(0, ((SeekBar) view(R.id.seekBar)).getProgress());
        assertEquals(app.getString(R.string.reaction_closed), ShadowToast.getTextOfLatestToast());
        assertEquals(4, Parameter.getToShareInt(app, "seekBar"));
    }

    @Test
    public void meterCalibrationBarAndButtonsSendTireAndEnergy() {
        openConnected(4);
        // Bar to value, traced: progress 21 sends calibration 30 with tire 16 and voltage 60,
        // stores 30 and shows 3.0; progress 22 gives 40 (4.0) and progress 12 gives 12 (1.2), so
        // the label is the value divided by ten.
        slide(R.id.seekBar2, 21);
        runUntil(() -> vehicle.calibration == 30);
        assertEquals(16, vehicle.tire);
        assertEquals(60, vehicle.voltage);
        assertEquals(30, Parameter.getToShareInt(app, "calibrationseekBar"));
        assertEquals("3.0", text(R.id.calibrationTextView_setting));

        // The tire sent follows the stored tire string: after storing the 14 value, the next frame
        // carries tire 14.
        Parameter.savaToSharedStr(app, "tire", "14寸");
        slide(R.id.seekBar2, 22);
        runUntil(() -> vehicle.calibration == 40 && vehicle.tire == 14);
        // At 40, add sends no TIRE_ENERGY frame and leaves the stored value and label as they
        // were, so 40 acts as a ceiling.
        int sent = vehicle.framesOf(SendMessage.TIRE_ENERGY).size();
        view(R.id.add).performClick();
        runFor(500);
        assertEquals(sent, vehicle.framesOf(SendMessage.TIRE_ENERGY).size());
        assertEquals(40, Parameter.getToShareInt(app, "calibrationseekBar"));
        assertEquals("4.0", text(R.id.calibrationTextView_setting));

        slide(R.id.seekBar2, 12);
        runUntil(() -> vehicle.calibration == 12);
        // From 12 the buttons step by one either way, moving bar, label and stored value with the
        // sent value: add gives 13 (1.3), subtract returns to 12.
        view(R.id.add).performClick();
        runUntil(() -> vehicle.calibration == 13);
        assertEquals(13, Parameter.getToShareInt(app, "calibrationseekBar"));
        assertEquals("1.3", text(R.id.calibrationTextView_setting));
        assertEquals(13, ((SeekBar) view(R.id.seekBar2)).getProgress());
        view(R.id.subtract).performClick();
        runUntil(() -> vehicle.calibration == 12);
        assertEquals(12, Parameter.getToShareInt(app, "calibrationseekBar"));
        assertEquals("1.2", text(R.id.calibrationTextView_setting));
    }

    @Test
    public void autoOffLockToggleSavesAndSends() {
        openConnected(4);
        // Auto-off lock is stored as "1" when on and "0" when off, after the Vehicle has seen each
        // change.
        toggle(R.id.autooffToggleButton_setting).performClick();
        runUntil(() -> vehicle.outageLock);
        assertEquals("1", pref("autoOff"));
        toggle(R.id.autooffToggleButton_setting).performClick();
        runUntil(() -> !vehicle.outageLock);
        assertEquals("0", pref("autoOff"));
    }

    @Test
    public void antiTheftFollowsWhenConnected() {
        openConnected(4);
        // Anti-theft is stored inverted: turning it on at the Vehicle stores "0" and turning it
        // off stores "1".
        toggle(R.id.anti_theft_ToggleButton_setting).performClick();
        runUntil(() -> vehicle.antiTheft);
        assertEquals("0", pref("antiTheft"));
        toggle(R.id.anti_theft_ToggleButton_setting).performClick();
        runUntil(() -> !vehicle.antiTheft);
        assertEquals("1", pref("antiTheft"));
    }

    @Test
    public void notConnectedControlsRefuseAndRestore() {
        // No pairing and no Vehicle here, so every connection-only control must refuse.
        open();
        toggle(R.id.anti_theft_ToggleButton_setting).performClick();
        // The anti-theft refusal is a dialog that can't be cancelled; after OK the toggle is
        // unchecked again and nothing is stored.
        assertEquals("未连接情况下禁止此操作", shadowOf(dialog()).getMessage());
        assertFalse(shadowOf(dialog()).isCancelable());
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(toggle(R.id.anti_theft_ToggleButton_setting).isChecked());
        assertEquals("", pref("antiTheft"));

        toggle(R.id.no_charge_boostToggleButton_setting).performClick();
        // No-charge boost refuses differently: it is unchecked and also disabled, with a toast.
        assertFalse(view(R.id.no_charge_boostToggleButton_setting).isEnabled());
        assertFalse(toggle(R.id.no_charge_boostToggleButton_setting).isChecked());
        assertEquals("未连接的情况无法下执行此操作", ShadowToast.getTextOfLatestToast());

        toggle(R.id.pin_ToggleButton_setting).performClick();
        // No-app pairing refuses with a toast and stays unchecked.
        assertFalse(toggle(R.id.pin_ToggleButton_setting).isChecked());
        assertEquals("未连接蓝牙", ShadowToast.getTextOfLatestToast());

        // A Vehicle is created at Phone.ADDRESS and the address bytes sent through sendMessage
        // make the screen connect; the disabled boost toggle must then be enabled again.
        vehicle = new Vehicle(Phone.ADDRESS, 4);
        screen.sendMessage(Phone.ADDRESS.getBytes());
        runUntil(() -> view(R.id.no_charge_boostToggleButton_setting).isEnabled());
    }

    @Test
    public void startModesAndNoChargeTogglesSendUpdateSettings() {
        openConnected(4);
        // Each change sends a three-character flags string; traced here, the third character
        // follows the start mode (soft 0, hard 1), the second no-charge going and the first
        // no-charge boost: 110, 100, 000, then 001.
        view(R.id.soft_start_rdbtn).performClick();
        runUntil(() -> "110".equals(vehicle.flags));
        // Soft start, and no-charge going and no-charge boost as set here, are each stored as "0".
        assertEquals("0", pref("rideMode"));
        toggle(R.id.no_charge_goingToggleButton_setting).performClick();
        runUntil(() -> "100".equals(vehicle.flags));
        assertEquals("0", pref("noChargeGoing"));
        toggle(R.id.no_charge_boostToggleButton_setting).performClick();
        runUntil(() -> "000".equals(vehicle.flags));
        assertEquals("0", pref("noChargeBoost"));
        view(R.id.hard_start_rdbtn).performClick();
        runUntil(() -> "001".equals(vehicle.flags));
        // The hard-start frame also carries maxSpeed and maxCurrent of 100 when none is stored.
        assertEquals(100, vehicle.maxSpeed);
        assertEquals(100, vehicle.maxCurrent);
    }

    @Test
    public void noAppPairingEndToEnd() {
        openConnected(4);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(Phone.ADDRESS);
        // The phone is given a bond with the vehicle so the test can see it removed during
        // pairing; setCreatedBond(true) makes the shadow's createBond succeed for the re-bond
        // later.
        shadowOf(device).setCreatedBond(true);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        toggle(R.id.pin_ToggleButton_setting).performClick();
        // Turning the mode on sets a six-character code on the Vehicle, stores PIN as "true" and
        // posts the code to the Server, which keeps it per address in pings; the screen then shows
        // that code.
        runUntil(() -> vehicle.pinCode.length() == 6 && "true".equals(pref("PIN")));
        String code = vehicle.pinCode;
        assertTrue(vehicle.pinMode);
        runUntil(() -> code.equals(Server.pings.get(Phone.ADDRESS)) && code.equals(text(R.id.pin_code)));
        // While the code is set the old bond is removed and the code is placed on the clipboard.
        assertEquals(BluetoothDevice.BOND_NONE, device.getBondState());
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(code, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        shadowOf(device).setCreatedBond(true);
        // Confirming the dialog stores the code under pin_code and bonds again.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(code, pref("pin_code"));
        assertEquals(BluetoothDevice.BOND_BONDED, device.getBondState());

        // Turning the mode off clears it on the Vehicle, stores "false" and empties the shown
        // code.
        toggle(R.id.pin_ToggleButton_setting).performClick();
        runUntil(() -> "false".equals(pref("PIN")));
        assertFalse(vehicle.pinMode);
        assertEquals("", text(R.id.pin_code));
    }

    @Test
    public void noAppPairingGivesUpWhenTheVehicleNeverConfirms() {
        openConnected(4);
        toggle(R.id.pin_ToggleButton_setting).performClick();
        // The link drops right after the request, so the Vehicle never confirms; the progress
        // dialog must close by itself and PIN stays unstored.
        vehicle.loseLink();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        runUntil(() -> !progress.isShowing());
        assertEquals("", pref("PIN"));
    }

    @Test
    public void cancelPairingForgetsAddressAndDisconnects() {
        openConnected(4);
        view(R.id.cannelConnect).performClick();
        // After confirmation the stored address is cleared and the link is down, both in the
        // Parameter flag and in LeProxy.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("", pref("address"));
        assertFalse(Parameter.isConnected);
        assertFalse(LeProxy.getInstance(app).isConnected());
    }

    @Test
    public void plainControllerHidesCloudRows() {
        openConnected(4);
        // A version 4 Vehicle makes the screen toast and store the plain-controller label under
        // VERSION and hide the five rows listed.
        runUntil(() -> "普通控制器".equals(ShadowToast.getTextOfLatestToast()));
        for (int row : new int[]{R.id.relative10, R.id.relative4, R.id.relative6, R.id.relative7, R.id.relative8}) {
            assertEquals(View.GONE, view(row).getVisibility());
        }
        assertEquals("普通控制器", SharePerferenceUtils.getIns().getString("VERSION", ""));
    }

    @Test
    public void cloudControllerShowsCloudRows() {
        openConnected(5);
        // Version 5 shows relative10 and also stores the Vehicle's firmware revision under
        // versionf.
        runUntil(() -> "云防盗控制器".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, view(R.id.relative10).getVisibility());
        assertEquals("云防盗控制器", SharePerferenceUtils.getIns().getString("VERSION", ""));
        assertEquals(vehicle.firmwareRevision, SharePerferenceUtils.getIns().getString("versionf", ""));
    }

    @Test
    public void sendMessageRoutesByLength() {
        openConnected(4);
        // The bytes of "disconnected" drop the link; the address bytes connect again, seen as a
        // second link and ten or more INDUCTION frames.
        screen.sendMessage("disconnected".getBytes());
        runUntil(() -> !LeProxy.getInstance(app).isConnected());
        screen.sendMessage(Phone.ADDRESS.getBytes());
        runUntil(() -> vehicle.links == 2 && vehicle.framesOf(SendMessage.INDUCTION).size() >= 10);
        runFor(300);
        // REACTION frames keep arriving by themselves, so counts leave them out; exactly one more
        // frame after startAlarm and unlock means startAlarm sent nothing and unlock sent one.
        int frames = vehicle.frames.size() - vehicle.framesOf(SendMessage.REACTION).size();
        screen.sendMessage("startAlarm".getBytes());
        screen.sendMessage(SendMessage.unlock);
        runUntil(() -> vehicle.unlocks == 1);
        runFor(300);
        assertEquals(frames + 1, vehicle.frames.size() - vehicle.framesOf(SendMessage.REACTION).size());
    }
}
