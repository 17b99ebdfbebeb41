/*
 * Sends authenticated JSON requests through the shared Volley queue to fetch a rate plan, price an
 * estimate, record a trip intent, list offers and check a coupon. Each public method builds a URL
 * from URLResolver's base and trimmed ids, adds a bearer token from the session manager, queues
 * the request under a tag and hands the parsed reply to a callback. On failure the error listener
 * shows a message or a toast. Except for trip intents, it then calls the same callback with null,
 * so callers must treat null as failure. Rate plan and estimate results both arrive through the
 * RateplanCallbacks given to the constructor, while offers and coupons use callbacks passed per
 * call.
 */
package com.solsavan.tedataservices.AsyncTasks;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.solsavan.tedataservices.ErrorMsgHelper;
import com.solsavan.tedataservices.URLResolver;
import com.solsavan.tedataservices.VolleyHelper;
import com.solsavan.teutilslib.TELogger;
import com.solsavan.teutilslib.UserSessionManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//*
//* RateplanLoader -> RateplanCallbacks (activity that defines the callback goes here)
//*
//*/

public class RateplanLoader {
    /**
     * Estimate and trip intent requests are queued under TAG and rate plan requests under TAG_GET.
     * Cancelling pending estimates drops all of them together.
     */
    private static final String TAG = "RateplanLoader";
    private static final String TAG_GET = "RateplanGet";
    /**
     * Shared by coupon checks and offer fetches, so cancelling one kind also cancels the other.
     */
    private static final String TAG_COUPON_VALIDATE = "CouponValidate";

    // The activity that'll implement this interface
    // receives the loaded rateplan data
    public interface RateplanCallbacks {
        /**
         * Receives both estimate and rate plan replies, and null after either fails; id echoes the
         * rateplanId passed to the call, and it is the only hint of which request a reply answers.
         */
        void onRateplanGetCompleted(JSONObject rateplan, String id);
    }

    public interface OffersCallbacks {
        /**
         * offers is the JSON array reply, or null when the request failed; id echoes the
         * rateplanId given to getOffers.
         */
        void onGetOffersCompleted(JSONArray offers, String id);
    }

    public interface CouponCallbacks {
        /**
         * coupon is the server's JSON object, or null when the request failed.
         */
        void onCouponValidationCompleted(JSONObject coupon);
    }

    /**
     * Used for URL lookup, the Volley queue and error toasts, and held by every queued request's
     * listeners until they finish.
     */
    private Context mContext;
    /**
     * May be null: every listener checks it before calling, and replies are then dropped silently.
     */
    private RateplanCallbacks mCallbacks;
    private UserSessionManager mUserSessMgr;

    /**
     * The session manager given here supplies the auth token for every request this loader sends.
     */
    public  RateplanLoader(Context ctx, UserSessionManager userSessMgr, RateplanCallbacks callbacks) {
        mUserSessMgr = userSessMgr;
        mContext = ctx;
        try {
            mCallbacks = callbacks;
        } catch (ClassCastException ex) {
            throw new ClassCastException("Activity must implement RateplanCallbacks.");
        }
    }

    /**
     * Posts the trip parameters to the rate plan's estimate endpoint and reports the priced result
     * through onRateplanGetCompleted. Fields with no value are left out: tripduration and numdrops
     * only when above zero, pickupaddr only when non-empty, and booktime and droplocs only when
     * non-null. ndrops is sent under the key vehicles.
     */
    public void initGetEstimate(final String rateplanId,
                                float distance,
                                long tripduration,
                                int numdrops,
                                final String pickupaddr,
                                double pickuplatitude,
                                double pickuplongitude,
                                JSONArray droplocs,
                                int ndrops,
                                float vehdist,
                                boolean ismdrop,
                                Date bookingtime) {
        // This is only logged: rateplanId is still trimmed into the URL below, so callers must
        // pass a non-null id.
        if (rateplanId == null) {
            TELogger.log(Log.ERROR, TAG, "Get estimate rateplan id is null");
        }

        mUserSessMgr.getUserDetails();

        // Example: rateplanId " rp7 " becomes the base URL plus /v2/app/rateplans/rp7/estimate,
        // because trim removes the stray spaces from the path segment.
        String url = URLResolver.getURL(mContext)  + "/v2/app/rateplans/" + rateplanId.trim() + "/estimate";

        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("distance", distance);
            if (tripduration > 0) jsonParams.put("tripduration", tripduration);
            if (numdrops > 0) jsonParams.put("numdrops", numdrops);
            if (pickupaddr != null && !pickupaddr.isEmpty())
                jsonParams.put("pickupaddr", pickupaddr);
            if (bookingtime != null) {
                // yyyy-MM-ddTHH:mm:ss.SSSZ
                SimpleDateFormat df =
                        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                // Without UTC the formatter would use the device zone while still appending the
                // literal Z, so the sent time would be shifted by the local offset.
                df.setTimeZone(TimeZone.getTimeZone("UTC"));
                String booktime = df.format(bookingtime);
                jsonParams.put("booktime", booktime);
            }
            // distance, ismdrop, vehdist and vehicles are always sent, even when zero or false.
            jsonParams.put("ismdrop", ismdrop);
            jsonParams.put("vehdist", vehdist);
            jsonParams.put("vehicles", ndrops);

            // pickuploc
            JSONObject pickuploc = new JSONObject();
            pickuploc.put("type", "Point");
            JSONArray pickupcoords = new JSONArray();
            // A GeoJSON Point lists longitude first, so a pickup at latitude 12.9 and longitude
            // 77.6 is sent as [77.6, 12.9].
            pickupcoords.put(0, pickuplongitude);
            pickupcoords.put(1, pickuplatitude);
            pickuploc.put("coordinates", pickupcoords);
            jsonParams.put("pickuploc", pickuploc);

            // drop locations
            if (droplocs != null) {
                // droplocs goes into the body as the caller built it; its contents are not checked
                // here.
                jsonParams.put("droplocs", droplocs);
            }
        } catch (JSONException e) {
            // A failed put, such as a NaN or infinite distance or vehdist, is only logged, and the
            // request still goes out with just the fields added before the failure.
            Log.e(TAG, e.getMessage());
        }


        JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, url, jsonParams,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (mCallbacks != null) {
                            mCallbacks.onRateplanGetCompleted(response, rateplanId);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getNetworkTimeMs());
                error.printStackTrace();

                NetworkResponse resp = error.networkResponse;
                // Every error goes to handleAndReturnError first; the server's own message, if
                // any, is then shown separately below.
                ErrorMsgHelper.handleAndReturnError(error, mContext);
                if (resp != null && (resp.data != null)) {
                    // The error body is decoded with the platform default charset and passed to
                    // trimMessage with the key message; nothing is shown when that yields null.
                    String respData = new String(resp.data);
                    String msg = ErrorMsgHelper.trimMessage(respData, "message");

                    if (msg != null) ErrorMsgHelper.displayMessage(mContext, msg);
                } else { // Network error
                    Log.i(TAG, "Network error");
                    Toast.makeText(mContext, "Error: Network error", Toast.LENGTH_LONG).show();
                }

                // null tells the listener that the estimate failed, so it can stop waiting.
                if (mCallbacks != null) mCallbacks.onRateplanGetCompleted(null, rateplanId);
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
        // 25000 ms first timeout, one retry, backoff 1.0: the retry waits 25000 + 25000 × 1.0 =
        // 50000 ms, so an unresponsive server is reported after about 75 s.
        req.setRetryPolicy(new DefaultRetryPolicy(25000, 1, 1.0f));

        // Adding request to request queue
        // NB: The tag identifies this request and if we need to cancel it
        VolleyHelper.getInstance(mContext).addToRequestQueue(req, TAG);
    }

    /**
     * Posts pickup, booking time and vehicle data to record a trip intent for the rate plan.
     * Success is only logged and failures are only shown to the user; no callback is made either
     * way.
     */
    public void createTripIntent(final String rateplanId,
                                 final String pickupaddr,
                                 double pickuplatitude,
                                 double pickuplongitude,
                                 int ndrops,
                                 float vehdist,
                                 Date bookingtime) {
        // pickupaddr is then simply left out of the body, whereas rateplanId must be non-null
        // because it is trimmed into the URL.
        if (pickupaddr == null) {
            TELogger.log(Log.ERROR, TAG, "pickup is null");
        }

        String url = URLResolver.getURL(mContext)  + "/v1/app/tripintents/rateplan/" + rateplanId.trim();

        JSONObject jsonParams = new JSONObject();
        try {
            if (pickupaddr != null && !pickupaddr.isEmpty())
                jsonParams.put("pickupaddr", pickupaddr);
            if (bookingtime != null) {
                // yyyy-MM-ddTHH:mm:ss.SSSZ
                SimpleDateFormat df =
                        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                df.setTimeZone(TimeZone.getTimeZone("UTC"));
                String booktime = df.format(bookingtime);
                jsonParams.put("booktime", booktime);
            }
            jsonParams.put("vehdist", vehdist);
            jsonParams.put("vehicles", ndrops);

            // pickuploc
            JSONObject pickuploc = new JSONObject();
            pickuploc.put("type", "Point");
            JSONArray pickupcoords = new JSONArray();
            pickupcoords.put(0, pickuplongitude);
            pickupcoords.put(1, pickuplatitude);
            pickuploc.put("coordinates", pickupcoords);
            jsonParams.put("pickuploc", pickuploc);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }


        JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, url, jsonParams,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // we will not use this
                        Log.i(TAG, "Trip intent created");
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getNetworkTimeMs());
                error.printStackTrace();

                NetworkResponse resp = error.networkResponse;
                // Failures here end with the message or toast; unlike the other methods, no
                // listener is told.
                ErrorMsgHelper.handleAndReturnError(error, mContext);
                if (resp != null && (resp.data != null)) {
                    String respData = new String(resp.data);
                    String msg = ErrorMsgHelper.trimMessage(respData, "message");

                    if (msg != null) ErrorMsgHelper.displayMessage(mContext, msg);
                } else { // Network error
                    Log.i(TAG, "Network error");
                    Toast.makeText(mContext, "Error: Network error", Toast.LENGTH_LONG).show();
                }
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
        // Same 25 s timeout and single retry as the estimate request.
        req.setRetryPolicy(new DefaultRetryPolicy(25000, 1, 1.0f));

        // Adding request to request queue
        // NB: The tag identifies this request and if we need to cancel it
        VolleyHelper.getInstance(mContext).addToRequestQueue(req, TAG);
    }

    // cancel pending get estimate request
    public static void cancelPendingGetEstimateReq(Context mContext) {
        // Cancels everything queued under TAG and TAG_GET, which includes pending trip intents and
        // rate plan fetches as well as estimates.
        VolleyHelper.getInstance(mContext).cancelPendingRequests(TAG);
        VolleyHelper.getInstance(mContext).cancelPendingRequests(TAG_GET);
    }

    /**
     * Fetches the offers for the signed-in customer and rate plan as a JSON array, and passes it,
     * or null on failure, to the callback given here rather than to the constructor's callbacks.
     */
    public void getOffers(final String rateplanId, final OffersCallbacks callback) {
        HashMap<String,String> user = mUserSessMgr.getUserDetails();
        // The session details must contain userid, because it is trimmed into the URL below.
        String userid = user.get("userid");

        // NB: there is no appcode here
        String url = URLResolver.getURL(mContext) + "/v1/app/offers/customer/" + userid.trim() +
                          "/" + rateplanId.trim();

        // This single-URL JsonArrayRequest constructor sends a GET with no body.
        JsonArrayRequest req = new JsonArrayRequest(url,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray resp) {
                        if (callback != null) callback.onGetOffersCompleted(resp, rateplanId);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getNetworkTimeMs());
                error.printStackTrace();

                NetworkResponse resp = error.networkResponse;
                ErrorMsgHelper.handleAndReturnError(error, mContext);
                if (resp != null && (resp.data != null)) {
                    String respData = new String(resp.data);
                    String msg = ErrorMsgHelper.trimMessage(respData, "message");

                    if (msg != null) ErrorMsgHelper.displayMessage(mContext, msg);
                } else { // Network error
                    Log.i(TAG, "Network error");
                    Toast.makeText(mContext, "Error: Network error", Toast.LENGTH_LONG).show();
                }

                if (callback != null) callback.onGetOffersCompleted(null, rateplanId);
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
        // The request is queued under TAG_COUPON_VALIDATE, not TAG, so
        // cancelPendingValidateCouponReq drops a pending offers fetch while
        // cancelPendingGetEstimateReq leaves it alone.
        req.setRetryPolicy(new DefaultRetryPolicy(25000, 1, 1.0f));

        // Adding request to request queue
        // NB: The tag identifies this request and if we need to cancel it
        VolleyHelper.getInstance(mContext).addToRequestQueue(req, TAG_COUPON_VALIDATE);
    }

    /**
     * Asks whether couponcode applies to this customer and rate plan, and passes the JSON verdict,
     * or null on failure, to the given callback.
     */
    public void validateCoupon(final String rateplanId, final String couponcode,
                               final CouponCallbacks callback) {
        HashMap<String,String> user = mUserSessMgr.getUserDetails();
        // Uri.encode in the URL below percent-encodes the code, so a code like A B&C is sent as
        // A%20B%26C and does not split the query string.
        String userid = user.get("userid");

        // root/v1/app/rateplans/customer/:customerid/:rateplanid/coupon?coupon=YAHOO123
        // NB: there is no appcode here
        String url = URLResolver.getURL(mContext) + "/v1/app/rateplans/customer/" + userid.trim()  +
                "/" + rateplanId.trim() + "/coupon?coupon=" + Uri.encode(couponcode);

        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (callback != null) {
                            callback.onCouponValidationCompleted(response);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getNetworkTimeMs());
                error.printStackTrace();

                NetworkResponse resp = error.networkResponse;
                ErrorMsgHelper.handleAndReturnError(error, mContext);
                if (resp != null && (resp.data != null)) {
                    String respData = new String(resp.data);
                    String msg = ErrorMsgHelper.trimMessage(respData, "message");

                    if (msg != null) ErrorMsgHelper.displayMessage(mContext, msg);
                } else { // Network error
                    Log.i(TAG, "Network error");
                    Toast.makeText(mContext, "Error: Network error", Toast.LENGTH_LONG).show();
                }

                if (callback != null) callback.onCouponValidationCompleted(null);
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
        req.setRetryPolicy(new DefaultRetryPolicy(25000, 1, 1.0f));

        // Adding request to request queue
        // NB: The tag identifies this request and if we need to cancel it
        VolleyHelper.getInstance(mContext).addToRequestQueue(req, TAG_COUPON_VALIDATE);
    }

    // cancel pending validate coupon request
    public static void cancelPendingValidateCouponReq(Context mContext) {
        // Clears coupon checks and offer fetches alike, since both use this tag.
        VolleyHelper.getInstance(mContext).cancelPendingRequests(TAG_COUPON_VALIDATE);
    }

    /**
     * Fetches one rate plan by id with a bodiless GET and reports it, or null on failure, through
     * the same onRateplanGetCompleted that estimates use.
     */
    public void initGetRateplan(final String rateplanId) {
        mUserSessMgr.getUserDetails();

        String url = URLResolver.getURL(mContext) + "/v1/app/rateplans/" + rateplanId.trim();

        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (mCallbacks != null) {
                            mCallbacks.onRateplanGetCompleted(response, rateplanId);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getNetworkTimeMs());
                error.printStackTrace();

                NetworkResponse resp = error.networkResponse;
                ErrorMsgHelper.handleAndReturnError(error, mContext);
                if (resp != null && (resp.data != null)) {
                    String respData = new String(resp.data);
                    String msg = ErrorMsgHelper.trimMessage(respData, "message");

                    if (msg != null) ErrorMsgHelper.displayMessage(mContext, msg);
                } else { // Network error
                    Log.i(TAG, "Network error");
                    Toast.makeText(mContext, "Error: Network error", Toast.LENGTH_LONG).show();
                }

                if (mCallbacks != null) mCallbacks.onRateplanGetCompleted(null, rateplanId);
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
        req.setRetryPolicy(new DefaultRetryPolicy(25000, 1, 1.0f));

        // Adding request to request queue
        // NB: The tag identifies this request and if we need to cancel it
        VolleyHelper.getInstance(mContext).addToRequestQueue(req, TAG_GET);
    }

    // cancel pending get rateplan request
    public static void cancelPendingGetRateplanReq(Context mContext) {
        VolleyHelper.getInstance(mContext).cancelPendingRequests(TAG_GET);
    }

}
