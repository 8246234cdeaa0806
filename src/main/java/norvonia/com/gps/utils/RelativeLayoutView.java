/*
 * A plain View whose drawing only defers to View's own onDraw, adding nothing beyond the
 * one-context constructor.
 */
package norvonia.com.gps.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

public class RelativeLayoutView extends View {
	public RelativeLayoutView(Context context) {
		super(context);
	}
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}
}
