package constraints;

import android.content.Context;
import android.content.IntentFilter;

import app.ble.MultiActionReceiver;

/**
 * The state of one device condition, kept up to date by a MultiActionReceiver of type 1 that the
 * tracker registers for its actions. kind 0 is charging, 1 battery level and any other kind
 * storage; TRUE means the condition is met.
 */
public class BroadcastTracker {
    public final int kind;
    /**
     * Created before the constructor body, so the receiver exists when it is registered.
     */
    public final MultiActionReceiver receiver = new MultiActionReceiver(1, this);
    /**
     * Null until the first state is known.
     */
    public volatile Boolean state;

    public BroadcastTracker(final Context context, final int kind, final String... actions) {
        this.kind = kind;
        final IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // The application context is used so the registration is not tied to one activity.
        context.getApplicationContext().registerReceiver(receiver, filter);
    }

    public void setState(final Boolean state) {
        this.state = state;
    }
}
