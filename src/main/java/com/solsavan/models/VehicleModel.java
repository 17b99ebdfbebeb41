/*
 * Wraps one vehicle model JSON object, and the constructor parses it straight away into id, model
 * name, capacity and load-deck dimensions. The _id and model keys are read with getString and must
 * be present; if either is missing, the parse stops, and capacity and all dimensions stay 0 while
 * getDimensions returns null.
 */
package com.solsavan.models;

import android.util.Log;

import com.solsavan.teutilslib.TELogger;

import org.json.JSONException;
import org.json.JSONObject;

public class VehicleModel {

    private static final String TAG = "VehicleModel";

    public static final String ID = "_id";
    public static final String MODEL = "model";
    public static final String CAPACITY = "capacity";
    public static final String DIMENSIONS = "dimensions";
    public static final String DIMENSIONS_LOADAREALENGTH = "loadingdecklength";
    public static final String DIMENSIONS_LOADAREAWIDTH = "loadingdeckwidth";
    public static final String DIMENSIONS_LOADAREAHEIGTH = "loadingdeckheight";

    private JSONObject mvehicleModelJSON;
    private JSONObject mDimensonsJSON;
    private String mId;
    private String mModel;
    private float mCapacity;
    private int mLoadareaLength;
    private int mLoadareaBreadth;
    private int mLoadareaHeight;

    public VehicleModel(JSONObject vehicleModelJSON) {
        mvehicleModelJSON = vehicleModelJSON;
        parseVehicleModelJSON();
    }

    public float getCapacity() { return mCapacity; }
    public String getModel() { return mModel; }
    public String getID() { return mId; }
    public int getLoadareaLength() { return mLoadareaLength; }
    public int getLoadareaWidth() { return mLoadareaBreadth; }
    public int getLoadareaHeight() { return mLoadareaHeight; }
    public JSONObject getDimensions() { return  mDimensonsJSON; }

    /**
     * Capacity is read as a double and narrowed to float. Each deck dimension is read with getInt,
     * which truncates a fractional value.
     */
    private void parseVehicleModelJSON() {

        try {
            mId = mvehicleModelJSON.getString(ID);
            mModel = mvehicleModelJSON.getString(MODEL);
            if (mvehicleModelJSON.has(CAPACITY))
                mCapacity = (float)mvehicleModelJSON.getDouble(CAPACITY);
            if (mvehicleModelJSON.has(DIMENSIONS)) {
                // The raw dimensions object is kept so that getDimensions can return it. It stays
                // null when the key is absent.
                mDimensonsJSON = mvehicleModelJSON.getJSONObject(DIMENSIONS);
                if (mDimensonsJSON.has(DIMENSIONS_LOADAREALENGTH))
                    mLoadareaLength = mDimensonsJSON.getInt(DIMENSIONS_LOADAREALENGTH);
                if (mDimensonsJSON.has(DIMENSIONS_LOADAREAWIDTH))
                    mLoadareaBreadth = mDimensonsJSON.getInt(DIMENSIONS_LOADAREAWIDTH);
                if (mDimensonsJSON.has(DIMENSIONS_LOADAREAHEIGTH))
                    mLoadareaHeight = mDimensonsJSON.getInt(DIMENSIONS_LOADAREAHEIGTH);
            }
        }
        catch(JSONException ex) {
            TELogger.log(Log.ERROR, TAG, ex.getMessage());
            TELogger.log(Log.ERROR, TAG, mvehicleModelJSON.toString());
        }
    }
}
