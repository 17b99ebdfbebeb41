/*
 * Wraps a ticket's JSON object in one of two ways. When built from server JSON, parseJSON copies
 * the id, date, status, issue, ticket number, customer name, resolution and public comments into
 * fields that the ITicket getters return. When built empty, the setters and addComment write
 * straight into the JSON, which getJSON then hands out. The setters change only the JSON and never
 * the parsed fields, so the getters report what was present at construction. The static
 * createTicket builds a separate driver-raised ticket object without needing an instance, and
 * dates travel as UTC text with milliseconds and a trailing literal Z.
 */
package com.solsavan.models;

import android.util.Log;

import com.solsavan.models.iface.ITicket;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Ticket implements ITicket {
    private static final String TAG = "Ticket";

    /**
     * Backing JSON for both ways of building a ticket; setters and addComment change it in place,
     * and getJSON returns this same object.
     */
    private JSONObject mTicketJSON;

    private Date mDate;

    private String mStatus;

    private String mIssue;

    private String mTktNo;

    private String mcustomername;

    private String mResolution;

    private String mComments;

    /**
     * One display line per comment entry, indexed like the JSON array; slots for entries without a
     * comment key stay null.
     */
    private String[] mCommentsArray;

    /**
     * Copied from the _id key during parsing; stays null for tickets built with the no-argument
     * constructor.
     */
    public String id;

    public static final String ID = "_id";

    public static final String STATUS = "status";

    public static final String TKTNO = "ticketno";

    public static final String ISSUE = "issue";

    public static final String DATE = "date";

    public static final String CUSTOMER = "customer";

    public static final String CUSTOMER_NAME = "customername";

    public static final String DRIVER = "driver";

    public static final String DRIVERNAME = "drivername";

    public static final String RESOLUTION = "resolution";

    public static final String REGNO = "regno";

    public static final String VEHICLE = "vehicle";

    public static final String TRIP = "transportrequest";

    /**
     * Same key text as ID, but used inside the nested transportrequest object that setTrip builds.
     */
    public static final String TRIP_ID = "_id";

    public static final String TRIP_TID = "tid";

    public static final String CATEGORY_CUSTOMER = "CUSTOMER";

    public static final String CATEGORY_DRIVER = "DRIVER";

    public static final String CREATEDBYGRP = "createdbygrp";

    public static final String CATEGORY = "category";

    public static final String CREATEDBY_CUSTOMER = "customer";

    /**
     * A driver-raised ticket is tagged with the vehicle group, as createTicket does, while the key
     * name still says driver in CATEGORY_DRIVER.
     */
    public static final String CREATEDBY_DRIVER = "vehicle";

    public static final String COMMENTS = "pubcomments";

    public static final String COMMENT = "comment";

    public static final String USERNM = "usernm";

    public Ticket(JSONObject ticketJSON)
    {
        mTicketJSON = ticketJSON;
        // Parsing happens once here, so the getter fields are filled now and are not refreshed by
        // later setter calls.
        parseJSON();
    }

    public Ticket()
    {
        mTicketJSON = new JSONObject();
        try {
            // Marks tickets composed on the device; every ticket made through this constructor
            // carries this key before any setter runs.
            mTicketJSON.put("mode", "APP");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setIssue(String issue)
    {
        try {
            mTicketJSON.put(ISSUE, issue);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setCustomer(String name, String customerId)
    {
        try {
            mTicketJSON.put(CUSTOMER_NAME, name);
            mTicketJSON.put(CUSTOMER, customerId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setDriver(String drivername, String driverId)
    {
        try {
            mTicketJSON.put(DRIVER, driverId);
            mTicketJSON.put(DRIVERNAME, drivername);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setVehicle(String regno, String vehicleId)
    {
        try {
            mTicketJSON.put(REGNO, regno);
            mTicketJSON.put(VEHICLE, vehicleId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setCategory(String category)
    {
        try {
            mTicketJSON.put(CATEGORY, category);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setCreatedByGrp(String grp)
    {
        try {
            mTicketJSON.put(CREATEDBYGRP, grp);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the trip as a nested object with _id and tid, replacing any trip already on the
     * ticket.
     */
    public void setTrip(String tid, String id)
    {
        try {
            JSONObject trip = new JSONObject();
            trip.put(TRIP_ID, id);
            trip.put(TRIP_TID, tid);

            mTicketJSON.put(TRIP, trip);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void addComment(String username, String comment)
    {
        JSONArray pubcomments = null;
        try {
            // A null or empty comment is dropped before the JSON is touched.
            if (comment == null || comment.isEmpty())
                return;

            // Reusing the existing array keeps earlier comments; the array is put back afterwards
            // so the key exists even when the array was just created.
            if (mTicketJSON.has(COMMENTS))
                pubcomments= mTicketJSON.getJSONArray(COMMENTS);
            else
                pubcomments = new JSONArray();

            JSONObject publicComment = new JSONObject();
            // The timestamp is formatted in UTC to match the pattern's literal Z, the same form
            // parseJSON reads back.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            publicComment.put(DATE, simpleDateFormat.format(new Date()));
            publicComment.put(USERNM, username);
            publicComment.put(COMMENT, comment);

            pubcomments.put(publicComment);

            mTicketJSON.put(COMMENTS, pubcomments);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private void parseJSON()
    {
        try {
            // id and date are read unconditionally, so if either is missing the exception skips
            // every later field and leaves it null.
            id = mTicketJSON.getString(ID);

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            mDate = simpleDateFormat.parse(mTicketJSON.getString(DATE));
            if (mTicketJSON.has(STATUS))
                mStatus = mTicketJSON.getString(STATUS);

            if (mTicketJSON.has(ISSUE))
                mIssue = mTicketJSON.getString(ISSUE);

            // The ticket number is read as a long, so a numeric 1042 becomes the text 1042 with no
            // decimal part.
            if (mTicketJSON.has(TKTNO))
                mTktNo = String.valueOf(mTicketJSON.getLong(TKTNO));

            if (mTicketJSON.has(CUSTOMER_NAME))
                mcustomername = mTicketJSON.getString(CUSTOMER_NAME);

            if (mTicketJSON.has(RESOLUTION))
                mResolution = mTicketJSON.getString(RESOLUTION);

            if (mTicketJSON.has(COMMENTS)) {
                JSONArray pubcomments = mTicketJSON.getJSONArray(COMMENTS);

                StringBuilder sBuilder = new StringBuilder();
                // An empty array leaves mComments and mCommentsArray null rather than empty.
                if (pubcomments != null && pubcomments.length()>0) {
                    mCommentsArray = new String[pubcomments.length()];
                    for(int i=0;i<pubcomments.length();i++){

                        JSONObject jsonObject = pubcomments.getJSONObject(i);

                        // An entry with a comment also needs a date, and a malformed date throws
                        // ParseException and abandons the remaining comments.
                        if (jsonObject.has(COMMENT)) {
                            Date date = simpleDateFormat.parse(jsonObject.getString(DATE));
                            // No zone is set on the display format, so the UTC instant is shown in
                            // the device's default zone; a late-evening UTC time can therefore
                            // show as the next day.
                            SimpleDateFormat displayDateFmt = new SimpleDateFormat("dd/MM/yyyy");
                            sBuilder.append(displayDateFmt.format(date)+ " " + jsonObject.getString(COMMENT));
                            mCommentsArray[i] = displayDateFmt.format(date)+ " " + jsonObject.getString(COMMENT);
                            // Every line, the last included, ends with the platform separator, so
                            // two comments give two lines plus a trailing separator.
                            sBuilder.append(System.getProperty("line.separator"));
                        }
                    }
                    mComments = sBuilder.toString();
                }

            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds a driver-raised ticket as plain JSON with fixed category DRIVER, created-by group
     * vehicle and assigned group sourcing. The vehicle id is added only when non-empty, and a
     * single timestamped comment by the driver only when comments is non-empty. On a JSON error it
     * logs and returns whatever was filled so far.
     */
    public static JSONObject createTicket(String regno, String driverId,
                                   String vehicleId, String driverName, String comments, String issue) {
        JSONObject ticket = new JSONObject();
        try {
            ticket.put(DRIVERNAME, driverName);
            ticket.put(DRIVER, driverId);
            ticket.put(REGNO, regno);
            if(vehicleId != null && !vehicleId.isEmpty()){
                ticket.put(VEHICLE, vehicleId);
            }
            ticket.put(CREATEDBYGRP, CREATEDBY_DRIVER);
            ticket.put(CATEGORY, CATEGORY_DRIVER);
            ticket.put("assignedgrp", "sourcing");
            ticket.put(ISSUE, issue);
            if(comments != null && !comments.isEmpty())
            {
                JSONArray jsonArray = new JSONArray();
                JSONObject publicComment = new JSONObject();
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

                publicComment.put(DATE, simpleDateFormat.format(new Date()));
                publicComment.put(USERNM, driverName);
                publicComment.put(COMMENT, comments);

                jsonArray.put(publicComment);

                ticket.put(COMMENTS,jsonArray);
            }

        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }

        return ticket;

    }

    @Override
    public String issue() {
        return mIssue;
    }

    @Override
    public Date date() {
        return mDate;
    }

    @Override
    public String ticketno() {
        return mTktNo;
    }

    @Override
    public String resolution() {
        return mResolution;
    }

    @Override
    public String customerName() {
        return mcustomername;
    }

    @Override
    public String status() {
        return mStatus;
    }

    /**
     * Returns the backing object itself, so changes by the caller or by later setters show
     * through.
     */
    @Override
    public JSONObject getJSON() {
        return mTicketJSON;
    }

    /**
     * Null when the ticket had no comments or was built locally.
     */
    @Override
    public String pubcommentsConcatenated() {
        return mComments;
    }

    @Override
    public String[] pubcomments() {
        return mCommentsArray;
    }
}
