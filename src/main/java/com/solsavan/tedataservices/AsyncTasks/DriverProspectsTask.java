/*
 * Creates, looks up and updates driver prospect records by queuing Volley JSON requests against
 * paths under the base URL that URLResolver returns for the stored Context. Each public method
 * builds one request, gives it its own timeout and retry count, and adds it to the shared
 * VolleyHelper queue under the tag "DriverProspectsTask". Results come back only through the
 * caller's callback interface, never as return values. Failures end with a callback that carries
 * null, an error flag or an error message. For the lookup and doc update, any server-sent message
 * is shown through ErrorMsgHelper first.
 */
package com.solsavan.tedataservices.AsyncTasks;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DriverProspectsTask{

    public static final String TAG = "DriverProspectsTask";
    private DriverProspectCreateCallbacks mCallbacks;
    /**
     * Context used to resolve the base URL, to get the VolleyHelper instance and to show error
     * messages, so it has to outlive any request still in flight.
     */
    private Context mContext;

    public DriverProspectsTask(Context context) {
        mContext = context;
    }

    /**
     * Receives the server's JSON reply on success, or null on any failure.
     */
    public interface DriverProspectCreateCallbacks {
        void onDriverProspectCompleted(JSONObject driverProspect);
    }

    /**
     * Sends postData as the body of a POST to /v1/app/driverprospects and reports the outcome to
     * callback, which may be null to make the call fire-and-forget.
     */
    public void createDriverProspect(final JSONObject postData, final DriverProspectCreateCallbacks callback) {
        JsonObjectRequest objectRequest;
        String tag_json_obj = "DriverProspectsTask";

        objectRequest = new JsonObjectRequest(Request.Method.POST,
                URLResolver.getURL(mContext) + "/v1/app/driverprospects", postData,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.i(TAG, "driver prospect create");
                        if (callback != null)
                            callback.onDriverProspectCompleted(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getMessage());
                Log.i(TAG, " Unable to create driver prospect");
                // The error itself only reaches the log, so a null argument is the caller's only
                // sign that the create failed.
                if (callback != null)
                    callback.onDriverProspectCompleted(null);
            }
        });

        // Zero retries means exactly one attempt with a 25000 ms timeout, so a slow or lost
        // response is reported as failure and the POST is not sent a second time.
        objectRequest.setRetryPolicy(new DefaultRetryPolicy(25000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding request to request queue
        VolleyHelper.getInstance(mContext).addToRequestQueue(objectRequest, tag_json_obj);
    }

    public interface DriverProspectGetCallbacks {
        void onDriverProspectGetCompleted(boolean hasError, JSONObject driverProspect);
    }

    /**
     * Looks up the prospect for one IMEI with a GET and passes the caller at most one record, as a
     * (hasError, prospect) pair.
     */
    public void initGetProspectData(String imeiNumber, final DriverProspectGetCallbacks callback) {
        JsonArrayRequest objectRequest;
        String tag_json_obj = "DriverProspectsTask";

        // imeiNumber is concatenated into the query string unencoded. For "123", the URL ends in
        // /v1/app/driverprospects?imeinum=123.
        objectRequest = new JsonArrayRequest(URLResolver.getURL(mContext) + "/v1/app/driverprospects?imeinum=" + imeiNumber,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray jsonArray) {
                        if (callback != null)
                            try {
                                // Only the first element of the array is used. An empty array
                                // yields (false, null), meaning the lookup worked but found no
                                // prospect, which callers must tell apart from (true, null).
                                if( jsonArray.length() > 0 )
                                    callback.onDriverProspectGetCompleted(false, jsonArray.getJSONObject(0));
                                else
                                    callback.onDriverProspectGetCompleted(false, null);
                            } catch ( JSONException e ) {
                                Log.e(TAG, e.getMessage());
                                // A malformed element counts as an error, the same as a network
                                // failure.
                                callback.onDriverProspectGetCompleted(true, null);
                            }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getNetworkTimeMs());
                error.printStackTrace();
                NetworkResponse response = error.networkResponse;
                // A body exists only when the server sent an HTTP error response. Timeouts and
                // lost connections leave networkResponse null and fall to the log branch.
                if (response != null && response.data != null) {
                    String res = new String(response.data);
                    // The body is decoded with the platform default charset, and its "message"
                    // field is shown only when ErrorMsgHelper returns non-null.
                    String errorMsg = ErrorMsgHelper.trimMessage(res, "message");
                    if (errorMsg != null) {
                        ErrorMsgHelper.displayMessage(mContext, errorMsg);
                    }
                } else {
                    Log.i(TAG, "Network error");
                }
                // The callback runs after any error, whether or not a message was shown, so
                // callers always get a final answer.
                if (callback != null)
                    callback.onDriverProspectGetCompleted(true, null);
            }
        });

        // Volley's default of one retry with multiplier 1 doubles the timeout on the retry: 25000
        // ms for the first attempt, then 50000 ms.
        objectRequest.setRetryPolicy(new DefaultRetryPolicy(25000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding request to request queue
        VolleyHelper.getInstance(mContext).addToRequestQueue(objectRequest, tag_json_obj);
    }


    /**
     * errMsg is null only on success. Every failure passes a non-null string, which is empty when
     * the server gave no readable message.
     */
    public interface DriverProspectDocCallbacks {
        void onDriverProspectDocUpdated(String errMsg, JSONObject driverProspect);
    }

    /**
     * PUTs postData to /v1/app/driverprospects/{id}/docs. prospectId must be non-null because it
     * is trimmed; " 42 " becomes /driverprospects/42/docs.
     */
    public void updateDocs(final DriverProspectDocCallbacks callback, final String prospectId, final JSONObject postData) {
        JsonObjectRequest objectRequest;
        String tag_json_obj = "DriverProspectsTask";

        objectRequest = new JsonObjectRequest(Request.Method.PUT,
                URLResolver.getURL(mContext) + "/v1/app/driverprospects/" + prospectId.trim() + "/docs", postData,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        callback.onDriverProspectDocUpdated( null, response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getNetworkTimeMs());
                // This toast appears on every failure, before and independent of any server
                // message shown below.
                Toast.makeText(mContext, "doc update failed.", Toast.LENGTH_LONG).show();
                String errorMsg = "";
                NetworkResponse response = error.networkResponse;
                if (response != null && response.data != null) {
                    String res = new String(response.data);
                    errorMsg = ErrorMsgHelper.trimMessage(res, "message");
                    if (errorMsg != null) {
                        ErrorMsgHelper.displayMessage(mContext, errorMsg);
                    } else {
                        // Resets to the empty string so that a body without a "message" field
                        // still gives the callback a non-null errMsg.
                        errorMsg = "";
                    }
                } else {
                    Log.i(TAG, "Network error");
                }
                callback.onDriverProspectDocUpdated(errorMsg, null);
            }
        });

        // Three retries with multiplier 1 give up to four attempts with timeouts of 25000, 50000,
        // 100000 and 200000 ms, so a failing update can take several minutes to report.
        objectRequest.setRetryPolicy(new DefaultRetryPolicy(25000,
                3,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding request to request queue
        VolleyHelper.getInstance(mContext).addToRequestQueue(objectRequest, tag_json_obj);
    }

}
