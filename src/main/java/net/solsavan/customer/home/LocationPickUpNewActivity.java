package net.solsavan.customer.home;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.solsavan.models.TransportRequestItem;
import com.solsavan.teutilslib.TELogger;

import net.solsavan.customer.Constants;
import net.solsavan.customer.uiutils.GeocodeHelper;
import net.solsavan.customer.uiutils.PlaceSearchActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Picks a pickup or drop location through PlaceSearchActivity. A chosen place id is resolved to
 * position and address with GeocodeHelper; a favourite is used as it is. The result goes back
 * with resultCode 300 (pickup) or 301 (drop) and the extras lat, lng, addr, addrjsonstr and,
 * for a favourite, addrname and addrcontact. Backing out returns RESULT_CANCELED.
 */
public class LocationPickUpNewActivity extends AppCompatActivity implements GeocodeHelper.GeocodeCallback {

    private static final String TAG = "LocationPickUpNew";
    private static final int PLACE_SEARCH_REQUEST_CODE = 1;
    private static final int PICK_UP_LOCATION_RESULT = 300;
    private static final int DROP_LOCATION_RESULT = 301;

    private boolean mIsPickup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mIsPickup = "pick_location_type".equals(getIntent().getStringExtra("place_intent_type"));

        // On a re-creation the search screen is already open and answers here.
        if (savedInstanceState == null)
            startActivityForResult(new Intent(this, PlaceSearchActivity.class), PLACE_SEARCH_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PLACE_SEARCH_REQUEST_CODE)
            return;
        if (resultCode != Activity.RESULT_OK || data == null) {
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }

        String placeId = data.getStringExtra(Constants.PLACEID_DATA_EXTRA);
        if (placeId != null) {
            // A prediction: its position and address come from the geocode service.
            String key = FirebaseRemoteConfig.getInstance().getString(Constants.ANDROID_GAPI_KEY_CFG);
            GeocodeHelper geocodeHelper = new GeocodeHelper(key, this, this);
            geocodeHelper.getAddress(placeId, data.getStringExtra(Constants.LANDMARK_DATA_EXTRA));
            return;
        }

        // A favourite: its address, position, name and contact are used as they are.
        String addr = data.getStringExtra("addr");
        String addrName = data.getStringExtra("addrname");
        String addrContact = data.getStringExtra("addrcontact");
        JSONObject addrObj = TransportRequestItem.createAddrObject(addr, null, null, null, null,
                addrContact, addrName, mIsPickup);
        Intent resultIntent = new Intent();
        if (addrName != null)
            resultIntent.putExtra("addrname", addrName);
        if (addrContact != null)
            resultIntent.putExtra("addrcontact", addrContact);
        finishWithLocation(resultIntent, data.getDoubleExtra("lat", 0.0),
                data.getDoubleExtra("lng", 0.0), addr, addrObj);
    }

    @Override
    public void returnAddress(JSONObject jObject, JSONObject geoMetrics) {
        if (isFinishing() || isDestroyed())
            return;
        if (jObject == null || geoMetrics == null || !jObject.has("autocompaddr")) {
            Toast.makeText(getApplicationContext(), "Could not retrieve address.Please try again.", Toast.LENGTH_LONG).show();
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }
        try {
            double lat = geoMetrics.getDouble("lat");
            double lng = geoMetrics.getDouble("lng");
            // "loc" was added by the parser; the address JSON carries the text fields only.
            jObject.remove("loc");
            finishWithLocation(new Intent(), lat, lng, jObject.getString("autocompaddr"), jObject);
        } catch (JSONException je) {
            TELogger.log(Log.ERROR, TAG, je.getMessage());
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    private void finishWithLocation(Intent resultIntent, double lat, double lng, String addr, JSONObject addrObj) {
        resultIntent.putExtra("lat", lat);
        resultIntent.putExtra("lng", lng);
        resultIntent.putExtra("addr", addr);
        resultIntent.putExtra("addrjsonstr", addrObj.toString());
        setResult(mIsPickup ? PICK_UP_LOCATION_RESULT : DROP_LOCATION_RESULT, resultIntent);
        finish();
    }
}
