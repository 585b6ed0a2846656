/*
 * Renames a stored paired device off the main thread and reloads group 0 of the adapter from the
 * database. The finally block always posts ListRefreshRunnable mode 2 to the main thread, while
 * the app-only paired-list-changed broadcast carrying the MAC address goes out only when
 * renameDevice reported success.
 */
package app.ble;

import android.content.Intent;

import java.util.ArrayList;

public final class DeviceSaveTask implements Runnable {
    public final DeviceListAdapter adapter;
    public final String address;
    public final String name;
    public boolean success = false;

    /**
     * Takes address before name, the reverse of DeviceRemoveTask's constructor.
     */
    public DeviceSaveTask(DeviceListAdapter adapter, String address, String name) {
        this.adapter = adapter;
        this.address = address;
        this.name = name;
    }

    @Override
    public final void run() {
        String mac = this.address;
        DeviceListAdapter adapter = this.adapter;

        try {
            try (TrackingDatabase db = TrackingDatabase.getInstance(adapter.activity)) {
                // Group 0 is reloaded even when the rename returns false, and any exception leaves
                // success false.
                success = db.renameDevice(mac, this.name);
                ArrayList<PairedDevice> paired = db.getPairedDevices();
                adapter.childrenByGroup.put(adapter.groups.get(0), paired);
            }
        } catch (Exception e) {
        } finally {
            // refresh the adapter on the main thread
            adapter.handler.post(new ListRefreshRunnable(2, this));
            // if paired devices changed, broadcast it within the app
            if (success) {
                Intent intent = new Intent("INTENTACTION_PAIREDDEVICELIST_CHANGED");
                intent.putExtra("macaddress", mac);
                adapter.activity.sendBroadcast(
                        intent.setPackage(adapter.activity.getPackageName())
                );
            }
        }
    }
}
