/*
 * Loads the list of vehicle models as a JSON array, optionally limited to unique entries, and
 * passes it to a listener supplied by the caller. Unlike the other vehicle tasks, it sends no
 * Authorization header and does not require the Context to implement the callback. Failures are
 * turned into a user-visible message chosen from the status code and body, and the listener is not
 * called for them.
 */
package com.solsavan.tedataservices.AsyncTasks;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonArrayRequest;
import com.solsavan.tedataservices.Constants;
import com.solsavan.tedataservices.ErrorMsgHelper;
import com.solsavan.tedataservices.URLResolver;
import com.solsavan.tedataservices.VolleyHelper;

import org.json.JSONArray;

public class VehicleModelsAsyncTask {

    /**
     * The listener is given explicitly and may be null, in which case a successful result is
     * dropped.
     */
    public VehicleModelsAsyncTask(Context pContext, VehicleModelAsyncCallbacks pCallbacks) {
        mContext = pContext;
        mCallbacks = pCallbacks;
    }

    private static final String TAG = "VehicleModelsAsyncTask";

    private Context mContext;
    private VehicleModelAsyncCallbacks mCallbacks;

    // Callback given to an activity
    public interface VehicleModelAsyncCallbacks {
        void onVehicleModelGetCompleted(JSONArray jsonArray);
    }

    /*
      Vehicle model get
    */
    public void initGetVehicleModelsData(boolean isOnlyUniqueVehicles) {
        String getUrl = URLResolver.getURL(mContext) + "/v1/app/vehiclemodels";
        // With the flag set the URL becomes <base>/v1/app/vehiclemodels?unique=1; otherwise no
        // query string is added.
        if (isOnlyUniqueVehicles)  {
            getUrl = getUrl + "?unique=1";
        }
        // This JsonArrayRequest constructor issues a GET and expects the reply body to be a JSON
        // array; a success body that does not parse as an array is delivered to the error listener
        // instead.
        JsonArrayRequest jsonObjReq = new JsonArrayRequest(getUrl,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        if (mCallbacks != null) {
                            mCallbacks.onVehicleModelGetCompleted(response);
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        VolleyLog.d(VehicleModelsAsyncTask.TAG, "Error: " + error.getNetworkTimeMs());
                        error.printStackTrace();
                        NetworkResponse resp = error.networkResponse;
                        Constants.RequestError retError = Constants.RequestError.NETWORK_ISSUES;

                        if (resp == null)  {
                            Log.i(TAG, "Netwrok resp null");
                            retError = Constants.RequestError.NETWORK_ISSUES;
                        }
                        // Gateway codes 502 and 504 take priority over any body, so a 504 carrying
                        // a JSON message still shows only the fixed busy text.
                        if (resp != null && (resp.statusCode == 502 || resp.statusCode == 504)) {
                            ErrorMsgHelper.displayMessage(mContext, "Server busy or unavailable");
                        } else  if (resp != null && resp.data != null) {
                            String responseBody = new String(resp.data);
                            String msg = ErrorMsgHelper.trimMessage(responseBody, "message");
                            if (msg != null)  {
                                ErrorMsgHelper.displayMessage(mContext, msg);
                            }
                            ErrorMsgHelper.getAppErrorCode(responseBody);
                        } else {
                            Log.i(TAG, "Network error");
                            Toast.makeText(mContext, "Error: Network error",
                                    Toast.LENGTH_LONG).show();

                        }
                    }
                })  {
        };
        // 25 s initial timeout with Volley's default single retry and multiplier of 1, so a
        // timed-out attempt is retried once with a 50 s timeout.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(25000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VolleyHelper.getInstance(mContext).addToRequestQueue(jsonObjReq, TAG);
    }
}
