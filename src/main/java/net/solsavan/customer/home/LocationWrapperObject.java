/*
 * Holds one booking's pickup point, its list of drop points and trip details such as schedule,
 * payment method, rate plan, goods description and trip JSON text. It is Serializable so a screen
 * can pass it through an Intent extra and get it back in a result, as MultiDropSelectionActivity
 * does under the key "location_wrapper". Most members are plain getters and setters with no
 * checks, so any field may be null until a caller sets it. The static buildDropLocJSONArr turns a
 * drop list into a JSON array of point objects and needs no instance.
 */
package net.solsavan.customer.home;

import android.util.Log;

import com.solsavan.teutilslib.TELogger;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationWrapperObject implements Serializable {
    private static final String TAG = "LocationWrapperObj";
    /**
     * Raw trip JSON kept as text; nothing in this class parses or checks it.
     */
    String tripJSONStr;
    String goodsDesc;
    String ratePlanId;

    private String mPaymentMethod;
    Date schedule;

    /**
     * Multi-drop flag, stored apart from the drop list; nothing here ties it to the list's size.
     */
    private boolean mIsMultiDrop;
    PickUpAddressObject pickUpAddressObject;
    /**
     * The setter stores the caller's list reference, so later changes to that list are seen here.
     * MultiDropSelectionActivity relies on this when it hands over its own list.
     */
    List<DropLocationAddressObject> dropLocationAddressObjectList;

    public String getTripJSONStr() {
        return tripJSONStr;
    }

    public void setTripJSONStr(String tripJSONStr) {
        this.tripJSONStr = tripJSONStr;
    }

    public String getRatePlanId() {
        return ratePlanId;
    }

    public void setRatePlanId(String ratePlanId) {
        this.ratePlanId = ratePlanId;
    }

    public String getPaymentMethod() {
        return mPaymentMethod;
    }

    public void setPaymentMethod(String paymentMethod) {
        mPaymentMethod = paymentMethod;
    }

    public Date getSchedule() {
        return schedule;
    }

    public void setSchedule(Date schedule) {
        this.schedule = schedule;
    }

    public boolean isMultiDrop() {
        return mIsMultiDrop;
    }

    public void setMultiDrop(boolean multiDrop) {
        mIsMultiDrop = multiDrop;
    }

    public PickUpAddressObject getPickUpAddressObject() {
        return pickUpAddressObject;
    }

    public void setPickUpAddressObject(PickUpAddressObject pickUpAddressObject) {
        this.pickUpAddressObject = pickUpAddressObject;
    }

    public void setGoodsDesc(String goodsDesc) {
        this.goodsDesc = goodsDesc;
    }

    public String getGoodsDesc() {
        return this.goodsDesc;
    }

    public List<DropLocationAddressObject> getDropLocationAddressObjectList() {
        return dropLocationAddressObjectList;
    }

    public void setDropLocationAddressObjectList(List<DropLocationAddressObject> dropLocationAddressObjectList) {
        this.dropLocationAddressObjectList = dropLocationAddressObjectList;
    }

    public LocationWrapperObject() {
    }

    /**
     * Sets only pickup and drops; schedule, payment, rate plan and other fields stay null, and the
     * multi-drop flag stays false.
     */
    public LocationWrapperObject(PickUpAddressObject pickUpAddressObject, List<DropLocationAddressObject> dropLocationAddressObjectList) {
        this.pickUpAddressObject = pickUpAddressObject;
        this.dropLocationAddressObjectList = dropLocationAddressObjectList;
    }

    //build the array of drop loc objects
    //each entry: {"type":"Point","coordinates":[lng,lat]}
    public static JSONArray buildDropLocJSONArr(List<DropLocationAddressObject> dropLocationAddressObjectList) {
        // Built in place; if the list is null the loop never runs and an empty array is returned.
        JSONArray dropoffLoc = new JSONArray();
        try {
            for (int i = 0; (dropLocationAddressObjectList != null) && (i < dropLocationAddressObjectList.size()); i++) {
                DropLocationAddressObject dropLocationAddressObject = dropLocationAddressObjectList.get(i);
                JSONObject dropObj = new JSONObject();
                dropObj.put("type", "Point");
                JSONArray locCoordArr = new JSONArray();
                // Longitude goes at index 0 and latitude at index 1. For a drop at lat 12.9, lng
                // 77.6, the result is {"type":"Point","coordinates":[77.6,12.9]}.
                locCoordArr.put(0, dropLocationAddressObject.getLongitude());
                locCoordArr.put(1, dropLocationAddressObject.getLattitude());
                dropObj.put("coordinates", locCoordArr);
                dropoffLoc.put(dropObj);
            }//end for
        } catch (JSONException e) {
            TELogger.log(Log.ERROR, TAG, e.getMessage());
        }
        return dropoffLoc;
    }

}
