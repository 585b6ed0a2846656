package app.ble;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;

import garlera.app.itag.MainActivity;

import java.util.ArrayList;

/**
 * Runnable run off the main thread for a paired device, picked by mode; any UI change is posted to
 * the adapter's main-thread handler or started as an activity.
 */
public final class DeviceTask implements Runnable {
    // 0 = delete the paired device, any other value = show its stored location on a map
    public final int mode;
    public final DeviceListAdapter adapter;
    public final String address;

    public DeviceTask(DeviceListAdapter adapter, String address, int mode) {
        this.mode = mode;
        this.adapter = adapter;
        this.address = address;
    }

    @Override
    public final void run() {

        switch (mode) {

            // mode == 0, delete a device from the list of paired devices
            case 0:
                // Fields are copied into locals because the finally block needs the address and
                // adapter whatever happens in the try.
                String mac = this.address;
                DeviceListAdapter adapter = this.adapter;
                boolean changed = false;
                try {
                    // The store is closed by try-with-resources before the refresh is posted, so
                    // the handle is released even when deletion throws.
                    try (TrackingDatabase db = TrackingDatabase.getInstance(adapter.activity)) {
                        changed = db.deletePairedDevice(mac);
                        ArrayList<PairedDevice> paired = db.getPairedDevices();
                        // Group 0 is replaced with a fresh list read back from the store, so the
                        // UI mirrors storage rather than patching the old list.
                        adapter.childrenByGroup.put(adapter.groups.get(0), paired);
                    }
                } catch (Exception e) {
                } finally {
                    // refresh the adapter on the main thread
                    adapter.handler.post(new ListRefreshRunnable(0, this));
                    // if paired devices changed, broadcast it within the app
                    if (changed) {
                        // The broadcast goes out only when the delete reported a change;
                        // setPackage below keeps it inside this app.
                        Intent intent = new Intent("INTENTACTION_PAIREDDEVICELIST_CHANGED");
                        intent.putExtra("macaddress", mac);
                        adapter.activity.sendBroadcast(
                                intent.setPackage(adapter.activity.getPackageName())
                        );
                    }
                }
                break;

            // any other mode, opens the device's stored location in the maps app or a browser
            default:
                mac = this.address;
                adapter = this.adapter;
                // Stays true unless the maps app resolves; together with an empty url this falls
                // through to the no-location message.
                boolean cannotSend = true;
                String url = "";
                Intent geoIntent = null;
                MainActivity activity = adapter.activity;

                try {
                    try (TrackingDatabase locationStoreHandle = TrackingDatabase.getInstance(activity)) {
                        boolean isMac = locationStoreHandle.hasPairedDevice(mac);

                        if (isMac) {
                            PairedDevice device = locationStoreHandle.getPairedDevice(mac);

                            // A location is offered only for a device with stored coordinates;
                            // otherwise nothing is opened.
                            if (device.latitude != null && device.longitude != null) {
                                geoIntent = new Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse(BleUtils.buildGeoUri(device))
                                );
                                geoIntent.setPackage("com.google.android.apps.maps");
                                // resolveActivity returns null when no installed app handles the
                                // package-bound intent, which is the cue to fall back to a browser
                                // URL.
                                if (geoIntent.resolveActivity(activity.getPackageManager()) != null) {
                                    cannotSend = false;
                                } else {
                                    url = BleUtils.buildMapUrl(device);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                } finally {
                    // Runs even if the store threw, so the user always gets a map, a browser or
                    // the message.
                    if(!cannotSend) {
                        // Maps app is installed
                        activity.startActivity(geoIntent);
                    } else if(url.length() > 1) {
                        // Maps app is not installed, open browser url instead
                        Intent browser = new Intent(Intent.ACTION_VIEW);
                        browser.setData(Uri.parse(url));
                        activity.startActivity(browser);
                    } else {
                        // no location available: show a message
                        View rootView = activity.findViewById(2131296523);
                        Snackbar noData = Snackbar.make(rootView, 2131820651, Snackbar.LENGTH_SHORT);
                        noData.show();
                    }
                }
                break;
        }
    }
}
