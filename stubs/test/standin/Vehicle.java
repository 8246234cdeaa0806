/*
 * Stand-in for the vehicle: the e-bike controller, a BLE device that can't be had here. It sits
 * on Robolectric's Bluetooth shadows at one address, accepts GATT links to it, offers the
 * controller's services, decodes the frames written to it and keeps the state they set, and
 * answers as the controller does: its version reply once notifications are on, reads of its
 * firmware revision, the PIN frames, and the firmware update protocol. Answers come after the
 * write completes, from the main looper, as from a device.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import com.ble.api.EncodeUtil;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import norvonia.bodyguardsaddgps.myapplication2.buletooth.utils.SendMessage;

import org.robolectric.shadows.ShadowBluetoothGatt;

public class Vehicle {
    public static final UUID SERVICE = uuid("1000");
    public static final UUID WRITE = uuid("1001");
    public static final UUID NOTIFY = uuid("1002");
    public static final UUID FIRMWARE = uuid("1003");
    public static final UUID BATTERY = uuid("1004");
    public static final UUID BOTTOM_SERVICE = uuid("1100");
    public static final UUID BOTTOM = uuid("1101");
    public static final UUID OAD_SERVICE = UUID.fromString("933d87bd-63d6-14ab-e911-f312d435317e");
    public static final UUID OAD_WRITE = UUID.fromString("943d87bd-63d6-14ab-e911-f312d435317e");
    public static final UUID OAD_NOTIFY = UUID.fromString("953d87bd-63d6-14ab-e911-f312d435317e");
    private static final UUID CCCD = uuid("2902");
    private static final long LATENCY_MS = 20;

    public final String address;
    public final String firmwareRevision = "BV1.2.0";
    /** 4: plain controller, 5: cloud anti-theft controller */
    public int version;

    // the state the frames set
    public final List<byte[]> frames = new ArrayList<>();
    public int unlocks, heartbeats;
    public boolean induction, autoCalibration, outageLock, antiTheft, pinMode;
    public int distance = -1, tire, voltage, calibration, maxSpeed, maxCurrent;
    public String flags = "", pinCode = "";
    public int links;

    // the firmware update
    public byte[] image;
    public int oadResult = -1;
    /** Radio noise: each update packet arrives with a flipped bit. */
    public boolean corruptPackets;
    private int imageSize, packetLength, received;

    private final EncodeUtil encodeUtil = new EncodeUtil();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Link> live = new ArrayList<>();
    private int refuseStatus;

    public Vehicle(String address, int version) {
        this.address = address;
        this.version = version;
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address))
                .setGattConnectionInterceptor(this::onNewGattConnection);
    }

    private static UUID uuid(String short16) {
        return UUID.fromString("0000" + short16 + "-0000-1000-8000-00805f9b34fb");
    }

    /** The next link attempt fails with this GATT status (133 is the usual one). */
    public void refuseNextConnection(int status) {
        refuseStatus = status;
    }

    /** The radio link breaks without a disconnect request. */
    public synchronized void loseLink() {
        for (Link link : new ArrayList<>(live)) {
            link.shadow.notifyDisconnection(address);
        }
        live.clear();
    }

    public synchronized List<byte[]> framesOf(byte command) {
        List<byte[]> out = new ArrayList<>();
        for (byte[] frame : frames) {
            if (frame[0] == command) {
                out.add(frame);
            }
        }
        return out;
    }

    public synchronized byte[] lastFrame(byte command) {
        List<byte[]> of = framesOf(command);
        return of.isEmpty() ? null : of.get(of.size() - 1);
    }

    private synchronized void onNewGattConnection(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService main = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        main.addCharacteristic(characteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, null));
        BluetoothGattCharacteristic notify = characteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, null);
        main.addCharacteristic(notify);
        main.addCharacteristic(characteristic(FIRMWARE, BluetoothGattCharacteristic.PROPERTY_READ, firmwareRevision.getBytes()));
        BluetoothGattCharacteristic battery = characteristic(BATTERY,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY, new byte[]{80});
        main.addCharacteristic(battery);
        BluetoothGattService bottom = new BluetoothGattService(BOTTOM_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        bottom.addCharacteristic(characteristic(BOTTOM, BluetoothGattCharacteristic.PROPERTY_READ, new byte[]{1}));
        BluetoothGattService oad = new BluetoothGattService(OAD_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        oad.addCharacteristic(characteristic(OAD_WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE, null));
        BluetoothGattCharacteristic oadNotify = characteristic(OAD_NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, null);
        oad.addCharacteristic(oadNotify);
        for (BluetoothGattService service : new BluetoothGattService[]{main, bottom, oad}) {
            shadow.addDiscoverableService(service);
        }
        shadow.allowCharacteristicNotification(notify);
        shadow.allowCharacteristicNotification(battery);
        shadow.allowCharacteristicNotification(oadNotify);
        Link link = new Link(gatt, shadow, shadow.getGattCallback());
        shadow.setGattCallback(link);
        final int refuse = refuseStatus;
        refuseStatus = 0;
        answer(() -> {
            if (refuse != 0) {
                link.app.onConnectionStateChange(gatt, refuse, BluetoothProfile.STATE_DISCONNECTED);
            } else {
                synchronized (this) {
                    live.add(link);
                    links++;
                }
                shadow.notifyConnection(address);
            }
        });
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid, int properties, byte[] value) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            c.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        c.setValue(value);
        return c;
    }

    private void answer(Runnable runnable) {
        handler.postDelayed(runnable, LATENCY_MS);
    }

    private synchronized void onFrame(Link link, byte[] frame) {
        frames.add(frame);
        switch (frame[0]) {
            case SendMessage.UNLOCK:
                unlocks++;
                break;
            case SendMessage.REACTION:
                heartbeats++;
                break;
            case SendMessage.INDUCTION:
                induction = frame[2] == 1;
                distance = frame[3];
                break;
            case SendMessage.TIRE_ENERGY:
                tire = frame[2];
                voltage = frame[3];
                calibration = frame[4];
                break;
            case SendMessage.AUTO_CALIBRATION:
                autoCalibration = frame[2] == 1;
                break;
            case SendMessage.OUTAGE_LOCK:
                outageLock = frame[2] == 1;
                break;
            case SendMessage.ANTI_THEFT:
                antiTheft = frame[2] == 1;
                break;
            case SendMessage.SETTINGS:
                maxSpeed = frame[2] & 0xFF;
                maxCurrent = frame[3] & 0xFF;
                flags = "" + frame[4] + frame[5] + frame[6];
                break;
            case SendMessage.PIN_MODE:
                pinMode = frame[2] == 1;
                if (!pinMode) {
                    pinCode = "";
                    link.notify(NOTIFY, encodeUtil.encodeMessage(new byte[]{SendMessage.PIN_REPLY, 1, 0}));
                }
                break;
            case SendMessage.PIN_CODE:
                StringBuilder code = new StringBuilder();
                for (int i = 2; i < frame.length; i++) {
                    code.append(frame[i]);
                }
                pinCode = pinMode ? code.toString() : "";
                link.notify(NOTIFY, encodeUtil.encodeMessage(new byte[]{SendMessage.PIN_REPLY, 1, (byte) (pinMode ? 1 : 0)}));
                break;
            default:
                break;
        }
    }

    /** The update protocol: header, offset requests, CRC16-checked packets, end and result. */
    private synchronized void onOad(Link link, byte[] chunk) {
        link.oad.write(chunk, 0, chunk.length);
        byte[] b = link.oad.toByteArray();
        int used = 0;
        if (b.length >= 9 && (b[0] & 0xFF) == 0xFF && b[1] == 0x01) {
            imageSize = (b[2] & 0xFF) << 16 | (b[3] & 0xFF) << 8 | (b[4] & 0xFF);
            packetLength = (b[5] & 0xFF) << 8 | (b[6] & 0xFF);
            image = new byte[imageSize];
            received = 0;
            oadResult = -1;
            used = 9;
            link.notify(OAD_NOTIFY, request(0));
        } else if (b.length >= 3 && (b[0] & 0xFF) == 0xFF && b[1] == 0x04 && (b[2] & 0xFF) == 0xFE) {
            used = 3;
            oadResult = received == imageSize ? 0 : 3;
            link.notify(OAD_NOTIFY, new byte[]{(byte) 0xFF, 0x04, (byte) oadResult});
        } else if (b.length >= 2 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xFE) {
            int size = Math.min(packetLength, imageSize - received);
            if (b.length < 6 + size + 2) {
                return;
            }
            used = 6 + size + 2;
            int number = (b[2] & 0xFF) << 8 | (b[3] & 0xFF);
            int crc = (b[4] & 0xFF) << 8 | (b[5] & 0xFF);
            byte[] data = Arrays.copyOfRange(b, 6, 6 + size);
            if (corruptPackets) {
                data[size / 2] ^= 1;
            }
            if (crc != crc16(data) || number * packetLength != received
                    || (b[6 + size] & 0xFF) != 0xFE || (b[7 + size] & 0xFF) != 0xFF) {
                oadResult = 1;
                link.notify(OAD_NOTIFY, new byte[]{(byte) 0xFF, 0x04, 0x01});
            } else {
                System.arraycopy(data, 0, image, received, size);
                received += size;
                link.notify(OAD_NOTIFY, request(received));
            }
        } else if (b.length >= 9 || (b.length > 0 && (b[0] & 0xFF) != 0xFF)) {
            used = b.length;
        }
        link.oad.reset();
        link.oad.write(b, used, b.length - used);
    }

    private static byte[] request(int offset) {
        return new byte[]{(byte) 0xFF, 0x03, (byte) (offset >> 16), (byte) (offset >> 8), (byte) offset, (byte) 0xFE};
    }

    /** CRC-16/IBM as the controller checks it: reflected, polynomial 0x8005, start 0. */
    static int crc16(byte[] data) {
        int crc = 0;
        for (byte value : data) {
            crc ^= value & 0xFF;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return crc;
    }

    /** One GATT link to the vehicle: the app's callback, wrapped so the vehicle hears writes. */
    private class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final ShadowBluetoothGatt shadow;
        final BluetoothGattCallback app;
        final ByteArrayOutputStream oad = new ByteArrayOutputStream();
        final List<UUID> notifying = new ArrayList<>();

        Link(BluetoothGatt gatt, ShadowBluetoothGatt shadow, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.shadow = shadow;
            this.app = app;
        }

        void notify(UUID uuid, byte[] value) {
            answer(() -> {
                if (!notifying.contains(uuid) || !shadow.isConnected()) {
                    return;
                }
                BluetoothGattCharacteristic c = gatt.getService(uuid.equals(NOTIFY) ? SERVICE : OAD_SERVICE)
                        .getCharacteristic(uuid);
                c.setValue(value);
                onCharacteristicChanged(gatt, c);
            });
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                synchronized (Vehicle.this) {
                    live.remove(this);
                }
            }
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(g, descriptor, status);
            UUID uuid = descriptor.getCharacteristic().getUuid();
            if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                notifying.add(uuid);
                if (uuid.equals(NOTIFY)) {
                    notify(NOTIFY, encodeUtil.encodeMessage(new byte[]{(byte) 0xC6, 1, (byte) version}));
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicWrite(g, c, status);
            byte[] value = c.getValue().clone();
            if (c.getUuid().equals(WRITE)) {
                onFrame(this, encodeUtil.decodeMessage(value));
            } else if (c.getUuid().equals(OAD_WRITE)) {
                onOad(this, value);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            app.onCharacteristicChanged(g, c);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            app.onMtuChanged(g, mtu, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            app.onReadRemoteRssi(g, rssi, status);
        }
    }
}
