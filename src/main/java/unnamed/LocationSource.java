/*
 * Defines an extra source of fixes that listeners register with, getting locations on a chosen
 * handler's thread, plus the source's last known fix.
 */
package unnamed;

import android.location.Location;
import android.os.Handler;

/**
 * An additional location source besides the gps/network provider, added to LocationUpdater.sources.
 */
public interface LocationSource {

    /** Starts delivering locations to the listener, on the handler's thread. */
    void register(LocationUpdateListener listener, Handler handler);

    void unregister(LocationUpdateListener listener);

    /** @return The last location this source knows, or null. */
    Location getLastLocation();
}
