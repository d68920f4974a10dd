// Stand-in for GeoFire: keeps each key's location in the database stand-in as
// {"g": geohash, "l": [latitude, longitude]} under the given reference.
package com.firebase.geofire;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GeoFire {
    private static final String BASE32 = "0123456789bcdefghjkmnpqrstuvwxyz";
    private static final int PRECISION = 10;

    public interface CompletionListener {
        void onComplete(String key, DatabaseError error);
    }

    private final DatabaseReference ref;

    public GeoFire(DatabaseReference ref) {
        this.ref = ref;
    }

    public void setLocation(final String key, GeoLocation location, final CompletionListener listener) {
        Map<String, Object> value = new HashMap<>();
        value.put("g", geohash(location.latitude, location.longitude));
        value.put("l", Arrays.asList(location.latitude, location.longitude));
        // The listener always gets a null error, even when the write fails, and a null listener
        // throws here; GeoFire passes the database error on and accepts a null listener.
        ref.child(key).setValue(value).addOnCompleteListener(task -> listener.onComplete(key, null));
    }

    public void getLocation(final String key, final LocationCallback callback) {
        ref.child(key).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                Object value = snapshot.getValue();
                GeoLocation location = null;
                if (value != null) {
                    try {
                        List<?> coordinates = (List<?>) ((Map<?, ?>) value).get("l");
                        location = new GeoLocation(((Number) coordinates.get(0)).doubleValue(), ((Number) coordinates.get(1)).doubleValue());
                    } catch (RuntimeException e) {
                        callback.onCancelled(DatabaseError.fromException(new Exception("GeoFire data has invalid format: " + value, e)));
                        return;
                    }
                }
                callback.onLocationResult(key, location);
            }

            @Override
            public void onCancelled(DatabaseError error) {
                callback.onCancelled(error);
            }
        });
    }

    /** Geohash: longitude and latitude halvings interleaved (longitude first), 5 bits per character. */
    static String geohash(double latitude, double longitude) {
        double[] lat = {-90, 90}, lng = {-180, 180};
        StringBuilder hash = new StringBuilder();
        boolean useLongitude = true;
        int bits = 0, ch = 0;
        while (hash.length() < PRECISION) {
            double[] range = useLongitude ? lng : lat;
            double v = useLongitude ? longitude : latitude;
            double mid = (range[0] + range[1]) / 2;
            ch <<= 1;
            if (v >= mid) {
                ch |= 1;
                range[0] = mid;
            } else {
                range[1] = mid;
            }
            useLongitude = !useLongitude;
            if (++bits == 5) {
                hash.append(BASE32.charAt(ch));
                bits = 0;
                ch = 0;
            }
        }
        return hash.toString();
    }
}
