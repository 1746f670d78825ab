/*
 * Gives the app one shared Handler on the main looper for posting and cancelling delayed work. It
 * also builds implementations by reflection, loading the class named after the requested type plus
 * an Impl suffix.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

/**
 * Helpers shared by the app: the main thread's handler and the app's implementations.
 */
public final class AppUtils {

    /** Handler on the main looper. */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private AppUtils() {
    }

    public static Handler getMainHandler() {
        return mainHandler;
    }

    public static void postDelayed(Runnable runnable, long delayMillis) {
        mainHandler.postDelayed(runnable, delayMillis);
    }

    public static void removeCallbacks(Runnable runnable) {
        // Only pending posts of this same Runnable instance are removed, so callers must keep the
        // object they posted.
        mainHandler.removeCallbacks(runnable);
    }

    /**
     * @return A new instance of the app's implementation of the type: the class of the same name
     * plus "Impl", in the same package.
     */
    public static <T> T createInstance(Class<T> type) {
        try {
            // The Impl class needs a no-argument constructor that can be reached. If the class
            // does not extend the type, the cast throws ClassCastException, which is not caught
            // here.
            return type.cast(Class.forName(type.getName() + "Impl").getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No implementation of " + type.getName(), e);
        }
    }
}
