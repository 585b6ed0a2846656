/*
 * Runnable, run through progressBar.post by the shown callers, that changes the bar's visibility
 * according to runType. Type 1 also starts the shared ten-second ProgressCountDownTimer, and type
 * 2 cancels it.
 */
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
			// Type 0 shows and resets a hidden bar without starting a timer.
			case 0 -> {
		    	if (progressBar.getVisibility() == View.GONE)  {
		    		progressBar.setVisibility(View.VISIBLE);
		    		progressBar.setProgress(0);
		    	}							
			}
			case 1-> {
		    	if (progressBar.getVisibility() == View.GONE)  {
					if(BleUtils.progressTimer != null)
						BleUtils.progressTimer.cancel();	
					progressBar.setVisibility(View.VISIBLE);
					progressBar.setProgress(0);
					BleUtils.progressTimer=new ProgressCountDownTimer(this);
					BleUtils.progressTimer.start();
		    	}					
			}
			case 2 -> {
		    	if (progressBar.getVisibility()==View.VISIBLE)  {
					if(BleUtils.progressTimer != null)
						BleUtils.progressTimer.cancel();
					progressBar.setProgress(0);
					progressBar.setVisibility(View.GONE);
		        }					
			}	
			// Type 3 shows the bar but keeps its progress. Any other type hides the bar without
			// cancelling the timer.
			case 3 -> {
		    	if (progressBar.getVisibility() == View.GONE)  
		    		progressBar.setVisibility(View.VISIBLE);
			}
			default -> {
		    	if (progressBar.getVisibility() == View.VISIBLE)  
		    		progressBar.setVisibility(View.GONE);					
			}
		}	
	}
}
