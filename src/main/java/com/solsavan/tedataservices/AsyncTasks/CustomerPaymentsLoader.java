/*
 * Builds authenticated Volley requests for customer payments and reports each outcome through
 * listener interfaces. Each public request method builds a URL from URLResolver.getURL, adds a
 * Bearer token from the shared UserSessionManager in getHeaders, sets a 25 second timeout with no
 * retries, and queues the request through VolleyHelper under TAG. Successful responses go straight
 * to the matching callback. On failure, the code passes the error to ErrorMsgHelper, shows any
 * "message" value from the response body, and then reports failure; refunds skip the toast that
 * the other two requests show. Listing payments uses the callbacks given to the constructor, while
 * the summary and refund calls take their callback per call.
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
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.solsavan.tedataservices.ErrorMsgHelper;
import com.solsavan.tedataservices.URLResolver;
import com.solsavan.tedataservices.VolleyHelper;
import com.solsavan.teutilslib.TELogger;
import com.solsavan.teutilslib.UserSessionManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Web requests for customer payments, excess payments and refunds
 */
public class CustomerPaymentsLoader {
    /**
     * Serves as the log tag and as the Volley request tag, so cancelPendingCustPaymentsReq can
     * cancel every request this class queues at once.
     */
    public static final String TAG = "CustPaymentsLdr";
    /**
     * Holds the last successful response of getCustomerPayments; each success overwrites it and a
     * failure leaves it unchanged.
     */
    private JSONArray mInvoiceJSONArray = null;
    private Context mContext;
    /**
     * Session whose auth token each request's getHeaders reads, so it has to be set before any
     * request is sent.
     */
    private UserSessionManager mSession;
    /**
     * Listener for getCustomerPayments only; with the two-argument constructor it stays null, and
     * payment results then only update mInvoiceJSONArray.
     */
    private CustomerPaymentsCallbacks mCallbacks;
    
    /**
     * Interface to handle callbacks from getCustomerPayments
     */
    public interface CustomerPaymentsCallbacks {
        /**
         * Invoked when the web request is completed.
         * @param error - true if the web request failed
         * @param jsonResp - received payments, null on error
         */
        public void onPaymentsLoadCompleted(boolean error, JSONArray jsonResp);
    }
  
    
    /**
     * Interface to handle callbacks from getExcessPaymentsSummary
     */
    public interface WalletCallbacks {
        /**
         * Invoked when the web request is completed.
         * @param error - true if the web request failed
         * @param titleJsonObj - received summary, null on error
         */
        public void onWalletGetCompleted(boolean error, JSONArray titleJsonObj);
    }

    
    /**
     * Interface to handle callbacks from create refund request
     */
    public interface CustomerPaymentRefundCallbacks {
        /**
         * Invoked when the web request is completed.
         * @param error - error message, null on success
         * @param message - server message, null on error
         */
        public void onRefundCompleted(String error, String message);
    }
    
    /**
     * Create the associated CustomerPaymentsLoader
     * @param c - associated Activity mContext
     * @param sm - session used for the auth token
     */
    public CustomerPaymentsLoader(Context c, UserSessionManager sm) {
        // Leaves mCallbacks null, so this form suits callers that only use
        // getExcessPaymentsSummary or createRefund, which take their callback as an argument.
        mContext = c;
        mSession = sm;
    }
    
    
    /**
     * Create the associated CustomerPaymentsLoader
     * @param c - associated Activity mContext
     * @param sm - session used for the auth token
     * @param cb - callbacks for getCustomerPayments
     */
    public CustomerPaymentsLoader(Context c, UserSessionManager sm, CustomerPaymentsCallbacks cb) {
        mContext = c;
        mSession = sm;
        mCallbacks = cb;
    }


    /**
     * Get a list of customer payments
     */
    public void getCustomerPayments(int pageNo, int limit, boolean unused) {
        // The query carries page and limit unchanged; with unused set, "&unused=1" is added, e.g.
        // pageNo 2, limit 20 and unused true give
        // "/v1/app/accounts/customerpayments?page=2&limit=20&unused=1" after the base URL.
        String url = URLResolver.getURL(mContext) + "/v1/app/accounts/customerpayments?page=" + pageNo + "&limit=" + limit;
        if(unused){
            url = URLResolver.getURL(mContext) + "/v1/app/accounts/customerpayments?page=" + pageNo + "&limit=" + limit + "&unused=1";
        }
        JsonArrayRequest jsonObjectRequest = new JsonArrayRequest
                (url,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray jsonResp) {
                        // Caches the response before notifying, so the field already holds the new
                        // page when onPaymentsLoadCompleted runs.
                        mInvoiceJSONArray  = jsonResp;
                        if (mCallbacks != null) {
                            mCallbacks.onPaymentsLoadCompleted(false, mInvoiceJSONArray);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        VolleyLog.d(TAG, "Error: " + error.getMessage());
                        // The toast text is fixed, so the user sees a generic network error even
                        // when the server sent a detailed message; that message is shown
                        // separately below.
                        Toast.makeText(mContext, "Error:  Network error" ,
                                Toast.LENGTH_LONG)
                                .show();

                        NetworkResponse netResp = error.networkResponse;
                        // ErrorMsgHelper receives every failure first, whether or not a response
                        // body is present; its return value is not used here.
                        ErrorMsgHelper.handleAndReturnError(error, mContext);
                        // A body exists only when the server answered; Volley timeouts and
                        // connection failures leave networkResponse null and take the else branch.
                        if (netResp != null && netResp.data != null ) {
                            // Decodes the body with the platform default charset, then hands it to
                            // trimMessage with the key "message"; only a non-null result is
                            // displayed.
                            String errMessage = new String(netResp.data);
                            errMessage = ErrorMsgHelper.trimMessage(errMessage, "message");
                            if (errMessage != null) {
                                ErrorMsgHelper.displayMessage(mContext, errMessage);
                            }
                            // The response might contain some important error info. Check here
                        }
                        else {
                            Log.i(TAG, "Network error");
                        }
                        // Failure is reported after the toast and messages, with a null array, so
                        // callers should check the error flag before reading the payload.
                        if (mCallbacks != null) {
                            mCallbacks.onPaymentsLoadCompleted(true, null);
                        }
                    }
                }
                ) {

            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Volley calls this when it sends the request, so the token is read from the
                // session at send time rather than when the request is built.
                HashMap<String, String> headers = new HashMap<String, String>();
                if (mSession == null) {
                    Log.e(TAG, "mSession is null");
                }
                headers.put("Authorization", "Bearer " + mSession.getAuthToken());
                return headers;
            }  
        };

        // Adding request to request queue
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                25000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Queued under TAG after the retry policy is set; the policy gives a 25000 ms timeout and
        // zero retries, so a slow server gets one attempt and then the error listener runs.
        VolleyHelper.getInstance(mContext).addToRequestQueue(jsonObjectRequest, TAG);
    }

    /**
     * Get excess payments summary
     */
    public void getExcessPaymentsSummary(final WalletCallbacks callback) {

        // Uses a fixed endpoint with no query parameters; unlike getCustomerPayments, this method
        // reports to its callback argument, not to mCallbacks.
        String url = URLResolver.getURL(mContext) + "/v1/app/accounts/customerpayments/excesspayment";

        JsonArrayRequest jsonObjectRequest = new JsonArrayRequest
                (url,
                        new Response.Listener<JSONArray>() {
                            @Override
                            public void onResponse(JSONArray jsonResp) {
                                Log.i(TAG, "Excess payments summary received");
                                if (callback != null) {
                                    callback.onWalletGetCompleted(false, jsonResp);
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        VolleyLog.d(TAG, "Error: " + error.getMessage());
                        // Here the toast shows Volley's own error message rather than the fixed
                        // text used for payments.
                        Toast.makeText(mContext, "Error: " + error.getMessage(),
                                Toast.LENGTH_LONG)
                                .show();

                        NetworkResponse netResp = error.networkResponse;
                        ErrorMsgHelper.handleAndReturnError(error, mContext);
                        if (netResp != null && netResp.data != null ) {
                            String errMessage = new String(netResp.data);
                            errMessage = ErrorMsgHelper.trimMessage(errMessage, "message");
                            if (errMessage != null) {
                                ErrorMsgHelper.displayMessage(mContext, errMessage);
                            }
                            // The response might contain some important error info. Check here
                        }
                        else {
                            Log.i(TAG, "Network error");
                        }
                        // A null callback is allowed; the request then runs only for its toasts
                        // and displayed messages.
                        if (callback != null) {
                            callback.onWalletGetCompleted(true, null);
                        }
                    }
                }
                ) {
            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                if (mSession == null) {
                    Log.e(TAG, "mSession is null");
                }
                headers.put("Authorization", "Bearer " + mSession.getAuthToken());
                return headers;
            }
        };

        // Adding request to request queue
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                25000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VolleyHelper.getInstance(mContext).addToRequestQueue(jsonObjectRequest, TAG);
    }


    /**
     * Requests a refund for payment id by POSTing an empty JSON object to
     * "/v1/app/accounts/customerpayments/{id}/refund", with id added as given, e.g. "42" yields
     * ".../customerpayments/42/refund". On success the callback gets a null error and the server's
     * message; on failure it gets an error string and a null message.
     */
    public void createRefund(String id, final CustomerPaymentRefundCallbacks callback) {

        JSONObject body = new JSONObject();
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                URLResolver.getURL(mContext) + "/v1/app/accounts/customerpayments/" + id + "/refund",
                body,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonResp) {
                        // Defaults to an empty string, so a success response without a "message"
                        // key still reports success, with "" rather than null.
                        String msg = "";
                        try {
                            if(jsonResp.has("message")) {
                                msg = jsonResp.getString("message");
                            }
                        } catch (JSONException ex) {
                            // A JSONException is logged and msg keeps its default, so a parsing
                            // problem never turns a success into a failure.
                            TELogger.log(Log.ERROR, TAG, ex.getMessage());
                        }

                        if (callback != null) {
                            callback.onRefundCompleted(null, msg);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getMessage());
                // Unlike the other two requests, this one shows no toast; the failure is logged
                // through TELogger instead.
                TELogger.log(Log.ERROR, TAG, " Unable to create refund");
                // Starts empty, so a failure with no response body still reports a non-null error:
                // the empty string.
                String errMessage="";

                NetworkResponse netResp = error.networkResponse;
                ErrorMsgHelper.handleAndReturnError(error, mContext);
                if (netResp != null && netResp.data != null ) {
                    errMessage = new String(netResp.data);
                    errMessage = ErrorMsgHelper.trimMessage(errMessage, "message");
                    if (errMessage != null) {
                        ErrorMsgHelper.displayMessage(mContext, errMessage);
                    } else {
                        // Keeps the error argument non-null when trimMessage returns nothing, so a
                        // non-null error still means failure.
                        errMessage = "";
                    }
                    // The response might contain some important error info. Check here
                }
                else {
                    Log.i(TAG, "Network error");
                }
                if (callback != null) {
                    callback.onRefundCompleted(errMessage, null);
                }
            }
        }
        ) {
            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                if (mSession == null) {
                    Log.e(TAG, "mSession is null");
                }
                headers.put("Authorization", "Bearer " + mSession.getAuthToken());
                return headers;
            }
        };

        // Adding request to request queue
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                25000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VolleyHelper.getInstance(mContext).addToRequestQueue(jsonObjectRequest, TAG);

    }

    /**
     * Static, so it can be called without an instance; it cancels by TAG, which every request
     * built here uses, so pending requests queued by any instance of this class are affected.
     */
    public static void cancelPendingCustPaymentsReq(final Context context) {
        // Cancel any pending request
        VolleyHelper.getInstance(context).cancelPendingRequests(TAG);
    }
}
