/*
 * Loads a paged list of cashbacks, plus a separate outstanding-cashback summary, as JSON arrays
 * through authenticated GETs. getCashbacks reports to the callbacks object given to the
 * constructor. getCashbackSummary reports to the callback passed into it. Both requests share TAG,
 * make a single 25 second attempt and surface errors through a Toast and ErrorMsgHelper.
 */
package com.solsavan.tedataservices.AsyncTasks;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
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

public class CashbackLoader {
    public static final String TAG = "CashbackLoader";
    private Context mContext;
    /**
     * This holds the array from the most recent successful getCashbacks. A failure leaves the
     * previous value in place.
     */
    private JSONArray mCashbackJSONArray = null;

    private UserSessionManager mSession;
    private CashbackCallbacks mCallbacks;

    public interface CashbackCallbacks {
        void onCashbacksLoadCompleted(boolean error, JSONArray cashback);
    }

    public interface CashbackSummaryCallbacks {
        void onCashbacksSummaryLoadCompleted(boolean error, JSONArray cashback);
    }

    /**
     * mCallbacks stays null with this constructor, so getCashbacks still runs but reports to no
     * one. getCashbackSummary works with either constructor because it takes its callback as an
     * argument.
     */
    public CashbackLoader(Context context, UserSessionManager session) {
        mContext = context;
        mSession = session;
    }

    public CashbackLoader(Context context, UserSessionManager session, CashbackCallbacks callbacks) {
        mContext = context;
        mSession = session;
        mCallbacks = callbacks;
    }

    /**
     * pageSize fills the page parameter and itemsCount fills limit. For example, getCashbacks(2,
     * 20) requests /v1/app/easycash?page=2&limit=20 on the URLResolver base.
     */
    public void getCashbacks(int pageSize,int itemsCount) {
        String URL = URLResolver.getURL(mContext) +
                "/v1/app/easycash?page=" + pageSize + "&limit=" + itemsCount;

        JsonArrayRequest jsonRequest = new JsonArrayRequest(
                URL,new Response.Listener<JSONArray>() {

            public void onResponse(JSONArray responseArray) {

                mCashbackJSONArray = responseArray;
                Log.i(TAG, "Cashbacks received");
                if (mCallbacks != null)
                    mCallbacks.onCashbacksLoadCompleted(false, mCashbackJSONArray);
            }
        }, new Response.ErrorListener() {

            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getMessage());
                // This Toast always shows fixed text, whatever the cause. A server message, if one
                // was found, is displayed afterwards.
                Toast.makeText(mContext, "Error:  Network error",
                            Toast.LENGTH_LONG).show();

                NetworkResponse networkResponse = error.networkResponse;
                ErrorMsgHelper.handleAndReturnError(error, mContext);
                // Only a failure where the server replied has a body to search for "message".
                // Timeouts and lost connections just log.
                if (networkResponse != null && networkResponse.data != null) {
                    String jsonError = new String(networkResponse.data);
                    String message = ErrorMsgHelper.trimMessage(jsonError, "message");
                    if (message != null) {
                        ErrorMsgHelper.displayMessage(mContext, message);
                    }
                }
                else
                {
                    Log.i(TAG, "Network error");
                }

                if (mCallbacks != null)
                    mCallbacks.onCashbacksLoadCompleted(true, null);
            }
        })
        {
            // Volley reads the headers when it sends the request, so the bearer token is taken
            // from the session at that time.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> headers = new HashMap<String, String>();

                if(mSession==null)
                    Log.e(TAG,"mSession is null");
                headers.put("Authorization", "Bearer " + mSession.getAuthToken());

                return headers;
             }
        };


        //set time out in milliseconds
        int socketTimeout = 25000;

        // With zero retries there is one attempt lasting up to 25000 ms.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, 1f);
        jsonRequest.setRetryPolicy(policy);

        VolleyHelper.getInstance(mContext).addToRequestQueue(jsonRequest, TAG);

    }

    /**
     * Both getCashbacks and getCashbackSummary queue under TAG, so this cancels whichever of the
     * two is still pending.
     */
    public static void cancelPendingCashbacksReq(Context context) {
        VolleyHelper.getInstance(context).cancelPendingRequests(TAG);
    }

    /**
     * The summary request shares TAG with the paged list. Unlike getCashbacks, its result is not
     * stored in mCashbackJSONArray.
     */
    public void getCashbackSummary(final CashbackSummaryCallbacks callback) {
        String URL = URLResolver.getURL(mContext) +  "/v1/app/easycash/outstandingsummary";
        JsonArrayRequest jsonRequest = new JsonArrayRequest(
                URL,new Response.Listener<JSONArray>() {

            public void onResponse(JSONArray responseArray) {
                Log.i(TAG, "Cashback summary received");
                if (callback != null)
                    callback.onCashbacksSummaryLoadCompleted(false, responseArray);
            }
        }, new Response.ErrorListener() {

            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getMessage());
                // Unlike the paged list, this Toast includes Volley's own error message.
                Toast.makeText(mContext, "Error: " + error.getMessage(),
                        Toast.LENGTH_LONG).show();

                NetworkResponse networkResponse = error.networkResponse;
                ErrorMsgHelper.handleAndReturnError(error, mContext);
                if (networkResponse != null && networkResponse.data != null) {
                    String jsonError = new String(networkResponse.data);
                    String message =  ErrorMsgHelper.trimMessage(jsonError, "message");
                    if (message != null) {
                        ErrorMsgHelper.displayMessage(mContext, message);
                    }
                }
                else
                {
                    Log.i(TAG, "Network error");
                }


                // Every failure path ends here with error set to true and a null array.
                if (callback != null)
                    callback.onCashbacksSummaryLoadCompleted(true, null);
            }
        })
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> headers = new HashMap<String, String>();

                if(mSession==null)
                    Log.e(TAG,"mSession is null");
                headers.put("Authorization", "Bearer " + mSession.getAuthToken());

                return headers;
            }
        };


        //set time out in milliseconds
        int socketTimeout = 25000;

        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, 1f);
        jsonRequest.setRetryPolicy(policy);

        VolleyHelper.getInstance(mContext).addToRequestQueue(jsonRequest, TAG);
    }
}
