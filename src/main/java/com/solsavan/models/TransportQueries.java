/*
 * Builds TransportQuery instances from a JSON array and keeps each in a TransportQuery list and an
 * ITransportItem list that share the same objects in array order. Both lists are created in the
 * constructor before parseJSON runs, and a null or empty array leaves them empty.
 */
package com.solsavan.models;

import com.solsavan.models.iface.ITransportItem;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransportQueries 
{
	
	
	private static final String TAG = "TransportQueries";
	
	private List<TransportQuery> transportQueries;
	private List<ITransportItem> transportItems;
	
    private JSONArray mTransportQueriesJSON;    
    
   
	public TransportQueries(JSONArray transportQueriesJSON)
	{
		
		mTransportQueriesJSON = transportQueriesJSON;		
		initialize();	
		parseJSON();	
		
		
	}
	
	private void initialize()
    {
		transportQueries = new ArrayList<TransportQuery>();
		transportItems = new ArrayList<ITransportItem>();
    }

	// TransportQuery Parsing functions
	private void parseJSON()
	{
       if((mTransportQueriesJSON == null) || (mTransportQueriesJSON.length() == 0))
       {
       	return;
       }
		
		 for(int i=0;i < mTransportQueriesJSON.length();i++)
		 {
			 try 
			 {			 
				 // A non-object element throws. The error is logged, that element is skipped,
				 // and the remaining elements are still parsed.
				 JSONObject TransportQueryObj = mTransportQueriesJSON.getJSONObject(i);
				 
				 TransportQuery transportQuery = new TransportQuery(TransportQueryObj);
				     
				 // An element is added to both lists only after its TransportQuery is built, so
				 // the two lists always stay the same length.
				 transportQueries.add(transportQuery); 
				 transportItems.add(transportQuery);
			 } 
			 catch (JSONException e) 
			 {			
				 Log.e(TAG, "Failed to parse transport query at index " + i, e);
			 }
		 }	
	}
	
	
	
	public List<ITransportItem> getTransportItems()
	{
		
	  // Returns the stored list itself, so callers see and share the same instance.
	  return transportItems;
	}
		
	public List<TransportQuery> getTransQueriesLst() 
	{		
		return transportQueries;
	}
}
