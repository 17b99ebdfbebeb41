/*
 * Turns a JSON array of message objects into a list of IMessage, one Message per element, built
 * once in the constructor.
 */
package com.solsavan.models;

import com.solsavan.models.iface.IMessage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * For extracting Messages data from JSONArray responses
 */
public class Messages {

    private static final String TAG = "Messages";
    private JSONArray mMessagesJSONArray;
    /**
     * Never null: a null or empty array leaves this list empty.
     */
    private List<IMessage> msgList;

    public Messages(JSONArray jsonObject){
        mMessagesJSONArray = jsonObject;
        msgList = new ArrayList<IMessage>();
        parseJSON();
    }

    private void parseJSON(){
        if(mMessagesJSONArray == null || mMessagesJSONArray.length()==0){
            //Messages data is null or empty
            return;
        }
        // A non-object element throws and silently stops the loop, keeping earlier messages.
        // Malformed objects still become Message items, since Message catches its own errors.
        try {
            for(int i = 0; i< mMessagesJSONArray.length(); i++){
                JSONObject singleItem = mMessagesJSONArray.getJSONObject(i);
                IMessage item = new Message(singleItem);
                msgList.add(item);
            }
        } catch (JSONException e) {
        }
    }

    public List<IMessage> getMsgLst() { return this.msgList; }
}
