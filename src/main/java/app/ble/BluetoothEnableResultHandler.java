package app.ble;

import android.app.Activity;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import garlera.app.itag.MainActivity;

/**
 * Result of the "enable Bluetooth" request; the scan starts only when Bluetooth was turned on.
 */
public final class BluetoothEnableResultHandler implements ActivityResultCallback<ActivityResult> {
    public final MainActivity activity;

    public BluetoothEnableResultHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onActivityResult(ActivityResult result) {
        // Any other result, such as a refusal, starts nothing.
        if (result.getResultCode() == Activity.RESULT_OK) {
            activity.startScan();
        }
    }
}
