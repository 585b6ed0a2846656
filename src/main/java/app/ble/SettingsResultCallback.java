/*
 * Handles the result of a permission request for a settings switch, with mode choosing the
 * permission. Mode 0 and the default receive one Boolean, and mode 1 receives a map from
 * permission names to Booleans. A grant leaves the switch on and disabled, so it can no longer be
 * switched off from the screen. A denial turns the switch off and shows a long snackbar whose
 * action opens app settings through SettingsClickListener with the same mode.
 */
package app.ble;

import android.content.Intent;

import androidx.activity.result.ActivityResultCallback;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.switchmaterial.SwitchMaterial;

import garlera.app.itag.R;
import garlera.app.itag.SettingsActivity;

import java.util.Map;

public final class SettingsResultCallback implements ActivityResultCallback {

    public final int mode;

    public final SettingsActivity settingsActivity;
    public final SwitchMaterial switchView;

    public SettingsResultCallback(SettingsActivity settingsActivity, SwitchMaterial switchView, int mode) {
        this.mode = mode;
        this.settingsActivity = settingsActivity;
        this.switchView = switchView;
    }

    @Override
    public final void onActivityResult(Object obj) {
        Boolean bool;
        SwitchMaterial switchView = this.switchView;
        SettingsActivity settingsActivity = this.settingsActivity;
        switch (mode) {
            case 0:
                bool = (Boolean) obj;
                if (!bool) {
                    switchView.setChecked(false);
                    Snackbar snackbar = Snackbar.make(settingsActivity.coordinatorLayout, 2131820763, Snackbar.LENGTH_LONG);
                    // The action's listener gets this callback's mode, though every mode opens the
                    // same settings page.
                    snackbar.setAction(R.string.settings_action, new SettingsClickListener(settingsActivity, 0));
                    snackbar.show();
                    return;
                } else {
                    switchView.setChecked(true);
                    switchView.setEnabled(false);
                    return;
                }
            case 1:
                Map map = (Map) obj;
                bool = Boolean.FALSE;
                // A permission missing from the map counts as not granted because of the FALSE
                // default.
                Boolean fineGranted = (Boolean) map.getOrDefault("android.permission.ACCESS_FINE_LOCATION", bool);
                Boolean coarseGranted = (Boolean) map.getOrDefault("android.permission.ACCESS_COARSE_LOCATION", bool);
                // Either fine or coarse location is enough; the switch turns off only when neither
                // one was granted.
                if ((fineGranted != null && fineGranted) || (coarseGranted != null && coarseGranted)) {
                    switchView.setChecked(true);
                    switchView.setEnabled(false);
                    return;
                } else {
                    switchView.setChecked(false);
                    Snackbar snackbar = Snackbar.make(settingsActivity.coordinatorLayout, 2131820757, Snackbar.LENGTH_LONG);
                    snackbar.setAction(R.string.settings_action, new SettingsClickListener(settingsActivity, 1));
                    snackbar.show();
                    return;
                }
            default:
                bool = (Boolean) obj;
                if (!bool) {
                    switchView.setChecked(false);
                    Snackbar snackbar = Snackbar.make(settingsActivity.coordinatorLayout, 2131820799, Snackbar.LENGTH_LONG);
                    snackbar.setAction(R.string.settings_action, new SettingsClickListener(settingsActivity, 2));
                    snackbar.show();
                    return;
                } else {
                    switchView.setChecked(true);
                    switchView.setEnabled(false);
                    // Only this mode also broadcasts the grant, limited to the app's own package;
                    // the other modes update the switch alone.
                    Intent intent = new Intent("INTENTACTION_ACTIVITYRECOGNITION_ENABLED");
                    intent.setPackage(settingsActivity.thisActivity.getPackageName());
                    settingsActivity.thisActivity.sendBroadcast(intent);
                    return;
                }
        }
    }
}
