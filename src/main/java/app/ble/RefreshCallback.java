package app.ble;

import androidx.car.app.OnRequestPermissionsListener;

import java.util.List;

import garlera.app.itag.Auto.AutoDevicesScreen;

/**
 * Result of the Bluetooth permission request made from the car screen. The screen is redrawn, so
 * with the permissions granted it loads and lists the tags.
 */
public final class RefreshCallback implements OnRequestPermissionsListener {
    public final AutoDevicesScreen screen;

    public RefreshCallback(AutoDevicesScreen screen) {
        this.screen = screen;
    }

    @Override
    public void onRequestPermissionsResult(List<String> grantedPermissions, List<String> rejectedPermissions) {
        // Redrawn whether the permissions were granted or rejected; the lists themselves are not
        // used.
        this.screen.invalidateTemplate();
    }
}
