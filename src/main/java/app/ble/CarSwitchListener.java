/*
 * Handles one of two settings switches, chosen by mode. Mode 0 saves the motion-alarm preference
 * and broadcasts an enabled or disabled action. Any other mode saves the car-notification
 * preference, but it can only turn on while notification permission is held. The stored switch is
 * set to match each outcome, and each broadcast is limited to the app's own package.
 */
package app.ble;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CompoundButton;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.switchmaterial.SwitchMaterial;

import garlera.app.itag.SettingsActivity;

import androidx.appcompat.widget.SwitchCompat;

public final class CarSwitchListener implements CompoundButton.OnCheckedChangeListener {

    /**
     * 0 selects the motion-alarm switch; every other value selects the car-notification switch.
     */
    public final int mode;

    public final SettingsActivity settingsActivity;
    public final SwitchMaterial switchView;
    public final SharedPreferences preferences;

    public CarSwitchListener(SettingsActivity settingsActivity, SwitchMaterial switchMaterial, SharedPreferences sharedPreferences, int mode) {
        this.mode = mode;
        this.settingsActivity = settingsActivity;
        this.switchView = switchMaterial;
        this.preferences = sharedPreferences;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        SharedPreferences sharedPreferences;
        SwitchCompat switchMaterial;
        switch (mode) {
            case 0:
                sharedPreferences = this.preferences;
                switchMaterial = this.switchView;
                SettingsActivity settingsActivity = this.settingsActivity;
                if (isChecked) {
                    switchMaterial.setChecked(true);
                    SharedPreferences.Editor edit = sharedPreferences.edit();
                    edit.putBoolean("significantmotion_alarm", true);
                    edit.apply();
                    Intent intent = new Intent("INTENTACTION_SIGNIFICANTMOTION_ENABLED");
                    // The settings screen's thisActivity provides both the package name and the
                    // context that sends the broadcast.
                    intent.setPackage(settingsActivity.thisActivity.getPackageName());
                    settingsActivity.thisActivity.sendBroadcast(intent);
                    return;
                }
                switchMaterial.setChecked(false);
                SharedPreferences.Editor edit2 = sharedPreferences.edit();
                edit2.putBoolean("significantmotion_alarm", false);
                edit2.apply();
                Intent intent2 = new Intent("INTENTACTION_SIGNIFICANTMOTION_DISABLED");
                intent2.setPackage(settingsActivity.thisActivity.getPackageName());
                settingsActivity.thisActivity.sendBroadcast(intent2);
                return;
            default:
                sharedPreferences = this.preferences;
                switchMaterial = this.switchView;
                // Turning the car-notification switch off needs no permission check.
                if (!isChecked) {
                    switchMaterial.setChecked(false);
                    SharedPreferences.Editor edit3 = sharedPreferences.edit();
                    edit3.putBoolean("car_notifications", false);
                    edit3.apply();
                    return;
                } else if (BleUtils.hasNotificationPermission(this.settingsActivity.thisActivity)) {
                    switchMaterial.setChecked(true);
                    SharedPreferences.Editor edit4 = sharedPreferences.edit();
                    edit4.putBoolean("car_notifications", true);
                    edit4.apply();
                    return;
                } else {
                    // Without notification permission the switch is put back to off and a short
                    // snackbar is shown. Because the switch was on, this setChecked(false) calls
                    // this listener again with isChecked false, and that call stores false.
                    switchMaterial.setChecked(false);
                    Snackbar.make(this.settingsActivity.coordinatorLayout, 2131820636, Snackbar.LENGTH_SHORT).show();
                    return;
                }
        }
    }
}
