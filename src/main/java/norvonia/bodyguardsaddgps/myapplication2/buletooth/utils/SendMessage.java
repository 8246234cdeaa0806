/*
 * Builds the byte frames sent to the vehicle. Fixed frames are shared static arrays, so changing
 * one changes it for every later sender. Parameterised frames come from factory methods. Each
 * frame starts with a command byte and a payload-length byte. Int arguments are cast to byte,
 * which keeps only their low 8 bits, so 300 is sent as 44. PIN_REPLY is the frame BaseActivity
 * matches on incoming data.
 */
package norvonia.bodyguardsaddgps.myapplication2.buletooth.utils;

/**
 * 发往车辆的指令帧：[指令, 数据长度, 数据...]。
 * 帧长不能是 9、10、12 或 17 字节，这些长度由 sendMessage 另作处理。
 */
public class SendMessage {
    public static final byte UNLOCK = (byte) 0xB1;
    public static final byte REACTION = (byte) 0xB2;
    public static final byte INDUCTION = (byte) 0xB3;
    public static final byte TIRE_ENERGY = (byte) 0xB4;
    public static final byte AUTO_CALIBRATION = (byte) 0xB5;
    public static final byte OUTAGE_LOCK = (byte) 0xB6;
    public static final byte ANTI_THEFT = (byte) 0xB7;
    public static final byte SETTINGS = (byte) 0xB8;
    public static final byte PIN_MODE = (byte) 0xB9;
    public static final byte PIN_CODE = (byte) 0xBA;
    /** 车辆对配对码指令的应答：[C7, 1, 1 开 / 0 关] */
    public static final byte PIN_REPLY = (byte) 0xC7;

    /** 解锁 */
    public static final byte[] unlock = {UNLOCK, 1, 1};
    /** 感应心跳 */
    public static final byte[] reaction = {REACTION, 0};
    /** 关闭感应 */
    public static final byte[] closeReaction = {INDUCTION, 2, 0, 0};
    /** 无APP模式开、关 */
    public static final byte[] PIN_OPEN = {PIN_MODE, 1, 1};
    public static final byte[] PIN_CLOSE = {PIN_MODE, 1, 0};

    /** 打开感应，distance 为感应距离 0-6 */
    public static byte[] openReaction(int distance) {
        return new byte[]{INDUCTION, 2, 1, (byte) distance};
    }

    /** 轮胎尺寸、电压和电表校准值（十分之一） */
    public static byte[] tireAndEnergy(int tire, int energy, int calibration) {
        return new byte[]{TIRE_ENERGY, 3, (byte) tire, (byte) energy, (byte) calibration};
    }

    public static byte[] autoCalibration(boolean start) {
        // true is sent as 1 and false as 0.
        return new byte[]{AUTO_CALIBRATION, 1, (byte) (start ? 1 : 0)};
    }

    /** 熄火上锁 */
    public static byte[] outageLock(boolean on) {
        return new byte[]{OUTAGE_LOCK, 1, (byte) (on ? 1 : 0)};
    }

    public static byte[] Antithefton() {
        return new byte[]{ANTI_THEFT, 1, 1};
    }

    public static byte[] Antitheftoff() {
        return new byte[]{ANTI_THEFT, 1, 0};
    }

    /**
     * 最高车速、启动电流和三个标志位（无电助推、无电续航、骑行模式，每位一个字符 '0' 或 '1'）
     */
    public static byte[] updateSettings(int maxSpeed, int maxCurrent, String flags) {
        // Length is the command, the length byte, speed, current, then one byte per flag. For
        // example, flags "101" give 7 bytes {SETTINGS, 5, maxSpeed, maxCurrent, 1, 0, 1}.
        byte[] msg = new byte[2 + 2 + flags.length()];
        msg[0] = SETTINGS;
        msg[1] = (byte) (msg.length - 2);
        msg[2] = (byte) maxSpeed;
        msg[3] = (byte) maxCurrent;
        for (int i = 0; i < flags.length(); i++) {
            // Subtracting '0' turns the character '1' into byte 1 and '0' into byte 0.
            msg[4 + i] = (byte) (flags.charAt(i) - '0');
        }
        return msg;
    }

    /** 六位配对码，每位一个字节 */
    public static byte[] PINByte(String pin) {
        // For example, "123456" gives 8 bytes {PIN_CODE, 6, 1, 2, 3, 4, 5, 6}. The length byte
        // follows the string, so a shorter string gives a shorter frame.
        byte[] msg = new byte[2 + pin.length()];
        msg[0] = PIN_CODE;
        msg[1] = (byte) pin.length();
        for (int i = 0; i < pin.length(); i++) {
            msg[2 + i] = (byte) (pin.charAt(i) - '0');
        }
        return msg;
    }
}
