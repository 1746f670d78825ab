/*
 * Shows the latitude and longitude from the location updater in one text view while the activity
 * is in the foreground. On resume, it requests coarse location permission if that is missing.
 * Otherwise it joins the updater's observers, then refreshes updates and the location. On pause it
 * leaves the observers and refreshes updates again, which the tests expect to unregister the
 * updater.
 */
package unnamed;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the device's location while the app is in front.
 */
public class MainActivity extends Activity implements LocationStateListener {

    /** Shows the latitude and longitude of the location state. */
    private TextView textView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        textView = new TextView(this);
        setContentView(textView);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The platform resumes the activity again once the user has answered.
        if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // Nothing here handles the result by its request code; the check above simply runs
            // again on the next resume.
            requestPermissions(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
            return;
        }

        LocationUpdater updater = LocationUpdater.getInstance();
        // Joining comes before refreshUpdates, and on pause leaving comes before it, so each
        // refresh sees the changed observer list.
        updater.listeners.observers.add(this);
        updater.refreshUpdates();
        updater.refreshLocation(false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocationUpdater updater = LocationUpdater.getInstance();
        updater.listeners.observers.remove(this);
        updater.refreshUpdates();
    }

    @Override
    public void onLocationStateChanged(LocationState state) {
        // This touches a view, so it must be delivered on the main thread.
        textView.setText(state.latitude + ", " + state.longitude);
    }
}
