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
import com.solsavan.tedataservices.URLResolver;
import com.solsavan.tedataservices.VolleyHelper;
import com.solsavan.teutilslib.UserSessionManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A helper class to retrieve data from the server asynchronously for Activities that
 * implements {@link LeavesAsyncLoader.LeavesGetCallback} callback interface.
 * It has internal calls to: 
 * - /v1/app/leaves
 * It uses the non-blocking, Volley.
 */

public class LeavesAsyncLoader {
    /**
     * getLeaves and createLeave both queue under this one tag, so cancelling by it drops both
     * kinds.
     */
    public final static String TAG = "LeavesAsyncLoader";

    /**
     * Reference to the application Context
     */
    private Context mContext;

    /**
     * Reference to the Session to get authToken
     */
    private UserSessionManager mSession;

    /**
     * Internal JSONArray reference used to store the retrieved leaves
     */
    private JSONArray mTransportAccountJSONArray = null;

    /**
     * External callback method will be used to return the leave list back to the calling
     * Activity
     */
    private LeavesGetCallback mGetCallback;

    /**
     * Constructor
     *
     * @param context - application context
     * @param session - Session reference for authTokens
     */
    public LeavesAsyncLoader(Context context, UserSessionManager session) {
        // No callback is taken here; each call passes its own.
        this.mContext   = context;
        this.mSession   = session;
    }

    /**
     * Get Leave list from the server asynchronously
     * @param callback - Reference to the Caller to enable standardized callback.  Each caller
     *                   should implement the LeavesGetCallback used by this class
     */
    public void getLeaves(Object callback) {

        // The cast fails before any request is queued. A null callback passes the cast, and the
        // response is then dropped by the null check in the listener.
        try {
            // The field holds the latest callback; each request reports to the one captured
            // below.
            mGetCallback = (LeavesGetCallback) callback;

        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement mGetCallback.");
        }

        final LeavesGetCallback getCallback = mGetCallback;

        String mURL = URLResolver.getURL(mContext) + "/v1/app/leaves";

        JsonArrayRequest mRequest = new JsonArrayRequest
            (mURL,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        // Holds only the latest list received.
                        mTransportAccountJSONArray = response;

                        if (getCallback != null) {
                            getCallback.onLeavesRetrieved(mTransportAccountJSONArray);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // This error path only logs and shows toasts. onLeavesRetrieved is not
                        // called, so the caller receives nothing on failure.
                        VolleyLog.d(TAG, "Error: " + error.getMessage());
                        Toast.makeText(mContext, "Error: " + error.getMessage(),
                                Toast.LENGTH_LONG).show();
                        NetworkResponse errResp = error.networkResponse;
                        if (errResp == null) {
                            Log.i(TAG, "Network error");
                        }
                        // Status codes other than 401, 400 and 404 get only the generic toast
                        // above.
                        if ((errResp != null) && errResp.statusCode == 401) {
                            // HTTP Status Code: 401 Unauthorized
                            Log.e(TAG, " HTTP Status Code: 401 Unauthorized");
                            Toast.makeText(mContext, " HTTP Status Code: 401 Unauthorized",
                                    Toast.LENGTH_LONG).show();

                        } else if ((errResp != null) && errResp.statusCode == 400) {
                            // HTTP Status Code: 400 Bad Request
                            Log.e(TAG, " HTTP Status Code: 400 Bad Request");
                            Toast.makeText(mContext, " HTTP Status Code: 400 Bad Request",
                                    Toast.LENGTH_LONG).show();

                        } else if ((errResp != null) && errResp.statusCode == 404) {
                            // HTTP Status Code: 404 Not found
                            Log.e(TAG, " HTTP Status Code: 404 Not found");
                            Toast.makeText(mContext, "  HTTP Status Code: 404 Not found",
                                    Toast.LENGTH_LONG).show();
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

                if (mSession == null) {
                    Log.e(TAG, "mSession is null");
                }
                headers.put("Authorization", "Bearer " + mSession.getAuthToken());
                return headers;
            }
        };

        // No retry policy is set here, so Volley's default timeout and retries apply.
        VolleyHelper.getInstance(mContext).
                addToRequestQueue(mRequest, TAG);
    }

    /**
     * Posts one leave onto the remote REST service for persistence.
     * The result (or null on error) is returned through the LeavesCreateCallback.
     *
     * @param callback - caller implementing LeavesCreateCallback
     * @param jsonObject - the leave to create
     */
    public void createLeave(Object callback,
                                 final JSONObject jsonObject) {

        // A local captured by the listeners, so overlapping create calls each report to their own
        // caller, unlike getLeaves.
        LeavesCreateCallback createTaskCallback;

        try {
            createTaskCallback = (LeavesCreateCallback) callback;

        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement LeavesCreateCallback.");
        }

        String url = URLResolver.getURL(mContext) + "/v1/app/leaves";

        // jsonObject is sent as the POST body.
        JsonObjectRequest mRequest = new JsonObjectRequest(
                Request.Method.POST,
                url,
                jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.i(TAG, "driver prospect create");

                        if (createTaskCallback != null) {
                            createTaskCallback.onLeavePersisted(response);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        VolleyLog.d(TAG, "Error: " + error.getMessage());
                        Log.i(TAG, " Unable to create Leave");

                        if (createTaskCallback != null) {
                            // null is the only failure signal; no status or server message is
                            // passed on.
                            createTaskCallback.onLeavePersisted(null);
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

        // Zero retries means Volley never sends a timed-out POST a second time, even if the server
        // already stored the leave.
        mRequest.setRetryPolicy(new DefaultRetryPolicy(25000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding request to volley request queue
        VolleyHelper.getInstance(mContext).
                addToRequestQueue(mRequest, TAG);
    }

    /**
     * To handle create responses from the server, the calling Activity must
     * implement this interface
     */
    public interface LeavesCreateCallback {
        void onLeavePersisted(JSONObject jsonObject);
    }

    /**
     * To handle retrieve responses from the server asynchronously, the calling
     * Activity must implement this interface
     */
    public interface LeavesGetCallback {
        void onLeavesRetrieved(JSONArray jsonArray);
    }
}
