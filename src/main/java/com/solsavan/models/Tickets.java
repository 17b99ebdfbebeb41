/*
 * Turns a JSON array of ticket objects into a list of Ticket instances, parsing each element once
 * in the constructor and exposing the list through getTicketsLst.
 */
package com.solsavan.models;

import com.solsavan.models.iface.ITicket;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Tickets {
    private static final String TAG = "Tickets";
    private JSONArray mTicketsJSONArray;
    private List<ITicket> ticketList;

    public Tickets(JSONArray ticketsJSON)
    {
        mTicketsJSONArray = ticketsJSON;
        ticketList = new ArrayList<ITicket>();
        parseJSON();
    }

    private void parseJSON() {

        // Null or empty input leaves the list empty, not null.
        if(mTicketsJSONArray == null || mTicketsJSONArray.length()==0)
            return;

        try {

            for (int i=0; i<mTicketsJSONArray.length(); i++) {
                JSONObject locationsJSON = mTicketsJSONArray.getJSONObject(i);
                Ticket ticket = new Ticket(locationsJSON);
                ticketList.add(ticket);
            }

        } catch (JSONException e) {
            // An element that is not an object stops the loop; tickets parsed before it stay in
            // the list.
            return;
        }
    }

    public List<ITicket> getTicketsLst() {
        return ticketList;
    }
}
