/*
 * Sends authenticated REST calls for a user's favourite addresses: a GET for the list, a POST to
 * create one, a PUT to update one by id and a DELETE to remove one by id, all under the favaddress
 * path on the base URL from URLResolver. Each request adds a Bearer token from the shared
 * UserSessionManager in getHeaders and is queued through VolleyHelper. Results come back later
 * through one of four single-method callback interfaces, each taking an error message and a JSON
 * payload. On success the message is null, and on failure the payload is null. The list callback
 * is kept in a field, while create, update and delete take theirs per call.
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
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.solsavan.tedataservices.ErrorMsgHelper;
import com.solsavan.tedataservices.URLResolver;
import com.solsavan.tedataservices.VolleyHelper;
import com.solsavan.teutilslib.TELogger;
import com.solsavan.teutilslib.UserSessionManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helper class to retrieve fav addresses
 */
public class FavAddressesLoader {

    /**
     * Tag for delete requests, kept apart from TAG so a cancel that names TAG does not name the
     * deletes.
     */
    public static final String TAG_DELETE = "FavAddressesLoader_Delete";

    /**
     * Receives the list result. The loader stores this receiver in mGetCallback, so a later
     * getFavAddrs call replaces the receiver for any list request still in flight.
     */
    public interface FavAddrGetCallback{
        /**
         * Called when the fav addresses have been retrieved. Called with non-null jsonArray when data is returned, or an
         * error message in case of failure situations
         * @param errorMessage
         * @param jsonArray
         */
        void onFavAddrsRetrieved(String errorMessage, JSONArray jsonArray);
    }

    public interface FavAddrCreateCallback{
        /**
         * Called when a new favourite address has been added.
         * @param errorMessage
         * @param jsonObject
         */
        void onFavAddrPersisted(String errorMessage, JSONObject jsonObject);
    }

    public interface FavAddrUpdateCallback{
        /**
         * Called when a favourite address has been updated
         * @param errorMessage
         * @param jsonObject
         */
        void onFavAddrUpdated(String errorMessage, JSONObject jsonObject);
    }

    public interface FavAddrDeleteCallback{
        /**
         * Called when a favourite address has been deleted
         * @param errorMessage
         * @param jsonObject
         */
        void onFavAddrDeleted(String errorMessage, JSONObject jsonObject);
    }

    /**
     * Queue tag for the list, create and update requests, and the log tag for every message in
     * this class.
     */
    public static final String TAG = "FavAddressesLoader";

    // Keep reference to context
    private Context mContext;

    // Keep reference to user session
    private UserSessionManager mSession;

    // Reference to callback
    private FavAddrGetCallback mGetCallback;

    // Empty Fav Address array ref
    private JSONArray mFavAddrJSONArray = null;

    /**
     * Constructor
     * @param context
     * @param sessionManager
     */
    public FavAddressesLoader(Context context, UserSessionManager sessionManager){
        // Neither argument is checked here. The session is read only later, when each request
        // builds its headers, so it must be non-null by then.
        this.mContext = context;
        this.mSession = sessionManager;
    }

    /**
     * Fetches the whole favourite list with a GET on the collection path using Volley's default
     * retry policy, unlike the other three calls, which set their own timeout and retry count.
     */
    public void getFavAddrs(FavAddrGetCallback callback){
        try{
            // The callback is shared state that the listeners below read when the reply arrives,
            // not when the request is made.
            mGetCallback = callback;
        }catch (ClassCastException e){
            throw new ClassCastException("Activity must implement FavAddrGetCallback.");
        }
        String url = URLResolver.getURL(mContext) + "/v1/app/favaddress";
        JsonArrayRequest getUserFavAddressReq = new JsonArrayRequest(url,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {

                        // Keeps the latest list on the loader before handing the same array to the
                        // callback.
                        mFavAddrJSONArray = response;
                       // Notify back to callback
                        if(null != mGetCallback){
                            mGetCallback.onFavAddrsRetrieved(null, mFavAddrJSONArray);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getMessage());
                // Starts empty, so a failure with no response body reaches the callback as an
                // empty string rather than null. If a body is present but trimMessage yields null,
                // the callback gets null for both arguments, so the null array is what marks a
                // failure.
                String displayMsg = "";
                NetworkResponse resp = error.networkResponse;
                if (resp != null && resp.data != null) {
                    // Decodes the raw error body with the platform default charset and asks
                    // ErrorMsgHelper for the value under the message key.
                    String respStr = new String(error.networkResponse.data);
                    displayMsg = ErrorMsgHelper.trimMessage(respStr, "message");
                    if (displayMsg != null) {
                        ErrorMsgHelper.displayMessage(mContext, displayMsg);
                    }
                } else {
                    Log.i(TAG, "Network error");
                }
                // Notify back to callback
                if(null != mGetCallback)
                    mGetCallback.onFavAddrsRetrieved(displayMsg, null);
            }
        }) {
            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Volley calls this when the request is sent, so the token is read from the
                // session at that moment rather than when getFavAddrs ran.
                HashMap<String, String> headers = new HashMap<String, String>();
                if(null == mSession){
                    Log.e(TAG, "mSession is null");
                }
                // The value is Bearer, a space, then the raw token; for example, token abc gives
                // Bearer abc.
                headers.put("Authorization", "Bearer " + mSession.getAuthToken());
                return headers;
            }

        };
        // Adding request to request queue
        VolleyHelper.getInstance(mContext).addToRequestQueue(getUserFavAddressReq, TAG);
    }

    /**
     * Posts requestBody as JSON to the collection path. The callback is captured per call, so
     * concurrent creates each report to their own caller.
     */
    public void createFavAddr(final FavAddrCreateCallback createTaskCallback, JSONObject requestBody){
        String url = URLResolver.getURL(mContext) + "/v1/app/favaddress";
        // POST request
        JsonObjectRequest createFavAddrRequest = new JsonObjectRequest(Request.Method.POST,
                url,
                requestBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if(null != createTaskCallback)
                            createTaskCallback.onFavAddrPersisted(null, response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getMessage());
                // Also records the failure through TELogger at error level, which the list call
                // does not do.
                TELogger.log(Log.ERROR, TAG," Unable to create fav address" );
                String displayMsg = "";
                NetworkResponse resp = error.networkResponse;
                if (resp != null && resp.data != null) {
                    String respStr = new String(error.networkResponse.data);
                    displayMsg = ErrorMsgHelper.trimMessage(respStr, "message");
                    if(displayMsg != null){
                        ErrorMsgHelper.displayMessage(mContext, displayMsg);
                    }
                }else{
                    Log.i(TAG, "Network error");
                }
                // Same contract as the list call: an empty or server-supplied message, plus a null
                // payload.
                if(null != createTaskCallback)
                    createTaskCallback.onFavAddrPersisted(displayMsg, null);
            }
        }) {
            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                if(null == mSession){
                    Log.e(TAG, "mSession is null");
                }
                headers.put("Authorization", "Bearer " + mSession.getAuthToken());
                return headers;
            }

        };
        // 25 seconds timeout, no retries
        int socketTimeout = 25000;
        // DefaultRetryPolicy with 0 retries makes exactly one attempt, abandoned after 25000 ms,
        // so Volley does not resend a timed-out POST.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        createFavAddrRequest.setRetryPolicy(policy);
        // Adding request to request queue
        VolleyHelper.getInstance(mContext).addToRequestQueue(createFavAddrRequest, TAG);
    }

    /**
     * Sends requestBody with PUT to the collection path followed by favAddrId, appended as given
     * without encoding; for example, id 42 gives /v1/app/favaddress/42.
     */
    public void updateFaveAddr(final FavAddrUpdateCallback updateTaskCallback,
                               String favAddrId, JSONObject requestBody){
        String url = URLResolver.getURL(mContext) + "/v1/app/favaddress/" + favAddrId;
        // PUT request
        JsonObjectRequest updateFavAddrRequest = new JsonObjectRequest(Request.Method.PUT,
                url,
                requestBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if(null != updateTaskCallback)
                            updateTaskCallback.onFavAddrUpdated(null, response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getMessage());
                TELogger.log(Log.ERROR, TAG," Unable to update fav address" );
                String displayMsg = "";
                NetworkResponse resp = error.networkResponse;
                if (resp != null && resp.data != null) {
                    String respStr = new String(error.networkResponse.data);
                    displayMsg = ErrorMsgHelper.trimMessage(respStr, "message");
                    if(displayMsg != null){
                        ErrorMsgHelper.displayMessage(mContext, displayMsg);
                    }
                }else{
                    Log.i(TAG, "Network error");
                }
                if(null != updateTaskCallback)
                    updateTaskCallback.onFavAddrUpdated(displayMsg, null);
            }
        }) {
            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                if(null == mSession){
                    Log.e(TAG, "mSession is null");
                }
                headers.put("Authorization", "Bearer " + mSession.getAuthToken());
                return headers;
            }

        };
        // 25 seconds timeout, no retries
        int socketTimeout = 25000;
        // Same single 25-second attempt as create, so a timed-out PUT is not resent.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        updateFavAddrRequest.setRetryPolicy(policy);
        // Adding request to request queue
        VolleyHelper.getInstance(mContext).addToRequestQueue(updateFavAddrRequest, TAG);
    }

    /**
     * Deletes one favourite by id with a DELETE that has no body, and queues it under TAG_DELETE
     * instead of TAG.
     */
    public void deleteFaveAddr(final FavAddrDeleteCallback callback,
                               String favAddrId){
        String url = URLResolver.getURL(mContext) + "/v1/app/favaddress/" + favAddrId;
        JsonObjectRequest deleteTransportRequest = new JsonObjectRequest(Request.Method.DELETE,
                url,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.i(TAG, "TransportRequest deleted");
                        if(null != callback)
                            callback.onFavAddrDeleted(null, response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getMessage());
                // Unlike the other failure paths here, a delete failure always shows a long Toast
                // with Volley's error text first, then possibly a second message taken from the
                // response body.
                Toast.makeText(mContext, "Error: " + error.getMessage(),
                        Toast.LENGTH_LONG).show();
                String displayMsg = "";
                NetworkResponse resp = error.networkResponse;
                if (resp != null && resp.data != null) {
                    String respStr = new String(error.networkResponse.data);
                    displayMsg = ErrorMsgHelper.trimMessage(respStr, "message");
                   if(displayMsg != null){
                        ErrorMsgHelper.displayMessage(mContext, displayMsg);
                    }
                }else{
                    Log.i(TAG, "Network error");
                }
                if(null != callback)
                    callback.onFavAddrDeleted(displayMsg, null);

            }
        }) {
            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                if(null == mSession){
                    Log.e(TAG, "mSession is null");
                }
                headers.put("Authorization", "Bearer " + mSession.getAuthToken());
                return headers;
            }

        };

        // 25 seconds timeout, no retries
        int socketTimeout = 25000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        deleteTransportRequest.setRetryPolicy(policy);
        // Adding request to request queue
        VolleyHelper.getInstance(mContext).addToRequestQueue(deleteTransportRequest, TAG_DELETE);
    }
}
