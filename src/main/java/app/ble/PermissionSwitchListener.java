/*
 * Starts a permission request when a settings switch is turned on, with mode choosing which
 * permission to ask for; turning a switch off does nothing here.
 */
package app.ble;

import android.os.Build;
import android.widget.CompoundButton;

import androidx.activity.result.ActivityResultLauncher;

public final class PermissionSwitchListener implements CompoundButton.OnCheckedChangeListener {

    public final int mode;

    /**
     * The launcher is a raw type, so each input has to match the contract it was registered with:
     * one permission name for mode 0 and the default, and a name array for mode 1.
     */
    public final ActivityResultLauncher requester;

    public PermissionSwitchListener(ActivityResultLauncher launcher, int mode) {
        this.mode = mode;
        this.requester = launcher;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        ActivityResultLauncher requester = this.requester;
        switch (mode) {
            case 0:
                if (isChecked) {
                    requester.launch(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? "android.permission.POST_NOTIFICATIONS" : "");
                    return;
                }
                return;
            case 1:
                if (isChecked) {
                    // Both location grades are asked for in one request, so the result can grant
                    // either of them.
                    requester.launch(new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"});
                    return;
                }
                return;
            default:
                if (isChecked) {
                    requester.launch("android.permission.ACTIVITY_RECOGNITION");
                    return;
                }
                return;
        }
    }
}
