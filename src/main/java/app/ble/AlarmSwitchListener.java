/*
 * Saves a switch's on or off state under the "disconnect_alarm" preference and sets the stored
 * switch view to match.
 */
package app.ble;

import android.content.SharedPreferences;
import android.widget.CompoundButton;

import com.google.android.material.switchmaterial.SwitchMaterial;

import androidx.appcompat.widget.SwitchCompat;

public final class AlarmSwitchListener implements CompoundButton.OnCheckedChangeListener {

    public final SwitchMaterial switchView;
    public final SharedPreferences preferences;

    public AlarmSwitchListener(SwitchMaterial switchMaterial, SharedPreferences sharedPreferences) {
        this.switchView = switchMaterial;
        this.preferences = sharedPreferences;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        SharedPreferences sharedPreferences = this.preferences;
        SwitchCompat switchMaterial = this.switchView;
        // Each branch sets the stored switch first and then saves; apply changes the in-memory
        // preferences at once and writes to disk later, so a read right after already sees the new
        // value.
        if (isChecked) {
            switchMaterial.setChecked(true);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("disconnect_alarm", true);
            editor.apply();
            return;
        }
        switchMaterial.setChecked(false);
        SharedPreferences.Editor editor2 = sharedPreferences.edit();
        editor2.putBoolean("disconnect_alarm", false);
        editor2.apply();
    }
}
