/*
 * Robolectric tests for the setting screen's storage and navigation. They cover how controls are
 * restored from stored values or defaults, what changes store, the pairing-code fetch from the
 * Server, the number pickers, the nickname editor round trip, logout, the refresh broadcast and
 * the upload of settings when the screen closes. Most tests only open the screen; those that need
 * a link use openConnected. Values are read back from Parameter's shared preferences,
 * SharePerferenceUtils and the user from LoginUtils.
 */
package norvonia.com.gps.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import norvonia.bodyguardsaddgps.myapplication2.AppTest;
import norvonia.bodyguardsaddgps.myapplication2.R;
import norvonia.bodyguardsaddgps.myapplication2.buletooth.activity.LoginMain;
import norvonia.bodyguardsaddgps.myapplication2.buletooth.activity.ModifynameActivity;
import norvonia.bodyguardsaddgps.myapplication2.buletooth.app.MyApp;
import norvonia.bodyguardsaddgps.myapplication2.buletooth.constant.Actions;
import norvonia.bodyguardsaddgps.myapplication2.buletooth.service.LeProxy;
import norvonia.bodyguardsaddgps.myapplication2.buletooth.utils.LoginUtils;
import norvonia.bodyguardsaddgps.myapplication2.buletooth.utils.Parameter;
import norvonia.bodyguardsaddgps.myapplication2.buletooth.utils.SendMessage;
import norvonia.bodyguardsaddgps.myapplication2.buletooth.utils.SharePerferenceUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import standin.Phone;
import standin.Server;

public class SettingScreenTest extends AppTest {

    private boolean checked(int id) {
        return ((ToggleButton) view(id)).isChecked();
    }

    private int progress(int id) {
        return ((SeekBar) view(id)).getProgress();
    }

    @Test
    public void openingRestoresEveryControlFromStorage() {
        // Stores are filled before open, so the restore path at start-up is what is checked.
        MyApp.getSaveUser().setIsShake("true");
        MyApp.getSaveUser().setIsBat("true");
        LoginUtils.setUser(app, MyApp.getSaveUser());
        Parameter.savaToSharedStr(app, "reaction", "true");
        Parameter.savaToSharedInt(app, "seekBar", 5);
        Parameter.savaToSharedInt(app, "seekBar_lock", 7);
        Parameter.savaToSharedInt(app, "seekBar_unlock", 12);
        Parameter.savaToSharedStr(app, "mobileAlarm", "true");
        Parameter.savaToSharedStr(app, "speakTips", "false");
        Parameter.savaToSharedStr(app, "noChargeBoost", "0");
        Parameter.savaToSharedStr(app, "noChargeGoing", "1");
        Parameter.savaToSharedStr(app, "autoOff", "1");
        Parameter.savaToSharedStr(app, "antiTheft", "1");
        Parameter.savaToSharedStr(app, "rideMode", "0");
        Parameter.savaToSharedInt(app, "maxSpeed", 60);
        Parameter.savaToSharedInt(app, "maxStartElectricity", 75);
        Parameter.savaToSharedInt(app, "calibrationseekBar", 15);
        SharePerferenceUtils.getIns().putString("text", "小蓝");
        open();

        assertTrue(checked(R.id.shake_ToggleButton_setting));
        assertTrue(checked(R.id.power_ToggleButton_setting));
        assertTrue(checked(R.id.reactionToggleButton_setting));
        assertEquals(5, progress(R.id.seekBar));
        assertEquals("5", text(R.id.distanceTextView_setting));
        assertEquals(7, progress(R.id.seekBar_lock));
        assertEquals("7", text(R.id.distanceTextView_lock));
        assertEquals(12, progress(R.id.seekBar_unlock));
        assertEquals("12", text(R.id.distanceTextView_unlock));
        assertTrue(checked(R.id.mobileAlarmToggleButton_setting));
        assertFalse(checked(R.id.speakTipsToggleButton_setting));
        // Some stores are inverted: noChargeBoost "0" reads as on, antiTheft "1" and noChargeGoing
        // "1" read as off, and rideMode "0" selects soft start.
        assertTrue(checked(R.id.no_charge_boostToggleButton_setting));
        assertFalse(checked(R.id.no_charge_goingToggleButton_setting));
        assertTrue(checked(R.id.autooffToggleButton_setting));
        assertFalse(checked(R.id.anti_theft_ToggleButton_setting));
        assertTrue(((RadioButton) view(R.id.soft_start_rdbtn)).isChecked());
        // Labels follow the stored numbers: maxSpeed 60 and maxStartElectricity 75 each map to a
        // fixed word.
        assertEquals("长跑", text(R.id.max_speedTextView));
        assertEquals("平原", text(R.id.max_start_electricityTextView));
        assertEquals(15, progress(R.id.seekBar2));
        // Calibration 15 puts the bar at 15 and the label at 1.5.
        assertEquals("1.5", text(R.id.calibrationTextView_setting));
        assertEquals("小蓝", text(R.id.desc));
        assertEquals("功能设置", text(com.sunday.common.R.id.title));
        assertEquals(View.GONE, view(R.id.login_back_setting).getVisibility());
    }

    @Test
    public void nothingStoredGivesTheDefaults() {
        // Only calibration is stored: 40 places the bar at 22 and shows 4.0, so bar and value
        // differ at that end.
        Parameter.savaToSharedInt(app, "calibrationseekBar", 40);
        open();
        assertTrue(checked(R.id.speakTipsToggleButton_setting));
        // The induction bar shows 0, yet open stores a default distance of 2; voice tips start on
        // and hard start is selected.
        assertEquals(0, progress(R.id.seekBar));
        assertEquals(2, Parameter.getToShareInt(app, "seekBar"));
        assertEquals("10", text(R.id.distanceTextView_lock));
        assertEquals("超车", text(R.id.max_speedTextView));
        assertEquals("山区", text(R.id.max_start_electricityTextView));
        assertTrue(((RadioButton) view(R.id.hard_start_rdbtn)).isChecked());
        assertEquals(22, progress(R.id.seekBar2));
        assertEquals("4.0", text(R.id.calibrationTextView_setting));
        assertEquals("Demo Ride", text(R.id.desc));
    }

    @Test
    public void pairingCodeFromTheServerShowsWhenNoAppModeIsOn() {
        Phone.pair(app);
        // Server.pings maps a vehicle address to its pairing code; with PIN stored as "true", open
        // fetches it into pin_code.
        Server.pings.put(Phone.ADDRESS, "654321");
        Parameter.savaToSharedStr(app, "PIN", "true");
        open();
        runUntil(() -> "654321".equals(text(R.id.pin_code)));
    }

    @Test
    public void pairingCodeStaysEmptyWhenModeIsOffOrServerHoldsNone() {
        Phone.pair(app);
        Server.pings.put(Phone.ADDRESS, "654321");
        open();
        // One second is given for a fetch that must leave the field empty, first with the mode
        // off, then with it on but no code on the Server.
        runFor(1000);
        assertEquals("", text(R.id.pin_code));

        // The first activity is destroyed before a second is opened, so one screen is alive at a
        // time.
        controller.pause().stop().destroy();
        Server.pings.clear();
        Parameter.savaToSharedStr(app, "PIN", "true");
        open();
        runFor(1000);
        assertTrue(checked(R.id.pin_ToggleButton_setting));
        assertEquals("", text(R.id.pin_code));
    }

    @Test
    public void serverDownShowsTheNetworkToast() {
        // With the Server down, opening ends in the network-failure toast.
        Server.stop();
        open();
        runUntil(() -> "操作失败，请检查网络后重试".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void mobileAlarmAndVoiceTipsTogglesSave() {
        openConnected(4);
        // Alarm is toggled twice and voice tips once, leaving both stored as "false", and no frame
        // but REACTION may reach the Vehicle.
        int frames = nonHeartbeatFrames();
        view(R.id.mobileAlarmToggleButton_setting).performClick();
        view(R.id.speakTipsToggleButton_setting).performClick();
        runFor(300);
        view(R.id.mobileAlarmToggleButton_setting).performClick();
        runFor(300);
        assertEquals("false", pref("mobileAlarm"));
        assertEquals("false", pref("speakTips"));
        assertEquals(frames, nonHeartbeatFrames());
    }

    private int nonHeartbeatFrames() {
        // Locking the vehicle keeps the two counts together against any writer that locks it too.
        synchronized (vehicle) {
            return vehicle.frames.size() - vehicle.framesOf(SendMessage.REACTION).size();
        }
    }

    @Test
    public void keyUnlockSavesToThreeStores() {
        open();
        // One tap stores "true" under power, sets isBat on the saved user and writes isBat true to
        // the spf preferences file.
        view(R.id.power_ToggleButton_setting).performClick();
        assertEquals("true", pref("power"));
        assertEquals("true", LoginUtils.getUser(app).getIsBat());
        assertTrue(app.getSharedPreferences("spf", Context.MODE_PRIVATE).getBoolean("isBat", false));
    }

    @Test
    public void lockAndUnlockBarsSave() {
        open();
        // The bars store their progress and update their labels; the unlock bar tops out at 20.
        slide(R.id.seekBar_lock, 15);
        slide(R.id.seekBar_unlock, 3);
        assertEquals(15, Parameter.getToShareInt(app, "seekBar_lock"));
        assertEquals(3, Parameter.getToShareInt(app, "seekBar_unlock"));
        assertEquals("15", text(R.id.distanceTextView_lock));
        assertEquals(20, ((SeekBar) view(R.id.seekBar_unlock)).getMax());
    }

    /** Scrolls the row's picker to index (none when negative), then confirms or cancels it. */
    private void pick(int row, int index, boolean confirm) {
        view(row).performClick();
        AlertDialog dialog = dialog();
        NumberPicker picker = dialog.findViewById(R.id.numberpicker);
        // A negative index leaves the picker where it opened, so the dialog is confirmed or
        // cancelled unchanged.
        if (index >= 0) {
            // setValueInternal with true is called through reflection because that flag notifies
            // the picker's value-change listener, which setValue does not.
            ReflectionHelpers.callInstanceMethod(NumberPicker.class, picker, "setValueInternal",
                    ClassParameter.from(int.class, index), ClassParameter.from(boolean.class, true));
        }
        if (confirm) {
            dialog.findViewById(R.id.confirmButton_dialog_numpicker).performClick();
        } else {
            dialog.cancel();
        }
        // Either path must close the dialog.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void maxSpeedPickerSavesShowsAndSends() {
        openConnected(4);
        // Index 2 of the speed picker is 60; it is stored in both Parameter and
        // SharePerferenceUtils, shown with its label, and sent with maxCurrent 100 and flags 111.
        pick(R.id.relative8, 2, true);
        assertEquals(60, Parameter.getToShareInt(app, "maxSpeed"));
        assertEquals(60, SharePerferenceUtils.getIns().getInt("speed", 0));
        assertEquals("长跑", text(R.id.max_speedTextView));
        runUntil(() -> vehicle.maxSpeed == 60);
        assertEquals(100, vehicle.maxCurrent);
        assertEquals("111", vehicle.flags);
    }

    @Test
    public void startCurrentPickerConfirmedUnchangedKeepsTheStoredValue() {
        Parameter.savaToSharedInt(app, "maxStartElectricity", 85);
        open();
        // Confirming unscrolled keeps the stored 85 and its label; the cancelled speed pick stores
        // nothing, so maxSpeed still reads -1.
        pick(R.id.relative9, -1, true);
        assertEquals(85, Parameter.getToShareInt(app, "maxStartElectricity"));
        assertEquals("丘陵", text(R.id.max_start_electricityTextView));

        pick(R.id.relative8, 1, false);
        pick(R.id.relative9, -1, true);
        assertEquals(85, Parameter.getToShareInt(app, "maxStartElectricity"));
        assertEquals(-1, Parameter.getToShareInt(app, "maxSpeed"));

        // Confirming the speed picker unscrolled with nothing stored saves the default of 100.
        pick(R.id.relative8, -1, true);
        assertEquals(100, Parameter.getToShareInt(app, "maxSpeed"));
        assertEquals("超车", text(R.id.max_speedTextView));
    }

    @Test
    public void nicknameRoundTripThroughModifyname() {
        open();
        // The row starts ModifynameActivity for a result; the editor is built from that intent and
        // its result is handed back to the screen by hand.
        view(R.id.relative).performClick();
        Intent edit = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(ModifynameActivity.class.getName(), edit.getComponent().getClassName());
        ModifynameActivity editor = Robolectric.buildActivity(ModifynameActivity.class, edit).setup().get();
        // The form is the content view's first child; its first child is the name field, already
        // holding Demo Ride, and its second the save button.
        ViewGroup form = (ViewGroup) ((ViewGroup) editor.findViewById(android.R.id.content)).getChildAt(0);
        EditText name = (EditText) form.getChildAt(0);
        assertEquals("Demo Ride", name.getText().toString());
        name.setText("我的车");
        ((Button) form.getChildAt(1)).performClick();
        assertTrue(editor.isFinishing());
        shadowOf(screen).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        assertEquals("我的车", text(R.id.desc));
        // The new name reaches SharePerferenceUtils under text only once the screen pauses.
        controller.pause();
        assertEquals("我的车", SharePerferenceUtils.getIns().getString("text", ""));
    }

    @Test
    public void logoutClearsLoginDisconnectsAndOpensLoginAlone() {
        openConnected(4);
        // After confirmation, logout blanks VEHICLE_ID in loginInfo and the stored address and
        // drops the link. It then starts LoginMain in a fresh task with exactly NEW_TASK and
        // CLEAR_TASK and finishes the screen.
        view(R.id.login_back_setting).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("", app.getSharedPreferences("loginInfo", Context.MODE_PRIVATE).getString("VEHICLE_ID", null));
        assertEquals("", pref("address"));
        assertFalse(LeProxy.getInstance(app).isConnected());
        Intent login = shadowOf(screen).getNextStartedActivity();
        assertEquals(LoginMain.class.getName(), login.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void backArrowClosesAndClosingUploadsEverySetting() {
        Phone.pair(app);
        // Stored values trace the upload mapping: reaction "true" gives INDUCTION 1, noChargeBoost
        // "0" gives BOOST 1, antiTheft "0" gives GUARD 1 and calibration 15 gives METER_CHECK 15.
        // Unstored ones go up as defaults: distance 2, voice 1, ride type 1, max speed 100, shake
        // and LIFE 0.
        Parameter.savaToSharedStr(app, "reaction", "true");
        Parameter.savaToSharedStr(app, "noChargeBoost", "0");
        Parameter.savaToSharedStr(app, "antiTheft", "0");
        Parameter.savaToSharedInt(app, "calibrationseekBar", 15);
        SharePerferenceUtils.getIns().putString("versionf", "BV1.2.0");
        open();
        // The back word only finishes the screen; the upload is awaited after destroy, keyed in
        // Server.settings by the paired address.
        assertEquals("返回", tapWord(R.id.title_left));
        assertTrue(screen.isFinishing());
        controller.pause().stop().destroy();
        runUntil(() -> Server.settings.containsKey(Phone.ADDRESS));
        java.util.Map<String, String> saved = Server.settings.get(Phone.ADDRESS);
        assertEquals(Phone.MEMBER_ID, saved.get("MEMBER_ID"));
        assertEquals("1", saved.get("INDUCTION"));
        assertEquals("2", saved.get("INDUCTION_DISTANCE"));
        assertEquals("0", saved.get("SHAKE"));
        assertEquals("15", saved.get("METER_CHECK"));
        assertEquals("1", saved.get("VOICE"));
        assertEquals("1", saved.get("BOOST"));
        assertEquals("0", saved.get("LIFE"));
        assertEquals("1", saved.get("GUARD"));
        assertEquals("1", saved.get("RIDE_TYPE"));
        assertEquals("100", saved.get("MAX_SPEED"));
        assertEquals("BV1.2.0", saved.get("BLUE_VERSION"));
    }

    @Test
    public void refreshBroadcastRefreshesTogglesAndLabels() {
        open();
        // Stores change after open and the REFRESH_SETTING broadcast makes the screen reread them,
        // with maxSpeed 40 showing its own label.
        Parameter.savaToSharedStr(app, "antiTheft", "0");
        Parameter.savaToSharedStr(app, "autoOff", "1");
        Parameter.savaToSharedInt(app, "maxSpeed", 40);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(Actions.REFRESH_SETTING));
        runUntil(() -> checked(R.id.anti_theft_ToggleButton_setting));
        assertTrue(checked(R.id.autooffToggleButton_setting));
        assertEquals("国标", text(R.id.max_speedTextView));
    }
}
