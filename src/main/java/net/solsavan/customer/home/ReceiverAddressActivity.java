/*
 * Lets the user attach a receiver phone number and name to each drop address of a trip. The trip
 * arrives as a JSON string extra, and its "dropaddr" array is parsed into ReceiverAddressObject
 * rows shown by ReceiverAddressAdapter. A row's Add button stores that row in mPosition and opens
 * the contacts picker, asking for READ_CONTACTS first where needed; the picked contact's number
 * and name are then written into that row, and Remove clears the number. Done rebuilds "dropaddr"
 * from the rows, swaps it into the trip JSON and returns it to the caller. Contacts, names and
 * mPosition are kept across recreation through the saved instance state.
 */
package net.solsavan.customer.home;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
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

import net.solsavan.customer.R;
import net.solsavan.customer.uiutils.CommonUtils;
import net.solsavan.customer.uiutils.TEKeys;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReceiverAddressActivity extends AppCompatActivity implements View.OnClickListener {

    private Toolbar toolbar;
    /**
     * Parsed trip whose getJSONStr() output is reparsed both when the rows are loaded and when the
     * result is built on Done.
     */
    private TransportRequestItem mTripReq;
    private String tripJsonString = "";
    private AppCompatTextView titleTV, proceedTV;
    private RecyclerView dropLocationRV;
    private ConstraintLayout doneCL;
    /**
     * Rows shown on screen; the same list instance is handed to the adapter, so edits made here
     * appear once notifyDataSetChanged is called.
     */
    private List<ReceiverAddressObject> receiverAddressList;
    private ReceiverAddressAdapter adapter;
    /**
     * Last picked number after trimming to ten characters; removeAddress resets it to empty.
     */
    private String receiverContactNumber = "";
    private static final int PERMISSIONS_REQUEST_READ_CONTACTS = 100;
    /**
     * Index of the row whose Add or Remove was last tapped. The picker result is applied to this
     * row, so it is saved across recreation while the picker is open.
     */
    private int mPosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receiver_address);
        // initViews must run first because it creates receiverAddressList, which extractIntent
        // fills and the restore below indexes.
        initViews();
        initToolbar();
        extractIntent();
        // Saved contacts and names are applied only when both saved lists match the freshly parsed
        // row count, so a trip with a different number of drops keeps the values from the intent.
        // The adapter is null here when the trip had no "dropaddr" array.
        if (savedInstanceState != null) {
            mPosition = savedInstanceState.getInt("receiver_position", 0);
            ArrayList<String> contacts = savedInstanceState.getStringArrayList("receiver_contacts");
            ArrayList<String> names = savedInstanceState.getStringArrayList("receiver_names");
            if (contacts != null && names != null && contacts.size() == receiverAddressList.size()
                    && names.size() == receiverAddressList.size()) {
                for (int i = 0; i < receiverAddressList.size(); i++) {
                    receiverAddressList.get(i).setDropcontact(contacts.get(i));
                    receiverAddressList.get(i).setDropcustomername(names.get(i));
                }
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        setOnClickListener();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        // Only the two fields the user can change are saved per row, plus mPosition; the address
        // fields are rebuilt from the intent in onCreate. Both lists keep row order, so index i
        // maps back to row i.
        super.onSaveInstanceState(outState);
        ArrayList<String> contacts = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        for (ReceiverAddressObject receiverAddress : receiverAddressList) {
            contacts.add(receiverAddress.getDropcontact());
            names.add(receiverAddress.getDropcustomername());
        }
        outState.putInt("receiver_position", mPosition);
        outState.putStringArrayList("receiver_contacts", contacts);
        outState.putStringArrayList("receiver_names", names);
    }

    private void setOnClickListener() {
        doneCL.setOnClickListener(this);
    }

    /**
     * With no extras, or a null "receiver_contact_address" extra, the list stays empty and no
     * adapter is set up. The trip is parsed into TransportRequestItem and then its getJSONStr()
     * output is parsed again, so the rows come from what TransportRequestItem serializes, not from
     * the raw extra.
     */
    private void extractIntent() {
        if (getIntent().getExtras() != null) {
            tripJsonString = getIntent().getStringExtra("receiver_contact_address");
            if (tripJsonString == null) {
                TELogger.log(Log.ERROR, ReceiverAddressActivity.class.getName(), "Trip Param is null");
                return;
            }

            try {
                JSONObject tripObject = new JSONObject(tripJsonString);
                mTripReq = new TransportRequestItem(tripObject);

                JSONObject tripDetails = new JSONObject(mTripReq.getJSONStr());

                if (tripDetails.has("dropaddr")) {

                    JSONArray jsonArray = tripDetails.getJSONArray("dropaddr");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        ReceiverAddressObject receiverAddress = new ReceiverAddressObject();
                        // "autocompaddr" is required. If an entry lacks it, getString throws,
                        // parsing stops and the screen closes. The other keys are optional.
                        receiverAddress.setAutocompaddr(jsonObject.getString("autocompaddr"));
                        if (jsonObject.has("city")) {
                            receiverAddress.setCity(jsonObject.getString("city"));
                        }
                        if (jsonObject.has("sublocality")) {
                            receiverAddress.setSublocality(jsonObject.getString("sublocality"));
                        }
                        if (jsonObject.has("postal_code")) {
                            receiverAddress.setPostal_code(jsonObject.getString("postal_code"));
                        }
                        if (jsonObject.has("state")) {
                            receiverAddress.setState(jsonObject.getString("state"));
                        }
                        if (jsonObject.has("dropcontact")) {
                            receiverAddress.setDropcontact(jsonObject.getString("dropcontact"));
                        }
                        if (jsonObject.has("dropcustomername")) {
                            receiverAddress.setDropcustomername(jsonObject.getString("dropcustomername"));
                        }
                        receiverAddressList.add(receiverAddress);
                    }
                    // The adapter is created only here, so it exists only when "dropaddr" was
                    // present.
                    initRV();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                TELogger.log(Log.ERROR, ReceiverAddressActivity.class.getName(), "Trip Param is invalid");
                finish();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Continues a pick that pickUpReceiverContact put off for the permission prompt. On denial
        // nothing happens and the row stays unchanged.
        if (requestCode == PERMISSIONS_REQUEST_READ_CONTACTS) {
            //if permission granted.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), TEKeys.REQUEST_CODE_PICK_UP_RECEIVER_CONTACT);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a completed pick for this request code is handled; a cancelled pick leaves the row
        // as it was.
        if (requestCode == TEKeys.REQUEST_CODE_PICK_UP_RECEIVER_CONTACT && resultCode == RESULT_OK) {
            String contactNumber = "";
            Uri contactData = data.getData();
            Cursor c = getContentResolver().query(contactData, null, null, null, null);
            c.moveToFirst();
            @SuppressLint("Range") String hasNumber = c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts.HAS_PHONE_NUMBER));
            String id = c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
            // HAS_PHONE_NUMBER is read as a string and compared with "1"; any other value shows
            // the snackbar and changes no row.
            if (hasNumber.equals("1")) {
                // Phone rows are looked up by the contact's _ID, because numbers live in the phone
                // data table and not on the contact row.
                Cursor numbers = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);
                // Each pass overwrites contactNumber, so when a contact has several numbers the
                // last one returned is kept. Dashes, parentheses and spaces are stripped, for
                // example "+91 (987) 654-3210" becomes "+919876543210".
                while (numbers.moveToNext()) {
                    contactNumber = numbers.getString(numbers.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    contactNumber = contactNumber.replaceAll("[-() ]", "");
                }
                numbers.close();
                receiverContactNumber = contactNumber;
                // Keeps only the last ten characters: "+919876543210" has length 13, so
                // substring(3) gives "9876543210". Numbers of ten characters or fewer are kept
                // whole.
                int intLength = receiverContactNumber.length();
                if (intLength > 10) {
                    receiverContactNumber = receiverContactNumber.substring(intLength - 10);
                }
                // The emptiness check is on the untrimmed number, so a contact whose numbers all
                // strip to empty leaves the row's contact unchanged.
                if (!contactNumber.isEmpty()) {
                    receiverAddressList.get(mPosition).setDropcontact(receiverContactNumber);
                    adapter.notifyDataSetChanged();
                }
                // The display name is written whether or not a number was found, as long as the
                // contact reported having one.
                @SuppressLint("Range") String name = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                if (!name.isEmpty()){
                    receiverAddressList.get(mPosition).setDropcustomername(name);
                    adapter.notifyDataSetChanged();
                }
                Log.d("", "");
            } else {
                CommonUtils.showSnackbar(this, "This contact has no phone number");
            }
            c.close();
        }
    }

    private void initRV() {
        adapter = new ReceiverAddressAdapter(receiverAddressList, this);
        dropLocationRV.setLayoutManager(new LinearLayoutManager(this));
        dropLocationRV.setAdapter(adapter);
        // Both callbacks store the tapped row in mPosition before acting, because the picker
        // result arrives later in onActivityResult and finds its row only through this field.
        adapter.setAddressListener(new ReceiverAddressAdapter.AddAddressCallback() {
            @Override
            public void onAddressAdded(int position) {
                mPosition = position;
                pickUpReceiverContact();
            }

            @Override
            public void onAddressRemove(int position) {
                mPosition = position;
                removeAddress();
            }
        });
    }

    /**
     * Clears only the contact number and keeps the receiver name. The adapter shows Add again
     * because its label depends on the number alone.
     */
    private void removeAddress() {
        receiverContactNumber = "";
        receiverAddressList.get(mPosition).setDropcontact(receiverContactNumber);
        adapter.notifyDataSetChanged();
    }

    private void pickUpReceiverContact() {
        // Runtime permission checks apply from API 23 (M); below that READ_CONTACTS is granted at
        // install, so the picker opens directly. When a request is made, the picker is opened
        // later from onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_CONTACTS)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, PERMISSIONS_REQUEST_READ_CONTACTS);
            } else {
                startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), TEKeys.REQUEST_CODE_PICK_UP_RECEIVER_CONTACT);
            }
        } else {
            startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), TEKeys.REQUEST_CODE_PICK_UP_RECEIVER_CONTACT);
        }
    }

    private void initToolbar() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp);

        titleTV.setText("Receiver Contact");
    }

    private void initViews() {
        toolbar = findViewById(R.id.otpToolBar);
        titleTV = findViewById(R.id.titleTV);
        receiverAddressList = new ArrayList<>();
        dropLocationRV = findViewById(R.id.dropLocationRV);
        proceedTV = findViewById(R.id.proceedTV);
        doneCL = findViewById(R.id.doneCL);
        proceedTV.setText(getResources().getString(R.string.tv_done));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish(); // close this activity and return to the previous activity (if there is any)
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        if (id == R.id.doneCL) {
            // Every row is written with all seven keys, each taking whatever its getter returns,
            // so keys the input lacked are written too.
            JSONArray array = new JSONArray();
            for(int i = 0; i<receiverAddressList.size();i++){
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("autocompaddr", receiverAddressList.get(i).getAutocompaddr());
                    jsonObject.put("city", receiverAddressList.get(i).getCity());
                    jsonObject.put("sublocality", receiverAddressList.get(i).getSublocality());
                    jsonObject.put("postal_code", receiverAddressList.get(i).getPostal_code());
                    jsonObject.put("state", receiverAddressList.get(i).getState());
                    jsonObject.put("dropcustomername", receiverAddressList.get(i).getDropcustomername());
                    jsonObject.put("dropcontact", receiverAddressList.get(i).getDropcontact());
                    array.put(jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            try {
                // A fresh copy of the trip JSON is taken so that only "dropaddr" is replaced and
                // every other trip field goes back as received.
                JSONObject jsonObject = new JSONObject(mTripReq.getJSONStr());
                jsonObject.remove("dropaddr");
                jsonObject.put("dropaddr", array);
                Intent resultIntent = new Intent();
                // The result uses the same extra key the trip arrived under, with result code 700.
                resultIntent.putExtra("receiver_contact_address", jsonObject.toString());
                setResult(700, resultIntent);
                finish();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
