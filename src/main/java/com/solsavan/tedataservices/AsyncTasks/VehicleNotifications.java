/*
 * Posts a notification message for one vehicle to the server as an authenticated JSON POST,
 * without reporting back to the caller. The constructor stores the Context, session, vehicle id
 * and message. initVehicleNotification builds the URL from the trimmed id, sends the message as
 * the body and queues the request. Success is only logged. On failure a toast is always shown, and
 * 400, 401 and 404 responses are also logged by name.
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
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.solsavan.tedataservices.URLResolver;
import com.solsavan.tedataservices.VolleyHelper;
import com.solsavan.teutilslib.UserSessionManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class VehicleNotifications {
    private Context mContext;
    private UserSessionManager mSession;
    private String mVehicleId;
    private JSONObject mMsg;
    public static final String TAG = "VehicleNotifications";

    public VehicleNotifications(Context pContext, UserSessionManager pSession,
                                String pVehicleId, JSONObject pMsg) {
        mVehicleId = pVehicleId;
        mSession = pSession;
        mContext = pContext;
        mMsg = pMsg;
    }

    /**
     * Example: vehicle id " v9 " gives <base>/v1/app/vehicles/v9/notification.
     */
    private String getURL() {
        return URLResolver.getURL(mContext) + "/v1/app/vehicles/" + mVehicleId.trim() +
                "/notification";
    }


    public void initVehicleNotification() {

        // The message object is serialized when the request is constructed, so later changes to it
        // are not sent. Because the stock parser is used, a success reply must be a JSON object;
        // an empty or non-JSON body is reported through the error listener instead.
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, getURL() , mMsg,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        Log.i(TAG, " notification sent");
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        VolleyLog.d(TAG, "Error: " + error.getNetworkTimeMs());
                        error.printStackTrace();
                        // The toast is shown before the status checks, so it appears for every
                        // failure, including timeouts and unlisted status codes.
                        Toast.makeText(mContext,"vehicle notification failed.", Toast.LENGTH_LONG).show();

                        NetworkResponse resp = error.networkResponse;

                        if (resp == null)  {
                            Log.i(TAG, "Netwrok resp null");
                        }
                        // Other status codes, such as 500, get no log line beyond the stack trace
                        // above.
                        if (resp != null && resp.statusCode == 401) {
                            Log.e(TAG, " HTTP Status Code: 401 Unauthorized");
                        }  else if (resp != null && resp.statusCode == 400) {
                            Log.e(TAG, " HTTP Status Code: 400 Bad Request");
                        }
                        else if (resp != null && resp.statusCode == 404) {
                            Log.e(TAG, " HTTP Status Code: 404 Not found");
                        }
                    }
                })  {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", "Bearer " + mSession.getAuthToken());
                return headers;
            }
        };

        // Up to three retries: on repeated timeouts the four attempts get 25, 50, 100 and 200 s,
        // since each retry adds the current timeout multiplied by the default factor of 1.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(25000,
                3,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding request to request queue
        VolleyHelper.getInstance(mContext).addToRequestQueue(jsonObjReq, TAG);
    }
}
