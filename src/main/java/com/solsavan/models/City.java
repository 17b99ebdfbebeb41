/*
 * Turns one city JSON object into typed fields when it is constructed. The constructor sets
 * defaults, then parseCityJSON reads each optional key in a fixed order. A JSONException part way
 * through keeps the fields already read, leaves the rest at their defaults and logs the error.
 * Boundary coordinates arrive as nested arrays and are flattened into one list of Position
 * objects, which callers read with getBoundaryCoords.
 */
package com.solsavan.models;

import android.util.Log;

import com.solsavan.teutilslib.TELogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class City {
    public static final String TAG ="City";
    public static final String ID = "_id";
    public static final String CITYNAME = "cityname";
    public static final String CUST_SUPP = "custsupp";
    public static final String DRV_SUPP = "drvsupp";
    public static final String IS_PUBLIC = "public";
    public static final String LOADAREATYPES = "loadareatypes";
    public static final String BOUNDARIES = "boundaries";
    public static final String BOUNDARIES_COORDS = "coordinates";
    public static final String CLASSIFICATION_PREPAY_LIST = "classificationprepay";
    public static final String CLASSIFICATION = "classification";

    private JSONObject mCityJSON;
    private String mId;
    private String mCityname;
    private String mCustSupp;
    private String mDrvSupp;
    private boolean mIsPublic;
    private JSONArray mLoadAreaTypesArr;
    /**
     * Created before parsing so getBoundaryCoords returns an empty list, not null, when there is
     * no boundaries key or parsing fails early.
     */
    private List<Position> mBoundaryLst;
    /**
     * Stays null unless the classificationprepay key is present; an empty array gives an empty
     * list.
     */
    private List<String> mClassificationPrepayLst;

    public City(JSONObject cityJSON) {
        mCityJSON = cityJSON;

        mDrvSupp = null;
        mCustSupp = null;
        mIsPublic = false;
        mLoadAreaTypesArr = null;
        mBoundaryLst = new ArrayList<>();

        parseCityJSON();
    }


    public List<Position> getBoundaryCoords() {
        return mBoundaryLst;
    }

    public String getCityname() {
        return mCityname;
    }

    public String getCustSupp() {
        return mCustSupp;
    }

    public String getDrvSupp() {
        return mDrvSupp;
    }

    public boolean getIsPublic() {
        return mIsPublic;
    }

    /**
     * Returns the raw array from the JSON, or null when the key is absent.
     */
    public JSONArray getLoadAreaTypes() {
        return mLoadAreaTypesArr;
    }

    public String getID() {
        return mId;
    }

    public List<String> getClassificationPrepayLst() {
      return mClassificationPrepayLst;
    }

    private void parseCityJSON() {
        try {
            // The id is required: getString throws when _id is missing, which skips every field
            // below.
            mId = mCityJSON.getString(ID);

            if (mCityJSON.has(CITYNAME))
                mCityname = mCityJSON.getString(CITYNAME);

            if (mCityJSON.has(CUST_SUPP))
                mCustSupp = mCityJSON.getString(CUST_SUPP);

            if (mCityJSON.has(DRV_SUPP))
                mDrvSupp = mCityJSON.getString(DRV_SUPP);

            if (mCityJSON.has(IS_PUBLIC))
                mIsPublic = mCityJSON.getBoolean(IS_PUBLIC);

            if (mCityJSON.has(LOADAREATYPES))
                mLoadAreaTypesArr = mCityJSON.getJSONArray(LOADAREATYPES);

            if (mCityJSON.has(CLASSIFICATION_PREPAY_LIST)) {
                JSONArray classificationPrepayArr = mCityJSON.getJSONArray(CLASSIFICATION_PREPAY_LIST);
                mClassificationPrepayLst = new ArrayList<>();
                // Entries without a classification key are skipped; an element that is not an
                // object throws and also stops the boundaries step below.
                for(int index = 0; index < classificationPrepayArr.length(); index++){
                    JSONObject classificationObj = classificationPrepayArr.getJSONObject(index);
                    if(classificationObj.has(CLASSIFICATION))
                    mClassificationPrepayLst.add(classificationObj.getString(CLASSIFICATION));
                }

            }


            if (mCityJSON.has(BOUNDARIES)) {
                 JSONObject geoJSON = mCityJSON.getJSONObject(BOUNDARIES);
                JSONArray coordsArr = geoJSON.getJSONArray(BOUNDARIES_COORDS);

                // Every ring under coordinates is appended in order to the same flat list, so the
                // split between rings is lost; for example [[[77.5,12.9],[77.6,13.0]]] gives two
                // positions, the first with latitude 12.9 and longitude 77.5.
                for (int index1 = 0; index1 < coordsArr.length(); index1++) {
                    JSONArray coordsArr1 = coordsArr.getJSONArray(index1);
                    for(int index2 = 0; index2 < coordsArr1.length(); index2++){
                        // Each point must be an array; arrays of any length other than two are
                        // skipped, but an element that is not an array throws.
                        JSONArray coordsArr2 = coordsArr1.getJSONArray(index2);
                    // Coordinates are stored as [longitude, latitude]
                    if (coordsArr2.length() == 2) {
                        Position postn = new Position();
                        postn.setLatitude(coordsArr2.getDouble(1));
                        postn.setLongitude(coordsArr2.getDouble(0));
                        mBoundaryLst.add(postn);
                    }
                    }
                }
            }
        } catch (JSONException exp) {
            // Logs the whole input JSON before the message so the failing payload appears in the
            // log.
            if(mCityJSON != null) TELogger.log(Log.ERROR, TAG, mCityJSON.toString());
            TELogger.log(Log.ERROR, TAG, exp.getMessage());
        }

    }

}
