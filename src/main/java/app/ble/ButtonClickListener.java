package app.ble;

import android.view.View;

import garlera.app.itag.MainActivity;

/**
 * Click listener of the main screen's buttons; mode 0 is the scan button.
 */
public final class ButtonClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final int mode;

    public ButtonClickListener(MainActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public final void onClick(View view) {
        // Other modes do nothing; a new button needs its own case here.
        switch (mode) {
            case 0:
                activity.startScan();
                return;
        }
    }
}
