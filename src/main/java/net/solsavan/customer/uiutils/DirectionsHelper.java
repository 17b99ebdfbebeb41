/*
 * Builds a Directions request URL from origin, destination and waypoints, sends it through the
 * shared Volley queue under the caller's tag, and turns the reply into a polyline with summed
 * distance and durations. drawRoute starts the request, getDirectionsUrl supplies its address, and
 * parseRoute handles a success reply. Success and failure both end at the one DirectionsCallback
 * when it is non-null.
 */
package net.solsavan.customer.uiutils;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.maps.android.PolyUtil;
import com.solsavan.tedataservices.URLResolver;
import com.solsavan.tedataservices.VolleyHelper;
import com.solsavan.teutilslib.TELogger;
import com.solsavan.teutilslib.UserSessionManager;

import java.util.List;

import net.solsavan.customer.Constants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the Directions web service for a route and hands it to DirectionsCallback. A failed
 * request is reported as returnRoute(null, 0, 0, 0, null).
 */
public class DirectionsHelper {

    private static final String TAG = "DirectionsHelper";
    /**
     * May be null; each delivery checks it first, so with no callback the results are dropped.
     */
    private DirectionsCallback mDirnsCallbacks;
    private Context mContext;
    private String mTag;

    public DirectionsHelper(UserSessionManager session, DirectionsCallback callback, Context context, String tag) {
        mDirnsCallbacks = callback;
        mContext = context;
        mTag = tag;
    }

    /**
     * Route from origin to dest through the waypoints in list order.
     */
    public void drawRoute(LatLng origin, LatLng dest, List<LatLng> waypoints) {
        String url = getDirectionsUrl(origin, dest, waypoints);

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET,
                url, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        parseRoute(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                TELogger.log(Log.ERROR, TAG, "Error: " + error.getNetworkTimeMs());
                if (mDirnsCallbacks != null) {
                    mDirnsCallbacks.returnRoute(null, 0, 0, 0, null);
                }
            }
        });

        // 25 s timeout, one retry and a backoff multiplier of 1.0, so the retry also waits 25 s
        // and an unreachable server can take about 50 s to reach the error listener.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(25000, 1, 1.0f));
        VolleyHelper.getInstance(mContext).addToRequestQueue(jsonObjReq, mTag);
    }

    /**
     * Sums distance, duration and duration_in_traffic over the legs of the first route.
     */
    private void parseRoute(JSONObject response) {
        PolylineOptions polyline = null;
        // Sums the meters of each leg; legs of 1200 and 3400 give 4600.
        float distance = 0;
        long duration = 0;
        long durationTraffic = 0;
        String encoded = null;
        try {
            JSONArray routes = response.getJSONArray("routes");
            // An empty routes array, as when no route is found, leaves polyline null and is
            // reported as a failure.
            if (routes.length() > 0) {
                JSONObject route = routes.getJSONObject(0);
                encoded = route.getJSONObject("overview_polyline").getString("points");
                JSONArray legs = route.getJSONArray("legs");
                for (int i = 0; i < legs.length(); i++) {
                    JSONObject leg = legs.getJSONObject(i);
                    distance += leg.getJSONObject("distance").getLong("value");
                    duration += leg.getJSONObject("duration").getLong("value");
                    // Legs without this field add nothing; when no leg has it, the traffic total
                    // stays 0.
                    if (leg.has("duration_in_traffic"))
                        durationTraffic += leg.getJSONObject("duration_in_traffic").getLong("value");
                }
                polyline = new PolylineOptions();
                // These are the points of the overview polyline, a simplified shape of the whole
                // route rather than its step-level detail.
                polyline.addAll(PolyUtil.decode(encoded));
            }
        } catch (JSONException e) {
            TELogger.log(Log.ERROR, TAG, e.getMessage());
            polyline = null;
        }
        // The callback takes durationTraffic before duration, the reverse of the order they are
        // computed in.
        if (mDirnsCallbacks != null) {
            if (polyline == null)
                mDirnsCallbacks.returnRoute(null, 0, 0, 0, null);
            else
                mDirnsCallbacks.returnRoute(polyline, distance, durationTraffic, duration, encoded);
        }
    }

    /**
     * For example ".../directions/json?origin=12.9,77.6&destination=13.0,77.7&waypoints=a|b
     * &departure_time=now&key=K", the '|' sent encoded.
     */
    private String getDirectionsUrl(LatLng origin, LatLng dest, List<LatLng> waypoints) {
        // Coordinates use Java's default double formatting, e.g. "origin=12.9716,77.5946".
        String parameters = "origin=" + origin.latitude + "," + origin.longitude
                + "&destination=" + dest.latitude + "," + dest.longitude;

        // A null or empty list leaves out the waypoints parameter, giving a direct route from
        // origin to destination.
        if (waypoints != null && waypoints.size() > 0) {
            StringBuilder points = new StringBuilder();
            for (int i = 0; i < waypoints.size(); i++) {
                if (i > 0)
                    points.append("|");
                points.append(waypoints.get(i).latitude).append(",").append(waypoints.get(i).longitude);
            }
            // Commas stay literal while the '|' separators and anything else are percent-encoded,
            // e.g. "12.9,77.6|13.0,77.7" becomes "12.9,77.6%7C13.0,77.7".
            parameters += "&waypoints=" + Uri.encode(points.toString(), ",");
        }

        // The key is read from remote config on every call rather than stored in the helper.
        String key = FirebaseRemoteConfig.getInstance().getString(Constants.ANDROID_GAPI_KEY_CFG);
        // departure_time=now is what lets the service include duration_in_traffic in each leg.
        parameters += "&departure_time=now&key=" + key;

        return URLResolver.getMapsURL(mContext) + "/maps/api/directions/json?" + parameters;
    }

    /**
     * Durations are in seconds, the traffic one first; it is 0 when the service gives none.
     */
    public interface DirectionsCallback {
        void returnRoute(PolylineOptions polyline, float distanceMeters, long durationTraffic,
                         long duration, String encodedPolyline);
    }
}
