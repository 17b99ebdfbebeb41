/*
 * Lets the user pick an address, either from their saved addresses or from Places autocomplete
 * results, and returns the choice to the caller as an activity result. The list shows saved
 * addresses until the search text is longer than a threshold. It then switches to
 * PlaceAutocompleteAdapterv1 and runs that adapter's filter after a debounce delay; both the
 * threshold and the delay come from Firebase Remote Config. Saved addresses load through
 * FavAddressesLoader into mSavedAddressList, which onStop empties and onRestart refills. Each
 * query sent raises selectionCount, and that count is written to the user's Realtime Database
 * record when the screen closes through a place pick or the up button.
 */
package net.solsavan.customer.uiutils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.solsavan.models.Address;
import com.solsavan.models.FavAddresses;
import com.solsavan.models.Position;
import com.solsavan.models.iface.IAddress;
import com.solsavan.tedataservices.AsyncTasks.FavAddressesLoader;
import com.solsavan.teutilslib.TELogger;
import com.solsavan.teutilslib.UserSessionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.solsavan.customer.R;
import net.solsavan.customer.SolsaVanApp;
import net.solsavan.customer.data.RDBUser;

import org.json.JSONArray;

/**
 * PlaceAutocompleteAdapterv1 casts its Context to PlaceInterface to report row taps, so this
 * activity must implement it.
 */
public class PlaceSearchActivity extends AppCompatActivity implements PlaceInterface, View.OnClickListener, FavAddressesLoader.FavAddrGetCallback {

    Context mContext;
    private UserSessionManager mSession;

    EditText mSearchEdittext;
    ImageView mClear;
    PlaceAutocompleteAdapterv1 mAdapter;
    FavAddressAdapterv1 mSavedAdapter;
    private AbsListView mListView;
    LinearLayout mParent;
    private Handler m_progressHandler;
    private String mSearchString;
    List <IAddress> mSavedAddressList;
    LinearLayoutManager llm;
    /**
     * Number of place queries sent from this screen; when it is zero, addSelectionCount writes
     * nothing.
     */
    private int selectionCount;
    /**
     * Delay in milliseconds between the last qualifying keystroke and the query; it is 900 unless
     * Remote Config replaces it in onCreate.
     */
    private long mPlacesQueryTimeOut;
    /**
     * A query starts only when the text is strictly longer than this, so with the default 3 a
     * fourth character is needed.
     */
    private int mTextThreshold;
    private PlacesClient mPlacesClient;

    private DatabaseReference mDatabase;
    private FirebaseRemoteConfig mFBRemoteCfg;
    private boolean mUseRTDB;

    private static final String TAG = "PlaceSearchActivity";
    private static final LatLngBounds BOUNDS_INDIA = new LatLngBounds(
            new LatLng(0, 0), new LatLng(0, 0));

    /**
     * Posted with a delay on every qualifying text change and removed by the next one, so only the
     * text present after a pause is queried. Each run that actually filters increments
     * selectionCount.
     */
    private Runnable m_progressHandlerTask = new Runnable()
    {
        @Override
        public void run()
        {
            if( mSearchString.equals("") == false )
            {
                ++selectionCount;
                mAdapter.getFilter().filter(mSearchString);
            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        loadFavs();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The saved list is emptied on every stop. loadFavs refills it from initViews, during
        // onCreate, and again from onRestart.
        TELogger.log(Log.INFO,TAG," Stop");
        if( mSavedAddressList != null )
            mSavedAddressList.clear();

        if( mSavedAdapter != null )
            mSavedAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_place_search);
        mContext = this;
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        selectionCount = 0;
        // Defaults, which the Remote Config values read below overwrite.
        mPlacesQueryTimeOut = 900;
        mTextThreshold = 3;
        mUseRTDB = true;
        mSession = new UserSessionManager(getApplicationContext(),null, 0);
        SolsaVanApp app = (SolsaVanApp)getApplication();
        if ( app != null) {
            mFBRemoteCfg = app.getConfig();
            FirebaseDatabase fbdb = app.getDB();
            if( fbdb != null )
                mDatabase = fbdb.getReference();

            // Remote Config gives the value as a double, and the cast truncates it, so 3.9 becomes
            // 3.
            mTextThreshold = (int) mFBRemoteCfg.getDouble("places_text_threshold");
            mPlacesQueryTimeOut = mFBRemoteCfg.getLong("places_query_waittimems"); //delay before querying places.
            mUseRTDB = mFBRemoteCfg.getBoolean("use_realtimedb");
        }

        m_progressHandler = new Handler();
        mPlacesClient = Places.createClient(this);
        TELogger.log("PlaceSearchActivity created");
        // initViews reads mFBRemoteCfg, and loadFavs inside it reads mSession, so it runs after
        // both are set.
        initViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation returns RESULT_CANCELED and first records the query count as ending
        // without a selection.
        if( item.getItemId() == android.R.id.home) {
            Intent resultIntent = new Intent();
            addSelectionCount(false);
            setResult(Activity.RESULT_CANCELED, resultIntent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initViews()
    {
        mListView = (AbsListView)findViewById(R.id.list_search);
        mSearchEdittext = (EditText)findViewById(R.id.search_et);
        mClear = (ImageView)findViewById(R.id.clear);
        mClear.setOnClickListener(this);

        // When Remote Config enables sessions, one token is created for this screen and reused for
        // every query the adapter sends; otherwise requests carry no token.
        if( mFBRemoteCfg.getBoolean("placesapi_session") ) {
            AutocompleteSessionToken token = AutocompleteSessionToken.newInstance();
            mAdapter = new PlaceAutocompleteAdapterv1(this, R.layout.view_placesearch, BOUNDS_INDIA, token);
        }
        else
            mAdapter = new PlaceAutocompleteAdapterv1(this, R.layout.view_placesearch, BOUNDS_INDIA, null);

        // The saved list starts empty and is shown first; loadFavs fills it asynchronously through
        // onFavAddrsRetrieved.
        mSavedAddressList = new ArrayList<>();
        mSavedAdapter = new FavAddressAdapterv1(mSavedAddressList,this);
        mListView.setAdapter(mSavedAdapter);
        loadFavs();

        //switch between search results and saved addresses as the text changes
        mSearchEdittext.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // With a threshold of 3, typing "abcd" (length 4) switches to search results and
                // schedules a query. Deleting back to "abc" brings the saved addresses back, but
                // only if some were loaded.
                if (s.length() > mTextThreshold) {

                    mClear.setVisibility(View.VISIBLE);
                    if (mAdapter != null)
                        mListView.setAdapter(mAdapter);

                    mSearchString = s.toString();
                    if( m_progressHandler != null ) {
                        // Removing the pending task restarts the wait on every keystroke.
                        m_progressHandler.removeCallbacks(m_progressHandlerTask);
                    }

                    //wait for mPlacesQueryTimeOut before querying.
                    m_progressHandler.postDelayed(m_progressHandlerTask, mPlacesQueryTimeOut);

                } else {
                    mClear.setVisibility(View.GONE);
                    // With no saved addresses the search adapter stays attached, still showing its
                    // last results.
                    if( (mSavedAdapter != null) && mSavedAddressList.size() > 0 )
                        mListView.setAdapter(mSavedAdapter);
                }
            }
        });
    }

    private void loadFavs() {

        // Without a session auth token nothing is requested, and the saved list stays empty.
        if( mSession.getAuthToken() == null || mSession.getAuthToken().isEmpty() )
            return;
        
        FavAddressesLoader task = new FavAddressesLoader(getApplicationContext(), mSession);
        // The reply arrives through this activity's onFavAddrsRetrieved.
        task.getFavAddrs(this);
    }

    @Override
    public void onClick(View v) {
        // Clearing the text calls afterTextChanged with length 0, which hides this button and
        // shows the saved addresses.
        if( v == mClear )
            mSearchEdittext.setText("");
     }

    @Override
    public void onFavAddrsRetrieved(String errMsg, JSONArray favAddrs) {

        // The load is asynchronous, so a reply can arrive after the activity is destroyed; it is
        // dropped then.
        if( isDestroyed() ) return;
        TELogger.log(Log.INFO,TAG,"favaddr retrieved ");
        // An error message or a null array shows a toast; an empty array is accepted without any
        // message.
        if(favAddrs != null && errMsg == null)
        {
            if( favAddrs.length() > 0 )
            {
                FavAddresses addrs = new FavAddresses(favAddrs);
                List<IAddress> resultList = addrs.getFavAddrLst();
                // The new addresses are appended, not swapped in; the list is emptied only in
                // onStop, so each reload after a restart adds to an empty list.
                mSavedAddressList.addAll(resultList);
                // The list is redrawn only while the saved adapter is on screen; setting it back
                // as the adapter later shows the current list.
                if( mListView.getAdapter().equals(mSavedAdapter) )
                    mSavedAdapter.notifyDataSetChanged();
            }
        }
        else
            Toast.makeText(getApplicationContext(),errMsg,Toast.LENGTH_LONG).show();
    }

    @Override
    public void onPlaceClick(IAddress selAddr) {

        if( selAddr != null ) {
            try {
                String placeId = String.valueOf(selAddr.getPlaceId());
                Position loc = selAddr.getLoc();
                String landmark = selAddr.getLandmark();

                // A null location marks an autocomplete prediction, so only its place id and
                // landmark are returned; a saved address returns its coordinates and the Address
                // object itself.
                if( loc == null )
                {
                    // Only this branch records the query count as ending with a selection.
                    addSelectionCount(true);
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("net.solsavan.customer.PLACEID_DATA_EXTRA", placeId);
                    resultIntent.putExtra("net.solsavan.customer.LANDMARK_DATA_EXTRA", landmark);
                    setResult(Activity.RESULT_OK, resultIntent);
                    finish();
                }
                else {
                    Intent resultIntent = new Intent();
                    if( selAddr.getAddrName() != null )
                        resultIntent.putExtra("addrname", selAddr.getAddrName());
                    if( selAddr.getAddrContact() != null )
                        resultIntent.putExtra("addrcontact",selAddr.getAddrContact());
                    resultIntent.putExtra("addr",selAddr.getAddr());
                    resultIntent.putExtra("lat", selAddr.getLoc().getLatitude());
                    resultIntent.putExtra("lng", selAddr.getLoc().getLongitude());
                    resultIntent.putExtra("net.solsavan.customer.ADDROBJ_DATA_EXTRA", (Address)selAddr);
                    setResult(Activity.RESULT_OK, resultIntent);
                    finish();
                }
            }
            catch( Exception ex )
            {
            }
        }
    }

    /**
     * Returns the same extras as the saved-address branch of onPlaceClick but does not record the
     * query count; savedAddr needs a non-null location, or getLoc().getLatitude() throws.
     */
    @Override
    public void onFavoriteClick(IAddress savedAddr) {

        Intent resultIntent = new Intent();
        if(savedAddr.getAddrName() != null)
            resultIntent.putExtra("addrname", savedAddr.getAddrName());
        if(savedAddr.getAddrContact() != null )
            resultIntent.putExtra("addrcontact",savedAddr.getAddrContact());
        resultIntent.putExtra("addr",savedAddr.getAddr());
        resultIntent.putExtra("lat",savedAddr.getLoc().getLatitude());
        resultIntent.putExtra("lng",savedAddr.getLoc().getLongitude());
        resultIntent.putExtra("net.solsavan.customer.ADDROBJ_DATA_EXTRA", (Address)savedAddr);
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    @Override
    public void onDeleteClick(IAddress savedAddr, int position) {
    }

    /**
     * Adds this screen's query count to the user's record under users/<userid>, as a count either
     * with or without a selection. Nothing is written when there is no database reference,
     * Realtime Database use is off, or no query was sent.
     */
    public void addSelectionCount(final boolean selectionMade) {

        Log.i(TAG,"selcnt=" + String.valueOf(selectionCount));
        if ((mDatabase == null) || (mUseRTDB != true) || selectionCount == 0) {
            return;
        }

        Map<String, String> usrfields = mSession.getUserDetails();
        String userId = usrfields.get("userid");
        if (userId != null) {
            DatabaseReference useRef = mDatabase.child("users").child(userId);
            // The record is read once, updated in memory, and then written back whole with
            // setValue.
            useRef.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // Get user value
                    RDBUser user = dataSnapshot.getValue(RDBUser.class);

                    // A missing record is created with the count as the second or third
                    // constructor argument, depending on selectionMade, and 0 in the other.
                    if( user == null ) {
                        if( selectionMade )
                            user = new RDBUser(mSession.getContact(),selectionCount,0);
                        else
                            user = new RDBUser(mSession.getContact(),0,selectionCount);
                    }
                    else {
                        // The contact is refreshed from the session on every write.
                        user.setContact(mSession.getContact());
                        if (selectionMade)
                            user.updatePlaceCount(selectionCount);
                        else
                            user.updateNoPlaceCount(selectionCount);
                    }

                    // Write user
                    dataSnapshot.getRef().setValue(user).addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                        }
                    })
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    String msg = e.getMessage();
                                    Log.e(TAG, msg);
                                }
                            });
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                    Log.w(TAG, "loadUser:onCancelled", databaseError.toException());
                }
            });
        }
        else
            Log.e(TAG," User not found");
    }
}
