/*
 * Wraps at most one Driverlogin built from a JSON object and the caller's shift bounds; a null
 * JSON object gives a null Driverlogin, so callers of getDriverlogin must check for null.
 */
package com.solsavan.models;

import java.util.Date;

import org.json.JSONObject;

public class Driverlogins {

    private static final String TAG ="Driverlogins";


    private JSONObject mDriverloginJSON;
    private Driverlogin mDrvLogin;

    public Driverlogins(JSONObject loginJSONObj, Date startShift, Date endShift) {
        mDriverloginJSON = loginJSONObj;
        parseJSON(startShift, endShift);

    }

    private void parseJSON(Date startShift, Date endShift){
        if(mDriverloginJSON == null) {
            mDrvLogin = null;
            return;
        }
        mDrvLogin = new Driverlogin(mDriverloginJSON, startShift, endShift);
    }

    public Driverlogin getDriverlogin() {
        return mDrvLogin;
    }
}
