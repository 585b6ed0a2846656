/*
 * Builds a kind-0 BroadcastTracker for the charging and discharging actions, then sets its first
 * state from the battery broadcast.
 */
package constraints;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * Tracks whether the device is charging; the first state comes from the sticky battery-changed
 * broadcast.
 */
public final class ChargingTracker extends BroadcastTracker {
    public static final String TAG = "BatteryChrgTracker";

    public ChargingTracker(final Context context) {
        super(context, 0, BatteryManager.ACTION_CHARGING, BatteryManager.ACTION_DISCHARGING);
        // Registering a null receiver only returns the sticky intent; nothing stays registered by
        // this call.
        final Intent battery = context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery != null) {
            final int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            // A full battery counts as charging; with no sticky intent the state stays null.
            setState(status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL);
        }
    }
}
