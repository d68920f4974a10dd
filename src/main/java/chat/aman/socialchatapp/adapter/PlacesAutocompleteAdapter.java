/*
 * An ArrayAdapter whose rows are places suggested by the Places autocomplete API for the text
 * typed into the view it backs. setGoogleApiClient must be called before typing yields anything,
 * because the filter asks for predictions only once a client is held. The filter starts an
 * asynchronous prediction request and returns empty results at once. The request's callback then
 * clears the rows and refills them, so publishResults has nothing to do. Each row is a PlaceItem,
 * which a caller reads back by position through getPlace.
 */
package chat.aman.socialchatapp.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Suggests places for the typed text from the Places predictions. Nothing is suggested until the
 * API client is set; getPlace gives a row's place id and description.
 */
public class PlacesAutocompleteAdapter extends ArrayAdapter<PlacesAutocompleteAdapter.PlaceItem> {

    /**
     * Search area and prediction filter, passed unchanged to every prediction request.
     */
    private final LatLngBounds bounds;
    private final AutocompleteFilter placeFilter;
    /**
     * Null until setGoogleApiClient is called; while it is null, typing leaves the rows as they
     * were.
     */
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

    /** The predictions arrive on the main thread and replace the rows; the filter itself waits for nothing. */
    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // A null constraint, which happens when the text is cleared, also skips the
                // request, so the previous suggestions stay.
                if (constraint != null && googleApiClient != null) {
                    Places.GeoDataApi.getAutocompletePredictions(googleApiClient, constraint.toString(), bounds, placeFilter)
                            .setResultCallback(predictions -> {
                                // The rows are cleared only once an answer arrives, so they keep
                                // the last suggestions while a request is in flight;
                                // ArrayAdapter's clear and add notify the view by default.
                                clear();
                                for (AutocompletePrediction prediction : predictions) {
                                    // getFullText(null) gives the text with no style spans
                                    // applied; the place id and text are copied into a PlaceItem
                                    // before the buffer is released.
                                    add(new PlaceItem(prediction.getPlaceId(), prediction.getFullText(null)));
                                }
                                // Frees the prediction buffer once every prediction has been
                                // copied out; the predictions must not be read after this.
                                predictions.release();
                            });
                }
                // An empty result: the rows are changed by the callback above, not by
                // publishResults.
                return new FilterResults();
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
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
            // The text the list shows for a row, and the text the view inserts when the row is
            // picked.
            return description.toString();
        }
    }
}
