/*
 * Turns a JSON array of account objects into TransportAccount instances and holds each one in two
 * lists, one typed as TransportAccount and one as ITransportAccountItem, with the same objects in
 * the same order. The constructor creates both lists before parsing so entries can be appended. A
 * null or empty array leaves both lists empty.
 */
package com.solsavan.models;

import com.solsavan.models.iface.ITransportAccountItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransportAccounts
{
	private static final String TAG = "TransportQueries";	
	private List<TransportAccount> transportAccounts;
	private List<ITransportAccountItem> transportItems;
	
	public static final String COMPLETE_TRANS_REQUESTS = "COMPLETED";
	public static final String UPCOMING_TRANS_REQUESTS = "UPCOMING";
	public static final String ALL_TRANS_REQUESTS = "ALL";
	
    private JSONArray mTransportAccountsJSON;    
   
       
	public TransportAccounts(JSONArray  transportAccountsJSON)
	{	
		mTransportAccountsJSON = transportAccountsJSON;		
		initialize();	
		parseJSON();		
	}
	
	private void initialize()
    {
		transportAccounts = new ArrayList<TransportAccount>();
		transportItems = new ArrayList<ITransportAccountItem>();
    }

	// TransportAccount parsing functions
	private void parseJSON()
	{
       if((mTransportAccountsJSON == null) || (mTransportAccountsJSON.length() == 0))
       {
       	return;
       }
		
		 // One try wraps the whole loop, so an element that is not an object ends parsing without
		 // logging and keeps only the accounts before it.
		 try 
		 {			 
			 for(int i=0;i < mTransportAccountsJSON.length();i++)
			 {
				 JSONObject TransportAccountObj = mTransportAccountsJSON.getJSONObject(i);					 
				 
				 TransportAccount transportQuery = new TransportAccount(TransportAccountObj);
				     
				 transportAccounts.add(transportQuery); 
				 transportItems.add(transportQuery);
			 }	
			
		} 
		
		catch (JSONException e) 
		{			
		}
	}
	
	public List<ITransportAccountItem> getTransportAccountItems() 
	{		
		return transportItems;
	}
	
	public List<TransportAccount> getTransAccountsLst() 
	{		
		return transportAccounts;
	}
}
