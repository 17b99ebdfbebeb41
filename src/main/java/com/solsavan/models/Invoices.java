/*
 * Turns a JSON array of invoice objects into a list of ITransportItem, one Invoice per element,
 * parsed once in the constructor. getTotalBalanceAmt adds up the invoice balances over any such
 * list.
 */
package com.solsavan.models;

import com.solsavan.models.iface.ITransportItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * For extracting Invoices data from JSONArray responses
 */
public class Invoices {

    private static final String TAG = "Invoices";
    private JSONArray mInvoicesJSON;
    /**
     * Never null: it is created before parsing, so a null or empty array gives an empty list.
     */
    private List<ITransportItem> transReqItemLst;

    public Invoices(JSONArray jsonObject){
        mInvoicesJSON = jsonObject;
        transReqItemLst = new ArrayList<ITransportItem>();
        parseJSON();
    }

    private void parseJSON(){
        if(mInvoicesJSON == null || mInvoicesJSON.length()==0){
            //Invoices data is null or empty
            return;
        }
        // A non-object element throws and silently ends the loop, keeping the invoices already
        // added. A malformed object still yields an Invoice, because Invoice catches its own parse
        // errors.
        try {
            for(int i=0;i<mInvoicesJSON.length();i++){
                JSONObject singleItem = mInvoicesJSON.getJSONObject(i);
                ITransportItem item = new Invoice(singleItem);
                transReqItemLst.add(item);
            }
        } catch (JSONException e) {
        }
    }

    public List<ITransportItem> getInvoicesLst() { return this.transReqItemLst; }


    /**
     * A null list gives 0. For example, balances 120.5 and 30 sum to 150.5, each taken from the
     * invoice's own balance key.
     */
    public static double getTotalBalanceAmt(List<ITransportItem> invoiceLst){
        double balance = 0;

        for(int count=0; invoiceLst!=null && count < invoiceLst.size(); count++) {
            ITransportItem item = invoiceLst.get(count);
            balance += item.getBalance();
        }

        return balance;
    }
}
