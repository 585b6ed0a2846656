package app.ble;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.function.Predicate;

/**
 * Raw Predicate whose meaning depends on mode: 0 matches a PairedDevice against a
 * DeviceRemoveTask's address, any other mode checks a permission string against a Context.
 */
public final class DeviceFilterPredicate implements Predicate {
    public final int mode;
    public final Object predicateContext;

    public DeviceFilterPredicate(int mode, Object predicateContext) {
        this.mode = mode;
        this.predicateContext = predicateContext;
    }

    @Override
    public final boolean test(Object value) {
        switch (mode) {
            case 0:
                // matches the device with the task's MAC address
                PairedDevice device = (PairedDevice) value;
                DeviceRemoveTask task = (DeviceRemoveTask) predicateContext;
                // Compared ignoring case, so a differently cased MAC still matches.
                return device.macAddress.equalsIgnoreCase(task.address);
            default:
                // true if the given permission is granted
                return (((Context) predicateContext).checkSelfPermission((String) value)
                        == PackageManager.PERMISSION_GRANTED);
        }
    }
}
