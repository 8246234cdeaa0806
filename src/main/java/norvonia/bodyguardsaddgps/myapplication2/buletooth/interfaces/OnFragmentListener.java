/*
 * Lets screens exchange byte messages with the Bluetooth layer through three callbacks.
 */
package norvonia.bodyguardsaddgps.myapplication2.buletooth.interfaces;

/**
 * 界面与蓝牙之间的消息通道：sendMessage 发往车辆，recvData 收本地消息，receSrcData 收车辆原始数据
 */
public interface OnFragmentListener {
    void sendMessage(byte[] msg);

    void recvData(byte[] data);

    void receSrcData(byte[] srcData);
}
