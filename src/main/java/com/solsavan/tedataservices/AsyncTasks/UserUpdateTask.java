/*
 * Builds Volley JSON requests that send a user's data to the backend, queues them, and reports
 * each result through a small callback interface. A caller creates one instance with a context, a
 * prepared user JSON body and a bearer token, then calls one request method. The update, password,
 * document, registration-id, Firebase-id and signup calls send that stored JSON as their body,
 * while the OTP, registration-check, status and rate-plan calls build their own. Each method gets
 * the base address from URLResolver and hands the request to VolleyHelper under one of three tags,
 * which the static cancel methods use to drop pending requests. Error listeners show toasts and
 * turn HTTP statuses and server error bodies into messages or Constants.RequestError values.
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
import com.android.volley.toolbox.JsonObjectRequest;
import com.solsavan.tedataservices.Constants;
import com.solsavan.tedataservices.ErrorMsgHelper;
import com.solsavan.tedataservices.URLResolver;
import com.solsavan.tedataservices.VolleyHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Task to send user data to the backend via Volley requests
 */

public class UserUpdateTask {
    /**
     * Tag for the update calls' requests and for log lines; no static cancel method targets it, so
     * those requests cannot be dropped through this class.
     */
    public static final String TAG = "UserUpdateTask";
    /**
     * Queue tag for the OTP, registration-check, user-details and rate-plan requests;
     * cancelPendingGetUserReq drops all of them at once.
     */
    public static final String TAG_GETUSER = "UserTaskGet";
    /**
     * Queue tag shared by registerNewUser and getStatus; cancelPendingRegUserReq cancels both.
     */
    public static final String TAG_REGUSER = "UserTaskReg";
    /**
     * JSON key under which sendRegistrationIdToBackend adds the registration id to the stored user
     * body.
     */
    public static final String GCM_REGISTRATIONID = "gcmregistrationid";
    /**
     * Request body for the update, password, document, Firebase-id and signup calls; it is the
     * caller's own object, not a copy, so changes made here stay visible to the caller and to
     * later calls.
     */
    private JSONObject mUserJSON;
    /**
     * Bearer token put in the Authorization header by every method that overrides getHeaders;
     * registerNewUser, initGetOTP and isUserRegistered send no such header.
     */
    private String mToken;
    private Context mContext;
    /**
     * Registration id sent by sendRegistrationIdToBackend and appended to several failure toasts.
     */
    private String mRegId;
    private String mUserId;


    /**
     * Only stores the arguments; no request is made until a method below is called, and each call
     * builds and queues a new request.
     */
    public UserUpdateTask(Context context, JSONObject userDetails,
                          String userId, String registrationId, String token) {

        mUserJSON = userDetails;
        mUserId = userId;
        mRegId = registrationId;
        mToken = token;
        mContext = context;
    }


    /*
     * Sends the GCM registration id to the backend
     */
    public void sendRegistrationIdToBackend() {

        // objectRequest is the same object as mUserJSON, so the put below adds the registration id
        // to the stored body for this call and for every later call on this instance.
        JSONObject objectRequest = mUserJSON;

        // If the put throws, the error is only logged and the request is still sent without the
        // registration id.
        try {
            objectRequest.put(GCM_REGISTRATIONID, mRegId);

        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());

        }


        // PUT to /v1/app/users with the stored body; no retry policy is set, so Volley's default
        // applies.
        JsonObjectRequest mRequest =
                new JsonObjectRequest(Request.Method.PUT,
                        URLResolver.getURL(mContext) + "/v1/app/users", objectRequest,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                Log.i(TAG, "UserUpdate: updated user with gcm regid" + mRegId);
                                Toast.makeText(mContext, "UserUpdate: updated user with gcm regid" + mRegId, Toast.LENGTH_LONG).show();
                            }
                        }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Logs only the elapsed network time; the checks below log 401, 400 and
                        // 404, and any other status is neither logged nor reported, because this
                        // method takes no callback.
                        VolleyLog.d(TAG, "Error: " + error.getNetworkTimeMs());
                        Toast.makeText(mContext, "user update failed." + mRegId, Toast.LENGTH_LONG).show();
                        NetworkResponse response = error.networkResponse;
                        if (response == null) {
                            Log.i(TAG, "Netwrok resp null");
                        }

                        if (response != null && response.statusCode == 401) {
                            Log.e(TAG, " HTTP Status Code: 401 Unauthorized");
                        } else if (response != null && response.statusCode == 400) {
                            Log.e(TAG, " HTTP Status Code: 400 Bad Request");
                        } else if (response != null && response.statusCode == 404) {
                            Log.e(TAG, " HTTP Status Code: 404 Not found");
                        }

                    }
                }) {

                    /**
                     * Passing some request headers
                     * */

                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        // Each authenticated request carries "Bearer " plus the stored token, e.g.
                        // a token abc gives the header value "Bearer abc".
                        HashMap<String, String> headers = new HashMap<String, String>();
                        headers.put("Authorization", "Bearer " + mToken);
                        return headers;
                    }

                };


        // Queued under TAG, so neither static cancel method removes it.
        VolleyHelper.getInstance(mContext).addToRequestQueue(mRequest, TAG);
    }


    // Sends the firebase id to the backend
    public void sendFirebaseIdToBackend() {

        // Sends the stored body unchanged, including the registration id if
        // sendRegistrationIdToBackend ran earlier on this instance.
        JSONObject objectRequest = mUserJSON;


        // PUT to /v1/app/users/fbid with the default retry policy; the success listener does
        // nothing, so only failures have a visible effect.
        JsonObjectRequest mRequest =
                new JsonObjectRequest(Request.Method.PUT,
                        URLResolver.getURL(mContext) + "/v1/app/users/fbid", objectRequest,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                            }
                        }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Handles failure as sendRegistrationIdToBackend does: a toast that
                        // includes mRegId and a log line for 401, 400 or 404.
                        VolleyLog.d(TAG, "Error: " + error.getNetworkTimeMs());
                        Toast.makeText(mContext, "user update failed." + mRegId, Toast.LENGTH_LONG).show();
                        NetworkResponse response = error.networkResponse;
                        if (response == null) {
                            Log.i(TAG, "Netwrok resp null");
                        }

                        if (response != null && response.statusCode == 401) {
                            Log.e(TAG, " HTTP Status Code: 401 Unauthorized");
                        } else if (response != null && response.statusCode == 400) {
                            Log.e(TAG, " HTTP Status Code: 400 Bad Request");
                        } else if (response != null && response.statusCode == 404) {
                            Log.e(TAG, " HTTP Status Code: 404 Not found");
                        }

                    }
                }) {

                    /**
                     * Passing some request headers
                     * */

                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        HashMap<String, String> headers = new HashMap<String, String>();
                        headers.put("Authorization", "Bearer " + mToken);
                        return headers;
                    }

                };


        // Also queued under TAG, out of reach of the static cancel methods.
        VolleyHelper.getInstance(mContext).addToRequestQueue(mRequest, TAG);
    }


    /**
     * Sends updated user info; the callback receives the server response
     * or the error message from the server.
     */
    public void updateProfile(final UserUpdateCallbacks callback) {


        // The stored body is sent as the new profile, so the caller must fill it before
        // constructing the instance.
        JSONObject objectRequest = mUserJSON;

        // PUT to the same /v1/app/users address as sendRegistrationIdToBackend, with Volley's
        // default retry policy.
        JsonObjectRequest mRequest =
                new JsonObjectRequest(Request.Method.PUT,
                        URLResolver.getURL(mContext) + "/v1/app/users", objectRequest,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                // On success the callback gets a null message and the server's
                                // JSON; with a null callback the result is dropped.
                                if (callback != null) {
                                    callback.onUserUpdateCompleted(null, response);
                                }
                            }
                        }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        VolleyLog.d(TAG, "Error: " + error.getNetworkTimeMs());
                        Toast.makeText(mContext, "user update failed." + mRegId, Toast.LENGTH_LONG).show();
                        // message stays "" when no body arrives, becomes the server's "message"
                        // text when one is read, or null when the body lacks that field, so
                        // callers should test the response argument, not the message, to tell
                        // success from failure.
                        String message = "";
                        NetworkResponse response = error.networkResponse;
                        if (response == null || response.data == null) {
                            Log.i(TAG, "Network error");
                        } else {
                            // Decodes the error body with the platform default charset before
                            // looking up "message".
                            String jsonError = new String(response.data);
                            message = ErrorMsgHelper.trimMessage(jsonError, "message");
                            if (message != null) {
                                ErrorMsgHelper.displayMessage(mContext, message);
                            }
                        }
                        if (callback != null) {
                            callback.onUserUpdateCompleted(message, null);
                        }
                    }
                }) {

                    /**
                     * Passing some request headers
                     * */
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        HashMap<String, String> headers = new HashMap<String, String>();
                        headers.put("Authorization", "Bearer " + mToken);
                        return headers;
                    }

                };


        VolleyHelper.getInstance(mContext).addToRequestQueue(mRequest, TAG);
    }


    public void updateDocs(final DocUpdateCallbacks callback) {


        // Unlike updateProfile, both listeners call the callback without a null check, so it must
        // be non-null.
        JSONObject objectRequest = mUserJSON;

        // PUT to /v1/app/users/docs with the stored body.
        JsonObjectRequest jsObjRequest =
                new JsonObjectRequest(Request.Method.PUT,
                        URLResolver.getURL(mContext) + "/v1/app/users/docs", objectRequest,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {

                                callback.onUserDocUpdated(null, response);

                            }
                        }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(final VolleyError error) {

                        VolleyLog.d(TAG, "Error: " + error.getNetworkTimeMs());
                        Toast.makeText(mContext, "doucment update failed.", Toast.LENGTH_LONG).show();
                        // Same message rules as updateProfile: "" when there is no body, the
                        // server's "message" text, or null when that field is missing.
                        String message = "";
                        NetworkResponse response = error.networkResponse;
                        if (response == null || response.data == null) {
                            Log.i(TAG, "Network error");
                        } else {
                            String jsonError = new String(response.data);
                            message = ErrorMsgHelper.trimMessage(jsonError, "message");
                            if (message != null) {
                                ErrorMsgHelper.displayMessage(mContext, message);
                            }
                        }
                        // Every failure reaches the callback with a null response, after any toast
                        // above.
                        callback.onUserDocUpdated(message, null);

                    }
                }

                ) {

                    /**
                     * Passing some request headers
                     * */
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        HashMap<String, String> headers = new HashMap<String, String>();
                        headers.put("Authorization", "Bearer " + mToken);
                        return headers;
                    }

                };

        // 25 second timeout, no retries
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(
                25000, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // With the 25000 ms timeout and zero retries set above, a slow document upload fails after
        // one 25-second attempt and is not resent.
        VolleyHelper.getInstance(mContext).addToRequestQueue(jsObjRequest, TAG);

    }


    public void changePassword(final PasswordCallbacks callback) {


        // Sends the stored body as a POST, unlike the PUT update calls, so it must already hold
        // the fields the password endpoint expects.
        JSONObject objectRequest = mUserJSON;


        JsonObjectRequest jsObjRequest =
                new JsonObjectRequest(Request.Method.POST, URLResolver.getURL(mContext)
                        + "/v1/app/users/password", objectRequest, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        // Success passes the server JSON and failure passes null, so null is the
                        // only failure signal; the callback must be non-null.
                        callback.onPasswordChanged(response);

                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        VolleyLog.d(TAG, "Error: " + error.getNetworkTimeMs());
                        Toast.makeText(mContext, "user update failed." + mRegId, Toast.LENGTH_LONG).show();
                        NetworkResponse response = error.networkResponse;
                        // Any server "message" text only goes to a toast; the callback never
                        // receives it.
                        if (response == null || response.data == null) {
                            Log.i(TAG, "Network error");
                        } else {
                            String jsonError = new String(response.data);
                            String message = ErrorMsgHelper.trimMessage(jsonError, "message");
                            if (message != null) {
                                ErrorMsgHelper.displayMessage(mContext, message);
                            }
                        }
                        callback.onPasswordChanged(null);
                    }
                }

                ) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        HashMap<String, String> headers = new HashMap<String, String>();
                        headers.put("Authorization", "Bearer " + mToken);
                        return headers;
                    }

                };

        // 25 second timeout, no retries
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(
                25000, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // As with updateDocs, the policy just above limits this to one 25-second attempt.
        VolleyHelper.getInstance(mContext).addToRequestQueue(jsObjRequest, TAG);

    }

    /*
     *
     * Volley based registration call
     *
     */
    public void registerNewUser(final UserCallbacks callback) {
        // The stored body is posted as the signup payload; the anonymous subclass below overrides
        // nothing, so no Authorization header is sent.
        JSONObject userJson = mUserJSON;

        // POST to /v3/app/customers/auth/signup with Volley's default retry policy.
        JsonObjectRequest mRequest =
                new JsonObjectRequest(Request.Method.POST,
                        URLResolver.getURL(mContext) + "/v3/app/customers/auth/signup", userJson,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                // Success returns the server JSON with a null message and a null
                                // error code.
                                if (callback != null) {
                                    callback.onUserGetCompleted(null, response, null);
                                }
                            }
                        }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        VolleyLog.d(TAG, "Error: " + error.getNetworkTimeMs());
                        NetworkResponse response = error.networkResponse;
                        String requestError;
                        // Every branch below replaces this starting value, so the callback always
                        // gets one of the branch results.
                        Constants.RequestError errorCode = Constants.RequestError.NETWORK_ISSUES;
                        // Status 502 or 504 is checked before any body: 504 maps to SERVER_BUSY
                        // and 502 to SERVER_ERROR, e.g. a gateway timeout (504) gives SERVER_BUSY
                        // plus a "Server busy or unavailable" toast.
                        if (response != null && (response.statusCode == 502
                                || response.statusCode == 504)) {
                            ErrorMsgHelper.displayMessage(mContext, "Server busy or unavailable");
                            errorCode = response.statusCode == 504 ? Constants.RequestError.SERVER_BUSY : Constants.RequestError.SERVER_ERROR;
                        } else if (response != null && response.data != null) {
                            String jsonError = new String(response.data);
                            requestError = ErrorMsgHelper.trimMessage(jsonError, "message");
                            if (requestError != null) {
                                ErrorMsgHelper.displayMessage(mContext, requestError);
                            }
                            errorCode = ErrorMsgHelper.getAppErrorCode(jsonError);
                        } else {
                            // With no response or no body, the failure becomes BAD_REQUEST after a
                            // network-error toast.
                            Log.i(TAG, "Network error");
                            Toast.makeText(mContext, "Error: " + "Network error", Toast.LENGTH_LONG).show();
                            errorCode = Constants.RequestError.BAD_REQUEST;
                        }

                        // No error text is passed here; only the code tells failures apart, and
                        // the response is null.
                        if (callback != null) {
                            callback.onUserGetCompleted(null, null, errorCode);
                        }
                    }
                }) {

                };


        // Queued under TAG_REGUSER, so cancelPendingRegUserReq can drop a signup still in flight.
        VolleyHelper.getInstance(mContext).addToRequestQueue(mRequest, TAG_REGUSER);
    }

    /*
  *
  * Volley based call to start sms based authentication
  *
  */
    public void initGetOTP(String contact, boolean voiceOtp, final OtpCallbacks callback) {


        // The body holds "contact" and "retry", with retry carrying voiceOtp; org.json's put with
        // a null contact removes the key instead of storing null.
        JSONObject otpRequest = null;
        try {
            otpRequest = new JSONObject();
            otpRequest.put("contact", contact);
            otpRequest.put("retry", voiceOtp);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());

        }


        // POST to /v1/app/customers/auth/signup/otp without an Authorization header.
        JsonObjectRequest mRequest =
                new JsonObjectRequest(Request.Method.POST,
                        URLResolver.getURL(mContext) + "/v1/app/customers/auth/signup/otp", otpRequest,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {

                                // The response body itself is neither inspected nor passed on;
                                // only the flag reaches the caller.
                                if (callback != null) {
                                    // otp sent successfully, true flag is for it

                                    callback.onOTPReqCompleted(null, true);
                                }


                            }
                        }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        VolleyLog.d(TAG, "Error: " + "Network error");

                        // requestError stays null when nothing usable came back, so a null message
                        // with otpSent false means the server gave no explanation.
                        String requestError;
                        NetworkResponse response = error.networkResponse;
                        if (response == null || response.data == null) {
                            requestError = null;
                        } else {
                            String jsonError = new String(response.data);
                            // Uses this class's own trimMessage and displayMessage rather than
                            // ErrorMsgHelper; trimMessage gives null when the body is not a JSON
                            // object or lacks "message".
                            requestError = trimMessage(jsonError, "message");
                            if (requestError != null) {
                                displayMessage(requestError);
                            }
                        }
                        if (callback != null) {
                            // otp  not sent, false flag is for it
                            callback.onOTPReqCompleted(requestError, false);
                        }
                    }
                }) {

                };
        // 25-second timeout with Volley's default retry count, so a slow OTP request can be sent
        // more than once.
        mRequest.setRetryPolicy(new DefaultRetryPolicy(
                25000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Tagged TAG_GETUSER, so cancelPendingGetUserReq also cancels pending OTP requests.
        VolleyHelper.getInstance(mContext).addToRequestQueue(mRequest, TAG_GETUSER);
    }

    /*
  *
  * Volley based call to check whether the user is registered
  *
  */
    public void isUserRegistered(String contact, String source, String city, String context, double lat, double lng, final UserExistsCallbacks callback) {


        // Builds the check body from the arguments; the parameter named context goes out as
        // "fbaseid" only when non-null, and a null leaves that key out.
        JSONObject userReq = null;
        try {
            userReq = new JSONObject();
            userReq.put("contact", contact);
            userReq.put("source", source);
            userReq.put("city", city);
            if (context != null) {
                userReq.put("fbaseid", context);
            }
            // org.json rejects NaN or infinite doubles with a JSONException, which the catch below
            // only logs, so lat and lng can be missing while the request is still sent.
            userReq.put("lat", lat);
            userReq.put("lng", lng);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());

        }


        // POST to /v1/app/users/isregistered without an Authorization header.
        JsonObjectRequest mRequest =
                new JsonObjectRequest(Request.Method.POST,
                        URLResolver.getURL(mContext) + "/v1/app/users/isregistered", userReq,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                if (callback != null) {
                                    boolean userExists;
                                    try {
                                        // A missing or non-boolean "exists" field counts as true,
                                        // so a malformed success reply is reported as an existing
                                        // user.
                                        userExists = response.getBoolean("exists");
                                    } catch (JSONException e) {
                                        Log.e(TAG, e.getMessage());
                                        userExists = true;
                                    }
                                    callback.onCheckUserRegistered(null, userExists, null);
                                }

                            }
                        }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        VolleyLog.d(TAG, "Error: " + "Network error");
                        // userError starts as "", stays "" in the 502/504 and no-body cases, and
                        // can become null when a body lacks "message".
                        String userError = "";
                        NetworkResponse response = error.networkResponse;
                        Constants.RequestError errorCode = Constants.RequestError.NETWORK_ISSUES;
                        // 504 maps to SERVER_BUSY and 502 to SERVER_ERROR; no response or no body
                        // maps to BAD_REQUEST; otherwise getAppErrorCode reads the code from the
                        // body.
                        if (response != null && (response.statusCode == 502
                                || response.statusCode == 504)) {
                            ErrorMsgHelper.displayMessage(mContext, "Server busy or unavailable");
                            errorCode = response.statusCode == 504 ? Constants.RequestError.SERVER_BUSY : Constants.RequestError.SERVER_ERROR;
                        } else if (response == null || response.data == null) {
                            Log.i(TAG, "Network error");
                            errorCode = Constants.RequestError.BAD_REQUEST;
                            Toast.makeText(mContext, "Error: " + "Network error", Toast.LENGTH_LONG).show();
                        } else {
                            String jsonError = new String(response.data);
                            userError = ErrorMsgHelper.trimMessage(jsonError, "message");
                            if (userError != null) {
                                ErrorMsgHelper.displayMessage(mContext, userError);
                            }
                            errorCode = ErrorMsgHelper.getAppErrorCode(jsonError);

                        }

                        if (callback != null) {
                            // Every failure reports false for the existence flag, so callers must
                            // check the error code before reading false as not registered.
                            callback.onCheckUserRegistered(userError, false, errorCode);
                        }
                    }
                }) {

                };
        // Same 25-second timeout with default retries as initGetOTP.
        mRequest.setRetryPolicy(new DefaultRetryPolicy(
                25000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        VolleyHelper.getInstance(mContext).addToRequestQueue(mRequest, TAG_GETUSER);
    }

    /**
     * Parses json as an object and returns the string under key, or null when parsing fails or the
     * key is missing; e.g. {"message":"Invalid OTP"} with key message gives Invalid OTP.
     */
    public String trimMessage(String json, String key) {
        try {
            return new JSONObject(json).getString(key);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Shows mes as a long toast using the stored context.
     */
    public void displayMessage(String mes) {

        Toast.makeText(mContext, mes, Toast.LENGTH_LONG).show();
    }

    /*
  *
  * Volley based call to get user details from backend API
  *
  */
    public void initGetUserData(final UserCallbacks callback) {

        // GET /users/me with no body, authenticated by the header below.
        JsonObjectRequest mRequest =
                new JsonObjectRequest(Request.Method.GET,
                        URLResolver.getURL(mContext) + "/users/me", null,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                if (callback != null) {
                                    callback.onUserGetCompleted(null, response, null);
                                }

                            }
                        }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        VolleyLog.d(TAG, "Error: " + "Network error");
                        String userError = "";
                        NetworkResponse response = error.networkResponse;
                        Constants.RequestError errorCode = Constants.RequestError.NETWORK_ISSUES;
                        if (response != null && (response.statusCode == 502
                                || response.statusCode == 504)) {
                            // Here the failure text is kept in userError, but only for the toast;
                            // the callback below gets error.getMessage() instead.
                            userError = "Server busy or unavailable";
                            ErrorMsgHelper.displayMessage(mContext, userError);
                            errorCode = response.statusCode == 504 ? Constants.RequestError.SERVER_BUSY : Constants.RequestError.SERVER_ERROR;
                        } else if (response == null || response.data == null) {
                            Log.i(TAG, "Network error");
                            userError = "Error: " + "Network error";
                            errorCode = Constants.RequestError.BAD_REQUEST;
                            Toast.makeText(mContext, userError, Toast.LENGTH_LONG).show();
                        } else {
                            String jsonError = new String(response.data);
                            userError = ErrorMsgHelper.trimMessage(jsonError, "message");
                            if (userError != null) {
                                ErrorMsgHelper.displayMessage(mContext, userError);
                            }
                            // Decodes the server's own error code from the body, as in
                            // registerNewUser.
                            errorCode = ErrorMsgHelper.getAppErrorCode(jsonError);

                        }

                        if (callback != null) {
                            // The message passed on is Volley's exception message, which may be
                            // null, not the server's "message" text; errorCode is the reliable
                            // failure detail.
                            callback.onUserGetCompleted(error.getMessage(), null, errorCode);
                        }
                    }
                }) {

                    /**
                     * Passing some request headers
                     * */

                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        HashMap<String, String> headers = new HashMap<String, String>();
                        headers.put("Authorization", "Bearer " + mToken);
                        return headers;
                    }

                };
        // One 25-second attempt with no retries.
        mRequest.setRetryPolicy(new DefaultRetryPolicy(
                25000, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VolleyHelper.getInstance(mContext).addToRequestQueue(mRequest, TAG_GETUSER);
    }

    public void getStatus(final UserStatusCallbacks callback) {


        // Posts an empty JSON object; the only user-specific input is the bearer token in the
        // header.
        JSONObject statusRequest = new JSONObject();


        JsonObjectRequest mRequest =
                new JsonObjectRequest(Request.Method.POST,
                        URLResolver.getURL(mContext) + "/v1/app/customers/status", statusRequest,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                if (callback != null) {
                                    callback.onUserStatusCompleted(null, response, null);
                                }

                            }
                        }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        VolleyLog.d(TAG, "Error: " + error.getNetworkTimeMs());
                        String userError = "";
                        NetworkResponse response = error.networkResponse;
                        Constants.RequestError errorCode = Constants.RequestError.NETWORK_ISSUES;

                        // Branch order matters: 502/504 are checked first, then 401, which gives
                        // AUTH_ERROR and a session-expired toast without reading the body, so a
                        // 401 body never reaches getAppErrorCode.
                        if (response != null && (response.statusCode == 502
                                || response.statusCode == 504)) {
                            ErrorMsgHelper.displayMessage(mContext, "Server busy or unavailable");
                            errorCode = response.statusCode == 504 ? Constants.RequestError.SERVER_BUSY : Constants.RequestError.SERVER_ERROR;
                        } else if (response != null && response.statusCode == 401) {
                            errorCode = Constants.RequestError.AUTH_ERROR;
                            ErrorMsgHelper.displayMessage(mContext, "Please login as your session has expired");
                        } else if (response != null && response.data != null) {
                            String jsonError = new String(response.data);
                            userError = ErrorMsgHelper.trimMessage(jsonError, "message");
                            if (userError != null) {
                                ErrorMsgHelper.displayMessage(mContext, userError);
                            }
                            errorCode = ErrorMsgHelper.getAppErrorCode(jsonError);
                        } else {
                            Log.i(TAG, "Network error");
                            errorCode = Constants.RequestError.BAD_REQUEST;
                            Toast.makeText(mContext, "Error: " + "Network error", Toast.LENGTH_LONG).show();
                        }

                        if (callback != null) {
                            // userError is "" except when a body's "message" was read, and then it
                            // may also be null.
                            callback.onUserStatusCompleted(userError, null, errorCode);
                        }
                    }
                }) {

                    /**
                     * Passing some request headers
                     * */

                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        HashMap<String, String> headers = new HashMap<String, String>();
                        headers.put("Authorization", "Bearer " + mToken);
                        return headers;
                    }

                };
        // Tagged TAG_REGUSER, so cancelPendingRegUserReq also cancels pending status checks.
        VolleyHelper.getInstance(mContext).addToRequestQueue(mRequest, TAG_REGUSER);
    }

    public void initGetUserRateplans(String city, final UserRateplanCallbacks callback) {

        // Without a city the plain address is used; with one it is URI-encoded into a query
        // parameter, e.g. New Delhi gives .../rateplans/me?city=New%20Delhi.
        String url = URLResolver.getURL(mContext) + "/v1/app/users/rateplans/me";
        if (city != null) {
            url = url + "?city=" + Uri.encode(city);
        }

        final String urlFinal = url;

        JsonObjectRequest mRequest =
                new JsonObjectRequest(Request.Method.GET, urlFinal, null,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                if (callback != null) {
                                    callback.onRateplansLoaded(null, response);
                                }

                            }
                        }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        VolleyLog.d(TAG, "Error: " + "Network error");
                        // userError only feeds the toast; the callback receives Volley's exception
                        // message.
                        String userError;
                        NetworkResponse response = error.networkResponse;
                        if (response == null || response.data == null) {
                            Log.i(TAG, "Network error");
                        } else {
                            String jsonError = new String(response.data);
                            userError = ErrorMsgHelper.trimMessage(jsonError, "message");
                            if (userError != null) {
                                ErrorMsgHelper.displayMessage(mContext, userError);
                            }

                        }

                        if (callback != null) {
                            // The first argument may be null even on failure, since getMessage can
                            // return null; a null response is the reliable failure sign.
                            callback.onRateplansLoaded(error.getMessage(), null);
                        }
                    }
                }) {

                    /**
                     * Passing some request headers
                     * */

                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        HashMap<String, String> headers = new HashMap<String, String>();
                        headers.put("Authorization", "Bearer " + mToken);
                        return headers;
                    }

                };
        // 25-second timeout with Volley's default retry count.
        mRequest.setRetryPolicy(new DefaultRetryPolicy(
                25000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Tagged TAG_GETUSER, so cancelPendingGetUserReq also drops a pending rate-plan load.
        VolleyHelper.getInstance(mContext).addToRequestQueue(mRequest, TAG_GETUSER);
    }


    /**
     * Reports updateProfile results: a null message and the server JSON on success; a null
     * response and a message that may be "", server text or null on failure.
     */
    public interface UserUpdateCallbacks {
        void onUserUpdateCompleted(String message, JSONObject response);
    }

    /**
     * Used by getStatus; errorCode is null on success and set on every failure.
     */
    public interface UserStatusCallbacks {
        void onUserStatusCompleted(String message, JSONObject response, Constants.RequestError errorCode);
    }


    /**
     * Used by changePassword; a null response means the change failed.
     */
    public interface PasswordCallbacks {
        void onPasswordChanged(JSONObject response);
    }

    /**
     * Used by isUserRegistered; on success message and requestError are null and response is the
     * "exists" flag; on failure response is false and requestError is set.
     */
    public interface UserExistsCallbacks {
        void onCheckUserRegistered(String message, boolean response, Constants.RequestError requestError);
    }

    /**
     * Used by updateDocs, with the same message and response rules as UserUpdateCallbacks.
     */
    public interface DocUpdateCallbacks {
        public void onUserDocUpdated(String message, JSONObject response);
    }

    /**
     * Used by initGetOTP; message is the server's "message" text on failure when one could be
     * read, otherwise null.
     */
    public interface OtpCallbacks {
        public void onOTPReqCompleted(String message, boolean otpSent);
    }

    /**
     * Shared by registerNewUser and initGetUserData; errorCode is null on success, and
     * errorMessage is non-null only as Volley's exception message on initGetUserData failures.
     */
    public static interface UserCallbacks {
        public void onUserGetCompleted(String errorMessage, JSONObject response, Constants.RequestError errorCode);
    }

    /**
     * Used by initGetUserRateplans; errorMessage carries Volley's exception message on failure.
     */
    public static interface UserRateplanCallbacks {
        public void onRateplansLoaded(String errorMessage, JSONObject response);
    }

    /**
     * Needs no instance: cancels every pending request queued under TAG_GETUSER by any instance,
     * and Volley delivers no response for cancelled requests, so their callbacks do not fire.
     */
    public static void cancelPendingGetUserReq(Context context) {
        VolleyHelper.getInstance(context).cancelPendingRequests(TAG_GETUSER);
    }

    /**
     * Likewise cancels every pending signup and status request tagged TAG_REGUSER.
     */
    public static void cancelPendingRegUserReq(Context context) {
        VolleyHelper.getInstance(context).cancelPendingRequests(TAG_REGUSER);
    }


}
