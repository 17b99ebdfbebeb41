/*
 * Models a user account as parsed from a server JSON document, and builds the JSON bodies sent for
 * registration, profile, address, password and single-field updates. The constructor parses the
 * string once. parseJSON then copies top-level keys, the settings.driver and settings.client
 * sub-objects, the address and the rate plan list into fields. The getters read only those fields,
 * and the setters change a field without touching the stored JSON. The static create methods share
 * no state with instances, but several use the same key constants, so renaming a shared constant
 * changes both what is read and what is sent.
 */
package com.solsavan.models;

import android.util.Log;

import com.solsavan.teutilslib.TELogger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User {

    private static final String TAG = "User";

    private static final String USERNAME = "username";
    private static final String PASSWORD = "password";
    private static final String SETTINGS = "settings";
    private static final String DRIVER = "driver";
    private static final String CASH_PICKUP = "cashatpickup";
    private static final String CLIENT = "client";
    /**
     * parseJSON reads these image keys from settings.driver, and createUserJSON also writes
     * DP_IMG_SM at the top level.
     */
    public static final String DP_IMG_SM = "dpimgsm";
    public static final String DP_IMG = "dpimg";
    public static final String PAN_IMG = "panimg";
    public static final String DL_IMG = "dlimg";
    public static final String DL_BACK_IMG = "dlbackimg";

    /**
     * Keys of the bankdetails object nested under settings.driver; AADHAR (idnum) and DL (dlnum)
     * are read from settings.driver as well.
     */
    public static final String BANKDETAILS = "bankdetails";
    public static final String BANKDETAILS_ACCT = "acctno";
    public static final String BANKDETAILS_IFSC = "ifsccode";
    public static final String BANKDETAILS_BANK = "bankname";
    public static final String AADHAR_IMG = "aadharimg";
    public static final String AADHAR = "idnum";
    public static final String DL = "dlnum";
    public static final String FB_UID = "fbuid";

    private static final String CONTACT = "contact";
    private static final String OTHER_CONTACT = "othercontact";
    private static final String LOADAREATYPE = "loadareatype";
    private static final String GOODS_DESC = "goodsdescription";
    private static final String BILLING_PERIOD = "billingperiod";
    private static final String PODCOLLECTION = "podcollection";
    /**
     * Both amounts are read as doubles from settings.client.
     */
    private static final String CREDITS = "credsrecvamt";
    private static final String OUTSTANDING = "orecvamt";

    private static final String RATING = "rating";
    private static final String CITY = "city";
    /**
     * Each rate plan entry carries a capacity and a rateplan; parseJSON turns the list into
     * mRateplanMap.
     */
    public static final String RATEPLANS = "rateplans";
    public static final String RATEPLANS_RATEPLAN = "rateplan";
    public static final String RATEPLANS_CAPACITY = "capacity";

    private static final String ALTERNATE_EMAIL = "alternateemail";
    private static final String REFERENCE = "reference";
    /**
     * createAddrObject writes these keys and parseJSON reads the address object back. ADDR_CITY
     * has the same text as CITY, but it sits inside the address object while CITY is at the top
     * level.
     */
    public static final String ADDR_AUTOCOMPADDR = "autocompaddr";
    public static final String ADDR_ACTUALADDR = "actualaddr";
    public static final String ADDR_LOC = "loc";
    public static final String ADDR_CITY = "city";
    public static final String ADDR_POSTALCODE = "postal_code";
    public static final String ADDR_LOCALITY = "sublocality";
    private static final String CLASSIFICATION = "classification";

    /**
     * Integer fields of the settings.driver.shiftstart and shiftend objects.
     */
    private static final String HOUR = "hour";
    private static final String MINS = "mins";
    private static final String COMPANYNAME = "companyName";
    private static final String DISPLAYNAME = "displayName";
    private static final String FIRSTNAME = "firstName";
    private static final String LASTNAME = "lastName";
    private static final String EMAIL = "email";
    
    private static final String REFERUID = "refer";
    private static final String FB_TOKEN = "fbtoken";
    private static final String ADDR = "address";
    private static final String IMEI = "imei";
    /**
     * Fixed value that createUserJSON writes under the reference key on every call.
     */
    private static final String REFERENCE_APP = "APP";
    private static final String IS_BIZ_CLIENT = "isbizclient";
    private static final String GSTID = "gstid";
    private static final String SHIFT_START = "shiftstart";
    private static final String SHIFT_END = "shiftend";

    /**
     * parseJSON stores the classification string as received and never compares it to these
     * values.
     */
    public static final String CLASSIFICATION_GOLD = "GOLD";
    public static final String CLASSIFICATION_SILVER = "SILVER";
    public static final String CLASSIFICATION_PLATINUM = "PLATINUM";

    private String mRating = null;
    private String mCity = null;
    private String mAddress;
    private String mContact;
    private String mAltContact;
    private String mUserName;
    private String mUserId;
    private String mEmail;
    private String mBillingPeriod;
    /**
     * Numeric and boolean fields stay 0.0 or false when their key is absent or when parsing
     * stopped before reaching them.
     */
    private double mOutstanding;
    private boolean mPODColl;
    private boolean mCashAtPickup;
    private double mCredits;

    private String mDisplayname;
    private String mFirstname;
    private String mLastname;
    private String mCompanyname;
    private String mGSTIN;

    private String mDpimg;
    private String mDpimgSm;
    private String mPanimg;
    private String mDlimg;
    private String mDlBackimg;
    private String mAadharimg;
    private String mDlnum;
    private String mIDnum;
    private String mBankname;
    private String mBankacct;
    private String mBankifsc;
    private String mClassification;
    /**
     * Shift times as Date values and as formatted text; all four stay null unless settings.driver
     * supplies them.
     */
    private Date mShiftStartDate;
    private String mShiftStartTimeStr;
    private Date mShiftEndTimeDate;
    private String mShiftEndTimeStr;

    private String mLoadAreaType;
    private String mGoodsDesc;

    /**
     * The parsed source object, kept as is; it is null when the constructor's input was not valid
     * JSON.
     */
    private JSONObject mUserJSON;
    /**
     * Stays null until a roles array is parsed, and IsVehicleUser checks for that null.
     */
    private ArrayList<String> mRoles;
    /**
     * Created up front so getRateplans never returns null. It is keyed by capacity, so two plans
     * with the same capacity keep only the later one.
     */
    private HashMap<Float, String> mRateplanMap = new HashMap<>();

    /**
     * If the string is not valid JSON, the exception is swallowed, mUserJSON stays null and every
     * field keeps its default. Errors raised inside parseJSON are logged there instead.
     */
    public User(String userJSON) {
        try {
            mUserJSON = new JSONObject(userJSON);
            parseJSON(mUserJSON);
        } catch (JSONException ex) {
        }
    }

    public String getCompanyname() {
        return mCompanyname;
    }

    public String getGSTIN() {
        return mGSTIN;
    }

    public String getDisplayname() {
        return mDisplayname;
    }

    public void setDisplayname(String displayname) {
        this.mDisplayname = displayname;
    }

    public void setUserId(String uid) {
        this.mUserId = uid;
    }

    public String getUserId() {
        return mUserId;
    }

    public String getRating() {
        return mRating;
    }

    public String getCity() {
        return mCity;
    }

    public String getUserDPImgName() {
        return mDpimg;
    }

    public String getUserDPSmallImgName() {
        return mDpimgSm;
    }

    public String getUserDLImgName() {
        return mDlimg;
    }

    public String getUserDLBackImgName() {
        return mDlBackimg;
    }

    public String getUserPanImgName() {
        return mPanimg;
    }

    public String getUserAadharImgName() {
        return mAadharimg;
    }

    public String getAddress() {
        return mAddress;
    }

    public String getClassification() {
        return mClassification;
    }

    public double getOutStanding() {
        return mOutstanding;
    }

    public double getCredits() {
        return mCredits;
    }

    /**
     * Returns the stored object itself, so a caller's edits to it show up in later getJSON calls
     * but never reach the parsed fields.
     */
    public JSONObject getJSON() {
        return mUserJSON;
    }

    /**
     * True only when a roles array was present and contains the exact string vehicle; with no
     * array the result is false.
     */
    public boolean IsVehicleUser() {
        return mRoles != null && mRoles.contains("vehicle");
    }

    /**
     * Returns the live map rather than a copy, so a caller's changes alter this user's rate plans.
     */
    public HashMap<Float, String> getRateplans() {
        return mRateplanMap;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        this.mEmail = email;
    }

    public String getUserName() {

        return mUserName;
    }

    public void setUserName(String userName) {
        this.mUserName = userName;
    }

    public String getFirstname() {
        return mFirstname;
    }

    /**
     * Text in the hh:mm a pattern: hour 14 and mins 30 give 02:30 PM.
     */
    public String getShiftStart() {
        return mShiftStartTimeStr;
    }

    public String getShiftEnd() {
        return mShiftEndTimeStr;
    }

    /**
     * The date part, seconds and milliseconds come from the moment the user was parsed, not from
     * the JSON.
     */
    public Date getShiftStartDate() {
        return mShiftStartDate;
    }

    public Date getShiftEndDate() {
        return mShiftEndTimeDate;
    }

    public void setFirstname(String firstName) {
        this.mFirstname = firstName;
    }

    public String getLastname() {
        return mLastname;
    }

    public void setLastname(String lastname) {
        this.mLastname = lastname;
    }

    public String getContact() {
        return mContact;
    }

    public String getAltContact() {
        return mAltContact;
    }

    public String getLoadAreaType() {
        return mLoadAreaType;
    }

    public String getBillingPeriod() {
        return mBillingPeriod;
    }

    public String getGoodsDesc() {
        return mGoodsDesc;
    }

    public String getDLNumber() {
        return mDlnum;
    }

    public String getIDNum() {
        return mIDnum;
    }

    public String getBankName() {
        return mBankname;
    }

    public String getBankAcctNum() {
        return mBankacct;
    }

    public String getBankIFSCCOde() {
        return mBankifsc;
    }

    public boolean getIsPODColl() {
        return mPODColl;
    }

    public boolean getIsCashAtPickup() {
        return mCashAtPickup;
    }

    /**
     * True only for a billing period of DAILY in any letter case, such as daily or Daily. A null,
     * empty or any other period, such as WEEKLY, gives false.
     */
    public boolean getIsCashAtDrop() {
        return mBillingPeriod != null && !mBillingPeriod.isEmpty() && mBillingPeriod.equalsIgnoreCase("DAILY");
    }

    /**
     * Builds the registration body. The username always goes under _id and the password under
     * fbaseid. appver is added only when positive, and gadid, fbuid and locale only when non-null
     * and non-empty. A JSONException during the puts is swallowed and the partly filled object is
     * returned.
     */
    public static JSONObject createRegistrationUserJSON(String username, String password, String locale, int appVer, String gadId, String fbUid) {
        JSONObject createdUserJSON = null;
        try {
            createdUserJSON = new JSONObject();
            createdUserJSON.put("_id", username);
            createdUserJSON.put("fbaseid", password);
            if (appVer > 0) {
                createdUserJSON.put("appver", appVer);
            }
            if (gadId != null && !gadId.isEmpty()) {
                createdUserJSON.put("gadid", gadId);
            }
            if (fbUid != null && !fbUid.isEmpty()) {
                createdUserJSON.put("fbuid", fbUid);
            }
            if (locale != null && !locale.isEmpty()) {
                createdUserJSON.put("locale", locale);
            }
        } catch (JSONException ex) {
        }
        return createdUserJSON;
    }

    /**
     * Builds a two-key body that names the user by _id and sets one field: (u1, city, Pune) gives
     * {"_id":"u1","city":"Pune"}.
     */
    public static JSONObject createDocUpdateUserJSON(String username, String key, String value) {
        JSONObject createdUserJSON = null;
        try {
            createdUserJSON = new JSONObject();
            createdUserJSON.put("_id", username);
            createdUserJSON.put(key, value);
        } catch (JSONException ex) {
        }
        return createdUserJSON;
    }

    /**
     * Copies each known key that is present into its field and leaves fields of absent keys
     * unchanged. Sections run in a fixed order: top-level strings, roles, rate plans,
     * settings.driver, settings.client, address, classification. The first JSONException ends the
     * whole pass, so every later section keeps its values. The exception is printed and logged
     * rather than rethrown.
     */
    private void parseJSON(JSONObject userJSON) {

        if (userJSON == null) {
            return;
        }

        try {
            if (userJSON.has(USERNAME)) {
                setUserName(userJSON.getString(USERNAME));
            }
            if (userJSON.has("_id")) {
                setUserId(userJSON.getString("_id"));
            }

            if (userJSON.has(FIRSTNAME)) {
                setFirstname(userJSON.getString(FIRSTNAME));
            }
            if (userJSON.has(LASTNAME)) {
                setLastname(userJSON.getString(LASTNAME));
            }

            if (userJSON.has(EMAIL)) {
                setEmail(userJSON.getString(EMAIL));
            }
            if (userJSON.has(DISPLAYNAME)) {
                setDisplayname(userJSON.getString(DISPLAYNAME));
            }
            if (userJSON.has(COMPANYNAME)) {
                mCompanyname = userJSON.getString(COMPANYNAME);
            }
            if (userJSON.has(GSTID)) {
                mGSTIN = userJSON.getString(GSTID);
            }
            if (userJSON.has(CONTACT)) {
                mContact = userJSON.getString(CONTACT);
            }

            if (userJSON.has(OTHER_CONTACT)) {
                mAltContact = userJSON.getString(OTHER_CONTACT);
            }

            if (userJSON.has(RATING)) {
                mRating = userJSON.getString(RATING);
            }
            if (userJSON.has(CITY)) {
                mCity = userJSON.getString(CITY);
            }

            // A present roles key replaces any earlier list with a fresh one that holds each entry
            // as a string.
            if (userJSON.has("roles")) {
                JSONArray rolesArray = userJSON.getJSONArray("roles");
                if (rolesArray != null) {
                    mRoles = new ArrayList<>();
                    for (int i = 0; i < rolesArray.length(); i++) {
                        mRoles.add(rolesArray.getString(i));
                    }
                }
            }

            if (userJSON.has(RATEPLANS)) {
                JSONArray ratePlansArray = userJSON.getJSONArray(RATEPLANS);
                if (ratePlansArray != null) {
                    // An entry becomes a map pair only when its capacity parses to a value above
                    // zero; a missing, empty or null capacity stays at -1 and the entry is
                    // skipped. For example, {capacity:"1.5", rateplan:"R2"} maps 1.5 to R2, while
                    // {capacity:"1.5"} with no rateplan maps 1.5 to null.
                    for (int i = 0; i < ratePlansArray.length(); i++) {
                        JSONObject ratePlanJSON = ratePlansArray.getJSONObject(i);
                        float capacity = -1;
                        String ratePlan = null;
                        if (ratePlanJSON.has(RATEPLANS_CAPACITY)) {
                            String capacityStr = ratePlanJSON.getString(RATEPLANS_CAPACITY);
                            // The text null in any letter case counts as missing, as does an empty
                            // string. A non-numeric value makes Float.parseFloat throw
                            // NumberFormatException, which the JSONException handler below does
                            // not catch.
                            if (capacityStr != null && !capacityStr.equalsIgnoreCase("null") && !capacityStr.isEmpty()) {
                                capacity = Float.parseFloat(capacityStr);
                            }
                        }

                        if (ratePlanJSON.has(RATEPLANS_RATEPLAN)) {
                            ratePlan = ratePlanJSON.getString(RATEPLANS_RATEPLAN);
                            // An empty rate plan, or the text null in any case, becomes a Java
                            // null.
                            if (ratePlan == null || ratePlan.equalsIgnoreCase("null") || ratePlan.isEmpty()) {
                                ratePlan = null;
                            }
                        }
                        if (capacity > 0) {
                            mRateplanMap.put(capacity, ratePlan);
                        }
                    }
                }
            }
            // Driver and client settings are each optional and are read independently, so both may
            // be present.
            if (userJSON.has(SETTINGS)) {
                JSONObject settingsJSON = userJSON.getJSONObject(SETTINGS);
                if (settingsJSON.has(DRIVER)) {
                    JSONObject driverJSON = settingsJSON.getJSONObject(DRIVER);
                    if (driverJSON.has(SHIFT_START)) {
                        JSONObject shiftStartJSON = driverJSON.getJSONObject(SHIFT_START);
                        // getInt throws when hour or mins is absent or not numeric, and that ends
                        // the parse pass here.
                        int hourOfDay = shiftStartJSON.getInt(HOUR);
                        int mins = shiftStartJSON.getInt(MINS);
                        // Only the hour and minute are set, so the calendar keeps today's date and
                        // the current seconds and milliseconds. The formatter uses the same
                        // default time zone as Calendar.getInstance, so the text shows the hour
                        // that was set.
                        Calendar cal = Calendar.getInstance();
                        cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        cal.set(Calendar.MINUTE, mins);
                        mShiftStartDate = cal.getTime();
                        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");
                        sdf.setTimeZone(TimeZone.getDefault());
                        mShiftStartTimeStr = sdf.format(mShiftStartDate);
                    }
                    // Same steps as for shift start, applied to the end time.
                    if (driverJSON.has(SHIFT_END)) {
                        JSONObject shiftEndJSON = driverJSON.getJSONObject(SHIFT_END);
                        int hourOfDay = shiftEndJSON.getInt(HOUR);
                        int mins = shiftEndJSON.getInt(MINS);
                        Calendar cal = Calendar.getInstance();
                        cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        cal.set(Calendar.MINUTE, mins);
                        mShiftEndTimeDate = cal.getTime();
                        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");
                        sdf.setTimeZone(TimeZone.getDefault());
                        mShiftEndTimeStr = sdf.format(mShiftEndTimeDate);
                    }

                    if (driverJSON.has(DP_IMG)) {
                        mDpimg = driverJSON.getString(DP_IMG);
                    }
                    if (driverJSON.has(DP_IMG_SM)) {
                        mDpimgSm = driverJSON.getString(DP_IMG_SM);
                    }
                    if (driverJSON.has(PAN_IMG)) {
                        mPanimg = driverJSON.getString(PAN_IMG);
                    }
                    if (driverJSON.has(DL_IMG)) {
                        mDlimg = driverJSON.getString(DL_IMG);
                    }
                    if (driverJSON.has(DL_BACK_IMG)) {
                        mDlBackimg = driverJSON.getString(DL_BACK_IMG);
                    }
                    if (driverJSON.has(AADHAR_IMG)) {
                        mAadharimg = driverJSON.getString(AADHAR_IMG);
                    }
                    if (driverJSON.has(AADHAR)) {
                        mIDnum = driverJSON.getString(AADHAR);
                    }
                    if (driverJSON.has(DL)) {
                        mDlnum = driverJSON.getString(DL);
                    }

                    // Each bank field is read only if its own key exists, so a partial bankdetails
                    // object fills only some fields.
                    if (driverJSON.has(BANKDETAILS)) {
                        JSONObject bankDetailsJSON = driverJSON.getJSONObject(BANKDETAILS);
                        if (bankDetailsJSON.has(BANKDETAILS_ACCT)) {
                            mBankacct = bankDetailsJSON.getString(BANKDETAILS_ACCT);
                        }
                        if (bankDetailsJSON.has(BANKDETAILS_IFSC)) {
                            mBankifsc = bankDetailsJSON.getString(BANKDETAILS_IFSC);
                        }
                        if (bankDetailsJSON.has(BANKDETAILS_BANK)) {
                            mBankname = bankDetailsJSON.getString(BANKDETAILS_BANK);
                        }
                    }
                }
                if (settingsJSON.has(CLIENT)) {
                    JSONObject clientJSON = settingsJSON.getJSONObject(CLIENT);
                    if (clientJSON.has(LOADAREATYPE)) {
                        mLoadAreaType = clientJSON.getString(LOADAREATYPE);
                    }
                    if (clientJSON.has(GOODS_DESC)) {
                        mGoodsDesc = clientJSON.getString(GOODS_DESC);
                    }
                    if (clientJSON.has(BILLING_PERIOD)) {
                        mBillingPeriod = clientJSON.getString(BILLING_PERIOD);
                    }
                    if (clientJSON.has(PODCOLLECTION)) {
                        // A value that is neither a boolean nor coercible to one throws and ends
                        // parsing.
                        mPODColl = clientJSON.getBoolean(PODCOLLECTION);
                    }
                    if (clientJSON.has(CASH_PICKUP)) {
                        mCashAtPickup = clientJSON.getBoolean(CASH_PICKUP);
                    }

                    if (clientJSON.has(OUTSTANDING)) {
                        mOutstanding = clientJSON.getDouble(OUTSTANDING);
                    }
                    if (clientJSON.has(CREDITS)) {
                        mCredits = clientJSON.getDouble(CREDITS);
                    }
                }

            }

            // When both keys are present, actualaddr is read second and overwrites autocompaddr:
            // autocompaddr MG Road with actualaddr 12 MG Road leaves 12 MG Road. The city,
            // locality, postal code and loc keys of the address are not read back.
            if (userJSON.has(ADDR)) {
                JSONObject addrJSON = userJSON.getJSONObject(ADDR);
                if (addrJSON != null && addrJSON.has(ADDR_AUTOCOMPADDR)) {
                    mAddress = addrJSON.getString(ADDR_AUTOCOMPADDR);
                }

                if (addrJSON != null && addrJSON.has(ADDR_ACTUALADDR)) {
                    mAddress = addrJSON.getString(ADDR_ACTUALADDR);
                }
            }
            // Read last, so a JSONException in any earlier section leaves the classification null.
            if (userJSON.has(CLASSIFICATION)) {
                mClassification = userJSON.getString(CLASSIFICATION);
            }
        } catch (JSONException ex) {
            System.out.println("Error::User::JSONException::" + ex.getMessage());
            TELogger.log(Log.ERROR, TAG, ex.getMessage());
        }
    }

    /**
     * Builds the address object that parseJSON reads back. The autocomplete text is written as
     * given, and the other text fields only when non-null and non-empty. A JSONException is logged
     * and the object built so far is returned.
     */
    public static JSONObject createAddrObject(String address, String actualAddr, String locality, String city, String postalCode, double latitude, double longitude) {
        JSONObject addrObjJSON = new JSONObject();
        try {
            addrObjJSON.put(ADDR_AUTOCOMPADDR, address);

            if (actualAddr != null && !actualAddr.isEmpty()) {
                addrObjJSON.put(ADDR_ACTUALADDR, actualAddr);
            }

            if (locality != null && !locality.isEmpty()) {
                addrObjJSON.put(ADDR_LOCALITY, locality);
            }

            if (city != null && !city.isEmpty()) {
                addrObjJSON.put(ADDR_CITY, city);
            }

            if (postalCode != null && !postalCode.isEmpty()) {
                addrObjJSON.put(ADDR_POSTALCODE, postalCode);
            }
            // The point is added only when both values are strictly positive, so a zero or
            // negative latitude or longitude leaves loc out entirely. For example, latitude 10.5
            // and longitude 20.25 give coordinates [20.25, 10.5].
            if ((latitude > 0) && (longitude > 0)) {
                JSONObject addrLocObjJSON = new JSONObject();
                addrLocObjJSON.put("type", "Point");
                // GeoJSON point: longitude first, then latitude
                JSONArray coords = new JSONArray();
                coords.put(0, longitude);
                coords.put(1, latitude);
                addrLocObjJSON.put("coordinates", coords);
                addrObjJSON.put(ADDR_LOC, addrLocObjJSON);
            }
        } catch (JSONException ex) {
            Log.e(TAG, ex.getMessage());
        }
        return addrObjJSON;
    }

    /**
     * Builds the sign-up body. The contact is written under both username and contact. firstname,
     * email, password and isbizclient are written on every call, while the other strings are
     * written only when non-null and non-empty. The address object is added only when non-null,
     * and reference is always APP. A JSONException is swallowed and the partly filled object is
     * returned.
     */
    public static JSONObject createUserJSON(
            String firstname,
            String companyName,
            String email,
            String contact,
            String password,
            JSONObject addrJSON,
            String gstId,
            String city,
            String refUID,
            String imei,
            String fbToken,
            boolean isBizClient,
            String dpImgSm,
            String fbUid
    ) {
        JSONObject createdUserObj = new JSONObject();
        try {
            createdUserObj.put(USERNAME, contact);

            if (companyName != null && !companyName.isEmpty()) {
                createdUserObj.put(COMPANYNAME, companyName);
            }
            if (gstId != null && !gstId.isEmpty()) {
                createdUserObj.put(GSTID, gstId);
            }
            if (city != null && !city.isEmpty()) {
                createdUserObj.put(CITY, city);
            }
            if (imei != null && !imei.isEmpty()) {
                createdUserObj.put(IMEI, imei);
            }
            if (refUID != null && !refUID.isEmpty()) {
                createdUserObj.put(REFERUID, refUID);
            }
            if (fbToken != null && !fbToken.isEmpty()) {
                createdUserObj.put(FB_TOKEN, fbToken);
            }
            if (dpImgSm != null && !dpImgSm.isEmpty()) {
                createdUserObj.put(DP_IMG_SM, dpImgSm);
            }
            if (fbUid != null && !fbUid.isEmpty()) {
                createdUserObj.put(FB_UID, fbUid);
            }

            createdUserObj.put(FIRSTNAME, firstname);
            createdUserObj.put(EMAIL, email);
            createdUserObj.put(CONTACT, contact);
            createdUserObj.put(PASSWORD, password);
            createdUserObj.put(IS_BIZ_CLIENT, isBizClient);

            if (addrJSON != null) {
                createdUserObj.put(ADDR, addrJSON);
            }
            createdUserObj.put(REFERENCE, REFERENCE_APP);
        } catch (JSONException ex) {
        }
        return createdUserObj;
    }

    /**
     * currentPassword is left out only when null, so an empty string is still sent. The new and
     * verify values are always written, and nothing here compares them.
     */
    public static JSONObject createPwdChangeJSON(String currentPasswd, String newPasswd, String verifyPassword) {
        JSONObject createdObj = new JSONObject();
        try {
            if (currentPasswd != null) {
                createdObj.put("currentPassword", currentPasswd);
            }
            createdObj.put("newPassword", newPasswd);
            createdObj.put("verifyPassword", verifyPassword);
        } catch (JSONException ex) {
            TELogger.log(Log.ERROR, TAG, "createPwdChangeJSON::" + ex.getMessage());
        }
        return createdObj;
    }

    /**
     * The display name is written under both displayName and firstName, while gstid, companyName
     * and email are sent only when non-null and non-empty.
     */
    public static JSONObject changeCustProfileJSON(String dispName, String companyName, String gstId, String email) {
        JSONObject createdObj = new JSONObject();
        try {
            if (gstId != null && !gstId.isEmpty()) {
                createdObj.put(GSTID, gstId);
            }
            if (companyName != null && !companyName.isEmpty()) {
                createdObj.put(COMPANYNAME, companyName);
            }
            if (email != null && !email.isEmpty()) {
                createdObj.put(EMAIL, email);
            }
            createdObj.put(DISPLAYNAME, dispName);
            createdObj.put(FIRSTNAME, dispName);

        } catch (JSONException ex) {
            TELogger.log(Log.ERROR, TAG, "changeCustProfileJSON::" + ex.getMessage());
        }
        return createdObj;
    }
}
