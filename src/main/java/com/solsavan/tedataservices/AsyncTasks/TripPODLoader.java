/*
 * Fetches pages of trip proof-of-delivery records and updates one record's POD link through
 * asynchronous Volley requests against a base URL from URLResolver. Each request carries the
 * session's bearer token and is queued under a static tag, so the static cancel methods can drop
 * pending loads or updates from any instance. Results reach the caller only through
 * TripPODCallbacks, one method per operation, with an error flag. On failure the user also sees a
 * toast and, when the server sent a body, the message pulled from it.
 */
package com.solsavan.tedataservices.AsyncTasks;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.solsavan.tedataservices.ErrorMsgHelper;
import com.solsavan.tedataservices.URLResolver;
import com.solsavan.tedataservices.VolleyHelper;
import com.solsavan.teutilslib.UserSessionManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TripPODLoader {

    private final static String TAG = "TransReqAsyncTask";
    /** Volley request tag for loading trip PODs. */
    private final static String TAG_GETALL = "TripPodTaskAll";
    /** Volley request tag for updating a trip POD. */
    private final static String TAG_UPDATE = "TripPodTaskUpd";

    /**
     * Checked for null before each callback, so a loader built with a null listener still sends
     * requests but reports nothing.
     */
    private TripPODCallbacks mCallbacks;
    public String responseStr = "";

    private UserSessionManager mSession;
    private Context mContext;

    /**
     * Holds the array from the latest successful load; each new response replaces it, so it never
     * collects earlier pages.
     */
    private JSONArray mTransportRequestJSONArray = null;

    public TripPODLoader(Context context, UserSessionManager session, TripPODCallbacks cb){
        mContext = context;
        mSession = session;
        try {
            mCallbacks = cb;
        } catch (ClassCastException e) {
            throw new ClassCastException(
                    "Activity must implement TripPODCallbacks.");
        }
    }

    public void getAll(int pageNumber, int pageSize){

        // Page and limit go into the query string unchecked, e.g. page 2 and size 20 give
        // "/v1/app/trippods?page=2&limit=20", appended to the resolved base URL.
        String fullUrl = "/v1/app/trippods?page="+pageNumber+"&limit="+pageSize;

        JsonArrayRequest jsonObjReq = new JsonArrayRequest(URLResolver.getURL(mContext) + fullUrl,

                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        // Stored before the callback, which gets the same array with error set to
                        // false.
                        mTransportRequestJSONArray = response;
                        if(mCallbacks != null){
                            mCallbacks.onTripPODRetrievalCompleted(false, mTransportRequestJSONArray);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getMessage());
                Toast.makeText(mContext, "Error: " + error.getMessage(), Toast.LENGTH_LONG).show();

                // Without a network response there is no server body, so nothing is parsed and
                // only a log line is written.
                NetworkResponse networkResponse  =  error.networkResponse;
                if (networkResponse != null && networkResponse.data != null){
                    // Bytes are decoded with the platform default charset, and the body and the
                    // key "message" are passed to ErrorMsgHelper.trimMessage, whose result is
                    // shown only when non-null.
                    String jsonError = new String(networkResponse.data);
                    String msg = ErrorMsgHelper.trimMessage(jsonError, "message");
                    if(msg != null){
                        ErrorMsgHelper.displayMessage(mContext, msg);
                    }
                }else{
                    Log.i(TAG, "Network error");
                }
                // Request failed, pass back the error flag
                if(mCallbacks != null){
                    // A failed load always reports error true with a null array, so listeners must
                    // check the flag before using the payload.
                    mCallbacks.onTripPODRetrievalCompleted(true, null);
                }
            }
        }) {

            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                if (mSession == null)
                    Log.e(TAG, "mSession is null");
                // Volley reads headers each time it sends, so a token refreshed in the session
                // between attempts is the one used.
                headers.put("Authorization", "Bearer " + mSession.getAuthToken());
                return headers;
            }
        };
        // A 25-second timeout with zero retries means a slow or failed page load is reported after
        // one attempt.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                25000,
                0,
                1.0f));

        // Adding request to request queue
        VolleyHelper.getInstance(mContext).addToRequestQueue(jsonObjReq, TAG_GETALL);
    }

    public void updateTripPOD(final String podId, final String url){
        if(podId == null){
            Log.e(TAG, "updateTripPOD:podid is null while trying to update");
            return;
        }
        // The id is trimmed before joining the path, so " 42 " becomes "/v1/app/trippods/42".
        String fullUrl = "/v1/app/trippods/"+podId.trim();
        JSONObject JSONParams = new JSONObject();

        try {
            // With org.json, putting a null value removes the key, so a null url sends an empty
            // object.
            JSONParams.put("podurl", url);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }

        // The PUT reply is passed to the listener as a parsed JSON object, with error false.
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.PUT, URLResolver.getURL(mContext) + fullUrl, JSONParams,

                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if(mCallbacks != null){
                            mCallbacks.onTripPODUpdateCompleted(false, response);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getMessage());
                Toast.makeText(mContext, "Error: " + error.getMessage(), Toast.LENGTH_LONG).show();

                NetworkResponse networkResponse  =  error.networkResponse;
                if (networkResponse != null && networkResponse.data != null){
                    String jsonError = new String(networkResponse.data);
                    String msg = ErrorMsgHelper.trimMessage(jsonError, "message");
                    if(msg != null){
                        ErrorMsgHelper.displayMessage(mContext, msg);
                    }
                }else{
                    Log.i(TAG, "Network error");
                }
                // Request failed, pass back the error flag
                if(mCallbacks != null){
                    mCallbacks.onTripPODUpdateCompleted(true, null);
                }
            }
        }) {

            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                if (mSession == null)
                    Log.e(TAG, "mSession is null");
                headers.put("Authorization", "Bearer " + mSession.getAuthToken());
                return headers;
            }
        };
        // Volley grows the timeout by the multiplier on each retry: 25000 ms, then 75000, 225000
        // and 675000 ms across the three retries, and the PUT body is sent again on each.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                25000,
                3, 2));

        // Adding request to request queue
        VolleyHelper.getInstance(mContext).addToRequestQueue(jsonObjReq, TAG_UPDATE);

    }

    /**
     * Volley delivers both outcomes on the main thread; a null payload always comes with error
     * true.
     */
    public interface TripPODCallbacks{
        void onTripPODRetrievalCompleted(boolean error, JSONArray response);
        void onTripPODUpdateCompleted(boolean error, JSONObject response);
    }

    /**
     * Cancel all pending POD load requests.
     */
    public static void cancelPendingPODLoadReq(Context context){
        // The tag is a shared constant, so this cancels load requests queued by every loader
        // instance, not just one.
        VolleyHelper.getInstance(context).cancelPendingRequests(TAG_GETALL);
    }

    /**
     * Cancel all pending POD update requests.
     */
    public static void cancelPendingPODUpdReq(Context context){
        VolleyHelper.getInstance(context).cancelPendingRequests(TAG_UPDATE);
    }
}
