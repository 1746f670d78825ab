/*
 * Holds one location fix as plain fields. update fills them from a Location, and getLocation
 * builds a Location from them again. The provider field also shows whether any fix was taken:
 * while it is null, getLocation returns null, and this also holds after an update from a fix whose
 * provider was null. Copies are made through the copy constructor or copyFrom. equals compares all
 * five fields, so two states are equal only when they describe the same fix.
 */
package unnamed;

import android.location.Location;

import java.util.Objects;

/**
 * The last known location of this device, filled from location fixes.
 */
public class LocationState {

    /**
     * Precision goal in thousandths of a degree; a thousandth of a degree of latitude is about
     * 111 meters.
     */
    public static int precision = 5;

    /** Latitude of the last fix, in degrees. */
    public double latitude;

    /** Longitude of the last fix, in degrees. */
    public double longitude;

    /** Accuracy of the last fix in meters, null when the fix had none. */
    public Float accuracy;

    /** Provider of the last fix, null before the first update. */
    public String provider;

    /** Time of the last fix in ms since the epoch. */
    public long timestamp;

    public LocationState() {
    }

    public LocationState(LocationState other) {
        copyFrom(other);
    }

    public final void copyFrom(LocationState other) {
        latitude = other.latitude;
        longitude = other.longitude;
        accuracy = other.accuracy;
        provider = other.provider;
        timestamp = other.timestamp;
    }

    public final void update(Location location) {
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        // Boxing keeps an absent accuracy apart from an accuracy of 0.
        accuracy = location.hasAccuracy() ? location.getAccuracy() : null;
        provider = location.getProvider();
        timestamp = location.getTime();
    }

    /**
     * @return A location made from this state, null before the first update.
     */
    public final Location getLocation() {
        if (provider == null) {
            return null;
        }

        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Setting accuracy only when present keeps hasAccuracy false on the rebuilt Location, the
        // same as on the fix it came from.
        if (accuracy != null) {
            location.setAccuracy(accuracy);
        }
        location.setTime(timestamp);
        return location;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof LocationState)) {
            return false;
        }

        LocationState other = (LocationState) o;
        return latitude == other.latitude && longitude == other.longitude
                && Objects.equals(accuracy, other.accuracy)
                && Objects.equals(provider, other.provider) && timestamp == other.timestamp;
    }

    @Override
    public int hashCode() {
        return Objects.hash(latitude, longitude, accuracy, provider, timestamp);
    }
}
