package app.ble;

import android.bluetooth.le.BluetoothLeScanner;
import android.os.CountDownTimer;
import android.os.Handler;

import garlera.app.itag.MainActivity;

/**
 * Times the scan: runs for 10 s, ticking every second, fills the scan bar from 0 to 100 and then
 * posts the end of the scan (ListRefreshRunnable 3) on the handler.
 */
public final class ScanThread extends CountDownTimer {
	public final MainActivity activity;
	public final Handler handler;
	public final BluetoothLeScanner scanner;

	public ScanThread(MainActivity activity, Handler handler, BluetoothLeScanner scanner) {
		// 10000 ms in total, with a tick every 1000 ms.
		super(10000, 1000);
		this.activity = activity;
		this.handler = handler;
		this.scanner = scanner;
	}
	/**
	 * The first tick, at about 10000 ms left, gives 0.
	 */
	@Override
	public void onTick(long millisUntilFinished) {
		// With millisUntilFinished 7000: 100 - 70 = 30.
		activity.scanProgress.setProgress( 100-((int)millisUntilFinished /100));
	}
	@Override
	public void onFinish() {
		// The end of the scan is posted to the handler rather than run here.
		handler.post(new ListRefreshRunnable(3, this));
	}
}
