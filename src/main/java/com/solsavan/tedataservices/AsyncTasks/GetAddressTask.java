/*
 * Looks up addresses for free-text input through a public geocoding web service and hands the
 * parsed result to a subscriber. initGetAddresses encodes the text, cancels earlier lookups queued
 * under the same tag, and sends an unauthenticated GET. Gson maps the JSON reply onto
 * GeocodeResponse. Failures are only logged, so the subscriber hears back on success alone. A
 * separate static helper turns the same kind of JSON into platform Address objects.
 */
package com.solsavan.tedataservices.AsyncTasks;

import android.content.Context;
import android.location.Address;
import android.net.Uri;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.solsavan.tedataservices.AsyncTasks.models.GeocodeResponse;
import com.solsavan.tedataservices.VolleyHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetAddressTask {


    /**
     * Used both to queue and to cancel, which ties each new search to dropping the pending ones
     * under this tag.
     */
    private static final String TAG = "GoogleAddress";
    boolean isPickup;
    Context mContext;
    AsyncTaskSubscriber mTaskSubscriber;

    public GetAddressTask (Context context, AsyncTaskSubscriber subscriber) {
        this.mContext = context;
        mTaskSubscriber = subscriber;
    }

    /**
     * Receives the mapped reply; notifyResult is never called with null.
     */
    public interface AsyncTaskSubscriber {
        public void notifyResult(GeocodeResponse addr);
    }

    public void initGetAddresses(final String p){

        // Percent-encodes the user's text for use as a query value; for example, MG Road becomes
        // MG%20Road.
        String tmp = Uri.encode(p);
        // Cancel all pending requests before making new ones
        VolleyHelper.getInstance(mContext).cancelPendingRequests(TAG);
        // Restricts matches to one country through the components parameter. The request carries
        // no key or auth header.
        String searchstr = "http://maps.google.com/maps/api/geocode/json?address="+ tmp+"&components=country:IN";
        JsonObjectRequest searchAddrRequest = new JsonObjectRequest(Request.Method.GET,
                searchstr,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Round-trips the JSONObject through its string form so Gson can bind it
                        // to GeocodeResponse. Reply fields with no matching model field are
                        // ignored.
                        GeocodeResponse addrRes = new Gson().fromJson(response.toString(), GeocodeResponse.class);
                        if (mTaskSubscriber != null && addrRes != null)
                            mTaskSubscriber.notifyResult(addrRes);

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getNetworkTimeMs());
                error.printStackTrace();

                // For failures with no HTTP response, such as a timeout or no connection, errresp
                // is null and only that fact is logged. No branch below notifies the subscriber.
                NetworkResponse errresp = error.networkResponse;

                if(errresp == null)
                    Log.i(TAG, "Netwrok resp null");
                if (errresp != null && errresp.statusCode == 401) {

                    Log.e(TAG, " HTTP Status Code: 401 Unauthorized");

                } else if (errresp != null && errresp.statusCode == 400) {

                    Log.e(TAG, " HTTP Status Code: 400 Bad Request");

                } else if (errresp != null && errresp.statusCode ==  404) {

                    Log.e(TAG, " HTTP Status Code: 404 Not found");


                } else if (errresp != null && errresp.statusCode == 409) {

                    Log.e(TAG, " HTTP Status Code: SC_CONFLICT");

                } else if (errresp != null && errresp.statusCode == 300) {

                    Log.e(TAG, " HTTP Status Code: SC_MULTI_STATUS");

                } else if (errresp != null && errresp.statusCode == 202) {

                    Log.e(TAG, " HTTP Status Code: SC_ACCEPTED");

                }
            }
        });

        // Adding request to request queue
        VolleyHelper.getInstance(mContext).addToRequestQueue(searchAddrRequest, TAG);


    }

    private static List<Address> getAddrByWeb(JSONObject rootObj) {
        List<Address> addr = new ArrayList<Address>();
        double latitude = 0;
        double longitude = 0;
        try {
            Log.i(TAG, "address res " + rootObj.toString());
            JSONArray resultsArray = (JSONArray) rootObj.get("results");

                for (int i = 0; i < resultsArray.length(); i++) {
                    latitude = 0.0;
                    longitude = 0.0;
                    try {
                        longitude = (Double) resultsArray.getJSONObject(i)
                                .getJSONObject("geometry").getJSONObject("location")
                                .getDouble("lng");
                        latitude = (Double) resultsArray.getJSONObject(i)
                                .getJSONObject("geometry").getJSONObject("location")
                                .getDouble("lat");

                    String formattedAddr = resultsArray.getJSONObject(i).getString("formatted_address");
                        Address g = new Address(Locale.getDefault());

                        g.setLatitude(latitude);
                        g.setLongitude(longitude);
                    if(formattedAddr  == null)
                        formattedAddr = "";
                        g.setAddressLine(0, formattedAddr);

                        addr.add(g);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        return addr;

    }
}
