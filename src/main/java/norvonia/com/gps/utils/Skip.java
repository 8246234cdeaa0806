package norvonia.com.gps.utils;

import android.os.CountDownTimer;
import android.widget.TextView;

public class Skip extends CountDownTimer {

	private TextView getCodeBtn;
	
	public Skip(long millisInFuture, long countDownInterval,TextView getCodeBtn) {
        super(millisInFuture, countDownInterval);
        this.getCodeBtn=getCodeBtn;
    }
	
	
	@Override
    public void onFinish() {
		getCodeBtn.setText("完毕");
		getCodeBtn.setClickable(true);
		getCodeBtn.setTag(1);
		getCodeBtn.performClick();

    }
 
    @Override
    public void onTick(long millisUntilFinished) {
    	getCodeBtn.setClickable(true);
    	getCodeBtn.setText(millisUntilFinished / 1000 + " 跳过广告");
    }

}
