/*
 * A single no-argument callback to run when input is finished, with nothing passed or returned.
 */
package norvonia.com.gps.utils;

public interface OnPasswordInputFinish {
    void inputFinish();
}
