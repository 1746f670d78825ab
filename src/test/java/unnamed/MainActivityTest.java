/*
 * Drives MainActivity through Robolectric's activity lifecycle against the shadow location
 * manager. With coarse permission granted, a simulated fix must reach the text view, and pausing
 * must leave no location listener. Without the permission, the activity must request it and
 * register nothing. The updater singleton is reset first, so state from other tests does not carry
 * over.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;

/** The start: MainActivity launched as the launcher would. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ShadowLocationManager locationManager;

    @Before
    public void setUp() throws Exception {
        LocationUpdaterTest.resetUpdater();
        locationManager = shadowOf((LocationManager) AppContext.context.getSystemService(Context.LOCATION_SERVICE));
    }

    @Test
    public void showsFixFromLocationServiceAndUnregistersWhenPaused() throws Exception {
        // The permission is granted before setup, so the first onResume gets past the permission
        // check.
        shadowOf((Application) AppContext.context).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();

        Location fix = new Location("gps");
        fix.setLatitude(52.5);
        fix.setLongitude(13.25);
        fix.setTime(System.currentTimeMillis());
        locationManager.simulateLocation(fix);
        Field handler = LocationUpdater.class.getDeclaredField("handler");
        handler.setAccessible(true);
        // The updater's private handler is read by reflection so the test can run its looper's
        // queued work, where the simulated fix is handled.
        shadowOf(((Handler) handler.get(LocationUpdater.getInstance())).getLooper()).idle();
        // Two seconds on the main looper lets the delayed state notification reach the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // The TextView is the only child of the content frame, because setContentView put it
        // there.
        TextView text = (TextView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("52.5, 13.25", text.getText().toString());

        controller.pause();
        // onPause removed the activity and refreshed updates, which must leave no listener
        // registered.
        assertTrue(locationManager.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void withoutPermissionRequestsItAndRegistersNothing() {
        // No permission is granted, so onResume requests it and returns early.
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertArrayEquals(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(locationManager.getLocationUpdateListeners().isEmpty());
    }
}
