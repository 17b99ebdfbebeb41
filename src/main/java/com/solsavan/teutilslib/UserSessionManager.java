/*
 * Stores one user's session and app settings as key/value pairs in a single private
 * SharedPreferences file. The constructor opens that file and keeps one Editor, which every setter
 * reuses: each setter puts one value and commits it at once, and each getter reads straight from
 * the preferences with a fixed default for a key never written. createUserLoginSession writes the
 * login flag and identity fields in one commit, and the logout methods clear that flag together
 * with chosen entries. The role stored by setRole is kept apart from the login data and alone
 * drives isVehicleUser and isCustomer. Keys are typed by the put call that wrote them, so each one
 * must be read back with the matching getter.
 */
package com.solsavan.teutilslib;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import java.util.Date;
import java.util.HashMap;

/**
 * Only the key and role constants are static; every instance is bound to the Context given to its
 * constructor, and instances that open the same file name read and write the same stored values.
 */
public class UserSessionManager {

    /**
     * These are the two values setRole is meant to store. isVehicleUser and isCustomer compare the
     * stored role to them with a case-sensitive equals, so "User" or "VEHICLE" matches neither
     * check.
     */
    public static final String ROLE_CUSTOMER                            =       "user";
    public static final String ROLE_VEHICLE                             =       "vehicle";

    // Shared Preferences
    SharedPreferences pref;
    /**
     * Kept so the constructor can open the preferences file; after that, every read goes through
     * pref and every write goes through editor.
     */
    Context _context;
    private View mProgressView;
    private int mProgressShortAnimTime;

    // Editor for Shared preferences
    SharedPreferences.Editor editor;
    // Shared pref mode
    public final static int                     PRIVATE_MODE                    =       0;

    // Sharedpref file name
    public final static String                  PREFER_NAME                     =       "AndroidProjectX";

    // All Shared Preferences Keys
    private static final String KEY_IS_ONDUTY                                   =       "isOnDuty";
    /**
     * Private key for the login flag that isUserLoggedIn reads. In the shown code only
     * createUserLoginSession sets it true, while the logout methods and invalidateSession set it
     * false.
     */
    private static final String IS_USER_LOGIN                                   =       "IsUserLoggedIn";
    public static final String KEY_NAME                                         =       "name";
    public static final String KEY_EMAIL                                        =       "email";
    public static final String KEY_DISPLAYNAME                                  =       "displayName";
    public static final String KEY_USER_ID                                      =       "userid";
    public static final String KEY_PASSWORD                                     =       "password";
    private static final String KEY_USERJSON                                    =       "userJSON";
    private static final String KEY_CONTACT                                     =       "contact";
    private static final String KEY_ALT_CONTACT                                 =       "altcontact";
    private static final String KEY_CITIESJSON                                  =       "citiesJSON";
    /**
     * createUserLoginSession sets this to false on each login, so a reload request left over from
     * an earlier session does not carry into the new one.
     */
    private static final String KEY_RELOAD_TRANSPORT_REQUESTS                   =       "reloadtransportreqs";

    public static final String KEY_ROLE                                         =       "role";
    public static final String KEY_AUTH_TOKEN                                   =       "token";
    public static final String KEY_RATING                                       =       "rating";
    public static final String KEY_PROSPECTID                                   =       "prospectid";

    // Customer Transport Request
    private static final String KEY_LOADAREATYPE                                =       "loadareatype";
    private static final String KEY_GOODS_DESC                                  =       "goodsdesc";
    private static final String KEY_BILLING_PERIOD                              =       "billingperiod";

    // Supplier Related
    public static final String KEY_SHOW_APP_RATING                              =       "showapprating";
    public static final String KEY_PROD_URL                                     =       "prodURL";
    private static final String KEY_SUPPORT_NUM                                 =       "suppnum";
    public static final String KEY_VEHICLE_DEBUG_ENABLED                        =       "vehicleDebugEnabled";
    public static final String KEY_VEHICLE_PROXIMITY_START_ENABLED              =       "vehicleProximityStartEnabled";
    public static final String KEY_VEHICLE_STATIONARYFLTR_ENABLED               =       "stationaryFilterenabled";
    public static final String KEY_VEHICLE_GEOFENCES_ENABLED                    =       "geofencesenabled";
    public static final String KEY_VEHICLE_DEBUG_URL                            =       "vehicleDebugURL";
    public static final String KEY_VEHICLE_REGNO                                =       "vehicleRegno";
    public static final String KEY_TRACKING_ACCURACY                            =       "trackingaccuracy";
    private static final String KEY_HB_DISP                                     =       "hbdisp";
    public static final String KEY_LAST_COMPLETEDTRIP_JSON                      =       "lastcompletedtripjson";
    public static final String KEY_CITY                                         =       "drvcity";

    // Client Related
    public static final String KEY_ASSIGNED_MONITORING_FREQUENCY                =       "assignedmonfreq";

    /**
     * This counter is written with putInt and must be read with getInt. SharedPreferences throws
     * ClassCastException when a key is read with a getter of a different type.
     */
    public static final String KEY_BATCH_TRANSREQ_UPDATE_COUNTER                =       "batchTranReqUpdateCtr";

    public static final String KEY_TRACKING_TRANSREQ_JSON                       =       "trackingTransReqJSON";
    public static final String KEY_VEHICLE_JSON                                 =       "vehicleJSON";
    public static final String KEY_VEHICLEDETAIL_JSON                           =       "vehicledetailJSON";

    // Status Images
    public static final String KEY_DPIMG                                        =       "dpimg";
    public static final String KEY_DPIMGSM                                      =       "dpimgsm";
    public static final String KEY_PANIMG                                       =       "panimg";
    public static final String KEY_AADHARIMG                                    =       "aadharimg";
    public static final String KEY_LICENSEIMG                                   =       "licenseimg";
    public static final String KEY_LICENSE_BACK_IMG                             =       "licensebackimg";
    public static final String KEY_RCIMG                                        =       "rcimg";
    public static final String KEY_FCIMG                                        =       "fcimg";
    public static final String KEY_INSIMG                                       =       "insimg";
    public static final String KEY_ATTACHMENT_TYPE                              =       "attachmenttype";

    /**
     * The two shift dates are stored as epoch milliseconds through putLong and read back through
     * getLong. They are not kept as Date objects or strings.
     */
    public static final String KEY_SHIFT_START_DATE                             =       "shiftstartdate";
    public static final String KEY_SHIFT_END_DATE                               =       "shiftenddate";

    /**
     * setShiftStart and setShiftEnd use these keys for string values. They are separate from the
     * millisecond keys above, so the string form and the date form of a shift bound never
     * overwrite each other.
     */
    public static final String KEY_SHIFT_START_NEW                              =       "shiftstart1";
    public static final String KEY_SHIFT_END_NEW                                =       "shiftend1";

    public static final String KEY_SHIFT_START                                  =       "shiftstart";
    public static final String KEY_SHIFT_END                                    =       "shiftend";

    // Constructor
    public UserSessionManager(Context context, View progressView, int mProgressShortAnimTime){
        // The context has to be assigned first, because the getSharedPreferences call below reads
        // it through the field.
        this._context = context;
        this.mProgressView = progressView;
        this.mProgressShortAnimTime = mProgressShortAnimTime;
        // Mode 0 is Context.MODE_PRIVATE. The file name is a constant, so every instance in the
        // app works on the same stored data, whatever View or animation time it was given.
        pref = _context.getSharedPreferences(PREFER_NAME, PRIVATE_MODE);
        // A single Editor is created here and shared by every method. commit writes to disk
        // synchronously on the calling thread and returns whether the write succeeded; each setter
        // ignores that result.
        editor = pref.edit();
    }

    /**
     * Create login session
     * */
    public void createUserLoginSession(String name, String email, String displayname, String userid, String password){
        // Storing login value as TRUE
        editor.putBoolean(IS_USER_LOGIN, true);

        // Storing name in pref
        editor.putString(KEY_NAME, name);

        // Storing email in pref
        editor.putString(KEY_EMAIL, email);

        // Storing display name in pref
        editor.putString(KEY_DISPLAYNAME, displayname);

        // Storing user ID in pref
        editor.putString(KEY_USER_ID, userid);

        // Storing password in pref
        if(password!=null) editor.putString(KEY_PASSWORD, password);

        // Reset Reload Transport Requests
        editor.putBoolean(KEY_RELOAD_TRANSPORT_REQUESTS, false);

        // commit changes
        editor.commit();
    }

    public void setRole(String role){
        // The role is committed in its own call, separate from createUserLoginSession, so a login
        // alone does not change what isVehicleUser or isCustomer report.
        editor.putString(KEY_ROLE, role);
        // commit changes
        editor.commit();
    }

    /**
     * User Preferences Methods
     **/

    public void setUserJSONStr(String userjsonstr){
        editor.putString(KEY_USERJSON, userjsonstr);
        editor.commit();
    }
    public String getUserJSONStr(){
        // Returns an empty string rather than null when nothing was stored, so any code parsing it
        // has to handle "" as the no-data case. getCitiesJSONStr follows the same rule.
        String userjsonstr=pref.getString(KEY_USERJSON,"");
        return userjsonstr;
    }

    public void setCitiesJSONStr(String citiesjsonstr){
        editor.putString(KEY_CITIESJSON, citiesjsonstr);
        editor.commit();
    }
    public String getCitiesJSONStr(){
        String citiesjsonstr=pref.getString(KEY_CITIESJSON,"");
        return citiesjsonstr;
    }

    public void setKeyReloadTransportRequests(boolean reload){
        // The matching getter defaults to false, so a flag that was never set means no reload
        // until true is committed here.
        editor.putBoolean(KEY_RELOAD_TRANSPORT_REQUESTS, reload);
        editor.commit();
    }
    public boolean getKeyReloadTransportRequests(){
        return pref.getBoolean(KEY_RELOAD_TRANSPORT_REQUESTS,false);
    }

    public void setShowAppRating(boolean rateapp){
        editor.putBoolean(KEY_SHOW_APP_RATING, rateapp);
        editor.commit();
    }
    public boolean getShowAppRating(){
        // Unlike the other boolean flags here, this one defaults to true. A fresh install
        // therefore reads true until setShowAppRating(false) has been committed.
        return pref.getBoolean(KEY_SHOW_APP_RATING,true);
    }

    public void setDutyStatus(boolean isOnDuty){
        editor.putBoolean(KEY_IS_ONDUTY, isOnDuty);
        editor.commit();
    }
    public boolean getDutyStatus(){
        // The duty status defaults to false. Before the first setDutyStatus call it reads as off
        // duty.
        return pref.getBoolean(KEY_IS_ONDUTY,false);
    }

    public void setDebugEnabled(boolean enabled){
        editor.putBoolean(KEY_VEHICLE_DEBUG_ENABLED, enabled);
        editor.commit();
    }
    public boolean getDebugEnabled(){
        // This flag, and the geofence, stationary-filter and proximity-start flags below it, all
        // default to false. A feature is therefore off until its setter has stored true.
        return pref.getBoolean(KEY_VEHICLE_DEBUG_ENABLED,false);
    }

    public void setDebugURL(String debugurl){
        editor.putString(KEY_VEHICLE_DEBUG_URL, debugurl);
        editor.commit();
    }
    public String getDebugURL(){
        // The URL getters, and getRegNo, return an empty string when unset. Callers see "" rather
        // than null.
        return pref.getString(KEY_VEHICLE_DEBUG_URL,"");
    }

    public void setProdURL(String produrl){
        editor.putString(KEY_PROD_URL, produrl);
        editor.commit();
    }
    public String getProdURL(){
        return pref.getString(KEY_PROD_URL,"");
    }

    public void setRegNo(String regNo){
        editor.putString(KEY_VEHICLE_REGNO, regNo);
        editor.commit();
    }
    public String getRegNo(){
        return pref.getString(KEY_VEHICLE_REGNO,"");
    }

    public void setGeofencesEnabled(boolean enabled){
        editor.putBoolean(KEY_VEHICLE_GEOFENCES_ENABLED, enabled);
        editor.commit();
    }
    public boolean getGeofencesEnabled(){
        return pref.getBoolean(KEY_VEHICLE_GEOFENCES_ENABLED, false);
    }

    public void setStationaryFltrEnabled(boolean enabled){
        editor.putBoolean(KEY_VEHICLE_STATIONARYFLTR_ENABLED, enabled);
        editor.commit();
    }
    public boolean getStationaryFltrEnabled(){
        return pref.getBoolean(KEY_VEHICLE_STATIONARYFLTR_ENABLED, false);
    }

    public void setStartProximityEnabled(boolean enabled){
        editor.putBoolean(KEY_VEHICLE_PROXIMITY_START_ENABLED, enabled);
        editor.commit();
    }
    public boolean getStartProximityEnabled(){
        return pref.getBoolean(KEY_VEHICLE_PROXIMITY_START_ENABLED, false);
    }

    public void setVehicleJSONStr(String vehjsonstr){
        editor.putString(KEY_VEHICLE_JSON, vehjsonstr);
        editor.commit();
    }
    public String getVehicleJSONStr(){
        // The vehicle, vehicle-detail, tracking-request and last-trip JSON getters default to
        // null, unlike getUserJSONStr and getCitiesJSONStr. Callers must null-check these before
        // parsing.
        String vehjsonstr=pref.getString(KEY_VEHICLE_JSON,null);
        return vehjsonstr;
    }

    public void setVehicleDetailJSONStr(String vehjsonstr){
        editor.putString(KEY_VEHICLEDETAIL_JSON, vehjsonstr);
        editor.commit();
    }
    public String getVehicleDetailJSONStr(){
        String vehjsonstr=pref.getString(KEY_VEHICLEDETAIL_JSON,null);
        return vehjsonstr;
    }

    public void setTrackingTranReqJSONStr(String trackingTranReqJSON){
        editor.putString(KEY_TRACKING_TRANSREQ_JSON, trackingTranReqJSON);
        editor.commit();
    }
    public String getTrackingTranReqJSONStr(){
        String trackingTranReqJSON=pref.getString(KEY_TRACKING_TRANSREQ_JSON,null);
        return trackingTranReqJSON;
    }

    public void setLastCompletedTripJSONStr(String lastcompletedtripjsonstr){
        editor.putString(KEY_LAST_COMPLETEDTRIP_JSON, lastcompletedtripjsonstr);
        editor.commit();
    }
    public String getLastCompletedTripJSONStr(){
        String lastcompletedtripjsonstr=pref.getString(KEY_LAST_COMPLETEDTRIP_JSON,null);
        return lastcompletedtripjsonstr;
    }

    public void setTrackingAccuracy(float trackingaccuracy){
        editor.putFloat(KEY_TRACKING_ACCURACY, trackingaccuracy);
        editor.commit();
    }
    public float getTrackingAccuracy(){
        // -1 is the not-set value for this float. For example, before setTrackingAccuracy(25f) has
        // ever run this returns -1.0f, and afterwards it returns 25.0f.
        float trackingAccuracy=pref.getFloat(UserSessionManager.KEY_TRACKING_ACCURACY,-1);
        return trackingAccuracy;
    }

    public void setHBDisp(float hbdisp){
        editor.putFloat(KEY_HB_DISP, hbdisp);
        editor.commit();
    }
    public float getHBDisp(){
        // Uses the same -1 not-set value as the tracking accuracy.
        float hbdisp=pref.getFloat(KEY_HB_DISP, -1);
        return hbdisp;
    }


    public void setSuppNum(String suppnum){
        // The support number, contact, alternate contact, load area type, billing period, goods
        // description and rating getters all default to an empty string.
        editor.putString(KEY_SUPPORT_NUM,suppnum);
        editor.commit();

    }
    public String getSuppNum(){
        return pref.getString(KEY_SUPPORT_NUM,"");
    }

    public void setContact(String contact)
    {
        editor.putString(KEY_CONTACT,contact);
        editor.commit();
    }

    public String getContact()
    {
        return pref.getString(KEY_CONTACT, "");
    }


    public void setAltContact(String altContact)
    {
        editor.putString(KEY_ALT_CONTACT,altContact);
        editor.commit();
    }

    public String getAltContact()
    {
        return pref.getString(KEY_ALT_CONTACT, "");
    }

    public void setLoadAreaType(String loadareatype)
    {
        editor.putString(KEY_LOADAREATYPE, loadareatype);
        editor.commit();
    }

    public String getLoadAreaType()
    {
        return pref.getString(KEY_LOADAREATYPE,"");
    }


    public void setBillingPeriod(String billingperiod)
    {
        editor.putString(KEY_BILLING_PERIOD,billingperiod);
        editor.commit();
    }

    public String getBillingPeriod()
    {
        return pref.getString(KEY_BILLING_PERIOD, "");
    }

    public void setGoodsDesc(String goodsdesc){
        editor.putString(KEY_GOODS_DESC,goodsdesc);
        editor.commit();
    }
    public String getGoodsDesc(){
        return pref.getString(KEY_GOODS_DESC,"");
    }

    public void setProspectId(String prospectid){
        editor.putString(KEY_PROSPECTID,prospectid);
        editor.commit();
    }
    public String getProspectId(){
        // Unlike the contact-style getters above, the prospect id defaults to null.
        return pref.getString(KEY_PROSPECTID,null);
    }

    public void setAssignedMonitoringFreq(float assignedmonfreq)
    {
        editor.putFloat(KEY_ASSIGNED_MONITORING_FREQUENCY,assignedmonfreq);
        editor.commit();
    }

    public float getAssignedMonitoringFreq()
    {
        // Returns -1 until a frequency has been stored, which follows the same not-set rule as the
        // other float settings.
        return pref.getFloat(KEY_ASSIGNED_MONITORING_FREQUENCY,-1);
    }

    public void setBatchCounterforTranReqUpdates(int ctr){
        editor.putInt(KEY_BATCH_TRANSREQ_UPDATE_COUNTER,ctr);
        editor.commit();
    }

    public int getBatchCounterforTranReqUpdates(){
        // Returns 0 when no counter was stored, so a first read starts counting from zero. Adding
        // one to the result and passing it back to the setter stores 1.
        return pref.getInt(KEY_BATCH_TRANSREQ_UPDATE_COUNTER,0);
    }


    public void setDrvAttachmentType(String attachmenttype){
        editor.putString(KEY_ATTACHMENT_TYPE,attachmenttype);
        editor.commit();
    }
    public String getDrvAttachmentType(){
        // Returns null until setDrvAttachmentType has stored a value.
        return pref.getString(KEY_ATTACHMENT_TYPE,null);
    }

    public void setRating(String rating){
        editor.putString(KEY_RATING,rating);
        editor.commit();
    }
    public String getRating(){
        return pref.getString(KEY_RATING,"");
    }


    public void setDPImg(String dpimg){
        editor.putString(KEY_DPIMG, dpimg);
        editor.commit();
    }
    public String getDPImg(){
        // Each image getter returns null until its setter runs. logoutUser and partnerLogout
        // remove these keys, so after either one the getters return null again.
        return pref.getString(KEY_DPIMG,null);
    }

    public void setDPImgSm(String dpimgsm){
        editor.putString(KEY_DPIMGSM, dpimgsm);
        editor.commit();
    }
    public String getDPImgSm(){
        return pref.getString(KEY_DPIMGSM,null);
    }

    public void setCity(String city){
        editor.putString(KEY_CITY, city);
        editor.commit();
    }
    public String getCity(){
        return pref.getString(KEY_CITY,null);
    }

    public void setPanImg(String panimg){
        editor.putString(KEY_PANIMG, panimg);
        editor.commit();
    }
    public String getPanImg(){
        return pref.getString(KEY_PANIMG,null);
    }

    public void setAadharImg(String aadharimg){
        editor.putString(KEY_AADHARIMG, aadharimg);
        editor.commit();
    }
    public String getAadharImg(){
        return pref.getString(KEY_AADHARIMG,null);
    }

    public void setLicenseImg(String licenseimg){
        editor.putString(KEY_LICENSEIMG, licenseimg);
        editor.commit();
    }
    public String getLicenseImg(){
        return pref.getString(KEY_LICENSEIMG,null);
    }

    public void setLicenseBackImg(String licensebackimg){
        editor.putString(KEY_LICENSE_BACK_IMG, licensebackimg);
        editor.commit();
    }
    public String getLicenseBackImg(){
        return pref.getString(KEY_LICENSE_BACK_IMG,null);
    }

    public void setRCImg(String rcimg){
        editor.putString(KEY_RCIMG, rcimg);
        editor.commit();
    }
    public String getRCImg(){
        return pref.getString(KEY_RCIMG,null);
    }

    public void setFCImg(String fcimg){
        editor.putString(KEY_FCIMG, fcimg);
        editor.commit();
    }
    public String getFCImg(){
        return pref.getString(KEY_FCIMG,null);
    }

    public void setInsImg(String insimg){
        editor.putString(KEY_INSIMG, insimg);
        editor.commit();
    }
    public String getInsImg(){
        return pref.getString(KEY_INSIMG,null);
    }

    public void setShiftStartDate(Date shiftstartdate){
        // getTime is called on the argument, so passing null throws NullPointerException before
        // anything is put or committed.
        editor.putLong(KEY_SHIFT_START_DATE, shiftstartdate.getTime());
        editor.commit();
    }
    public Date getShiftStartDate(){
        // A key that was never set reads as 0, so this returns new Date(0), the epoch, rather than
        // null. Callers cannot tell an unset start date from one that was stored as the epoch.
        long dateasLong =  pref.getLong(KEY_SHIFT_START_DATE,0);
        return  new Date(dateasLong);
    }

    public void setShiftEndDate(Date shiftenddate){
        editor.putLong(KEY_SHIFT_END_DATE, shiftenddate.getTime());
        editor.commit();
    }
    public Date getShiftEndDate(){
        // Returns the epoch when unset, in the same way as getShiftStartDate.
        long dateasLong = pref.getLong(KEY_SHIFT_END_DATE,0);
        return  new Date(dateasLong);
    }

    public void setShiftStart(String shiftstart){
        editor.putString(KEY_SHIFT_START_NEW, shiftstart);
        editor.commit();
    }
    public String getShiftStart(){
        // The string forms of the shift bounds default to null, not to an empty string.
        return pref.getString(KEY_SHIFT_START_NEW,null);
    }

    public void setShiftEnd(String shiftend){
        editor.putString(KEY_SHIFT_END_NEW, shiftend);
        editor.commit();
    }
    public String getShiftEnd(){
        return pref.getString(KEY_SHIFT_END_NEW,null);
    }

    public void setAuthToken(String token){
        editor.putString(KEY_AUTH_TOKEN, token);
        editor.commit();
    }
    public String getAuthToken(){
        // Returns null when no token has been stored.
        return pref.getString(KEY_AUTH_TOKEN,null);
    }


    public boolean isVehicleUser(){
        // A role that was never set reads as null and makes this return false. The null check
        // comes first so that equals is never called on a missing role.
        String role = pref.getString(KEY_ROLE,null);
        if(role!=null && role.equals(ROLE_VEHICLE))
            return true;
        return false;
    }

    public boolean isCustomer(){
        // Since both role checks read the same key, they can never both be true. Any stored role
        // other than the two constants makes both false.
        String role = pref.getString(KEY_ROLE,null);
        if(role!=null && role.equals(ROLE_CUSTOMER))
            return true;
        return false;
    }

    public void invalidateSession(){
        editor.putBoolean(IS_USER_LOGIN, false);
    }

    /**
     * Check login method will return the user login status
     * */
    public boolean checkLogin(){

        // Gives exactly the result of isUserLoggedIn; both branches only pass that value through.
        if(isUserLoggedIn()){
            // Means the client is already logged in
            return true;
        }
        else{
            // Means the client is not logged in
            return false;
        }
    }

    /**
     * Get stored user data
     * */
    public HashMap<String, String> getUserDetails(){

        // The map always holds these five keys, and each value is null when its key is absent. The
        // password is null if no earlier login stored one, because createUserLoginSession skips a
        // null password.
        HashMap<String, String> user = new HashMap<String, String>();

        // Client name
        user.put(KEY_NAME, pref.getString(KEY_NAME,null));

        // Client email id
        user.put(KEY_EMAIL, pref.getString(KEY_EMAIL, null));

        // Client display name
        user.put(KEY_DISPLAYNAME, pref.getString(KEY_DISPLAYNAME, null));

        // Client user id
        user.put(KEY_USER_ID, pref.getString(KEY_USER_ID, null));

        // Client password
        user.put(KEY_PASSWORD, pref.getString(KEY_PASSWORD, null));

        // return user
        return user;
    }





    /**
     * Clear session details
     * */
    public void logoutUser(){

        // Clears the login flag, the auth token and the listed image entries in one commit. Role,
        // user JSON, contact details, shift data and settings are left in place.
        editor.putBoolean(IS_USER_LOGIN, false);
        editor.putString(KEY_AUTH_TOKEN, "");
        editor.remove(KEY_AUTH_TOKEN);

        // Removing these keys, rather than storing empty strings, is what makes the image getters
        // return their null defaults afterwards.
        editor.remove(KEY_DPIMG);
        editor.remove(KEY_DPIMGSM);
        editor.remove(KEY_PANIMG);
        editor.remove(KEY_AADHARIMG);
        editor.remove(KEY_LICENSEIMG);
        editor.remove(KEY_LICENSE_BACK_IMG);
        editor.remove(KEY_RCIMG);
        editor.remove(KEY_FCIMG);

        // One commit for all the staged changes means the flag, token and image removals are
        // written together in a single write.
        editor.commit(); // commit changes

    }

    public void partnerLogout(){

        // Clears the login flag and the same image entries as logoutUser but leaves the auth token
        // alone, so getAuthToken still returns the stored token afterwards.
        editor.putBoolean(IS_USER_LOGIN, false);

        editor.remove(KEY_DPIMG);
        editor.remove(KEY_DPIMGSM);
        editor.remove(KEY_PANIMG);
        editor.remove(KEY_AADHARIMG);
        editor.remove(KEY_LICENSEIMG);
        editor.remove(KEY_LICENSE_BACK_IMG);
        editor.remove(KEY_RCIMG);
        editor.remove(KEY_FCIMG);

        editor.commit(); // commit changes
    }

    public void logoutUserWithoutUI(){

        // Clears only the login flag and the token. The stored image entries stay, so their
        // getters keep returning the saved values.
        editor.putBoolean(IS_USER_LOGIN, false);
        editor.putString(KEY_AUTH_TOKEN, "");
        editor.remove(KEY_AUTH_TOKEN);
        editor.commit(); // commit changes

    }

    // Get Login State
    public boolean isUserLoggedIn(){
        // Returns false when no login has ever been recorded, which is also what checkLogin
        // reports.
        return pref.getBoolean(IS_USER_LOGIN, false);
    }
}
