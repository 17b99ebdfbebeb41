/*
 * Reads one message object (its _id, creation time, optional title and body) once in the
 * constructor and exposes them through the IMessage getters.
 */
package com.solsavan.models;

import com.solsavan.models.iface.IMessage;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Message model class
 */
public class Message implements IMessage {

    private static final String TAG = "Message";
    public static final String ID = "_id";
    public String id;
    public static final String DATE = "createdAt";
    public static final String TITLE = "title";
    public static final String MSG = "msg";
    private JSONObject mMessageJSON;

    private Date mDate;
    private String mTitle;
    private String mMsg;

    public Message(JSONObject jsonObj){
        mMessageJSON = jsonObj;
        parseJSON();
    }

    /**
     * Reads _id, then createdAt, then title and msg, all in one try block. If _id or createdAt is
     * missing, or createdAt does not match the UTC pattern with milliseconds and a literal Z, the
     * exception is printed. The title and msg then stay null along with the date.
     */
    private void parseJSON(){
        try {
            id = mMessageJSON.getString(ID);
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            mDate = format.parse(mMessageJSON.getString(DATE));
            if(mMessageJSON.has(TITLE))
                mTitle = mMessageJSON.getString(TITLE);
            if(mMessageJSON.has(MSG))
                mMsg = mMessageJSON.getString(MSG);
        } catch (JSONException e){
            System.out.println("Error::Message::JSONException::"+e.getMessage());
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String title(){
        return mTitle;
    }

    @Override
    public String msg(){
        return mMsg;
    }

    @Override
    public Date date(){
        return mDate;
    }
}
