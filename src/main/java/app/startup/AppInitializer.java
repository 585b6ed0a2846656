/*
 * Runs app startup initializers listed in a metadata bundle. discoverInitializers collects the
 * classes whose bundle value matches the androidx_startup string, then initializeComponent builds
 * each one after its dependencies, recursing depth first. Results are cached per class in
 * mInitialized, so a component shared by several initializers is created once. A set of
 * in-progress classes detects dependency cycles.
 */
package app.startup;

import android.content.Context;
import android.os.Bundle;
import android.os.Trace;

import androidx.startup.Initializer;
import androidx.startup.StartupException;

import garlera.app.itag.R;
import util.Utils;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public final class AppInitializer {
    /**
     * volatile makes the double-checked lock in getInstance publish a fully constructed instance
     * to other threads.
     */
    public static volatile AppInitializer sInstance;
    public final Context mContext;
    public final HashMap<Class<?>, Object> mInitialized;
    public final HashSet<Class<?>> mDiscovered;
    public static final Object sLock;

    static {
        sLock = new Object();
    }

    public AppInitializer(Context context) {
        // Only the application context is kept, so the singleton does not keep an activity alive.
        context = context.getApplicationContext();
        this.mContext = context;
        this.mDiscovered = new HashSet<>();
        this.mInitialized = new HashMap<>();
    }

    public static AppInitializer getInstance(Context context) {
        if (sInstance == null) {
            synchronized (sLock) {
                if (sInstance == null) {
                    sInstance = new AppInitializer(context);
                }
            }
        }
        return sInstance;
    }

    public final void discoverInitializers(Bundle bundle) {
        String startupName = this.mContext.getString(R.string.androidx_startup);

        if (bundle != null) {
            try {
                HashSet<Class<?>> initializing = new HashSet<>();

                // Keys whose value matches the expected name are initializer class names
                Iterator<String> it = bundle.keySet().iterator();
                while (it.hasNext()) {
                    String key = it.next();
                    String value = bundle.getString(key, null);
                    // Only entries whose value equals the startup marker count: an entry mapping a
                    // class name to that marker is loaded, other metadata keys are skipped, and a
                    // loaded class that is not an Initializer is ignored.
                    if (startupName.equals(value)) {
                        Class<?> cls = Class.forName(key);
                        if (Initializer.class.isAssignableFrom(cls)) {
                            this.mDiscovered.add(cls);
                        }
                    }
                }
                for (Class<?> cls : this.mDiscovered) {
                    initializeComponent(cls, initializing);
                }
            } catch (ClassNotFoundException e) {
                throw new StartupException(e);
            }
        }
    }

    public final Object initializeComponent(Class<?> cls, HashSet<Class<?>> set) {
        List<Class<?>> dependencies;

        boolean tracing = androidx.tracing.Trace.isEnabled();
        try {
            if (tracing) {
                String className = cls.getSimpleName();
                Trace.beginSection(Utils.traceName(className));
            }

            // set holds the classes on the current recursion path, so if A depends on B and B
            // depends on A, creating B finds A still in the set and throws, and the error reaches
            // the caller wrapped in StartupException.
            if (set.contains(cls)) {
                String format = "Cannot initialize " + cls.getName() + ". Cycle detected.";
                throw new IllegalStateException(format);
            }

            Object result = this.mInitialized.get(cls);
            // Using containsKey rather than a null check means an initializer that returned null
            // still counts as done and is not run again.
            if (!this.mInitialized.containsKey(cls)) {
                set.add(cls);
                try {
                    Constructor<?> constructor = cls.getDeclaredConstructor(null);
                    Initializer initializer = (Initializer) constructor.newInstance(null);
                    dependencies = initializer.dependencies();
                    if (!dependencies.isEmpty()) {
                        Iterator<Class<?>> iterator = dependencies.iterator();
                        while (iterator.hasNext()) {
                            Class<?> dependency = iterator.next();
                            if (!this.mInitialized.containsKey(dependency)) {
                                initializeComponent(dependency, set);
                            }
                        }
                    }

                    result = initializer.create(this.mContext);
                    // cls leaves the in-progress set only after create succeeds, just before its
                    // result is cached.
                    set.remove(cls);
                    this.mInitialized.put(cls, result);
                } catch (Throwable throwable) {
                    throw new StartupException(throwable);
                }
            }

            return result;
        } finally {
            Trace.endSection();
        }
    }
}
