package app.ble;

import android.view.View;
import android.widget.ProgressBar;

public final class ProgressBarUpdater implements Runnable{
	public final int runType;
	public final ProgressBar progressBar;

	public ProgressBarUpdater (ProgressBar progressBar, int type) {
		runType = type;
		this.progressBar = progressBar;
	}
	
	@Override
    public void run() {
		switch (runType) {
			case 0 -> {
				ProgressBar scanProgressBar = progressBar;
		    	// Cases 0, 1 and 3 act only when the bar is GONE, so a bar already showing is not
		    	// reset.
		    	if (scanProgressBar.getVisibility() == View.GONE)  {
		    		scanProgressBar.setVisibility(View.VISIBLE);
		    		scanProgressBar.setProgress(0);
		    	}							
			}
			case 1-> {
				ProgressBar scanProgressBar2 = progressBar;
		    	if (scanProgressBar2.getVisibility() == View.GONE)  {
					// The old timer is cancelled before a new one is started, so only one drives
					// the shared bar.
					if(BleUtils.progressTimer != null)
						BleUtils.progressTimer.cancel();	
					scanProgressBar2.setVisibility(View.VISIBLE);
					scanProgressBar2.setProgress(0);
					BleUtils.progressTimer=new ProgressCountDownTimer(this);
					BleUtils.progressTimer.start();
		    	}					
			}
			case 2 -> {
				ProgressBar scanProgressBar = progressBar;
		    	// Hides the bar and stops the timer only if the bar is visible.
		    	if (scanProgressBar.getVisibility()==View.VISIBLE)  {
					if(BleUtils.progressTimer != null)
						BleUtils.progressTimer.cancel();
					scanProgressBar.setProgress(0);
					scanProgressBar.setVisibility(View.GONE);
		        }					
			}	
			case 3 -> {
				ProgressBar progressBar2 = progressBar;
		    	if (progressBar2.getVisibility() == View.GONE)  
		    		progressBar2.setVisibility(View.VISIBLE);
			}
			default -> {
				ProgressBar progressBar2 = progressBar;
		    	if (progressBar2.getVisibility() == View.VISIBLE)  
		    		progressBar2.setVisibility(View.GONE);					
			}
		}	
	}
}
