/*
 * Wraps the backend's transport-request endpoints as authenticated Volley requests for listing,
 * fetching one, deleting or cancelling, creating, reordering and rating trips. Each public request
 * method builds a URL from URLResolver's base for the stored context. It attaches a bearer token
 * from the session in getHeaders, sets a 25-second single-attempt retry policy and queues the
 * request through VolleyHelper under a tag string. Results come back through whichever callback
 * interface the constructor received, or, for ratings, through a callback passed with each call.
 * Error responses are first handed to ErrorMsgHelper. The static cancel methods use the same tag
 * strings, so pending requests of one kind can be dropped.
 */
package com.solsavan.tedataservices.AsyncTasks;

import android.content.Context;
import android.net.Uri;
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

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds a context, a session and at most one stored callback. Each constructor fills only one of
 * the three callback fields, so an instance reports results only for the methods that use that
 * callback. The other methods still send their requests but finish without a callback.
 */
public class TransportRequestsAsyncTask {

    /**
     * Used only for logging; the TAG_* constants below are queue tags, used both when adding and
     * when cancelling requests.
     */
    private static final String TAG = "TransReqAsyncTask";
    private static final String TAG_REORDER = "TransReqAsyncTaskReorder";
    /**
     * Combined with the status argument, so each status filter gets its own queue tag.
     */
    private static final String TAG_GETALL = "TransReqAsyncTaskAll";
    private static final String TAG_GETONE = "TransReqAsyncTaskOne";
    private static final String TAG_BOOK = "TransReqAsyncTaskBook";
    /**
     * Shared by deleteTranspReq and cancelTripByDriver, so cancelPendingDelReq drops pending
     * requests of both kinds.
     */
    private static final String TAG_DELETE = "TransReqAsyncTaskDel";
    private static final String TAG_CUST_RATINGS = "TransReqAsyncTaskCustRate";
    private static final String TAG_DRV_RATINGS = "TransReqAsyncTaskDrvRate";


    /**
     * Used for the base URL, the queue lookup, toasts and ErrorMsgHelper calls. It is still
     * referenced when responses arrive, after the queuing method has returned.
     */
    private Context mContext;
    /**
     * Read inside each request's getHeaders, so the token is taken when Volley builds the headers
     * rather than when the request method runs.
     */
    private UserSessionManager mSession;
    private TransportRequestsCallbacks mCallbacks;
    private TransportRequestsDeleteCallback mDeleteCallback;
    private RepeatTripCallback mRepeatTripCallback;
    /**
     * Overwritten by each successful getAll or getTranspReq, so it reflects only the most recent
     * response.
     */
    private JSONArray mTransportRequestJSONArray = null;
    public String responseStr = "";

    /**
     * Supplied with each call to the rating methods rather than stored. The result is true with a
     * null message on success, and false with ErrorMsgHelper's string on failure.
     */
    public interface TransportRequestsRatingCallbacks {
        void onRatingCompleted(String errorMsg, boolean result);
    }

    /**
     * Used by getAll, getTranspReq and createTrip. Both methods receive a null message on success
     * and a null object or array on failure.
     */
    public interface TransportRequestsCallbacks {
        void onTransportRequestsRetrievalCompleted(String errorMsg, JSONArray objects);
        void onTransportRequestsCreated(String errorMsg, JSONObject object);
    }

    /**
     * Receives the results of both deleteTranspReq and cancelTripByDriver.
     */
    public interface TransportRequestsDeleteCallback {
        void onTransportRequestsDeleteCompleted(String errorMsg, JSONObject object);
    }

    /**
     * Receives only the results of repeatTrip.
     */
    public interface RepeatTripCallback {
        void onRepeatTripCompleted(String errorMsg, JSONObject object);
    }

    /**
     * Leaves every stored callback null. Only the rating methods, which take their own callback,
     * can then report a result; the other methods still send their requests.
     */
    public TransportRequestsAsyncTask(Context context, UserSessionManager session) {
        this.mContext = context;
        this.mSession = session;
    }

    /**
     * Stores only mCallbacks; the delete and repeat callbacks stay null. deleteTranspReq,
     * cancelTripByDriver and repeatTrip therefore give no callback on this instance.
     */
    public TransportRequestsAsyncTask(Context context, UserSessionManager session, final TransportRequestsCallbacks callbacks) {
        this.mContext = context;
        this.mSession = session;

        try {
            this.mCallbacks = callbacks;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement TransportRequestsCallbacks.");
        }
    }

    public TransportRequestsAsyncTask(Context context, UserSessionManager session, final TransportRequestsDeleteCallback callbacks) {
        this.mContext = context;
        this.mSession = session;

        try {
            this.mDeleteCallback = callbacks;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement TransportRequestsDeleteCallback.");
        }
    }

    public TransportRequestsAsyncTask(Context context, UserSessionManager session, final RepeatTripCallback callbacks) {
        this.mContext = context;
        this.mSession = session;

        try {
            this.mRepeatTripCallback = callbacks;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement TransportRequestsDeleteCallback.");
        }
    }

    /**
     * Fetches a page of transport requests, optionally filtered by date range and status, and
     * hands the array to onTransportRequestsRetrievalCompleted. page and limit are inserted as
     * given. The queue tag includes status, so cancelPendingGetAllReq must be called with the same
     * status value.
     */
    public void getAll(String status, int page, int limit, long fromDateMs, long toDateMs)
    {
        String url;

        // For example, page 2 and limit 20 give "/v1/app/transportrequests?page=2&limit=20". The
        // base URL is prefixed only when the request object is built.
        url = "/v1/app/transportrequests?page=" + page + "&limit=" + limit;
        // Both bounds must be positive. If either is zero or negative, the request carries no date
        // parameters at all.
        if (fromDateMs > 0 && toDateMs > 0) {

            // Formats in UTC with millisecond precision and a literal Z; for example, 86400000 ms
            // becomes "1970-01-02T00:00:00.000Z". Without the time zone set on the next line, the
            // device zone would be used while the string still ends in Z.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            String date1 = sdf.format(new Date(fromDateMs));
            String date2 = sdf.format(new Date(toDateMs));
            url = url + "&fromDate=" + date1 + "&toDate=" + date2;
        }

        // Status is appended as given, without encoding. Both null and empty leave the parameter
        // out.
        if(status != null && !status.isEmpty())
            url = url + "&status=" + status;

        JsonArrayRequest jsObjRequest = new JsonArrayRequest(URLResolver.getURL(mContext) + url,
                new Response.Listener<JSONArray>() {

                    @Override
                    public void onResponse(JSONArray response) {
                        // Stored before the callback runs, so the field holds the same array the
                        // callback receives.
                        mTransportRequestJSONArray = response;
                        Log.i(TAG, "TransportRequests received");
                        if(mCallbacks != null) mCallbacks.onTransportRequestsRetrievalCompleted(null, mTransportRequestJSONArray);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getMessage());
                // Shows the raw Volley message to the user, in addition to any server message
                // shown below.
                Toast.makeText(mContext, "Error: " + error.getMessage(), Toast.LENGTH_LONG).show();
                NetworkResponse response = error.networkResponse;

                // The returned string is what the callback receives as its error message, whether
                // or not a response body exists.
                String errorStr = ErrorMsgHelper.handleAndReturnError(error, mContext);
                // Only a failure that carries a response body is searched for a "message" value. A
                // failure without a response only logs.
                if(response != null && response.data != null) {
                    // new String decodes the body with the platform default charset.
                    String trMsg = ErrorMsgHelper.trimMessage(new String(response.data), "message");
                    if(trMsg != null) ErrorMsgHelper.displayMessage(mContext, trMsg);
                }
                else {
                    Log.i(TAG, "Network error" );
                }
                // Called after the messages are shown, with a null array so callers can tell a
                // failure from an empty list.
                if(mCallbacks != null) mCallbacks.onTransportRequestsRetrievalCompleted(errorStr, null);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();

                if (mSession == null) {
                    Log.e(TAG, "mSession is null");
                }
                // Builds "Bearer " plus the session token for every request. Volley calls
                // getHeaders when it sends the request.
                String auth = "Bearer " + mSession.getAuthToken();
                headers.put("Authorization", auth);
                return headers;
            }
        };


        // Adding request to request queue
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(25000, 0, 1f));
        // The retry policy above means a 25000 ms timeout, zero retries and a backoff multiplier
        // of 1, so each call makes exactly one attempt. The request is queued under TAG_GETALL
        // plus status, e.g. "TransReqAsyncTaskAllopen", or "TransReqAsyncTaskAllnull" when status
        // is null.
        VolleyHelper.getInstance(mContext).addToRequestQueue(jsObjRequest, TAG_GETALL+status);

    }

    /**
     * Fetches a single request by id. The one object is wrapped in a one-element array, so the
     * same retrieval callback as getAll serves both.
     */
    public void getTranspReq( String reqId, boolean isCustomer)
    {
        String url = URLResolver.getURL(mContext) + "/v1/app/transportrequests/" + reqId;
        // Replaces the URL built above; for example, id "42" gives
        // ".../v1/app/customer/transportrequests/42".
        if(isCustomer)
        {
            url = URLResolver.getURL(mContext) + "/v1/app/customer/transportrequests/" + reqId;
        }


        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // A new array is built for each response, so the field never accumulates
                        // results from earlier calls.
                        mTransportRequestJSONArray = new JSONArray();
                        mTransportRequestJSONArray.put(response);
                        Log.i(TAG, "TransportRequests received");
                        if(mCallbacks != null) mCallbacks.onTransportRequestsRetrievalCompleted(null, mTransportRequestJSONArray);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getMessage());
                Toast.makeText(mContext, "Error: " + error.getMessage(), Toast.LENGTH_LONG).show();
                NetworkResponse response = error.networkResponse;

                String errorStr = ErrorMsgHelper.handleAndReturnError(error, mContext);
                if(response != null && response.data != null) {
                    String trMsg = ErrorMsgHelper.trimMessage(new String(response.data), "message");
                    if(trMsg != null) ErrorMsgHelper.displayMessage(mContext, trMsg);
                }
                else {
                    Log.i(TAG, "Network error" );
                }
                if(mCallbacks != null) mCallbacks.onTransportRequestsRetrievalCompleted(errorStr, null);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();

                if (mSession == null) {
                    Log.e(TAG, "mSession is null");
                }
                String auth = "Bearer " + mSession.getAuthToken();
                headers.put("Authorization", auth);
                return headers;
            }
        };


        // Adding request to request queue
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(25000, 0, 1f));
        // All single fetches share one tag, so cancelPendingGetOneReq drops every pending one
        // regardless of id.
        VolleyHelper.getInstance(mContext).addToRequestQueue(jsObjRequest, TAG_GETONE);

    }

    /**
     * Deletes a request by id, with a cancel reason and an optional comment in the query string,
     * and reports through mDeleteCallback.
     */
    public void deleteTranspReq( String id, String cancelreason, String comment)
    {
        // Uri.encode escapes the reason, turning a space into "%20".
        String url = URLResolver.getURL(mContext) + "/v1/app/transportrequests/" + id + "?cancelreason="+ Uri.encode(cancelreason);
        if(comment != null && !comment.isEmpty()) {
            // Free text must be encoded so it cannot alter the query string
            try {
                // URLEncoder uses form encoding, so a space becomes "+"; for example, "late
                // driver" becomes "late+driver". This differs from Uri.encode, which is used for
                // the reason.
                url = url + "&comment="+ URLEncoder.encode(comment, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                url = url + "&comment="+ comment;
            }
        }

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.DELETE, url, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        Log.i(TAG, "TransportRequest deleted");
                        // Receives the server's object. On failure the object is null and the
                        // message comes from ErrorMsgHelper.
                        if(mDeleteCallback != null) mDeleteCallback.onTransportRequestsDeleteCompleted(null, response);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getMessage());
                Toast.makeText(mContext, "Error: " + error.getMessage(), Toast.LENGTH_LONG).show();
                NetworkResponse response = error.networkResponse;

                String errorStr = ErrorMsgHelper.handleAndReturnError(error, mContext);
                if(response != null && response.data != null) {
                    String trMsg = ErrorMsgHelper.trimMessage(new String(response.data), "message");
                    if(trMsg != null) ErrorMsgHelper.displayMessage(mContext, trMsg);
                }
                else {
                    Log.i(TAG, "Network error" );
                }
                if(mDeleteCallback != null) mDeleteCallback.onTransportRequestsDeleteCompleted(errorStr, null);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();

                if (mSession == null) {
                    Log.e(TAG, "mSession is null");
                }
                String auth = "Bearer " + mSession.getAuthToken();
                headers.put("Authorization", auth);
                return headers;
            }
        };


        // Adding request to request queue
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(25000, 0, 1f));
        VolleyHelper.getInstance(mContext).addToRequestQueue(jsObjRequest, TAG_DELETE);

    }

    /**
     * Cancels a trip through the driver path with a DELETE that carries no reason or comment. It
     * reports through the same delete callback as deleteTranspReq.
     */
    public void cancelTripByDriver( String id)
    {
        String url = URLResolver.getURL(mContext) + "/v1/app/driver/transportrequests/" + id;

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.DELETE, url, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        Log.i(TAG, "Trip canceled");
                        if(mDeleteCallback != null) mDeleteCallback.onTransportRequestsDeleteCompleted(null, response);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getMessage());
                Toast.makeText(mContext, "Error: " + error.getMessage(), Toast.LENGTH_LONG).show();
                NetworkResponse response = error.networkResponse;

                String errorStr = ErrorMsgHelper.handleAndReturnError(error, mContext);
                if(response != null && response.data != null) {
                    String trMsg = ErrorMsgHelper.trimMessage(new String(response.data), "message");
                    if(trMsg != null) ErrorMsgHelper.displayMessage(mContext, trMsg);
                }
                else {
                    Log.i(TAG, "Network error" );
                }
                if(mDeleteCallback != null) mDeleteCallback.onTransportRequestsDeleteCompleted(errorStr, null);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();

                if (mSession == null) {
                    Log.e(TAG, "mSession is null");
                }
                String auth = "Bearer " + mSession.getAuthToken();
                headers.put("Authorization", auth);
                return headers;
            }
        };


        // Adding request to request queue
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(25000, 0, 1f));
        // Shares TAG_DELETE, so these cancels and customer deletes are dropped together.
        VolleyHelper.getInstance(mContext).addToRequestQueue(jsObjRequest, TAG_DELETE);

    }

    /**
     * Posts the trip JSON as the request body and reports the created object through
     * onTransportRequestsCreated.
     */
    public void createTrip(JSONObject trip) {
        String URL = URLResolver.getURL(mContext) + "/v1/app/transportrequests";

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, URL,
                trip, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                Log.i(TAG, "trip create");
                if(mCallbacks != null) mCallbacks.onTransportRequestsCreated(null, response);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Unlike the fetch and delete handlers, this one shows no Toast with the raw
                // Volley message; only ErrorMsgHelper output reaches the user.
                VolleyLog.d(TAG, "Error: " + "Please try again");
                Log.i(TAG, " Unable to create trip" );
                NetworkResponse response = error.networkResponse;

                String errorStr = ErrorMsgHelper.handleAndReturnError(error, mContext);
                if(response != null && response.data != null) {
                    String trMsg = ErrorMsgHelper.trimMessage(new String(response.data), "message");
                    if(trMsg != null) ErrorMsgHelper.displayMessage(mContext, trMsg);
                }
                else {
                    Log.i(TAG, "Network error" );
                }

                // A null object with the helper's message signals failure to the same callback
                // that receives the created trip.
                if(mCallbacks != null) mCallbacks.onTransportRequestsCreated(errorStr, null);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();

                if (mSession == null) {
                    Log.e(TAG, "mSession is null");
                }
                String auth = "Bearer " + mSession.getAuthToken();
                headers.put("Authorization", auth);
                return headers;
            }
        };

        // Adding request to request queue
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(25000, 0, 1f));
        VolleyHelper.getInstance(mContext).addToRequestQueue(jsObjRequest, TAG_BOOK);
    }

    /**
     * Posts the trip JSON to the reorder path for an existing id. Only an instance built with a
     * RepeatTripCallback receives the outcome.
     */
    public void repeatTrip(String id, JSONObject trip) {
        // For example, id "42" yields ".../v2/app/transportrequests/42/reorder". The other
        // endpoints in this class use v1.
        String URL = URLResolver.getURL(mContext) + "/v2/app/transportrequests/" + id + "/reorder";

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, URL,
                trip, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                Log.i(TAG, "reorder trip");
                if(mRepeatTripCallback != null) mRepeatTripCallback.onRepeatTripCompleted(null, response);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + "Please try again");
                Log.i(TAG, " Unable to recreate trip" );
                NetworkResponse response = error.networkResponse;

                String errorStr = ErrorMsgHelper.handleAndReturnError(error, mContext);
                if(response != null && response.data != null) {
                    String trMsg = ErrorMsgHelper.trimMessage(new String(response.data), "message");
                    if(trMsg != null) ErrorMsgHelper.displayMessage(mContext, trMsg);
                }
                else {
                    Log.i(TAG, "Network error" );
                }

                if(mRepeatTripCallback != null) mRepeatTripCallback.onRepeatTripCompleted(errorStr, null);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();

                if (mSession == null) {
                    Log.e(TAG, "mSession is null");
                }
                String auth = "Bearer " + mSession.getAuthToken();
                headers.put("Authorization", auth);
                return headers;
            }
        };

        // Adding request to request queue
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(25000, 0, 1f));
        // cancelReorderReq uses this tag to drop pending reorders.
        VolleyHelper.getInstance(mContext).addToRequestQueue(jsObjRequest, TAG_REORDER);
    }

    /**
     * Posts a customer rating. The response body is not passed on; the callback receives only a
     * true flag.
     */
    public void submitCustRating(String transReqId, JSONObject ratingObj, final TransportRequestsRatingCallbacks callback) {
        String URL = URLResolver.getURL(mContext) + "/v1/app/transportrequests/" + transReqId + "/custrating";

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, URL,
                ratingObj, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                JSONArray objects = new JSONArray();
                objects.put(response);
                Log.i(TAG, "custrating trip");
                // The callback comes from the argument, so rating works on any instance, whichever
                // constructor built it.
                if(callback != null) callback.onRatingCompleted(null, true);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + "Please try again");
                Log.i(TAG, " Unable to rate trip" );
                NetworkResponse response = error.networkResponse;

                String errorStr = ErrorMsgHelper.handleAndReturnError(error, mContext);
                if(response != null && response.data != null) {
                    String trMsg = ErrorMsgHelper.trimMessage(new String(response.data), "message");
                    if(trMsg != null) ErrorMsgHelper.displayMessage(mContext, trMsg);
                }
                else {
                    Log.i(TAG, "Network error" );
                }

                if(callback != null) callback.onRatingCompleted(errorStr, false);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();

                if (mSession == null) {
                    Log.e(TAG, "mSession is null");
                }
                String auth = "Bearer " + mSession.getAuthToken();
                headers.put("Authorization", auth);
                return headers;
            }
        };

        // Adding request to request queue
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(25000, 0, 1f));
        VolleyHelper.getInstance(mContext).addToRequestQueue(jsObjRequest, TAG_CUST_RATINGS);
    }

    /**
     * Follows the same flow as submitCustRating, but against the driverrating path.
     */
    public void submitDriverRating(String transReqId, JSONObject ratingObj, final TransportRequestsRatingCallbacks callback) {
        String URL = URLResolver.getURL(mContext) + "/v1/app/transportrequests/" + transReqId + "/driverrating";

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, URL,
                ratingObj, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                JSONArray objects = new JSONArray();
                objects.put(response);
                if(callback != null) callback.onRatingCompleted(null, true);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + "Please try again");
                Log.i(TAG, " Unable to rate driver" );
                NetworkResponse response = error.networkResponse;

                String errorStr = ErrorMsgHelper.handleAndReturnError(error, mContext);
                if(response != null && response.data != null) {
                    String trMsg = ErrorMsgHelper.trimMessage(new String(response.data), "message");
                    if(trMsg != null) ErrorMsgHelper.displayMessage(mContext, trMsg);
                }
                else {
                    Log.i(TAG, "Network error" );
                }

                if(callback != null) callback.onRatingCompleted(errorStr, false);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();

                if (mSession == null) {
                    Log.e(TAG, "mSession is null");
                }
                String auth = "Bearer " + mSession.getAuthToken();
                headers.put("Authorization", auth);
                return headers;
            }
        };

        // Adding request to request queue
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(25000, 0, 1f));
        // Queued with TAG_CUST_RATINGS, the same tag as customer ratings. No static method in this
        // class cancels that tag.
        VolleyHelper.getInstance(mContext).addToRequestQueue(jsObjRequest, TAG_CUST_RATINGS);
    }

    /**
     * status must match the value given to getAll, since it is appended to the tag the same way.
     * Passing null matches a getAll called with null.
     */
    public static void cancelPendingGetAllReq(String status, Context context)
    {
        VolleyHelper.getInstance(context).cancelPendingRequests(TAG_GETALL+status);
    }

    /**
     * Static, so it needs only a context to reach the queue, not the instance that queued the
     * request.
     */
    public static void cancelPendingGetOneReq(Context context)
    {
        VolleyHelper.getInstance(context).cancelPendingRequests(TAG_GETONE);
    }

    public static void cancelPendingDelReq(Context context)
    {
        VolleyHelper.getInstance(context).cancelPendingRequests(TAG_DELETE);
    }

    public static void cancelPendingCreateReq(Context context)
    {
        VolleyHelper.getInstance(context).cancelPendingRequests(TAG_BOOK);
    }

    /**
     * Drops pending requests only by TAG_REORDER; other kinds of requests stay queued.
     */
    public static void cancelReorderReq(Context context)
    {
        VolleyHelper.getInstance(context).cancelPendingRequests(TAG_REORDER);
    }
}
