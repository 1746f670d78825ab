/*
 * Supplies the updater's concrete behavior: a plain LocationState as its state, and an info log
 * line with latitude and longitude on each state change.
 */
package unnamed;

/**
 * The app's LocationUpdater.
 */
public class LocationUpdaterImpl extends LocationUpdater {

    @Override
    public LocationState createState() {
        return new LocationState();
    }

    @Override
    public void onStateChanged(LocationState state) {
        Logger.info("LocationUpdaterImpl", "idle state %f, %f", state.latitude, state.longitude);
    }
}
