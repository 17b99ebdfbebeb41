/*
 * Loads the list of cities as a JSON array with one authenticated GET. The result goes to the
 * callbacks given to the constructor, with an error flag. The array is also kept in a field.
 * Failures show a Toast and any server message. cancelPendingCitiesReq drops a pending load by its
 * tag.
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

public class CitiesLoader {
    public static final String TAG = "CitiesLoader";
    private Context mContext;
    private UserSessionManager mSession;
    private CitiesCallbacks mCallbacks;
    /**
     * This is overwritten on each successful load and left unchanged when a load fails.
     */
    private JSONArray mCitiesJSONArray = null;

    public interface CitiesCallbacks {
           void onCitiesLoadCompleted(boolean error, JSONArray cities);
    }

    /**
     * All three values are used later by getCities: context for the URL and queue, session for the
     * token, and callbacks for the result.
     */
    public CitiesLoader(Context context,UserSessionManager session,CitiesCallbacks callbacks) {
        mContext = context;
        mSession = session;
        mCallbacks = callbacks;
    }

    public void getCities() {
        // JsonArrayRequest without a method argument sends a GET to the URLResolver base plus
        // /v1/app/cities.
        String URL = URLResolver.getURL(mContext) +  "/v1/app/cities";
        JsonArrayRequest jsonRequest = new JsonArrayRequest(
                URL,new Response.Listener<JSONArray>() {

            public void onResponse(JSONArray responseArray) {

                    mCitiesJSONArray = responseArray;
                    if (mCallbacks != null)
                         mCallbacks.onCitiesLoadCompleted(false,mCitiesJSONArray );
                }
        }, new Response.ErrorListener() {

            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getMessage());
                // The fixed Toast text appears for every failure. A server message, when present,
                // follows through ErrorMsgHelper.
                Toast.makeText(mContext, "Error:  Network error",
                            Toast.LENGTH_LONG).show();
                NetworkResponse networkResponse = error.networkResponse;
                ErrorMsgHelper.handleAndReturnError(error, mContext);
                // A body is present only when the server replied. A timeout leaves networkResponse
                // null, and only a log line is written.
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


                // Failure always reaches the callback as error true with a null array, so callers
                // need not wait for anything further.
                if (mCallbacks != null)
                    mCallbacks.onCitiesLoadCompleted(true, null);
            }
        })
        {
            // The token is read from the session when Volley sends the request, not when getCities
            // is called.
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

        // Zero retries gives a single attempt of up to 25000 ms.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0 , 1f);
        jsonRequest.setRetryPolicy(policy);

        VolleyHelper.getInstance(mContext).addToRequestQueue(jsonRequest, TAG);

    }

    /**
     * This is static, so it needs only a Context. It cancels through VolleyHelper whatever is
     * still queued under TAG.
     */
    public static void cancelPendingCitiesReq(Context context) {
        VolleyHelper.getInstance(context).cancelPendingRequests(TAG);
    }
}
