/*
 * Settings screen for a Bluetooth-connected vehicle controller: it restores each switch, slider
 * and picker from stored preferences and the saved user object, and on each user change saves the
 * new value locally and sends a command through mListener or the Bluetooth service. Background
 * work (shake detection, the PIN pairing poll, GPS distance for auto calibration and
 * controller-type replies) runs on Timer tasks, sensor or location callbacks and worker threads,
 * which post numbered messages to the handler so views change only on the UI thread. Shared fields
 * such as isShake, pin, isModifyCalibration, mNewVal and the static flags in Parameter tie these
 * paths together. On destroy the full set of stored settings is posted to the server.
 */
package norvonia.com.gps.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps2d.AMapUtils;
import com.amap.api.maps2d.model.LatLng;
import com.ble.api.DataUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.lang.reflect.Field;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import norvonia.bodyguardsaddgps.myapplication2.R;
import norvonia.bodyguardsaddgps.myapplication2.buletooth.activity.LoginMain;
import norvonia.bodyguardsaddgps.myapplication2.buletooth.app.MyApp;
import norvonia.bodyguardsaddgps.myapplication2.buletooth.constant.Actions;
import norvonia.bodyguardsaddgps.myapplication2.buletooth.interfaces.OnFragmentListener;
import norvonia.bodyguardsaddgps.myapplication2.buletooth.utils.HttpUtil;
import norvonia.bodyguardsaddgps.myapplication2.buletooth.utils.LoginUtils;
import norvonia.bodyguardsaddgps.myapplication2.buletooth.utils.Parameter;
import norvonia.bodyguardsaddgps.myapplication2.buletooth.utils.SendMessage;
import norvonia.bodyguardsaddgps.myapplication2.buletooth.utils.SharePerferenceUtils;
import norvonia.com.gps.utils.ToastUtil;
import norvonia.bodyguardsaddgps.myapplication2.buletooth.view.MyNumberPicker;
import norvonia.com.gps.utils.ClsUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own click handler, location listener and fragment listener; sendMessage below is
 * the outgoing path that sorts byte messages by length before they reach the Bluetooth service.
 */
public class BleSettingActivity extends norvonia.bodyguardsaddgps.myapplication2.buletooth.activity.BaseActivity
		implements OnFragmentListener, View.OnClickListener, AMapLocationListener {


	protected static final String TAG = "SettingActivity";

	private ImageView mLeft;
	private RelativeLayout mRelative;

	private TextView mTitle;//功能设置
	private TextView mTitleRight;
	private TextView mDesc;//设備昵稱
	private SensorManager sensorManager;//重力感應
	private Vibrator vibrator;//震动器

	/**
	 * Static, so its value is not tied to one instance. It gates whether a strong shake schedules
	 * ShakeTimerTask; that task clears it, and the SENSOR_SHAKE message sets it again about TIMING
	 * ms later.
	 */
	static boolean isShake = false;//震动true

	private ToggleButton shakeToggleButtonSetting;//摇一摇
	private RelativeLayout RelativeLayout1;// 隐藏
	private RelativeLayout RelativeLayout2;// 隐藏
	private ToggleButton powerToggleButtonSetting;// 按键解锁
	private ToggleButton mReactionToggleButton;//感应开关
	private SeekBar mSeekBar;//感应距离滑条
	private ToggleButton mMobileAlarmToggleButton;//手机报警
	private ToggleButton mSpeakTipsToggleButton;//语音提示
	private ToggleButton pin_ToggleButton_setting;//无APP模式
	private ToggleButton noChargeGoingToggleButton;//无电续航
	private ToggleButton noChargeBoostToggleButton;//无电助推
	private ToggleButton autoOffToggleButton;//熄火上锁
	private ToggleButton antiTheftToggleButton;//防盗设防
	private RadioButton mHardRadioButton;//硬启动
	private RadioButton mSoftRadioButton;//软启动
	private TextView mMaxSpeedTextView;//车速级别
	private TextView loginBackSetting;//退出登录
	private RadioGroup mSoftAndHardRadiogroup;//软硬件启动按钮
	private ImageButton mAutoCalibrationBtn;//电表校准按钮
	private SeekBar mCalibrationseekBar;//电表校准滑条
	private TextView mCalibrationTextView;//电表校准值
	private TextView mDistanceTextView;//感应距离值
	private TextView mDistanceTextView_Lock;//锁车位移的值
	private TextView mDistanceTextView_UnLock;//解锁位移的值
	private TextView pin_code;//pin码
	private TextView mMaxStartElectricityTextView;//启动电流值
	private SeekBar mSeekBar_lock;//锁车位移滑条
	private SeekBar mSeekBar_unlock;//解锁位移滑条
	private RelativeLayout distance_lock_relative;
	private RelativeLayout distanceTextView_unlock_relative;
	private RelativeLayout distanceTextView_lock_relative;
	private RelativeLayout distance_unlock_relative;
	private RelativeLayout distanceTextView_setting_relative;
	private RelativeLayout reactionToggleButton_setting_relative;
	private RelativeLayout distance_relative;
	private RelativeLayout relative1;
	private RelativeLayout relative2;
	private RelativeLayout relative3;
	private RelativeLayout relative4;
	private RelativeLayout relative5;
	private RelativeLayout relative6;
	private RelativeLayout relative7;
	private RelativeLayout relative8;//车速级别   numpick
	private RelativeLayout relative9;//启动电流值
	private RelativeLayout relative10;

	private TextView mAdd;//增加电表值
	private TextView mSubtract;//减少电表值
	private TextView mLoginbacksetting;//退出登录

	private final static int MODIFY = 1;
	/**
	 * Period of the shake timer in ms. ShakeTimerTask also sleeps TIMING - 20 before re-arming, so
	 * further shakes are ignored for roughly 3 s after one is handled.
	 */
	public static int TIMING = 3000;
	public float minValue = 26.0f;
	/**
	 * Mirrors the key-unlock switch; the switch handler writes the same state to this field, to
	 * SharePerferenceUtils "isBat", to the user object and to the "power" string.
	 */
	public static boolean isBat = false;
	Timer mTimer;
	private Timer mAlarmTimer;
	private int count = 0;
	/**
	 * Holds the picked value in real units (100, 80, 85 and so on), not the wheel index; 0 means
	 * the user has not scrolled the picker yet.
	 */
	private int mNewVal = 0; // numpick 选中的新值
	//所有的activitys
	private static ArrayList<Activity> activitys = new ArrayList<Activity>();

	private SettingBroadcastReceiver mBroadcastReceiver;

	private String versionf;
	/**
	 * Handler message codes. The handler also uses SETPING (3), CONNECTSTATE (4), SENSOR_SHAKE
	 * (10) and the literal 12, so new codes must not reuse these numbers.
	 */
	private static final int VERSION_YUN = 11;
	private static final int VERSION_PU = 121;
	/** 校准自动启动定位 */
	private LocationManagerProxy mLocationManagerProxy;
	/**
	 * Metres summed by setDistance across GPS fixes since the screen was created; autoCalibration
	 * and setDistance both stop calibration once it reaches 1000.
	 */
	private double mDistance = 0;
	/**
	 * The previous fix. The first fix only seeds it, so distance starts counting from the second
	 * fix.
	 */
	private LatLng mLastLatLng = null;
	/**
	 * Set by the calibration bar's touch listener. It is cleared when a drag ends, by Add and
	 * Reduce, and on a "disConnected" message; while it is set the touch listener returns false so
	 * the SeekBar handles the drag itself.
	 */
	private boolean isModifyCalibration = false;
	boolean aa;
	String temp;

	boolean numberruan = true;

	boolean nmberying = true;

	private static final int SETPING = 3;
	private static final int CONNECTSTATE = 4;
	private ProgressDialog progDialog = null;
	private static final int SENSOR_SHAKE = 10;
	private String pin;

	/**
	 * Both are read from the "loginInfo" preferences in onCreate and are empty strings when
	 * nothing is stored. Server requests include them, and VEHICLE_ID is also passed to
	 * getRemoteDevice as the vehicle's Bluetooth address.
	 */
	private String MEMBER_ID, VEHICLE_ID;

	/**
	 * Run counter for GetPinStateTask; it is set back to 1 each time a new poll is scheduled.
	 */
	int pinPollCount = 1;

	/** 是否显示对话框 */
	private boolean isShowDialog = false;

	/**添加电机校准滑动条点击事件*/
	View.OnTouchListener onTouchListener = new View.OnTouchListener() {

		// Registered only on the calibration SeekBar. Returning true consumes the touch so the bar
		// does not move, and returning false lets it drag. When connected, the first touch sets
		// isModifyCalibration, so this touch and later ones return false until onStopTrackingTouch
		// clears the flag. When not connected it also returns false straight away.
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean result = true;

			switch (v.getId()) {
		
			case R.id.seekBar2:
				if(Parameter.isConnected){
					if (isModifyCalibration == false) {
						mCalibrationseekBar.setEnabled(false);
					}
					if (isModifyCalibration == false && isShowDialog == false) {


							isShowDialog = true;
							isModifyCalibration = true;
							isShowDialog = false;

							mCalibrationseekBar.setEnabled(true);
						}
				}else{
					return false;
				}
			}
			// Any touch that arrives while a calibration edit is in progress is passed through to
			// the SeekBar.
			if (isModifyCalibration) {
				result = false;
			}

			return result;
		}
	};

	/**公共监听事件*/
	SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

		// Acts only when a drag ends, so each drag saves and sends one value rather than one per
		// progress step.
		@Override
		public void onStopTrackingTouch(final SeekBar seekBar) {

			switch (seekBar.getId()) {
			case R.id.seekBar:
				String string = Parameter.getToShareStr(BleSettingActivity.this,
						"reaction");
				// With reaction switched off (stored "false" or empty), the bar snaps back to 0
				// and nothing is saved or sent.
				if ("false".equals(string) || "".equals(string)) {
					showToast(R.string.reaction_closed);
					mSeekBar.setProgress(0);

					return;
				}
				Parameter.savaToSharedInt(BleSettingActivity.this, "seekBar",
						seekBar.getProgress());

				// Runs on a worker thread because of the sleeps. If connected and the shared
				// isStopSend flag is clear, it takes the flag and waits START_SLEEP before
				// sending, then waits STOP_SLEEP and clears the flag; the other senders in this
				// class check the same flag.
				new Thread() {

					@Override
					public void run() {
						if (Parameter.isConnected && !Parameter.isStopSend) {//如果蓝牙连接成功&没有停止发送
							Parameter.isStopSend = true;
							SystemClock.sleep(Parameter.START_SLEEP);
						} 
						if (mListener != null) 
							mListener.sendMessage(SendMessage
									.openReaction(seekBar.getProgress()));
						SystemClock.sleep(Parameter.STOP_SLEEP);
						Parameter.isStopSend = false;

					};
				}.start();

				break;
			case R.id.seekBar2:

				String tire = Parameter.getToShareStr(BleSettingActivity.this, "tire");
				// Tire size and voltage come from stored strings whose first two characters must
				// be digits: the defaults "16寸" and "60V" give 16 and 60. A shorter or non-numeric
				// prefix makes substring or parseInt throw.
				if (tire == null || "".equals(tire)) {
					tire = "16寸";
				}
				int tireSize2 = Integer.parseInt(tire.substring(0, 2));

				String energy = Parameter.getToShareStr(BleSettingActivity.this,
						"carVoltage");
				if (energy == null || "".equals(energy)) {
					energy = "60V";
				}
				int energy2 = Integer.parseInt(energy.substring(0, 2));

				int calibration = seekBar.getProgress();
				// The bar runs 0 to 22. Positions 0 to 20 stand for themselves in tenths, while 21
				// and 22 jump to 30 and 40. Example: releasing at 22 saves and sends 40, which
				// onProgressChanged shows as 4.0.
				switch (calibration) {
				case 21:
					calibration = 30;
					break;
				case 22:
					calibration = 40;
					break;
				}
				Parameter.savaToSharedInt(BleSettingActivity.this, "calibrationseekBar",
						calibration);
				Log.e(TAG, "calibration：" + calibration);

				if (mListener != null) {
					mListener.sendMessage(SendMessage.tireAndEnergy(tireSize2,
							energy2, calibration));
				}

				// Clearing both flags means the next touch on the bar starts a new edit.
				isModifyCalibration = false;
				isShowDialog = false;

				break;

			// The lock and unlock displacement bars are only saved here; no command is sent for
			// them.
			case R.id.seekBar_lock:
				Parameter.savaToSharedInt(BleSettingActivity.this, "seekBar_lock",
						seekBar.getProgress());
				break;

			case R.id.seekBar_unlock:
				Parameter.savaToSharedInt(BleSettingActivity.this,
						"seekBar_unlock", seekBar.getProgress());
				break;
			
			}

		}
		@Override///开始触摸
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		// Updates the readouts live while dragging. For the calibration bar it applies the same
		// 21→30 and 22→40 mapping and shows tenths, so progress 15 reads "1.5".
		@Override///触摸后改变值
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			switch (seekBar.getId()) {
			case R.id.seekBar:
				mDistanceTextView.setText(progress + "");
				break;

			case R.id.seekBar_lock:

				mDistanceTextView_Lock.setText(progress + "");

				break;
			case R.id.seekBar_unlock:

				mDistanceTextView_UnLock.setText(progress + "");
				
				break;
			case R.id.seekBar2:

				switch (progress) {
				case -1:
					progress = 10;
					break;
				case 21:
					progress = 30;
					break;
				case 22:
					progress = 40;
					break;

				}
				Log.e(TAG, "seekBar2---progress:  " + progress+"");
				mCalibrationTextView.setText(progress / 10.0 + "");

				break;
			
			}
		}

	};

	/**添加公共监听器*/
	CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

		// setChecked calls made from code also fire this listener, so a programmatic change here
		// can send a command just as a user tap does.
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			switch (buttonView.getId()) {
			case R.id.shake_ToggleButton_setting:
				isShake = isChecked;
				if (isChecked) {
					openShake();
				} else {
					closeShake();
				}
				// The shake state is stored as "true" or an empty string rather than "false"; init
				// compares it against "true", and responseSetParams maps "" to SHAKE 0.
				MyApp.getSaveUser().setIsShake((isShake == true ? "true" : ""));
				LoginUtils.setUser(BleSettingActivity.this, MyApp.getSaveUser());
				break;
			case R.id.reactionToggleButton_setting:

				// Saved as the string "true" or "false"; every reader also treats an empty string
				// as off.
				Parameter.savaToSharedStr(BleSettingActivity.this, "reaction",
						isChecked + "");
				if (isChecked) {
					// Restores the last stored distance level before sending, so openReaction
					// receives that saved level rather than 0. setProgress fires onProgressChanged
					// but not onStopTrackingTouch, so nothing is sent twice.
					final int currentProgress = Parameter.getToShareInt(
							BleSettingActivity.this, "seekBar");
					mSeekBar.setProgress(currentProgress);
					new Thread() {
						@Override
						public void run() {
							if (mListener != null) {
								if (Parameter.isConnected
										&& !Parameter.isStopSend) {
									Parameter.isStopSend = true;
									SystemClock
											.sleep(Parameter.START_SLEEP);
								}

								mListener.sendMessage(SendMessage
										.openReaction(mSeekBar.getProgress()));
								SystemClock.sleep(Parameter.STOP_SLEEP);
								Parameter.isStopSend = false;
							}
						};
					}.start();
				} else {
					// Only resets the display to 0. The stored "seekBar" level is kept so that
					// switching reaction back on restores it.
					mSeekBar.setProgress(0);
					new Thread() {
						@Override
						public void run() {
							if (mListener != null) {
								if (Parameter.isConnected
										&& !Parameter.isStopSend) {
									Parameter.isStopSend = true;
									SystemClock
											.sleep(Parameter.START_SLEEP);
								}
								mListener.sendMessage(SendMessage
										.closeReaction);
								SystemClock.sleep(Parameter.STOP_SLEEP);
								Parameter.isStopSend = false;
							}
						};
					}.start();
				}

				break;

			case R.id.mobileAlarmToggleButton_setting:
				// The alarm commands are sent as ASCII text: "stopAlarm" is 9 bytes and
				// "startAlarm" is 10 bytes.
				Parameter.savaToSharedStr(BleSettingActivity.this,
						"mobileAlarm", isChecked + "");
					new Thread() {
						@Override
						public void run() {
							if (mListener != null) {
								if (isChecked) {
									mListener.sendMessage("startAlarm".getBytes());
								} else {
									mListener.sendMessage("stopAlarm".getBytes());
								}
							}
							Parameter.isStopSend = false;
						};
					}.start();
					break;
			case R.id.speakTipsToggleButton_setting:
				Parameter.savaToSharedStr(BleSettingActivity.this,
						"speakTips", isChecked + "");

				break;
			/**无APP模式*/
			case R.id.pin_ToggleButton_setting:
				// Works only while connected. Otherwise the toggle is put back to the stored "PIN"
				// flag and a toast is shown; the stored value matches the current state, so the
				// re-fired listener ends the same way.
				if(Parameter.isConnected){
					if (isChecked) {
						// Pairing chain: PIN_OPEN, then the code after 200 ms, then
						// GetPinStateTask every 200 ms posts SETPING, whose GetConnectStateTask
						// posts CONNECTSTATE once the link is back, and that case shows, saves and
						// copies the code.
						showProgressDialog();
						mListener.sendMessage(SendMessage.PIN_OPEN);
						// 六位随机配对码
						pin = String.valueOf(new SecureRandom().nextInt(900000) + 100000);

						// A worker thread keeps the 200 ms gap between PIN_OPEN and the code off
						// the UI thread.
						Thread thread = new Thread(){
							public void run() {
								super.run();

								try {
									sleep(200);
									mListener
											.sendMessage(SendMessage.PINByte(pin));
									pinPollCount = 1;
									// Each switch-on creates a new Timer; the poll task cancels
									// itself when it succeeds or gives up.
									Timer timer = new Timer();
									TimerTask get_pin_state = new GetPinStateTask();
									timer.schedule(get_pin_state,0,200);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						};
						thread.start();

					} else {
						// Switching off clears the shown code and sends PIN_CLOSE; the stored
						// "PIN" flag is left as it is here.
						pin_code.setText("");
						mListener.sendMessage(SendMessage.PIN_CLOSE);
					}
				}else{
					String PIN = Parameter.getToShareStr(BleSettingActivity.this,
							"PIN");
					pin_ToggleButton_setting.setChecked(Boolean
							.parseBoolean(PIN));
					ToastUtil
							.show(BleSettingActivity.this, "未连接蓝牙");
				}
				break;
			/**按键解锁*/
			case R.id.power_ToggleButton_setting:
				// init restores this switch from the user object's value ("true" or an empty
				// string), not from the "power" preference.
				isBat = isChecked;
				SharePerferenceUtils.getIns().putBoolean("isBat", isBat);
				MyApp.getSaveUser().setIsBat((isBat == true ? "true" : ""));
				Parameter.savaToSharedStr(BleSettingActivity.this, "power",
						isChecked + "");
				LoginUtils.setUser(BleSettingActivity.this, MyApp.getSaveUser());
				break;
			}
		}
	};

	/**
	 * Each run vibrates for 200 ms and clears isShake so further shakes are ignored. It then posts
	 * 12 so the handler sends unlock, sleeps TIMING - 20 ms and posts SENSOR_SHAKE, which re-arms
	 * isShake and cancels this timer, so one shake normally yields one unlock.
	 */
	private class ShakeTimerTask extends TimerTask {

		@Override
		public void run() {
			vibrator.vibrate(200);
			isShake = false;
			handler.sendEmptyMessage(12);

			SystemClock.sleep(TIMING - 20);
			handler.sendEmptyMessage(SENSOR_SHAKE);

		}
	}

	/**添加传感器监听器*/
	private SensorEventListener sensorEventListener = new SensorEventListener() {

		@Override
		public void onSensorChanged(SensorEvent event) {
			float[] values = event.values;
			float x = values[0];
			float y = values[1];
			float z = values[2];
			// At rest gravity alone gives about 9.8 m/s², so 20 needs a deliberate shake; x = 12,
			// y = 12, z = 10 gives sqrt(388) ≈ 19.7, which is still below the threshold.
			float value = (float) Math.sqrt(x * x + z * z + y * y);
			//三轴加速度合值超过20.0 m/s^2 时视为摇一摇
			if (value > 20.0f) {
				if (isShake) {
					// Any earlier timer is cancelled first, so only one ShakeTimerTask schedule
					// runs at a time.
					initializeTimer();
					mTimer = new Timer();
					count = 0;
					mTimer.schedule(new ShakeTimerTask(),
							10, TIMING);
				}

			}
		}
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}
	};

	/**
	 * Created on the UI thread as a field of the activity, so handleMessage runs there. Timer
	 * tasks, sensor callbacks and worker threads post to it whenever views or dialogs must change.
	 */
	Handler handler = new Handler() {
		@Override///定时处理handler事件
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case VERSION_YUN:
				// A cloud anti-theft controller shows the five extra rows, and a plain controller
				// hides them.
				relative10.setVisibility(View.VISIBLE);
				relative4.setVisibility(View.VISIBLE);
				relative6.setVisibility(View.VISIBLE);
				relative7.setVisibility(View.VISIBLE);
				relative8.setVisibility(View.VISIBLE);
				ToastUtil.show(BleSettingActivity.this, "云防盗控制器");
				break;
			case VERSION_PU:
				ToastUtil.show(BleSettingActivity.this, "普通控制器");
				relative10.setVisibility(View.GONE);
				relative4.setVisibility(View.GONE);
				relative6.setVisibility(View.GONE);
				relative7.setVisibility(View.GONE);
				relative8.setVisibility(View.GONE);
				break;
			// Posted by GetPinStateTask. The case removes the existing bond, then polls the
			// connection every second, starting after one second, until GetConnectStateTask posts
			// CONNECTSTATE.
			case SETPING:
				// getRemoteDevice requires VEHICLE_ID to be a well-formed Bluetooth address and
				// throws otherwise; the exception handling below covers only the bond call.
				BluetoothDevice device = MyApp.getBluetoothAdapter()
						.getRemoteDevice(VEHICLE_ID);
				try {
					ClsUtils.removeBond(device.getClass(), device);
				} catch (Exception e) {
					e.printStackTrace();
				}
				/**获取bluetooth连接状态*/
				Timer timer = new Timer();
				TimerTask get_state = new GetConnectStateTask();
				timer.schedule(get_state, 1000, 1000);
				break;
			/**震动处理*/
			case SENSOR_SHAKE:
				isShake = true;
				initializeTimer();
				break;
			case CONNECTSTATE:
				// Sends the code to the server, shows it, closes the spinner and copies it to the
				// clipboard; "simple text" is only the clip label.
				geteditPing(pin);
				pin_code.setText(pin);
				dismissProgressDialog();
				ClipboardManager cmb = (ClipboardManager) BleSettingActivity.this
						.getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clip = ClipData.newPlainText("simple text", pin);

				cmb.setPrimaryClip(clip);
			
				// The pairing dialog appears only if the link is still up. Its confirm button
				// stores the code as "pin_code" and requests a bond only when the device is not
				// bonded at all.
				if (Parameter.isConnected) {
					AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
					builder.setTitle("温馨提示");
					builder.setMessage("本功能可以实现无APP感应解锁，配置完成后请去系统蓝牙设置看是否配对成功，配对成功在已配对栏会出现“Demo Ride”设备，并处于连接状态，感应距离等级设置可调节感应距离。如失败请先关闭此APP然后使用该配对码在系统蓝牙配对。");
					builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String PIN = Parameter.getToShareStr(BleSettingActivity.this,
									"PIN");
							Parameter.savaToSharedStr(BleSettingActivity.this,
									"pin_code", pin);
							BluetoothDevice device = MyApp.getBluetoothAdapter()
									.getRemoteDevice(VEHICLE_ID);
							try {
								if (device.getBondState() == BluetoothDevice.BOND_NONE) {
									ClsUtils.createBond(device.getClass(), device);
								} else if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
					builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					});
					builder.show();

				}

				
				break;
			// Posted by ShakeTimerTask. The unlock command goes out on a worker thread, which
			// waits START_SLEEP first when it takes the isStopSend flag.
			case 12:
				new Thread(){
					public void run() {
						if(mListener!=null){
                            if (Parameter.isConnected
                                    && !Parameter.isStopSend) {
                                Parameter.isStopSend = true;
                                try {
                                    Thread.sleep(Parameter.START_SLEEP);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
							mListener.sendMessage(SendMessage.unlock);
						}
					};
				}.start();
				break;
			}
		};
	};

	/**
	 * Order matters: views are looked up first, then setSpf and init restore state and attach
	 * listeners, then "refresh" reloads the calibration readout and getgetPing asks the server for
	 * the stored pairing code.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// FLAG_TRANSLUCENT_STATUS exists from API 19, so older versions keep the default status
		// bar.
		if (Build.VERSION.SDK_INT >= 19) {  
			  
		    Window window = getWindow();  
		  
		    window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);  
		  
		}

		setContentView(R.layout.activity_setting);
		// getFilter supplies only ACTION_SCREEN_ON; the REFRESH_SETTING receiver is registered
		// separately with LocalBroadcastManager in init.
		registerReceiver(mBroadcastReceiver, getFilter());///注册广播接收器
		SharedPreferences preferences = getSharedPreferences("loginInfo", MODE_PRIVATE);// 登录信息

		// Empty strings are stored when the user logs out, so these fields are empty when nobody
		// is logged in.
		MEMBER_ID = preferences.getString("memberId", "");
		VEHICLE_ID = preferences.getString("VEHICLE_ID", "");
		mTitle = (TextView) findViewById(com.sunday.common.R.id.title);
		RelativeLayout1 = (RelativeLayout) findViewById(R.id.RelativeLayout1);
//		隐藏
		RelativeLayout1.setVisibility(View.GONE);
		RelativeLayout2 = (RelativeLayout) findViewById(R.id.RelativeLayout2);
//		隐藏
		RelativeLayout2.setVisibility(View.GONE);
		mTitleRight = (TextView) findViewById(R.id.title_right);
		shakeToggleButtonSetting = (ToggleButton) findViewById(R.id.shake_ToggleButton_setting);//摇一摇
		mRelative = (RelativeLayout) findViewById(R.id.relative);
		mRelative.setOnClickListener(this);
		powerToggleButtonSetting = (ToggleButton) findViewById(R.id.power_ToggleButton_setting);//按键解锁
		mReactionToggleButton = (ToggleButton) findViewById(R.id.reactionToggleButton_setting);//感应开关
		mSeekBar = (SeekBar) findViewById(R.id.seekBar);//感应距离滑条
		mMobileAlarmToggleButton = (ToggleButton) findViewById(R.id.mobileAlarmToggleButton_setting);//手机报警
		mSpeakTipsToggleButton = (ToggleButton) findViewById(R.id.speakTipsToggleButton_setting);//语音提示
		noChargeGoingToggleButton = (ToggleButton) findViewById(R.id.no_charge_goingToggleButton_setting);//无电续航
		noChargeBoostToggleButton = (ToggleButton) findViewById(R.id.no_charge_boostToggleButton_setting);//无电助推
		autoOffToggleButton = (ToggleButton) findViewById(R.id.autooffToggleButton_setting);//熄火上锁
		antiTheftToggleButton = (ToggleButton) findViewById(R.id.anti_theft_ToggleButton_setting);//防盗设防
		mDistanceTextView = (TextView) findViewById(R.id.distanceTextView_setting);//感应距离值显示
		mHardRadioButton = (RadioButton) findViewById(R.id.hard_start_rdbtn);//硬启动
		mDistanceTextView_Lock = (TextView) findViewById(R.id.distanceTextView_lock);//锁车位移读值
		mDistanceTextView_UnLock = (TextView) findViewById(R.id.distanceTextView_unlock);//解锁位移读值
		mSoftAndHardRadiogroup = (RadioGroup) findViewById(R.id.softandhard_RadioGroup);//软硬启动切换
		mSoftRadioButton = (RadioButton) findViewById(R.id.soft_start_rdbtn);//软启动
		mMaxSpeedTextView = (TextView) findViewById(R.id.max_speedTextView);//车速级别设置
		mLoginbacksetting=(TextView)findViewById(R.id.login_back_setting);
		// The logout row is hidden, although its click listener is still attached below.
		mLoginbacksetting.setVisibility(View.GONE);
		mAutoCalibrationBtn = (ImageButton) findViewById(R.id.calibration_btn_setting);//电表校准
		mCalibrationseekBar = (SeekBar) findViewById(R.id.seekBar2);//电表校准滑动条
		mCalibrationTextView = (TextView) findViewById(R.id.calibrationTextView_setting);//电表校准读值
		mLoginbacksetting.setOnClickListener(this);//登出功能的点击监听事件,调用onClick具体实现方法
		mAdd = (TextView) findViewById(android.support.design.R.id.add);//电机校准点击增加
		mAdd.setOnClickListener(this);
		mSubtract = (TextView) findViewById(R.id.subtract);//电机校准点击减少
		mSubtract.setOnClickListener(this);
		pin_code = (TextView) findViewById(R.id.pin_code);//配对码
		
		mMaxStartElectricityTextView = (TextView) findViewById(R.id.max_start_electricityTextView);//启动电流调节
		mSeekBar_lock = (SeekBar) findViewById(R.id.seekBar_lock);
		mSeekBar_unlock = (SeekBar) findViewById(R.id.seekBar_unlock);
		
		mTitle.setVisibility(View.VISIBLE);
		mTitle.setText("功能设置");
		mDesc = (TextView) findViewById(R.id.desc);
		mLeft = (ImageView) findViewById(R.id.title_left);
		mLeft.setOnClickListener(this);

		distance_lock_relative = (RelativeLayout) findViewById(R.id.distance_lock_relative);
		distanceTextView_unlock_relative = (RelativeLayout) findViewById(R.id.distanceTextView_unlock_relative);
		distanceTextView_lock_relative = (RelativeLayout) findViewById(R.id.distanceTextView_lock_relative);
		distance_unlock_relative = (RelativeLayout) findViewById(R.id.distance_unlock_relative);
		distanceTextView_setting_relative = (RelativeLayout) findViewById(R.id.distanceTextView_setting_relative);
		reactionToggleButton_setting_relative = (RelativeLayout) findViewById(R.id.reactionToggleButton_setting_relative);
		distance_relative = (RelativeLayout) findViewById(R.id.distance_relative);

		versionf = SharePerferenceUtils.getIns().getString("versionf", "");
		relative1 = (RelativeLayout) findViewById(R.id.relative1);
		relative2 = (RelativeLayout) findViewById(R.id.relative2);
		relative3 = (RelativeLayout) findViewById(R.id.relative3);
		relative4 = (RelativeLayout) findViewById(R.id.relative4);
		relative6 = (RelativeLayout) findViewById(R.id.relative6);
		relative7 = (RelativeLayout) findViewById(R.id.relative7);
		relative8 = (RelativeLayout) findViewById(R.id.relative8);
		relative9 = (RelativeLayout) findViewById(R.id.relative9);
		relative10 = (RelativeLayout) findViewById(R.id.relative10);
		
		// Tapping these rows opens the number picker: relative8 for the speed level and relative9
		// for the start current.
		relative8.setOnClickListener(this);
		relative9.setOnClickListener(this);

		cannelConnect = (Button) findViewById(R.id.cannelConnect);
		cannelConnect.setOnClickListener(this);
		sensorManager = (SensorManager) this
				.getSystemService(Context.SENSOR_SERVICE);
		// Used only by ShakeTimerTask for the 200 ms buzz.
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		setSpf();
		init();
		// The "refresh" text makes recvData call setCalibration, so the calibration readout
		// reflects the stored value.
		onMainListener.recvData("refresh".getBytes());
		getgetPing();
	}

	private void init() {
		// getIsShake must return a non-null string; "true" registers the accelerometer listener
		// right away.
		isShake = MyApp.getSaveUser().getIsShake().equals("true");
		if(isShake){
			openShake();
		}
		setToggleButton2(MyApp.getSaveUser().getIsShake(),
				shakeToggleButtonSetting);
		// Each listener is attached after its toggle's initial setChecked, so restoring state does
		// not send commands again.
		shakeToggleButtonSetting
				.setOnCheckedChangeListener(onCheckedChangeListener);
		String string = Parameter.getToShareStr(this, "reaction");
		// Only the exact string "true" turns reaction on; an empty or missing value leaves it off.
		if (string.equals("true")) {
			mReactionToggleButton.setChecked(true);
		} else {
			mReactionToggleButton.setChecked(false);
		}
		mReactionToggleButton
				.setOnCheckedChangeListener(onCheckedChangeListener);
		
		mSeekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);
		mSeekBar_lock.setOnSeekBarChangeListener(onSeekBarChangeListener);
		mSeekBar_unlock.setOnSeekBarChangeListener(onSeekBarChangeListener);


		setToggleButton2(MyApp.getSaveUser().getIsBat(), powerToggleButtonSetting);
		powerToggleButtonSetting.setOnCheckedChangeListener(onCheckedChangeListener);


		String mobileAlarm = Parameter.getToShareStr(this, "mobileAlarm");
		// setToggleButton1 treats an empty value as off (mobile alarm, PIN), whereas
		// setToggleButton below treats it as on, so on a fresh install voice tips start switched
		// on.
		setToggleButton1(mobileAlarm, mMobileAlarmToggleButton);
		mMobileAlarmToggleButton
				.setOnCheckedChangeListener(onCheckedChangeListener);

		String speakTips = Parameter.getToShareStr(this, "speakTips");
		setToggleButton(speakTips, mSpeakTipsToggleButton);
		pin_ToggleButton_setting = (ToggleButton) findViewById(R.id.pin_ToggleButton_setting);
		String PIN = Parameter.getToShareStr(this, "PIN");
		setToggleButton1(PIN, pin_ToggleButton_setting);
		pin_ToggleButton_setting
				.setOnCheckedChangeListener(onCheckedChangeListener);
		mSpeakTipsToggleButton
				.setOnCheckedChangeListener(onCheckedChangeListener);
		// These controls use click listeners rather than change listeners. A ToggleButton has
		// already flipped when onClick runs, so isChecked gives the new state, and setChecked
		// calls made by refreshSettingState send nothing.
		autoOffToggleButton.setOnClickListener(this);
		mHardRadioButton.setOnClickListener(this);
		mSoftRadioButton.setOnClickListener(this);
		noChargeGoingToggleButton.setOnClickListener(this);
		mMaxSpeedTextView.setOnClickListener(this);
		mMaxStartElectricityTextView.setOnClickListener(this);
		antiTheftToggleButton.setOnClickListener(this);

		noChargeBoostToggleButton.setOnClickListener(this);
		mAutoCalibrationBtn.setOnClickListener(this);//电机校准，自动识别功能
		mCalibrationseekBar.setOnTouchListener(onTouchListener);//电机校准
		mCalibrationseekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);//电机校准
		IntentFilter filter = new IntentFilter();
		filter.addAction(Actions.REFRESH_SETTING);
		mBroadcastReceiver = new SettingBroadcastReceiver();//实例化广播
		// Registered only for local broadcasts of REFRESH_SETTING and unregistered in onDestroy.
		LocalBroadcastManager.getInstance(this).registerReceiver(
				mBroadcastReceiver, filter);///注册广播方法

		// These run after all listeners are attached. Their setProgress calls fire
		// onProgressChanged (text only), and refreshSettingState's setChecked calls go to
		// click-only controls, so nothing is sent.
		setReaction();
		setMaxSpeedAndMaxElectricity();
		refreshSettingState();

		setCalibrationseekBar();

	}

	@Override///收到字节的数据
	public void receSrcData(final byte[] srcData) {
		new Thread() {
			@Override
			public void run() {
				if (Arrays.equals(srcData, new byte[]{-58, 1, 4})) {
					Log.i("SettingActivity", " 普通控制器");
					Message msg = handler.obtainMessage(VERSION_PU);
					msg.sendToTarget();
					SharePerferenceUtils.getIns().putString("VERSION",
							"普通控制器");
				} else if (Arrays.equals(srcData, new byte[]{-58, 1, 5})) {
					Log.i("SettingActivity", " 云防盗控制器");
					SharePerferenceUtils.getIns().putString("VERSION",
							"云防盗控制器");
					Message msg = handler.obtainMessage(VERSION_YUN);
					msg.sendToTarget();
				}
			}
		}.start();
	}

	private void setCalibration() {
				// Called from recvData on "refresh". A stored -1 becomes 10 and is shown as "1.0";
				// other values are shown as tenths, so a stored 30 reads "3.0".
				int progress = Parameter.getToShareInt(mContext, "calibrationseekBar");
				switch (progress) {
				case -1:
					progress = 10;
					break;

				default:
					break;
				}
				mCalibrationseekBar.setProgress(progress);


				mCalibrationTextView.setText(progress / 10.0 + "");
	}
	/** 设置电机校准值 */
	private void setCalibrationseekBar() {
		// A maximum of 22 gives 23 positions; onProgressChanged turns the top two into 3.0 and
		// 4.0.
		mCalibrationseekBar.setMax(22);
		int currentProgress = Parameter.getToShareInt(BleSettingActivity.this,
				"calibrationseekBar");
		
		
		// A stored -1 becomes 10, so the readout starts at "1.0".
		switch (currentProgress) {

		case -1:
			currentProgress = 10;
			break;

		
		}

		mCalibrationseekBar.setProgress(currentProgress);

		mCalibrationTextView.setText(currentProgress / 10.0 + "");

	}

	@Override///获取回来的信息
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case MODIFY:
			// From the nickname editor; only result code 1 carries "modifyname".
			if (requestCode == MODIFY && resultCode == 1) {
				// The nickname editor is launched from the "relative" row with the current name,
				// and its result replaces mDesc.
				String name = data.getStringExtra("modifyname");//获取修改后的昵称
				mDesc.setText(name);
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void recvData(byte[] data) {
		super.recvData(data);
		// The bytes are decoded with the platform charset and compared against the text commands
		// "refresh" and "disConnected".
		String refresh = new String(data);//刷新
		if ("refresh".equals(refresh)) {
			setCalibration();
		}
		if ("disConnected".equals(refresh)) {
			// A disconnect ends any calibration edit in progress, so after reconnecting the next
			// touch on the bar starts a fresh one.
			isShowDialog = false;
			isModifyCalibration = false;
		}

	}

	/** 设置TogleButton状态 *布尔逻辑真、假 */
	private void setToggleButton(String value, ToggleButton mTogleButton) {
		// Unlike setToggleButton1, an empty value counts as on here.
		if ("true".equals(value) || "".equals(value)) {
			mTogleButton.setChecked(true);
		} else {
			mTogleButton.setChecked(false);
		}
	}

	/** 设置TogleButton状态 */
	private void setToggleButton1(String value, ToggleButton mTogleButton) {
		// Only the exact string "true" checks the toggle; null, "" and "false" all uncheck it.
		if ("true".equals(value)) {
			mTogleButton.setChecked(true);
		} else {
			mTogleButton.setChecked(false);
		}
	}

	/**开启摇一摇监听*/
	public void openShake() {
		// Samples the default accelerometer at the UI rate; the null check covers a missing sensor
		// service.
		if (sensorManager != null) {
			sensorManager.registerListener(sensorEventListener,
					sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_UI);
		}
	}

	/**关闭摇一摇监听*/
	public void closeShake() {
		if (sensorManager != null) {
			sensorManager.unregisterListener(sensorEventListener);
		}
	}

	/**取消计时器*/
	private void initializeTimer() {
		// Timer.cancel drops future runs but lets a run in progress finish. SENSOR_SHAKE arrives
		// only after ShakeTimerTask's run has ended, so cancelling here is clean.
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}

	private Button cannelConnect;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case android.support.design.R.id.add:
			Add();
			break;
		case R.id.title_left:
			finish();
			break;
		case R.id.cannelConnect:
			// Confirming sets the Parameter connection flags to a user-initiated disconnect,
			// clears the stored "address" and disconnects the Bluetooth service.
			AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
			builder1.setTitle("温馨提示");
			builder1.setMessage("是否去掉配对。");
			builder1.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					});
			builder1.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							Parameter.isInitiativeNotConnected = true;
							Parameter.isAutoConnected = false;
							Parameter.isClickConnect = false;
							Parameter.isBackgroundRun = true;
							Parameter.isAutoConnected = false;
							Parameter.isConnected = false;
							Parameter.savaToSharedStr(BleSettingActivity.this, "address", "");
							MyApp.getmBluetoothService().disconnect();
						}
					});
			builder1.show();

			break;
		case R.id.relative:
			Intent intent = new Intent(this,
					norvonia.bodyguardsaddgps.myapplication2.buletooth.activity.ModifynameActivity.class);
			intent.putExtra("name", mDesc.getText().toString());
			startActivityForResult(intent, MODIFY);
			break;
		case R.id.calibration_btn_setting:
			autoCalibration();
			break;
		case R.id.subtract:
			Reduce();
			break;
		case R.id.autooffToggleButton_setting:
			autoOff();
			break;
		case R.id.anti_theft_ToggleButton_setting:
			// Anti-theft can change only while connected. Otherwise a non-cancellable dialog
			// appears, and its button flips the toggle back, undoing the state change the click
			// already made.
			if(Parameter.isConnected){
				antiTheft();
			}else{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("温馨提示");
				builder.setMessage("未连接情况下禁止此操作");
				builder.setPositiveButton("知道了",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								if (antiTheftToggleButton.isChecked()) {
									antiTheftToggleButton.setChecked(false);
								} else {
									antiTheftToggleButton.setChecked(true);
								}

							}
						});
				builder.setCancelable(false);
				builder.show();
			}

			break;
		case R.id.hard_start_rdbtn:
			nmberying = false;
			hardStart();
			break;
		case R.id.soft_start_rdbtn:
			softStart();
			break;
		case R.id.no_charge_goingToggleButton_setting:
			noChargeGoing();

			break;
		case R.id.no_charge_boostToggleButton_setting:
			if(Parameter.isConnected){
				// Re-enables the toggle in case an earlier offline tap disabled it.
				noChargeBoostToggleButton.setEnabled(true);
				noChargeBoost();
			}else {
				// The tap is undone; the toggle is enabled again once the link is up ("operation").
				noChargeBoostToggleButton.setChecked(!noChargeBoostToggleButton.isChecked());
				noChargeBoostToggleButton.setEnabled(false);
				ToastUtil.show(mContext, "未连接的情况无法下执行此操作");

			}
			break;
		case R.id.relative8:
			// 1 opens the speed-level picker and 2 the start-current picker.
			showNumberPicker(1);
			break;
		case R.id.relative9:
			showNumberPicker(2);
			break;
		case R.id.login_back_setting:
			AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
			builder2.setTitle(getResources().getString(R.string.tips));
			builder2.setMessage(getResources().getString(R.string.is_exit));
			builder2.setPositiveButton(
					getResources().getString(R.string.confirm),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Logout clears the login preferences, runs the same disconnect steps
							// as unpairing, then opens LoginMain with NEW_TASK and CLEAR_TASK so
							// no earlier screen stays in the back stack.
							SharedPreferences preferences = getSharedPreferences(
									"loginInfo", MODE_PRIVATE);
							SharedPreferences.Editor editor = preferences.edit();
							editor.putString("memberId", "");// 会员ID
							editor.putString("VEHICLE_ID", "");// 车辆ID
							editor.putString("VEHICLE_IDTest", "");
							editor.putString("UserSetting", "0");
							editor.commit();

							Parameter.isInitiativeNotConnected = true;
							Parameter.isAutoConnected = false;
							Parameter.isClickConnect = false;
							Parameter.isBackgroundRun = true;
							Parameter.isAutoConnected = false;
							Parameter.isConnected = false;
							Parameter.savaToSharedStr(BleSettingActivity.this, "address", "");
							MyApp.getmBluetoothService().disconnect();
							Intent intent = new Intent(BleSettingActivity.this,
									LoginMain.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
									| Intent.FLAG_ACTIVITY_CLEAR_TASK);
							startActivity(intent);
							finish();
						}
					});
			builder2.setNegativeButton(
					getResources().getString(R.string.cancel), null);
			builder2.show();
			break;
		
		}
	}

	/**添加电表值*/
	private void Add() {

		// Works from the stored calibration value rather than the bar, applies the same -1, 21 and
		// 22 mapping, then adds one. Example: a stored -1 becomes 10, then 11, and is sent as 11
		// and shown as 1.1.
		String tire = Parameter.getToShareStr(this, "tire");//轮胎大小
		if (tire == null || "".equals(tire)) {
			tire = "16寸";
		}
		int tireSize2 = Integer.parseInt(tire.substring(0, 2));
		String energy = Parameter.getToShareStr(this, "carVoltage");//电压大小
		if (energy == null || "".equals(energy)) {
			energy = "60V";
		}
		int energy2 = Integer.parseInt(energy.substring(0, 2));
		int calibration = Parameter.getToShareInt(mContext, "calibrationseekBar");//校准值
		switch (calibration) {
		case -1:
			calibration = 10;
			break;
		case 21:
			calibration = 30;
			break;
		case 22:
			calibration = 40;
			break;

		}
		++calibration;

		if (calibration <= 40) {
			mCalibrationseekBar.setProgress(calibration);
			mCalibrationseekBar.setSecondaryProgress(calibration);
		}

		isModifyCalibration = false;
		isShowDialog = false;

		// After the increment, 41 is neither shown, sent nor saved, so 40 stays the highest stored
		// value. Example: stored 15 becomes 16, sent as 16 and shown as 1.6.
		if(calibration == 41){
			
		}else{
			if (mListener != null) {
				mListener.sendMessage(SendMessage.tireAndEnergy(tireSize2, energy2,
						calibration));
			}

			mCalibrationTextView.setText(calibration / 10.0 + "");
			
			// The toast shows the raw value in tenths (16), while the readout shows 1.6.
			ToastUtil.show(mContext,""+calibration);
			Parameter.savaToSharedInt(this, "calibrationseekBar", calibration);
		}
	}

	/**减少电表值*/
	private void Reduce() {

		// Mirrors Add with a decrement. Example: a stored 22 is read as 40, becomes 39, and is
		// sent, saved and shown as 3.9.
		String tire = Parameter.getToShareStr(this, "tire");//轮胎大小
		if (tire == null || "".equals(tire)) {
			tire = "16寸";
		}
		int tireSize2 = Integer.parseInt(tire.substring(0, 2));
		String energy = Parameter.getToShareStr(this, "carVoltage");//电压大小
		if (energy == null || "".equals(energy)) {
			energy = "60V";
		}
		int energy2 = Integer.parseInt(energy.substring(0, 2));
		int calibration = Parameter.getToShareInt(mContext, "calibrationseekBar");//校准值

		switch (calibration) {
		case -1:
			calibration = 10;
			break;
		case 21:
			calibration = 30;
			break;
		case 22:
			calibration = 40;
			break;

		}
		--calibration;

		if (calibration >= 0) {
			mCalibrationseekBar.setProgress(calibration);
			mCalibrationseekBar.setSecondaryProgress(calibration);
		}

		isModifyCalibration = false;
		isShowDialog = false;

			// After the decrement, -1 is neither shown, sent nor saved, so 0 stays the lowest stored
			// value. Example: stored 10 becomes 9, sent as 9 and shown as 0.9.
			if(calibration == -1){
				
			}else{
				if (mListener != null) {
					mListener.sendMessage(SendMessage.tireAndEnergy(tireSize2, energy2,
							calibration));
				}

				mCalibrationTextView.setText(calibration / 10.0 + "");
				ToastUtil.show(mContext,""+calibration);
				Parameter.savaToSharedInt(this, "calibrationseekBar", calibration);
				
				
			}
	}

	/** 自动校准 */
	private void autoCalibration() {
		// Sends the start command, then asks for location fixes at most every 5 ms and 15 m, with
		// GPS allowed. The fixes arrive in onLocationChanged(AMapLocation).
		MyApp.getmBluetoothService().sendMessage(
				SendMessage.autoCalibration(true), true);

		mLocationManagerProxy = LocationManagerProxy.getInstance(this);
		mLocationManagerProxy.requestLocationData("lbs", 5 /* 更新最小时间，毫秒 */, 15 /* 更新最小距离,米 */, this /* 定位监听者 */);
		mLocationManagerProxy.setGpsEnable(true /* GPS定位是否可用 */);
		
		// Checked here for a later tap and in setDistance as each fix adds up: at 1000 m or more
		// it sends autoCalibration(false) and stops location updates.
		if (mDistance >=1000) {
			MyApp.getmBluetoothService().sendMessage(
					SendMessage.autoCalibration(false), true);
			stopLocation();
		}
	}

	/** 停止定位 */
	public void stopLocation() {
		// The null check lets onDestroy call this even when calibration never started. Clearing
		// the field makes the next autoCalibration fetch a new proxy instance.
		if (mLocationManagerProxy != null) {
			mLocationManagerProxy.removeUpdates(this);
			mLocationManagerProxy.destory();
		}
		mLocationManagerProxy = null;
	}

	void getSpf() {

		// Called from onPause and onDestroy; setSpf reads the same "text" key back in onCreate.
		SharePerferenceUtils.getIns().putString("text", mDesc.getText().toString());
		SharePerferenceUtils.getIns().putString("address",
				Parameter.getToShareStr(MyApp.getmContext(), "address"));
	}

	void setSpf() {
		// The nickname is replaced only when a non-empty one is stored, so otherwise the layout's
		// default text stays.
		if(SharePerferenceUtils.getIns().getString("text", "")!=null&&!SharePerferenceUtils.getIns().getString("text", "").equals("")){
			mDesc.setText(SharePerferenceUtils.getIns().getString("text", ""));
		}
	}

	/**
	 * 显示选取数字的对话框 （车速级别  numpick 、启动电流值）
	 * 1表示车速级别、2表示启动电流值
	 */
	private void showNumberPicker(final int choice) {
		// Cleared on each open, so a value picked in an earlier dialog that was closed without
		// confirming is not used.
		mNewVal = 0;

		final AlertDialog builder = new AlertDialog.Builder(this).create();
		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.dialog_numberpicker, null);
		final MyNumberPicker myNumberPicker = (MyNumberPicker) view.findViewById(R.id.numberpicker);
		Button button = (Button) view.findViewById(R.id.confirmButton_dialog_numpicker);
		TextView titleTextView = (TextView) view.findViewById(R.id.title_dialog_numpicker);

		setNumberPickerDividerColor(myNumberPicker);
		final String[] percents;
		int temp_value = 0;
		int where = 0;
		// The stored speed 100, 80, 60 or 40 becomes wheel index 0 to 3, and the start current
		// 100, 85 or 75 becomes 0 to 2; any other stored value leaves the wheel at index 0.
		if (choice == 1) {
			titleTextView.setText(R.string.max_speed);
			percents = getResources().getStringArray(R.array.max_speed_items);
			temp_value = Parameter.getToShareInt(this, "maxSpeed", 100);
			switch (temp_value) {
			case 100:
				where = 0;
				break;
			case 80:
				where = 1;
				break;
			case 60:
				where = 2;
				break;
			case 40:
				where = 3;
				break;
			default:
				break;
			}
		} else {
			titleTextView.setText(R.string.max_start_electricity);
			percents = getResources().getStringArray(R.array.max_start_electricity_items);
			temp_value = Parameter.getToShareInt(this, "maxStartElectricity", 100);
			switch (temp_value) {
			case 100:
				where = 0;
				break;
			case 85:
				where = 1;
				break;
			case 75:
				where = 2;
				break;
			default:
				break;
			}
		}
		// Blocking descendant focus stops the picker's text field from taking focus and opening
		// the keyboard, so values can only be scrolled.
		myNumberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		// 显示数字
		myNumberPicker.setDisplayedValues(percents);
		// 设置最小值
		myNumberPicker.setMinValue(0);
		// 设置最大值
		myNumberPicker.setMaxValue(percents.length - 1);
		// The wheel value is an index into percents, and the displayed string is the matching
		// array entry.
		myNumberPicker.setValue(where);

		// Turns the wheel index back into units. The listener fires only when the wheel actually
		// changes, so an untouched picker leaves mNewVal at 0.
		myNumberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				if (choice == 1) {
					switch (newVal) {
					case 0:
						mNewVal = 100;
						break;
					case 1:
						mNewVal = 80;
						break;
					case 2:
						mNewVal = 60;
						break;
					case 3:
						mNewVal = 40;
						break;
					default:
						break;
					}
				} else {
					switch (newVal) {
					case 0:
						mNewVal = 100;
						break;
					case 1:
						mNewVal = 85;
						break;
					case 2:
						mNewVal = 75;
						break;
					default:
						break;
					}
				}
			}
		});

		final int initialValue = temp_value;

		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// All current settings are read again, so updateSettings receives the full set
				// with only the edited value replaced. Its third argument is three one-character
				// flags in the order boost, going, mode; for example, speed 60 with current 85 and
				// flags "1", "1", "0" becomes updateSettings(60, 85, "110").
				int maxSpeed = Parameter.getToShareInt(BleSettingActivity.this, "maxSpeed", 100);
				int maxStartElectricity = Parameter.getToShareInt(BleSettingActivity.this, "maxStartElectricity", 100);
				String boost = Parameter.getToShareStr(BleSettingActivity.this, "noChargeBoost", "1");
				String life = Parameter.getToShareStr(BleSettingActivity.this, "noChargeGoing", "1");
				String mode = Parameter.getToShareStr(BleSettingActivity.this, "rideMode", "1");
				if (mNewVal == 0) {           // 未选择新值时沿用原值
					mNewVal = initialValue;
				}

				if (choice == 1) {
					Parameter.savaToSharedInt(BleSettingActivity.this, "maxSpeed", mNewVal);// 共享首选项设置
					SharePerferenceUtils.getIns().putInt("speed", mNewVal);
					// The label comes from the wheel's current index, so it names the same level
					// as mNewVal.
					mMaxSpeedTextView.setText(myNumberPicker.getDisplayedValues()[myNumberPicker.getValue()]);
					sendMsg(SendMessage.updateSettings(mNewVal, maxStartElectricity, boost + life + mode));
					// mNewVal is a field shared by both pickers. It is reset when a picker opens and
					// after saving, so one dialog's choice, even a cancelled one, does not carry into
					// the next.
					mNewVal = 0;
				} else {
					Parameter.savaToSharedInt(BleSettingActivity.this, "maxStartElectricity", mNewVal);
					mMaxStartElectricityTextView.setText(myNumberPicker.getDisplayedValues()[myNumberPicker.getValue()]);
					sendMsg(SendMessage.updateSettings(maxSpeed, mNewVal, boost + life + mode));
					mNewVal = 0;
				}

				builder.dismiss();

			}
		});
		builder.setView(view);
		builder.show();

	}
	/**
	 * 设置车速、电流级别分割线颜色
	 */
	private void setNumberPickerDividerColor(NumberPicker numberPicker) {
		// Uses reflection on NumberPicker's private fields to restyle the selection divider. The
		// loop stops at whichever of the two field names it meets first, so it sets only one of
		// them; if neither name exists, the picker keeps its default look.
		Field[] pickerFields = NumberPicker.class.getDeclaredFields();
		for (Field picker_field : pickerFields) {
			if (picker_field.getName().equals("mSelectionDivider")) {
				picker_field.setAccessible(true);
				try {
					picker_field.set(numberPicker, new ColorDrawable(getResources().getColor(R.color.gainsboro)));
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (Resources.NotFoundException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
				break;
			} else if (picker_field.getName().equals("mSelectionDividerHeight")) {
				picker_field.setAccessible(true);
				try {
					picker_field.set(numberPicker, 0.5);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		}
	}

	/**
	 * 无电助推/支持
	 */
	private void noChargeBoost() {
		// The stored flag is inverted: checked saves "0". Example: checked, with the going flag
		// "1" and mode "0", sends "010". refreshSettingState and responseSetParams read the flag
		// with the same inversion.
		int maxSpeed = Parameter.getToShareInt(BleSettingActivity.this, "maxSpeed", 100);
		int maxStartElectricity = Parameter.getToShareInt(BleSettingActivity.this, "maxStartElectricity", 100);
		String life = Parameter.getToShareStr(BleSettingActivity.this, "noChargeGoing", "1");
		String mode = Parameter.getToShareStr(BleSettingActivity.this, "rideMode", "1");

		if (noChargeBoostToggleButton.isChecked()) {
			Parameter.savaToSharedStr(this, "noChargeBoost", "0");
			sendMsg(SendMessage.updateSettings(maxSpeed, maxStartElectricity, "0" + life + mode));
		} else {
			Parameter.savaToSharedStr(this, "noChargeBoost", "1");
			sendMsg(SendMessage.updateSettings(maxSpeed, maxStartElectricity, "1" + life + mode));
		}
	}

	/**
	 * 无电续航与关闭
	 */
	private void noChargeGoing() {
		// Same inverted scheme for the middle flag: checked saves "0", and the flag string keeps
		// boost first and mode last.
		int maxSpeed = Parameter.getToShareInt(BleSettingActivity.this, "maxSpeed", 100);
		int maxStartElectricity = Parameter.getToShareInt(BleSettingActivity.this, "maxStartElectricity", 100);
		String boost = Parameter.getToShareStr(BleSettingActivity.this, "noChargeBoost", "1");
		String mode = Parameter.getToShareStr(BleSettingActivity.this, "rideMode", "1");

		if (noChargeGoingToggleButton.isChecked()) {
			Parameter.savaToSharedStr(this, "noChargeGoing", "0");
			sendMsg(SendMessage.updateSettings(maxSpeed, maxStartElectricity, boost + "0" + mode));
		} else {
			Parameter.savaToSharedStr(this, "noChargeGoing", "1");
			sendMsg(SendMessage.updateSettings(maxSpeed, maxStartElectricity, boost + "1" + mode));
		}
	}

	/**
	 * 软启动
	 */
	private void softStart() {
		// Mode "0" is soft start and "1" is hard start. Reads default to "1", so hard start is
		// selected until soft is chosen.
		int maxSpeed = Parameter.getToShareInt(BleSettingActivity.this, "maxSpeed", 100);
		int maxStartElectricity = Parameter.getToShareInt(BleSettingActivity.this, "maxStartElectricity", 100);
		String boost = Parameter.getToShareStr(BleSettingActivity.this, "noChargeBoost", "1");
		String life = Parameter.getToShareStr(BleSettingActivity.this, "noChargeGoing", "1");
		Parameter.savaToSharedStr(this, "rideMode", "0");

		sendMsg(SendMessage.updateSettings(maxSpeed, maxStartElectricity, boost + life + "0"));

	}

	/**
	 * 硬启动
	 */
	private void hardStart() {
		int maxSpeed = Parameter.getToShareInt(BleSettingActivity.this, "maxSpeed", 100);
		int maxStartElectricity = Parameter.getToShareInt(BleSettingActivity.this, "maxStartElectricity", 100);
		String boost = Parameter.getToShareStr(BleSettingActivity.this, "noChargeBoost", "1");
		String life = Parameter.getToShareStr(BleSettingActivity.this, "noChargeGoing", "1");
		Parameter.savaToSharedStr(this, "rideMode", "1");

		sendMsg(SendMessage.updateSettings(maxSpeed, maxStartElectricity, boost + life + "1"));
	}

	/**
	 * 停留
	 * @param i
	 */
	private void keepWhile(int i) {
		try {
			Thread.sleep(i);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 熄火上锁
	 */
	private void autoOff() {
		// Unlike boost and going, this flag is not inverted: checked saves "1". The command goes
		// straight to the Bluetooth service instead of through sendMsg.
		if (autoOffToggleButton.isChecked()) {
			Parameter.savaToSharedStr(BleSettingActivity.this, "autoOff", "1");
			MyApp.getmBluetoothService().sendMessage(SendMessage.outageLock(true), true);

		} else {
			Parameter.savaToSharedStr(BleSettingActivity.this, "autoOff", "0");
			MyApp.getmBluetoothService().sendMessage(SendMessage.outageLock(false), true);

		}

	}

	/**
	 * 获取GPS信息
	 */
	@Override
	public void onLocationChanged(AMapLocation aLocation) {
		// Only fixes with error code 0 take part in the distance; any other code is just logged.
		int errorCode = aLocation.getAMapException().getErrorCode();
		if (errorCode == 0) {
				LatLng latLng = new LatLng(aLocation.getLatitude(), aLocation.getLongitude());
				if (mLastLatLng == null) {
					mLastLatLng = latLng;
				}else {
					setDistance(latLng);
				}
		} else {
			Log.e(TAG, "\ufffd\ufffd\u03bb\ufffd\ufffd\ufffd\udb4e\udf34\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd" + errorCode);
		}
	}
	/** 位移距离 */
	private void setDistance(LatLng latLng){
		// Adds the straight-line distance in metres between consecutive fixes. Example: fixes 400
		// m apart reach 400, 800 and 1200, and calibration stops on the fix that reaches 1200.
		double distanceBetween = AMapUtils.calculateLineDistance(mLastLatLng, latLng);
		mDistance +=distanceBetween;
		mLastLatLng = latLng;
		if (mDistance >= 1000) {
			MyApp.getmBluetoothService().sendMessage(
					SendMessage.autoCalibration(false), true);
			stopLocation();
		}
		}
	/**
	 * These platform location callbacks are left empty; only AMapLocation fixes are handled.
	 */
	@Override
	public void onLocationChanged(Location location) {
		
	}
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}
	@Override
	public void onProviderEnabled(String provider) {
		
	}
	@Override
	public void onProviderDisabled(String provider) {
		
	}
	/**
	 * 设置TogleButton状态
	 */
	private void setToggleButton2(String value, ToggleButton mTogleButton) {
		// Behaves the same as setToggleButton1: only the exact "true" checks the toggle.
		if ("true".equals(value)) {
			mTogleButton.setChecked(true);
		} else {
			mTogleButton.setChecked(false);
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Saves the nickname and address each time the screen goes to the background, not only
		// when it is destroyed.
		getSpf();
	}
	@Override
	public void onDestroy() {
		// The settings are posted first; the request runs asynchronously and its failure toast
		// uses the application context. After that the shake and location listeners stop and the
		// local receiver is unregistered.
		postData();
		getSpf();
		closeShake();//关闭摇一摇
		stopLocation();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				mBroadcastReceiver);//取消注册
		super.onDestroy();
	}

	class SettingBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Rereads the stored flags into the controls; they use click listeners, so this sends
			// no commands.
			if (intent.getAction().equals(Actions.REFRESH_SETTING)) {

				refreshSettingState();
				
					Log.e(TAG, "onReceive111");
			}

		}
	}

	private IntentFilter getFilter() {
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction(Intent.ACTION_SCREEN_ON);
		return mFilter;
	}

	/** 刷新某些数据 */
	public void refreshSettingState() {
		// Only the listed values turn a control on: "0" for boost, going and anti-theft, and "1"
		// for auto-off. An empty or any other value turns it off. RadioGroup.check does not call
		// the radio buttons' click listeners, so no start-mode command is sent.
		if (Parameter.getToShareStr(this, "noChargeBoost").equals("0")) {
			noChargeBoostToggleButton.setChecked(true);
		} else {
			noChargeBoostToggleButton.setChecked(false);
		}
		if (Parameter.getToShareStr(this, "noChargeGoing").equals("0")) {
			noChargeGoingToggleButton.setChecked(true);
		} else {
			noChargeGoingToggleButton.setChecked(false);
		}
		if (Parameter.getToShareStr(this, "autoOff").equals("1")) {
			autoOffToggleButton.setChecked(true);
		} else {
			autoOffToggleButton.setChecked(false);
		}
		if (Parameter.getToShareStr(this, "antiTheft").equals("0")) {
			antiTheftToggleButton.setChecked(true);
			System.out.println("防盗本地化1:"
					+ Parameter.getToShareStr(this, "antiTheft"));
		} else {
			antiTheftToggleButton.setChecked(false);
			System.out.println("防盗本地化2:"
					+ Parameter.getToShareStr(this, "antiTheft"));
		}
		if (Parameter.getToShareStr(this, "rideMode", "1").equals("0")) {
			mSoftAndHardRadiogroup.check(R.id.soft_start_rdbtn);
		} else {
			mSoftAndHardRadiogroup.check(R.id.hard_start_rdbtn);
		}
		
		
		setMaxSpeedAndMaxElectricity();

	}

	/**
	 * 设置车速级别/启动电流值
	 */
	private void setMaxSpeedAndMaxElectricity() {

		// If the stored speed is not one of the four levels, the copy kept by the picker under
		// "speed" is tried next, and then the label falls back to "超车", the 100 level.
		int maxSpeed = Parameter.getToShareInt(this, "maxSpeed");
		if (maxSpeed == 100) {
			mMaxSpeedTextView.setText("超车");
		} else if (maxSpeed == 80) {
			mMaxSpeedTextView.setText("经济");
		} else if (maxSpeed == 60) {
			mMaxSpeedTextView.setText("长跑");
		} else if (maxSpeed == 40) {
			mMaxSpeedTextView.setText("国标");

		}else {
			int	speed = SharePerferenceUtils.getIns().getInt("speed", 0);
			if (speed == 100) {
				mMaxSpeedTextView.setText("超车");
			} else if (speed == 80) {
				mMaxSpeedTextView.setText("经济");
			} else if (speed== 60) {
				mMaxSpeedTextView.setText("长跑");
			} else if (speed == 40) {
				mMaxSpeedTextView.setText("国标");
				
			} else {
				mMaxSpeedTextView.setText("超车");
			}
			System.out.println("关掉防盗器："+speed);
		}
		int maxStartElectricity = Parameter.getToShareInt(this,
				"maxStartElectricity", 100);
		// Start current 100, 85 and 75 map to the three labels; any other value shows the 85
		// label.
		if (maxStartElectricity == 100) {
			mMaxStartElectricityTextView.setText("山区");
		} else if (maxStartElectricity == 85) {
			mMaxStartElectricityTextView.setText("丘陵");
		} else if (maxStartElectricity == 75) {
			mMaxStartElectricityTextView.setText("平原");

		} else {
			mMaxStartElectricityTextView.setText("丘陵");
		}
		
		
	}
	
	/** 防盗状态、防盗开关 */
	private void antiTheft() {
		String temp = SharePerferenceUtils.getIns().getString("temp", "");
		// Checked stores "0" and sends the arm command, also remembering which start-mode radio is
		// checked; unchecked stores "1" and sends the disarm command.
		if (antiTheftToggleButton.isChecked()) {
			Parameter.savaToSharedStr(BleSettingActivity.this, "antiTheft", "0");

			sendMsg(SendMessage.Antithefton());
			SharePerferenceUtils.getIns().putBoolean("HardRadioButton",
					mHardRadioButton.isChecked());
			SharePerferenceUtils.getIns().putBoolean("mSoftRadioButton",
					mSoftRadioButton.isChecked());
			System.out.println("防盗开：0");
		} else {

			sendMsg(SendMessage.Antitheftoff());
			System.out.println("防盗关：1");
			Parameter.savaToSharedStr(BleSettingActivity.this, "antiTheft", "1");
		}
	}

	/**
	 * 通过蓝牙服务发送数据
	 * 
	 * @param msg
	 *            要发送的数据
	 */
	private void sendMsg(byte[] msg) {
		// Every call goes to the Bluetooth service with true as the second argument; the hex dump
		// is logged only when it reports success.
		boolean isSuccess = MyApp.getmBluetoothService()
				.sendMessage(msg, true);
		if (isSuccess) {
			Log.i(TAG,
					"sendMsg() - "
							+ DataUtil.byteArrayToHex(msg));
		}
	}

	/**
	 * 按消息长度处理发送给蓝牙服务的消息
	 */
	@Override
	public void sendMessage(byte[] msg) {

		// Outgoing messages are sorted by byte length: 17 is an address string
		// ("AA:BB:CC:DD:EE:FF" has 17 characters) to connect to, 12 is "disconnected", 9 covers
		// "operation" and "stopAlarm", 10 (for example "startAlarm") is dropped, and any other
		// length goes to the device unchanged. A raw command of length 9, 10, 12 or 17 is
		// therefore handled here and not sent as bytes.
		if (MyApp.getmBluetoothService() == null) {
			return;
		}
		// Decoded before the switch so the text cases can compare strings; a raw binary command is
		// decoded too but only used in its own case.
		final String info = new String(msg);
		switch (msg.length) {
		case 17:////传mac地址
			if (MyApp.getBluetoothAdapter().isEnabled()) {
				//开始连接
				new Thread() {
					public void run() {
						// connect runs on a worker thread, and only if the Bluetooth adapter is
						// switched on.
						MyApp.getmBluetoothService().connect(info);
					};
				}.start();
			}
			break;
		case 12://发送断开蓝牙连接
			new Thread() {
				@Override
				public void run() {
					if ("disconnected".equals(info)) {
						MyApp.getmBluetoothService().disconnect();
					}
				}
			}.start();
			break;
		case 9:
			// "operation" is acted on only while connected. It resets the Parameter connection
			// flags to an established, in-use link and sends the current reaction state to the
			// device.
			if ("operation".equals(info) && Parameter.isConnected) {//连接成功准备发送数据

				Parameter.isOperation = true;
				noChargeBoostToggleButton.setEnabled(true);
				Parameter.isAutoConnected = false;
				Parameter.isClickConnect = false;
				Parameter.isBackgroundRun = false;
				Parameter.isInitiativeNotConnected = false;
				
				// The reaction command is sent five times, 50 ms apart. A stored level of -1
				// becomes 4, so with a stored 3 openReaction(3) goes out five times over about 250
				// ms.
				final String string = Parameter.getToShareStr(this, "reaction");
				if ("true".equals(string)) {//感应解锁
					int currentProgress = Parameter.getToShareInt(
							this, "seekBar");
					if (currentProgress == -1) {
						currentProgress = 4;
					}
					final int progress = currentProgress;
					new Thread() {
						@Override
						public void run() {
							for (int i = 0; i < 5; i++) {
								MyApp.getmBluetoothService().sendMessage(
										SendMessage.openReaction(progress), true);
								SystemClock.sleep(50);
							}
						}
					}.start();
				} else {
						new Thread() {
							@Override
							public void run() {
								for (int i = 0; i < 5; i++) {
									MyApp.getmBluetoothService().sendMessage(
											SendMessage.closeReaction, true);
									SystemClock.sleep(50);
								}
							}
						}.start();
					}

				}
			
			if ("landscape".equals(info)) {
			}
			// Cancels the alarm timer when one is running; with none running, "stopAlarm" is not
			// forwarded here.
			if ("stopAlarm".equals(info) && mAlarmTimer != null) {
				mAlarmTimer.cancel();
				mAlarmTimer = null;
			}

			break;
		case 10:
			break;
		default:
			boolean isSuccess = MyApp.getmBluetoothService().sendMessage(
					msg, true);
			if (isSuccess) {
				Log.i(TAG, "send success");
			}


		}
	}

	/**
	 * 设置是否感应解锁
	 */
	private void setReaction() {
		// Ranges: distance 0 to 6, lock and unlock 0 to 20. An unset distance becomes 2 and is
		// saved; unset lock and unlock values become 10 but are not saved. With reaction off the
		// bar shows 0 while the stored level is kept.
		int currentProgress_basic = Parameter.getToShareInt(
				BleSettingActivity.this, "seekBar");
		String string = Parameter.getToShareStr(this, "reaction");
		
		
		int currentProgress_lock = Parameter.getToShareInt(
				BleSettingActivity.this, "seekBar_lock");
		int currentProgress_unlock = Parameter.getToShareInt(
				BleSettingActivity.this, "seekBar_unlock");
		
		mSeekBar.setMax(6);
		mSeekBar_lock.setMax(20);
		mSeekBar_unlock.setMax(20);
			if (currentProgress_basic == -1) {//感应距离滑条初始值
				currentProgress_basic = 2;
				Parameter.savaToSharedInt(BleSettingActivity.this, "seekBar", 2);//共享首选项参数
			}
			
			
	
			if ("false".equals(string) || "".equals(string)) {
				mSeekBar.setProgress(0);
				mDistanceTextView.setText("0");
			} else {
				mSeekBar.setProgress(currentProgress_basic);
				mDistanceTextView.setText(currentProgress_basic + "");
			}

		if(currentProgress_lock==-1){
			currentProgress_lock = 10;
		}
		
		if(currentProgress_unlock==-1){
			currentProgress_unlock = 10;
		}
		
		mSeekBar_lock.setProgress(currentProgress_lock);
		mDistanceTextView_Lock.setText(currentProgress_lock + "");
		
		mSeekBar_unlock.setProgress(currentProgress_unlock);
		mDistanceTextView_UnLock.setText(currentProgress_unlock + "");
		

	}
	
	/** 需要ID车辆信息，后台交互参数 */
	private RequestParams responseSetParams() {
		// Turns the stored settings into form fields. Most switches map "true" to "1" and "false"
		// or "" to "0"; voice tips treat "" as "1". A value outside the expected set leaves its
		// field out.
		RequestParams params = new RequestParams();//请求对象
		params.put("MEMBER_ID", MEMBER_ID);// 请求参数
		params.put("SYSTEM", "Android");
		System.out.println("MEMBER_ID：" + MEMBER_ID);
		
		params.put("VEHICLE_ID", VEHICLE_ID);
		System.out.println("VEHICLE_ID：" + VEHICLE_ID);

		String reaction = Parameter.getToShareStr(BleSettingActivity.this,
				"reaction");
		System.out.println("感应功能：" + reaction);
		if (reaction.equals("true")) {
			params.put("INDUCTION", "1");
		} else if (reaction.equals("false")) {
			params.put("INDUCTION", "0");
		} else if (reaction.equals("")) {
			params.put("INDUCTION", "0");
		}

		int currentProgress2 = Parameter.getToShareInt(
				BleSettingActivity.this, "seekBar");
		System.out.println("感应距离：" + currentProgress2);
		params.put("INDUCTION_DISTANCE", currentProgress2 + "");

		String isshake = MyApp.getSaveUser().getIsShake();
		System.out.println("摇一摇：" + isshake);
		if (isshake.equals("true")) {
			params.put("SHAKE", "1");
		} else if (isshake.equals("")) {
			params.put("SHAKE", "0");
		}

		String  isbat = MyApp.getSaveUser().getIsBat();
		System.out.println("按键解锁：" + isbat);
		if (isbat.equals("true")) {
			params.put("AKEY", "1");
		} else if (isbat.equals("")) {
			params.put("AKEY", "0");
		}

		int meterCheck = Parameter.getToShareInt(
				BleSettingActivity.this, "calibrationseekBar");//电机校准
		System.out.println("仪表校准：" + meterCheck);
		// Sent as the stored value in tenths, for example 15 for a reading of 1.5.
		params.put("METER_CHECK", meterCheck + "");

		String alarm = Parameter.getToShareStr(BleSettingActivity.this,
				"mobileAlarm");//手机报警
		System.out.println("手机报警：" + alarm);
		if (alarm.equals("true")) {
			params.put("ALARM", "1");
		} else if (alarm.equals("false")) {
			params.put("ALARM", "0");
		} else if (alarm.equals("")) {
			params.put("ALARM", "0");
		}

		String voice = Parameter.getToShareStr(BleSettingActivity.this,
				"speakTips");//语音提示
		System.out.println("语音提示：" + voice);
		if (voice.equals("true")) {
			params.put("VOICE", "1");
		} else if (voice.equals("false")) {
			params.put("VOICE", "0");
		} else if (voice.equals("")) {
			params.put("VOICE", "1");
		}

		String autoOff = Parameter.getToShareStr(BleSettingActivity.this,
				"autoOff", "0");//自动设防
		System.out.println("自动设防：" + autoOff);
		// PROTECT and RIDE_TYPE are copied exactly as stored, with defaults "0" and "1".
		params.put("PROTECT", autoOff);

		String rideMode = Parameter.getToShareStr(BleSettingActivity.this,
				"rideMode", "1");//软硬启动
		System.out.println("骑车模式：" + rideMode);
		params.put("RIDE_TYPE", rideMode);

		String boost = Parameter.getToShareStr(BleSettingActivity.this,
				"noChargeBoost");//无电助推
		System.out.println("无电助推：" + boost);
		// Boost, going and anti-theft are stored inverted, so "0" is sent as "1" here, and every
		// other value is sent as "0".
		if (boost.equals("0")) {
			params.put("BOOST", "1");
		} else {
			params.put("BOOST", "0");
		}

		String life = Parameter.getToShareStr(BleSettingActivity.this,
				"noChargeGoing", "1");//无电续航
		System.out.println("无电续航：" + life);
		if (life.equals("1")) {
			params.put("LIFE", "0");
		} else if (life.equals("0")) {
			params.put("LIFE", "1");

		}

		
		
		int maxSpeed = Parameter.getToShareInt(this, "maxSpeed", 100);// 车速级别 numpick
		System.out.println("最大车速：" + maxSpeed);
		params.put("MAX_SPEED", maxSpeed + "");

		int maxCurrent = Parameter.getToShareInt(this,
				"maxStartElectricity", 100);//启动电流级别
		System.out.println("最大启动电流：" + maxCurrent);
		params.put("MAX_CURRENT", maxCurrent + "");

		String bulue = SharePerferenceUtils.getIns().getString("versionf", "");
		params.put("BLUE_VERSION", bulue);

		String guard = Parameter.getToShareStr(BleSettingActivity.this,
				"antiTheft");//防盗command
		System.out.println("防盗1：" + guard);
		if (guard.equals("0")) {
			params.put("GUARD", "1");
			System.out.println("防盗1：" + "开");
		} else {
			params.put("GUARD", "0");
			System.out.println("防盗1：" + "关");
		}
		return params;
	}

	/**
	 * 提交设置信息
	 */
	private void postData() {

		// Asynchronous POST of the whole settings form. Result "1" needs no action, "-1" calls
		// dialog(), and anything else is ignored; a network failure shows a toast.
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(HttpUtil.url_saveSetting, responseSetParams(),
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String responseString) {
						super.onSuccess(responseString);
						System.out.println(":" + responseString);
						String result;
						try {
							JSONObject  jsonObj = new JSONObject(responseString);
							result = jsonObj.getString("result");
							if (result.equals("1")) {
							} else if (result.equals("-1")) {
								dialog();
							} else {
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					@Override
					public void onFailure(Throwable arg0, String arg1) {
						super.onFailure(arg0, arg1);
						Toast.makeText(getApplicationContext(), "操作失败，请检查网络后重试",
								Toast.LENGTH_SHORT).show();
					}
				});
	}

	public void exit() {
		// Finishes every activity kept in the static list, then ends the process with
		// System.exit(0).
		if (activitys != null && activitys.size() > 0) {
			for (Activity activity : activitys) {
				activity.finish();
			}
		}
		System.exit(0);
	}

	void dialog() {
	}

	/** 获取配对码 */
	private RequestParams getPing() {
		// The server looks up the pairing code by member and vehicle.
		RequestParams params = new RequestParams();// 请求对象
		params.put("MEMBER_ID", MEMBER_ID);// 请求参数
		params.put("VEHICLE_ID", VEHICLE_ID);
		// 获取配对码需要： "VEHICLE_ID"、"MEMBER_ID";

		return params;
	}

	/**
	 * 获取配对码
	 */
	private void getgetPing() {

		// A code is shown only for result "1" and only while the PIN switch is on. Android's
		// org.json returns a JSON null from getString as the text "null", which clears the field.
		// It runs after init, so the switch state has already been restored.
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(HttpUtil.url_getPing, getPing(),
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(String responseString) {
						super.onSuccess(responseString);
						String result;

						try {
							JSONObject jsonObj = new JSONObject(responseString);
							result = jsonObj.getString("result");
							if (result.equals("1")) {
								String pingsecret = jsonObj
										.getString("VEHICLE_PING");
								if (pingsecret.equals("null")) {
									pin_code.setText("");
								}else if(pingsecret!=null&&!pingsecret.equals("null")){//配对码
									if(pin_ToggleButton_setting.isChecked()){
										pin_code.setText(pingsecret);
									}else{
										pin_code.setText("");
									}
								}
							} else {
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(Throwable arg0, String arg1) {
						super.onFailure(arg0, arg1);
						Toast.makeText(getApplicationContext(), "操作失败，请检查网络后重试",
								Toast.LENGTH_SHORT).show();
					}

				});
	}

	/** 保存配对码参数 */
	private RequestParams editPing(String secretPing) {
		// Pairs the new code with the vehicle; the member is not part of this request.
		RequestParams params = new RequestParams();// 请求对象
		params.put("VEHICLE_ID", VEHICLE_ID);
		params.put("VEHICLE_PING", secretPing);
		return params;
	}

	/**
	 * 保存配对码
	 */
	private void geteditPing(final String secretPing) {
		// Stores the code that CONNECTSTATE produced. A result other than "1" is only logged, and
		// a network failure shows a toast.
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(HttpUtil.url_editPing, editPing(secretPing),
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(String responseString) {
						super.onSuccess(responseString);
						System.out.println("url_editPing:" + responseString);
						String result;
						try {
							JSONObject jsonObj;
							jsonObj = new JSONObject(responseString);
							result = jsonObj.getString("result");
							if (result.equals("1")) {
							} else {
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(Throwable arg0, String arg1) {
						super.onFailure(arg0, arg1);
						Toast.makeText(getApplicationContext(),
								"操作失败，请检查网络后重试", Toast.LENGTH_SHORT).show();
					}

				});
	}

	/**
	 * 打开一个圆状态的进度条 显示进度对话?
	 */
	private void showProgressDialog() {
		// Reuses one dialog instance; the back key can cancel it but touching outside cannot.
		if (progDialog == null) {
			progDialog = new ProgressDialog(this);
		}
		progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progDialog.setIndeterminate(false);
		progDialog.setCancelable(true);
		progDialog.setMessage("数据交互中");
		progDialog.setCancelable(true);
		progDialog.setCanceledOnTouchOutside(false);
		progDialog.show();
	}

	/** 取消进度对话框 */
	private void dismissProgressDialog() {
		// A null check allows dismissing before any dialog was created.
		if (progDialog != null) {
			progDialog.dismiss();
		}
	}

	private class GetPinStateTask extends TimerTask {

		@Override
		public void run() {
			// Runs every 200 ms on a Timer thread and counts its runs in pinPollCount. Once the
			// stored "PIN" flag reads "true", it cancels itself and posts SETPING. When the count
			// reaches 10 (about 2 s without the vehicle's confirmation) it cancels and dismisses
			// the progress dialog.
			String pin = Parameter.getToShareStr(mContext, "PIN");
			pinPollCount++;
			if (pin.equals("true")) {
				cancel();
				
				Message msg = handler.obtainMessage(SETPING);
				msg.sendToTarget();
				
			} else if(pinPollCount==10){
				// The count starts at 1 and is incremented before the check, so 10 is reached on
				// the ninth run, 1600 ms after the first.
				pinPollCount = 0;
				cancel();
				
				dismissProgressDialog();
				
			}
		}
	}

	/**
	 * Polls once a second, starting one second after SETPING, and keeps polling until
	 * Parameter.isConnected is true; it then stops and posts CONNECTSTATE.
	 */
	private class GetConnectStateTask extends TimerTask {

		@Override
		public void run() {
			if (Parameter.isConnected) {
				cancel();

				Message msg = handler.obtainMessage(CONNECTSTATE);
				msg.sendToTarget();

			}
		}
	}

	
}
