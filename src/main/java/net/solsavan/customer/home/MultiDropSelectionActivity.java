/*
 * Lets the user review and change one pickup point and several drop points before a booking goes
 * ahead. onCreate finds the views, sets up the toolbar, reads the LocationWrapperObject from the
 * "location_wrapper" extra and copies its drops into dropLocationList, which
 * MultipleDropLocationAdapter shows. Tapping pickup or add-drop opens LocationPickUpNewActivity.
 * Its reply is checked against the service area, turned into an address JSON object (from
 * autocomplete text or by reverse geocoding) and stored in the wrapper. Both Done and the toolbar
 * back arrow return the wrapper with result code 302, but Done first requires at least one drop.
 */
package net.solsavan.customer.home;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solsavan.models.TransportRequestItem;
import com.solsavan.teutilslib.TELogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.solsavan.customer.R;
import net.solsavan.customer.SolsaVanApp;
import net.solsavan.customer.uiutils.CommonUtils;
import net.solsavan.customer.uiutils.TEKeys;

import org.json.JSONException;
import org.json.JSONObject;

public class MultiDropSelectionActivity extends AppCompatActivity implements View.OnClickListener {

    private AppCompatTextView pickUpLocationTV, addDropLocationTV, proceedTV, titleTV;
    private RecyclerView dropLocationRV;
    private ConstraintLayout doneCL;
    private Toolbar toolbar;
    /**
     * Arrives through the Intent and is sent back as the result, so every change the user makes
     * must be written into this object.
     */
    LocationWrapperObject locationWrapperObject;
    /**
     * Working copy shown by the adapter. After any add or remove it is also set as the wrapper's
     * drop list, so the two share one reference.
     */
    List<DropLocationAddressObject> dropLocationList = new ArrayList<>();
    private MultipleDropLocationAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_drop_selection);

        // Views must be found first, because initToolbar uses toolbar and titleTV. extractIntent
        // must run before initUI, which reads the wrapper.
        initViews();
        initToolbar();
        extractIntent();
        initUI();
        setOnClickListener();
    }

    private void setOnClickListener() {
        pickUpLocationTV.setOnClickListener(this);
        addDropLocationTV.setOnClickListener(this);
        doneCL.setOnClickListener(this);
    }

    private void initUI() {

        // With no wrapper in the Intent, no adapter is made and the list stays empty.
        if (locationWrapperObject != null) {
            pickUpLocationTV.setText(locationWrapperObject.getPickUpAddressObject().getAddress());
            dropLocationList.addAll(locationWrapperObject.getDropLocationAddressObjectList());

            adapter = new MultipleDropLocationAdapter(dropLocationList, this);
            dropLocationRV.setLayoutManager(new LinearLayoutManager(this));
            dropLocationRV.setAdapter(adapter);

            adapter.setDropLocationListener(new MultipleDropLocationAdapter.DropLocationCallback() {
                @Override
                public void removeDropLocation(int position) {

                    dropLocationList.remove(position);
                    locationWrapperObject.setDropLocationAddressObjectList(dropLocationList);
                    // A full rebind also refreshes the position each row's delete listener
                    // captured. After removing row 0, the row that was 1 now reports 0.
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    private void extractIntent() {
        if (getIntent().getExtras() != null) {
            // Taken from getSerializableExtra, so this is a deserialized copy, not the caller's
            // own object.
            if (getIntent().getExtras().containsKey("location_wrapper")) {
                locationWrapperObject = (LocationWrapperObject) getIntent().getSerializableExtra("location_wrapper");

            }
        }
    }


    private void initViews() {
        toolbar = findViewById(R.id.otpToolBar);
        titleTV = findViewById(R.id.titleTV);
        dropLocationRV = findViewById(R.id.dropLocationRV);
        pickUpLocationTV = findViewById(R.id.pickUpLocationTV);
        addDropLocationTV = findViewById(R.id.addDropLocationTV);
        proceedTV = findViewById(R.id.proceedTV);
        doneCL = findViewById(R.id.doneCL);

        proceedTV.setText(getResources().getString(R.string.tv_done));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.pickUpLocationTV:
                startActivityForResult(new Intent(this,
                        LocationPickUpNewActivity.class).putExtra("place_intent_type",
                        "pick_location_type"), TEKeys.REQUEST_CODE_PICKUP_LOCATION);
                break;

            case R.id.addDropLocationTV:
                startActivityForResult(new Intent(this, LocationPickUpNewActivity.class)
                        .putExtra("place_intent_type", "drop_location_type"), TEKeys.REQUEST_CODE_DROP_LOCATION);
                break;

            case R.id.doneCL:
                // Reads the wrapper's list, not dropLocationList. These match because the wrapper
                // gets the activity's list after each change, and before any change both hold the
                // same entries.
                if (locationWrapperObject.getDropLocationAddressObjectList().size() > 0){
                    Intent intent=new Intent();
                    intent.putExtra("location_wrapper",locationWrapperObject);
                    setResult(302,intent);
                    finish();
                }else {
                    CommonUtils.showSnackbar(this, "Please select a drop location");
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result 300 from the picker replaces the pickup and 301 appends a drop. The two branches
        // build the address the same way; any other code, such as a cancel, is ignored.
        double lat, lng;
        PickUpAddressObject pickUpAddressObject;
        JSONObject addrObj;
        String address = null;

        if (resultCode == 300){
            // A missing extra gives 0.0, which then goes through the service-area check like any
            // other point.
            lat = data.getDoubleExtra("lat", 0.0);

            lng = data.getDoubleExtra("lng", 0.0);

            String autoAddr = data.getStringExtra("addr");
            boolean valid = isValidCity(lat, lng);
            // isValidCity has already shown a snackbar for an out-of-area point, so the result is
            // dropped without further notice.
            if (!valid) return;

            // Autocomplete text is used as the address as is, with contact name and number when
            // supplied. Otherwise the coordinates are reverse geocoded.
            if (autoAddr != null && !autoAddr.isEmpty()) {
                String addrname=data.getStringExtra("addrname");
                String addrcontact=data.getStringExtra("addrcontact");
                addrObj = TransportRequestItem.createAddrObject(autoAddr,null,
                        null,null,null,
                        addrcontact,addrname,true);
                address = getAddrFromJSON(addrObj);

            } else { //create addrObj from lat lng
                addrObj = getCompleteAddressString(lat, lng);
                // A failed geocode gives a null object, getAddrFromJSON turns that into null, and
                // the user is told the address is invalid.
                address = getAddrFromJSON(addrObj);
                if (address == null) {
                    CommonUtils.showSnackbar(this, getString(R.string.booking_address_invalid));
                    return;
                }

            }

            pickUpLocationTV.setText(address);

            pickUpAddressObject =
                    new PickUpAddressObject(lat,lng,addrObj.toString(), address);

            locationWrapperObject.setPickUpAddressObject(pickUpAddressObject);

        } else if (resultCode == 301){
            lat = data.getDoubleExtra("lat", 0.0);

            lng = data.getDoubleExtra("lng", 0.0);

            String autoAddr = data.getStringExtra("addr");
            boolean valid = isValidCity(lat, lng);
            if (!valid) return;

            if (autoAddr != null && !autoAddr.isEmpty()) {
                String addrname=data.getStringExtra("addrname");
                String addrcontact=data.getStringExtra("addrcontact");
                addrObj = TransportRequestItem.createAddrObject(autoAddr,null,
                        null,null,null,
                        addrcontact,addrname,true);
                address = getAddrFromJSON(addrObj);

            } else { //create addrObj from lat lng
                addrObj = getCompleteAddressString(lat, lng);
                address = getAddrFromJSON(addrObj);
                if (address == null) {
                    CommonUtils.showSnackbar(this, getString(R.string.booking_address_invalid));
                    return;
                }

            }

            // Appended at the end, so drops keep the order in which they were added.
            dropLocationList.add(new DropLocationAddressObject(lat,lng,addrObj.toString(), address));

            locationWrapperObject.setDropLocationAddressObjectList(dropLocationList);

            // The adapter holds dropLocationList by reference, so a notify is enough for the new
            // row to appear.
            adapter.notifyDataSetChanged();
        }

    }

    /*
     Pickup and drop locations are accepted only if they lie within the service area.
     * */
    private boolean isValidCity(double lat, double lng) {
        // A result can arrive while the screen is closing. Returning false then skips the snackbar
        // and leaves the state as it was.
        if (isFinishing() || isDestroyed())
            return false;
        SolsaVanApp app = (SolsaVanApp) getApplication();
        // Without an application object the point is accepted with no area check.
        if (app == null) return true;

        if (!app.checkLocInServiceArea(lat, lng)) {
            String msg = getString(R.string.msg_noservicearea);
            CommonUtils.showSnackbar(this, msg);
            return false;
        }
        return true;
    }

    private String getAddrFromJSON(JSONObject addrObj){
        String address=null;
        if (addrObj != null) {
            try {
                // Returns null both when the key is absent and when the object is null. Callers
                // treat null as an unusable address.
                if (addrObj.has("autocompaddr")) {
                    address = addrObj.getString("autocompaddr");
                }
            } catch (JSONException e) {
                TELogger.log(Log.ERROR, "", e.getMessage());
            }
        }
        return address;
    }

    //get complete address from LatLng(). Creates a JSON Object with address string and each field
    private JSONObject getCompleteAddressString(double LATITUDE, double LONGITUDE) {
        String strAdd = null;
        JSONObject addrObj = null;
        final StringBuilder strAddr = new StringBuilder();
        Geocoder geocoder = new Geocoder(this, Locale.getDefault());
        try {
            // Asks for at most one match. Any exception, such as a geocoder I/O failure, is caught
            // below, and the method then returns null.
            List<Address> addresses = geocoder.getFromLocation(LATITUDE, LONGITUDE, 1);
            if (addresses != null) {
                Address returnedAddress = addresses.get(0);
                strAdd = returnedAddress.getAddressLine(0);
                // When the match has a second address line, the two are joined with a space. For
                // example, "12 Main St" and "Springfield" give "12 Main St Springfield".
                if (returnedAddress.getMaxAddressLineIndex() > 0) //~isMoreThanOneLine
                    strAdd += " " + returnedAddress.getAddressLine(1);
                strAddr.append(strAdd);
                String city = returnedAddress.getLocality();
                String locality = returnedAddress.getSubLocality();
                String state = returnedAddress.getAdminArea();
                String zipcode = returnedAddress.getPostalCode();

                // Locality, city, state and zip code come from the geocoder. The contact fields
                // are null, and false marks the address as not coming from autocomplete.
                addrObj = TransportRequestItem.createAddrObject(strAddr.toString(), locality, city, state, zipcode,
                        null, null, false);
            } else {
                TELogger.log(Log.ERROR, "", "No Address returned!");
            }
        } catch (Exception e) {
            e.printStackTrace();
            TELogger.log(Log.ERROR, "", "Cannot get Address! " + e.getMessage());
        }
        return addrObj;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The back arrow also returns the wrapper with 302, but it skips the at-least-one-drop
        // check that Done applies.
        if (item.getItemId() == android.R.id.home) {
            Intent intent = new Intent();
            intent.putExtra("location_wrapper", locationWrapperObject);
            setResult(302, intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initToolbar() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp);

        titleTV.setText(getResources().getString(R.string.tv_book_your_truck));
    }
}
