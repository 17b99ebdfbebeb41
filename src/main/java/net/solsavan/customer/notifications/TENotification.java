/*
 * Wraps a push message that arrives as a string map. The title and msg entries are read directly,
 * and the data entry is a JSON string whose msgtype, tid, drivername, regno and id keys are copied
 * into fields when present. Absent keys leave their fields null. Malformed JSON is logged, and
 * parsing stops at that point. The no-argument constructor builds an empty message whose id and
 * payload can be set afterwards.
 */
package net.solsavan.customer.notifications;

import android.util.Log;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TENotification {

    private static final String TAG = "TENotification";

    public static final String NOTIF_FIELD_DATA_DRVNAME = "drivername";
    public static final String NOTIF_FIELD_DATA_TID = "tid";
    public static final String NOTIF_FIELD_DATA_REGNO = "regno";
    public static final String NOTIF_FIELD_DATA_ID = "id";


    /**
     * TENotificationManager compares both type values case-insensitively against msgtype.
     */
    public static final String NOTIF_TYPE_VIEW_TRIP = "net.solsavan.customer.VIEW_TRIP";
    public static final String NOTIF_TYPE_RATE_TRIP = "RATE_TRIP";

    public static final String NOTIF_FIELD_TITLE = "title";
    public static final String NOTIF_FIELD_MSG = "msg";
    public static final String NOTIF_FIELD_DATA = "data";
    /**
     * msgtype is looked up inside the data JSON, not in the top-level map.
     */
    public static final String NOTIF_FIELD_DATA_TYPE = "msgtype";

    private String mPayloadType;
    private JSONObject mPayload;

    private String mTitle;
    private String mDesc;
    private String mDrvname;
    private String mId;

    public void setId(String mId) {
        this.mId = mId;
    }

    public String getId() {
        return mId;
    }

    private String mTid;
    private String mRegno;

    public String getRegno() {
        return mRegno;
    }

    public String getDrvname() {
        return mDrvname;
    }

    public String getTid() {
        return mTid;
    }

    public TENotification(Map<String, String> rawData) {
        initVariables();
        parseMsgMap(rawData);
    }


    public TENotification() {

        initVariables();
    }

    private void initVariables() {

        // Resets five fields; mTid, mDrvname and mRegno keep their default null.
        mPayloadType = null;
        mPayload = null;
        mTitle = null;
        mDesc = null;
        mId = null;
    }


    private void parseMsgMap(Map<String, String> rawDataMap) {


        mTitle = rawDataMap.get(TENotification.NOTIF_FIELD_TITLE);
        mDesc = rawDataMap.get(TENotification.NOTIF_FIELD_MSG);
        String strDataJson = rawDataMap.get(TENotification.NOTIF_FIELD_DATA);

        // Without a data entry, the title and description are still set but the type stays null,
        // and processNotification ignores such a message.
        if (strDataJson == null)
            return;

        try {
            // Each key is checked with has() first, so a missing key leaves its field null instead
            // of throwing. For example, {"msgtype":"RATE_TRIP","tid":"42"} sets only the type and
            // tid.
            mPayload = new JSONObject(strDataJson);

            if (mPayload.has(TENotification.NOTIF_FIELD_DATA_TYPE)) {
                mPayloadType = mPayload.getString(TENotification.NOTIF_FIELD_DATA_TYPE);
            }

            if (mPayload.has(TENotification.NOTIF_FIELD_DATA_TID)) {
                mTid = mPayload.getString(TENotification.NOTIF_FIELD_DATA_TID);
            }

            if (mPayload.has(TENotification.NOTIF_FIELD_DATA_DRVNAME)) {
                mDrvname = mPayload.getString(TENotification.NOTIF_FIELD_DATA_DRVNAME);
            }

            if (mPayload.has(TENotification.NOTIF_FIELD_DATA_REGNO)) {
                mRegno = mPayload.getString(TENotification.NOTIF_FIELD_DATA_REGNO);
            }

            if (mPayload.has(NOTIF_FIELD_DATA_ID)) {
                mId = mPayload.getString(NOTIF_FIELD_DATA_ID);
            }


        } catch (JSONException jex) {

            // The exception is logged and not rethrown; fields parsed before the failure keep
            // their values.
            Log.e(TENotification.TAG, jex.getMessage());
        }

    }

    public String getTitle() {
        return mTitle;
    }

    public String getDesc() {
        return mDesc;
    }

    public String getMsgType() {
        return mPayloadType;
    }

    public JSONObject getPayload() {
        return mPayload;
    }

    /**
     * Replaces only the JSON; type, tid and the other derived fields are not re-read from it.
     */
    public void setPayload(JSONObject payload) {
        mPayload = payload;
    }
}
