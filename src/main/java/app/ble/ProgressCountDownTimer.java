/*
 * Ten-second countdown that ticks each second, fills the bar, and hides it through a type 2 update
 * when it ends.
 */
package app.ble;

import android.os.CountDownTimer;
import android.widget.ProgressBar;

public final class ProgressCountDownTimer extends CountDownTimer{
	public final ProgressBarUpdater updater;
	
	public ProgressCountDownTimer(ProgressBarUpdater scanProgressUpdater) {
		super(10000, 1000);
		updater=scanProgressUpdater;
	}
	@Override
	public void onTick(long millisUntilFinished) {
		ProgressBar scanProgressBar = updater.progressBar;
		// Remaining time maps to percent done: 7000 ms left gives 100 - 70 = 30.
		scanProgressBar.setProgress( 100-((int)millisUntilFinished /100));
	}
	@Override
	public void onFinish() {
		ProgressBar scanProgressBar=updater.progressBar;
		scanProgressBar.post(new ProgressBarUpdater(scanProgressBar, 2));					
	}		
}
