/*
 * Sends ticket list and ticket creation calls to the backend through a shared Volley queue and
 * reports each outcome to a TicketsCallbacks listener. getAll issues a GET for one page of tickets
 * and createTicket a POST of a ticket JSON. Each builds its URL from URLResolver's base plus a
 * /v1/app/tickets/ path, attaches a bearer token from the session, and queues under its own tag,
 * so the static cancel methods can drop one kind of call without touching the other. Both error
 * paths toast the Volley message, show any server "message" field, then report error=true with a
 * null payload.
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

public class TicketsLoader{

    private UserSessionManager mSession;
    private TicketsCallbacks  mCallbacks;
    private static final String TAG = "TicketsLoader";
    private static final String TAG_GETALL = "TicketsTaskAll";
    private static final String TAG_UPDATE = "TicketsTaskCreate";
    /**
     * Holds the array from the last successful getAll; each success overwrites it, and a failure
     * leaves it unchanged.
     */
    private JSONArray mTicketsJSONArray = null;
    private Context mContext;
    public String responseStr = "";


    /**
     * The callbacks may be null; every listener checks mCallbacks before calling it, so with null
     * the results are simply dropped.
     */
    public  TicketsLoader(Context activityContext, UserSessionManager session, TicketsCallbacks callbacks){
        this.mContext = activityContext;
        this.mSession = session;
        try {
            mCallbacks = callbacks;
        } catch (ClassCastException cce) {
            throw new ClassCastException(
                    "Activity must implement TicketsCallbacks.");
        }
    }

    //get all tickets from the server for driver with session token
    public void getAll(String filter, int page, int limit){
        // filter becomes a path segment and page/limit become query values, all concatenated as
        // given, so filter must already be URL-safe; e.g. filter "open", page 2, limit 20 gives
        // /v1/app/tickets/open?page=2&limit=20.
        String url = "/v1"+"/app/tickets/"+filter+"?page="+page+"&limit="+limit;
        JsonArrayRequest movieReq = new JsonArrayRequest(URLResolver.getURL(mContext)+
                url, new Response.Listener<JSONArray>()
        {
            @Override
            public void onResponse(JSONArray response) {
                mTicketsJSONArray = response;
                if(mCallbacks!=null){
                    mCallbacks.onTicketsRetrievalCompleted(false, mTicketsJSONArray);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getMessage());
                Toast.makeText(mContext, "Error: " + error.getMessage(), Toast.LENGTH_LONG).show();
                // networkResponse is null when no HTTP reply arrived (timeout or no connection),
                // so the body is parsed only when a reply with data exists.
                NetworkResponse response = error.networkResponse;
                if(response != null && response.data != null) {
                    // Decodes the body with the platform default charset before pulling out the
                    // server's "message" field; nothing extra is shown if the helper returns null.
                    String apiResponse = new String(response.data);
                    String message = ErrorMsgHelper.trimMessage(apiResponse, "message");
                    if(message != null)
                        ErrorMsgHelper.displayMessage(mContext, message);
                }else{
                    Log.i(TAG, "Network error");
                }

                if(mCallbacks!=null) {
                    mCallbacks.onTicketsRetrievalCompleted(true, null); //true to indicate error
                }

            }
        }){
            // Volley calls this when it sends the request, so the token is read from the session
            // at send time, not when getAll was called.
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

        // 25 s timeout with zero retries: a slow list load fails after a single attempt instead of
        // being repeated.
        movieReq.setRetryPolicy(new DefaultRetryPolicy(
                25000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

         // Adding request to request queue
        VolleyHelper.getInstance(mContext).addToRequestQueue(movieReq, TAG_GETALL);
    }

    // create a ticket for the driver
    public void createTicket(JSONObject ticketJSON, String dTransID) {
        // A null body returns early with no request and no callback, so the caller must not wait
        // for onTicketCreateCompleted in that case.
        if(ticketJSON == null){
            Log.e(TAG, "createTicket:ticket is null");
            return;
        }

        // dTransID is the last path segment, giving <base>/v1/app/tickets/<dTransID>, and
        // ticketJSON is sent as the POST body.
        JsonObjectRequest req = new JsonObjectRequest (Request.Method.POST, URLResolver.getURL(mContext)+
                "/v1"+"/app/tickets/"+dTransID,ticketJSON,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject ticketJSON) {
                        // The callback receives the object the server replied with, not the one
                        // that was submitted.
                        if (mCallbacks != null) {
                            mCallbacks.onTicketCreateCompleted(false, ticketJSON);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getMessage());
                Toast.makeText(mContext, "Error: " + error.getMessage(), Toast.LENGTH_LONG).show();

                NetworkResponse response = error.networkResponse;
                if(response != null && response.data != null) {
                    String apiResponse = new String(response.data);
                    String message = ErrorMsgHelper.trimMessage(apiResponse, "message");
                    if(message != null) {
                        ErrorMsgHelper.displayMessage(mContext, message);
                    }
                }else{
                    Log.i(TAG, "Network error");
                }
                if (mCallbacks != null) {
                    mCallbacks.onTicketCreateCompleted(true, null); //indicates that error occurred
                }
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

        // Up to 3 retries with multiplier 2.0: Volley adds timeout*2 to the timeout on each retry,
        // so the attempts wait 25 s, 75 s, 225 s and 675 s.
        req.setRetryPolicy(new DefaultRetryPolicy(
                25000,
                3,
                2.0F));

        // Adding request to request queue
        VolleyHelper.getInstance(mContext).addToRequestQueue(req, TAG_UPDATE);

    }


    //Cancels Network call to Tickets load API
    public static void cancelPendingTicketsLoadReq(Context context) {
        // Cancels the requests that getAll queued under TAG_GETALL; createTicket requests use
        // TAG_UPDATE and are not affected.
        VolleyHelper.getInstance(context).cancelPendingRequests(TAG_GETALL);
    }

    //Cancels network call for Ticket Creation
    public static void cancelPendingTicketCreateReq(Context context) {
        // Cancels only the requests that createTicket queued under TAG_UPDATE.
        VolleyHelper.getInstance(context).cancelPendingRequests(TAG_UPDATE);
    }


    /**
     * Callbacks to report result of tickets retrieval and creation.
     */
    public interface TicketsCallbacks {

        //If error if true,then JSONArray will be null
        public void onTicketsRetrievalCompleted(boolean error, JSONArray tickets);

        //If error if true,then ticket will be null
        public void onTicketCreateCompleted(boolean error, JSONObject ticket);
    }

}
