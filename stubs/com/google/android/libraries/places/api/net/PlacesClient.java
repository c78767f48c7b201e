// Stand-in for com.google.android.libraries.places.api.net.PlacesClient (Places SDK): the places service
// can't be reached here, so the places it would know are kept in memory for the whole process. A search
// answers the held places whose text holds the query (any case); a fetch answers the held place with the
// fields asked for, and fails for an unknown id.
// Hook for tests: addPlace.
package com.google.android.libraries.places.api.net;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.Place;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PlacesClient {

    private static final class Held {
        final String primaryText;
        final String secondaryText;
        final String address;
        final LatLng latLng;

        Held(String primaryText, String secondaryText, String address, LatLng latLng) {
            this.primaryText = primaryText;
            this.secondaryText = secondaryText;
            this.address = address;
            this.latLng = latLng;
        }
    }

    private static final Map<String, Held> places = new ConcurrentHashMap<>();

    public PlacesClient() {
    }

    public static void addPlace(String placeId, String primaryText, String secondaryText, String address, LatLng latLng) {
        places.put(placeId, new Held(primaryText, secondaryText, address, latLng));
    }

    public Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(FindAutocompletePredictionsRequest request) {
        String query = request.query.toLowerCase(Locale.ROOT);
        List<AutocompletePrediction> predictions = new ArrayList<>();
        // Predictions come in the map's iteration order with no ranking; the library ranks its
        // answers.
        places.forEach((id, place) -> {
            String fullText = place.primaryText + ", " + place.secondaryText;
            if (fullText.toLowerCase(Locale.ROOT).contains(query)) {
                predictions.add(new AutocompletePrediction(id, place.primaryText, place.secondaryText));
            }
        });
        return Tasks.forResult(new FindAutocompletePredictionsResponse(predictions));
    }

    public Task<FetchPlaceResponse> fetchPlace(FetchPlaceRequest request) {
        Held place = places.get(request.placeId);
        if (place == null) {
            // The library fails here with an ApiException that carries a status code.
            return Tasks.forException(new IllegalArgumentException("Place not found: " + request.placeId));
        }
        return Tasks.forResult(new FetchPlaceResponse(new Place(
                request.placeFields.contains(Place.Field.ADDRESS) ? place.address : null,
                request.placeFields.contains(Place.Field.LAT_LNG) ? place.latLng : null)));
    }
}
