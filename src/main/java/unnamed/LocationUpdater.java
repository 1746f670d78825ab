package unnamed;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;

import java.util.LinkedList;

/**
 * Provides location updates from the Android location service and from additional location sources.
 *
 * Functionality provided:
 *  - Wrapper to Android API.
 *  - Filtering location updates.
 *  - Determining the current known 'closest' location, regardless of [in]completeness.
 */
public abstract class LocationUpdater implements LocationListener, LocationUpdateListener {

    /**
     * Static, so the null provider warning is logged once until a provider is found again.
     */
    private static boolean providerNullLogged = false;

    private static LocationUpdater instance;

    /**
     * The location state of this device, may not be complete but valid none-the-less. Retrieved from
     * the last known sources if recent enough.
     */
    public LocationState currentState;

    /** Copy of the currentState, synced when it differs on reset. */
    private LocationState idleState;

    /** The current source from which the currentState was filled. */
    private LocationSource activeSource;

    /** Listens to state change */
    public ObserverList<LocationState, LocationStateListener> listeners;

    private ObserverList.Notifier<LocationState, LocationStateListener> notifier =
            new ObserverList.Notifier<LocationState, LocationStateListener>() {
                @Override
                public final void dispatch(LocationState event, LocationStateListener observer) {
                    observer.onLocationStateChanged(event);
                }
            };

    /** Additional location source to give extra input besides the gps/network provider. */
    public final LinkedList<LocationSource> sources = new LinkedList<>();

    /** Whether we've currently got location updates subscribed. */
    private boolean updatesRegistered;

    /** Notifies the listeners of the current state. */
    private Runnable notifyRunnable = new Runnable() {
        @Override
        public final void run() {
            // Observers receive the shared currentState object.
            listeners.notifyObservers(currentState);
        }
    };

    /** Location service. */
    private final LocationManager locationManager;

    /** Handler where the LocationManager callbacks get performed on. */
    private final Handler handler;

    public static synchronized LocationUpdater getInstance() {
        if (instance == null) {
            // currentState is created after construction because createState is abstract;
            // idleState starts as an equal copy, so resetState does nothing until currentState
            // changes.
            instance = AppUtils.createInstance(LocationUpdater.class);
            instance.currentState = instance.createState();
            instance.idleState = new LocationState(instance.currentState);
        }

        return instance;
    }

    public LocationUpdater() {

        listeners =
                new ObserverList<>(AppUtils.getMainHandler(), notifier);

        locationManager = (LocationManager) AppContext.context
                .getSystemService(Context.LOCATION_SERVICE);

        // LocationManager and source callbacks run on this handler's thread.
        handler = HandlerThreads.create("location-updater", null);
    }

    public abstract LocationState createState();

    public abstract void onStateChanged(LocationState state);

    /**
     * @return The best coarse provider that might deliver a location result.
     */
    public final String getBestProvider() {

        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);

        // Only enabled providers are considered; returns null when none matches.
        return locationManager.getBestProvider(criteria, true);
    }

    public final void startUpdates(String provider) {

        // Guards updatesRegistered so concurrent start and stop calls register or unregister only
        // once.
        synchronized (this) {

            if (!updatesRegistered) {

                if (provider == null) {
                    provider = getBestProvider();
                }

                if (provider == null) {
                    if (!providerNullLogged) {
                        Logger.warn("LocationUpdater", "Location provider for COARSE returned null");
                    }
                    providerNullLogged = true;
                } else {
                    providerNullLogged = false;
                    // Requests updates at most every 2500 * 60 = 150000 ms (2.5 minutes) and only
                    // after a move of 500 meters; callbacks run on the updater's own looper, not
                    // the caller's thread.
                    locationManager.requestLocationUpdates(provider, 2500 * 60L,
                            500.0f, this, handler.getLooper());

                    for (LocationSource source : sources) {
                        source.register(this, handler);
                    }
                    updatesRegistered = true;
                }
            }
        }
    }

    public final void refreshUpdates() {
        // if no listeners for location, stop subscription
        if (listeners.observers.isEmpty()) {
            stopUpdates();
        } else {
            startUpdates(null);
        }
    }

    public final void stopUpdates() {

        boolean didStop = false;

        synchronized (this) {
            if (updatesRegistered) {
                locationManager.removeUpdates(this);
                for (LocationSource source : sources) {
                    source.unregister(this);
                }

                updatesRegistered = false;
                didStop = true;

                Logger.debug("LocationUpdater", "location updates unregister");
            }
        }

        // Runs outside the lock and only when updates were actually registered.
        if (didStop) {
            resetState();
        }
    }

    public final void resetState() {
        // The subclass receives the idleState copy, never currentState itself.
        if (!idleState.equals(currentState)) {
            // sync the copy with the current state and hand it to the subclass.
            idleState.copyFrom(currentState);
            onStateChanged(idleState);
        }
    }

    /**
     * Provides some (unsafe) way of determining the provider precedence based on value of the Location
     * provider.
     *
     * @param location For which to determine the `priority` with regards to it being active/up-to-date.
     * @return int priority, lowest number, the more important the provider (Integer.MAX_VALUE if the location or its provider is null).
     */
    private static int getProviderPriority(Location location) {

        // Lower wins: fused 0, network 1, any other provider 3. A null location or provider gets
        // Integer.MAX_VALUE, so any named provider beats it.
        if (location == null) return Integer.MAX_VALUE;

        String provider = location.getProvider();

        if (provider == null) {
            return Integer.MAX_VALUE;
        } else if ("fused".equals(provider)) {
            return 0;
        } else if ("network".equals(provider)) {
            return 1;
        } else {
            return 3;
        }
    }

    /**
     * Ask location sources to see if they can offer a better location, this will then become the new
     * current location in this class / currentState. Listeners of this class will be notified via a
     * callback with the result, or location updates are started if no recent location is known.
     *
     * @param forceUpdates Whether to always force a new location request (by default there's no
     * new location request if the current state contains data from at most 10 minutes ago).
     */
    public final void refreshLocation(boolean forceUpdates) {

        String bestProviderName = this.getBestProvider();
        Location closest = null;
        LocationSource closestSource = null;

        // check local GPS manager.
        if (bestProviderName != null) {
            // May be null when the provider has no cached fix.
            closest = this.locationManager.getLastKnownLocation(bestProviderName);
        }

        if (closest == null) {
            Logger.info("LocationUpdater", "location provider '%s' has no last known location", bestProviderName);
        }

        for (LocationSource source : this.sources) {

            Location sourceLocation = source.getLastLocation();

            // Check if provided location is better than those we've already found.
            boolean accept = false;

            // Taken even when sourceLocation is null; closest then stays null, so the next source
            // replaces it.
            if (closest == null) {
                closest = sourceLocation;
                accept = true;
            } else if (sourceLocation == null) { // nothing better than null.
                accept = false;
            } else {

                // Whether the accuracy comparison alone already decided.
                boolean decided = false;

                if (!closest.hasAccuracy() || !sourceLocation.hasAccuracy()) {
                    // cannot check comparison accuracy if one of the two sources cannot provide accuracy.
                    // use specificity (provider) + age instead:
                } else {

                    // accuracy threshold derived from the state's precision.
                    final int accuracyThreshold = (int) (LocationState.precision * 111.0);

                    // Strict comparison, so an accuracy exactly equal to the threshold counts as
                    // not precise.
                    boolean closestPrecise = closest.getAccuracy() < accuracyThreshold;
                    boolean sourcePrecise = sourceLocation.getAccuracy() < accuracyThreshold;

                    // When both or neither are precise, decided stays false and provider priority
                    // plus age choose.
                    if (closestPrecise && sourcePrecise) {
                        // if both returned result are of higher precision than the precision-goal then we go by provider and age.
                    } else if (!closestPrecise && sourcePrecise) {
                        // source location will always match our criteria because it's location is within precision goal.
                        accept = true;
                        decided = true;
                    } else if (closestPrecise && !sourcePrecise) {
                        // closest location will always match our criteria because it's location is within precision goal.
                        accept = false;
                        decided = true;
                    }
                }

                if (!decided) {
                    // Determine accept based on the provider preference and age.
                    int curPriority = getProviderPriority(closest);
                    int newPriority = getProviderPriority(sourceLocation);

                    if (curPriority < newPriority) {
                        accept = false;
                    } else if (newPriority < curPriority) {
                        accept = true;
                    } else {
                        // On equal priority only a strictly newer fix wins; a tie in time keeps
                        // the current one.
                        accept = sourceLocation.getTime() > closest.getTime();
                    }
                }
            }

            if (accept) {
                closest = sourceLocation;
                closestSource = source;
            }
        }

        // With no location found the state keeps its old timestamp, so the recency check below
        // judges the previous fix.
        if (closest != null) {
            this.currentState.update(closest);
            this.activeSource = closestSource;
        }

        // Inclusive window of 10 * 60000 = 600000 ms.
        boolean isRecent = System.currentTimeMillis() - this.currentState.timestamp <= DateUtils.MINUTE_IN_MILLIS*10;

        // bestProviderName may be null here; startUpdates then looks up the best provider again.
        if (forceUpdates || !isRecent || closest == null) {
            // Force updates if we have no recent location.
            startUpdates(bestProviderName);
        } else {

            // Immediate notification, unlike the 2 second delay in onSourceLocation.
            currentState.update(closest);
            this.activeSource = closestSource;

            this.listeners.notifyObservers(this.currentState);
        }
    }

    // LocationListener implementation

    @Override
    public final void onLocationChanged(Location location) {
        // A null source marks a fix from the platform LocationManager.
        onSourceLocation(null, location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {
        Logger.debug("LocationUpdater", "provEnabled %s", provider);
    }

    @Override
    public void onProviderDisabled(String provider) {
        Logger.debug("LocationUpdater", "provDisabled %s", provider);
    }

    /**
     * Hook for subclasses: currentSource/currentLocation are the active source and current location,
     * newSource/newLocation the incoming ones; the default accepts every location.
     */
    public boolean shouldAcceptLocation(LocationSource currentSource, Location currentLocation,
            LocationSource newSource, Location newLocation) {
        return true;
    }

    // LocationUpdateListener implementation

    @Override
    public final void onSourceLocation(LocationSource source, Location location) {

        boolean accept = shouldAcceptLocation(this.activeSource, currentState.getLocation(), source, location);

        if (!accept) {
            Logger.debug("LocationUpdater", "ignoring location change");
        } else {

            this.currentState.update(location);
            this.activeSource = source;

            // Cancels any pending notification and reposts it 2 seconds later, so a burst
            // of updates within 2 seconds ends in one notification carrying the latest state.
            AppUtils.removeCallbacks(notifyRunnable);
            AppUtils.postDelayed(notifyRunnable, 2 * DateUtils.SECOND_IN_MILLIS);
        }
    }
}
