/*
 * Downloads a firmware image and sends it to a BLE device. loadFile saves the image to a private
 * file on a worker thread and posts progress and completion messages to handler1. On completion,
 * handler1 configures BleManager and connects by address, and a successful connection calls oad.
 * oad shows a progress dialog, requests a larger MTU, loads the file, writes a size header and
 * subscribes to notifications. Each offset request the device then notifies is answered with one
 * framed, CRC-checked packet until the offset reaches the end, and then an end command follows.
 * The notify threads share updateFile, fileLength and packetLength with oad, and every write
 * passes the isSent gate.
 */
package norvonia.com.gps.utils;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import norvonia.bodyguardsaddgps.myapplication2.R;
import norvonia.bodyguardsaddgps.myapplication2.buletooth.app.MyApp;
import norvonia.bodyguardsaddgps.myapplication2.buletooth.constant.Actions;
import norvonia.fastble.BleManager;
import norvonia.fastble.callback.BleGattCallback;
import norvonia.fastble.callback.BleMtuChangedCallback;
import norvonia.fastble.callback.BleNotifyCallback;
import norvonia.fastble.callback.BleWriteCallback;
import norvonia.fastble.data.BleDevice;
import norvonia.fastble.exception.BleException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class Oadali {
    /**
     * Service UUID used both to find the service in oad and as the service of every write in
     * writeBleMessageForNotify.
     */
    private static final String GATT_SERVICE_PRIMARY = "933d87bd-63d6-14ab-e911-f312d435317e";        //service

    /**
     * Characteristic subscribed to in oad. The device's offset requests and its final result
     * arrive as notifications on it, while writes go to a different characteristic.
     */
    public static final String CHARACTERISTIC_NOTIFY = "953d87bd-63d6-14ab-e911-f312d435317e";        //特征值

    // File path, filename for Image-A: where loadFile saves it and oad reads it, in the app's own
    // files, which other apps can't replace
    private File oadFile() {
        return new File(context.getFilesDir(), "baobiao.bin");
    }


    BleDevice bleDevice;
    /**
     * Image bytes per data frame. It is also sent in the header as two bytes, so it must stay at
     * or below 65535; 8192 is sent as 20 00.
     */
    public int packetLength = 8192;                                // 字节数
    Context context;
    /**
     * Download percentage from 0 to 100, set by handler1 when a progress message arrives. It is
     * static so it can be read without the instance.
     */
    public static int loading_process;
    /**
     * Replaced in oad by the array loadFromSDFile returns, so its length then equals the image
     * length.
     */
    byte[] updateFile = new byte[500000];
    BluetoothGattCharacteristic characteristic;
    int fileLength = 0;
    Activity mActivity;
    private MyDialog myDialog;
    /**
     * Single shared instance; it keeps the Context from the first getInstance call.
     */
    public static Oadali instance;//单例
    public int write_count =0;
    public boolean isSentSuccess = false;//写包，接收到回调的变量，为了显示进度
    /**
     * Write gate: true when no write is in flight. writeBleMessageForNotify clears it when a write
     * starts, and the write callback sets it back.
     */
    public boolean isSent = true;//写包，等待第一次写的回调，为了显示进度

    /**
     * Lazily creates the singleton; later calls return it and ignore their context argument.
     */
    public static synchronized Oadali getInstance(Context context){
        if (instance==null) {
            instance = new Oadali(context);
        }
        return instance;
    }

    private Oadali(Context mContext) {
        this.context = mContext;
    }
    /**
     * Called on disconnect; it expects Beginning to have already created myDialog.
     */
    public void myDialogdiss(){
        myDialog.dismiss();
    }
    /**
     * Runs one firmware transfer on an already connected device. It blocks the calling thread for
     * about 400 ms in total with its two sleeps, and the transfer continues in the notify
     * callbacks after it returns.
     */
    public void oad(BleDevice device) {
        // The dialog is shown first so every early return below can dismiss it.
        Beginning();
        this.bleDevice = device;

        BluetoothGatt gatt = BleManager.getInstance().getBluetoothGatt(bleDevice);
        BluetoothGattService service = gatt.getService(UUID.fromString(GATT_SERVICE_PRIMARY));
        if (service == null) {
            Log.e("OAD", "readFwVersion() - No service: " + GATT_SERVICE_PRIMARY);
            myDialog.dismiss();
            return;
        }
        characteristic = service.getCharacteristic(UUID.fromString(CHARACTERISTIC_NOTIFY));

        // Asks for a 247-byte MTU. On success the write split size becomes mtu minus 3 for the ATT
        // header, so 247 gives 244 bytes and a full 8200-byte frame goes out in 34 chunks.
        BleManager.getInstance().setMtu(bleDevice, 247, new BleMtuChangedCallback() {
            @Override
            public void onSetMTUFailure(BleException exception) {
                Log.i("OAD", "MTU改变失败，请将硬件reset并重启软件");
                if (myDialog != null){
                    myDialog.dismiss();
                }
            }

            @Override
            public void onMtuChanged(int mtu) {
                Log.d("zxy", "mtu: "+String.valueOf(mtu));
                Log.i("OAD", "MTU更改成功，MTU size " + String.valueOf(mtu));
                BleManager.getInstance().setSplitWriteNum(mtu -3);
            }
        });

        // The MTU callback is asynchronous. This fixed pause, not the callback, is what gives the
        // exchange time before the first write.
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        String filename = oadFile().getPath();


        // Read the file raw into a buffer
        Log.i("OAD", " 路径" + filename);
        // Null means the file could not be read, so the dialog is closed and no header is written.
        updateFile = Oadali.this.loadFromSDFile(filename);
        if (updateFile == null) {
            myDialog.dismiss();
            return;
        }
        fileLength = updateFile.length;
        Log.d("OAD", String.valueOf(fileLength));


        // Example: 100000 bytes gives size bytes 01 86 A0, and 8192 gives length bytes 20 00. Only
        // the low 24 bits of the length fit, so at most 16777215 bytes can be described.
        byte[] clearBuf = new byte[]{(byte) 0xFF, (byte) 0x01, 0, 0, 0, 0, 0, 0x3, (byte) 0xFE}; // FF 01 [3字节文件大小] [2字节包长] 03 FE
        clearBuf[2] = (byte) (fileLength >> 16);
        clearBuf[3] = (byte) (fileLength >> 8);
        clearBuf[4] = (byte) (fileLength & 0xFF);

        clearBuf[5] = (byte) (packetLength >> 8);//包长
        clearBuf[6] = (byte) (packetLength & 0xFF);

        // Ceiling division, used only for the log. 100000 bytes gives 12 full packets plus 1696
        // bytes, so 13; 16384 bytes divides exactly and gives 2.
        int i_package = fileLength/packetLength + 1; //一共需要多少个包
        if(fileLength % packetLength == 0)i_package--;
        Log.i("OAD","一共" + String.valueOf(i_package) + "个包");

        // The header goes out before notifications are enabled, with a 100 ms pause between the
        // two.
        writeBleMessageForNotify(clearBuf,bleDevice);

        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }


        // Each callback hands its work to a new thread, so the sleeps and the copy of up to 8 KB
        // run off the callback's thread. Several such threads can run at once if notifications
        // arrive close together.
        BleManager.getInstance().notify(
                bleDevice,
                characteristic.getService().getUuid().toString(),
                characteristic.getUuid().toString(),
                new BleNotifyCallback() {
                    @Override
                    public void onNotifySuccess() {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Log.i("OAD", "notify success");
                            }
                        }).start();
                    }

                    @Override
                    public void onNotifyFailure(BleException exception) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Log.i("OAD", "notify faliure: " + exception.toString());
                                Log.i("OAD", "连接出现问题，请15秒后重试");
                                if (myDialog != null){//当弹框不为空非空时，关闭弹框
                                    myDialog.dismiss();
                                    ToastUtil.show(context,"连接出现问题，请15秒后重试");
                                }
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                BleManager.getInstance().disconnect(bleDevice);
                            }
                        }).start();
                    }

                    @Override
                    public void onCharacteristicChanged(byte[] data) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // This reply is only logged and followed by a 1.5 s pause; the
                                // transfer is not stopped here.
                                if (data[0] == (byte) 0xFF && data[1] == (byte) 0x01 && data[2] == (byte) 0x02) {//文件过大
                                    Log.i("OAD", "文件大小过大，无法完成下载！自动断连");

                                    try {
                                        Thread.sleep(1500);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                                // A result byte of 00 broadcasts state 2, and any other value
                                // broadcasts state 1. Either broadcast is sent only while myDialog
                                // is non-null.
                                if (data[0] == (byte) 0xFF && data[1] == (byte) 0x04) {    //升级最终结果
                                    if (data[2] == (byte) 0x00) {
                                        Log.d("zxy", "success");
                                        Log.i("OAD", "升级成功");
                                        if (myDialog != null){
                                            myDialog.dismiss();
                                            Intent intent = new Intent();
                                            intent.putExtra("state",2);
                                            intent.setAction(Actions.UPDATEDIALOG);
                                            context.sendBroadcast(intent);
                                        }

                                    } else {
                                        if (myDialog != null){//当弹框不为空非空时，关闭弹框
                                            myDialog.dismiss();
                                            Intent intent = new Intent();
                                            intent.putExtra("state",1);
                                            intent.setAction(Actions.UPDATEDIALOG);
                                            context.sendBroadcast(intent);
                                        }
                                        Log.i("OAD", "升级失败");
                                        Log.i("OAD", "升级失败" + String.valueOf(data[2]));
                                    }
                                }
                                // Offset request: bytes 2 to 4 hold a big-endian offset, and byte
                                // 5 must be FE. For example, 00 20 00 asks for offset 8192.
                                if (data[0] == (byte) 0xFF && data[1] == (byte) 0x03 && data[5] == (byte) 0xFE) {//写包，接收到特征值回调，第1个包也走这部分代码

                                    //offset 共3个字节
                                    int offset = (data[2] & 0xff) * 256 * 256 + (data[3] & 0xff) * 256 + (data[4] & 0xff);
                                    Log.d("OAD", "offset：" + String.valueOf(offset));
                                    // An offset at or beyond the image length means every byte has
                                    // been sent, so the FF 04 FE end command is written instead of
                                    // data.
                                    if (offset < fileLength) {
                                        int send_size = 0;
                                        // The packet is the smaller of packetLength and what
                                        // remains. With 100000 bytes, offset 98304 leaves 1696.
                                        if (fileLength - offset > packetLength) {
                                            send_size = packetLength;
                                        } else {
                                            send_size = fileLength - offset;
                                        }


                                        // 本包数据
                                        byte[] sendBuf = new byte[send_size];
                                        for (int i = 0; i < send_size; i++) {
                                            sendBuf[i] = updateFile[i + offset];
                                        }

                                        Log.d("zxy", "CRC" + String.valueOf(CRC16_IBM(sendBuf)));
                                        int CRCResult = CRC16_IBM(sendBuf);
                                        // Frame layout: FF FE, a 2-byte packet number, a 2-byte
                                        // CRC, the data, then FE FF, so the frame is 8 bytes
                                        // longer than the data.
                                        byte[] sendBuf2 = new byte[]{(byte) 0xFF, (byte) 0xFE, (byte) 0x00, (byte) 0x00, 0, 0};

                                        byte[] sendBufTotal = new byte[sendBuf.length + sendBuf2.length + 2];


                                        // The packet number is the offset divided by packetLength,
                                        // rounding down for an unaligned offset. Offset 98304
                                        // gives 12, sent as 00 0C.
                                        int i_package = offset / packetLength;
                                        // Both the number and the CRC are written high byte first.
                                        // A packet number above 65535 keeps only its low 16 bits.
                                        sendBuf2[2] = (byte) (i_package >> 8);                            //包号offset/8k
                                        sendBuf2[3] = (byte) (i_package & 0xFF);
                                        sendBuf2[4] = (byte) (CRCResult >> 8);                            //CRC检验
                                        sendBuf2[5] = (byte) (CRCResult & 0xFF);

                                        for (int i = 0; i < sendBufTotal.length - 2; i++) {//抄数组，多了2位来装FE FF
                                            if (i < sendBuf2.length) {
                                                sendBufTotal[i] = sendBuf2[i];
                                            } else {
                                                sendBufTotal[i] = sendBuf[i - sendBuf2.length];
                                            }
                                        }
                                        sendBufTotal[sendBuf.length + sendBuf2.length] = (byte) 0xFE;//末尾装FE FF
                                        sendBufTotal[sendBuf.length + sendBuf2.length + 1] = (byte) 0xFF;

                                        writeBleMessageForNotify(sendBufTotal,bleDevice);
                                        Log.i("OAD", "第" + String.valueOf(i_package) + "个包");

                                        // Progress is the zero-based packet number, not a byte
                                        // count.
                                        myDialog.updateProgress(i_package);//更新进度条

                                    } else {
                                        byte[] successbuf = new byte[]{(byte) 0xFF, (byte) 0x04, (byte) 0xFE};
                                        writeBleMessageForNotify(successbuf,bleDevice);
                                    }

                                    }
                            }
                        }).start();
                    }
                });
    }


    /**
     * Reads the whole file into an array sized by File.length. A missing file gives length 0, then
     * opening it throws and null is returned, as for any other exception.
     */
    private byte[] loadFromSDFile(String fname) {
        byte[] result = null;
        try {
            Log.d("OAD", fname);
            File f = new File(fname);
            int len = (int) f.length();
            result = new byte[len];
            FileInputStream in = new FileInputStream(f);
            in.read(result);
            in.close();

        } catch (Exception e) {
            e.printStackTrace();
            Log.d("OAD", "没有找到指定文件");
            result = null;
        }
        return result;
    }


    /**
     * 写入升级数据包，上一次写入未完成时不写
     */
    public void writeBleMessageForNotify(byte[] sendBuf, BleDevice bleDevice){
        write_count++;
        isSentSuccess = false;
        if (isSent) {
            isSent = false;
            BleManager.getInstance().write(
                    bleDevice,
                    GATT_SERVICE_PRIMARY,
                    "943d87bd-63d6-14ab-e911-f312d435317e",
                    sendBuf,
                    true,
                    false,
                    0l,
                    new BleWriteCallback() {

                        @Override
                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                            Log.d("OAD", String.valueOf(System.currentTimeMillis()) + " : write success current " + String.valueOf(current) + " total " + String.valueOf(total));
                            // The library reports each split chunk. The gate reopens only when
                            // current equals total, that is after the last chunk, for example
                            // chunk 34 of 34.
                            if (total == current){
                                isSent =true;
                            }else {
                                isSent = false;
                            }

                        }

                        @Override
                        public void onWriteFailure(BleException exception) {
                            Log.d("zxy", String.valueOf(System.currentTimeMillis()) + " : write fail " + exception.toString());
                            // A failed write reopens the gate so the next offset request can be
                            // answered.
                            isSent = true;
                        }
                    });
            Log.d("zxy", String.valueOf(System.currentTimeMillis()) + " : write count=" + String.valueOf(write_count));
        }


    }

    private void runOnUiThread(Runnable runnable) {
        runOnUiThread(runnable);
    }

    /**
     * CRC-16 using the reflected polynomial 0xA001, starting at 0 with no final XOR. It returns a
     * value from 0 to 0xFFFF, and an empty buffer gives 0.
     */
    public static int CRC16_IBM(byte[] buffer) {
        int wCRCin = 0;
        int wCPoly = 0xA001;
        for (byte b : buffer) {
            // Each byte is folded into the low bits, then eight right shifts follow, XORing in the
            // polynomial whenever the bit shifted out was 1. The single byte 01 gives C0C1.
            int temp = b & 0xFF;
            wCRCin ^= temp;
            for (int j = 0; j < 8; j++) {
                if ((wCRCin & 0x0001) != 0) {
                    wCRCin = (wCRCin >> 1) ^ wCPoly;
                } else {
                    wCRCin = wCRCin >> 1;
                }
            }
        }
        // XOR with 0 leaves the value unchanged.
        int result = wCRCin ^ 0x0;
        return result;
    }





    /**
     * 开始升级加载
     */
    public void Beginning(){
        // Each call creates and shows a new dialog, replacing the reference to any earlier one.
        myDialog = new MyDialog(context, R.style.Custom_Progress);
        myDialog.show();
    }

    /**
     * 把assets中的文件复制到缓存目录，返回其路径；复制失败时返回 null
     */
    public String getAssetsCacheFile(Context context, String fileName) {
        File cacheFile = new File(context.getCacheDir(), fileName);
            try {
                InputStream inputStream = context.getAssets().open(fileName);
                try {
                    FileOutputStream outputStream = new FileOutputStream(cacheFile);
                    try {
                        byte[] buf = new byte[1024];
                        int len;
                        while ((len = inputStream.read(buf)) > 0) {
                            outputStream.write(buf, 0, len);
                        }
                    } finally {
                        outputStream.close();
                    }
                } finally {
                    inputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        return cacheFile.getAbsolutePath();
    }


    /**
     * 从服务器加载升级文件
     */
    public void loadFile(final String url, final String address, Activity activity){
        mActivity = activity;
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpClient httpClient = new DefaultHttpClient();
                HttpGet request = new HttpGet(url);
                FileOutputStream fos = null;
                InputStream is = null;
                try {
                    HttpResponse httpResponse = httpClient.execute(request);
                    HttpEntity httpEntity = httpResponse.getEntity();
                    // getContentLength is negative when the length is unknown.
                    int length = (int) httpEntity.getContentLength();
                    is = httpEntity.getContent();
                    if (is != null) {
                        File file = oadFile();
                        fos = new FileOutputStream(file);
                        byte[] buf = new byte[1024];
                        int ch = -1;
                        int count = 0;
                        while ((ch = is.read(buf)) != -1) {
                            fos.write(buf, 0, ch);
                            count += ch;
                            //处理进度，长度未知时不报
                            if (length > 0) {
                                // Percentage from the bytes received so far: 51200 of 204800 gives
                                // 25.
                                sendMsg(1,count * 100 / length,"");
                            }
                        }
                    }
                    // The completion message carries the device address, which handler1 uses to
                    // start connecting.
                    sendMsg(2,0,address);
                    fos.flush();
                } catch (Exception e) {
                    //下载错
                    sendMsg(-1,0,"");
                } finally {
                    try {
                        if (is != null) {
                            is.close();
                        }
                        if (fos != null) {
                            fos.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Packs the flag into what, the percentage into arg1 and the address under "ID", then posts
     * the message to handler1.
     */
    private void sendMsg(int flag,int process,String address) {
        Message msg = new Message();
        msg.what = flag;
        msg.arg1 = process;
        Bundle b = new Bundle();
        b.putString("ID",address);
        msg.setData(b);
        handler1.sendMessage(msg);
    }

    /**
     * Built with the no-argument Handler constructor, so it is bound to the Looper of the thread
     * that constructs the singleton. Messages from the download thread are handled on that thread.
     */
    private Handler handler1 = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            if (!Thread.currentThread().isInterrupted()) {
                Bundle data = msg.getData();
                switch (msg.what) {
                    case 1://更新进度
                        loading_process = (msg.arg1);
                        Log.i("已为您加载了：", loading_process + "");
                        break;
                    case 2://下载完毕，开始升级
                        String address = data.getString("ID");
                        BluetoothDevice mBluetoothDevice = MyApp.getBluetoothAdapter().getRemoteDevice(address);
                        // BleManager is set up before connecting, with one reconnect attempt after
                        // 5000 ms, a 20 s connect timeout and a 5 s operation timeout.
                        BleManager.getInstance().init(mActivity.getApplication());
                        BleManager.getInstance()
                                .enableLog(true)
                                .setReConnectCount(1, 5000)
                                .setConnectOverTime(20000)
                                .setOperateTimeout(5000);
                        connect(new BleDevice(mBluetoothDevice));
                        break;
                    case -1:
                        Toast.makeText(context, "下载错误", Toast.LENGTH_SHORT).show();
                        break;
                }
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Connects and, once the GATT connection succeeds, starts oad on the singleton. A disconnect
     * at any point closes the progress dialog.
     */
    private void connect(BleDevice bleDevice) {
        BleManager.getInstance().connect(bleDevice, new BleGattCallback() {
            @Override
            public void onStartConnect() {
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                Toast.makeText(mActivity, "连接失败", Toast.LENGTH_LONG).show();
                Log.d("OAD", "失败: ");
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                Log.d("OAD", "onConnectSuccess: ");
                // getInstance returns this same singleton, so the transfer uses this instance's
                // state.
                Oadali.getInstance(mActivity).oad(bleDevice);
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice bleDevice, BluetoothGatt gatt, int status) {
                Log.d("OAD", "onDisConnected: ");
                Oadali.getInstance(mActivity).myDialogdiss();
            }
        });
    }

}
