/*
 * Fetches one page of messages as a JSON array using the session's bearer token and hands it to
 * MessagesCallbacks. Requests go on the VolleyHelper queue under their own tag, so
 * cancelPendingMessagesLoadReq can drop outstanding page loads without touching other requests. On
 * failure the user sees a toast and, if the server sent one, its message. The callback then
 * receives isError true with a null array.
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

/**
 * Handles messages load task
 */
public class MessagesLoader {

    private static final String TAG = "MessagesLoader";
    /**
     * Queue tag used only for page loads, kept apart from TAG so that cancellation targets these
     * requests alone.
     */
    private static final String TAG_GETALL = "MessagesTaskAll";
    private Context mContext;
    private MessagesCallbacks mCallbacks;
    private UserSessionManager mSession;
    /**
     * Holds the most recently received page. Each successful load replaces it, and an error leaves
     * the last page in place.
     */
    private JSONArray mMessagesJSONArray = null;
    public String responseStr = "";

    public interface MessagesCallbacks {
        void onMessagesRetrievalCompleted(boolean isError, JSONArray messages);
    }

    public MessagesLoader(final Context context, final UserSessionManager sessManager, MessagesCallbacks callbacks) {
        this.mContext = context;
        this.mSession = sessManager;
        try {
            this.mCallbacks = callbacks;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement TicketsCallbacks.");
        }
    }


    /*
    Method to get a page of messages from server
     */
    public void getAll(final int pageNum, final int limit) {
        // The page and limit are inserted as given. For example, pageNum 2 and limit 20 give
        // "/v1/app/messages?page=2&limit=20".
        String url = "/v1/app/messages?page="+pageNum+"&limit="+limit;
        // With no method argument this JsonArrayRequest constructor issues a GET, so no body is
        // sent.
        JsonArrayRequest req = new JsonArrayRequest(URLResolver.getURL(mContext) + url,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        mMessagesJSONArray = response;
                        if (mCallbacks != null) {
                            mCallbacks.onMessagesRetrievalCompleted(false, mMessagesJSONArray);
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getMessage());
                // The raw Volley message is shown first, and a parsed server message can follow as
                // a second notice.
                Toast.makeText(mContext, "Error: " + error.getMessage(), Toast.LENGTH_LONG).show();
                NetworkResponse networkResponse = error.networkResponse;
                if (networkResponse != null && networkResponse.data != null) {
                    String jsonError = new String(networkResponse.data);
                    String text = ErrorMsgHelper.trimMessage(jsonError, "message");
                    if (text != null) {
                        ErrorMsgHelper.displayMessage(mContext, text);
                    }
                } else {
                    Log.i(TAG, "Network error");
                }
                if (mCallbacks != null) {
                    mCallbacks.onMessagesRetrievalCompleted(true, null);
                }
            }
        }){

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<String, String>();
                // A session manager is required here. This check only logs before the token is
                // read on the next line.
                if(mSession==null){
                    Log.e(TAG, "mSession is null");
                }
                params.put("Authorization", "Bearer " + mSession.getAuthToken());
                return params;
            }
        };
        // No retries, so a page load fails after one 25000 ms attempt.
        req.setRetryPolicy(new DefaultRetryPolicy(25000, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding request to request queue
        VolleyHelper.getInstance(mContext).addToRequestQueue(req, TAG_GETALL);
    }

    /**
     * Static so that a screen can cancel loads it started without keeping the loader instance.
     * Only requests tagged TAG_GETALL are removed.
     */
    public static void cancelPendingMessagesLoadReq(Context context) {
        VolleyHelper.getInstance(context).cancelPendingRequests(TAG_GETALL);
    }
}
