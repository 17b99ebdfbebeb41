package com.solsavan.tedataservices.AsyncTasks;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.android.volley.AuthFailureError;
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
import com.solsavan.teutilslib.TELogger;
import com.solsavan.teutilslib.UserSessionManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

//*
//* VehiclesClosestLoader -> VehiclesClosestGetCallbacks (activity that defines the callback goes here)
//*
//*/

public class VehiclesClosestLoader {
    private static final String TAG = "VehiclesClosestLoader";

    // The activity that'll implement this interface
    // receives the vehicles closest to a point
    public interface VehiclesClosestGetCallbacks {
        /**
         * geoList is null when the request failed. Each element has loc.coordinates [lng, lat].
         */
        void onVehiclesGetCompleted(JSONArray geoList);
    }

    private Context mContext;
    private VehiclesClosestGetCallbacks mCallbacks;
    private UserSessionManager mUserSessMgr;

    public VehiclesClosestLoader(Context ctx, UserSessionManager userSessMgr, VehiclesClosestGetCallbacks callbacks) {
        mUserSessMgr = userSessMgr;
        mContext = ctx;
        mCallbacks = callbacks;
    }

    /**
     * GETs the vehicles closest to lat/lng. loadAreaType and vehicleCategory are left out of the
     * query when null.
     */
    public void getAll(double lat, double lng, double capacity, String loadAreaType, String vehicleCategory) {
        String url = URLResolver.getURL(mContext) + Constants.VEHICLES_CLOSEST
                + "?lat=" + lat + "&lng=" + lng + "&capacity=" + capacity;
        if (loadAreaType != null)
            url += "&loadareatype=" + Uri.encode(loadAreaType);
        if (vehicleCategory != null)
            url += "&vehcategory=" + Uri.encode(vehicleCategory);

        // This constructor issues a GET with no body.
        JsonArrayRequest req = new JsonArrayRequest(url,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray resp) {
                        if (mCallbacks != null) mCallbacks.onVehiclesGetCompleted(resp);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getNetworkTimeMs());

                NetworkResponse resp = error.networkResponse;
                if (resp != null && (resp.data != null)) {
                    String msg = ErrorMsgHelper.trimMessage(new String(resp.data), "message");
                    TELogger.log(Log.ERROR, TAG, "Closest vehicles: " + msg);
                } else { // Network error
                    Log.i(TAG, "Network error");
                }

                if (mCallbacks != null) mCallbacks.onVehiclesGetCompleted(null);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                String authToken = mUserSessMgr.getAuthToken();
                headers.put("Authorization", "Bearer " + authToken);
                return headers;
            }
        };
        req.setRetryPolicy(new DefaultRetryPolicy(25000, 0, 1.0f));

        // Adding request to request queue
        // NB: The tag identifies this request and if we need to cancel it
        VolleyHelper.getInstance(mContext).addToRequestQueue(req, TAG);
    }

    // cancel pending closest vehicles request
    public static void cancelPendingReq(Context mContext) {
        VolleyHelper.getInstance(mContext).cancelPendingRequests(TAG);
    }
}
