/*
 * Adds a device to the stored paired list when its MAC address is not stored yet, then updates the
 * adapter's groups off the main thread: group 0 is reloaded from the database and the matching
 * entry is dropped from group 1, the scanned list. The finally block posts ListRefreshRunnable
 * mode 1 to the main thread even after an exception, and sends the app-only paired-list-changed
 * broadcast only when the insert gave a positive row id.
 */
package app.ble;

import android.content.Intent;

import java.util.ArrayList;

public final class DeviceRemoveTask implements Runnable {
    public final DeviceListAdapter adapter;
    public final String address;
    public final String name;
    /**
     * Scanned devices left after removal; stays 0 when the device was already paired or group 1
     * was empty or missing.
     */
    public int count = 0;
    /**
     * Row id from the insert; only a value above 0 triggers the broadcast.
     */
    public long rowId = 0;

    /**
     * Takes name before address.
     */
    public DeviceRemoveTask(DeviceListAdapter adapter, String name, String address) {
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
                // An already-paired address skips the whole update, so rowId stays 0 and nothing
                // is broadcast.
                if(!db.hasPairedDevice(mac)) {
                    this.rowId = db.insertPairedDevice(this.name, mac);
                    ArrayList<PairedDevice> paired = db.getPairedDevices();
                    adapter.childrenByGroup.put(adapter.groups.get(0), paired);
                    ArrayList<PairedDevice> scanned = adapter.childrenByGroup.get(adapter.groups.get(1));
                    if (scanned != null && !scanned.isEmpty()) {
                        // remove the device from the list, since we no longer have to show it
                        scanned.removeIf(new DeviceFilterPredicate(0, this));
                        adapter.childrenByGroup.put(adapter.groups.get(1), scanned);
                        // For example, three scanned devices with one MAC matching ignoring case
                        // leave a count of 2.
                        this.count = scanned.size();
                    } else {
                        // A missing group 1 gets a fresh empty list, so later lookups of group 1
                        // find a list.
                        adapter.childrenByGroup.put(adapter.groups.get(1), new ArrayList<PairedDevice>());
                    }
                }
            }
        } catch (Exception e) {
        } finally {
            // refresh the adapter on the main thread
            adapter.handler.post(new ListRefreshRunnable(1, this));
            // if paired devices changed, broadcast it within the app
            if (this.rowId > 0) {
                Intent intent = new Intent("INTENTACTION_PAIREDDEVICELIST_CHANGED");
                intent.putExtra("macaddress", mac);
                adapter.activity.sendBroadcast(
                        intent.setPackage(adapter.activity.getPackageName())
                );
            }
        }
    }
}
