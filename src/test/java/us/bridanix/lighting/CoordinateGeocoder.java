package us.bridanix.lighting;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric's Geocoder never answers the blocking getFromLocationName that the app calls (its shadow serves only
 * the listener form) and there is no geocoding service here: this one resolves "latitude, longitude" text to an
 * address at those coordinates and finds nothing for other text (registered in robolectric.properties).
 */
@Implements(Geocoder.class)
public class CoordinateGeocoder {
    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) {
        List<Address> results = new ArrayList<>();
        String[] parts = locationName.split(",");
        if (parts.length == 2) {
            try {
                Address address = new Address(Locale.getDefault());
                address.setLatitude(Double.parseDouble(parts[0].trim()));
                address.setLongitude(Double.parseDouble(parts[1].trim()));
                results.add(address);
            } catch (NumberFormatException e) {
                results.clear();
            }
        }
        return results;
    }
}
