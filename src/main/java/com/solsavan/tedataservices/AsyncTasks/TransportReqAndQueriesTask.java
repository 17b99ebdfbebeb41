/*
 * Fetches a list of transport requests and queries from the backend as soon as an instance is
 * built, and hands the JSON reply to the hosting Context, which must implement the nested callback
 * interface. The constructor stores the position, Context and session, casts the Context to the
 * callback type and then queues one authenticated GET through VolleyHelper. On success the reply
 * is kept in a field and passed back along with the position. On failure the user sees one or two
 * toasts and the callback is not invoked.
 */
package com.solsavan.tedataservices.AsyncTasks;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.solsavan.tedataservices.URLResolver;
import com.solsavan.tedataservices.VolleyHelper;
import com.solsavan.teutilslib.UserSessionManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class TransportReqAndQueriesTask {

    public static final String TAG = "TransReqQueryAsyncTask";
    public String responseStr = "";

    private TransportRequestsQueriesCallbacks mCallbacks;

    private Context mContext;
    private UserSessionManager  mSession;
    /**
     * Holds the last successful reply; it stays null until onResponse runs.
     */
    private JSONObject mTransportRequestQueryJSON = null;
    /**
     * Supplied by the caller and passed back unchanged in the completion callback, so the receiver
     * can match a reply to the call that started it.
     */
    private int mPosition;

    public TransportReqAndQueriesTask(int position, Context context, UserSessionManager session) {

        this.mPosition = position;
        this.mContext = context;
        this.mSession = session;

        // This ensures that the activity containing this fragment has implemented its callbacks interface.
        try {
            // The cast comes before executeRequest, so a Context that does not implement the
            // callback interface fails here with a ClassCastException and no request is queued.
            mCallbacks = (TransportRequestsQueriesCallbacks) context;
            // Building the object is what starts the network call; there is no separate start
            // method, and each new instance sends one more GET.
            executeRequest();
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement TransportRequestsCallbacks.");
        }
    }

    public interface TransportRequestsQueriesCallbacks {
        void onTransportRequestsQueriesRetrievalCompleted(final int position,JSONObject transportReqsAndQueriesObj);
    }

    // Retrieves the transport requests and queries
    private void executeRequest() {

        // The base address comes from URLResolver for this Context, and the query string always
        // carries limit=10.
        String url = URLResolver.getURL(mContext)+ "/transportrequestsnqueries?limit=10";

        final JsonObjectRequest transportQueriesReq = new JsonObjectRequest        (
                Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                            mTransportRequestQueryJSON = response;
                            Log.i(TAG, "TransportRequests And Queries received");

                            // Report back to the registered callback
                            if (mCallbacks != null) {
                                // mCallbacks can be null only if a null Context was passed in,
                                // because casting null succeeds.
                                mCallbacks.onTransportRequestsQueriesRetrievalCompleted(mPosition, mTransportRequestQueryJSON);
                            }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        VolleyLog.d(TAG, "Error: " + error.getMessage());

                        // Every failure shows the Volley message first; the status-specific toast
                        // below is an extra one for a few codes.
                        Toast.makeText(mContext,
                                "Error: " + error.getMessage(), Toast.LENGTH_LONG).show();

                            NetworkResponse networkResponse = error.networkResponse;
                            // A null networkResponse means no HTTP reply arrived, such as after a
                            // timeout or with no connection; then only the generic toast above
                            // appears.
                            if (networkResponse == null) {
                                Log.i(TAG, "Netwrok resp null");
                            }
                            // Only 401, 400, 404, 409, 408 and 202 get a second toast; any other
                            // status, for example 500, shows just the generic message.
                            if (networkResponse != null && networkResponse.statusCode == 401) {
                                Log.e(TAG, " HTTP Status Code: 401 Unauthorized");
                                Toast.makeText(mContext,
                                        " HTTP Status Code: 401 Unauthorized", Toast.LENGTH_LONG).show();
                            } else if (networkResponse != null && networkResponse.statusCode == 400 ) {
                                Log.e(TAG, " HTTP Status Code: 400 Bad Request");
                                Toast.makeText(mContext,
                                        " HTTP Status Code: 400 Bad Request", Toast.LENGTH_LONG).show();
                            }
                            else if (networkResponse != null && networkResponse.statusCode == 404 ) {
                                Log.e(TAG, " HTTP Status Code: 404 Not found");
                                Toast.makeText(mContext,
                                        "  HTTP Status Code: 404 Not found", Toast.LENGTH_LONG).show();
                            }
                            else if (networkResponse != null && networkResponse.statusCode == 409 ) {
                                Log.e(TAG, " HTTP Status Code: SC_CONFLICT");
                                Toast.makeText(mContext,
                                        " HTTP Status Code: SC_CONFLICT", Toast.LENGTH_LONG).show();
                            }
                            else if (networkResponse != null && networkResponse.statusCode == 408 ) {
                                Log.e(TAG, " HTTP Status Code: HTTP_CLIENT_TIMEOUT");
                                Toast.makeText(mContext,
                                        " HTTP Status Code: HTTP_CLIENT_TIMEOUT", Toast.LENGTH_LONG).show();
                            }
                            else if (networkResponse != null && networkResponse.statusCode == 202 ) {
                                Log.e(TAG, " HTTP Status Code: SC_ACCEPTED");
                                Toast.makeText(mContext,
                                        " HTTP Status Code: SC_ACCEPTED", Toast.LENGTH_LONG).show();
                            }
                    }
                }
        )  {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                if(mSession == null) {
                    Log.e(TAG, "mSession is null");
                }
                // Volley calls getHeaders while sending, so the token is read from the session at
                // that moment, not when the task is constructed.
                headers.put("Authorization", "Bearer " + mSession.getAuthToken());
                return headers;
            }
        };

        // Adding request to request queue
        transportQueriesReq.setTag(TAG);
        // The same tag is set on the request and handed to VolleyHelper; a Volley tag lets all
        // requests under it be cancelled together with cancelAll.
        VolleyHelper.getInstance(mContext).addToRequestQueue(transportQueriesReq, TAG);

    }
}
