/*
 * Posts driver and customer issue events as JSON to two endpoints through the shared VolleyHelper
 * queue, adding the session's bearer token as an Authorization header. The two methods differ only
 * in path, log text and callback type. Each reports the server's reply, or null on any failure, to
 * an optional callback. Both queue under the tag "IssueTask", so the static cancel method covers
 * both kinds of request.
 */
package com.solsavan.tedataservices.AsyncTasks;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.solsavan.tedataservices.URLResolver;
import com.solsavan.tedataservices.VolleyHelper;
import com.solsavan.teutilslib.UserSessionManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class EventsTask {

    /**
     * The value "IssueTask" is both the log tag and the queue tag that cancelPendingIssueCreate
     * passes.
     */
    public static final String TAG = "IssueTask";
    private Context mContext;
    /**
     * Supplies the bearer token each time Volley builds headers for a request from this object.
     */
    private UserSessionManager mUserSession;

    public EventsTask(Context context,  UserSessionManager userSesMgr) {
        mContext = context;
        mUserSession = userSesMgr;
    }

    /**
     * Receives the created driver event as JSON, or null when the request failed.
     */
    public interface DriverIssueCreateCallbacks {
        void onDriverIssueCreated(JSONObject driverIssue);
    }

    /**
     * POSTs postData to /v1/app/drivers/events. callback may be null, in which case the outcome is
     * only logged.
     */
    public void createDriverIssueEvent(final JSONObject postData, final DriverIssueCreateCallbacks callback) {
        JsonObjectRequest objectRequest;
        String tag_json_obj = "IssueTask";

        objectRequest = new JsonObjectRequest(Request.Method.POST,
                URLResolver.getURL(mContext) + "/v1/app/drivers/events", postData,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.i(TAG, "driver issue create");
                        if (callback != null)
                            callback.onDriverIssueCreated(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getMessage());
                Log.i(TAG, " Unable to create driver issue");
                // Null is the only failure signal; the error detail goes only to the log.
                if (callback != null)
                    callback.onDriverIssueCreated(null);
            }
        }) {

            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Headers are rebuilt on every call, so the current token is read at send time.
                HashMap<String, String> headers = new HashMap<String, String>();

                if (mUserSession == null)
                    Log.e(TAG, "mSession is null");
                headers.put("Authorization", "Bearer " + mUserSession.getAuthToken());
                return headers;
            }

        };

        // Zero retries: one attempt with a 25000 ms timeout, so the event is posted once at most.
        objectRequest.setRetryPolicy(new DefaultRetryPolicy(25000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding request to request queue
        VolleyHelper.getInstance(mContext).addToRequestQueue(objectRequest, tag_json_obj);
    }

    /**
     * Receives the created customer event as JSON, or null when the request failed.
     */
    public interface CustomerIssueCreateCallbacks {
        void onCustomerIssueCreated(JSONObject customerIssue);
    }

    /**
     * Same flow as createDriverIssueEvent but POSTs to /v1/app/customers/events and reports
     * through CustomerIssueCreateCallbacks.
     */
    public void createCustomerIssueEvent(final JSONObject postData, final CustomerIssueCreateCallbacks callback) {
        JsonObjectRequest objectRequest;
        String tag_json_obj = "IssueTask";

        objectRequest = new JsonObjectRequest(Request.Method.POST,
                URLResolver.getURL(mContext) + "/v1/app/customers/events", postData,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.i(TAG, "customer issue create");
                        if (callback != null)
                            callback.onCustomerIssueCreated(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getMessage());
                Log.i(TAG, " Unable to create customer issue");
                // As for driver events, null is the only failure signal the caller receives.
                if (callback != null)
                    callback.onCustomerIssueCreated(null);
            }
        }) {

            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Adds the same bearer header as the driver event request, from the same session.
                HashMap<String, String> headers = new HashMap<String, String>();

                if (mUserSession == null)
                    Log.e(TAG, "mSession is null");
                headers.put("Authorization", "Bearer " + mUserSession.getAuthToken());
                return headers;
            }

        };

        // One attempt only, with a 25000 ms timeout.
        objectRequest.setRetryPolicy(new DefaultRetryPolicy(25000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding request to request queue
        VolleyHelper.getInstance(mContext).addToRequestQueue(objectRequest, tag_json_obj);
    }

    /**
     * Cancels pending requests tagged "IssueTask", which covers both the driver and the customer
     * event requests queued by this class.
     */
    public static void cancelPendingIssueCreate(Context context) {
        VolleyHelper.getInstance(context).cancelPendingRequests("IssueTask");
    }
}
