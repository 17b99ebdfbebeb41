/*
 * Turns one incentive JSON object into typed fields and offers a static sum of incentive amounts.
 * Parsing runs once from the constructor, so the getters return values fixed at construction. The
 * source object is kept for getJSONStr.
 */
package com.solsavan.models;

import com.solsavan.models.iface.IDrvIncentive;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class DrvIncentive implements IDrvIncentive
{
    private static final String TAG = "DrvIncentive";

	public static final String ID= "_id";
	public static final String DATE = "date";
	public static final String COMMENT = "comment";

	public static final String NAME = "name";
	public static final String DESC = "desc";
	public static final String PERIOD = "period";
	public static final String AMOUNT = "amount";




    private JSONObject mIncentiveJSON;
    private Date mDate;
    private String mName;
    private String mPeriod;
    private String mComment;
    private String mDesc;
    private float mAmount;


    public String id;

    /**
     * Name defaults to "" and amount to 0 when their keys are absent. Period, comment and
     * description stay null, like the date.
     */
    public DrvIncentive(JSONObject jsonObj) {
        this.mIncentiveJSON = jsonObj;
        mName = "";
        mAmount = 0f;
        mComment = null;
        mDesc = null;
        parseJSON();
    }
    private void parseJSON() {
        try {
            // Only the id is required. A missing id throws and skips every other field.
            id = mIncentiveJSON.getString(ID);

            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            // The date is optional here, unlike in deductions and payments, so getDate can return
            // null. The pattern needs milliseconds and a trailing Z read as UTC. A bad value
            // throws ParseException and skips the fields below.
            if(mIncentiveJSON.has(DATE))
                mDate = format.parse(mIncentiveJSON.getString(DATE));
            if(mIncentiveJSON.has(NAME))
                mName = mIncentiveJSON.getString(NAME);
            if(mIncentiveJSON.has(PERIOD))
                mPeriod = mIncentiveJSON.getString(PERIOD);

           if(mIncentiveJSON.has(COMMENT))
                mComment = mIncentiveJSON.getString(COMMENT);

            if(mIncentiveJSON.has(DESC))
                mDesc = mIncentiveJSON.getString(DESC);

            // A non-numeric amount throws JSONException. The amount then stays 0, but fields read
            // earlier are kept.
            if(mIncentiveJSON.has(AMOUNT))
                mAmount = (float)mIncentiveJSON.getDouble(AMOUNT);

        }
        catch (JSONException e) {
            e.printStackTrace();
            System.out.println("Error::DrvIncentive::JSONException::"+ e.getMessage());
        }
        catch (ParseException e) {
            e.printStackTrace();
        }
    }


    /**
     * Sums getAmount over the list. A null or empty list gives 0. Example: amounts 100 and 25.5
     * give 125.5.
     */
    public static float getIncentiveSummaryAmt(List<IDrvIncentive> ls){


        float amt = 0f;
        if (ls != null) {
            for (int i = 0; i < ls.size(); i++) {
                IDrvIncentive itm = ls.get(i);
                amt += itm.getAmount();
            }
        }
        return  amt;
    }


    // Getters
    @Override
    public Date getDate() {
        return mDate;
    }

    @Override
    public String getName() { return mName; }

    @Override
    public String getPeriod() { return mPeriod; }

    @Override
    public String getDesc() {
        return mDesc;
    }

    @Override
    public String getComment() {return mComment; }

    @Override
    public float getAmount() {
        return mAmount;
    }

    @Override
    public String getJSONStr() {
        return mIncentiveJSON.toString();
    }
}
