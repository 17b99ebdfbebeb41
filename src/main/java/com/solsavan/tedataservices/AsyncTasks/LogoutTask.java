/*
 * Posts sign-out requests with the stored bearer token and reports only true or false through
 * LogoutCallbacks. initLogout picks one of two vehicle-side paths using the isVehicle flag, while
 * initCustLogout always uses the customer path. Both methods send no body, attach the same
 * Authorization header and queue under the Logout tag. The response body and any error details are
 * only logged.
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

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LogoutTask {

    private static final String TAG = "Logout";
    private LogoutCallbacks mCallbacks;
    private Context mcontext;
    private boolean mIsVehicle;
    private String mUserId;
    private String mAuthToken;

    public interface LogoutCallbacks {
        void onLogoutCompleted(boolean result);
    }

    /**
     * When isVehicle is true, userId must be non-null because initLogout trims it to build the
     * path.
     */
    public LogoutTask(Context context, LogoutCallbacks callbacks, boolean isVehicle, String userId, String authToken) {
        this.mcontext = context;
        this.mIsVehicle = isVehicle;
        this.mUserId = userId;
        this.mAuthToken = authToken;
        this.mCallbacks = callbacks;
    }

    public void initLogout() {
        // This path is used when mIsVehicle is false, and is replaced below when it is true.
        String vehicleUrl = URLResolver.getURL(mcontext) + "/v1/app/vehicles/auth/signout";
        String urlToUse = vehicleUrl;
        if(mIsVehicle) {
            // Trimming keeps stray whitespace around the stored id out of the URL path.
            String userUrl = URLResolver.getURL(mcontext) + "/v1/app/vehicles/users/" + mUserId.trim() + "/signout";
            urlToUse = userUrl;
        }
        // A null body means the POST carries only the Authorization header.
        JsonObjectRequest logoutReq = new JsonObjectRequest(Request.Method.POST,
                urlToUse, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        Log.i(TAG, "Logout accomplished");
                        if (mCallbacks != null) {
                            mCallbacks.onLogoutCompleted(true);
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getMessage());
                if(mCallbacks!=null) {
                    mCallbacks.onLogoutCompleted(false);
                }
            }
        }) {

            // Volley reads these headers when it sends the request, and again on each retry, so
            // the token passed to the constructor goes on every attempt.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("Authorization", "Bearer " + mAuthToken);
                return params;
            }
        };
        // Two retries with multiplier 1 give waits of 25000, 50000 and 100000 ms, so there are up
        // to three attempts before onLogoutCompleted(false).
        logoutReq.setRetryPolicy(new DefaultRetryPolicy(25000,
                2,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VolleyHelper.getInstance(mcontext).addToRequestQueue(logoutReq, TAG);
    }

    /**
     * Customer sign-out, with the same headers, retries and callbacks as initLogout but a fixed
     * path that ignores mIsVehicle and mUserId.
     */
    public void initCustLogout() {
        String custUrl = URLResolver.getURL(mcontext) + "/v1/app/auth/signout";
        JsonObjectRequest logoutReq = new JsonObjectRequest(Request.Method.POST,
                custUrl, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        Log.i(TAG, "Logout accomplished");
                        if (mCallbacks != null) {
                            mCallbacks.onLogoutCompleted(true);
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getMessage());
                if(mCallbacks!=null) {
                    mCallbacks.onLogoutCompleted(false);
                }
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("Authorization", "Bearer " + mAuthToken);
                return params;
            }
        };
        logoutReq.setRetryPolicy(new DefaultRetryPolicy(25000,
                2,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VolleyHelper.getInstance(mcontext).addToRequestQueue(logoutReq, TAG);
    }
}
