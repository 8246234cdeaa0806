/*
 * Countdown that relabels a TextView each tick with the remaining whole seconds and keeps it
 * clickable. When time runs out, it relabels the view, sets tag 1 and clicks it, so the view's
 * click listener runs.
 */
package norvonia.com.gps.utils;

import android.os.CountDownTimer;
import android.widget.TextView;

public class Skip extends CountDownTimer {

	private TextView skipBtn;
	
	public Skip(long millisInFuture, long countDownInterval,TextView skipBtn) {
        super(millisInFuture, countDownInterval);
        this.skipBtn=skipBtn;
    }
	
	
	@Override
    public void onFinish() {
		skipBtn.setText("完毕");
		skipBtn.setClickable(true);
		skipBtn.setTag(1);
		skipBtn.performClick();

    }
 
    @Override
    public void onTick(long millisUntilFinished) {
    	skipBtn.setClickable(true);
    	skipBtn.setText(millisUntilFinished / 1000 + " 跳过广告");
    }

}
