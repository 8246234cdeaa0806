/*
 * Subclasses NumberPicker with only the context-and-attributes constructor, the one layout
 * inflation calls, so it is created from XML.
 */
package norvonia.bodyguardsaddgps.myapplication2.buletooth.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

/**
 * 布局中使用的数字选择器
 */
public class MyNumberPicker extends NumberPicker {
    public MyNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
