/*
 * Handles a click on a snackbar's action button by dispatching on the mode fixed when the listener
 * was built, passing the stored activity to the helper.
 */
package app.ble;

import android.view.View;

import garlera.app.itag.MainActivity;

/**
 * Snackbar action of the main screen; mode 1 opens the app's settings.
 */
public final class SnackbarAction implements View.OnClickListener {
    public final MainActivity activity;
    public final int mode;

    public SnackbarAction(MainActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public final void onClick(View view) {
        // Only mode 1 has a branch; any other mode leaves the click without effect.
        switch (mode) {
            case 1:
                BleUtils.openAppSettings(activity);
                return;
        }
    }
}
