package net.solsavan.customer.uiutils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.solsavan.tedataservices.ErrorMsgHelper;
import com.solsavan.tedataservices.URLResolver;
import com.solsavan.tedataservices.VolleyHelper;
import com.solsavan.teutilslib.TELogger;
import com.solsavan.teutilslib.UserSessionManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Looks up an address for a Places place id through the Geocoding web service and hands it to
 * GeocodeCallback. Request failures are reported as returnAddress(null, null).
 */
public class GeocodeHelper {

    private static final String TAG = "GeocodeHelper";
    private GeocodeCallback mDirnsCallbacks;
    private String mKey;
    private Context mContext;
    private UserSessionManager mSession;

    public GeocodeHelper(String apikey, GeocodeCallback callback, Context context) {
        mContext = context;
        mKey = apikey;
        mDirnsCallbacks = callback;
    }

    /**
     * landmarkname is not sent to the service. It travels with the response so the parser can put
     * it in front of the formatted address.
     */
    public void getAddress(String placeId, String landmarkname) {
        // Getting the URL to the Google Geocoding web service
        String url = getGeocodeUrl(placeId, landmarkname);
        // Start downloading json data from the Google Geocoding API
        DownloadTask downloadTask = new DownloadTask();
        downloadTask.downloadAddress(url, landmarkname);
    }

    private class DownloadTask {

        // Queues the request; the response is handled on the request queue's callbacks
        public void downloadAddress(final String url, final String landmark) {

            JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET,
                    url, null,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            GeocodeHelper.ParserTask parserTask = new ParserTask();
                            try {
                                // The landmark is stored inside the response because ParserTask
                                // receives only this one object. If the put fails, parsing still
                                // runs without a landmark.
                                response.put("landmark", landmark);
                            } catch (JSONException ex) {
                                Log.e(TAG, ex.getMessage());
                            }
                            // Invokes the thread for parsing the JSON data
                            parserTask.execute(response);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Only the network time is logged. The user sees a message only when the error
                    // body has a "message" field.
                    TELogger.log(Log.ERROR, TAG, "Error: " + error.getNetworkTimeMs());
                    error.printStackTrace();
                    NetworkResponse errResponse = error.networkResponse;
                    if (errResponse != null && errResponse.data != null) {
                        String jsonErr = new String(errResponse.data);
                        String msgDesc = ErrorMsgHelper.trimMessage(jsonErr, "message");
                        if (msgDesc != null) {
                            ErrorMsgHelper.displayMessage(mContext, msgDesc);
                        }
                    } else {
                        Log.i(TAG, "Network error");
                    }
                    // Callers must treat two nulls as "no address", whatever the cause of the
                    // failure.
                    if (mDirnsCallbacks != null) {
                        mDirnsCallbacks.returnAddress(null, null);
                    }
                }
            }) {

            };

            // increase timeout for the geocode request.
            DefaultRetryPolicy pol = new DefaultRetryPolicy(25000, 1, 1.0f);
            // Volley adds timeout × multiplier on each retry, so the one retry waits 25000 + 25000
            // = 50000 ms. In the worst case about 75 s pass before the error listener runs.
            jsonObjReq.setRetryPolicy(pol);
            VolleyHelper.getInstance(mContext).addToRequestQueue(jsonObjReq, "GeocodeHelper");
        }
    }

    /**
     * A class to parse the Google Geocoding result in JSON format
     */
    private class ParserTask extends AsyncTask<JSONObject, Integer, JSONObject> {

        // Parsing the data in non-ui thread
        @Override
        protected JSONObject doInBackground(JSONObject... jObject) {

            JSONObject places = null;
            GeocodeJSONParser placeJsonParser = new GeocodeJSONParser();

            try {
                // This runs off the UI thread, so a failure caught here leaves places null and
                // onPostExecute reports it on the UI thread.
                places = placeJsonParser.parse(jObject[0]);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return places;
        }

        // Executes in UI thread, after the parsing process
        @Override
        protected void onPostExecute(JSONObject result) {
            // With no callback the parsed result is dropped. geoMetrics stays null when the first
            // result had no geometry.
            if (mDirnsCallbacks != null) {
                JSONObject geoMetrics = null;
                if (result != null && result.has("loc")) {
                    try {
                        geoMetrics = result.getJSONObject("loc");
                    } catch (JSONException ex) {
                        TELogger.log(Log.ERROR, TAG, ex.getMessage());
                    }
                }
                mDirnsCallbacks.returnAddress(result, geoMetrics);
            }
        }
    }

    /**
     * For example, this builds ".../geocode/json?place_id=P&key=K". Both values are appended as
     * given, so they must already be URL-safe, and landmarkname is not used.
     */
    private String getGeocodeUrl(String place_id, String landmarkname) {

        // place_id
        String str_origin = "place_id=" + place_id;

        // Building the parameters to the web service
        String parameters = str_origin + "&key=" + mKey;

        // Output format
        String output = "json";

        // Building the url to the web service
        String url = URLResolver.getMapsURL(mContext) + "/maps/api/geocode/" + output
                + "?" + parameters;

        return url;
    }

    /**
     * jObject is the address built by TransportRequestItem.createAddrObject, or null. geoMetrics
     * is its "loc" lat/lng object, or null.
     */
    public interface GeocodeCallback {
        void returnAddress(JSONObject jObject, JSONObject geoMetrics);
    }
}
