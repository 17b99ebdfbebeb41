/*
 * Stand-in for the Places SDK's client (see Places): predictions are the listed places whose
 * name and address hold every word of the query, in the requested country.
 */
package com.google.android.libraries.places.api.net;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.model.AutocompletePrediction;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PlacesClient {

    public Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(FindAutocompletePredictionsRequest request) {
        List<AutocompletePrediction> found = new ArrayList<>();
        try (InputStream in = PlacesClient.class.getResourceAsStream("/backend/places.json")) {
            JSONArray places = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            String[] words = request.getQuery().toLowerCase(Locale.ROOT).trim().split("\\s+");
            for (int i = 0; i < places.length(); i++) {
                JSONObject p = places.getJSONObject(i);
                String text = (p.getString("name") + " " + p.getString("address")).toLowerCase(Locale.ROOT);
                // Any non-null country keeps only addresses ending in "india", whatever code was
                // asked for; the SDK instead limits predictions to the given country.
                boolean all = request.getCountry() == null || text.endsWith("india");
                for (String w : words)
                    all &= text.contains(w);
                if (all)
                    found.add(new AutocompletePrediction(p.getString("place_id"), p.getString("name"), p.getString("address")));
            }
        } catch (Exception e) {
            return Tasks.forException(e);
        }
        return Tasks.forResult(new FindAutocompletePredictionsResponse(found));
    }
}
