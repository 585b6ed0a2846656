/*
 * Handles the connect and remove buttons of one tag row. It first checks for Bluetooth permission
 * and an enabled adapter. Action 0 asks ForegroundService to close a tag that is reconnecting, or
 * to connect a tag absent from BleUtils.connectedDevices, and it shows the progress bar for the
 * connect. Action 1 runs a DeviceRemoveTask directly. If either check fails, a snackbar explains
 * why, and the permission message links to the app settings.
 */
package app.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.View;

import garlera.app.itag.ForegroundService;
import garlera.app.itag.R;
import com.google.android.material.snackbar.Snackbar;

public final class TagConnectListener implements View.OnClickListener {
    public final DeviceListAdapter tagManager;
    public final PairedDevice tag;
    public final int action;

    public TagConnectListener(DeviceListAdapter tagManager, int action, PairedDevice tag) {
        this.tagManager = tagManager;
        this.action = action;
        this.tag = tag;
    }

    @Override
    public void onClick(View view) {
        if (BleUtils.hasBluetoothPermissions(this.tagManager.activity)) {
            BluetoothAdapter bluetoothAdapter = this.tagManager.bluetoothAdapter;
            if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                BluetoothDevice device;
                if (this.action == 0) {

                    device = bluetoothAdapter.getRemoteDevice(this.tag.macAddress);

                    // A tag that is tracked and flagged as reconnecting is closed rather than
                    // connected again. The return keeps the connect branch below from running as
                    // well.
                    if (BleUtils.connectedDevices.containsKey(this.tag.macAddress)) {
                        PairedDevice tag = BleUtils.connectedDevices.get(this.tag.macAddress);
                        if (tag != null && tag.reconnecting.get()) {
                            Intent intent = new Intent(this.tagManager.activity, ForegroundService.class);
                            intent.setAction("closeTag_onStartCommand");
                            intent.putExtra("itagdevice", device);
                            this.tagManager.activity.startService(intent);
                            return;
                        }
                    }

                    if (!BleUtils.connectedDevices.containsKey(this.tag.macAddress) &&
                            this.tagManager.progressBar.getVisibility() == View.GONE) {
                        device = bluetoothAdapter.getRemoteDevice(this.tag.macAddress);
                        Intent intent = new Intent(this.tagManager.activity, ForegroundService.class);
                        intent.setAction("connectTag_onStartCommand");
                        intent.putExtra("itagdevice", device);
                        this.tagManager.activity.startService(intent);
                        // Update the progress bar on its own thread
                        this.tagManager.progressBar.post(new ProgressBarUpdater(this.tagManager.progressBar, 1));
                    }
                } else if (this.action == 1) {
                    new DeviceRemoveTask(this.tagManager, this.tag.name, this.tag.macAddress).run();
                }
            } else {
                View rootView = this.tagManager.activity.findViewById(R.id.rootLayout);
                String text = this.tagManager.activity.getString(R.string.please_enable_bluetooth);
                Snackbar.make(rootView, text, Snackbar.LENGTH_LONG).show();
            }
        } else {
            // Bluetooth permission denied, warn user
            View rootView = this.tagManager.activity.findViewById(R.id.rootLayout);
            Snackbar snackbar = Snackbar.make(rootView, R.string.bluetoothwarning, Snackbar.LENGTH_LONG);
            // ViewClickDispatcher mode 0 reads this listener's tagManager to open the app
            // settings.
            snackbar.setAction(R.string.settings_action, new ViewClickDispatcher(0, this));
            snackbar.show();
        }
    }
}
