/*
 * Manages a single Bluetooth LE link to one device through a bound BleService. It keeps the
 * current address and BluetoothGatt, and reads, writes or subscribes to fixed characteristics in
 * two GATT services. initBleService registers mBleCallBack with the service, and connect starts a
 * link. onConnected then stores the address and gatt, and onServicesDiscovered runs a timed setup:
 * enable notifications, issue reads, broadcast, then start a 200 ms heartbeat. Incoming data is
 * decoded where needed and rebroadcast to the app. Errors and disconnects clear the gatt and the
 * shared Parameter.isConnected flag and broadcast state 0, and an error also schedules a reconnect
 * after one second.
 */
package norvonia.bodyguardsaddgps.myapplication2.buletooth.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.ble.api.DataUtil;
import com.ble.api.EncodeUtil;
import com.ble.ble.BleCallBack;
import com.ble.ble.BleService;

import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import norvonia.bodyguardsaddgps.myapplication2.buletooth.app.MyApp;
import norvonia.bodyguardsaddgps.myapplication2.buletooth.constant.Actions;
import norvonia.bodyguardsaddgps.myapplication2.buletooth.utils.Parameter;
import norvonia.bodyguardsaddgps.myapplication2.buletooth.utils.SendMessage;

public class LeProxy {
	private static final String TAG = "LeProxy";
	
	/** 写 属性值UUID*/
	private static final String CHARACTERISTIC_WRITEABLE = "00001001-0000-1000-8000-00805f9b34fb";			// 可写

	public final static String CHARACTERISTIC_NOTIFY = "00001002-0000-1000-8000-00805f9b34fb";				// 可 notify
	public final static String CHARACTERISTIC_BATTERY_INFO = "00001004-0000-1000-8000-00805f9b34fb";		// 可读

	//  固件版本
	public final static String FIRMWARE_REVISION = "00001003-0000-1000-8000-00805f9b34fb";					// 固件版本
	public static final String BOTTOM_FEATURE="00001101-0000-1000-8000-00805f9b34fb";
	private static final String GATT_SERVICE_PRIMARY = "00001000-0000-1000-8000-00805f9b34fb";			// 主通道
	private static final String GATT_SERVICE_PRIMARY1 = "00001100-0000-1000-8000-00805f9b34fb";
	public static final int CONNECT_TIMEOUT = 5000;
	
	/**
	 * Process-wide single instance, created by the first getInstance call.
	 */
	private static LeProxy mInstance;
	/**
	 * Encodes every sendMessage payload and decodes the echoed value in onCharacteristicWrite;
	 * notifications use their own EncodeUtil instances instead.
	 */
	private EncodeUtil mEncodeUtil = new EncodeUtil(); 
	/**
	 * Set in onConnected and nulled by closeGatt. While it is null, every read, write and notify
	 * method returns false.
	 */
	private BluetoothGatt mGatt;
	public BleService mBleService;
	private Context mContext;
	/**
	 * Set in onConnected and never cleared here, so after a drop it still names the last device
	 * for reconnects and state queries.
	 */
	private String mAddress;
	/** The heartbeat of the current link; the next link's heartbeat replaces it. */
	private Timer mHeartbeatTimer;
	/**
	 * Gates the heartbeat write in ConnectedTask, and it can be changed at runtime through
	 * changeMakeSureOnLineTask.
	 */
	private boolean mMakeSureOnLine = true;
	
	/**
	 * Read by ConnectedTask on each tick, so a change takes effect on the next 200 ms heartbeat
	 * without stopping the timer.
	 */
	public void changeMakeSureOnLineTask(boolean makeSureOnLineState){
		mMakeSureOnLine = makeSureOnLineState;
	}

	/**
	 * 设置自动连接状态
	 * @param autoConnect
	 */
	public void setAutoConnect(boolean autoConnect) {
		// Does nothing until onConnected has recorded an address.
		if (mBleService != null && mAddress != null) {
			mBleService.setAutoConnect(mAddress, autoConnect);
		}
	}
	
	/**
	 * 获取蓝牙四脯服务
	 * @return BleService
	 */
	public BleService getBleService() {
		return mBleService;
	}
	/**
	 * 重置四脯服务, 使获取BleService等于null
	 */
	public void resetBleService() {
		mBleService = null;
	}
	
	private LeProxy(Context context) {
		mContext = context;
	}
	
	/**
	 * The context passed on the first call is kept, and contexts passed on later calls are
	 * ignored.
	 */
	public static LeProxy getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new LeProxy(context);
		}
		return mInstance;
	}
	
	/**
	 * 是服务在前台运行
	 */
	public void startForeground() {
		if (mBleService != null) {
			// A foreground notification needs an icon and, from Android 8, a channel.
			Notification.Builder builder = new Notification.Builder(mBleService)
					.setSmallIcon(android.R.drawable.stat_sys_data_bluetooth);
			if (Build.VERSION.SDK_INT >= 26) {
				((NotificationManager) mBleService.getSystemService(Context.NOTIFICATION_SERVICE))
						.createNotificationChannel(new NotificationChannel(TAG, "蓝牙连接", NotificationManager.IMPORTANCE_LOW));
				builder.setChannelId(TAG);
			}
			// Notification id 1 stays fixed, so repeated calls post to the same notification.
			mBleService.startForeground(1, builder.build());
		}
	}
	
	/**
	 * The binder must be the BleService local binder, and passing mBleCallBack here is what routes
	 * all link events into this class. The service is limited to one connection with a 5000 ms
	 * connect timeout.
	 */
	public void initBleService(IBinder iBinder) {
		mBleService = ((BleService.LocalBinder)iBinder).getService(mBleCallBack);
		mBleService.initialize();
		mBleService.setDecode(false);
		mBleService.setMaxConnectedNumber(1);
		mBleService.setConnectTimeout(CONNECT_TIMEOUT);
		Log.e(TAG, "initBleService() - mBleService=" + mBleService);
	}

	/**
	 * 向characteristic写入数据
	 * @param characteristic
	 * @return
	 */
	public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
		// Writes whatever value and write type the caller set, without the encoding that
		// sendMessage applies.
		if (mGatt != null && characteristic != null) {
			return mGatt.writeCharacteristic(characteristic);
		}
		return false;
	}
	
	/**
	 * 设置characteristic的通知
	 * @param uuid
	 * @param enable
	 * @return
	 */
	public boolean setCharacteristicNotification(String uuid, boolean enable) {
		if (mGatt == null) {
			Log.e(TAG, "notify() -  mGatt == null");
			return false;
		}
		
		// Looks only in the primary service, so the uuid must be one of its characteristics.
		BluetoothGattService service = mGatt.getService(UUID.fromString(GATT_SERVICE_PRIMARY));
		if (service == null) {
			Log.e(TAG, "notify() - No service: 00001000-0000-1000-8000-00805f9b34fb");
			return false;
		}
		
		BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(uuid));
		if (characteristic == null) {
			Log.e(TAG, "notify() - No characteristic: " + uuid);
			return false;
		}
		
		return mBleService.setCharacteristicNotification(mGatt, characteristic, enable);
	}
	
	/**
	 * Returns only whether the read was issued; the value arrives later in onCharacteristicRead.
	 */
	public boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
		boolean result = false;
		if (mGatt != null 
				&& characteristic != null) {
			System.out.println("characteristic.getUuid() "+characteristic.getUuid());
			result = mGatt.readCharacteristic(characteristic);
					
		}
		return result;
	}
	
	/**
	 * 获取当前连接的BluetoothGatt
	 * @return
	 */
	public BluetoothGatt getBluetoothGatt() {
		return mGatt;
	}
	
	/**
	 * 获取当前正在连接的ADDRESS
	 * @return
	 */
	public String getCurrentAddress() {
		return mAddress;
	}

	/**
	 * Connects without auto-connect. True means the request was accepted; mGatt is filled in later
	 * by onConnected.
	 */
	public boolean connect(String address) {
		boolean connected = false;
		if (mBleService != null) {
			connected = mBleService.connect(address, false);
			Log.e(TAG, "connect() - " + address + " " + connected);
		}
		return connected;
	}
	
	public boolean connect(String address, boolean autoConnect) {
		boolean connected = false;
		if (mBleService != null) {
			Log.e(TAG, "connect() - " + address + ", autoConnect=" + autoConnect);
			connected = mBleService.connect(address, autoConnect);
		}
		return connected;
	}
	
	public void disconnect() {
		// Auto-connect is switched off for the address before the disconnect is requested. The
		// shared flag and the gatt reference are cleared immediately rather than waiting for
		// onDisconnected.
		if (mAddress != null && mBleService != null) {
			Log.e(TAG, "disconnect() - " + mAddress);
			mBleService.setAutoConnect(mAddress, false);
			mBleService.disconnect(mAddress);
			Parameter.isConnected = false;
			closeGatt();
		}
	}
	
	public int getConnectedState() {
		// A missing service or address reads as disconnected.
		int state = BluetoothProfile.STATE_DISCONNECTED;
		if (mBleService != null && mAddress != null) {
			state = mBleService.getConnectionState(mAddress);
		} else {
			Log.e(TAG, "mBleService=" + mBleService + ", mAddress=" + mAddress);
		}
		return state;
	}
	
	
	public boolean isConnected() {
		// Only STATE_CONNECTED counts, so a link that is still connecting reads as false.
		return getConnectedState() == BluetoothProfile.STATE_CONNECTED;
	}
	
	public BluetoothGatt getGatt() {
		return mGatt;
	}
	
	/**
	 * 创建定发送消息时间任务
	 * @param writeM
	 */
	public void send3Times(byte[] writeM) {
		// Each call gets its own Timer, so overlapping calls send interleaved bursts.
		Timer timer = new Timer();
		timer.schedule(new SendTask(writeM, timer), 50, 50);
	}
	
	/**
	 * 
	 * @param message
	 * @return
	 */
	public boolean sendMessage(byte[] message, boolean needEncrypt) {
		boolean result = false;
		try {
			// An empty or null payload and a missing link all return false before anything is
			// encoded.
			if (mGatt == null || message == null || message.length == 0 ) {
				Log.e(TAG, "sendMessage() - mGatt == null || message == null || message.length == 0");
				return result;
			}
			
			BluetoothGattService service = mGatt.getService(UUID.fromString(GATT_SERVICE_PRIMARY));
			if (service == null) {
				Log.e(TAG, "sendMessage() - No service: 00001000-0000-1000-8000-00805f9b34fb");
				return result;
			}
			
			BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(CHARACTERISTIC_WRITEABLE));
			if (characteristic == null) {
				Log.e(TAG, "sendMessage() - No characteristic: " + CHARACTERISTIC_WRITEABLE);
				return result;
			}
			
			// 消息总是加密发送, needEncrypt 不起作用
			message = mEncodeUtil.encodeMessage(message);
			// The characteristic holds the encoded bytes, which onCharacteristicWrite decodes
			// again for logging.
			characteristic.setValue(message);
			
			// 去掉了应答模式
			characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
			// True means only that the no-response write was queued; any exception above also
			// yields false.
			result = mGatt.writeCharacteristic(characteristic);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}

	
	/**
	 * Hands the raw data and the encryption choice to the library's own send path instead of
	 * sendMessage.
	 */
	public boolean send(String address, byte[] data, boolean needEncrypt) {
		if (mBleService != null) {
			return mBleService.send(address, data, needEncrypt);
		}
	 	return false;
	}
	
	private void refreshDevice(String address) {
		if (mBleService != null) {
			mBleService.refresh(address);
		}
	}
	
	/**
	 * Drops only the reference; the gatt-based methods return false until the next onConnected
	 * supplies a new one.
	 */
	private  void closeGatt() {
		if (mGatt != null) {
			mGatt = null;
		}
	}
	
	/**
	 * Uses the gatt passed in rather than mGatt.
	 */
	public boolean anotify(BluetoothGatt gatt) {
		boolean result = false;
		if (gatt == null) {
			Log.e(TAG, "notify gatt == null");
			return false;
		}
		
		BluetoothGattService service = gatt.getService(UUID.fromString(GATT_SERVICE_PRIMARY));
		if (service == null) {
			Log.e(TAG, "notify service == null");
			return false;
		}

		BluetoothGattCharacteristic inpc = service.getCharacteristic(UUID.fromString(CHARACTERISTIC_NOTIFY));
		result = gatt.setCharacteristicNotification(inpc, true);

		// This timer is not kept in mHeartbeatTimer, so a later ServicesDiscoveredTask does not
		// replace it; its task stops only once mBleService is null.
		new Timer().schedule(new ConnectedTask(),0,200);
		
		return result;
	}

	/**
	 * 读取固件版本
	 */
	private boolean readFirmwareRevision() {
		boolean result = false;
		
		if (mGatt == null) {
			Log.e(TAG, "readFwVersion() - mGatt == null");
			return result;
		}
		
		BluetoothGattService service = mGatt.getService(UUID.fromString(GATT_SERVICE_PRIMARY));
		if (service == null) {
			Log.e(TAG, "readFwVersion() - No service: 00001000-0000-1000-8000-00805f9b34fb");
			return result;
		}
		
		BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(FIRMWARE_REVISION));
		if (characteristic == null) {
			Log.e(TAG, "readFwVersion() - No characteristic: 00001000-0000-1000-8000-00805f9b34fb");
			return result;
		}
		
		return mGatt.readCharacteristic(characteristic);
	}//end readFirmwareRevision()
	
	/**
	 * Reads the feature characteristic from the second service; the value is delivered through
	 * onCharacteristicRead like the firmware read.
	 */
	boolean bottom(){
		boolean result=false;
		if (mGatt==null) {
			Log.e(TAG, "readFwVersion() - mGatt == null");
			return result;
		}
		BluetoothGattService service = mGatt.getService(UUID.fromString(GATT_SERVICE_PRIMARY1));
		if (service == null) {
			Log.e(TAG, "readFwVersion() - No service: 00001100-0000-1000-8000-00805f9b34fb");
			return result;
		}
		BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(BOTTOM_FEATURE));
		if (characteristic == null) {
			Log.e(TAG, "readFwVersion() - No characteristic: 00001101-0000-1000-8000-00805f9b34fb");
			return result;
		}
		return mGatt.readCharacteristic(characteristic);
	}
	
	/**
	 * 获取rssi
	 * @return
	 */
	public boolean getRssiVal(){
		// The RSSI result arrives in onReadRemoteRssi, which only passes it to the base class.
		if(mGatt==null){
			return false;
		}
		return mGatt.readRemoteRssi();
	}

	private class SendTask extends TimerTask {
		int i = 0;
		byte[] writeM;
		Timer timer;
		
		public SendTask(byte[] writeM, Timer timer) {
			this.writeM = writeM;
			this.timer = timer;
		}
		
		@Override
		public void run() {
			// i counts ticks, not successful sends. With a 50 ms delay and period, attempts happen
			// at 50, 100 and 150 ms even if some fail, and the timer is cancelled at 200 ms.
			if (i < 3  ) {
				if (sendMessage(writeM, true)) {
					Log.i(TAG, "3连发之第"+(i+1)+"发："+DataUtil.byteArrayToHex(writeM));
				}
			} else {
				timer.cancel();
			}
			i++;
		}
	}//end SendTask()
	
	/**
	 * 作业休息状态检测保持通讯心跳包
	 *
	 */
	private class ConnectedTask extends TimerTask {
		@Override
		public void run() {
				// This task is cancelled once mBleService is null, or with its timer when the next
				// link starts its heartbeat. Otherwise it keeps running every 200 ms.
				if(mBleService==null){
					Log.e(TAG, "onServicesDiscovered() - cancel send timer");
					cancel();
				}else if(Parameter.isConnected&&Parameter.isOperation){
					// An empty stored value counts the same as "true", so heartbeats run until the
					// preference is set to something else.
					String reaction = Parameter.getToShareStr(MyApp.getmContext(), "reaction");
					if("".equals(reaction)||"true".equals(reaction)){
						if(mMakeSureOnLine){
							// The heartbeat goes through sendMessage, so it is encoded and written
							// without response like any other message.
							sendMessage(SendMessage.reaction, true);
						}
					}
				}
		}//end run()
	}//end ConnectedTask
	
	private class ServicesDiscoveredTask extends TimerTask {
		int i = 0;
		Timer timer;

		ServicesDiscoveredTask(Timer timer) {
			this.timer = timer;
		}

		@Override
		public void run() {
			// Each case runs on one tick, 500 ms apart, starting 500 ms after discovery. Tick 0
			// (500 ms) enables notify, tick 1 (1000 ms) issues the reads and the state-12
			// broadcast, tick 2 (1500 ms) starts the heartbeat in place of the last link's, and
			// tick 3 cancels the timer. The order puts notification setup before the reads and the
			// heartbeat last.
			switch (i) {
			case 0:
				//notify
				setCharacteristicNotification(CHARACTERISTIC_NOTIFY, true);
				break;
			case 1:
				bottom();
				//read firmware
				readFirmwareRevision();
				Log.i(TAG, "onServicesDiscovered() - send broadcast");
				Parameter.sendBroadCast("com.tuner168.bodyguards.connect.STATE", 12, mContext);
				break;
			case 2:
				// Cancelling the previous heartbeat keeps only one running per link when services
				// are discovered again.
				if (mHeartbeatTimer != null) {
					mHeartbeatTimer.cancel();
				}
				mHeartbeatTimer = new Timer();
				mHeartbeatTimer.schedule(new ConnectedTask(),0,200);
				break;
			default:
				timer.cancel();
				break;
			}
			i++;
		}//end run()
	}//end ServicesDiscoveredTask
	
	
	/**
	 * The field initializer runs before the constructor body, so the callback exists when
	 * initBleService hands it over.
	 */
	private final BleCallBack mBleCallBack = new BleCallBack() {

		@Override
		public void onConnected(String address) {
			Log.i(TAG, "onConnected() - " + address);
			mAddress = address;
			mGatt = mBleService.getBluetoothGatt(address);
			// The state broadcast sends 1 here, 12 after the setup ticks, and 0 on error or
			// disconnect.
			Parameter.sendBroadCast("com.tuner168.bodyguards.connect.STATE", 1, mContext);
		}

		@Override
		public void onConnectTimeout(String address) {
			// A timeout only drops the gatt; it sends no broadcast and leaves
			// Parameter.isConnected unchanged.
			closeGatt();
		}

		@Override
		public void onConnectionError(String address, int status, int newStatus) {
			Log.w(TAG, "onConnectionError() - status = " + status);
			Parameter.isConnected = false;
			closeGatt();
			Parameter.sendBroadCast("com.tuner168.bodyguards.connect.STATE", 0, mContext);
			// The retry reads mAddress when it fires a second later and connects without
			// auto-connect. Every further error schedules another retry.
			if (mAddress != null) {
				new Timer().schedule(new TimerTask() {
					@Override
					public void run() {
						connect(mAddress);
					}
				}, 1000);
			}
		}

		@Override
		public void onDisconnected(String address) {
			Log.e(TAG, "onDisconnected() - " + address);
			// The service is asked to refresh this address before the gatt reference is dropped.
			refreshDevice(address);
			closeGatt();
			Parameter.isConnected = false;
			Parameter.sendBroadCast("com.tuner168.bodyguards.connect.STATE", 0, mContext);
		}
		
		@Override
		public void onServicesDiscovered(String address) {
			// Every discovery gets a fresh timer and task, so the tick counter restarts at 0.
			Timer timer = new Timer();
			timer.schedule(new ServicesDiscoveredTask(timer), 500,500);
		}

		@Override
		public void onCharacteristicWrite(String address,
				BluetoothGattCharacteristic characteristic, int Status) {
			String uuid = characteristic.getUuid().toString();
			// For "00001001-0000-1000-8000-00805f9b34fb", characters 4 to 8 give "1001", the short
			// id used in the logs.
			String uuid_16 = uuid.substring(4, 8);
			if (Status == BluetoothGatt.GATT_SUCCESS) {
				byte[] data = characteristic.getValue();
				byte[] data1 = data;
				if (uuid.equals(CHARACTERISTIC_WRITEABLE)) {
					// Only writes to the writable characteristic were encoded, so only they are
					// decoded; data1 keeps the raw bytes for comparison.
					data = mEncodeUtil.decodeMessage(data);
					if (data != null)
						Log.i(TAG, "onCharacteristicWrite() - " + "uuid:0x" + uuid_16+ " [" + DataUtil.byteArrayToHex(data) + "] "+ DataUtil.byteArrayToHex(data1));
				} else {
					Log.i(TAG, "onCharacteristicWrite() - " + "uuid:0x" + uuid_16 + " [" + DataUtil.byteArrayToHex(data) + "]");
				}
			} else {
				Log.e(TAG, "onCharacteristicWrite() - " + "uuid:0x" + uuid+ " status = " + Status);
			}
		}

		@Override
		public void onCharacteristicRead(String address,
				BluetoothGattCharacteristic characteristic, int Status) {
			String uuid = characteristic.getUuid().toString();
			if (Status == BluetoothGatt.GATT_SUCCESS) {
				Log.i(TAG, "uuid1: " + uuid);
				byte[] data1 = characteristic.getValue();
				// Empty or null values are logged nowhere and not broadcast.
				if (data1 != null && data1.length > 0) {
					Parameter.d(TAG, "Read<--", data1);
					Parameter.sendBroadCast2(address, "com.tuner168.bodyguards.ACTION_CHARACTERISTIC_READ",
							characteristic, mContext);
				}
			} else {
				Log.e(TAG, "onCharacteristicRead() - " + uuid + " status = " + Status);
			}
		}

		@Override
		public void onCharacteristicChanged(String address,
				BluetoothGattCharacteristic characteristic) {
			String uuid = characteristic.getUuid().toString();
			System.out.println("uuidStr  " + uuid);
			String hexStr = DataUtil.byteArrayToHex(characteristic.getValue());
			if (uuid.equals(CHARACTERISTIC_NOTIFY)) {
				byte[] data = characteristic.getValue();
				if (data != null && data.length > 0) {
					EncodeUtil encodeUtil=new EncodeUtil();
					// Notify data is decoded before broadcast, so receivers of the DATA action get
					// plain bytes.
					data = encodeUtil.decodeMessage(data);
					Parameter.d(TAG, uuid.substring(4, 8) + "<--1002", data);
					Parameter.sendBroadCast("com.tuner168.bodyguards.connect.DATA", data, mContext);
				}
			} else if (uuid.equals(CHARACTERISTIC_BATTERY_INFO)) {
				EncodeUtil encodeUtil = new EncodeUtil();
				byte[] data = encodeUtil.decodeMessage(characteristic.getValue());
				Parameter.d(TAG, "<--1004---", data);
				// The decoded bytes are only logged; the broadcast carries the characteristic
				// itself with its raw value.
				Parameter.sendBroadCast(Actions.DATA_AVAILABLE, characteristic , mContext);
			} else {
				Log.d(TAG, uuid + " <-- " + hexStr);
				// Other characteristics are rebroadcast undecoded, together with the device
				// address.
				Parameter.sendBroadCast2(address,
						"com.tuner168.bodyguards.ACTION_CHARACTERISTIC_CHANGED", characteristic,
						mContext);
			}
			
		}

		@Override
		public void onReadRemoteRssi(String address, int rssi, int status) {
			// Nothing beyond the base behaviour happens with the value requested by getRssiVal.
			super.onReadRemoteRssi(address, rssi, status);
		}
		
	};
}
