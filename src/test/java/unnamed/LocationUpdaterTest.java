/*
 * Tests the location updater under Robolectric against the shadow location manager and stub
 * sources. The tests cover which fix refreshLocation picks, when it notifies or starts updates,
 * how a burst of fixes is collapsed, what a refused fix does, the case with no provider, and what
 * stopping hands on. Each test starts from a fresh updater singleton with one observer that
 * records notified latitudes. The latitudes serve as marks that tell the fixes apart.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LocationUpdaterTest {

    /** A source of the test's: hands out a fixed last location and keeps its listener. */
    private static class TestSource implements LocationSource {
        final Location last;
        LocationUpdateListener listener;

        TestSource(Location last) {
            this.last = last;
        }

        @Override
        public void register(LocationUpdateListener listener, Handler handler) {
            this.listener = listener;
        }

        @Override
        public void unregister(LocationUpdateListener listener) {
            this.listener = null;
        }

        @Override
        public Location getLastLocation() {
            return last;
        }
    }

    private LocationUpdater updater;
    private ShadowLocationManager locationManager;
    /** Latitudes of the states the listener was notified of. */
    private final List<Double> notified = new ArrayList<>();

    /** Drops the updater and the logged flag that outlive a test in Robolectric's sandbox. */
    static void resetUpdater() throws ReflectiveOperationException {
        // Static fields survive between tests in the same sandbox. Without this reset, a test
        // would see the previous updater and a warning flag already set.
        for (String name : new String[] {"instance", "providerNullLogged"}) {
            Field field = LocationUpdater.class.getDeclaredField(name);
            field.setAccessible(true);
            // Setting instance to null makes getInstance build a new updater; the flag goes back
            // to false.
            field.set(null, name.equals("instance") ? null : Boolean.FALSE);
        }
    }

    @Before
    public void setUp() throws Exception {
        resetUpdater();
        updater = LocationUpdater.getInstance();
        // Only the latitude is recorded, since every fix here carries its own latitude as a mark.
        updater.listeners.observers.add(state -> notified.add(state.latitude));
        locationManager = shadowOf((LocationManager) AppContext.context.getSystemService(Context.LOCATION_SERVICE));
    }

    /** A fix of the provider, minutes old, with the latitude as its mark; accuracy 0 means none. */
    private static Location fix(String provider, float accuracy, int minutesOld, double latitude) {
        Location location = new Location(provider);
        // Accuracy is left unset rather than set to 0, so hasAccuracy is false for these fixes.
        if (accuracy > 0) {
            location.setAccuracy(accuracy);
        }
        // Times are relative to the wall clock, so ages in minutes stay right whenever the test
        // runs.
        location.setTime(System.currentTimeMillis() - minutesOld * 60000L);
        location.setLatitude(latitude);
        return location;
    }

    private boolean registered() {
        return locationManager.getLocationUpdateListeners().contains(updater);
    }

    private static void idleMain(long millis) {
        // Advances the paused main looper's clock by that many ms and runs the tasks due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void refreshLocationPrefersFixWithinAccuracyGoal() {
        // The gps fix is the newest, but its 1000 m is worse than the 555 m goal (precision 5 ×
        // about 111 m).
        locationManager.setLastKnownLocation("gps", fix("gps", 1000, 0, 1));
        // The goal is 555 m: an older network fix within it wins, a fused one at it then loses.
        updater.sources.add(new TestSource(fix("network", 100, 5, 2)));
        updater.sources.add(new TestSource(fix("fused", 555, 0, 3)));
        updater.refreshLocation(false);
        assertEquals(2, updater.currentState.latitude, 0);
    }

    @Test
    public void refreshLocationFallsBackToProviderThenNewerFix() {
        // None of these fixes has an accuracy, so only provider and age can decide.
        locationManager.setLastKnownLocation("gps", fix("gps", 0, 0, 1));
        updater.sources.add(new TestSource(fix("network", 0, 5, 2)));
        updater.sources.add(new TestSource(fix("network", 0, 1, 3)));
        updater.sources.add(new TestSource(fix("network", 0, 1, 4)));
        updater.sources.add(new TestSource(fix("gps", 0, 0, 5)));
        updater.refreshLocation(false);
        // Expects latitude 3. The one-minute-old network fixes beat the five-minute one. Latitude
        // 4, added later at the same age, does not replace it. Both gps fixes lose even though
        // they are newer.
        assertEquals(3, updater.currentState.latitude, 0);

        // A fix with an accuracy inside the goal wins even though it is nine minutes old.
        updater.sources.add(new TestSource(fix("fused", 100, 9, 6)));
        updater.refreshLocation(false);
        assertEquals(6, updater.currentState.latitude, 0);
    }

    @Test
    public void refreshLocationNotifiesRecentFixAtOnceElseStartsUpdates() {
        // The expected outcome is that a nine-minute-old fix is notified at once, with no
        // registration for updates.
        updater.sources.add(new TestSource(fix("network", 0, 9, 1)));
        updater.refreshLocation(false);
        // The notification is posted, so the main looper must run before the check.
        idleMain(0);
        assertEquals(List.of(1.0), notified);
        assertFalse(registered());

        // Passing true registers for updates even when a recent fix exists.
        updater.refreshLocation(true);
        assertTrue(registered());
        updater.stopUpdates();

        // With no source and no last known fix, updates must start.
        updater.sources.clear();
        updater.refreshLocation(false);
        assertTrue(registered());
        updater.stopUpdates();

        // An eleven-minute-old fix must instead start updates and bring no new notification, so
        // the cutoff lies between nine and eleven minutes.
        updater.sources.add(new TestSource(fix("network", 0, 11, 2)));
        updater.refreshLocation(false);
        assertTrue(registered());
        idleMain(0);
        assertEquals(List.of(1.0), notified);
    }

    @Test
    public void burstOfFixesGivesOneNotificationWithTheLatest() {
        TestSource source = new TestSource(null);
        updater.sources.add(source);
        // Starting updates registers the updater with each source, so the stub now holds the
        // listener.
        updater.startUpdates(null);
        source.listener.onSourceLocation(source, fix("network", 0, 0, 1));
        idleMain(1500);
        source.listener.onSourceLocation(source, fix("network", 0, 0, 2));
        idleMain(1500);
        assertTrue(notified.isEmpty());
        // Nothing reaches the observer 3 s after the first fix. Within the next 0.5 s, exactly one
        // notification arrives, carrying only the latest latitude.
        idleMain(500);
        assertEquals(List.of(2.0), notified);
    }

    @Test
    public void rejectedLocationLeavesStateAsItWas() {
        // Overrides the acceptance check so that every fix is refused.
        LocationUpdater rejecting = new LocationUpdaterImpl() {
            @Override
            public boolean shouldAcceptLocation(LocationSource currentSource, Location currentLocation,
                    LocationSource newSource, Location newLocation) {
                return false;
            }
        };
        rejecting.currentState = rejecting.createState();
        rejecting.onLocationChanged(fix("gps", 0, 0, 1));
        // A null location means the provider is still null, so the refused fix was never copied
        // in.
        assertNull(rejecting.currentState.getLocation());
    }

    @Test
    public void withNoEnabledProviderRegistersNothingAndWarnsOnce() {
        // With location off, no provider is found. Two startUpdates calls must register nothing
        // and log the warning only once, which is the flag that resetUpdater clears.
        locationManager.setLocationEnabled(false);
        assertNull(updater.getBestProvider());
        updater.startUpdates(null);
        updater.startUpdates(null);
        assertFalse(registered());
        assertEquals(1, ShadowLog.getLogsForTag("LocationUpdater").stream()
                .filter(log -> log.msg.equals("Location provider for COARSE returned null")).count());
    }

    @Test
    public void stopUpdatesUnregistersAndHandsOnOnlyAChangedState() {
        TestSource source = new TestSource(null);
        updater.sources.add(source);
        updater.startUpdates(null);
        // Both the location manager and the source must hold the updater itself as their listener.
        assertTrue(registered() && source.listener == updater);
        updater.stopUpdates();
        assertFalse(registered() || source.listener != null);
        // No log from LocationUpdaterImpl.onStateChanged, because the state did not change.
        assertTrue(ShadowLog.getLogsForTag("LocationUpdaterImpl").isEmpty());

        // Changes the state directly. The next stop must hand it on once, and the later stop, with
        // nothing changed, must not.
        updater.currentState.update(fix("gps", 0, 0, 1));
        updater.startUpdates(null);
        updater.stopUpdates();
        updater.startUpdates(null);
        updater.stopUpdates();
        assertEquals(1, ShadowLog.getLogsForTag("LocationUpdaterImpl").size());
    }
}
