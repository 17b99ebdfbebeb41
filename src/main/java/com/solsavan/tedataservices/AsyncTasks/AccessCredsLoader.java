/*
 * Fetches access credentials for the signed-in user with one authenticated GET to the server's
 * /auth/aws/token path. The JSON result is handed to a callback supplied by the caller. Success
 * and failure both end in the same callback method, and null stands for failure.
 */
package com.solsavan.tedataservices.AsyncTasks;

import android.content.Context;
import android.util.Log;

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

public class AccessCredsLoader {
    private static final String TAG = "AccessCredsLoader";
    private Context mContext;

    private UserSessionManager mUserSessMgr;
    private AccessCredsAsyncCallbacks mCallbacks;

    public AccessCredsLoader(Context  context,UserSessionManager userSessNgr) {
        mUserSessMgr = userSessNgr;
        mContext = context;
    }

    /**
     * The request is queued and the method returns at once, and the result arrives later through
     * callback. With a null callback the request still goes out and a server message is still
     * shown, but no one receives the outcome.
     */
    public void initGetCredentials(final AccessCredsAsyncCallbacks callback) {
        String URL = URLResolver.getURL(mContext) +  "/auth/aws/token";

        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET
                 , URL, null
                , new Response.Listener<JSONObject> () {

            public void onResponse(JSONObject response) {
                if (callback != null) {
                    callback.onCredsGetCompleted(response);
                }

            }
        }, new Response.ErrorListener() {

            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " +  error.getNetworkTimeMs());
                error.printStackTrace();
                NetworkResponse networkResponse = error.networkResponse;
                // Only a response that carried a body is decoded, using the platform default
                // charset, and searched for a "message" entry. A timeout or a dropped connection
                // leaves networkResponse null and is only logged.
                if (networkResponse != null && networkResponse.data != null) {
                    String jsonError = new String(networkResponse.data);
                    String message =  ErrorMsgHelper.trimMessage(jsonError, "message");
                    if (message != null) {
                        ErrorMsgHelper.displayMessage(mContext,message);
                    }
                }
                else
                {
                    Log.i(TAG, "Network error");
                }


                // Failure is passed on as a null result, so callers must test for null before
                // reading any credential field.
                if (callback != null)
                    callback.onCredsGetCompleted(null);

            }
        })
        {
            // Volley calls getHeaders when it sends the request, so the token is read from the
            // session at send time rather than when initGetCredentials ran.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> headers = new HashMap<String, String>();
                headers.put("Authorization", "Bearer " + mUserSessMgr.getAuthToken());
                return headers;
            }
        };


        //set time out in milliseconds
        int socketTimeout = 25000;

        // One retry is allowed with a backoff multiplier of 1. The first attempt waits 25000 ms,
        // and the retry waits 25000 + 25000 × 1 = 50000 ms.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1f);
        jsonRequest.setRetryPolicy(policy);

        VolleyHelper.getInstance(mContext).addToRequestQueue(jsonRequest, TAG);
    }

    public interface AccessCredsAsyncCallbacks {
        void onCredsGetCompleted( JSONObject result);
    }
}
