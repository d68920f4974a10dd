// Stands in for Play services' LocationSettingsResponse: a passed location settings check.
package com.google.android.gms.location;

public final class LocationSettingsResponse {
    LocationSettingsResponse() {
    }
}
