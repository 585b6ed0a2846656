package garlera.app.itag;

import android.app.Application;

import e1.d_2;
import e1.e;

/**
 * Registers lifecycle callbacks only when e.a() returns true.
 */
public class ThisApp extends Application {
    @Override
    public final void onCreate() {
        super.onCreate();
        if(e.a()) {
            registerActivityLifecycleCallbacks(new d_2());
        }
    }
}
