/*
 * Callback that a location source calls with each new fix, passing itself along.
 */
package unnamed;

import android.location.Location;

/**
 * Receives the locations that a LocationSource delivers.
 */
public interface LocationUpdateListener {

    void onSourceLocation(LocationSource source, Location location);
}
