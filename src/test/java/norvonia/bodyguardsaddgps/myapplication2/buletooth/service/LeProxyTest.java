/*
 * Robolectric tests for LeProxy that pair a version 4 Vehicle, let the app bring the link up, and
 * check the link from both ends. One end is the broadcasts captured from LocalBroadcastManager;
 * the other is the frames, counters and flags the Vehicle records. A receiver registered before
 * each test collects the broadcasts, and states and last read them back in arrival order. Each
 * test begins with connect, which waits for state 12 and takes the LeProxy singleton; later calls
 * such as sendMessage, disconnect and connect go to that instance.
 */
package norvonia.bodyguardsaddgps.myapplication2.buletooth.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.ble.api.EncodeUtil;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import norvonia.bodyguardsaddgps.myapplication2.AppTest;
import norvonia.bodyguardsaddgps.myapplication2.buletooth.constant.Actions;
import norvonia.bodyguardsaddgps.myapplication2.buletooth.utils.Parameter;
import norvonia.bodyguardsaddgps.myapplication2.buletooth.utils.SendMessage;

import org.junit.Before;
import org.junit.Test;

import standin.Phone;
import standin.Vehicle;

/** The BLE link, from MyApp's bind through the com.ble stand-in to the vehicle stand-in. */
public class LeProxyTest extends AppTest {
    /**
     * Copy-on-write, so the receiver can append while a runUntil condition iterates the list
     * without a ConcurrentModificationException.
     */
    private final List<Intent> broadcasts = new CopyOnWriteArrayList<>();
    private LeProxy leProxy;

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        // Every action the tests read back must be registered here; a missing one would leave its
        // runUntil condition never met.
        for (String action : new String[]{"com.tuner168.bodyguards.connect.STATE", "com.tuner168.bodyguards.connect.DATA",
                "com.tuner168.bodyguards.ACTION_CHARACTERISTIC_READ", Actions.DATA_AVAILABLE,
                "com.tuner168.bodyguards.ACTION_CHARACTERISTIC_CHANGED"}) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private List<Integer> states() {
        List<Integer> states = new CopyOnWriteArrayList<>();
        for (Intent intent : broadcasts) {
            // Keeps only connection-state intents, in arrival order; an intent without a state
            // extra shows up as -1.
            if (intent.getAction().endsWith("connect.STATE")) {
                states.add(intent.getIntExtra("state", -1));
            }
        }
        return states;
    }

    private Intent last(String action, String uuid) {
        // Returns the latest intent with this action, and with this uuid extra unless uuid is
        // null; it returns null when none has arrived.
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(action) && (uuid == null || uuid.equals(intent.getStringExtra("uuid")))) {
                found = intent;
            }
        }
        return found;
    }

    /** MyApp binds the service and connects to the saved address; the link comes up. */
    private void connect() {
        pair(4);
        runUntil(() -> states().contains(12));
        leProxy = LeProxy.getInstance(app);
        // Set directly rather than awaited; aReconnectedLinkHasOneHeartbeat sets it again after
        // its reconnects.
        Parameter.isConnected = true;
    }

    @Test
    public void bindConnectsNotifiesReadsAndBroadcastsStates() {
        connect();
        // Exactly the states 1 then 12, and the link count of 1 below shows a single connection.
        assertEquals(List.of(1, 12), states());
        assertTrue(leProxy.isConnected());
        assertEquals(Phone.ADDRESS, leProxy.getCurrentAddress());
        runUntil(() -> last("com.tuner168.bodyguards.connect.DATA", null) != null);
        assertArrayEquals(new byte[]{(byte) 0xC6, 1, 4},
                last("com.tuner168.bodyguards.connect.DATA", null).getByteArrayExtra("data"));
        String read = "com.tuner168.bodyguards.ACTION_CHARACTERISTIC_READ";
        // Reads of FIRMWARE_REVISION and BOTTOM_FEATURE are broadcast tagged with the
        // characteristic's uuid; the firmware bytes read as the text BV1.2.0.
        assertEquals("BV1.2.0", new String(last(read, LeProxy.FIRMWARE_REVISION).getByteArrayExtra("data")));
        assertNotNull(last(read, LeProxy.BOTTOM_FEATURE));
        assertEquals(1, vehicle.links);
    }

    @Test
    public void sendEncodesAndWritesEachFrameOnce() {
        connect();
        byte[] frame = SendMessage.tireAndEnergy(16, 48, 12);
        // The frame reaches the Vehicle equal to the one passed in, and the write characteristic
        // is left at WRITE_TYPE_NO_RESPONSE.
        assertTrue(leProxy.sendMessage(frame, false));
        assertArrayEquals(frame, vehicle.lastFrame(SendMessage.TIRE_ENERGY));
        assertEquals(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, leProxy.getGatt()
                .getService(Vehicle.SERVICE).getCharacteristic(Vehicle.WRITE).getWriteType());
        // An empty frame is refused with false.
        assertFalse(leProxy.sendMessage(new byte[0], true));
        leProxy.send3Times(SendMessage.unlock);
        runUntil(() -> vehicle.unlocks == 3);
        // The extra 300 ms lets a late fourth write land before the count is checked, so
        // send3Times must write exactly three.
        runFor(300);
        assertEquals(3, vehicle.unlocks);
    }

    @Test
    public void notificationsAreDecodedAndBroadcastByChannel() {
        connect();
        BluetoothGatt gatt = leProxy.getGatt();
        BluetoothGattCharacteristic battery = gatt.getService(Vehicle.SERVICE).getCharacteristic(Vehicle.BATTERY);
        // The battery value is encoded with EncodeUtil while the bottom value is one raw byte;
        // both are pushed straight into the GATT callback.
        battery.setValue(new EncodeUtil().encodeMessage(new byte[]{77}));
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, battery);
        BluetoothGattCharacteristic bottom = gatt.getService(Vehicle.BOTTOM_SERVICE).getCharacteristic(Vehicle.BOTTOM);
        bottom.setValue(new byte[]{9});
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, bottom);
        // Only the later notification is awaited; the battery one was injected first, so its
        // DATA_AVAILABLE broadcast is expected to be there already.
        runUntil(() -> last("com.tuner168.bodyguards.ACTION_CHARACTERISTIC_CHANGED", null) != null);
        assertEquals(Vehicle.BATTERY.toString(), last(Actions.DATA_AVAILABLE, null).getStringExtra("uuid"));
        Intent changed = last("com.tuner168.bodyguards.ACTION_CHARACTERISTIC_CHANGED", null);
        assertEquals(Phone.ADDRESS, changed.getStringExtra("address"));
        assertArrayEquals(new byte[]{9}, changed.getByteArrayExtra("data"));
    }

    @Test
    public void heartbeatRunsWhileOperatingWithInductionOnAndStopsOnRequest() {
        connect();
        Parameter.isOperation = true;
        // Heartbeats need both isOperation and reaction stored as "true"; the last phase restarts
        // the task with reaction "false" and expects none.
        Parameter.savaToSharedStr(app, "reaction", "true");
        runUntil(() -> vehicle.heartbeats >= 3);
        leProxy.changeMakeSureOnLineTask(false);
        // The 300 ms pause lets a heartbeat already in flight arrive before the baseline is taken,
        // so the next 600 ms must add nothing.
        runFor(300);
        int heartbeats = vehicle.heartbeats;
        runFor(600);
        assertEquals(heartbeats, vehicle.heartbeats);
        leProxy.changeMakeSureOnLineTask(true);
        Parameter.savaToSharedStr(app, "reaction", "false");
        runFor(600);
        assertEquals(heartbeats, vehicle.heartbeats);
    }

    @Test
    public void aReconnectedLinkHasOneHeartbeat() {
        connect();
        Parameter.isOperation = true;
        Parameter.savaToSharedStr(app, "reaction", "true");
        // Drops and rebuilds the link twice, giving links 2 and 3; each round waits for the
        // Vehicle's link count and a last state of 12.
        for (int link = 2; link <= 3; link++) {
            vehicle.loseLink();
            runUntil(() -> !leProxy.isConnected());
            leProxy.connect(Phone.ADDRESS);
            int links = link;
            runUntil(() -> vehicle.links == links && states().get(states().size() - 1) == 12);
        }
        Parameter.isConnected = true;
        // After 600 ms to settle, heartbeats over the next 1000 ms must number seven or fewer,
        // which is how this test checks that the third link still has a single heartbeat.
        runFor(600);
        int heartbeats = vehicle.heartbeats;
        runFor(1000);
        assertTrue(vehicle.heartbeats - heartbeats <= 7);
    }

    @Test
    public void disconnectLinkLossAndOneRetryAfterAnError() {
        connect();
        // disconnect adds state 0 after 1 and 12, clears Parameter.isConnected, and sendMessage
        // then returns false.
        leProxy.disconnect();
        runUntil(() -> states().size() == 3);
        assertEquals(List.of(1, 12, 0), states());
        assertEquals(BluetoothProfile.STATE_DISCONNECTED, leProxy.getConnectedState());
        assertFalse(Parameter.isConnected);
        assertFalse(leProxy.sendMessage(SendMessage.unlock, true));

        // The connect(address, false) overload also brings the link up: five states in all and a
        // second link at the Vehicle.
        leProxy.connect(Phone.ADDRESS, false);
        runUntil(() -> states().size() == 5 && vehicle.links == 2);
        // A link lost on the Vehicle side shows as a sixth state of 0.
        vehicle.loseLink();
        runUntil(() -> states().size() == 6 && states().get(5) == 0);
        assertFalse(leProxy.isConnected());

        // With the next connection refused with status 133, connect reports state 0 once and then
        // reaches a third link with no further call, so one retry is automatic.
        vehicle.refuseNextConnection(133);
        leProxy.connect(Phone.ADDRESS);
        runUntil(() -> states().size() == 7);
        assertEquals(0, (int) states().get(6));
        runUntil(() -> vehicle.links == 3 && leProxy.isConnected());
    }

    @Test
    public void otherPublicCalls() {
        connect();
        BluetoothGatt gatt = leProxy.getBluetoothGatt();
        // Enabling notification succeeds for the battery characteristic and returns false for
        // BOTTOM_FEATURE.
        assertTrue(leProxy.setCharacteristicNotification(LeProxy.CHARACTERISTIC_BATTERY_INFO, true));
        assertFalse(leProxy.setCharacteristicNotification(LeProxy.BOTTOM_FEATURE, true));
        BluetoothGattCharacteristic firmware = gatt.getService(Vehicle.SERVICE).getCharacteristic(Vehicle.FIRMWARE);
        assertTrue(leProxy.readCharacteristic(firmware));
        BluetoothGattCharacteristic write = gatt.getService(Vehicle.SERVICE).getCharacteristic(Vehicle.WRITE);
        // writeCharacteristic sends the value already set on the characteristic, so the anti-theft
        // frame is encoded onto it with EncodeUtil first.
        write.setValue(new EncodeUtil().encodeMessage(SendMessage.Antithefton()));
        assertTrue(leProxy.writeCharacteristic(write));
        assertTrue(vehicle.antiTheft);
        assertTrue(leProxy.send(Phone.ADDRESS, SendMessage.outageLock(true), true));
        assertTrue(vehicle.outageLock);
        shadowOf(gatt).setRssi(-60);
        // getRssiVal returns true here once the shadow GATT reports an RSSI of -60.
        assertTrue(leProxy.getRssiVal());
        leProxy.startForeground();
        // The foreground notification needs a small icon and a channel registered with
        // NotificationManager, as Android 8 and later require for posted notifications.
        Notification notification = shadowOf(leProxy.getBleService()).getLastForegroundNotification();
        assertNotNull(notification.getSmallIcon());
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertNotNull(notifications.getNotificationChannel(notification.getChannelId()));
    }
}
