/*
 * Turns a JSON array of route points into DriverRoute objects in array order; a null array leaves
 * the list empty.
 */
package com.solsavan.models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DriverRoutes {
    private static final String TAG ="DriverRoutes";

    /**
     * Initialised at its declaration, which runs before the constructor body, so getRoutes never
     * returns null.
     */
    private List<DriverRoute> m_driverRoutes = new ArrayList<>();

    private double mLatitude;
    private double mLongitude;

    /**
     * Returns the internal list itself, so changes made by callers are seen here.
     */
    public List<DriverRoute> getRoutes(){
        return m_driverRoutes;
    }

    public DriverRoutes(JSONArray routesJSONArr){
        parseDriverRoutes(routesJSONArr);
    }

    private void parseDriverRoutes(JSONArray rtsArry){
        if(rtsArry == null) return;
        try{
            for(int index = 0; index < rtsArry.length(); index++){
                JSONObject item = rtsArry.getJSONObject(index);
                DriverRoute rt = new DriverRoute(item);
                m_driverRoutes.add(rt);
            }
        }catch(JSONException exp){
            // Stop at the first malformed entry and keep what was parsed
        }
    }
}
