/*
 * Fetches a driver's payment records page by page and, separately, a payment summary, over
 * authenticated Volley GET requests. Both requests take the same fromDate, toDate and billNo
 * filter and send the session's bearer token in an Authorization header. Both report to the one
 * DrvPaymentCallbacks given at construction, so a caller issuing both tells them apart by callback
 * method. Requests are queued under the tag "DrvPaymentsLoader", which the static cancel method
 * uses to drop pending ones.
 */
package com.solsavan.tedataservices.AsyncTasks;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonArrayRequest;
import com.solsavan.tedataservices.ErrorMsgHelper;
import com.solsavan.tedataservices.URLResolver;
import com.solsavan.tedataservices.VolleyHelper;
import com.solsavan.teutilslib.UserSessionManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class DrvPaymentsLoader {

    public static final String TAG = "DrvPaymentsLoader";
    /**
     * Fixed at construction and shared by both request types. If it is null, results and errors
     * are dropped after the messages are shown.
     */
    private DrvPaymentCallbacks mCallbacks;
    private Context mContext;
    /**
     * Supplies the bearer token to every request built here. It is read each time Volley asks for
     * headers, not when the request is created.
     */
    private UserSessionManager mSession;
    /**
     * Holds only the most recently loaded page, replaced on each successful getDrvPayments.
     */
    private JSONArray mPaymentsJSONArray = null;

    public interface DrvPaymentCallbacks {
        public void onDrvPaymentsLoadCompleted(boolean hasError, JSONArray paymentsJSONArray);
        public void onDrvPaymentSummary(boolean hasError, JSONArray paymentsJSONArray);
    }

    public DrvPaymentsLoader(Context context, UserSessionManager session, DrvPaymentCallbacks callbacks) {
        this.mContext = context;
        this.mSession = session;
        this.mCallbacks = callbacks;
    }

    /**
     * Asks for one page of payments. pageIndex and rowsPerPage go straight into page and limit.
     * For example, (1000, 2000, 7, 2, 20) produces
     * ?page=2&limit=20&fromDate=1000&toDate=2000&billno=7 on the v2 path.
     */
    public void getDrvPayments(long fromDate, long toDate, long billNo, int pageIndex, int rowsPerPage) {
        JsonArrayRequest objectRequest;
        String tag_json_obj = "DrvPaymentsLoader";

        objectRequest = new JsonArrayRequest(URLResolver.getURL(mContext) + "/v2/app/driverpayments?page="+ pageIndex+"&limit="+ rowsPerPage +"&fromDate=" + fromDate + "&toDate=" + toDate + "&billno=" + billNo,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray jsonObject) {
                        // Stored before the callback runs, so the field already holds this page
                        // when the caller is notified.
                        mPaymentsJSONArray = jsonObject;
                        if (mCallbacks != null)
                            mCallbacks.onDrvPaymentsLoadCompleted(false, mPaymentsJSONArray);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getMessage());
                // This generic toast appears on every failure, in addition to any server message
                // shown below.
                Toast.makeText(mContext, "Error:  Network error", Toast.LENGTH_LONG).show();
                NetworkResponse response = error.networkResponse;
                if (response != null && response.data != null) {
                    String res = new String(response.data);
                    String errorMsg = ErrorMsgHelper.trimMessage(res, "message");
                    if (errorMsg != null) {
                        ErrorMsgHelper.displayMessage(mContext, errorMsg);
                    }
                } else {
                    Log.i(TAG, "Network error");
                }
                // (true, null) is the only failure signal the caller receives. The cause goes only
                // to the log and to on-screen messages.
                if (mCallbacks != null)
                    mCallbacks.onDrvPaymentsLoadCompleted(true, null);
            }
        }) {

            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // A new map is built on each call, so a token refreshed in the session is picked
                // up by later sends and retries.
                HashMap<String, String> headers = new HashMap<String, String>();

                if(mSession == null)
                    Log.e(TAG, "mSession is null");
                headers.put("Authorization", "Bearer " + mSession.getAuthToken());

                return headers;
            }

        };

        // Zero retries means one attempt with a 25000 ms timeout per page request.
        objectRequest.setRetryPolicy(new DefaultRetryPolicy(25000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding request to request queue
        VolleyHelper.getInstance(mContext).addToRequestQueue(objectRequest, tag_json_obj);

    }

    /**
     * Requests the summary for the same filters from the v1 endpoint. No paging parameters are
     * sent, and the result is not cached in a field.
     */
    public void getPaymentSummary(long fromDate, long toDate, long billNo) {
        JsonArrayRequest objectRequest;
        String tag_json_obj = "DrvPaymentsLoader";

        objectRequest = new JsonArrayRequest(URLResolver.getURL(mContext) + "/v1/app/driverpaymentsummary?fromDate=" + fromDate + "&toDate=" + toDate + "&billno=" + billNo,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray jsonObject) {
                        // The summary goes to onDrvPaymentSummary, so payments and summary results
                        // stay on separate callback methods even though they share one callbacks
                        // object.
                        if (mCallbacks != null)
                            mCallbacks.onDrvPaymentSummary(false, jsonObject);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getNetworkTimeMs());
                error.printStackTrace();
                NetworkResponse response = error.networkResponse;
                if (response != null && response.data != null) {
                    String res = new String(response.data);
                    String errorMsg = ErrorMsgHelper.trimMessage(res, "message");
                    if (errorMsg != null) {
                        ErrorMsgHelper.displayMessage(mContext, errorMsg);
                    }
                } else {
                    Log.i(TAG, "Network error");
                }
                if (mCallbacks != null)
                    mCallbacks.onDrvPaymentSummary(true, null);
            }
        }) {

            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                // Same bearer header as the payments request, taken from the same session object.
                headers.put("Authorization", "Bearer " + mSession.getAuthToken());

                return headers;
            }

        };

        // Volley's default single retry gives attempts with timeouts of 25000 ms and then 50000
        // ms.
        objectRequest.setRetryPolicy(new DefaultRetryPolicy(25000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding request to request queue
        VolleyHelper.getInstance(mContext).addToRequestQueue(objectRequest, tag_json_obj);

    }

    /**
     * Cancels by the tag "DrvPaymentsLoader", which both request types are queued with, so pending
     * page loads and summaries are cancelled together.
     */
    public static void cancelPendingDrvPaymentsReq(Context context) {
        VolleyHelper.getInstance(context).cancelPendingRequests("DrvPaymentsLoader");
    }

}
