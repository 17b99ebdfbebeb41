/*
 * Sends login requests through Volley and reports the outcome to the Context that created the
 * task, which must implement LoginAsyncCallbacks. Each of the three login methods first checks
 * connectivity, then builds a JSON POST body and posts it to the URLResolver base address followed
 * by the path given to the constructor. All requests go on the shared VolleyHelper queue under one
 * tag. A success response carrying a user object and a token reaches onLoginCompleted with a null
 * error, while failures show a message and pass nulls with a RequestError. Because every method
 * posts to mUrl, the constructor's path decides which endpoint each call reaches.
 */
package com.solsavan.tedataservices.AsyncTasks;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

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
import com.solsavan.teutilslib.ConnectionDetector;
import com.solsavan.teutilslib.UserSessionManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to handle login communication task between application and server
 */
public class LoginTask {

    /**
     * Serves both as the log tag and as the queue tag, so every login request can be cancelled as
     * one group through VolleyHelper.
     */
    private static final String TAG = "LoginTask";
    private final String mUsername;
    private final String mPassword;
    private UserSessionManager mUserSessMgr;
    private LoginAsyncCallbacks mCallbacks;
    private Context mContext;
    /**
     * Key of the JSON object in a success response that is handed to the callback as the user.
     */
    public static final String USER = "user";
    /**
     * Key of the auth token string in a success response, read only after the user key has been
     * found.
     */
    public static final String TOKEN = "token";

    /**
     * Implemented by the Context passed to the constructor, not by a separate listener object.
     */
    public interface LoginAsyncCallbacks {
        /**
         * On success user and token are set and error is null; on every failure path user and
         * token are null and error says why.
         */
        void onLoginCompleted(final JSONObject user, final String token, Constants.RequestError error);
    }

    public String responseStr = "";

    private String mUrl;

    /**
     * The context doubles as the callback target, and url is only the path that is appended to the
     * base address from URLResolver.
     */
    public LoginTask(Context appContext, final UserSessionManager usrMgr, String username, String password, String url) {
        this.mUsername = username;
        this.mPassword = password;
        this.mUserSessMgr = usrMgr;
        this.mUrl = url;
        this.mContext = appContext;
        try {
            // A context that does not implement LoginAsyncCallbacks makes construction fail with a
            // ClassCastException that carries a clearer message.
            this.mCallbacks = (LoginAsyncCallbacks) appContext;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement LoginAsyncCallbacks.");
        }
    }

    /**
     * Method to attempt login for provided credentials
     */
    public void doLogin() {

        // When offline, the callback runs at once on the calling thread and nothing is queued, so
        // callers must handle the result arriving before doLogin returns.
        if(!ConnectionDetector.getInstance(mContext.getApplicationContext()).isConnectingToInternet()) {
            if(mCallbacks != null) {
                mCallbacks.onLoginCompleted(null, null, Constants.RequestError.NETWORK_ISSUES);
            }
            return;
        }
        // Create request body
        JSONObject postObj = new JSONObject();
        // A failed put only prints the trace, and the request is still sent with whatever fields
        // were added.
        try {
            postObj.put("username", mUsername);
            postObj.put("password", mPassword);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.i(TAG, "Attempting login "+ URLResolver.getURL(mContext.getApplicationContext()) + mUrl);
        // The success and error listeners below run later on Volley's delivery thread, after
        // doLogin has returned.
        JsonObjectRequest loginReq = new JsonObjectRequest(Request.Method.POST,
                URLResolver.getURL(mContext.getApplicationContext()) + mUrl, postObj,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        JSONObject user;
                        try {
                            // A response without a user key produces no callback at all, so the
                            // caller gets no result for that request.
                            if (response != null && response.has(USER)) {
                                user = response.getJSONObject(USER);
                                // A missing token makes getString throw, and the catch below only
                                // logs, so that case also ends without a callback.
                                String authToken = response.getString(TOKEN);
                                if (mCallbacks != null) {
                                    mCallbacks.onLoginCompleted(user, authToken, null);
                                }
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, e.getMessage());
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getMessage());
                NetworkResponse networkResponse = error.networkResponse;
                // Stays NETWORK_ISSUES unless a body is found below, including for 502 and 504
                // replies.
                Constants.RequestError reqErr = Constants.RequestError.NETWORK_ISSUES;
                if(networkResponse == null) {
                    Log.i(TAG, "Network resp null");
                    reqErr = Constants.RequestError.NETWORK_ISSUES;
                }
                // This check runs before the body check, so a 502 or 504 reply shows "Server busy
                // or unavailable" and keeps NETWORK_ISSUES even when it has a body.
                if (networkResponse != null && (networkResponse.statusCode == 502 || networkResponse.statusCode == 504)) {
                    ErrorMsgHelper.displayMessage(mContext, "Server busy or unavailable");
                } else if (networkResponse != null && networkResponse.data!=null){
                    String jsonError = new String(networkResponse.data);
                    String text = ErrorMsgHelper.trimMessage(jsonError, "message");
                    if(text!=null){
                        ErrorMsgHelper.displayMessage(mContext, text);
                    }
                    reqErr = Constants.RequestError.BAD_REQUEST;
                }  else {
                    Log.i(TAG, "Network error");
                    Toast.makeText(mContext, "Error: Network error", Toast.LENGTH_LONG).show();
                }
                if (mCallbacks != null) {
                    mCallbacks.onLoginCompleted(null, null, reqErr);
                }
            }
        });
        // Allows a single retry with a multiplier of 1, so the first attempt waits 2500 ms and the
        // retry waits 5000 ms.
        loginReq.setRetryPolicy(new DefaultRetryPolicy(2500, 1, 1f));
        VolleyHelper.getInstance(mContext.getApplicationContext()).addToRequestQueue(loginReq, TAG);
    }


    /**
     * Uses the same endpoint, callbacks and response handling as doLogin, but sends an OTP with a
     * contact and/or username instead of a password.
     */
    public void doOTPLogin(String userName, String contact, String otp) {

        if (!ConnectionDetector.getInstance(mContext.getApplicationContext()).isConnectingToInternet()) {
            if(mCallbacks != null) {
                mCallbacks.onLoginCompleted(null, null, Constants.RequestError.NETWORK_ISSUES);
            }
            return;
        }
        // Create request body
        JSONObject postObj = new JSONObject();
        try {
            // Contact and username are left out of the body when they are null or empty. The otp
            // is always put.
            if(contact!=null && !contact.isEmpty())
                postObj.put("contact", contact);
            if(userName!=null && !userName.isEmpty())
                postObj.put("username", userName);
            postObj.put("otp", otp);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.i(TAG, "Attempting login");
        JsonObjectRequest loginReq = new JsonObjectRequest(Request.Method.POST,
                URLResolver.getURL(mContext.getApplicationContext()) + mUrl, postObj,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        JSONObject user;
                        try {
                            if (response != null && response.has(USER)) {
                                user = response.getJSONObject(USER);
                                String authToken = response.getString(TOKEN);
                                if (mCallbacks != null) {
                                    mCallbacks.onLoginCompleted(user, authToken, null);
                                }
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, e.getMessage());
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getMessage());

                NetworkResponse networkResponse = error.networkResponse;
                Constants.RequestError reqErr = Constants.RequestError.NETWORK_ISSUES;
                if(networkResponse == null) {
                    Log.i(TAG, "Netwrok resp null");
                    reqErr = Constants.RequestError.NETWORK_ISSUES;
                }

                // ErrorMsgHelper gets the raw error first, before the body is read here for a
                // message and an app error code.
                ErrorMsgHelper.handleAndReturnError(error, mContext);

                if(networkResponse != null && networkResponse.data!=null){
                    String jsonError = new String(networkResponse.data);
                    String text = ErrorMsgHelper.trimMessage(jsonError, "message");
                    if(text!=null){
                        ErrorMsgHelper.displayMessage(mContext, text);
                    }
                    // Unlike doLogin, the error code comes from parsing the body rather than a
                    // fixed BAD_REQUEST.
                    reqErr = ErrorMsgHelper.getAppErrorCode(jsonError);
                } else {
                    Log.i(TAG, "Network error");
                    Toast.makeText(mContext, "Error: Network error", Toast.LENGTH_LONG).show();
                }
                if (mCallbacks != null) {
                    mCallbacks.onLoginCompleted(null, null, reqErr);
                }
            }
        });
        // Volley's defaults give one retry with multiplier 1, so the attempts wait 10000 ms and
        // then 20000 ms.
        loginReq.setRetryPolicy(new DefaultRetryPolicy(10000,  // Timeout duration
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VolleyHelper.getInstance(mContext.getApplicationContext()).addToRequestQueue(loginReq, TAG);
    }

    /**
     * Same flow as doOTPLogin, with a token field in place of the otp.
     */
    public void doFBTokenLogin(String userName, String contact, String token) {

        if (!ConnectionDetector.getInstance(mContext.getApplicationContext()).isConnectingToInternet()) {
            if(mCallbacks != null) {
                mCallbacks.onLoginCompleted(null, null, Constants.RequestError.NETWORK_ISSUES);
            }
            return;
        }
        // Create request body
        JSONObject postObj = new JSONObject();
        try {
            if(contact!=null && !contact.isEmpty())
                postObj.put("contact", contact);
            if(userName!=null && !userName.isEmpty())
                postObj.put("username", userName);
            // The token is always put, while contact and username are added only when they are
            // non-empty.
            postObj.put("token", token);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.i(TAG, "Attempting login");
        JsonObjectRequest loginReq = new JsonObjectRequest(Request.Method.POST,
                URLResolver.getURL(mContext.getApplicationContext()) + mUrl, postObj,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        JSONObject user;
                        try {
                            if (response != null && response.has(USER)) {
                                user = response.getJSONObject(USER);
                                String authToken = response.getString(TOKEN);
                                if (mCallbacks != null) {
                                    mCallbacks.onLoginCompleted(user, authToken, null);
                                }
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, e.getMessage());
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getMessage());

                NetworkResponse networkResponse = error.networkResponse;
                Constants.RequestError reqErr = Constants.RequestError.NETWORK_ISSUES;
                if(networkResponse == null) {
                    Log.i(TAG, "Netwrok resp null");
                    reqErr = Constants.RequestError.NETWORK_ISSUES;
                }

                ErrorMsgHelper.handleAndReturnError(error, mContext);

                if(networkResponse != null && networkResponse.data!=null){
                    String jsonError = new String(networkResponse.data);
                    String text = ErrorMsgHelper.trimMessage(jsonError, "message");
                    if(text!=null){
                        ErrorMsgHelper.displayMessage(mContext, text);
                    }
                    // The error reported to the callback is derived from the server's error body.
                    reqErr = ErrorMsgHelper.getAppErrorCode(jsonError);
                } else {
                    Log.i(TAG, "Network error");
                    Toast.makeText(mContext, "Error: Network error", Toast.LENGTH_LONG).show();
                }
                if (mCallbacks != null) {
                    mCallbacks.onLoginCompleted(null, null, reqErr);
                }
            }
        });
        loginReq.setRetryPolicy(new DefaultRetryPolicy(10000,  // Timeout duration
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VolleyHelper.getInstance(mContext.getApplicationContext()).addToRequestQueue(loginReq, TAG);
    }
}
