/*
 * Dialog subclass that only forwards its context to Dialog, adding no layout or behaviour.
 */
package norvonia.com.gps.utils;

import android.app.Dialog;
import android.content.Context;

public class TextCustomDialog extends Dialog {
    public TextCustomDialog(Context context) {
        super(context);
    }
}
