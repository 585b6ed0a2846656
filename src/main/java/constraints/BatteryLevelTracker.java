package constraints;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * Tracks whether the battery is not low; the first state comes from the sticky battery-changed
 * broadcast: an unknown status, or a level above 15 percent, is not low.
 */
public final class BatteryLevelTracker extends BroadcastTracker {
    public static final String TAG = "BatteryNotLowTracker";

    public BatteryLevelTracker(final Context context) {
        super(context, 1, Intent.ACTION_BATTERY_OKAY, Intent.ACTION_BATTERY_LOW);
        // With a null receiver this only returns the sticky intent; nothing is registered.
        final Intent battery = context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // Without a sticky intent the state stays null, that is, unknown.
        if (battery != null) {
            final int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            // Example: level 15 of scale 100 gives 0.15, which is not above 0.15, so low. Missing
            // extras give -1 / -1 = 1.0, so not low.
            final float level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) / (float) battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            setState(status == BatteryManager.BATTERY_STATUS_UNKNOWN || level > 0.15f);
        }
    }
}
