/*
 * Fetches money-transaction data for the session's user from the backend through the shared Volley
 * queue and passes the resulting JSON arrays to a TransportAccountingCallbacks listener. Four
 * methods each build a GET URL from URLResolver's base: the full transaction list, a weekly or
 * monthly summary, a day-wise detail for a date range, and an earnings dashboard summary. All of
 * them send a bearer token read from the session and share the one TAG on the queue, so they
 * cannot be told apart by tag. Failures of the summary, dashboard and detail calls reach the
 * callbacks as a null array, after any toasts and server messages.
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

public class TransportAccountingTask {

    private UserSessionManager mSession;
    /**
     * Last list from getTransportAccounts; the other methods pass their arrays straight to the
     * callbacks without storing them.
     */
    private JSONArray mTransportAccountJSONArray;
    private Context mContext;
    private TransportAccountingCallbacks mCallbacks;
    public static final String WEEKLY = "WEEKLY";
    public static final String MONTHLY = "MONTHLY";
    /**
     * These are the path segments getSummary accepts; WEEKLY_SUMMARY also switches the API version
     * to /v2.
     */
    public static final String MONTHLY_SUMMARY = "monthlysummary";
    public static final String WEEKLY_SUMMARY  = "weeklysummary";

    public static final String TAG = "TransportAccountingTask";

    /**
     * callbacks is typed as Object and cast here, so an object of the wrong type fails at
     * construction with a clearer message; null casts without error and leaves every result
     * undelivered.
     */
    public TransportAccountingTask(Object callbacks, Context activityContext, UserSessionManager session) {
        this.mTransportAccountJSONArray = null;
        this.mContext = activityContext;
        mSession = session;
        try {
            mCallbacks = (TransportAccountingCallbacks) callbacks;
        } catch (ClassCastException cce) {
            throw new ClassCastException("Activity must implement TransportAccountingCallbacks.");
        }
    }

    /**
     * Requests the whole transaction list from /v1/app/moneytransactions; no retry policy is set,
     * so Volley's default timeout and retry apply.
     */
    public void getTransportAccounts(){
         JsonArrayRequest accountsReq = new JsonArrayRequest(URLResolver.getURL(mContext)+
                "/v1" + "/app/moneytransactions", new Response.Listener<JSONArray>()
        {

            @Override
            public void onResponse(JSONArray response) {
                mTransportAccountJSONArray = response;
                Log.i(TAG, "TransportAccounts received");
                if(mCallbacks!=null){
                    mCallbacks.onTransportAccountsRetrievalCompleted(mTransportAccountJSONArray);
                }


            }
        }, new Response.ErrorListener() {
            // This path only logs and toasts and calls no callback, so a failed list load reaches
            // the user only through the UI messages.
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getMessage());
                Toast.makeText(mContext, "Error: " + error.getMessage(), Toast.LENGTH_LONG).show();

                // With an HTTP reply, the server's "message" field is shown if present; without
                // one, a fixed network-error toast follows the first toast.
                NetworkResponse response = error.networkResponse;
                if(response != null && response.data != null) {
                    String apiResponse = new String(response.data);
                    String message = ErrorMsgHelper.trimMessage(apiResponse, "message");
                    if(message != null)
                        ErrorMsgHelper.displayMessage(mContext, message);
                }else{
                    Log.i(TAG, "Network error");
                    Toast.makeText(mContext , "Error: " + "Network error", Toast.LENGTH_LONG).show();
                }

            }

        })
        {
            // Runs each time Volley sends the request, so a retry picks up the current session
            // token.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<String, String>();
                if (mSession == null) {
                    Log.e(TAG, "mSession is null");
                }
                params.put("Authorization","Bearer "+ mSession.getAuthToken());
                return params;
            }
        };

        // Adding request to request queue
        VolleyHelper.getInstance(mContext).addToRequestQueue(accountsReq, TAG);
    }


    /**
     * summaryType must be non-null, since equalsIgnoreCase is called on it.
     */
    public void getSummary(final String summaryType){
        String url = "/v1";

        // Only the weekly summary, compared case-insensitively, goes to /v2: "WeeklySummary" gives
        // <base>/v2/app/moneytransactions/WeeklySummary, while "monthlysummary" or any other value
        // gives a /v1 URL with that segment passed as is.
        if(summaryType.equalsIgnoreCase(WEEKLY_SUMMARY))
            url = "/v2";

        JsonArrayRequest accountsReq = new JsonArrayRequest(URLResolver.getURL(mContext)+
                url +"/app/moneytransactions/"+summaryType, new Response.Listener<JSONArray>()
        {

            @Override
            public void onResponse(JSONArray response) {
                Log.i(TAG, "Account summary received");
                if(mCallbacks!=null){
                    // Summary results use the same callback as the full list, so the receiver must
                    // know which request it made.
                    mCallbacks.onTransportAccountsRetrievalCompleted(response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getMessage());
                // The first toast shows a fixed network-error text whatever the error was; a
                // server "message" is shown after it when the body has one.
                Toast.makeText(mContext, "Error: " + "Network error", Toast.LENGTH_LONG).show();

                NetworkResponse response = error.networkResponse;
                if(response != null && response.data != null) {
                    String apiResponse = new String(response.data);
                    String message = ErrorMsgHelper.trimMessage(apiResponse, "message");
                    if(message != null)
                        ErrorMsgHelper.displayMessage(mContext, message);
                }else{
                    Log.i(TAG, "Network error");
                    Toast.makeText(mContext , "Error: " + "Network error", Toast.LENGTH_LONG).show();
                }

                // A null array is the error signal for this callback.
                if(mCallbacks != null)
                    mCallbacks.onTransportAccountsRetrievalCompleted(null);

            }

        })
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<String, String>();
                if (mSession == null) {
                    Log.e(TAG, "mSession is null");
                }
                params.put("Authorization","Bearer "+ mSession.getAuthToken());
                return params;
            }
        };
        // 25 s timeout with one retry; with the default multiplier of 1.0 the retry waits 50 s, so
        // a failure arrives after roughly 75 s at most.
        accountsReq.setRetryPolicy(new DefaultRetryPolicy(
                25000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding request to request queue
        VolleyHelper.getInstance(mContext).addToRequestQueue(accountsReq, TAG);
    }

    /**
     * This API requires start and end dates of week/month for which details are to be fetched.
     * Results are displayed day wise in incurred and paid lists
     * @param fromDate
     * @param toDate
     */

    public void getDetail(long fromDate, long toDate){
        // fromDate and toDate are appended as plain decimal numbers to the /v2 monthlydetail
        // query, e.g. fromDate=1000&toDate=2000, with no check that fromDate comes before toDate.
        JsonArrayRequest accountsReq = new JsonArrayRequest(URLResolver.getURL(mContext)+
                "/v2" +"/app/moneytransactions/monthlydetail?"+
                "fromDate="+fromDate+"&toDate="+toDate, new Response.Listener<JSONArray>()
        {

            @Override
            public void onResponse(JSONArray response) {
                Log.i(TAG, "Account detail received");
                if(mCallbacks!=null){
                    // Detail results have their own callback, separate from the summaries and the
                    // list.
                    mCallbacks.onMonthlyDetailCompleted(response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // No toast of the Volley message here; the user learns of the error only from the
                // server message or the network-error toast.
                VolleyLog.d(TAG, "Error: " + error.getMessage());
                NetworkResponse response = error.networkResponse;
                if(response != null && response.data != null) {
                    String apiResponse = new String(response.data);
                    String message = ErrorMsgHelper.trimMessage(apiResponse, "message");
                    if(message != null)
                        ErrorMsgHelper.displayMessage(mContext, message);
                }else{
                    Log.i(TAG, "Network error");
                    Toast.makeText(mContext , "Error: " + "Network error", Toast.LENGTH_LONG).show();
                }

                if(mCallbacks != null)
                    mCallbacks.onMonthlyDetailCompleted(null); //to indicate an error
            }

        })
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<String, String>();
                if (mSession == null) {
                    Log.e(TAG, "mSession is null");
                }
                params.put("Authorization","Bearer "+ mSession.getAuthToken());
                return params;
            }
        };
        accountsReq.setRetryPolicy(new DefaultRetryPolicy(
                25000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding request to request queue
        VolleyHelper.getInstance(mContext).addToRequestQueue(accountsReq, TAG);
    }

    //summary for Earnings dashboard
    public void getEarningsDashboardSummary(final String summaryType){
        // summaryType becomes the period query value unchecked, e.g. "WEEKLY" gives
        // <base>/v1/app/driver/earningsdashboard?period=WEEKLY.
        JsonArrayRequest accountsReq = new JsonArrayRequest(URLResolver.getURL(mContext)+"/v1"+"/app/driver/earningsdashboard?"+
                "period="+summaryType, new Response.Listener<JSONArray>()
        {

            @Override
            public void onResponse(JSONArray response) {
                Log.i(TAG, "Earnings summary received");
                if(mCallbacks!=null){
                    // Dashboard results also arrive through onTransportAccountsRetrievalCompleted,
                    // the same method used for summaries and the full list.
                    mCallbacks.onTransportAccountsRetrievalCompleted(response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getMessage());
                Toast.makeText(mContext, "Error: " + "Network error", Toast.LENGTH_LONG).show();

                NetworkResponse response = error.networkResponse;
                if(response != null && response.data != null) {
                    String apiResponse = new String(response.data);
                    String message = ErrorMsgHelper.trimMessage(apiResponse, "message");
                    if(message != null)
                        ErrorMsgHelper.displayMessage(mContext, message);
                }else{
                    Log.i(TAG, "Network error");
                    Toast.makeText(mContext , "Error: " + "Network error", Toast.LENGTH_LONG).show();
                }

                // null tells the receiver the dashboard request failed.
                if(mCallbacks != null)
                    mCallbacks.onTransportAccountsRetrievalCompleted(null);

            }

        })
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<String, String>();
                if (mSession == null) {
                    Log.e(TAG, "mSession is null");
                }
                params.put("Authorization","Bearer "+ mSession.getAuthToken());
                return params;
            }
        };
        // Same timing as getSummary: 25 s, then one 50 s retry.
        accountsReq.setRetryPolicy(new DefaultRetryPolicy(
                25000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding request to request queue
        VolleyHelper.getInstance(mContext).addToRequestQueue(accountsReq, TAG);
    }


    /**
     * Callbacks to report result of transport accounts retrieval from server.
     */
    public interface TransportAccountingCallbacks {

        /**
         * Receives the full list, a summary or a dashboard summary; null means a summary or
         * dashboard request failed.
         */
        public void onTransportAccountsRetrievalCompleted(JSONArray transportAccounts);
        /**
         * Receives the getDetail array, or null when that request failed.
         */
        public void onMonthlyDetailCompleted(JSONArray detail);
    }
}
