package obronor.elementfleet.tech.obronor.findservices;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Test shadow of Android's Geocoder: every Geocoder answers from one list of known addresses, the nearest
 * first for a position, and those whose address holds the typed words for a name.
 */
@Implements(Geocoder.class)
public class KnownPlaces {

    /**
     * Static, so every Geocoder shares this list; knownPlaces replaces it.
     */
    static final List<Address> PLACES = new ArrayList<>();

    @Implementation
    protected static boolean isPresent() {
        // Reports a geocoder as present, so the app uses it.
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        List<Address> sorted = new ArrayList<>(PLACES);
        // Distance is in plain degrees, not miles. That is enough to order nearby points.
        sorted.sort(Comparator.comparingDouble(a -> Math.hypot(a.getLatitude() - latitude, a.getLongitude() - longitude)));
        // A copy, not a view of the sorted list. A maxResults larger than the list returns
        // everything.
        return new ArrayList<>(sorted.subList(0, Math.min(maxResults, sorted.size())));
    }

    @Implementation
    protected void getFromLocationName(String locationName, int maxResults, Geocoder.GeocodeListener listener) {
        // Matching is case-insensitive on the first address line and stops at maxResults. The
        // listener is called at once, even with an empty list.
        List<Address> found = new ArrayList<>();
        for (Address a : PLACES) {
            if (found.size() < maxResults && a.getAddressLine(0).toLowerCase(Locale.US).contains(locationName.toLowerCase(Locale.US))) {
                found.add(a);
            }
        }
        listener.onGeocode(found);
    }
}
