/*
 * Turns the car toggle's checked state into a ForegroundService start command for the tag's remote
 * device, or shows a car toast when Bluetooth cannot be used.
 */
package garlera.app.itag.Auto;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import androidx.car.app.CarToast;
import androidx.car.app.model.Toggle;

import app.ble.PairedDevice;
import garlera.app.itag.ForegroundService;
import garlera.app.itag.R;

/**
 * Toggle of a tag's row on the car screen: checking connects the tag, unchecking closes it, both
 * through ForegroundService as on the phone.
 */
public final class ToggleListener implements Toggle.OnCheckedChangeListener {
    public final AutoDevicesScreen screen;
    public final PairedDevice device;

    public ToggleListener(AutoDevicesScreen screen, PairedDevice device) {
        this.screen = screen;
        this.device = device;
    }

    @Override
    public void onCheckedChange(boolean isChecked) {
        BluetoothAdapter bluetoothAdapter = this.screen.bluetoothAdapter;
        // A null adapter and a disabled adapter are treated alike: no service is started and only
        // the toast is shown.
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            Intent intent = new Intent(this.screen.context, ForegroundService.class);
            // The action string picks what the service does with the tag, so it must match the
            // action names the service checks.
            intent.setAction(isChecked ? "connectTag_onStartCommand" : "closeTag_onStartCommand");
            // getRemoteDevice throws IllegalArgumentException for a malformed address, so
            // macAddress must be a valid Bluetooth address.
            intent.putExtra("itagdevice", bluetoothAdapter.getRemoteDevice(this.device.macAddress));
            this.screen.context.startService(intent);
        } else {
            CarToast.makeText(this.screen.context, R.string.please_enable_bluetooth, CarToast.LENGTH_SHORT).show();
        }
    }
}
