/*
 * Fetches driver deductions for a date range page by page, plus a separate deduction summary for a
 * range, and reports both through the single DeductionCallbacks listener given to the constructor.
 * Each request adds a Bearer token from the session in getHeaders, has a 25 second timeout, and is
 * queued through VolleyHelper under TAG, so cancelPendingDeductionsReq can drop pending ones. The
 * list request allows no retries and shows a toast on failure; the summary request uses Volley's
 * default retry count and only logs. On failure, both show any "message" value from the response
 * body and then report the error with a null payload.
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
import com.solsavan.teutilslib.UserSessionManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Web requests for getting driver deductions and their summary
 */
public class DeductionsLoader {
    /**
     * Request tag shared by both kinds of request, so cancelling by it stops pending list and
     * summary requests alike.
     */
    public static final String TAG = "DeductionsLoader";
    /**
     * Last successful deductions page; it is written before onDeductionsLoadCompleted is called
     * and left untouched on errors.
     */
    private JSONArray mDedsJSONArray = null;
    private Context mContext;
    private UserSessionManager mSession;
    /**
     * Single listener for both requests; it may be null, in which case responses are received but
     * no one is notified.
     */
    private DeductionCallbacks mCallbacks;
    
    /**
     * Interface to handle callbacks from getDeductions and getDeductionSummary
     */
    public interface DeductionCallbacks {
        /**
         * Invoked when the web request is completed.
         * @param error - true if the web request failed
         * @param jsonResp - received deductions, null on error
         */
        public void onDeductionsLoadCompleted(boolean error, JSONArray jsonResp);
        /**
         * Receives the summary object on success, or error true and null on failure.
         */
        public void onDeductionSummary(boolean error, JSONObject jsonSummary);
    }
  
    
    /**
     * Create the associated DeductionsLoader
     * @param c - associated Activity mContext
     * @param sm - session used for the auth token
     * @param cb - callbacks for the web requests
     */
    public DeductionsLoader(Context c, UserSessionManager sm, DeductionCallbacks cb) {
        mContext = c;
        mSession = sm;
        mCallbacks = cb;
    }
    
    
    /**
     * Get a list of deductions for specific date range
     */
    public void getDeductions(long dateFrom, long dateTo, int pageNo, int limit) {

        // The query uses the raw long values of dateFrom and dateTo, e.g. pageNo 1, limit 50,
        // dateFrom 100 and dateTo 200 give "?page=1&limit=50&fromDate=100&toDate=200" after the
        // path.
        JsonArrayRequest jsonObjectRequest = new JsonArrayRequest
                (URLResolver.getURL(mContext) + "/v1/app/driverdeductions?page=" + pageNo + "&limit=" + limit
                        + "&fromDate=" + dateFrom + "&toDate=" + dateTo,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray jsonResp) {
                        mDedsJSONArray  = jsonResp;
                        Log.i(TAG, "deductions received");
                        if (mCallbacks != null) {
                            mCallbacks.onDeductionsLoadCompleted(false, mDedsJSONArray);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        VolleyLog.d(TAG, "Error: " + error.getMessage());
                        Toast.makeText(mContext, "Error:  Network error" ,
                                Toast.LENGTH_LONG)
                                .show();

                        NetworkResponse netResp = error.networkResponse;
                        // Only a server reply carries a body; timeouts and no-connection errors
                        // fall to the else branch and are just logged.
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
                        if (mCallbacks != null) {
                            mCallbacks.onDeductionsLoadCompleted(true, null);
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
     * Fetches one summary object for the range with a GET and no body; the query
     * "?fromDate=…&toDate=…" is built from the raw longs, and the result goes to
     * onDeductionSummary rather than onDeductionsLoadCompleted.
     */
    public void getDeductionSummary(long dateFrom, long dateTo) {
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
                (Request.Method.GET, URLResolver.getURL(mContext) + "/v1/app/driverdeductionsummary" +
                        "?fromDate=" + dateFrom + "&toDate=" + dateTo, null,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject jsonResp) {
                                if (mCallbacks != null) {
                                    mCallbacks.onDeductionSummary(false, jsonResp);
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Logs the network time in milliseconds instead of the message, then
                        // prints the stack trace; summary failures show no toast.
                        VolleyLog.d(TAG, "Error: " + error.getNetworkTimeMs());  
                        error.printStackTrace();
                        NetworkResponse netResp = error.networkResponse;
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
                        if (mCallbacks != null) {
                            mCallbacks.onDeductionSummary(true, null);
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
                    // The token is read from the session when Volley sends the request, not when
                    // the request is built.
                    headers.put("Authorization", "Bearer " + mSession.getAuthToken());
                    return headers;
                }
        };

        // Adding request to request queue     
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(   
                25000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Unlike getDeductions, this request keeps DEFAULT_MAX_RETRIES, so a timed-out summary can
        // be sent again before the error listener runs; each attempt waits up to 25000 ms scaled
        // by the backoff multiplier.
        VolleyHelper.getInstance(mContext).addToRequestQueue(jsonObjectRequest, TAG);
    }


    /**
     * Cancels every request still queued under TAG, covering both deductions and summary requests
     * from any instance; Volley delivers no callbacks for cancelled requests.
     */
    public static void cancelPendingDeductionsReq(final Context context) {
        // Cancel any pending request    
        VolleyHelper.getInstance(context).cancelPendingRequests(TAG);
    }
}
