/*
 * Sends PUT updates for a single transport request to the backend and reports each outcome through
 * a TransportReqUpdateCallbacks receiver. A constructor captures the Context, session and request
 * JSON, reads its "_id" for use in URLs, and gets the receiver either by casting the Context or as
 * an explicit argument. Nothing is sent until one of the four public methods is called. Each
 * method builds an authenticated JsonObjectRequest, sets a retry policy and queues it through
 * VolleyHelper, and its listeners call onTransportRequestUpdateCompleted with error false and the
 * reply, or with error true and null. No field changes after construction, so one instance can
 * serve several calls.
 */
package com.solsavan.tedataservices.AsyncTasks;

import android.content.Context;
import android.os.Handler;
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

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class TransportRequestUpdateStatusAsyncTask {

    public static final String TAG                      = "TranReqUpdateStatus";

    /**
     * Server id taken from the "_id" key; it stays null if the JSON was null or lacked that key,
     * and the two init methods need it non-null because they call trim on it.
     */
    private String mTransportReqIdstr;
    /**
     * Sent unchanged as the PUT body by both init methods; stopWaitingUpdate and
     * addLoiteringUpdate build their own bodies instead.
     */
    private JSONObject mTransportReqJSON;

    private TransportReqUpdateCallbacks mCallbacks;

    private Context mContext;
    private UserSessionManager  mSession;
    Handler m_handler;
    Runnable m_handlerTask ;

    /**
     * In this variant the Context itself is the callback receiver, so a Context that does not
     * implement the interface makes construction throw.
     */
    public TransportRequestUpdateStatusAsyncTask(Context context, JSONObject transportReqJSON, UserSessionManager session) {

        mTransportReqJSON = transportReqJSON;
        mContext          = context;
        mSession          = session;

        // A null JSON is accepted here and simply leaves the id null.
        if(transportReqJSON != null) {
            try {
                mTransportReqIdstr = transportReqJSON.getString("_id");
            } catch (JSONException e) {
                // A missing "_id" is only logged; the object is still built, with a null id.
                Log.e(TAG, e.getMessage());
            }
        }

        // This ensures that the activity containing this fragment has implemented its callbacks interface.
        try {
            mCallbacks = (TransportReqUpdateCallbacks) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement TransportReqUpdateCallbacks.");
        }
    }

    /**
     * In this variant the receiver is passed in explicitly and stored as given, so a null
     * callbacks value just suppresses every report; unlike the other constructor, transportReqJSON
     * is read without a null check and must not be null.
     */
    public TransportRequestUpdateStatusAsyncTask(Context context, JSONObject transportReqJSON, UserSessionManager session, TransportReqUpdateCallbacks callbacks) {

        mTransportReqJSON = transportReqJSON;
        mContext          = context;
        mSession          = session;

        try {
            mTransportReqIdstr = transportReqJSON.getString("_id");
        } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
        }


        try {
            mCallbacks = callbacks;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement TransportReqUpdateCallbacks.");
        }
    }


    public interface TransportReqUpdateCallbacks {
        /**
         * error is true on any failure, and then updatedJSON is null; tripEvent echoes the event
         * given to the init methods and is null for the waiting-end and loitering updates.
         */
        void onTransportRequestUpdateCompleted(boolean error, JSONObject updatedJSON, Constants.TripEvent tripEvent);
    }


    // Sends the cash update of the transport request
    public void initTransportRequestCashUpdate(final Constants.TripEvent tripEvent)
    {

        // Cash updates go to the v1 path with a /Cash suffix while the other methods use v2; with
        // an id of abc the path ends in /v1/app/transportrequests/abc/Cash.
        String url = URLResolver.getURL(mContext)+ "/v1/app/transportrequests/"+ mTransportReqIdstr.trim() + "/Cash";

        // This request later gets a 25-second timeout, zero retries and backoff 1.0, so the PUT is
        // tried once and fails if no reply comes within 25 s.
        final JsonObjectRequest transportRequestUpdateNotifyReq = new JsonObjectRequest
            (Request.Method.PUT, url, mTransportReqJSON,
                    new Response.Listener<JSONObject>()
                    {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.i(TAG, "TranspReq: updated cash status");

                            // Report back to the registered callback that the update is
                            // completed successfully
                            if (mCallbacks != null) {

                                // tripEvent passes through untouched so the receiver knows which
                                // event this reply belongs to.
                                mCallbacks.onTransportRequestUpdateCompleted(false, response, tripEvent);
                                }
                        }
                    },
                    new Response.ErrorListener()
                    {
                        @Override
                        public void onErrorResponse(VolleyError error)
                        {
                            VolleyLog.d(TAG, "Error: " + error.getMessage());
                            Log.i(TAG, "TranspReq: Unable to update transreq");

                            // Report back to the registered callback that the update has failed
                            if (mCallbacks != null) {
                                // Unlike the v2 methods, this failure path shows no server
                                // message; the Volley error is only logged before the receiver is
                                // told.
                                mCallbacks.onTransportRequestUpdateCompleted(true, null, tripEvent);

                            }
                        }
                    })
            {

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<String, String>();

                    // The token is read when Volley builds the headers for sending, not when this
                    // method is called.
                    headers.put("Authorization", "Bearer " + mSession.getAuthToken());

                    return headers;
                }
            };

        // Setup timeout
        // Defaults for all requests:
        // INITIAL_TIMEOUT_MS = 2500; DEFAULT_MAX_RETRIES = 1; DEFAULT_BACKOFF_MULT = 1;
        transportRequestUpdateNotifyReq.setRetryPolicy(new DefaultRetryPolicy(25000, 0, 1.0f));

        // Adding request to request queue
        VolleyHelper.getInstance(mContext).addToRequestQueue(transportRequestUpdateNotifyReq, TAG);

    }


    public void initTransportRequestStatusUpdate(final Constants.TripEvent tripEvent) {

        // Base v2 path; only RUNNING and WAITING add a /status suffix, so any other TripEvent
        // sends the PUT to the request's own URL.
        String url = URLResolver.getURL(mContext) + "/v2/app/transportrequests/" + mTransportReqIdstr.trim();

        // equals is called on the argument, so a null tripEvent throws before any request is
        // built.
        if(tripEvent.equals(Constants.TripEvent.RUNNING)) {
            url = URLResolver.getURL(mContext) + "/v2/app/transportrequests/" + mTransportReqIdstr.trim() + "/status/running";
        } else if(tripEvent.equals(Constants.TripEvent.WAITING)) {
            url = URLResolver.getURL(mContext) + "/v2/app/transportrequests/" + mTransportReqIdstr.trim() + "/status/waiting";
        }


        // Like the cash update, this request is given a 25 s timeout and no retries further down.
        final JsonObjectRequest transportRequestUpdateNotifyReq = new JsonObjectRequest
                (Request.Method.PUT, url, mTransportReqJSON,
                        new Response.Listener<JSONObject>()
                        {
                            @Override
                            public void onResponse(JSONObject response) {
                                Log.i(TAG, "TranspReq: updated status");

                                // Report back to the registered callback that the update is
                                // completed successfully
                                if (mCallbacks != null) {

                                    mCallbacks.onTransportRequestUpdateCompleted(false, response, tripEvent);
                                }
                            }
                        },
                        new Response.ErrorListener()
                        {
                            @Override
                            public void onErrorResponse(VolleyError error)
                            {
                                VolleyLog.d(TAG, "Error: " + error.getMessage());
                                Log.i(TAG, "TranspReq: Unable to update transreq");

                                NetworkResponse networkResponse = error.networkResponse;
                                // A body exists only when the server answered; its bytes are
                                // decoded with the platform default charset and given to
                                // ErrorMsgHelper with the key "message", and any non-null result
                                // is shown to the user.
                                if (networkResponse != null && networkResponse.data != null) {
                                    String trimmedMsg = ErrorMsgHelper.trimMessage(new String(networkResponse.data), "message");
                                    if(trimmedMsg != null){
                                        ErrorMsgHelper.displayMessage(mContext, trimmedMsg);
                                    }
                                }
                                else {
                                    Log.i(TAG, "Network error");
                                }

                                // Report back to the registered callback that the update has failed
                                if (mCallbacks != null) {
                                    // The failure report runs after any message display, whether
                                    // or not the server sent a body.
                                    mCallbacks.onTransportRequestUpdateCompleted(true, null, tripEvent);

                                }
                            }
                        })
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();

                headers.put("Authorization", "Bearer " + mSession.getAuthToken());

                return headers;
            }

        };

        // Setup timeout
        // Defaults for all requests:
        // INITIAL_TIMEOUT_MS = 2500; DEFAULT_MAX_RETRIES = 1; DEFAULT_BACKOFF_MULT = 1;
        transportRequestUpdateNotifyReq.setRetryPolicy(new DefaultRetryPolicy(25000, 0, 1.0f));

        // Adding request to request queue
        VolleyHelper.getInstance(mContext).addToRequestQueue(transportRequestUpdateNotifyReq, TAG);

    }


    /**
     * Uses the id passed in rather than the one read by the constructor, so it does not depend on
     * the constructor finding an "_id"; the body is an empty JSON object.
     */
    public void stopWaitingUpdate(String transportreqObjectId) {

        String url = URLResolver.getURL(mContext) + "/v2/app/transportrequests/" + transportreqObjectId.trim() + "/status/waiting/end";

        JSONObject waitingEnd = new JSONObject();

        // Given further down a policy of 25 s, 3 retries and backoff 2.0: Volley adds timeout
        // times multiplier after each failed try, so up to four attempts wait 25, 75, 225 and 675
        // seconds.
        final JsonObjectRequest transportRequestUpdateNotifyReq = new JsonObjectRequest
                (Request.Method.PUT, url, waitingEnd,
                        new Response.Listener<JSONObject>()
                        {
                            @Override
                            public void onResponse(JSONObject response) {
                                Log.i(TAG, "TranspReq: updated status");

                                // Report back to the registered callback that the update is
                                // completed successfully
                                if (mCallbacks != null) {

                                    mCallbacks.onTransportRequestUpdateCompleted(false, response, null);
                                }
                            }
                        },
                        new Response.ErrorListener()
                        {
                            @Override
                            public void onErrorResponse(VolleyError error)
                            {
                                VolleyLog.d(TAG, "Error: " + error.getMessage());
                                Log.i(TAG, "TranspReq: Unable to update transreq");

                                // Error handling matches initTransportRequestStatusUpdate: a
                                // server message is shown when a body exists, otherwise only a log
                                // line is written.
                                NetworkResponse networkResponse = error.networkResponse;
                                if (networkResponse != null && networkResponse.data != null) {
                                    String trimmedMsg = ErrorMsgHelper.trimMessage(new String(networkResponse.data), "message");
                                    if(trimmedMsg != null){
                                        ErrorMsgHelper.displayMessage(mContext, trimmedMsg);
                                    }
                                }
                                else {
                                    Log.i(TAG, "Network error");
                                }

                                // Report back to the registered callback that the update has failed
                                if (mCallbacks != null) {
                                    mCallbacks.onTransportRequestUpdateCompleted(true, null, null);

                                }
                            }
                        })
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();

                headers.put("Authorization", "Bearer " + mSession.getAuthToken());

                return headers;
            }

        };

        // Setup timeout
        // Defaults for all requests:
        // INITIAL_TIMEOUT_MS = 2500; DEFAULT_MAX_RETRIES = 1; DEFAULT_BACKOFF_MULT = 1;
        transportRequestUpdateNotifyReq.setRetryPolicy(new DefaultRetryPolicy(25000, 3, 2.0f));

        // Adding request to request queue
        VolleyHelper.getInstance(mContext).addToRequestQueue(transportRequestUpdateNotifyReq, TAG);

    }


    /**
     * Reports a loitering point for the given id with a body of lat and lng plus, when
     * loiteringDatetime is not null, a tm timestamp; like stopWaitingUpdate it ignores the
     * constructor's id and JSON.
     */
    public void addLoiteringUpdate(String transportreqObjectId, Date loiteringDatetime, double latitude, double longtitude) {

        String url = URLResolver.getURL(mContext) + "/v2/app/transportrequests/" + transportreqObjectId.trim() + "/loitering";

        JSONObject loiteringData = new JSONObject();
        try {
            // JSONObject.put rejects NaN or infinite doubles with a JSONException, which the catch
            // below swallows, so such a coordinate leaves the later keys unset and the request is
            // still sent with whatever was added.
            loiteringData.put("lat", latitude);
            loiteringData.put("lng", longtitude);

            // The pattern writes a literal Z, which matches the data only because the zone is
            // forced to UTC next; the Date for the Unix epoch becomes 1970-01-01T00:00:00.000Z.
            SimpleDateFormat RFC3339DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            // Ensure client-agnostic formatting
            RFC3339DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));

            // A null date leaves out the tm key entirely rather than sending null.
            if(loiteringDatetime != null) {
                final String timefenceStartTimeStr = RFC3339DATE_FORMAT.format(loiteringDatetime);
                loiteringData.put("tm", timefenceStartTimeStr);
            }

        } catch (JSONException e) {
            // Fail silently
        }

        // Sent with the same 25 s timeout, 3 retries and backoff 2.0 as stopWaitingUpdate.
        final JsonObjectRequest transportRequestUpdateNotifyReq = new JsonObjectRequest
                (Request.Method.PUT, url, loiteringData,
                        new Response.Listener<JSONObject>()
                        {
                            @Override
                            public void onResponse(JSONObject response) {
                                Log.i(TAG, "TranspReq: updated loitering");

                                // Report back to the registered callback that the update is
                                // completed successfully
                                if (mCallbacks != null) {

                                    // Success here reports false, the reply and a null event,
                                    // exactly as stopWaitingUpdate does, so a receiver cannot tell
                                    // the two replies apart from the event argument alone.
                                    mCallbacks.onTransportRequestUpdateCompleted(false, response, null);
                                }
                            }
                        },
                        new Response.ErrorListener()
                        {
                            @Override
                            public void onErrorResponse(VolleyError error)
                            {
                                VolleyLog.d(TAG, "Error: " + error.getMessage());
                                Log.i(TAG, "TranspReq: Unable to update transreq");

                                NetworkResponse networkResponse = error.networkResponse;
                                if (networkResponse != null && networkResponse.data != null) {
                                    String trimmedMsg = ErrorMsgHelper.trimMessage(new String(networkResponse.data), "message");
                                    if(trimmedMsg != null){
                                        ErrorMsgHelper.displayMessage(mContext, trimmedMsg);
                                    }
                                }
                                else {
                                    Log.i(TAG, "Network error");
                                }

                                // Report back to the registered callback that the update has failed
                                if (mCallbacks != null) {
                                    // Failure reports true with a null reply and a null event, the
                                    // same arguments the waiting-end failure uses.
                                    mCallbacks.onTransportRequestUpdateCompleted(true, null, null);

                                }
                            }
                        })
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();

                headers.put("Authorization", "Bearer " + mSession.getAuthToken());

                return headers;
            }

        };

        // Setup timeout
        // Defaults for all requests:
        // INITIAL_TIMEOUT_MS = 2500; DEFAULT_MAX_RETRIES = 1; DEFAULT_BACKOFF_MULT = 1;
        transportRequestUpdateNotifyReq.setRetryPolicy(new DefaultRetryPolicy(25000, 3, 2.0f));

        // Adding request to request queue
        VolleyHelper.getInstance(mContext).addToRequestQueue(transportRequestUpdateNotifyReq, TAG);

    }
}
