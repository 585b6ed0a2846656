package work;

import android.util.Log;

/**
 * The shared logger of the background-work parts; it writes to the Android log.
 */
public final class LogHelper {
    /**
     * Created when the class loads, so every caller shares this one instance.
     */
    private static final LogHelper INSTANCE = new LogHelper();

    public static LogHelper getInstance() {
        return INSTANCE;
    }

    public void debug(final String tag, final String message) {
        Log.d(tag, message);
    }
}
