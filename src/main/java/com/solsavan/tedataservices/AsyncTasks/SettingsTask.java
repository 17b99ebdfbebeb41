/*
 * Loads the signed-in user's data with one authenticated GET and hands the JSON reply to the
 * Context that created the task. The constructor requires that Context to implement
 * SettingsGetAsyncCallbacks. initGetVehicleData then reads userid from the session and queues the
 * request, and onSettingsGetCompleted later receives the reply, or null on any error.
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
import com.solsavan.tedataservices.URLResolver;
import com.solsavan.tedataservices.VolleyHelper;
import com.solsavan.teutilslib.UserSessionManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SettingsTask {
    private final static String TAG = "SettingsGetTask";

    public interface SettingsGetAsyncCallbacks {
        void onSettingsGetCompleted(JSONObject resp);
    }

    private UserSessionManager mUserSessMgr;
    private Context mContext;

    // makes it visible for use from inside the anonymous inner class below
    private SettingsGetAsyncCallbacks mCallbacks;

    /**
     * The cast runs at once, so a Context without the callback interface fails at construction
     * with ClassCastException rather than on the first reply.
     */
    public SettingsTask(Context ctx, UserSessionManager userSessMgr) {
        mUserSessMgr = userSessMgr;
        mContext = ctx;
        try {
            mCallbacks = (SettingsGetAsyncCallbacks) ctx;
        } catch (ClassCastException ex) {
            throw new ClassCastException("Activity must implement VehicleGetAsyncCallbacks.");
        }
    }

    public void initGetVehicleData() {
        HashMap<String,String> user = mUserSessMgr.getUserDetails();
        // userid must be present in the session details, since it is trimmed into the request URL.
        String userid = user.get("userid");
        Log.i(TAG, URLResolver.getURL(mContext) + "/setings/users/" + userid.trim());

        // For example, userid " u42 " yields a GET to the base URL plus /vehicles/users/u42, with
        // no body.
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET,
                URLResolver.getURL(mContext) + "/vehicles/users/" + userid.trim(),
                null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                if (mCallbacks != null) mCallbacks.onSettingsGetCompleted(response);

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getNetworkTimeMs());
                error.printStackTrace();

                NetworkResponse resp = error.networkResponse;
                // Errors are logged, and onSettingsGetCompleted gets null so that callers stop
                // waiting.
                if (resp == null) {
                    Log.i(TAG, "Netwrok resp null");
                }
                // Only 401, 400 and 404 get their own log line; any other status falls straight
                // through to the null callback.
                if (resp != null && (resp.statusCode == 401)) {
                    Log.e(TAG, " HTTP Status Code: " + 401 + " Unauthorized");
                } else if (resp != null && (resp.statusCode == 400)) {
                    Log.e(TAG, " HTTP Status Code: " + 400 + " Bad Request");
                } else if (resp != null && (resp.statusCode == 404)) {
                    Log.e(TAG, " HTTP Status Code: " + 404+ " Not found");
                }
                if (mCallbacks != null) mCallbacks.onSettingsGetCompleted(null);
            }
        })
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                String authToken = mUserSessMgr.getAuthToken();
                headers.put("Authorization", "Bearer " + authToken);
                return headers;
            }
        };
        // 10000 ms first timeout, one retry, backoff 1.0: the retry gets 20000 ms, so failure is
        // reported after about 30 s.
        req.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));

        // Adding request to request queue
        // NB: The tag identifies this request and if we need to cancel it
        VolleyHelper.getInstance(mContext).addToRequestQueue(req, TAG);
    }
}
