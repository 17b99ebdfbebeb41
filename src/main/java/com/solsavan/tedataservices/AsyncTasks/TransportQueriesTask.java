/*
 * Loads and updates transport queries on the backend through the shared Volley queue and hands the
 * results to a TransportQueriesCallbacks listener. getTransportQueries fetches the list with a GET
 * to /transportqueries, and updateTransportRequest sends one query with a PUT to
 * /transportqueries/<id>; neither path has a version prefix. Both attach a bearer token from the
 * session and queue under the one TAG. An update's reply is wrapped in a one-element array, so one
 * callback serves both list loads and updates, with null reporting a failed update.
 */
package com.solsavan.tedataservices.AsyncTasks;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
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
import org.json.JSONObject;

public class TransportQueriesTask {

    public String responseStr = "";
    private UserSessionManager mSession;
    /**
     * Last list from getTransportQueries; updates do not change it.
     */
    private JSONArray mTransportQueryJSONArray;
    private Context mContext;
    private TransportQueriesCallbacks mCallbacks;

    public static final String TAG = "TransportQueriesTask";

    /**
     * The Object parameter is cast to TransportQueriesCallbacks here, so an object of the wrong
     * type fails at construction; null is accepted and turns off all callbacks.
     */
    public TransportQueriesTask(Object callbacks, Context activityContext, UserSessionManager session)
    {
        this.mTransportQueryJSONArray = null;
        this.mContext = activityContext;
        mSession = session;
         try {
            mCallbacks = (TransportQueriesCallbacks) callbacks;
        } catch (ClassCastException cce) {
            throw new ClassCastException("Activity must implement TransportQueriesCallbacks.");
        }
    }

    /**
     * No retry policy is set, so Volley's default timeout and retry apply.
     */
    public void getTransportQueries(){
         JsonArrayRequest driversReq = new JsonArrayRequest(URLResolver.getURL(mContext)+
                "/transportqueries", new Response.Listener<JSONArray>()
        {

            @Override
            public void onResponse(JSONArray response) {
                mTransportQueryJSONArray = response;
                Log.i(TAG, "TransportQueries received");
                if(mCallbacks!=null){
                    mCallbacks.onTransportQueriesRetrievalCompleted(mTransportQueryJSONArray);
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getMessage());
                Toast.makeText(mContext, "Error: " + error.getMessage(), Toast.LENGTH_LONG).show();
                // Only 401, 400 and 404 get a specific log and toast; other codes and a missing
                // reply get just the generic toast. No callback is made here, so the listener
                // hears only of successful loads.
                NetworkResponse networkResponse = error.networkResponse;
                if(networkResponse == null)
                    Log.i(TAG, "Netwrok resp null");
                if (networkResponse != null && networkResponse.statusCode == 401){
                    Log.e(TAG, " HTTP Status Code: 401 Unauthorized");
                    Toast.makeText(mContext, " HTTP Status Code: 401 Unauthorized", Toast.LENGTH_LONG).show();
                }else if(networkResponse != null && networkResponse.statusCode == 400){
                    Log.e(TAG, " HTTP Status Code: 400 Bad Request");
                    Toast.makeText(mContext, " HTTP Status Code: 400 Bad Request", Toast.LENGTH_LONG).show();
                }else if(networkResponse != null && networkResponse.statusCode == 404){
                    Log.e(TAG, " HTTP Status Code: 404 Not found");
                    Toast.makeText(mContext, "  HTTP Status Code: 404 Not found", Toast.LENGTH_LONG).show();
                }
            }

        })
        {
            // Read when Volley sends the request, so the current session token is used.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<String, String>();
                if (mSession == null) {
                    Log.e(TAG, "mSession is null");
                }
                params.put("Authorization","Bearer "+ mSession.getAuthToken());
                return params;
            }
        };

        // Adding request to request queue
        VolleyHelper.getInstance(mContext).addToRequestQueue(driversReq, TAG);
    }


    public void updateTransportRequest(JSONObject transportQuery, String id) {
        // Both the body and the id are required; otherwise the method logs and returns with no
        // request and no callback.
        if(transportQuery == null || id == null){
            Log.e(TAG, "updateTransportRequest:Tran query is null while trying to update");
            return;
        }
         // id is trimmed so stray whitespace stays out of the path, e.g. " 42 " gives
         // /transportqueries/42; the body goes out with PUT.
         JsonObjectRequest req = new JsonObjectRequest(Request.Method.PUT, URLResolver.getURL(mContext)+
                 "/transportqueries/"+id.trim(),transportQuery,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject transportRequest) {
                        Log.i(TAG, "TransportQuery updated");
                        if(mCallbacks!=null){
                            // Wraps the returned object in a one-element array to fit the
                            // list-shaped callback; the receiver must tell an update result from a
                            // full list itself.
                            mCallbacks.onTransportQueriesRetrievalCompleted(new JSONArray().put(transportRequest));
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        VolleyLog.d(TAG, "Error: " + error.getMessage());
                        Toast.makeText(mContext, "Error: " + error.getMessage(), Toast.LENGTH_LONG).show();

                        NetworkResponse response = error.networkResponse;
                        if(response != null && response.data != null) {
                            String apiResponse = new String(response.data);
                            String message = ErrorMsgHelper.trimMessage(apiResponse, "message");
                            if(message != null)
                                ErrorMsgHelper.displayMessage(mContext, message);
                        }else{
                            Log.i(TAG, "Network error");
                        }
                        // null marks a failed update; the list load calls nothing on failure, so
                        // in this class a null comes only from this path.
                        if(mCallbacks != null)
                            mCallbacks.onTransportQueriesRetrievalCompleted(null);
                    }
                }) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        HashMap<String, String> params = new HashMap<String, String>();
                        if (mSession == null) {
                            Log.e(TAG, "mSession is null");
                        }
                        params.put("Authorization","Bearer "+ mSession.getAuthToken());
                        return params;
                    }
                };

        // Adding request to request queue
        VolleyHelper.getInstance(mContext).addToRequestQueue(req, TAG);
    }

     /**
     * Callbacks to report result of transport queries retrieval from server.
     */
    public interface TransportQueriesCallbacks {

        /**
         * Gets the list, a one-element array after a successful update, or null after a failed
         * update.
         */
        public void onTransportQueriesRetrievalCompleted(JSONArray transportQueries);
    }

}
