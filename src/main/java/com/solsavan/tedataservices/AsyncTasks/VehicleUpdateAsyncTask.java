/*
 * Sends vehicle changes to the server through three authenticated PUT requests. The requests share
 * the constructor's state: the Context, session, vehicle JSON and an optional transport-request
 * route JSON. The constructor extracts the vehicle id and, when a route is given, the
 * transport-request id, and these ids build the URLs. initVehiclePositionUpdate checks
 * connectivity and sends the vehicle wrapped with its route; initVehicleUpdate sends the vehicle
 * object itself; initVehicleDocsUpdate sends it to the docs endpoint and reports to a listener
 * passed in. Each failed request shows a toast, surfaces the server message and passes an error
 * type to the listener, if any.
 */
package com.solsavan.tedataservices.AsyncTasks;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.solsavan.tedataservices.ErrorMsgHelper;
import com.solsavan.tedataservices.URLResolver;
import com.solsavan.tedataservices.VolleyHelper;
import com.solsavan.teutilslib.ConnectionDetector;
import com.solsavan.teutilslib.UserSessionManager;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VehicleUpdateAsyncTask {

    public static final String TAG = "VehicleUpdateAsyncTask";
    public String responseStr = "";

    /**
     * The position and plain updates report to the constructor's Context when it implements this
     * interface; the docs update reports to the instance passed to initVehicleDocsUpdate instead.
     */
    public interface VehicleUpdateCallbacks {

        /**
         * Callback is provided to update the source activity with status after vehicle update is complete
         * @param errorMsg associated error message if any
         */
        void onVehicleUpdateCompleted(String errorMsg);
        /**
         * initVehicleDocsUpdate - updates vehicle docs
         * Callback is provided to update the source activity with status after vehicle update is complete
         * @param errorMsg associated error message if any
         * @param response JSON response. Accepted/modifed docs
         */
        void onVehicleDocUpdateCompleted(String errorMsg, JSONObject response);

    }

    private Context mContext;
    private JSONObject mVehicleJSON;
    private JSONObject mTranspReqRouteJSON;
    private UserSessionManager mSession;
    private VehicleUpdateCallbacks mCallbacks;
    /**
     * Both ids are set in the constructor from "_id" fields; mTransportReqId stays null when no
     * route JSON is given, which selects the shorter position URL.
     */
    private String mVehicleIdstr;
    private String mTransportReqId;

    public VehicleUpdateAsyncTask(Context pContext, UserSessionManager  pSession,
                                  final JSONObject pVehicleToBeUpdatedJSON,
                                  final JSONObject pTranspReqRouteJSON) {

        mVehicleJSON = pVehicleToBeUpdatedJSON;
        mSession = pSession;
        mTranspReqRouteJSON = pTranspReqRouteJSON;
        mContext = pContext;

        // Both reads share one try, so a vehicle without "_id" also skips reading the route id,
        // and the JSONException is only logged.
        try {
            mVehicleIdstr = mVehicleJSON.getString("_id");
            if (mTranspReqRouteJSON != null) {
                mTransportReqId = pTranspReqRouteJSON.getString("_id");
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
        // A Context that does not implement the interface is accepted; the listener is then null,
        // and every mCallbacks call below is skipped.
        try {
            mCallbacks = (VehicleUpdateCallbacks) pContext;
        } catch (ClassCastException e) {
            mCallbacks = null;
        }
    }

    /**
     * Builds the position-update body {"vehicle": <vehicle JSON>}, adding "transportrequest":
     * <route JSON> when a route was given. The put calls store references to the two objects,
     * which are serialized when the request is created.
     */
    private JSONObject constructParamJSON() {
        JSONObject paramsJSON = new JSONObject();
        try {
            paramsJSON.put("vehicle", mVehicleJSON);
            if (mTranspReqRouteJSON != null) {
                paramsJSON.put("transportrequest", mTranspReqRouteJSON);
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
        return paramsJSON;
    }

    private String getURL() {
        String updateURL = null;
        // Example: vehicle id "v1" with request id "r7" gives /v1/app/vehicles/v1/r7/position;
        // without a request id it is /v1/app/vehicles/v1/position. The choice follows the
        // extracted id, not the route JSON, so a route lacking "_id" is still sent in the body
        // while the URL omits it.
        if (mTransportReqId != null) {
            updateURL =  "/v1/app/vehicles/" + mVehicleIdstr.trim() + "/" + mTransportReqId.trim() + "/position";
        } else {
            updateURL =  "/v1/app/vehicles/" + mVehicleIdstr.trim() + "/position";
        }

        return URLResolver.getURL(mContext) + updateURL;
    }

    public void initVehiclePositionUpdate() {
        // Connectivity is checked through the application Context before anything is built; when
        // offline the listener gets "CONNECTION_ERROR" and no request is queued.
        ConnectionDetector cd = ConnectionDetector.getInstance(mContext.getApplicationContext());
        boolean isInternetPresent = cd.isConnectingToInternet();
        if (!isInternetPresent)  {
            if (mCallbacks != null) {
                mCallbacks.onVehicleUpdateCompleted("CONNECTION_ERROR");
            }
            return;
        }
        final JSONObject params = constructParamJSON();
        // Uses the stock JsonObjectRequest parser, so a success reply must be a JSON object; an
        // empty body reaches the error listener instead, unlike initVehicleUpdate, which overrides
        // the parser.
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.PUT, getURL(), params,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        Log.i(TAG, "VehicleUpdate: updated vehicle");
                        if (mCallbacks != null) {
                            mCallbacks.onVehicleUpdateCompleted(null);
                        }

                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        VolleyLog.d(TAG, "Error: " + error.getNetworkTimeMs());
                        error.printStackTrace();
                        Toast.makeText(mContext,"vehicle update failed.", Toast.LENGTH_LONG).show();
                        // The error type is computed before the body is inspected and is what the
                        // listener receives; the message shown from the body is separate from it.
                        String errorType =  ErrorMsgHelper.handleAndReturnError(error, mContext);

                        NetworkResponse resp = error.networkResponse;
                        // The body is decoded with the platform default charset, and only its
                        // "message" field, if present, is shown.
                        if (resp != null && resp.data != null) {
                          String responseBody = new String(resp.data);
                            String msg = ErrorMsgHelper.trimMessage(responseBody, "message");
                            if (msg != null)  {
                                ErrorMsgHelper.displayMessage(mContext, msg);
                            }
                        } else {
                             Log.i(TAG, "Network error");
                        }
                        // the error callback will be triggered even if activity is not present any more
                        if (mCallbacks != null) {
                            mCallbacks.onVehicleUpdateCompleted(errorType);
                        }
                    }
                }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", "Bearer " + mSession.getAuthToken());
                return headers;
            }

        };

        // Zero retries: a single attempt with a 25 s timeout, after which the error listener runs.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(25000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VolleyHelper.getInstance(mContext).addToRequestQueue(jsonObjReq, TAG);

    }

    /**
     * Unlike the position update, this call has no connectivity check and sends the vehicle JSON
     * unwrapped as the body to /v1/app/vehicles/<id>.
     */
    public void initVehicleUpdate() {
        final JSONObject params = mVehicleJSON;
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.PUT, URLResolver.getURL(mContext) +
                "/v1/app/vehicles/" + mVehicleIdstr.trim(), params,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        Log.i(TAG, "VehicleUpdate: updated vehicle");
                        if (mCallbacks != null) {
                            mCallbacks.onVehicleUpdateCompleted(null);
                        }

                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        VolleyLog.d(TAG, "Error: " + error.getNetworkTimeMs());
                        error.printStackTrace();
                        Toast.makeText(mContext,
                                "vehicle update failed.",
                                   Toast.LENGTH_LONG).show();
                        NetworkResponse resp = error.networkResponse;
                        String errorType =  ErrorMsgHelper.handleAndReturnError(error, mContext);

                        if (resp != null && resp.data != null) {
                            String responseBody = new String(resp.data);
                            String msg = ErrorMsgHelper.trimMessage(responseBody, "message");
                            if (msg != null)  {
                                ErrorMsgHelper.displayMessage(mContext, msg);
                            }

                        } else {
                            Log.i(TAG, "Network error");

                        }
                        // the error callback will be triggered even if activity is not present any more
                        if (mCallbacks != null) {
                            mCallbacks.onVehicleUpdateCompleted(errorType);
                        }
                    }
                }) {

            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                try {
                    String jsonString = new String(response.data,
                            HttpHeaderParser.parseCharset(response.headers));
                    JSONObject retVal = null;
                    if (jsonString.length() > 0) {
                        retVal = new JSONObject(jsonString);
                    } else  {
                        Log.e(TAG, "JSONString response 0 = " );
                    }
                    return Response.success(retVal,
                            HttpHeaderParser.parseCacheHeaders(response));
                } catch (UnsupportedEncodingException e) {
                    return Response.error(new ParseError(e));
                } catch (JSONException je) {
                    return Response.error(new ParseError(je));
                }
            }

            /** Passing some request headers* */
             @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                 HashMap<String, String> headers = new HashMap<String, String>();
                 headers.put("Authorization", "Bearer " + mSession.getAuthToken());
                 return headers;
              }

        };

        // Same single 25 s attempt as the position update.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(25000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VolleyHelper.getInstance(mContext).addToRequestQueue(jsonObjReq, TAG);
    }


    /**
     * Updates the vehicle docs.
     *
     * @param callbacks - notified with the update status, if not null.
     */
    public void initVehicleDocsUpdate(final VehicleUpdateCallbacks callbacks) {
        // The body is the vehicle JSON as given; the PUT goes to /v1/app/vehicles/<id>/docs.
        final JSONObject params = mVehicleJSON;
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.PUT, URLResolver.getURL(mContext) +
                "/v1/app/vehicles/" + mVehicleIdstr.trim() + "/docs", params,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        Log.i(TAG, "VehicleDocUpdate: updated vehicle docs");
                        // The response can be null here when the server replied with an empty
                        // body, because of the parser override below.
                        if (callbacks != null) {
                            callbacks.onVehicleDocUpdateCompleted(null, response);
                        }

                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        VolleyLog.d(TAG, "Error: " + error.getNetworkTimeMs());
                        error.printStackTrace();
                        Toast.makeText(mContext,"vehicle Doc update failed.", Toast.LENGTH_LONG).show();
                        String errorType =  ErrorMsgHelper.handleAndReturnError(error, mContext);
                        NetworkResponse resp = error.networkResponse;


                        if (resp != null && resp.data != null) {
                           String responseBody = new String(resp.data);
                            String msg = ErrorMsgHelper.trimMessage(responseBody, "message");
                            if (msg != null)  {
                                ErrorMsgHelper.displayMessage(mContext, msg);
                            }
                        } else {
                            Log.i(TAG, "Network error");
                        }
                        // the error callback will be triggered even if activity is not present any more
                        if (callbacks != null) {
                            // On failure the listener gets the error type and a null response.
                            callbacks.onVehicleDocUpdateCompleted(errorType, null);
                        }
                    }
                }) {
            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                try {
                    String jsonString = new String(response.data,
                            HttpHeaderParser.parseCharset(response.headers));
                    JSONObject retVal = null;
                    // Same empty-body handling as in initVehicleUpdate, without the log line.
                    if (jsonString.length() > 0) {
                        retVal = new JSONObject(jsonString);
                    }
                    return Response.success(retVal,
                            HttpHeaderParser.parseCacheHeaders(response));
                } catch (UnsupportedEncodingException e) {
                    return Response.error(new ParseError(e));
                } catch (JSONException je) {
                    return Response.error(new ParseError(je));
                }
            }

            /** Passing some request headers* */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", "Bearer " + mSession.getAuthToken());
                return headers;
            }

        };

        // No retry policy is set, so Volley's default policy applies here rather than the 25 s
        // single attempt used by the other two calls.
        VolleyHelper.getInstance(mContext).addToRequestQueue(jsonObjReq, TAG);
    }



}
