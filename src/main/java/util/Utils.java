package util;

/**
 * Helpers for trace section names.
 */
public final class Utils {
    /** The platform's limit on the length of a trace section name. */
    public static final int MAX_TRACE_LABEL_LENGTH = 127;

    /**
     * Returns the name as is when it fits, otherwise its first 127 characters, since a longer
     * section name makes the platform's Trace.beginSection throw.
     */
    public static String traceName(String name) {
        // Lengths are counted in chars: a 127-char name comes back as is, and a 200-char name
        // comes back as its first 127.
        if (name.length() <= MAX_TRACE_LABEL_LENGTH) {
            return name;
        }
        return name.substring(0, MAX_TRACE_LABEL_LENGTH);
    }
}
