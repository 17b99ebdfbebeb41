/*
 * Carries out a two-step exchange with the server's PayTM payment endpoints, each request
 * authenticated with the session's bearer token. getServerPayTMChecksum posts the payment
 * parameters and hands the server's reply to onServerRetrievalCompleted. sendPaytmResp posts the
 * payment result back and reports through onResponsePersisted. Either callback receives null when
 * its request fails, after any server message has been shown. The two requests use different queue
 * tags, so cancelPendingReq cancels only outstanding checksum requests.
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
import com.solsavan.tedataservices.ErrorMsgHelper;
import com.solsavan.tedataservices.URLResolver;
import com.solsavan.tedataservices.VolleyHelper;
import com.solsavan.teutilslib.UserSessionManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Class to retrieve checksum from server in PayTM format
 */
public class PayTMCheckSumRetrieve {

    /**
     * Log tag, and also the queue tag of checksum requests, which cancelPendingReq targets.
     */
    public static final String TAG = "PayTMChecksumRet";
    /**
     * Queue tag for posting the payment result. cancelPendingReq leaves these requests in place.
     */
    public static final String TAG_RESP = "PayTMChecksumResp";
    private Context mContext;
    private PayTMCheckSumRetrieveCallbacks mCallbacks;
    private UserSessionManager mSession;

    /**
     * The callbacks object is stored as given, and a null one simply suppresses every result.
     */
    public PayTMCheckSumRetrieve(final Context context, final UserSessionManager sessionManager, PayTMCheckSumRetrieveCallbacks callbacks) {
        this.mContext = context;
        this.mSession = sessionManager;
        try {
            this.mCallbacks = callbacks;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement PayTMCheckSumRetrieveCallbacks.");
        }
    }

    /**
     * The caller's JSON object is sent unchanged as the POST body, and the whole server reply is
     * passed on as the checksum result.
     */
    public void getServerPayTMChecksum(JSONObject payTmObj) {
        JsonObjectRequest logoutReq = new JsonObjectRequest(Request.Method.POST,
                URLResolver.getURL(mContext) + "/v1/app/payments/paytm", payTmObj,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        Log.i(TAG, "Paytm: Checksum recvd from server");
                        // The full reply is written to the log as received.
                        Log.i(TAG, response.toString());
                        if (mCallbacks != null) {
                            mCallbacks.onServerRetrievalCompleted(response);
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getMessage());
                Log.i(TAG, "Paytm: Unable to receive checksum");
                NetworkResponse networkResponse = error.networkResponse;
                // The error goes to ErrorMsgHelper first, and then any "message" field in the body
                // is displayed as well.
                ErrorMsgHelper.handleAndReturnError(error, mContext);
                if(networkResponse != null && networkResponse.data!=null){
                    String jsonError = new String(networkResponse.data);
                    String text = ErrorMsgHelper.trimMessage(jsonError, "message");
                    if(text!=null){
                        ErrorMsgHelper.displayMessage(mContext, text);
                    }
                } else {
                    Log.i(TAG, "Network error");
                }
                if (mCallbacks != null) {
                    // A null argument is how the callback tells failure apart from success.
                    mCallbacks.onServerRetrievalCompleted(null);
                }
            }
        }) {

            // mSession must be non-null, since the token is read with no check when Volley sends
            // the request.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("Authorization", "Bearer " + mSession.getAuthToken());
                return params;
            }
        };
        // No retries, so the checksum request makes a single attempt with a 25000 ms timeout.
        logoutReq.setRetryPolicy(new DefaultRetryPolicy(25000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VolleyHelper.getInstance(mContext).addToRequestQueue(logoutReq, TAG);
    }


    /**
     * Both methods deliver results here: onServerRetrievalCompleted for the checksum and
     * onResponsePersisted for the stored result, each with null on failure.
     */
    public interface PayTMCheckSumRetrieveCallbacks {
        void onServerRetrievalCompleted(JSONObject payTMObj);

        void onResponsePersisted(JSONObject resp);
    }

    /**
     * Second step, which sends the payment result to the server to be stored and passes the
     * server's reply on to onResponsePersisted.
     */
    public void sendPaytmResp(JSONObject payTmObj) {
        JsonObjectRequest logoutReq = new JsonObjectRequest(Request.Method.POST,
                URLResolver.getURL(mContext) + "/v1/app/payments/paytm/response", payTmObj,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        if (mCallbacks != null) {
                            mCallbacks.onResponsePersisted(response);
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: Please try again");
                Log.i(TAG, " Unable to send paytm");
                NetworkResponse networkResponse = error.networkResponse;
                ErrorMsgHelper.handleAndReturnError(error, mContext);
                if(networkResponse != null && networkResponse.data!=null){
                    String jsonError = new String(networkResponse.data);
                    String text = ErrorMsgHelper.trimMessage(jsonError, "message");
                    if(text!=null){
                        ErrorMsgHelper.displayMessage(mContext, text);
                    }
                } else {
                    Log.i(TAG, "Network error");
                }
                if (mCallbacks != null) {
                    mCallbacks.onResponsePersisted(null);
                }
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<String, String>();
                if(mSession==null){
                    Log.e(TAG, "mSession is null");
                }
                params.put("Authorization", "Bearer " + mSession.getAuthToken());
                return params;
            }
        };
        // One retry with multiplier 1, so the attempts wait 25000 ms and then 50000 ms.
        logoutReq.setRetryPolicy(new DefaultRetryPolicy(25000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Queued under TAG_RESP rather than TAG, so cancelPendingReq does not stop a result post
        // that is already pending.
        VolleyHelper.getInstance(mContext).addToRequestQueue(logoutReq, TAG_RESP);
    }

    /**
     * Static so it can be called without an instance. It cancels only requests tagged TAG, which
     * are the checksum requests.
     */
    public static void cancelPendingReq(Context context){
        VolleyHelper.getInstance(context).cancelPendingRequests(TAG);
    }
}
