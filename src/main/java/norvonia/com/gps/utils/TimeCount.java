/*
 * Countdown that keeps a TextView unclickable while showing the remaining whole seconds, with
 * 59999 ms shown as 59. On finish it makes the view clickable again, relabels it and sets tag 1.
 */
package norvonia.com.gps.utils;

import android.os.CountDownTimer;
import android.widget.TextView;

public class TimeCount extends CountDownTimer {

	private TextView getCodeBtn;
	
	public TimeCount(long millisInFuture, long countDownInterval,TextView getCodeBtn) {
        super(millisInFuture, countDownInterval);
        this.getCodeBtn=getCodeBtn;
    }
	
	
	@Override
    public void onFinish() {
		getCodeBtn.setText("重新发送");
		getCodeBtn.setClickable(true);
		getCodeBtn.setTag(1);
    }
 
    @Override
    public void onTick(long millisUntilFinished) {
    	getCodeBtn.setClickable(false);
    	getCodeBtn.setText(millisUntilFinished / 1000 + "秒");
    }

}
