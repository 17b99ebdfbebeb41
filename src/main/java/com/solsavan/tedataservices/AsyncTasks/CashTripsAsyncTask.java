/*
 * Handles a customer's unpaid trips on the server. getUnpaidCashTrips fetches them and reports
 * through the GetCashTripsCallbacks given to the constructor. The two update methods post a cash
 * payment for trips or put an online cash collection, and each reports through its own
 * UpdateCashTripsCallbacks argument. All three requests send a bearer token from the shared
 * session and make a single attempt with a 25 second timeout. On failure each shows a Toast plus
 * any message the server returned. Before queuing, each update first asks VolleyHelper to cancel
 * pending requests under its own tag.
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
import com.android.volley.toolbox.JsonObjectRequest;
import com.solsavan.tedataservices.ErrorMsgHelper;
import com.solsavan.tedataservices.URLResolver;
import com.solsavan.tedataservices.VolleyHelper;
import com.solsavan.teutilslib.UserSessionManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CashTripsAsyncTask {
    /**
     * This is both the log tag and the queue tag of the unpaid-trips fetch. The two updates use
     * the separate tags below, so cancelling one kind of update leaves the fetch and the other
     * update untouched.
     */
    public final static String TAG="cashTripsAsyncTask";
    public final static String TAG_UPDATECASH="cash_update";
    public final static String TAG_UPDATEONLINE="cash_online";
    private String mCustomerId;
    private GetCashTripsCallbacks mCallbacks;
    private UserSessionManager mSession;
    private Context mContext;

    /**
     * error is false together with the parsed response, or true together with null.
     */
    public interface GetCashTripsCallbacks{
        void onCashTripsRetrievalCompleted(boolean error, JSONObject result);
    }

    /**
     * Each update method fires only its own method here. A cash payment reports through
     * onCashTripsUpdateCompleted, and an online collection reports through
     * onCashCollUpdateCompleted.
     */
    public interface UpdateCashTripsCallbacks {
        void onCashTripsUpdateCompleted(boolean success);
        void onCashCollUpdateCompleted(boolean success);
    }

    /**
     * customerId is used only by getUnpaidCashTrips, because the online update takes its own id
     * argument.
     */
    public CashTripsAsyncTask(Context context, String customerId,UserSessionManager session,GetCashTripsCallbacks callbacks){
        mContext=context;
        mCustomerId=customerId;
        mSession=session;
        mCallbacks=callbacks;

    }
    public void getUnpaidCashTrips() {

        // Example: with a customerId of 42 this becomes the URLResolver base followed by
        // /v2/app/transportrequests/clients/42/unpaid.
        String URL = URLResolver.getURL(mContext) +  "/v2/app/transportrequests/clients/" + mCustomerId + "/unpaid";

        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET
                , URL, null
                , new Response.Listener<JSONObject>() {

            public void onResponse(JSONObject response) {
                if (mCallbacks!=null)
                    mCallbacks.onCashTripsRetrievalCompleted(false,response);
            }
        }, new Response.ErrorListener() {

            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getMessage());
                // The Toast with Volley's own message comes first and any server-supplied message
                // follows, so one failure can produce two notices.
                Toast.makeText(mContext, "Error: " + error.getMessage(),
                        Toast.LENGTH_LONG).show();

                NetworkResponse networkResponse = error.networkResponse;
                // A body exists only when the server actually answered. A timeout or a lost
                // connection leaves networkResponse null, and then only a log entry is written.
                if (networkResponse != null && networkResponse.data != null) {
                    String jsonError = new String(networkResponse.data);
                    String message = ErrorMsgHelper.trimMessage(jsonError, "message");
                    if (message != null) {
                        ErrorMsgHelper.displayMessage(mContext, message);
                    }
                }
                else
                {
                    Log.e(TAG, "Network error");
                }
                if (mCallbacks!=null)
                    mCallbacks.onCashTripsRetrievalCompleted(true,null);
            }
        })
        {
            // Volley calls this when it sends the request, so the token reflects the session at
            // that moment.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> headers = new HashMap<String, String>();
                if(mSession==null)
                    Log.e(TAG,"mSession is null");
                headers.put("Authorization", "Bearer " + mSession.getAuthToken());
                return headers;
            }
        };


        //set time out in milliseconds
        int socketTimeout = 25000;

        // Zero retries means a single attempt of 25000 ms, and the backoff multiplier never comes
        // into play.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, 1f);
        jsonRequest.setRetryPolicy(policy);

        VolleyHelper.getInstance(mContext).addToRequestQueue(jsonRequest, TAG);

    }

    public void UpdateCashPaymentForTrips(JSONObject requestObject, final UpdateCashTripsCallbacks callback) {

        // A request cancelled in Volley delivers no response, so if an earlier cash update is
        // still pending under TAG_UPDATECASH, its caller may never hear back. The new request is
        // then queued under that same tag.
        VolleyHelper.getInstance(mContext).cancelPendingRequests(TAG_UPDATECASH);

        String URL = URLResolver.getURL(mContext) + "/v2/app/transportrequests/cashpayment/";

        // requestObject goes out as the JSON body of the POST. The reply body is discarded, and
        // only success or failure reaches the callback.
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST
                , URL,requestObject
                , new Response.Listener<JSONObject>() {

            public void onResponse(JSONObject response) {
                Log.i(TAG,"Cash update for trips success");
                // This uses the callback argument, not mCallbacks, so the GetCashTripsCallbacks
                // given to the constructor hears nothing from updates.
                if (callback != null)
                    callback.onCashTripsUpdateCompleted(true);

            }
        }, new Response.ErrorListener() {

            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getMessage());
                Toast.makeText(mContext, "Error: " + error.getMessage(),
                        Toast.LENGTH_LONG).show();

                NetworkResponse networkResponse = error.networkResponse;
                if (networkResponse != null && networkResponse.data != null) {
                    String jsonError = new String(networkResponse.data);
                    String message =  ErrorMsgHelper.trimMessage(jsonError, "message");
                    if (message != null) {
                        ErrorMsgHelper.displayMessage(mContext, message);
                    }
                }
                else
                {
                    Log.e(TAG, "Network error");
                }


                if (callback != null)
                    callback.onCashTripsUpdateCompleted(false);


            }
        })
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> headers = new HashMap<String, String>();
                if(mSession==null)
                    Log.e(TAG,"mSession is null");
                headers.put("Authorization", "Bearer " + mSession.getAuthToken());

                return headers;
            }
        };


        //set time out in milliseconds
        int socketTimeout = 25000;

        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, 1f);
        jsonRequest.setRetryPolicy(policy);

        VolleyHelper.getInstance(mContext).addToRequestQueue(jsonRequest, TAG_UPDATECASH);



    }

    public void updateOnlinePaymentForTrips(String customerId,JSONObject requestObject, final CashTripsAsyncTask.UpdateCashTripsCallbacks callback) {

        // This is the same cancel-then-queue step as the cash update, but it only affects requests
        // under TAG_UPDATEONLINE.
        VolleyHelper.getInstance(mContext).cancelPendingRequests(TAG_UPDATEONLINE);

        // The customerId argument is used here, not mCustomerId. Example: an id of 42 gives the
        // URLResolver base followed by /v1/app/cashcollections/42.
        String URL = URLResolver.getURL(mContext) + "/v1/app/cashcollections/" + customerId;

        // This is a PUT carrying requestObject as its JSON body. Its reply is reduced to a true
        // passed to onCashCollUpdateCompleted.
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.PUT
                , URL,requestObject
                , new Response.Listener<JSONObject>() {

            public void onResponse(JSONObject response) {
                if (callback != null)
                    callback.onCashCollUpdateCompleted(true);
            }
        }, new Response.ErrorListener() {

            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getMessage());
                Toast.makeText(mContext, "Error: " + error.getMessage(),
                        Toast.LENGTH_LONG).show();

                NetworkResponse networkResponse = error.networkResponse;
                if (networkResponse != null && networkResponse.data != null) {
                    String jsonError = new String(networkResponse.data);
                    String message =  ErrorMsgHelper.trimMessage(jsonError, "message");
                    if (message != null) {
                        ErrorMsgHelper.displayMessage(mContext, message);
                    }
                }
                else
                {
                    Log.e(TAG, "Network error");
                }

                // Every failure, whether or not a server message was found, ends with false sent
                // to onCashCollUpdateCompleted.
                if (callback != null)
                    callback.onCashCollUpdateCompleted(false);

            }
        })
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> headers = new HashMap<String, String>();
                if(mSession==null)
                    Log.e(TAG,"mSession is null");
                headers.put("Authorization", "Bearer " + mSession.getAuthToken());
                return headers;
            }
        };


        //set time out in milliseconds
        int socketTimeout = 25000;

        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, 1f);
        jsonRequest.setRetryPolicy(policy);

        VolleyHelper.getInstance(mContext).addToRequestQueue(jsonRequest, TAG_UPDATEONLINE);

    }
}
