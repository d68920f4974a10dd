package chat.aman.socialchatapp.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Suggests places for the typed text from the Places predictions. Nothing is suggested until the
 * API client is set; getPlace gives a row's place id and description.
 */
public class PlacesAutocompleteAdapter extends ArrayAdapter<PlacesAutocompleteAdapter.PlaceItem> {

    private final LatLngBounds bounds;
    private final AutocompleteFilter placeFilter;
    private GoogleApiClient googleApiClient;

    public PlacesAutocompleteAdapter(Context context, int resource, LatLngBounds bounds, AutocompleteFilter placeFilter) {
        super(context, resource);
        this.bounds = bounds;
        this.placeFilter = placeFilter;
    }

    public void setGoogleApiClient(GoogleApiClient googleApiClient) {
        this.googleApiClient = googleApiClient;
    }

    public PlaceItem getPlace(int position) {
        return getItem(position);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                List<PlaceItem> places = new ArrayList<>();
                if (constraint != null && googleApiClient != null) {
                    // Runs on the filter's own thread, so waiting for the predictions is allowed.
                    AutocompletePredictionBuffer predictions = Places.GeoDataApi.getAutocompletePredictions(
                            googleApiClient, constraint.toString(), bounds, placeFilter).await(60, TimeUnit.SECONDS);
                    for (AutocompletePrediction prediction : predictions) {
                        places.add(new PlaceItem(prediction.getPlaceId(), prediction.getFullText(null)));
                    }
                    predictions.release();
                }
                results.values = places;
                results.count = places.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                clear();
                addAll((List<PlaceItem>) results.values);
            }
        };
    }

    public static class PlaceItem {
        public final CharSequence placeId;
        public final CharSequence description;

        PlaceItem(CharSequence placeId, CharSequence description) {
            this.placeId = placeId;
            this.description = description;
        }

        @Override
        public String toString() {
            return description.toString();
        }
    }
}
