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
import com.solsavan.teutilslib.UserSessionManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A helper class to retrieve data from the server asynchronously for Activities that
 * implements {@link InvoiceLoader.InvoiceLoaderCallbacks} interface.
 * It has internal calls to:
 * - get all unpaid invoices
 * - get the outstanding invoice summary
 * - request an invoice email
 *
 * It uses the non-blocking, Volley.
 */

public class InvoiceLoader {
    /**
     * These tags group queued requests so that each kind can be cancelled on its own. The three
     * derived values (for example "InvoiceLoaderUnpaid") must stay distinct, or one cancel would
     * also drop the other kinds.
     */
    public final static String TAG = "InvoiceLoader";
    public final static String TAG_UNPAID = TAG + "Unpaid";
    public final static String TAG_OS = TAG + "OS";
    public final static String TAG_EMAIL = TAG + "Eml";

    /**
     * Reference to the application Context
     */
    private Context mContext;

    /**
     * Reference to the Session to get authToken
     */
    private UserSessionManager mSession;

    /**
     * Internal JSONArray reference used to store the last received invoice data
     */
    private JSONArray mInvoiceJSONArray = null;

    /**
     * External callback method will be used to return the invoice data back to the calling
     * Activity
     */
    private InvoiceLoaderCallbacks mCallbacks;

    /**
     * To receive the results of this InvoiceLoader, the calling Activity must implement
     * this interface
     */
    public interface InvoiceLoaderCallbacks {
        /**
         * All three calls report through this one method. hasError false carries the server array,
         * and hasError true always carries null. The email call wraps its single object in a
         * one-element array, so the arguments alone do not show which call produced the result.
         */
        void onInvoicesLoadCompleted(boolean hasError, JSONArray invoiceJSONArray);
    }

    /**
     * Constructor
     *
     * @param context - application context
     * @param session - Session reference for authTokens
     * @param callbacks - Callbacks to inform calling Activity of completeness of task
     */
    public InvoiceLoader (Context context, UserSessionManager session, InvoiceLoaderCallbacks callbacks) {
        this.mContext   = context;
        this.mSession   = session;
        this.mCallbacks = callbacks;
    }

    /**
     * Get unpaid invoice list from the server
     *
     * @param page - for paging
     * @param limit - for paging
     * @param lite - get a small subset of the information
     */
    public void getUnpaidInvoices(int page, int limit, boolean lite) {
        // For example, page 2 and limit 20 give ".../v1/app/invoices/unpaid?page=2&limit=20".
        String mURL = URLResolver.getURL(mContext) + "/v1/app/invoices/unpaid?page=" + page + "&limit=" + limit;

        // lite replaces the whole URL, so page and limit are ignored when it is true.
        if (lite) {
            // lite version of unpaid invoice query
            mURL = URLResolver.getURL(mContext) + "/v1/app/invoices/unpaid?lite=1";
        }

        JsonArrayRequest mRequest = new JsonArrayRequest
            (mURL,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        // Holds only the latest array. getOutstandingSummary writes the same
                        // field, so whichever response arrives last overwrites it.
                        mInvoiceJSONArray = response;
                        Log.i(TAG, "Unpaid invoices received");

                        // return invoice JSONArray back to the activity so that
                        // it can process and display back the result to user
                        if (mCallbacks != null) {
                            mCallbacks.onInvoicesLoadCompleted(false, mInvoiceJSONArray);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        VolleyLog.d(TAG, "Error: " + error.getMessage());
                        // This toast is shown for every error before any server message, so the
                        // user may see two messages for one failure.
                        Toast.makeText(mContext, "Error: " + error.getMessage(),
                                Toast.LENGTH_LONG).show();
                        NetworkResponse errResp = error.networkResponse;

                        if (errResp != null && errResp.data != null) {
                            // The body is decoded with the platform default charset.
                            String jsonString = new String(errResp.data);
                            // The server text is shown only when the helper returns a non-null
                            // message.
                            String message = ErrorMsgHelper.trimMessage(jsonString, "message");

                            if (message != null) {
                                ErrorMsgHelper.displayMessage(mContext, message);
                            }
                        } else {
                            Log.i(TAG, "Network error");
                        }

                        // The callback runs on every error path, with or without a response body,
                        // so the caller always gets exactly one result per delivered request.
                        if (mCallbacks != null) {
                            mCallbacks.onInvoicesLoadCompleted(true,
                                null);
                        }
                    }
                }
            ){
            /**
             * Passing some request headers
             *
             * @return Map<String, String>
             * @throws AuthFailureError
             */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();

                if (mSession == null) {
                    Log.e(TAG, "mSession is null");
                }
                // Volley asks for headers when it sends the request, so the token is read from the
                // session at send time rather than at construction.
                headers.put("Authorization", "Bearer " + mSession.getAuthToken());
                return headers;
            }
        };

        // 25 second timeout with zero retries: one failed attempt reports an error straight away.
        // The backoff multiplier has no effect without retries.
        mRequest.setRetryPolicy(new DefaultRetryPolicy(25000,
            0,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding request to request queue
        VolleyHelper.getInstance(mContext).
                addToRequestQueue(mRequest, TAG_UNPAID);
    }

    /**
     * getOutstandingSummary
     *
     * This method retrieves the outstanding invoice summary.
     */
    public void getOutstandingSummary() {

        String mURL = URLResolver.getURL(mContext) + "/v1/app/invoices/outstandingsummary";

        JsonArrayRequest mRequest = new JsonArrayRequest
            (mURL,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        // This shares the field with getUnpaidInvoices, so the stored array is
                        // whichever of the two responses came last.
                        mInvoiceJSONArray = response;
                        Log.i(TAG, "Outstanding received");

                        // return invoice JSONArray back to the activity so that
                        // it can process and display back the result to user
                        if (mCallbacks != null) {
                            mCallbacks.onInvoicesLoadCompleted(false, mInvoiceJSONArray);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        VolleyLog.d(TAG, "Error: " + error.getMessage());
                        Toast.makeText(mContext, "Error: " + error.getMessage(),
                                Toast.LENGTH_LONG).show();
                        NetworkResponse errResp = error.networkResponse;

                        if (errResp != null && errResp.data != null) {
                            String jsonString = new String(errResp.data);
                            String message = ErrorMsgHelper.trimMessage(jsonString, "message");

                            if (message != null) {
                                ErrorMsgHelper.displayMessage(mContext, message);
                            }
                        } else {
                            Log.i(TAG, "Network error");
                        }

                        if (mCallbacks != null) {
                            mCallbacks.onInvoicesLoadCompleted(
                                    true,
                                        null);
                        }
                    }
                }
            ){
            /**
             * Passing some request headers
             *
             * @return Map<String, String>
             * @throws AuthFailureError
             */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();

                if (mSession == null) {
                    Log.e(TAG, "mSession is null");
                }
                headers.put("Authorization", "Bearer " + mSession.getAuthToken());
                return headers;
            }
        };

        mRequest.setRetryPolicy(new DefaultRetryPolicy(25000,
            0,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding request to request queue
        VolleyHelper.getInstance(mContext).
                addToRequestQueue(mRequest, TAG_OS);
    }

    /**
     * This method asks the server to send the email for the given invoice
     *
     * @param invoiceId - id of the invoice that we are interested in sending out
     */
    public void sendInvoiceEmail(String invoiceId) {
        // invoiceId goes into the path as given, for example "42" gives
        // ".../v1/app/invoices/42/email". This request uses Volley's default retry count rather
        // than zero, so a timed-out GET can be sent again.
        String URL = URLResolver.getURL(mContext) + "/v1/app/invoices/" + invoiceId + "/email";

        JsonObjectRequest mRequest = new JsonObjectRequest(Request.Method.GET, URL, null,
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // return invoice JSONArray back to the activity so that
                    // it can process and display back the result to user
                    if (mCallbacks != null) {
                        // The single object is wrapped in a new array to fit the shared callback.
                        // mInvoiceJSONArray is left unchanged here.
                        JSONArray array = new JSONArray();
                        array.put(response);
                        mCallbacks.onInvoicesLoadCompleted(false, array);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    VolleyLog.d(TAG, "Error: " + error.getMessage());
                    Toast.makeText(mContext, "Error: " + error.getMessage(),
                            Toast.LENGTH_LONG).show();
                    NetworkResponse errResp = error.networkResponse;

                    if (errResp != null && errResp.data != null) {
                        String jsonString = new String(errResp.data);
                        String message = ErrorMsgHelper.trimMessage(jsonString, "message");

                        if (message != null) {
                            ErrorMsgHelper.displayMessage(mContext, message);
                        }
                    } else {
                        Log.i(TAG, "Network error");
                    }

                    // return <null> back to the activity so that
                    // it can process and display back the result to user
                    if (mCallbacks != null) {
                        mCallbacks.onInvoicesLoadCompleted(true, null);
                    }
                }
            }
        ) {
            /**
             * Passing some request headers
             *
             * @return Map<String, String>
             * @throws AuthFailureError
             */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();

                headers.put("Authorization", "Bearer " + mSession.getAuthToken());
                return headers;
            }
        };

        // Setting up our retry policy for this particular request
        mRequest.setRetryPolicy(new DefaultRetryPolicy(25000,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding request to request queue
        VolleyHelper.getInstance(mContext).
                addToRequestQueue(mRequest, TAG_EMAIL);
    }

    /**
     * The following methods are used to cancel any pending Volley requests while the
     * task is being processed to avoid unwanted handling.
     *
     * @param context - Activity's context
     */
    public static void cancelPendingUnpaidReq(Context context) {
        // Cancels only requests queued under this tag. Volley delivers neither listener for a
        // cancelled request, so no callback follows a cancel.
        VolleyHelper.getInstance(context).cancelPendingRequests(TAG_UNPAID);
    }

    public static void cancelPendingGetOutstandingReq(Context context) {
        VolleyHelper.getInstance(context).cancelPendingRequests(TAG_OS);
    }

    public static void cancelPendingEmailReq(Context context) {
        VolleyHelper.getInstance(context).cancelPendingRequests(TAG_EMAIL);
    }
}
