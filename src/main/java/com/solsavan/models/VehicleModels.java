/*
 * Turns a JSON array of vehicle model objects into a list of VehicleModel, one per element and in
 * array order.
 */
package com.solsavan.models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VehicleModels {

    private static final String TAG = "VehicleModels";

    private JSONArray mVehicleModelsJSON;
    private List<VehicleModel> mMehicleModelsLst;

    private void parseJSON() {

        if (mVehicleModelsJSON == null || mVehicleModelsJSON.length() == 0)
            return;
        try {
            for (int i = 0; i< mVehicleModelsJSON.length(); i++) {
                JSONObject vehicleModelJSON = mVehicleModelsJSON.getJSONObject(i);
                VehicleModel vehicleModel = new VehicleModel(vehicleModelJSON);
                mMehicleModelsLst.add(vehicleModel);
            }
        } catch (JSONException ex) {

        }
    }

    public VehicleModels(JSONArray vehicleModelsJSON) {
        mVehicleModelsJSON = vehicleModelsJSON;
        // The list must exist before parseJSON runs, which adds to it. A null or empty array
        // yields an empty list, and a non-object element ends the loop but keeps the models
        // already added.
        mMehicleModelsLst = new ArrayList<VehicleModel>();
        parseJSON();
    }

    public List<VehicleModel> getVehicleModelsLst() {
        return mMehicleModelsLst;
    }

}
