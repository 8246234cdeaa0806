/*
 * Listens for the Bluetooth proxy's local broadcasts while the activity is in the foreground and
 * passes them to the activity's own listener methods. onCreate sets mContext. When the subclass
 * implements OnFragmentListener, onCreate also points both listener fields at the activity itself.
 * onResume registers the receiver and onPause unregisters it, so broadcasts sent while the
 * activity is paused are never seen. State broadcasts update Parameter.isConnected or reach
 * recvData, and data broadcasts update the stored PIN flag before going to receSrcData.
 */
package norvonia.bodyguardsaddgps.myapplication2.buletooth.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import norvonia.bodyguardsaddgps.myapplication2.buletooth.interfaces.OnFragmentListener;
import norvonia.bodyguardsaddgps.myapplication2.buletooth.service.LeProxy;
import norvonia.bodyguardsaddgps.myapplication2.buletooth.utils.Parameter;
import norvonia.bodyguardsaddgps.myapplication2.buletooth.utils.SendMessage;
import norvonia.bodyguardsaddgps.myapplication2.buletooth.utils.SharePerferenceUtils;

/**
 * 显示期间接收 LeProxy 的连接状态和数据广播，交给界面
 */
public class BaseActivity extends Activity {
    protected Context mContext;
    protected OnFragmentListener mListener;
    protected OnFragmentListener onMainListener;

    private final BroadcastReceiver mLeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.tuner168.bodyguards.connect.STATE".equals(action)) {
                int state = intent.getIntExtra("state", 0);
                // State 12 sets Parameter.isConnected and sends "operation" through mListener.
                // State 0 hands the "disConnected" bytes to recvData. Other values are ignored. A
                // missing "state" extra defaults to 0, so it counts as a disconnect.
                if (state == 12) {
                    Parameter.isConnected = true;
                    if (mListener != null) {
                        mListener.sendMessage("operation".getBytes());
                    }
                } else if (state == 0) {
                    recvData("disConnected".getBytes());
                }
            } else if ("com.tuner168.bodyguards.connect.DATA".equals(action)) {
                byte[] data = intent.getByteArrayExtra("data");
                // A three-byte PIN_REPLY frame stores "PIN" in Parameter's config preferences, as
                // "true" when its third byte is 1 and "false" otherwise. The frame is still
                // forwarded afterwards.
                if (data.length == 3 && data[0] == SendMessage.PIN_REPLY) {
                    Parameter.savaToSharedStr(mContext, "PIN", data[2] == 1 ? "true" : "false");
                }
                if (onMainListener != null) {
                    onMainListener.receSrcData(data);
                }
            } else if (LeProxy.FIRMWARE_REVISION.equals(intent.getStringExtra("uuid"))) {
                SharePerferenceUtils.getIns().putString("versionf", new String(intent.getByteArrayExtra("data")));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        if (this instanceof OnFragmentListener) {
            mListener = (OnFragmentListener) this;
            onMainListener = (OnFragmentListener) this;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.tuner168.bodyguards.connect.STATE");
        filter.addAction("com.tuner168.bodyguards.connect.DATA");
        filter.addAction("com.tuner168.bodyguards.ACTION_CHARACTERISTIC_READ");
        LocalBroadcastManager.getInstance(this).registerReceiver(mLeReceiver, filter);
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mLeReceiver);
        super.onPause();
    }

    /**
     * Empty hook; a subclass implementing OnFragmentListener overrides it to receive local
     * messages such as "disConnected".
     */
    public void recvData(byte[] data) {
    }

    public void showToast(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }
}
