/*
 * Callback that receives the location state when the updater reports a change.
 */
package unnamed;

/**
 * Receives the location state whenever the LocationUpdater notifies a change.
 */
public interface LocationStateListener {

    void onLocationStateChanged(LocationState state);
}
