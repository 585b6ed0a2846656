/*
 * Opens the app's system settings page as a snackbar action. Mode 0, mode 1 and any other mode all
 * make the same call, with the settings screen as the context.
 */
package app.ble;

import android.view.View;

import garlera.app.itag.SettingsActivity;

public final class SettingsClickListener implements View.OnClickListener {

    /**
     * Stored for each instance but has no effect on what onClick does.
     */
    public final int mode;

    public final SettingsActivity settingsActivity;

    public SettingsClickListener(SettingsActivity settingsActivity, int mode) {
        this.mode = mode;
        this.settingsActivity = settingsActivity;
    }

    @Override
    public final void onClick(View view) {
        switch(mode) {
            case 0:
                BleUtils.openAppSettings(this.settingsActivity.thisActivity);
                return;
            case 1:
                BleUtils.openAppSettings(this.settingsActivity.thisActivity);
                return;
            default:
                BleUtils.openAppSettings(this.settingsActivity.thisActivity);
                return;
        }
    }
}
