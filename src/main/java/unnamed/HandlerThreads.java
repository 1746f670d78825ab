/*
 * Starts a named HandlerThread and returns a handler bound to its looper, so the callback handles
 * messages off the main thread.
 */
package unnamed;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * Starts background threads with a looper.
 */
public final class HandlerThreads {

    private HandlerThreads() {
    }

    /**
     * @return A handler with the callback on a new, started HandlerThread of the given name.
     */
    public static Handler create(String name, Handler.Callback callback) {
        HandlerThread thread = new HandlerThread(name);
        // The thread must be started before getLooper, which waits until the looper exists.
        thread.start();
        return new Handler(thread.getLooper(), callback);
    }
}
