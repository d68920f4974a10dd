// Stands in for Play services' GeoDataApi: predictions come from Android's Geocoder, and
// getPlaceById resolves a prediction's place id back to the same address.
package com.google.android.gms.location.places;

import android.location.Address;
import android.location.Geocoder;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class GeoDataApi {
    private final Map<String, Address> places = new ConcurrentHashMap<>();

    GeoDataApi() {
    }

    /** Up to 5 geocoder matches; the cities filter keeps those with a locality. The bounds (only a
     *  bias in Places) are not used. */
    public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(GoogleApiClient client,
            String query, LatLngBounds bounds, AutocompleteFilter filter) {
        final boolean cities = filter != null && filter.typeFilter == AutocompleteFilter.TYPE_FILTER_CITIES;
        final TaskCompletionSource<AutocompletePredictionBuffer> result = new TaskCompletionSource<>();
        new Geocoder(client.getContext()).getFromLocationName(query, 5, new Geocoder.GeocodeListener() {
            @Override
            public void onGeocode(List<Address> addresses) {
                List<AutocompletePrediction> predictions = new ArrayList<>();
                for (Address address : addresses) {
                    if (!cities || address.getLocality() != null) {
                        String id = address.getLatitude() + "," + address.getLongitude();
                        places.put(id, address);
                        predictions.add(new GeocodedPlace(id, address));
                    }
                }
                result.setResult(new AutocompletePredictionBuffer(Status.RESULT_SUCCESS, predictions));
            }

            @Override
            public void onError(String message) {
                result.setResult(new AutocompletePredictionBuffer(
                        new Status(CommonStatusCodes.ERROR, message), new ArrayList<>()));
            }
        });
        return new PendingResult<>(result.getTask());
    }

    /** Fails (with the found places only) unless every id came from a prediction. */
    public PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client, String... placeIds) {
        List<Place> found = new ArrayList<>();
        for (String id : placeIds) {
            Address address = places.get(id);
            if (address != null) {
                found.add(new GeocodedPlace(id, address));
            }
        }
        Status status = found.size() == placeIds.length
                ? Status.RESULT_SUCCESS : new Status(CommonStatusCodes.ERROR, "Unknown place id");
        return new PendingResult<>(Tasks.forResult(new PlaceBuffer(status, found)));
    }
}
