package garlera.app.itag;

import android.app.Application;

import com.google.android.material.color.DynamicColors;

/**
 * Applies dynamic colours to every activity only when the device offers them.
 */
public class ThisApp extends Application {
    @Override
    public final void onCreate() {
        super.onCreate();
        if(DynamicColors.isDynamicColorAvailable()) {
            DynamicColors.applyToActivitiesIfAvailable(this);
        }
    }
}
