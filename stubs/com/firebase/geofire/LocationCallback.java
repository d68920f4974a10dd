// Stand-in for GeoFire's callback for one stored location; called on the main thread.
package com.firebase.geofire;

import com.google.firebase.database.DatabaseError;

public interface LocationCallback {
    /** location is null when nothing is stored for key. */
    void onLocationResult(String key, GeoLocation location);

    void onCancelled(DatabaseError databaseError);
}
