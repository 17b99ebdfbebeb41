/*
 * Fetches the signed-in user's vehicle data with one authenticated GET and hands the resulting
 * JSON object to the Context that created the task. The constructor requires that Context to
 * implement the callback interface. It also keeps the session manager, which supplies both the
 * user id for the URL and the bearer token for the header. initGetVehicleData builds and queues
 * the request. Success goes to the callback; failures are only logged or shown as a server message
 * and never reach the callback.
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

public class VehicleGetAsyncTask {

    private static final String TAG = "VehicleGetTask";

    private UserSessionManager mUserSessMgr;
    private Context mContext;

    public interface VehicleGetAsyncCallbacks {
        void onVehicleGetCompleted(JSONObject response);
    }

    private VehicleGetAsyncCallbacks mCallbacks;

      /**
       * Fails at construction with a clearer message when the Context does not implement
       * VehicleGetAsyncCallbacks, rather than leaving the missing listener to be noticed when a
       * response arrives.
       */
      public VehicleGetAsyncTask(Context pContext,   UserSessionManager pUserSessMgr) {
          mUserSessMgr = pUserSessMgr;
          mContext = pContext;
          try {
              mCallbacks = (VehicleGetAsyncCallbacks) pContext;
          } catch (ClassCastException e) {
              throw new ClassCastException("Activity must implement VehicleGetAsyncCallbacks.");
          }
      }


    public void initGetVehicleData() {
        // The user id is read from the session's details map under the "userid" key and trimmed
        // before being appended, so "42 " gives <base>/v1/app/vehicles/users/42.
        final HashMap<String, String> userDetails = mUserSessMgr.getUserDetails();
        final String userId = userDetails.get("userid");
        Log.i(TAG, URLResolver.getURL(mContext) + "/v1/app/vehicles/users/" + userId.trim());
        // GET with a null JSON argument, so no request body is sent.
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET,
                URLResolver.getURL(mContext) + "/v1/app/vehicles/users/" +
                        userId.trim(),
                null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                 // The cast in the constructor either succeeds or throws, so this check only
                 // guards against a null Context having been passed.
                 if (mCallbacks != null) {
                     mCallbacks.onVehicleGetCompleted(response);
                 }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getNetworkTimeMs());
                error.printStackTrace();
                NetworkResponse resp = error.networkResponse;
                // With no response or no body, as on a timeout or lost connection, there is no
                // server message to show, so only a log line is written.
                if (resp == null || resp.data == null)  {
                    Log.i(TAG, "Network error");
                } else {
                      String responseBody = new String(resp.data);
                      // Only the "message" field of the error body is shown, and nothing is shown
                      // when it is absent.
                      String msg = ErrorMsgHelper.trimMessage(responseBody, "message");
                      if (msg != null)  {
                          ErrorMsgHelper.displayMessage(mContext, msg);
                      }
                }
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Volley calls this when it builds the HTTP request, not when the request is
                // queued, so the token current at send time is used.
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", "Bearer " + mUserSessMgr.getAuthToken());
                return headers;
            }

        };

        // 25 s initial timeout; with Volley's default of one retry and a multiplier of 1, a
        // timed-out first attempt is retried once with a 50 s timeout.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(25000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        VolleyHelper.getInstance(mContext).addToRequestQueue(jsonObjReq, TAG);
    }
}
