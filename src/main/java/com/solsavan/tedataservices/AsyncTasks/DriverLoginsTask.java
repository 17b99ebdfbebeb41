/*
 * Starts and ends a driver login session and queries its status through three authenticated
 * requests to the "/v1/app/driverlogins" endpoints. Start and end are PUTs with no body that
 * report to onDriverloginUpdateCompleted, while status is a GET that reports to
 * onDriverloginStatusCompleted. The event argument is passed through untouched, so the listener
 * can tell which action finished. The two callbacks use opposite flags: the first argument of the
 * update callback is true on success, while that of the status callback is true on error. Every
 * request reads the Bearer token from the session at send time, times out after 25 seconds with no
 * retries, and is queued under TAG.
 */
package com.solsavan.tedataservices.AsyncTasks;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.solsavan.tedataservices.Constants;
import com.solsavan.tedataservices.ErrorMsgHelper;
import com.solsavan.tedataservices.URLResolver;
import com.solsavan.tedataservices.VolleyHelper;
import com.solsavan.teutilslib.UserSessionManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Web requests relating to Driver Login sessions.
 * Possible actions:
 * - Start login session
 * - End login session
 * - Get login status
 */

public class DriverLoginsTask {
    /**
     * Volley request tag for all three calls, so cancelling by it through VolleyHelper affects
     * them together.
     */
    public static final String TAG = "DriverLoginsTask";
    private Context mContext;
    private UserSessionManager mSession;
    /**
     * Receives every result; when it is null, responses are consumed without notification.
     */
    private DriverLoginsUpdateCallbacks mCallbacks;


    /**
     * Interface to handle callbacks
     */
    public interface DriverLoginsUpdateCallbacks {
        /**
         * Invoked when the web request is completed.
         * @param success - was the post action successful?
         * @param jsonResp - response containing data on the posted action e.g. loginId
         */
        public void onDriverloginUpdateCompleted(boolean success, JSONObject jsonResp, Constants.DriverloginEvent action);
        /**
         * The second argument is null whenever the first is true.
         */
        public void onDriverloginStatusCompleted(boolean error, JSONObject jsonResp, Constants.DriverloginEvent action);
    }

    /**
     * Create the associated DriverLoginsTask
     * @param c - associated Activity mContext
     * @param sm - session used for the auth token
     * @param cb - callbacks for the web requests
     */
    public DriverLoginsTask(Context c, UserSessionManager sm, DriverLoginsUpdateCallbacks cb) {
        // The context is used to build URLs, reach the request queue and display server messages.
        mContext = c;
        mSession = sm;
        try {
            mCallbacks = cb;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement DriverLoginsUpdateCallbacks.");
        }
    }


    /**
     * Opens a login session; when the server replies, the listener gets success true with the
     * server's JSON and the same event value that was passed in.
     */
    public void initDriverloginStart(final Constants.DriverloginEvent event) {
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
                (Request.Method.PUT, URLResolver.getURL(mContext) + "/v1/app/driverlogins/start", null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonResp) {

                        Log.i(TAG, "driver login start");
                        if (mCallbacks != null) {
                            // Passes the parsed object as received; reading any fields in it is
                            // left to the listener.
                            mCallbacks.onDriverloginUpdateCompleted(true, jsonResp, event);
                        }

                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        VolleyLog.d(TAG, "Error: " + error.getMessage());

                        NetworkResponse netResp = error.networkResponse;
                        // A response body exists only when the server replied; if trimMessage
                        // yields a "message" value it is shown to the user, and no toast is raised
                        // otherwise.
                        if (netResp != null && netResp.data != null ) {
                            String errMessage = new String(netResp.data);

                            errMessage = ErrorMsgHelper.trimMessage(errMessage, "message");
                            if (errMessage != null) {
                                ErrorMsgHelper.displayMessage(mContext, errMessage);
                            }
                        }
                        else {
                            Log.i(TAG, "Network error");
                        }
                        if (mCallbacks != null) {
                            // Failure reports success false with null data, after any server
                            // message has been shown.
                            mCallbacks.onDriverloginUpdateCompleted(false, null, event);
                        }
                    }
                }
                ) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                // Read when Volley sends the request, so the token sent is whatever the session
                // holds at that moment, not when the request was queued.
                headers.put("Authorization", "Bearer " + mSession.getAuthToken());
                return headers;
            }
        };

        // Adding request to request queue
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                25000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Timeout of 25000 ms with zero retries, so a timeout gives one attempt and then the error
        // listener runs.
        VolleyHelper.getInstance(mContext).addToRequestQueue(jsonObjectRequest, TAG);
    }


    /**
     * Closes the login session with the same request shape as initDriverloginStart, differing only
     * in the "/end" path and the log line; results go to the same update callback, so the event
     * argument is what tells them apart.
     */
    public void initDriverloginEnd(final Constants.DriverloginEvent event) {
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
                (Request.Method.PUT, URLResolver.getURL(mContext) + "/v1/app/driverlogins/end", null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonResp) {

                        Log.i(TAG, "driver login end");
                        if (mCallbacks != null) {
                            mCallbacks.onDriverloginUpdateCompleted(true, jsonResp, event);
                        }

                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        VolleyLog.d(TAG, "Error: " + error.getMessage());

                        NetworkResponse netResp = error.networkResponse;
                        if (netResp != null && netResp.data != null ) {
                            String errMessage = new String(netResp.data);

                            errMessage = ErrorMsgHelper.trimMessage(errMessage, "message");
                            if (errMessage != null) {
                                ErrorMsgHelper.displayMessage(mContext, errMessage);
                            }
                        }
                        else {
                            Log.i(TAG, "Network error");
                        }
                        if (mCallbacks != null) {
                            mCallbacks.onDriverloginUpdateCompleted(false, null, event);
                        }
                    }
                }
                ) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", "Bearer " + mSession.getAuthToken());
                return headers;
            }
        };

        // Adding request to request queue
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                25000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VolleyHelper.getInstance(mContext).addToRequestQueue(jsonObjectRequest, TAG);
    }


    /**
     * Queries the current login state; success passes error false and the JSON reply, failure
     * passes error true and null, both with the caller's event.
     */
    public void getStatus(final Constants.DriverloginEvent event) {

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
                (Request.Method.GET, URLResolver.getURL(mContext) + "/v1/app/driverlogins/status", null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonResp) {

                        if (mCallbacks != null) {
                            mCallbacks.onDriverloginStatusCompleted(false, jsonResp, event);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // Logged at error level through Log.e, whereas the start and end requests
                        // log through VolleyLog.d.
                        Log.e(TAG, "Error: " + error.getMessage());

                        NetworkResponse netResp = error.networkResponse;
                        if (netResp != null && netResp.data != null ) {
                            String errMessage = new String(netResp.data);

                            errMessage = ErrorMsgHelper.trimMessage(errMessage, "message");
                            if (errMessage != null) {
                                ErrorMsgHelper.displayMessage(mContext, errMessage);
                            }
                        }
                        else {
                            Log.i(TAG, "Network error");
                        }
                        if (mCallbacks != null) {
                            mCallbacks.onDriverloginStatusCompleted(true, null, event);
                        }

                    }
                }
                ) {
            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", "Bearer " + mSession.getAuthToken());
                return headers;
            }
        };

        // Adding request to request queue
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                25000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Uses the same single-attempt policy as start and end, so any repeat has to come from the
        // caller.
        VolleyHelper.getInstance(mContext).addToRequestQueue(jsonObjectRequest, TAG);

    }

}
