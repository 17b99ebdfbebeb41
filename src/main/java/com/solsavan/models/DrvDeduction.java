/*
 * Turns one deduction JSON object into typed fields and offers static helpers that add up
 * deduction amounts. The constructor sets defaults and then parses at once, so every getter
 * returns values fixed at construction. The source object is kept only so getJSONStr can return
 * it. The static totals work on any IDrvDeduction list, such as the one DrvDeductions builds.
 */
package com.solsavan.models;

import com.solsavan.models.iface.IDrvDeduction;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DrvDeduction implements IDrvDeduction
{
    private static final String TAG = "DrvDeduction";

	public static final String ID= "_id";
	public static final String DATE = "date";
	public static final String COMMENT = "comment";
	public static final String COMMENTS = "comments";
	public static final String TYPE = "type";
	public static final String ISSUE = "issue";
	public static final String AMOUNT = "amount";

    private JSONObject mDeductionJSON;
    private Date mDate;
    private String mType;
    private String mIssue;
    private String mComments;
    private float mAmount;

    public String id;

    /**
     * Type and amount get defaults before parsing, so they stay "" and 0 when their keys are
     * absent or parsing stops early. Issue and comments stay null in those cases.
     */
    public DrvDeduction(JSONObject jsonObj) {
        this.mDeductionJSON = jsonObj;
        mType = "";
        mAmount = 0f;
        parseJSON();
    }

    /**
     * Adds getAmount over the list in order. The list must not be null, and an empty list gives 0.
     * Example: amounts 10.5 and 4.5 give 15.0.
     */
    public static float getTotalDeduction(List<IDrvDeduction> ls){
        float totalDeduction = 0f;

        for (int i = 0; i < ls.size(); i++) {
            IDrvDeduction itm = ls.get(i);
            totalDeduction += itm.getAmount();
        }

       return totalDeduction;
    }

    private void parseJSON() {
        try {
            // The id and date are read first and are required. A missing key throws JSONException
            // and an unparseable date throws ParseException; either one skips every field after
            // it.
            id = mDeductionJSON.getString(ID);

            // Expects millisecond precision and a literal trailing Z, read as UTC. A value without
            // the ".SSS" part fails to parse.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            mDate = format.parse(mDeductionJSON.getString(DATE));
            if(mDeductionJSON.has(TYPE))
                mType = mDeductionJSON.getString(TYPE);
            if(mDeductionJSON.has(ISSUE))
                mIssue = mDeductionJSON.getString(ISSUE);
            if(mDeductionJSON.has(COMMENTS) ){

                // Joins all comment texts, one per line
                JSONArray commentsArr = mDeductionJSON.getJSONArray(COMMENTS);
                StringBuffer strBfr = new StringBuffer();
                // An empty comments array leaves mComments null rather than an empty string.
                if(commentsArr != null && commentsArr.length() > 0){

                    // Elements without a comment key are skipped, and each kept text gets a line
                    // separator. So [{comment:a},{},{comment:b}] yields "a", separator, "b",
                    // separator. A non-object element throws, which ends parsing before the amount
                    // is read.
                    for(int i=0; i < commentsArr.length(); i++){

                        JSONObject jsonObject = commentsArr.getJSONObject(i);
                        if(jsonObject.has(COMMENT)) {

                            strBfr.append(jsonObject.getString(COMMENT));
                            strBfr.append(System.getProperty("line.separator"));
                            }

                        }
                    mComments = strBfr.toString();

                }
                }

            // Stored as float, so the JSON double keeps only about seven significant digits.
            if(mDeductionJSON.has(AMOUNT))
                mAmount = (float)mDeductionJSON.getDouble(AMOUNT);
        }
        catch (JSONException e) {
            System.out.println("Error::DrvDeduction::JSONException::"+ e.getMessage());
        }
        catch (ParseException e) {
            e.printStackTrace();
        }
    }



    /**
     * Gives the same sum as getTotalDeduction, but a null list returns 0 instead of failing.
     */
    public static float getDedSummaryAmt(List<IDrvDeduction> ls){

        float dedAmt = 0f;
        if (ls != null) {
            for (int i = 0; i < ls.size(); i++) {
                IDrvDeduction itm = ls.get(i);
                dedAmt += itm.getAmount();
            }
        }
        return  dedAmt;
    }




    // Getters
    @Override
    public Date getDate() {
        return mDate;
    }
    @Override
    public String getType() {
        return mType;
    }
    @Override
    public String getIssue() {
        return mIssue;
    }
    @Override
    public String getComment() {
        return mComments;
    }
    @Override
    public float getAmount() {
        return mAmount;
    }
    /**
     * Returns the JSON this object was built from, including keys this class does not parse.
     */
    @Override
    public String getJSONStr() {
        return mDeductionJSON.toString();
    }
}
