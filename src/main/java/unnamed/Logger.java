/*
 * Formats messages with String.format before writing them to the Android log at debug, info or
 * warning level. A format that needs more arguments than were given throws.
 */
package unnamed;

import android.util.Log;

/**
 * Writes formatted messages to the Android log.
 */
public final class Logger {

    private Logger() {
    }

    public static void debug(String tag, String format, Object... args) {
        Log.d(tag, String.format(format, args));
    }

    public static void info(String tag, String format, Object... args) {
        Log.i(tag, String.format(format, args));
    }

    public static void warn(String tag, String format, Object... args) {
        Log.w(tag, String.format(format, args));
    }
}
