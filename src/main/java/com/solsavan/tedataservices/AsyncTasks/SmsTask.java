/*
 * Asks the server to send a one-time password by SMS and reports only whether the request
 * succeeded. The Context passed in must implement OTPRequestAsyncCallbacks. requestOTP checks
 * connectivity, posts the contact details, and then calls onRequestOTPCompleted once: true for any
 * success reply, false when offline or on any error.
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
import com.solsavan.tedataservices.ErrorMsgHelper;
import com.solsavan.tedataservices.URLResolver;
import com.solsavan.tedataservices.VolleyHelper;
import com.solsavan.teutilslib.ConnectionDetector;

import org.json.JSONException;
import org.json.JSONObject;

public class SmsTask {
    private final static String TAG = "SmsTask";

    public interface OTPRequestAsyncCallbacks {
        void onRequestOTPCompleted(boolean success);
    }

    private Context mContext;

    // makes it visible for use from inside the anonymous inner class below
    private OTPRequestAsyncCallbacks mCallbacks;

    /**
     * ctx is cast immediately, so a Context that lacks the callback interface fails here with
     * ClassCastException.
     */
    public SmsTask(Context ctx) {
        mContext = ctx;
        try {
            mCallbacks = (OTPRequestAsyncCallbacks) ctx;
        } catch (ClassCastException ex) {
            throw new ClassCastException("Activity must implement OTPRequestAsyncCallbacks.");
        }
    }

    /**
     * A null or empty contact, username or appCode is left out of the body; retry and shouldExist
     * are always sent, under the keys retry and shouldexist.
     */
    public void requestOTP(String username, String contact, boolean retry, boolean shouldExist, String appCode) {
        // With no connection the callback gets false synchronously, before any request is built,
        // and no message is shown.
        if (!ConnectionDetector.getInstance(mContext.getApplicationContext()).isConnectingToInternet()) {
            if (mCallbacks != null) mCallbacks.onRequestOTPCompleted(false);
            return;
        }

        JSONObject jsonParams = new JSONObject();
        try {
            if (contact != null && !contact.isEmpty())
                jsonParams.put("contact", contact);
            if (username != null && !username.isEmpty())
                jsonParams.put("username", username);
            if (appCode != null && !appCode.isEmpty())
                jsonParams.put("appcode", appCode);
            jsonParams.put("retry", retry);
            jsonParams.put("shouldexist", shouldExist);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // This request carries no Authorization header and needs no session manager, unlike the
        // other tasks.
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST,
                URLResolver.getURL(mContext.getApplicationContext())+ "/v2/app/sms/otp",
                jsonParams, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Any successful response counts as success
                mCallbacks.onRequestOTPCompleted(true);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getMessage());

                NetworkResponse resp = error.networkResponse;

                // 502 and 504 are checked first, so a gateway error shows the fixed busy text even
                // when it carries a body.
                if (resp != null && (resp.statusCode == 502 ||
                        resp.statusCode == 504)) {
                    ErrorMsgHelper.displayMessage(mContext, "Server busy or unavailable");
                } else if (resp != null && (resp.data != null)) {
                    String respData = new String(resp.data);
                    String msg = ErrorMsgHelper.trimMessage(respData, "message");

                    if (msg != null) ErrorMsgHelper.displayMessage(mContext, msg);
                } else { // Network error
                    Log.i(TAG, "Network error");
                    Toast.makeText(mContext, "Error: Network error", Toast.LENGTH_LONG).show();
                }

                // false follows every error path, after whatever message was shown.
                mCallbacks.onRequestOTPCompleted(false);

            }
        });
        // 10000 ms, then one retry at 20000 ms; a retried POST can reach the server a second time
        // if the first attempt arrived but its reply timed out.
        req.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));

        // Adding request to request queue
        VolleyHelper.getInstance(mContext.getApplicationContext()).addToRequestQueue(req, TAG);
    }
}
