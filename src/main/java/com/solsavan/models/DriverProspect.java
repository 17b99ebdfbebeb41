/*
 * Models a driver prospect record. The constructor hands the JSON object to parseJSON, which fills
 * the fields that the IDriverProspect getters return. The id and created timestamp are read first
 * and both are required, so if either is missing or the timestamp does not match the UTC pattern,
 * every other field stays null. Optional keys are read only when present, and an error in any one
 * stops the fields read after it. createDocUpdateJSON is a separate static helper that builds a
 * small update payload.
 */
package com.solsavan.models;

import android.util.Log;

import com.solsavan.models.iface.IDriverProspect;
import com.solsavan.teutilslib.TELogger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class DriverProspect  implements IDriverProspect {
    private static final String TAG ="DrvProspect";

    public static final String ID = "_id";
    public static final String DATE = "created";
    public static final String DRIVERNAME = "drivername";
    public static final String SOURCING_USER = "sourcinguser";
    public static final String REGNO = "regno";
    public static final String CONTACT = "contactno";
    public static final String AADHAR = "idnum";
    public static final String DL = "dlnum";
    public static final String DP_IMG = "dpimg";
    public static final String DP_IMG_SM = "dpimgsm";
    public static final String AADHAR_IMG = "aadharimg";
    public static final String PAN_IMG = "panimg";
    public static final String DL_IMG = "dlimg";
    public static final String RC_IMG = "rcimg";
    public static final String INS_IMG = "insuranceimg";
    public static final String RCNUM = "rcnum";
    public static final String CITY = "city";
    public static final String VEHICLE_MODEL = "vehiclemodel";
    public static final String VEHICLE_MODEL_MODEL = "model";
    public static final String VEHICLE_MODEL_CAPACITY = "capacity";

    public static final String IMEI = "imeinum";


    /**
     * Public field set from _id; stays null when the JSON has no _id.
     */
    public String id;
    private Date mDate;
    private String mDrivername;
    private String mSourcingUser;
    private String mRegno;

    private String mModel;

    private String mCity;

    private String mContact;
    private String mIDnum;
    private String mDlnum;
    private String mDlimg;
    private String mDpimg;
    private String mDpimgSm;
    private String mPanimg;
    private String mAadharimg;
    private String mRCImg;
    private String mInsuranceImg;

    private JSONObject mProspectJSON;

    /**
     * Parsing happens here once; the getters only return what it stored, and nothing updates the
     * fields afterwards.
     */
    public DriverProspect(JSONObject prospectJSON) {
        mProspectJSON = prospectJSON;
        parseJSON();
    }

    /**
     * Builds an object holding _id set to drvProspectId and one caller-chosen key set to imgData.
     * If a put fails, the error is logged and the object is returned with the keys added so far.
     */
    public static JSONObject createDocUpdateJSON(String drvProspectId, String key, String imgData){
        JSONObject nameValJSON = null;

        try {
            nameValJSON = new JSONObject();
            nameValJSON.put(ID, drvProspectId);
            nameValJSON.put(key, imgData);
        }catch(JSONException exp){
            TELogger.log(Log.ERROR, TAG, exp.getMessage());
        }
        return nameValJSON;
    }

    private void parseJSON(){
        try{
            // Reads come in the order below, so the position of a key here decides which fields
            // survive an earlier failure.
            this.id = mProspectJSON.getString(ID);
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            // getString throws when created is missing, so a prospect without a creation time
            // keeps only its id.
            String dateStr = mProspectJSON.getString(DATE);
            mDate = formatter.parse(dateStr);

            if (mProspectJSON.has(DRIVERNAME))
                mDrivername = mProspectJSON.getString(DRIVERNAME);

            if (mProspectJSON.has(REGNO))
                mRegno = mProspectJSON.getString(REGNO);

            if (mProspectJSON.has(CONTACT))
                mContact = mProspectJSON.getString(CONTACT);

            if (mProspectJSON.has(VEHICLE_MODEL)) {
                // vehiclemodel must be an object; only its model string is kept, null when absent,
                // and capacity is not read here.
                mModel = mProspectJSON.getJSONObject(VEHICLE_MODEL).optString(VEHICLE_MODEL_MODEL, null);
            }

            if (mProspectJSON.has(CITY))
                mCity = mProspectJSON.getString(CITY);

            //For each image, update respectively
            if (mProspectJSON.has(DP_IMG))
                mDpimg = mProspectJSON.getString(DP_IMG);

            if (mProspectJSON.has(DP_IMG_SM))
                mDpimgSm = mProspectJSON.getString(DP_IMG_SM);

            // Image fields hold the strings from the JSON as they are; nothing here checks or
            // decodes them.
            if (mProspectJSON.has(PAN_IMG))
                mPanimg = mProspectJSON.getString(PAN_IMG);

            if (mProspectJSON.has(DL_IMG))
                mDlimg = mProspectJSON.getString(DL_IMG);

            if (mProspectJSON.has(AADHAR_IMG))
                mAadharimg = mProspectJSON.getString(AADHAR_IMG);

            if (mProspectJSON.has(RC_IMG))
                mRCImg = mProspectJSON.getString(RC_IMG);

            if (mProspectJSON.has(INS_IMG))
                mInsuranceImg = mProspectJSON.getString(INS_IMG);

            // Read from the idnum key and returned by getIdNum.
            if (mProspectJSON.has(AADHAR))
                mIDnum = mProspectJSON.getString(AADHAR);

            // Read from dlnum and returned by getDlNum; this is the last key read, so any earlier
            // error leaves it null.
            if (mProspectJSON.has(DL))
                mDlnum = mProspectJSON.getString(DL);

        }catch (JSONException exp){
            System.out.println("Error::DrvDeduction::JSONException::" + exp.getMessage());
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getDrivername() {
        return mDrivername;
    }

    @Override
    public String getRegno() {
        return mRegno;
    }

    @Override
    public String getModel() {
        return mModel;
    }

    @Override
    public String getContact() {
        return mContact;
    }

    @Override
    public String getIdNum() {
        return mIDnum;
    }

    @Override
    public String getDlNum(){
        return mDlnum;
    }

    @Override
    public String getDlImg() {
        return mDlimg;
    }

    @Override
    public String getDpImg() {
        return mDpimg;
    }


    @Override
    public String getAadharImg() {
        return mAadharimg;
    }

    @Override
    public String getPanImg() { return mPanimg; }

    @Override
    public String getRCImg() {
        return mRCImg;
    }

    @Override
    public String getInsImg() {
        return mInsuranceImg;
    }

    @Override
    public String getProspectId() {
        // Same value as the public id field.
        return id;
    }

    @Override
    public String getCity() {
        return mCity;
    }

    @Override
    public String getLoadareatype() {
        return null;
    }

    @Override
    public String getRCNum() {
        return null;
    }
}
