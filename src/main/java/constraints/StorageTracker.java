package constraints;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Tracks whether device storage is not low; the first state comes from the sticky storage
 * broadcast, and without one storage counts as not low.
 */
public final class StorageTracker extends BroadcastTracker {
    public static final String TAG = "StorageNotLowTracker";

    public StorageTracker(final Context context) {
        super(context, 2, Intent.ACTION_DEVICE_STORAGE_OK, Intent.ACTION_DEVICE_STORAGE_LOW);
        final IntentFilter filter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_OK);
        filter.addAction(Intent.ACTION_DEVICE_STORAGE_LOW);
        // Returns the sticky intent of whichever of the two actions was sent last.
        final Intent storage = context.getApplicationContext().registerReceiver(null, filter);
        // A low-storage intent means low; OK or none means not low.
        setState(storage == null || !Intent.ACTION_DEVICE_STORAGE_LOW.equals(storage.getAction()));
    }
}
