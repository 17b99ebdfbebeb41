/*
 * Turns a JSON array of transport requests into TransportRequestItem objects. Each item is kept
 * both in one list of every item and in per-category lists keyed by TransportRequestType. The
 * constructor must run initialize before parseJSON, because populateMap adds to the lists that
 * initialize creates. Callers read a category through getTransReqItemLst.
 */
package com.solsavan.models;

import com.solsavan.models.iface.ITransportItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransportRequests {

    public enum TransportRequestType {
        UNASSIGNED_TRANS_REQUESTS,
        UPCOMING_TRANS_REQUESTS,
        COMPLETE_TRANS_REQUESTS,
        ALL_TRANS_REQUESTS
    }

    public static final String UPCOMING_TRANS_REQUESTS = "UPCOMING";
    public static final String COMPLETE_TRANS_REQUESTS = "COMPLETED";
    public static final String ALL_TRANS_REQUESTS = "ALL";

    private static final String TAG = "TransportRequests";
    private JSONArray mTransportRequestsJSON;
    private List<ITransportItem> transReqItemLst;
    private HashMap<TransportRequestType, List<ITransportItem>> mapTransReqItemsLst;

    public TransportRequests(JSONArray transportRequestsJSON) {
        mTransportRequestsJSON = transportRequestsJSON;
        initialize();
        parseJSON();
    }

    private void initialize() {
        transReqItemLst = new ArrayList<ITransportItem>();
        mapTransReqItemsLst = new HashMap<TransportRequestType, List<ITransportItem>>();

        List<ITransportItem> completeTransReqLst = new ArrayList<ITransportItem>();
        mapTransReqItemsLst.put(TransportRequestType.COMPLETE_TRANS_REQUESTS, completeTransReqLst);

        List<ITransportItem> upcomingTransReqLst = new ArrayList<ITransportItem>();
        mapTransReqItemsLst.put(TransportRequestType.UPCOMING_TRANS_REQUESTS, upcomingTransReqLst);

        List<ITransportItem> unassignTransReqLst = new ArrayList<ITransportItem>();
        mapTransReqItemsLst.put(TransportRequestType.UNASSIGNED_TRANS_REQUESTS, unassignTransReqLst);

    }

    private void parseJSON() {
        // A null or empty array leaves every list empty.
        if (mTransportRequestsJSON == null || mTransportRequestsJSON.length() == 0) {
            return;
        }
        try {
            TransportRequestItem transRequestItem;
            JSONObject reqItemJSON;
            // A JSONException, such as an element that is not an object, ends the loop silently.
            // Items parsed before it stay in the lists.
            for (int i = 0; i < mTransportRequestsJSON.length(); i++) {
                reqItemJSON = mTransportRequestsJSON.getJSONObject(i);

                transRequestItem = new TransportRequestItem(reqItemJSON);
                transReqItemLst.add(transRequestItem);
                populateMap(transRequestItem);
            }
        } catch (JSONException e) {

        }
    }

    private void populateMap(TransportRequestItem transportRequestItem) {

        // Categories overlap: an UNASSIGNED item goes to both the unassigned and the upcoming
        // list. A status outside all the listed values is kept only in the flat list.
        if (transportRequestItem.status().equals("UNASSIGNED")) {
            mapTransReqItemsLst.get(TransportRequestType.UNASSIGNED_TRANS_REQUESTS).add(transportRequestItem);
        }

        if (transportRequestItem.status().equals("UNASSIGNED")
                || transportRequestItem.status().equals("ASSIGNED")
                || transportRequestItem.status().equals("RUNNING")
                || transportRequestItem.status().equals("WAITING")) {
            mapTransReqItemsLst.get(TransportRequestType.UPCOMING_TRANS_REQUESTS).add(transportRequestItem);
        }

        if (transportRequestItem.status().equals("COMPLETED")
                || transportRequestItem.status().equals("CANCELED")) {
            mapTransReqItemsLst.get(TransportRequestType.COMPLETE_TRANS_REQUESTS).add(transportRequestItem);
        }

    }

    public List<ITransportItem> getTransReqItemLst(TransportRequestType filterType) {

        // ALL has no map entry, so it returns the flat list. Other types return the internal map
        // list itself, not a copy.
        if (filterType == TransportRequestType.ALL_TRANS_REQUESTS) {
            return transReqItemLst;
        }

        return mapTransReqItemsLst.get(filterType);
    }

}
