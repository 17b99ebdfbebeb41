/*
 * Fetches paged incentive records and a summary object for a date range from the backend. Both are
 * Bearer-authenticated GETs queued through VolleyHelper under one tag. The callback object given
 * to the constructor receives every result, with a boolean error flag and either the JSON payload
 * or null. getIncentives makes a single 25-second attempt, while getIncentiveSummary allows one
 * retry. The static cancel method covers both kinds of pending request because they share TAG.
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
import com.android.volley.RetryPolicy;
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

public class IncentivesLoader {

    /**
     * Queue tag for both requests, so cancelPendingIncentivesReq reaches either kind.
     */
    public static final String TAG = "IncentivesLoader";
    private Context mContext;

    // Keep reference to user session
    private UserSessionManager mSession;

    // Reference to list of incentives
    private JSONArray mCashbackJSONArray = null;

    // Callback
    private IncentiveCallbacks mCallbacks;

    /**
     * The callbacks are fixed for the loader's lifetime, so every request made through this
     * instance reports to the same object.
     */
    public IncentivesLoader(Context context, UserSessionManager sessionManager, IncentiveCallbacks callbacks){
        mContext = context;
        mSession = sessionManager;
        mCallbacks = callbacks;
    }

    /**
     * Builds the query from the four arguments as given; for example, pageNum 2, pageSize 20,
     * fromDate 100 and toDate 200 give ?page=2&limit=20&fromDate=100&toDate=200. No range or page
     * checks are made here.
     */
    public void getIncentives(long fromDate, long toDate, int pageNum, int pageSize){
        String url = URLResolver.getURL(mContext) + "/v1/app/driverincentives?page=" + pageNum + "&limit=" + pageSize
                + "&fromDate=" + fromDate + "&toDate=" + toDate;
        JsonArrayRequest incentivesReq = new JsonArrayRequest(url,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        // The latest page replaces any earlier one, and pages are not merged.
                        mCashbackJSONArray = response;
                        Log.i(TAG, "incentives received");
                        // Notify back
                        if(mCallbacks != null){
                            mCallbacks.onIncentivesLoadCompleted(false, mCashbackJSONArray);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getMessage());
                // A generic network-error Toast appears on every failure, before and in addition
                // to any message taken from the server body.
                Toast.makeText(mContext, "Error:  "+ "Network error", Toast.LENGTH_LONG).show();
                NetworkResponse resp = error.networkResponse;
                if (resp != null && resp.data != null) {
                    String respStr = new String(error.networkResponse.data);
                    String displayMsg = ErrorMsgHelper.trimMessage(respStr, "message");
                    if (displayMsg != null) {
                        ErrorMsgHelper.displayMessage(mContext, displayMsg);
                    }

                } else {
                    Log.i(TAG, "Network error");
                }

                // Notify back
                if(mCallbacks != null){
                    // Failure is signalled by the flag rather than a message, and the array is
                    // always null here.
                    mCallbacks.onIncentivesLoadCompleted(true, null);
                }
            }
        }) {
            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                if(null == mSession){
                    Log.e(TAG, "mSession is null");
                }
                headers.put("Authorization", "Bearer " + mSession.getAuthToken());
                return headers;
            }

        };
        // Set up the timeout for 25 seconds, no retries
        int socketTimeout = 25000;
        // Zero retries means one attempt, dropped after 25000 ms, before the error callback fires.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        incentivesReq.setRetryPolicy(policy);
        // Adding request to request queue
        VolleyHelper.getInstance(mContext).addToRequestQueue(incentivesReq, TAG);
    }

    /**
     * Uses the same date range as the records call, with no paging. The reply is a single JSON
     * object passed to the callback unchanged.
     */
    public void getIncentiveSummary(long fromDate, long toDate){
        String url = URLResolver.getURL(mContext) + "/v1/app/driverincentivesummary?fromDate="+fromDate + "&toDate="+toDate;
        JsonObjectRequest summaryReq = new JsonObjectRequest(Request.Method.GET,
                url,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                       if(mCallbacks != null){
                           mCallbacks.onIncentiveSummary(false, response);
                       }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getNetworkTimeMs());
                error.printStackTrace();

                NetworkResponse resp = error.networkResponse;
                if (resp != null && resp.data != null) {
                    String respStr = new String(error.networkResponse.data);
                    String displayMsg = ErrorMsgHelper.trimMessage(respStr, "message");
                    if (displayMsg != null) {
                        ErrorMsgHelper.displayMessage(mContext, displayMsg);
                    }

                } else {
                    Log.i(TAG, "Network error");
                }
                if(mCallbacks != null){
                    mCallbacks.onIncentiveSummary(true, null);
                }
            }
        }) {
            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", "Bearer " + mSession.getAuthToken());
                return headers;
            }

        };
        // Set up the timeout for 25 seconds
        int socketTimeout = 25000;
        // Allows one retry. With Volley's default backoff multiplier of 1, the first attempt waits
        // 25000 ms and the retry waits 25000 + 25000 × 1 = 50000 ms, so a slow summary can take
        // about 75 seconds before onIncentiveSummary reports an error.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                1, // retry once
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        summaryReq.setRetryPolicy(policy);

        // Adding request to request queue
        VolleyHelper.getInstance(mContext).addToRequestQueue(summaryReq, TAG);
    }

    /**
     * Static so it can be called without a loader instance; it needs only a context to reach the
     * queue holder.
     */
    public static void cancelPendingIncentivesReq(Context context){
        VolleyHelper.getInstance(context).cancelPendingRequests(TAG);
    }
    /**
     * isError is true only from the error listeners, which pass a null payload. On success it is
     * false and the payload is the server's reply.
     */
    public interface IncentiveCallbacks{
        void onIncentivesLoadCompleted(boolean isError, JSONArray jsonArray);
        void onIncentiveSummary(boolean isError, JSONObject jsonObject);
    }
}
