/*
 * Runs the booking map screen: the user sets a pickup and one or more drops, picks a load area
 * type and a rate plan in a bottom pager, sees nearby vehicles and a fare estimate, then starts
 * confirmation. Positions come from the fused location provider or from picker activities. They
 * are reverse-geocoded by an intent service and collected in a LocationWrapperObject, which is
 * shared with the picker, multi-drop and confirm screens. Once a pickup and a drop exist,
 * DirectionsHelper returns a route, which triggers fare requests per page. Several callbacks clear
 * the map and redraw it from the wrapper, so the wrapper must be current before any redraw.
 */
package net.solsavan.customer.booking;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.solsavan.models.City;
import com.solsavan.models.Offers;
import com.solsavan.models.RatePlan;
import com.solsavan.models.Rateplans;
import com.solsavan.models.TransportRequestItem;
import com.solsavan.tedataservices.AsyncTasks.RateplanLoader;
import com.solsavan.tedataservices.AsyncTasks.UserUpdateTask;
import com.solsavan.tedataservices.AsyncTasks.VehiclesClosestLoader;
import com.solsavan.teutilslib.ConnectionDetector;
import com.solsavan.teutilslib.TELogger;
import com.solsavan.teutilslib.UserSessionManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import net.solsavan.customer.R;
import net.solsavan.customer.SolsaVanApp;
import net.solsavan.customer.home.DropLocationAddressObject;
import net.solsavan.customer.home.LocationPickUpNewActivity;
import net.solsavan.customer.home.LocationWrapperObject;
import net.solsavan.customer.home.MultiDropSelectionActivity;
import net.solsavan.customer.home.PickUpAddressObject;
import net.solsavan.customer.service.FetchAddressIntentService;
import net.solsavan.customer.uiutils.CommonUtils;
import net.solsavan.customer.uiutils.DirectionsHelper;
import net.solsavan.customer.uiutils.LoadingDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every listener interface here reports back asynchronously. The callbacks update shared fields
 * and the map rather than returning values, so the order in which answers arrive decides what the
 * screen shows.
 */
public class BookMapNewFragment extends Fragment implements OnMapReadyCallback, View.OnClickListener,
        VehiclesClosestLoader.VehiclesClosestGetCallbacks, DirectionsHelper.DirectionsCallback, RateplanLoader.RateplanCallbacks, UserUpdateTask.UserRateplanCallbacks{



    private static final String TAG = "BookMapFragment";

    protected GoogleMap googleMap;


    /**
     * Trip time. plotLocationOnMap sets it to now when a route is planned, and it can be restored
     * from saved state. proceedToConfirmation reads it when building the request, so a route must
     * have been planned before booking.
     */
    private Calendar mTripDatetime;


    private boolean mSkipAddrResolution;



    private String mCityName;
    private String mLoadAreaType;
    /**
     * Capacity sent with the nearby-vehicle lookup and the booking. It is 1.0 by default and is
     * replaced by the selected pager page or by a service broadcast.
     */
    private double mCapacity;

    /**
     * Trip type sent with the booking. It is SINGLE by default and changes when a pager page or a
     * service broadcast names another type.
     */
    private TransportRequestItem.TransportType mTripType;
    /**
     * initUI sets this to true. While it is true, a pickup chosen in the picker is checked against
     * serviced cities and can switch the city whose rate plans are loaded.
     */
    boolean mIsPickupSelected;

    /**
     * The single pickup marker is kept here so that addCentralMarker can remove the old one before
     * adding a new one.
     */
    private Marker mCentralMarker;

    /**
     * The point that nearby vehicles were last loaded around. It is null until the first fix or
     * pickup. Load-type and plan changes reload vehicles only when it is set.
     */
    private LatLng mCentralLoc;

    private FusedLocationProviderClient mFusedLocationClient;
    private LocationRequest mLocationRequest;

    private LatLngBounds mBounds;
    private LatLngBounds.Builder builder;
    /**
     * Sent as the "accurate" flag of the pickup point. It becomes true when location settings are
     * satisfied and false when the user declines the settings dialog.
     */
    private boolean mIsPickupAccurate;

    /**
     * Receives service selection broadcasts.
     */
    private BroadcastReceiver message = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the "service_selected" action is acted on. onResume registers the receiver for
            // that action and onPause unregisters it, so selections arrive only while the fragment
            // is resumed.
            if (intent.getAction().equals("service_selected")) {
                processServiceSelection(intent);
            }
        }
    };

    /**
     * Vehicle category sent with the vehicle and booking requests. "BIKE", in any case, switches
     * the nearby-vehicle icons to bikes.
     */
    private String mVehicleCategory;
    UserSessionManager mSessionMgr;

    private PolylineOptions routeFromMap;
    private FirebaseAnalytics mFirebaseAnalytics;
    private List<Fragment> mServiceFragments;
    /**
     * The pager page currently marked as selected. It supplies the offers and the estimated cost
     * used at confirmation.
     */
    private BottomVehicleFragment mSelectedFrag;
    /**
     * Id of the selected rate plan. Fare answers and cost text are matched against it, so answers
     * for other plans are ignored.
     */
    private String mSelectedRateplaId;
    /**
     * Plans shown in the pager, in the same order as mServiceFragments. getRatePlan and
     * onPageSelected use one position to index both lists, so the two lists must be rebuilt
     * together.
     */
    private List<RatePlan> mRateplansLst;
    private HomeBottomPagerAdapter viewPagerAdapter;
    /**
     * onCreateView starts both at -1 to mean not yet known. The count then takes the length of
     * each nearby-vehicle list and is passed to createTripIntent and the fare requests.
     */
    private int mClosestVehDist;
    private int mClosestVehCount;
    private LoadingDialog loadingDialog;
    private LoadingDialog loadingLocDialog;

    /**
     * Encoded route from the last directions answer. It is cleared when every drop is removed, and
     * it is left out of the booking when the trip is over 250 km.
     */
    private String routePolyline;
    /**
     * Route length in metres from returnRoute; it stays 0 until a route arrives. getRatePlan
     * compares it with 500, and confirmation rounds it to kilometres.
     */
    private float distanceFromMap;
    /**
     * Traffic duration from returnRoute. proceedToConfirmation divides it by 60 to get minutes. If
     * the traffic value is 0, the plain duration is used instead.
     */
    private long durationTraffic;
    /**
     * Multi-drop flag, driven by the checkbox. It is stored in the wrapper before saving state and
     * before confirmation.
     */
    private boolean mIsMultiDrop;

    private DisplayMetrics mdisplaymetrics;



    protected View mMapView;

    /**
     * Fare bounds taken from the last matching onRateplanGetCompleted. An upper bound of 0 makes
     * setEstCost show one value instead of a range.
     */
    private double mUpperBound;
    private double mLowerBound;
    private FirebaseRemoteConfig mFBRemoteCfg;
    /**
     * Delivers reverse-geocoded pickup addresses from FetchAddressIntentService back to
     * updatePickupAddressText.
     */
    private AddressResultReceiver mResultReceiver;


    private Offers mOffers;

    private HashMap<String, Offers> mOffersMap;


    private ImageView pickUpLocationIV;

    private ImageView dropLocationIV;

    private AppCompatTextView pickUpLocationTV;
    private AppCompatTextView dropLocationTV;

    private ImageView addDropLocationIV;
    private AppCompatTextView anyTypeTV;
    private AppCompatTextView tarpaulTypeTV;
    private AppCompatTextView containerTypeTV;
    private AppCompatTextView bookNowTV;
    private AppCompatCheckBox multiDropCB;
    private AppCompatTextView multidopCheckedTV;


    /**
     * Drops in visiting order. The last entry is the route destination and earlier ones become
     * waypoints. initLocation replaces this list with the wrapper's list.
     */
    List<DropLocationAddressObject> mDropLocList = new ArrayList<>();
    List<LatLng> mAddressLoc;

    /**
     * Current pickup. addMoreDropLocation will not open the multi-drop screen while this is null.
     */
    PickUpAddressObject pickUpAddressObject;

    private double mEstCost = 0;
    /**
     * Text shown before any fare is known. initLocation restores it when every drop has been
     * removed.
     */
    private String totalCostString = "₹----";

    /**
     * Shared pickup and drop state. It is passed to the picker, multi-drop and confirm screens,
     * written to saved state, and read by every map redraw and camera move.
     */
    LocationWrapperObject locationWrapperObject;



    private static final int REQUEST_LOCATION = 0;


    /**
     * Request code of the location settings dialog. onActivityResult treats any request code below
     * this value as a picker or booking result, so the other request codes must stay below 888.
     */
    private static final int REQUEST_CHECK_SETTINGS = 888;

    /**
     * Used as the request code when a picker is opened, and also compared with the result code
     * that comes back. onActivityResult dispatches picker results on the result code.
     */
    private static final int PICK_UP_LOCATION_REQUEST_CODE = 300;
    private static final int DROP_LOCATION_REQUEST_CODE = 301;
    private static final int ADD_MORE_DROP_LOCATION_REQUEST_CODE = 302;
    /**
     * Booking confirmation request code. Being below 888, its results go through the first branch
     * of onActivityResult, where RESULT_CANCELED enables the book button again.
     */
    private static final int CONFIRM_BOOKING_REQUEST_CODE = 306;


    private ViewPager homeViewPager;



    /**
     * Set when a route is requested, so that returnRoute reloads nearby vehicles once after the
     * route is drawn. returnRoute then resets it.
     */
    private boolean isNeededToCallTrip = false;
    private boolean isRatePlanLoding = false;




    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView =
                inflater.inflate(R.layout.fragment_book_map_new, container, false);

        // Must run after inflation because it looks up the child map fragment in this layout. The
        // map itself arrives later, in onMapReady.
        initMap(rootView);

        // A Handler built with no arguments uses the looper of the thread running onCreateView, so
        // address results are delivered on that thread and may update views.
        mResultReceiver = new AddressResultReceiver(new Handler());
        TELogger.log(Log.INFO, TAG, "createview");



        homeViewPager = rootView.findViewById(R.id.homeViewPager);
        addDropLocationIV = rootView.findViewById(R.id.addDropLocationIV);
        pickUpLocationTV = rootView.findViewById(R.id.pickUpLocationTV);
        pickUpLocationIV = rootView.findViewById(R.id.pickUpLocationIV);
        dropLocationTV = rootView.findViewById(R.id.dropLocationTV);
        dropLocationIV = rootView.findViewById(R.id.dropLocationIV);


        anyTypeTV = rootView.findViewById(R.id.anyTypeTV);
        tarpaulTypeTV = rootView.findViewById(R.id.tarpaulTypeTV);
        containerTypeTV = rootView.findViewById(R.id.containerTypeTV);
        bookNowTV = rootView.findViewById(R.id.bookNowTV);
        multidopCheckedTV = rootView.findViewById(R.id.multidopCheckedTV);
        multiDropCB = rootView.findViewById(R.id.multidropCB);

        loadingDialog = new LoadingDialog(getActivity());
        loadingLocDialog = new LoadingDialog(getActivity());

        mClosestVehCount = -1;
        mClosestVehDist = -1;

        // initUI fills defaults and starts the rate plan load. It runs before restoreInstance, so
        // saved values replace these defaults rather than the reverse.
        initUI();

        if (savedInstanceState != null)
        {
            restoreInstance(savedInstanceState);


            // Keeps the checkbox in step with the restored flag. Without this, the box would show
            // unchecked while multi-drop is on.
            multiDropCB.setChecked(mIsMultiDrop);
        }

        setOnClickListeners();

        // Depends on mMapView, which initMap set above.
        setCurrentLocationIconPosition();

        locationPickup();

        // The client must exist before the map callback can start updates. Tying the success
        // listener to the activity means it is removed if that activity stops.
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(getActivity());
        try {
            mFusedLocationClient.getLastLocation()
                    .addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            // Got last known location. In some rare situations this can be null.
                            if (location != null) {
                                // The first fix is not a manual request, so its address lookup
                                // will not call createTripIntent.
                                processCurrentLocation(location, false);
                            }
                        }
                    });
        } catch (SecurityException e) {
            Log.e(TAG, e.getMessage());
        }
        // Assigned here, before the asynchronous settings check in onMapReady can start updates,
        // because both startLocationUpdates and stopLocationUpdates pass this callback.
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                if (locationResult == null) {
                    return;
                }
                Location currentLoc = locationResult.getLastLocation();
                if (currentLoc != null) {
                    // A fix better than 10 m ends the updates, but that fix is still processed
                    // below. For example, an 8 m fix stops updates while a 25 m fix keeps them
                    // running.
                    if (currentLoc.getAccuracy() < 10.0f) {
                        stopLocationUpdates();
                    }
                    processCurrentLocation(currentLoc, true);
                    // Moves the pickup marker to the live fix. addCentralMarker removes the
                    // previous marker first.
                    addCentralMarker(currentLoc.getLatitude(), currentLoc.getLongitude());
                }
            }
        };

        return rootView;

    }


    private void initMap(View view) {
        if (getActivity() == null)
            return;

        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.mapFrag);
        // The map fragment's view is kept so setCurrentLocationIconPosition can look up views
        // inside it.
        mMapView = mapFragment.getView();
        mapFragment.getMapAsync(this);
    }


    /**
     * Reads back the keys written by onSaveInstanceState. An empty trip type or load type keeps
     * the values from initUI. An absent capacity reads as 0.0 and an absent vehicle category reads
     * as null.
     */
    private void restoreInstance(Bundle savedInstanceState) {
        Log.i(TAG,"restoreInstance");

        if (savedInstanceState == null)
            return;

        TELogger.log(Log.INFO, TAG, "restoreInstance");

        String savedTripTypeStr = savedInstanceState.getString("mTripType");
        if ((savedTripTypeStr != null) && (!savedTripTypeStr.isEmpty()))
            mTripType = TransportRequestItem.TransportType.valueOf(savedTripTypeStr);

        String savedLoadAreaTypeStr = savedInstanceState.getString("mLoadAreaType");
        if ((savedLoadAreaTypeStr != null) && (!savedLoadAreaTypeStr.isEmpty()))
            mLoadAreaType = savedLoadAreaTypeStr;
        mCapacity = savedInstanceState.getDouble("mCapacity");
        mVehicleCategory = savedInstanceState.getString("mVehicleCategory");

        String cityNameStr = savedInstanceState.getString("mCityName");
        if (cityNameStr != null)
            mCityName = cityNameStr;

        // Bundle.getLong returns 0 for an absent key, and 0 leaves the trip time unset.
        long tripdatetimeMillis = savedInstanceState.getLong("mTripDatetime");
        if (tripdatetimeMillis > 0) {
            mTripDatetime = Calendar.getInstance();
            mTripDatetime.setTimeInMillis(tripdatetimeMillis);
        }


        // The wrapper is always written by onSaveInstanceState. The multi-drop flag is restored
        // from it rather than from a separate key.
        locationWrapperObject = (LocationWrapperObject) savedInstanceState.getSerializable("location_wrapper");
        mIsMultiDrop = locationWrapperObject.isMultiDrop();
        mIsPickupAccurate = savedInstanceState.getBoolean("mIsPickupAccurate");
    }


    /**
     * Sets the booking defaults and reads load area types, first from remote config and then from
     * the user's default city. It sets up the three type buttons and starts the rate plan load for
     * the session city. It needs the button views found in onCreateView.
     */
    private void initUI() {

        mAddressLoc = new ArrayList<>();
        this.mIsPickupAccurate = true;

        mTripType = TransportRequestItem.TransportType.SINGLE;
        mCapacity = 1.0;
        mVehicleCategory = "MINI_TRUCK";
        mSessionMgr = new UserSessionManager(getActivity().getApplicationContext(), null, 0);

        locationWrapperObject = new LocationWrapperObject();


        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());

        SolsaVanApp solsaVanApp = (SolsaVanApp) getActivity().getApplication();
        if (solsaVanApp != null) {
            mFBRemoteCfg = solsaVanApp.getConfig();
        }
        boolean removeLoadTypeOptions = true;
        JSONArray loadareatypes = null;
        if (mFBRemoteCfg != null) {
            // When this config flag is false, the three type buttons are made invisible below.
            // Without config, the value stays true.
            removeLoadTypeOptions = mFBRemoteCfg.getBoolean("show_load_type_options");
            String loadareatypesStr = mFBRemoteCfg.getString("vehicle_loadareatype");
            try {
                // Malformed config JSON leaves loadareatypes null, so only the city list or the
                // default selection applies.
                loadareatypes = new JSONArray(loadareatypesStr);
            } catch (JSONException je) {
                TELogger.log(Log.ERROR, TAG, je.getMessage());
            }

        }
        mCityName = null;
        // Load area types of the user's default city take precedence over the remote config ones
        if (solsaVanApp != null) {
            // A non-null list from the user's default city replaces whatever came from remote
            // config.
            if (solsaVanApp.getUserDefaultCity() != null) {
                City uselectedCity = solsaVanApp.getUserDefaultCity();

                if (uselectedCity.getLoadAreaTypes() != null)
                    loadareatypes = uselectedCity.getLoadAreaTypes();
            }
        }



        if (!removeLoadTypeOptions) {
            anyTypeTV.setVisibility(View.INVISIBLE);
            tarpaulTypeTV.setVisibility(View.INVISIBLE);
            containerTypeTV.setVisibility(View.INVISIBLE);
        }
        // Both branches call setLoadAreaTypeDefault. The array only decides whether the buttons
        // first receive labels and tags.
        if (loadareatypes != null) {
            //Setup vehicletypebuttons
            initLoadareatypes(loadareatypes);
            setLoadAreaTypeDefault();

        } else {
            setLoadAreaTypeDefault();
        }



        this.mTripType = TransportRequestItem.TransportType.SINGLE;
        this.mCapacity = 1.0;
        this.mVehicleCategory = "MINI_TRUCK";
        this.mSkipAddrResolution = false;
        mIsPickupAccurate = true;


        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());



        mSessionMgr = new UserSessionManager(getActivity().getApplicationContext(), null, 0);


        mRateplansLst = new ArrayList<>();
        mdisplaymetrics = this.getResources().getDisplayMetrics();

        // The session city drives the first rate plan load. A pickup in another city later
        // switches it in onActivityResult.
        mCityName = mSessionMgr.getCity();

        loadRateplans(mCityName);

        mIsPickupSelected = true;

        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        TELogger.log("BookMapFragment Bookmap Frag created");


    }

    /**
     * Puts the first three entries onto the any, tarpaulin and container buttons, in that order.
     * Each entry's "loadareatype" value is used as both label and tag. An empty array leaves all
     * three hidden, and entries after the third are ignored. A JSONException midway keeps the
     * buttons already filled.
     */
    private void initLoadareatypes(JSONArray loadareatypes) {

        try {
            containerTypeTV.setVisibility(View.INVISIBLE);
            anyTypeTV.setVisibility(View.INVISIBLE);
            tarpaulTypeTV.setVisibility(View.INVISIBLE);
            if (loadareatypes.length() > 0) {
                JSONObject json_data = loadareatypes.getJSONObject(0);
                anyTypeTV.setVisibility(View.VISIBLE);
                String loadareatype = json_data.getString("loadareatype");
                anyTypeTV.setText(loadareatype);
                anyTypeTV.setTag(loadareatype);
                if (loadareatypes.length() > 1) {
                    json_data = loadareatypes.getJSONObject(1);
                    tarpaulTypeTV.setVisibility(View.VISIBLE);
                    loadareatype = json_data.getString("loadareatype");
                    tarpaulTypeTV.setText(loadareatype);
                    tarpaulTypeTV.setTag(loadareatype);
                }
                if (loadareatypes.length() > 2) {
                    json_data = loadareatypes.getJSONObject(2);
                    containerTypeTV.setVisibility(View.VISIBLE);
                    loadareatype = json_data.getString("loadareatype");
                    containerTypeTV.setText(loadareatype);
                    containerTypeTV.setTag(loadareatype);
                }
            }
        } catch (JSONException je) {
            TELogger.log(Log.ERROR, TAG, je.getMessage());
        }
    }

    private void setLoadAreaTypeDefault() {
        // The type stored in the session comes first. Otherwise the any button's tag is used.
        String loadAreaType = mSessionMgr.getLoadAreaType();
        if ((loadAreaType != null) && (!loadAreaType.isEmpty()))
            mLoadAreaType = loadAreaType;
        else
            mLoadAreaType = (String)anyTypeTV.getTag();
        // The null check matters because selectTypeUI calls equalsIgnoreCase on mLoadAreaType.
        if (mLoadAreaType != null)
            selectTypeUI();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        TELogger.log(Log.INFO, TAG, "onSaveInstanceState");

        // Null fields are not written. restoreInstance treats absent keys as "keep the defaults".
        if (mTripType != null)
            outState.putString("mTripType", mTripType.name());
        if (mLoadAreaType != null)
            outState.putString("mLoadAreaType", mLoadAreaType);
        outState.putDouble("mCapacity", mCapacity);
        if (mVehicleCategory != null)
            outState.putString("mVehicleCategory", mVehicleCategory);


        if (mCityName != null)
            outState.putString("mCityName", mCityName);

        if (mTripDatetime != null)
            outState.putLong("mTripDatetime", mTripDatetime.getTimeInMillis());

        outState.putBoolean("mIsPickupAccurate", mIsPickupAccurate);

        // The multi-drop flag travels inside the serialized wrapper, not under its own key.
        locationWrapperObject.setMultiDrop(mIsMultiDrop);
        outState.putSerializable("location_wrapper", locationWrapperObject);
        super.onSaveInstanceState(outState);

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }


    private void loadRateplans(String cityname) {
        // When online, a loading dialog is shown here and closed in onRateplansLoaded. When
        // offline, only a snackbar appears and no request is made.
        if (ConnectionDetector.getInstance(getActivity().getApplicationContext()).isConnectingToInternet()) {
            UserUpdateTask userUpdateTask = new UserUpdateTask(getActivity().getApplicationContext(), null, null, null, mSessionMgr.getAuthToken());
            loadingDialog.show("Loading...");
            userUpdateTask.initGetUserRateplans(cityname, this);
        } else {
                CommonUtils.showSnackbar(getActivity(), getString(R.string.no_internet_connection));
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        TELogger.log(Log.INFO, TAG, " Bookmap Frag detached");

        //Cancel all pending requests
        VehiclesClosestLoader.cancelPendingReq(getActivity().getApplicationContext());

    }


    /**
     * These views go through the onClick switch. The pickup and drop views get their own listeners
     * in locationPickup.
     */
    private void setOnClickListeners() {

        addDropLocationIV.setOnClickListener(this);
        anyTypeTV.setOnClickListener(this);
        tarpaulTypeTV.setOnClickListener(this);
        containerTypeTV.setOnClickListener(this);
        multiDropCB.setOnClickListener(this);
        multidopCheckedTV.setOnClickListener(this);
        bookNowTV.setOnClickListener(this);




    }



    /**
     * The pickup text and icon both open the picker with type "pick_location_type". The drop text
     * and icon share dropOnClickAction. Picker results come back in onActivityResult.
     */
    private void locationPickup() {
            pickUpLocationTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent pickUpIntent = new Intent(getActivity(),LocationPickUpNewActivity.class).putExtra("place_intent_type","pick_location_type");
                    startActivityForResult(pickUpIntent,PICK_UP_LOCATION_REQUEST_CODE);
                }
            });

        pickUpLocationIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent pickUpIntent = new Intent(getActivity(),LocationPickUpNewActivity.class).putExtra("place_intent_type","pick_location_type");
                startActivityForResult(pickUpIntent,PICK_UP_LOCATION_REQUEST_CODE);
            }
        });



            dropLocationTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dropOnClickAction();
                }
            });

            dropLocationIV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dropOnClickAction();
                }
            });



    }

    /**
     * Opens the picker for the drop. When a drop already exists, its address and coordinates are
     * passed so the picker starts there. The tag is set in onActivityResult and initLocation.
     */
    private void dropOnClickAction() {
        Intent dropIntent = new Intent(getActivity(),LocationPickUpNewActivity.class);
        dropIntent.putExtra("place_intent_type","drop_location_type");
        if (dropLocationTV.getTag() != null){
            DropLocationAddressObject dropAddressObj = (DropLocationAddressObject) dropLocationTV.getTag();
            if (dropAddressObj != null) {
                dropIntent.putExtra("addr", dropAddressObj.getAddress());
                dropIntent.putExtra("lat", dropAddressObj.getLattitude());
                dropIntent.putExtra("lng", dropAddressObj.getLongitude());
            }
        }
        startActivityForResult(dropIntent,DROP_LOCATION_REQUEST_CODE);
    }

    /**
     * Looks up views inside the map view by numeric id and moves one of them to the bottom, with
     * 30 px right and 370 px bottom margins. Nothing happens if the map view or the first lookup
     * is missing.
     */
    private void setCurrentLocationIconPosition() {
        // Get the button view
        if (mMapView != null && mMapView.findViewById(Integer.parseInt("1")) != null) {
            View locationButton = ((View) mMapView.findViewById(Integer.parseInt("1")).getParent()).findViewById(Integer.parseInt("2"));
            RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) locationButton.getLayoutParams();
            // position on right bottom
            rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.TRUE);
            rlp.setMargins(0, 0, 30, 370);
        }
    }


    /**
     * Builds one BottomVehicleFragment per rate plan from the plan's JSON, in list order, and
     * marks the first page selected. Nothing is done if the fragment is not added. An empty plan
     * list shows a snackbar and leaves the old pager in place.
     */
    private void setUpNewViewPager() {
        if (!isAdded()) {
            TELogger.log(Log.ERROR, TAG, "Not added");
            return;
        }

        if (mRateplansLst.size() == 0) {
            CommonUtils.showSnackbar(getActivity(), getString(R.string.booking_rateplan_missing));
            return;
        }
        mServiceFragments = new ArrayList<>();

        for (int i = 0; i < mRateplansLst.size(); i++) {
            BottomVehicleFragment fragment = BottomVehicleFragment.newInstance(mRateplansLst.get(i).getRateplanJSON().toString());
            mServiceFragments.add(fragment);
        }

        viewPagerAdapter = new HomeBottomPagerAdapter(getActivity(), getChildFragmentManager(), mServiceFragments);

        homeViewPager.setAdapter(viewPagerAdapter);


        // With 50 px side padding and clipping off, the neighbouring pages show at the edges. The
        // page margin separates them by 25 px.
        homeViewPager.setClipToPadding(false);
        homeViewPager.setPadding(50, 0, 50, 0);
        // The pager adapter, which provides the pages to the view pager widget.
        homeViewPager.setPageMargin(25);

        // Select the first service.
        if (mServiceFragments.size() > 0) {
            BottomVehicleFragment selectedFragment = (BottomVehicleFragment) mServiceFragments.get(0);
            selectedFragment.setSelected(true);
            mSelectedFrag = selectedFragment;
            mSelectedRateplaId = mRateplansLst.get(0).getRateplanId();

        }
        // Clears old listeners first, because each rebuild adds a listener and several would
        // otherwise fire on one page change.
        homeViewPager.clearOnPageChangeListeners();
        homeViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }
            @Override
            public void onPageSelected(int position) {
                // A page change takes the capacity from the plan. The vehicle category is taken
                // only when the plan has one; otherwise the previous category is kept.
                mCapacity = mRateplansLst.get(position).getCapacity();
                if (mRateplansLst.get(position).getVehicleCategory() != null)
                    mVehicleCategory = mRateplansLst.get(position).getVehicleCategory();



                 // The plan type is matched against LITE, DAY and CARGO_POOL_CLIENT ignoring case,
                 // and anything else becomes SINGLE. For example, "day" gives DAY and "express"
                 // gives SINGLE.
                 if (mRateplansLst.get(position).getClientRatePlanType().equalsIgnoreCase(TransportRequestItem.TransportType.LITE.name()))

                    mTripType = TransportRequestItem.TransportType.LITE;

               else   if (mRateplansLst.get(position).getClientRatePlanType().equalsIgnoreCase(TransportRequestItem.TransportType.DAY.name()))


                    mTripType = TransportRequestItem.TransportType.DAY;

                 else  if (mRateplansLst.get(position).getClientRatePlanType().equalsIgnoreCase(TransportRequestItem.TransportType.CARGO_POOL_CLIENT.name()))
                     mTripType = TransportRequestItem.TransportType.CARGO_POOL_CLIENT;
                else
                    mTripType = TransportRequestItem.TransportType.SINGLE;

                // Reloads vehicles for the new capacity and category, requests fares again, and
                // moves the highlight to the new page.
                if (mCentralLoc != null)
                    loadClosestVehicles(mCentralLoc.latitude, mCentralLoc.longitude);
                mSelectedRateplaId = mRateplansLst.get(position).getRateplanId();
                getRatePlan();
                clearServiceSelection();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Applies a broadcast selection. "triptype" must be the exact name of a TransportType
     * constant, because valueOf is case-sensitive and throws otherwise. Capacity defaults to 0,
     * and the vehicle category is replaced only when that extra is present.
     */
    private void processServiceSelection(Intent intent) {
        if (intent == null) {
            TELogger.log(Log.ERROR, TAG, "Service selection intent null");
            return;
        }

        mTripType = TransportRequestItem.TransportType.valueOf(intent.getStringExtra("triptype"));
        mCapacity = intent.getFloatExtra("capacity", 0.0f);
        if (intent.hasExtra("vehcategory")) {
            mVehicleCategory = intent.getStringExtra("vehcategory");
        }

        mSelectedRateplaId = intent.getStringExtra("rateplanid");

        if (mCentralLoc != null)
            loadClosestVehicles(mCentralLoc.latitude, mCentralLoc.longitude);

        getRatePlan();
        clearServiceSelection();
    }



    /**
     * Validates the pickup and drops, builds the transport request JSON, stores it in the session
     * and opens ConfirmBookingNewActivity. Each failure shows a snackbar and returns false, which
     * leaves the book button enabled. A true result makes onClick disable the button until a
     * cancelled result enables it again.
     */
    private boolean proceedToConfirmation() {
        if (locationWrapperObject != null) {
            if (locationWrapperObject.getPickUpAddressObject() == null) {
                CommonUtils.showSnackbar(getActivity(), "Choose a pickup location");

                bookNowTV.setEnabled(true);
                return false;
            } else {

                // The selected plan and the multi-drop flag are written into the wrapper before it
                // goes to the confirm screen.
                locationWrapperObject.setRatePlanId(mSelectedRateplaId);

                //SET THE VALUE OF MULTIDROP SELECTION
                locationWrapperObject.setMultiDrop(mIsMultiDrop);

                if (locationWrapperObject.getPickUpAddressObject() != null) {

                    if (!isValidCity(locationWrapperObject.getPickUpAddressObject().getLattitude(), locationWrapperObject.getPickUpAddressObject().getLongitude())) {
                        CommonUtils.showSnackbar(getActivity(), "Invalid address.Please try again.");
                        bookNowTV.setEnabled(true);
                        return false;
                    }
                }

                // Metres are rounded to kilometres, so 12400 becomes 12. The seconds are divided
                // by 60 as integers before rounding, so 150 becomes 2.
                int distanceFromMapInKm = Math.round(distanceFromMap / 1000f);
                long durationTrafficMins = Math.round(durationTraffic / 60);

                HashMap<String, String> user = mSessionMgr.getUserDetails();

                JSONArray dropLocAddrJson = new JSONArray();
                if (locationWrapperObject.getDropLocationAddressObjectList() != null) {
                    for (int k = 0; k < locationWrapperObject.getDropLocationAddressObjectList().size(); k++) {
                        DropLocationAddressObject dropLocationAddressObject = locationWrapperObject.getDropLocationAddressObjectList().get(k);
                        //Check for full day trip
                        if (mTripType.equals(TransportRequestItem.TransportType.DAY)) {
                            // A DAY trip needs every drop inside a serviced city and a route of at
                            // most 200 km. For example, a 215 km route is refused.
                            if ((!isValidCity(dropLocationAddressObject.getLattitude(), dropLocationAddressObject.getLongitude())) || distanceFromMapInKm > 200) {
                                CommonUtils.showSnackbar(getActivity(), "Drop address should be within the city for full day rental.");
                                bookNowTV.setEnabled(true);
                                return false;
                            }

                        }

                        JSONObject jsonA = null;
                        try {
                            // A drop with malformed address JSON is logged and left out of
                            // dropLocAddrJson, but buildDropLocJSONArr below still receives the
                            // whole list.
                            jsonA = new JSONObject(dropLocationAddressObject.getAddressJson());
                            dropLocAddrJson.put(jsonA);
                        } catch (JSONException je) {
                            TELogger.log(Log.ERROR, TAG, je.getMessage());
                        }


                    }

                    JSONArray addrLocArr = new JSONArray();
                    JSONObject pickupGeoObj = new JSONObject();
                    try {
                        addrLocArr = LocationWrapperObject.buildDropLocJSONArr(locationWrapperObject.getDropLocationAddressObjectList());
                        // GeoJSON point order puts longitude before latitude.
                        pickupGeoObj.put("type", "Point");
                        JSONArray coords = new JSONArray();
                        coords.put(0, locationWrapperObject.getPickUpAddressObject().getLongitude());
                        coords.put(1, locationWrapperObject.getPickUpAddressObject().getLattitude());
                        pickupGeoObj.put("coordinates", coords);
                        pickupGeoObj.put("accurate", mIsPickupAccurate);
                    } catch (JSONException je) {
                        TELogger.log(Log.ERROR, TAG, je.getMessage());
                    }

                    boolean expresspickUpNeeded = false;
                    //Check for billing period
                    if ((mSessionMgr.getBillingPeriod() != null) && (mSessionMgr.getBillingPeriod().equals("DAILY")))
                        expresspickUpNeeded = true;
                    logFBEvent();

                    JSONObject pickupAddrJson = null;
                    try {
                        pickupAddrJson = new JSONObject(locationWrapperObject.getPickUpAddressObject().getAddressJson());
                    } catch (JSONException je) {
                        TELogger.log(Log.ERROR, TAG, je.getMessage());
                    }



                    // Routes over 250 km are sent without the encoded polyline.
                    if (distanceFromMapInKm > 250) {
                        //Route not sent if trip > 250 kms
                        routePolyline = null;
                    }

                    JSONObject transportRequest = TransportRequestItem.createTransportRequestItem(mTripDatetime.getTime(), user.get("userid"), user.get("displayName"), mSessionMgr.getContact(), mTripType,
                            mSessionMgr.getAltContact(), mLoadAreaType, mSessionMgr.getGoodsDesc(), mCapacity, pickupAddrJson, dropLocAddrJson, addrLocArr,
                            pickupGeoObj, distanceFromMapInKm, 0, durationTrafficMins, expresspickUpNeeded, false, mIsMultiDrop, routePolyline, mSelectedRateplaId);


                    TELogger.log(transportRequest.toString());
                    // The request JSON goes into the session. The confirm screen receives the
                    // wrapper, the offers of the selected page and, when the route is short
                    // enough, the drawn route.
                    mSessionMgr.setTrackingTranReqJSONStr(transportRequest.toString());
                    Intent bookingIntent = new Intent(getActivity(), ConfirmBookingNewActivity.class);

                    if (mSelectedFrag != null)
                    mOffers = mSelectedFrag.getOffers();

                    if (mOffers != null)
                        bookingIntent.putExtra("offers_wrapper", this.mOffers);


                    bookingIntent.putExtra("trip_creation_type", "new_trip");

                    // The route bundle is attached only below 250 km. At exactly 250 km, the
                    // polyline stays in the request but no bundle is attached.
                    if (distanceFromMapInKm < 250) {
                        //Putting the route bundle
                        Bundle routeFromMapBundle = new Bundle();
                        routeFromMapBundle.putParcelable("route_from_map", routeFromMap);
                        bookingIntent.putExtra("route_from_map_bundle", routeFromMapBundle);
                    }
                    bookingIntent.putExtra("location_wrapper", locationWrapperObject);
                    startActivityForResult(bookingIntent, CONFIRM_BOOKING_REQUEST_CODE);
                }

            }

        }
        return true;
    }

    private void clearServiceSelection() {
        // Compares each page's identifier with the selected plan id, ignoring case. The matching
        // page is marked selected and becomes mSelectedFrag; all others are unmarked.
        for (int k = 0; (mServiceFragments != null) && (k < mServiceFragments.size()); k++) {
            BottomVehicleFragment fragment = (BottomVehicleFragment) mServiceFragments.get(k);
            if (!fragment.getIdentifier().equalsIgnoreCase(mSelectedRateplaId))
                fragment.setSelected(false);
            else {
                fragment.setSelected(true);
                mSelectedFrag = fragment;
            }


        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pairs with the registration in onResume. The my-location layer is switched off until the
        // fragment resumes, and SecurityException covers a missing permission.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(message);
        try {
            if (googleMap != null)
                googleMap.setMyLocationEnabled(false);
        } catch (SecurityException e) {
            Log.e(TAG, e.getMessage());
        }

    }

    /**
     * Logs a begin-checkout event with the trip type, the selected page's estimated cost as price
     * and value, INR as currency and, when known, the default city name.
     */
    private void logFBEvent() {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, mTripType.name());
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, mTripType.name());
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "text");
        if (mSelectedFrag != null) {
            bundle.putDouble(FirebaseAnalytics.Param.PRICE, mSelectedFrag.getEstCost());
            bundle.putDouble(FirebaseAnalytics.Param.VALUE, mSelectedFrag.getEstCost());
        }
        bundle.putString(FirebaseAnalytics.Param.CURRENCY, "INR");
        SolsaVanApp solsaVanApp = (SolsaVanApp) getActivity().getApplication();
        City city = solsaVanApp.getUserDefaultCity();
        if (city != null) bundle.putString(FirebaseAnalytics.Param.LOCATION, city.getCityname());


        //Log the event
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.BEGIN_CHECKOUT, bundle);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }



    /**
     * Manipulates the map once available.
     * Sets the map padding and, if location permission is granted, enables the my-location
     * button and checks the location settings; otherwise requests the permission.
     */
    @Override
    public void onMapReady(GoogleMap mGoogleMap) {
        Log.i(TAG,"onMapReady");
        if (getActivity() == null)
            return;

        googleMap = mGoogleMap;

        // Set up the right amount of map insets so that the use of a FloatingActionButton
        // later on doesn't hide the bottom of the map
        float density = getActivity().getResources().getDisplayMetrics().density;
        // Converts density-independent insets to pixels. For example, a density of 2.0 gives 320
        // px top and 400 px bottom, so markers stay clear of the overlays.
        int topPaddingInPx = (int) (160 * density);
        int bottomPaddingInPx = (int) (200 * density);
        googleMap.setPadding(0, topPaddingInPx, 0, bottomPaddingInPx); // (int, int, int, int) = (left, top, right, bottom)

        // check permissions
        if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(getActivity(), new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION,
                    android.Manifest.permission.INTERNET}, REQUEST_LOCATION);
        }
        else {
            googleMap.setMyLocationEnabled(true);

            // Returning false below lets the map also run its default my-location behaviour. This
            // listener additionally re-reads the last location as a manual request, which resets
            // the pickup marker and address.
            googleMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
                @Override
                public boolean onMyLocationButtonClick() {
                    try {
                        mFusedLocationClient.getLastLocation()
                                .addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {
                                    @Override
                                    public void onSuccess(Location location) {
                                        // Got last known location. In some rare situations this can be null.
                                        if (location != null) {
                                            processCurrentLocation(location, true);
                                            addCentralMarker(location.getLatitude(), location.getLongitude());
                                        }
                                    }
                                });
                    } catch (SecurityException e) {
                        TELogger.log(Log.ERROR, TAG, e.getMessage());
                    }

                    return false;
                }
            });


            googleMap.getUiSettings().setZoomControlsEnabled(false);
            googleMap.getUiSettings().setMyLocationButtonEnabled(true);
            googleMap.setTrafficEnabled(false);
            MapsInitializer.initialize(getActivity());

            // Location updates start only after this settings check succeeds, or after the user
            // accepts the settings dialog.
            checkLocationSettings();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        TELogger.log(Log.INFO, TAG, " Bookmap Frag stopped");

        // Stops updates and cancels pending vehicle and rate plan requests so their answers don't
        // reach a stopped fragment.
        stopLocationUpdates();

        //Cancel all pending requests
        VehiclesClosestLoader.cancelPendingReq(getActivity().getApplicationContext());
        RateplanLoader.cancelPendingGetRateplanReq(getActivity().getApplicationContext());

    }

    @Override
    public void onResume() {
        super.onResume();

        // Receives pager selections only while resumed. The my-location layer turned off in
        // onPause comes back on here.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(message, new IntentFilter("service_selected"));
        try {
            if (googleMap != null)
                googleMap.setMyLocationEnabled(true);
        } catch (SecurityException e) {
            Log.e("map", e.getMessage());
        }

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        if (getActivity() != null)
            VehiclesClosestLoader.cancelPendingReq(getActivity().getApplicationContext());

    }



    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.addDropLocationIV:
                addMoreDropLocation();
                break;

            case R.id.anyTypeTV:
                // Each type button stores its own tag as the load type, and selectTypeUI then
                // updates the highlight and reloads vehicles.
                mLoadAreaType = (String)anyTypeTV.getTag();
                selectTypeUI();
                break;
            case R.id.tarpaulTypeTV:

                mLoadAreaType = (String)tarpaulTypeTV.getTag();
                selectTypeUI();
                break;

            case R.id.containerTypeTV:
                mLoadAreaType = (String) containerTypeTV.getTag();
                selectTypeUI();
                break;

            case R.id.multidropCB:
                processMultiDropCBAction();
                break;
            case R.id.multidopCheckedTV:
                // Tapping the label flips the checkbox and then applies the same rules as tapping
                // the box.
                multiDropCB.setChecked(!multiDropCB.isChecked());
                processMultiDropCBAction();


                break;
            case R.id.bookNowTV:
                // The button is disabled only when confirmation was started. Validation failures
                // leave it usable.
                if (proceedToConfirmation()) {
                    bookNowTV.setEnabled(false);
                }

                break;
            default:
                break;
        }
    }

    /**
     * Checking the box enables multi-drop and requests fares again. Unchecking is refused while
     * more than one drop exists, and the box is checked again. With one or no drop, unchecking
     * disables multi-drop and requests fares again.
     */
    private void processMultiDropCBAction() {
        if (multiDropCB.isChecked()) {
            mIsMultiDrop = true;
            getRatePlan();
        } else if (mDropLocList.size()>1) {
            CommonUtils.showSnackbar(getActivity(), getString(R.string.booking_multidrop_invalid));
            multiDropCB.setChecked(true);
        } else {
            mIsMultiDrop = false;
            getRatePlan();
        }

    }

    private void addMoreDropLocation() {
        if (pickUpAddressObject != null) {
            //User can choose from these for multidrop
            int maxDropPoints = mFBRemoteCfg != null ? (int) mFBRemoteCfg.getLong("drop_points_max") : 5;

            if (mDropLocList.size() == maxDropPoints) {
                CommonUtils.showSnackbar(getActivity(), getString(R.string.booking_droplimitexceed));
            } else {
                // The wrapper is brought up to date first, so the multi-drop screen starts from
                // the current pickup and drops.
                locationWrapperObject.setPickUpAddressObject(pickUpAddressObject);
                locationWrapperObject.setDropLocationAddressObjectList(mDropLocList);
                startActivityForResult(new Intent(getActivity(), MultiDropSelectionActivity.class).putExtra("location_wrapper", locationWrapperObject), ADD_MORE_DROP_LOCATION_REQUEST_CODE);
            }
        } else {
            CommonUtils.showSnackbar(getActivity(), "Choose a pickup location");
        }
    }


    /**
     * Highlights only the tarpaulin button. The load type and the vehicle reload change only when
     * a central location is known.
     */
    private void selectTarpaulTypeUI() {

        containerTypeTV.setBackground(getActivity().getResources().getDrawable(R.drawable.vehicle_type_unselected));
        containerTypeTV.setTextColor(getActivity().getResources().getColor(R.color.text_grey_light));
        anyTypeTV.setBackground(getActivity().getResources().getDrawable(R.drawable.vehicle_type_unselected));
        anyTypeTV.setTextColor(getActivity().getResources().getColor(R.color.text_grey_light));
        tarpaulTypeTV.setBackground(getActivity().getResources().getDrawable(R.drawable.vehicle_type_selected));
        tarpaulTypeTV.setTextColor(getActivity().getResources().getColor(android.R.color.white));

        if (mCentralLoc == null)
            return;

        mLoadAreaType = (String)tarpaulTypeTV.getTag();
        loadClosestVehicles(mCentralLoc.latitude, mCentralLoc.longitude);
    }

    /**
     * Resets all three buttons, then highlights every button whose tag matches mLoadAreaType,
     * ignoring case. Buttons that share a tag are highlighted together. mLoadAreaType must not be
     * null. Vehicles are reloaded when a central location is known.
     */
    private void selectTypeUI() {
        containerTypeTV.setBackground(getActivity().getResources().getDrawable(R.drawable.vehicle_type_unselected));
        containerTypeTV.setTextColor(getActivity().getResources().getColor(R.color.text_grey_light));
        anyTypeTV.setBackground(getActivity().getResources().getDrawable(R.drawable.vehicle_type_unselected));
        anyTypeTV.setTextColor(getActivity().getResources().getColor(R.color.text_grey_light));
        tarpaulTypeTV.setBackground(getActivity().getResources().getDrawable(R.drawable.vehicle_type_unselected));
        tarpaulTypeTV.setTextColor(getActivity().getResources().getColor(R.color.text_grey_light));
        if (mLoadAreaType.equalsIgnoreCase((String)anyTypeTV.getTag())) {
            anyTypeTV.setBackground(getActivity().getResources().getDrawable(R.drawable.vehicle_type_selected));
            anyTypeTV.setTextColor(getActivity().getResources().getColor(android.R.color.white));
        }

        if (mLoadAreaType.equalsIgnoreCase((String)tarpaulTypeTV.getTag())) {
            tarpaulTypeTV.setBackground(getActivity().getResources().getDrawable(R.drawable.vehicle_type_selected));
            tarpaulTypeTV.setTextColor(getActivity().getResources().getColor(android.R.color.white));
        }

        if (mLoadAreaType.equalsIgnoreCase((String) containerTypeTV.getTag()))

        {
            containerTypeTV.setBackground(getActivity().getResources().getDrawable(R.drawable.vehicle_type_selected));
            containerTypeTV.setTextColor(getActivity().getResources().getColor(android.R.color.white));
        }


        if (mCentralLoc == null)
            return;
        loadClosestVehicles(mCentralLoc.latitude, mCentralLoc.longitude);
    }

    /**
     * Highlights only the any-type button. The load type and the vehicle reload change only when a
     * central location is known.
     */
    private void selectAnyTypeUI() {

        containerTypeTV.setBackground(getActivity().getResources().getDrawable(R.drawable.vehicle_type_unselected));
        containerTypeTV.setTextColor(getActivity().getResources().getColor(R.color.text_grey_light));
        anyTypeTV.setBackground(getActivity().getResources().getDrawable(R.drawable.vehicle_type_selected));
        anyTypeTV.setTextColor(getActivity().getResources().getColor(android.R.color.white));
        tarpaulTypeTV.setBackground(getActivity().getResources().getDrawable(R.drawable.vehicle_type_unselected));
        tarpaulTypeTV.setTextColor(getActivity().getResources().getColor(R.color.text_grey_light));

        if (mCentralLoc == null)
            return;

        mLoadAreaType = (String)anyTypeTV.getTag();
        loadClosestVehicles(mCentralLoc.latitude, mCentralLoc.longitude);
    }

    /**
     * Highlights only the container button. The load type and the vehicle reload change only when
     * a central location is known.
     */
    private void selectContainerUI() {

        containerTypeTV.setBackground(getActivity().getResources().getDrawable(R.drawable.vehicle_type_selected));
        containerTypeTV.setTextColor(getActivity().getResources().getColor(android.R.color.white));
        anyTypeTV.setBackground(getActivity().getResources().getDrawable(R.drawable.vehicle_type_unselected));
        anyTypeTV.setTextColor(getActivity().getResources().getColor(R.color.text_grey_light));
        tarpaulTypeTV.setBackground(getActivity().getResources().getDrawable(R.drawable.vehicle_type_unselected));
        tarpaulTypeTV.setTextColor(getActivity().getResources().getColor(R.color.text_grey_light));




        if (mCentralLoc == null)
            return;

        mLoadAreaType = (String) containerTypeTV.getTag();
        loadClosestVehicles(mCentralLoc.latitude, mCentralLoc.longitude);
    }


    private void checkLocationSettings() {
        try {
            // The request must be built first, because both the settings check and
            // startLocationUpdates use mLocationRequest.
            createLocationRequest();
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                    .addLocationRequest(mLocationRequest);

            SettingsClient client = LocationServices.getSettingsClient(getActivity());
            Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());
            task.addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
                @Override
                public void onComplete(Task<LocationSettingsResponse> task) {
                    // The answer can arrive after the fragment was detached, so it is ignored in
                    // that case.
                    if (isDetached())
                        return;

                    try {
                        LocationSettingsResponse response = task.getResult(ApiException.class);
                        // All location settings are satisfied. The client can initialize location
                        // requests here.
                        mIsPickupAccurate = true;
                        startLocationUpdates();
                    } catch (ApiException exception) {
                        switch (exception.getStatusCode()) {
                            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                // Location settings are not satisfied. But could be fixed by showing the
                                // user a dialog.
                                Log.i(TAG, "Location settings are not satisfied. Show the user a dialog to" +
                                        "upgrade location settings ");

                                // The dialog's outcome comes back to onActivityResult with
                                // REQUEST_CHECK_SETTINGS, which either starts updates or marks the
                                // pickup as inaccurate.
                                try {
                                    // Cast to a resolvable exception.
                                    ResolvableApiException resolvable = (ResolvableApiException) exception;
                                    // Show the dialog and check the result in onActivityResult().
                                    startIntentSenderForResult(resolvable.getResolution().getIntentSender(),
                                            REQUEST_CHECK_SETTINGS, null, 0, 0, 0,null);
                                } catch (IntentSender.SendIntentException e) {
                                    // Ignore the error.
                                } catch (ClassCastException e) {
                                    // Ignore, should be an impossible error.
                                }
                                break;
                            // Settings that cannot be resolved are only logged. No updates start,
                            // and the pickup accuracy flag keeps its current value.
                            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                // Location settings are not satisfied. However, we have no way to fix the
                                // settings so we won't show the dialog.
                                TELogger.log(Log.ERROR, TAG, "Location settings are inadequate, and cannot be " +
                                        "fixed here. Dialog not created.");
                                break;
                        }
                    }
                }

            });
        } catch (SecurityException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Sets up the location request with no update interval and high accuracy priority.
     */
    protected void createLocationRequest() {
        // A zero interval together with high-accuracy priority asks for fixes as fast as the
        // provider gives them. The location callback stops updates once accuracy is better than 10
        // m.
        mLocationRequest = new LocationRequest();

        // Sets the desired interval for active location updates. This interval is
        // inexact. You may not receive updates at all if no location sources are available, or
        // you may receive them slower than requested. You may also receive updates faster than
        // requested if other applications are requesting location at a faster interval.
        mLocationRequest.setInterval(0);

        // Sets the fastest rate for active location updates. This interval is exact, and your
        // application will never receive updates faster than this value.
        mLocationRequest.setFastestInterval(0);

        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Returns false when the fragment or activity is gone. Otherwise it returns true only if
     * SolsaVanApp maps the point to a serviced city, and shows a snackbar when it does not.
     */
    private boolean isValidCity(double lattitude, double longitude) {
        if (isDetached() || getActivity() == null || getActivity().isFinishing() || getActivity().isDestroyed())
            return false;

        SolsaVanApp solsaVanApp = (SolsaVanApp) getActivity().getApplication();
        if (solsaVanApp == null)
            return true;

        City city = solsaVanApp.getCity(lattitude, longitude);
        if (city == null) {
            CommonUtils.showSnackbar(getActivity(), getActivity().getString(R.string.msg_noservicearea));
            return false;
        }
        return true;
    }

    /**
     * Result code 0 carries the address JSON and the manual-request flag sent by
     * startAddressIntentService. Any other result code is ignored.
     */
    private class AddressResultReceiver extends ResultReceiver {
        AddressResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // Display the address string sent from the intent service.
            if (resultCode == 0) {
                String autocompAddressJsonStr = resultData.getString("net.solsavan.customer.RESULT_DATA_KEY");
                boolean isManualUpdatingNeeded = resultData.getBoolean("net.solsavan.customer.CUSTOM_DATA_EXTRA", false);
                updatePickupAddressText(autocompAddressJsonStr, isManualUpdatingNeeded);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Picker results are routed by the result code, not the request code.
        if (isDetached())
            return;

        // Results from the location pickers; the pickers report their kind through the result code
        if (requestCode < REQUEST_CHECK_SETTINGS) {
            if (resultCode == PICK_UP_LOCATION_REQUEST_CODE) {
                if (data != null) {
                    JSONObject addrJSON = null;
                    // Missing coordinates read as 0.0, so the picker must send "lat" and "lng"
                    // together with the address.
                    final double lat = data.getDoubleExtra("lat", 0.0);
                    final double lng = data.getDoubleExtra("lng", 0.0);
                    final String addrStr = data.getStringExtra("addr");

                    if (data.hasExtra("addrjsonstr")) {
                        try {
                            String addrjsonStr = data.getStringExtra("addrjsonstr");
                            addrJSON = new JSONObject(addrjsonStr);
                        } catch (JSONException e) {
                            Log.e(TAG, e.getMessage());
                        }
                    }


                    // Without a parseable address JSON, nothing is updated and the user is asked
                    // to try again.
                    if (addrJSON == null) {
                        Toast.makeText(getActivity().getApplicationContext(), "Could not retrieve address.Please try again.", Toast.LENGTH_LONG).show();
                        return;
                    }

                    pickUpLocationTV.setText(addrStr);


                    // An unserviced pickup stops processing here. A pickup in a different city
                    // loads that city's rate plans.
                    if (mIsPickupSelected) {
                        if (!isValidCity(lat, lng))
                            return;

                        //Pick Up location latlng get city and set city as well as rates
                        if (getActivity() != null) {
                            SolsaVanApp solsaVanApp = (SolsaVanApp) getActivity().getApplication();
                            if (solsaVanApp != null) {
                                City citySelected = solsaVanApp.getCity(lat, lng);
                                if (citySelected != null) {
                                    if (!(citySelected.getCityname().equalsIgnoreCase(mCityName))) {
                                        mCityName = citySelected.getCityname();
                                        loadRateplans(citySelected.getCityname());
                                    }
                                }
                            }
                        }
                    }


                    // Moves the camera and the marker, reloads vehicles if the pickup moved more
                    // than 1.5 km, and reports the trip intent. The wrapper is then updated, and
                    // the route is planned again when drops already exist.
                    moveCameraWithoutAnimation(lat, lng);

                    addCentralMarker(lat, lng);
                    processPickUpLocation(lat, lng);

                    createTripIntent(lat, lng, addrStr);
                    pickUpAddressObject = new PickUpAddressObject(lat, lng, addrJSON.toString(), addrStr);
                    locationWrapperObject.setPickUpAddressObject(pickUpAddressObject);
                    if (locationWrapperObject.getDropLocationAddressObjectList() != null && locationWrapperObject.getDropLocationAddressObjectList().size() > 0)
                        initLocation(locationWrapperObject);

                }




            } else if (resultCode == DROP_LOCATION_REQUEST_CODE) {
                JSONObject addrJSON = null;
                double lat = data.getDoubleExtra("lat", 0.0);
                double lng = data.getDoubleExtra("lng", 0.0);
                String addr = data.getStringExtra("addr");
                if (data.hasExtra("addrjsonstr")) {
                    try {
                        String addrjsonStr = data.getStringExtra("addrjsonstr");
                        addrJSON = new JSONObject(addrjsonStr);
                    } catch (JSONException je) {
                        TELogger.log(Log.ERROR, TAG, je.getMessage());
                    }
                }

                if (addrJSON == null) {
                    Toast.makeText(getActivity().getApplicationContext(), "Could not retrieve address.Please try again.", Toast.LENGTH_LONG).show();
                    return;
                }

                dropLocationTV.setText(addr);

                addDropMarker(lat,lng);




                DropLocationAddressObject dropLocationAddressObjects = new DropLocationAddressObject(lat,lng,addrJSON.toString(),addr);
                dropLocationTV.setTag(dropLocationAddressObjects);

                // The first drop is appended. Later picks replace the last drop, so [A, B]
                // followed by picking C gives [A, C]. Additional drops are added through the
                // multi-drop screen.
                if (mDropLocList.size() == 0){
                    mDropLocList.add(dropLocationAddressObjects);
                }else {
                    mDropLocList.set(mDropLocList.size() - 1 ,dropLocationAddressObjects);

                }

                if (mDropLocList.size() > 0){

                    addDropLocationIV.setVisibility(View.VISIBLE);
                }

                // Ticks the checkbox whenever more than one drop exists.
                if (mDropLocList.size() > 1){
                    multiDropCB.setChecked(true);
                }




                locationWrapperObject.setDropLocationAddressObjectList(mDropLocList);
                // The route is planned only after a pickup exists. Otherwise only the marker and
                // camera change.
                if (locationWrapperObject.getPickUpAddressObject() != null) initLocation(locationWrapperObject);
                moveCameraWithoutAnimation(lat, lng);

            } else if (resultCode == ADD_MORE_DROP_LOCATION_REQUEST_CODE) {

                // The multi-drop screen returns a whole wrapper, which replaces the local one and
                // is drawn through initLocation.
                LocationWrapperObject wrapperObject = (LocationWrapperObject) data.getSerializableExtra("location_wrapper");
                if (wrapperObject != null){
                    locationWrapperObject = wrapperObject;
                    initLocation(locationWrapperObject);
                }

                PickUpAddressObject pickUpAddressObject = locationWrapperObject.getPickUpAddressObject();
                if (pickUpAddressObject != null) {

                    moveCameraWithoutAnimation(pickUpAddressObject.getLattitude(), pickUpAddressObject.getLongitude());
                }

            } else if (resultCode == Activity.RESULT_CANCELED) {
                //Editing turned off...user may have pressed back or something
                bookNowTV.setEnabled(true);

            }
        } else if (requestCode == REQUEST_CHECK_SETTINGS) {
            if (resultCode == Activity.RESULT_OK) {
                Log.i(TAG, "User agreed to make required location settings changes.");
                //Need to fetch updates directly here..do not go through onResume
                mIsPickupAccurate = true;
                startLocationUpdates();
            }
            if (resultCode == Activity.RESULT_CANCELED) {
                mIsPickupAccurate = false;//Need to set this here if user refuses to turn location on again from dialog
                Log.i(TAG, "User chose not to make required location settings changes.");
            }
        } else {//Trip booking done
            if (resultCode == Activity.RESULT_OK) {
                Log.i(TAG, "Trip created");
            }
        }
    }

    /**
     * Copies the pickup and drops out of the wrapper into the fields and views. The wrapper must
     * hold a pickup. With no drops, it resets the drop text, map, route and cost and reloads
     * vehicles around the pickup. With drops, it plans the route again.
     */
    private void initLocation(LocationWrapperObject locationWrapperObject) {

        this.pickUpAddressObject = locationWrapperObject.getPickUpAddressObject();
        this.mDropLocList = locationWrapperObject.getDropLocationAddressObjectList();

        pickUpLocationTV.setText(this.pickUpAddressObject.getAddress());


        if (locationWrapperObject.getDropLocationAddressObjectList().size() > 0){
            int last = locationWrapperObject.getDropLocationAddressObjectList().size()-1;
            dropLocationTV.setText(mDropLocList.get(last).getAddress());
            dropLocationTV.setTag(this.mDropLocList.get(last));
        }else {
            dropLocationTV.setText("Drop Location");
            addDropLocationIV.setVisibility(View.GONE);

            // Clearing removes every marker and the route polyline. The padding set in onMapReady
            // is applied again after the clear.
            googleMap.clear();
            // Set up the right amount of map insets so that the use of a FloatingActionButton
            // later on doesn't hide the bottom of the map
            float density = getActivity().getResources().getDisplayMetrics().density;
            int topPaddingInPx = (int) (160 * density);
            int bottomPaddingInPx = (int) (200 * density);
            googleMap.setPadding(0, topPaddingInPx, 0, bottomPaddingInPx); // (int, int, int, int) = (left, top, right, bottom)

            routeFromMap = null;
            routePolyline = null;
            //GET VEHICLE DETAILS FOR PICKUP

                loadClosestVehicles(this.pickUpAddressObject.getLattitude(), this.pickUpAddressObject.getLongitude());
                totalCostString = "₹----";
                setEstCost();



        }


        // Route planning needs a pickup and at least one drop.
        if (pickUpAddressObject != null && this.mDropLocList.size() > 0)
            plotLocationOnMap();



    }





    private void plotLocationOnMap() {

        //Get Trip date

        mTripDatetime = Calendar.getInstance();

        calcDistanceAndMoveToConfirmStage();

    }



    /**
     * Marks pickup and drops on the map and requests the route between them.
     */
    private void calcDistanceAndMoveToConfirmStage() {

        // Every drop except the last becomes a waypoint. For drops A, B and C, the route goes from
        // the pickup through A and B and ends at C.
        List<LatLng> wayPoints = new ArrayList<>();
        if (mDropLocList.size() > 1){
          for (int i = 0; i < mDropLocList.size()-1; i++){

                wayPoints.add(new LatLng(mDropLocList.get(i).getLattitude(),mDropLocList.get(i).getLongitude()));

            }

        }

        final LatLng pickupLoc = new LatLng(this.pickUpAddressObject.getLattitude(), this.pickUpAddressObject.getLongitude());
        final LatLng dropLoc = new LatLng(mDropLocList.get(mDropLocList.size() - 1).getLattitude(), mDropLocList.get(mDropLocList.size() - 1).getLongitude());


        if (googleMap != null) {
            // Makes returnRoute reload nearby vehicles once the route is in, since the clear below
            // removes their markers.
            isNeededToCallTrip = true;
                 googleMap.clear();
            // Set up the right amount of map insets so that the use of a FloatingActionButton
            // later on doesn't hide the bottom of the map
            float density = getActivity().getResources().getDisplayMetrics().density;
            int topPaddingInPx = (int) (160 * density);
            int bottomPaddingInPx = (int) (200 * density);
            googleMap.setPadding(0, topPaddingInPx, 0, bottomPaddingInPx); // (int, int, int, int) = (left, top, right, bottom)

            addCentralMarker(this.pickUpAddressObject.getLattitude(), this.pickUpAddressObject.getLongitude());

            for (int i = 0; i < mDropLocList.size(); i++){
                addDropMarker(mDropLocList.get(i).getLattitude(),mDropLocList.get(i).getLongitude());
            }


        }

        // The route is requested with the "BOOKING" tag. The answer arrives asynchronously in
        // returnRoute.
        DirectionsHelper directionsHelper = new DirectionsHelper(mSessionMgr, this, getActivity(), "BOOKING");

        directionsHelper.drawRoute(pickupLoc, dropLoc,wayPoints);
    }

    public void addCentralMarker(double lat, double lng) {
        if (googleMap == null)
            return;
        // Only one pickup marker exists at a time; the previous one is removed before adding the
        // new one.
        if (mCentralMarker != null)
            mCentralMarker.remove();

        BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.start_marker);

        mCentralMarker = googleMap.addMarker(new MarkerOptions()
                .position(new LatLng(lat, lng))
                .title("Pickup")
                .draggable(true)
                .icon(icon));

    }

    /**
     * Drop markers are not tracked. Only a full map clear removes them, so every redraw clears
     * first and then adds them again.
     */
    public void addDropMarker(double lat, double lng) {
        if (googleMap == null)
            return;

        BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.stop_marker);
        googleMap.addMarker(new MarkerOptions()
                .position(new LatLng(lat, lng))
                .title("Drop")
                .draggable(true)
                .icon(icon));

    }

    private String getAddrFromJSON(JSONObject addressJson) {
        String selectedAddress = null;
        if (addressJson != null) {
            try {

                // Returns the "autocompaddr" value, or null when the key is missing, the JSON is
                // null or reading fails.
                if (addressJson.has("autocompaddr"))
                    selectedAddress = addressJson.getString("autocompaddr");
            } catch (JSONException je) {
                TELogger.log(Log.ERROR, TAG, je.getMessage());
            }

        }
        return selectedAddress;
    }


    /**
     * Reverse-geocodes one point with the device Geocoder and builds an address object from the
     * street line, sub-locality, locality, admin area and postal code. Returns null when detached,
     * when no activity exists, or when the lookup fails.
     */
    private JSONObject getCompleteAddressString(double LATITUDE, double LONGITUDE) {
        if (isDetached())
            return null;

        StringBuilder strAdd = new StringBuilder();
        if (getActivity() == null)
            return null;
        Geocoder geocoder = new Geocoder(getActivity().getApplicationContext(), Locale.getDefault());
        JSONObject addrObj = null;
        try {
            // A null result list is only logged. An empty list fails at get(0) inside the try and
            // ends in the catch, which shows a toast and returns null.
            List<Address> addresses = geocoder.getFromLocation(LATITUDE, LONGITUDE, 1);
            if (addresses != null) {
                Address returnedAddress = addresses.get(0);
                String streetName = returnedAddress.getAddressLine(0);
                // When a second address line exists, it is appended to the first, so "12 Main Rd"
                // and "Block B" become "12 Main Rd Block B".
                if (returnedAddress.getMaxAddressLineIndex() > 0)
                    streetName += " " + returnedAddress.getAddressLine(1);
                String placeName = returnedAddress.getLocality();
                String subLocName = returnedAddress.getSubLocality();
                String locName = returnedAddress.getAdminArea();
                String pin = returnedAddress.getPostalCode();

                strAdd.append(streetName);
                addrObj = TransportRequestItem.createAddrObject(strAdd.toString(), subLocName, placeName, locName, pin, null, null, mIsPickupSelected);
            } else {
                TELogger.log(Log.ERROR, TAG, "No Address returned!");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity().getApplicationContext(), "Could not retrieve address.Please try again.", Toast.LENGTH_LONG).show();
            TELogger.log(Log.ERROR, TAG, "Cannot get Address! " + e.getMessage());
        }
        return addrObj;
    }


    protected void startLocationUpdates() {
        if (getActivity() == null)
            return;

        // Without fine or coarse location permission, the permissions are requested and no updates
        // start.
        if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            String[] permissions = new String[] {android.Manifest.permission.ACCESS_FINE_LOCATION,
                    android.Manifest.permission.CALL_PHONE,
                    android.Manifest.permission.SEND_SMS,
                    android.Manifest.permission.READ_PHONE_STATE,
                    android.Manifest.permission.INTERNET,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    android.Manifest.permission.READ_LOGS} ;
            ActivityCompat.requestPermissions(getActivity(), permissions, REQUEST_LOCATION);
            return;
        }
        try {
            // A null Looper delivers callbacks on the calling thread, which has to have a looper.
            mFusedLocationClient.requestLocationUpdates(mLocationRequest,
                    mLocationCallback,
                    null /* Looper */);

        } catch (SecurityException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    private void createTripIntent(double latitude, double longitude, String base_location) {
        // Only runs once a plan is selected. It reports the current nearby-vehicle count and
        // distance with the place and the current time.
        if (mSelectedRateplaId == null)
            return;

        if (getActivity() == null)
            return;

        RateplanLoader rateplanLoader = new RateplanLoader(getActivity(), mSessionMgr, this);
        rateplanLoader.createTripIntent(mSelectedRateplaId, base_location, latitude, longitude, mClosestVehCount, mClosestVehDist, new Date());

    }

    /**
     * Reloads vehicles only when the pickup moved more than 1500 m from the last load point. For
     * example, a 900 m move keeps the old list and the old mCentralLoc.
     */
    private void processPickUpLocation(double latitude, double longitude) {
        LatLng nextLoc = new LatLng(latitude, longitude);
        if (mCentralLoc == null) {
            loadClosestVehicles(nextLoc.latitude, nextLoc.longitude);
            mCentralLoc = nextLoc;

        } else {
            Location prevLocation = new Location("");
            prevLocation.setLatitude(mCentralLoc.latitude);
            prevLocation.setLongitude(mCentralLoc.longitude);
            Location nextLocation = new Location("");
            nextLocation.setLatitude(nextLoc.latitude);
            nextLocation.setLongitude(nextLoc.longitude);
            float distance = prevLocation.distanceTo(nextLocation);
            if (distance > 1500f) {
                loadClosestVehicles(nextLoc.latitude, nextLoc.longitude);
                mCentralLoc = nextLoc;

            }

        }

    }

    /**
     * Centres the camera on the fix. Unlike processPickUpLocation, it reloads vehicles for every
     * fix whatever the distance, then starts a reverse-geocode of the new centre.
     */
    private void processCurrentLocation(Location location, boolean isManualReq) {
        moveCameraWithoutAnimation(location.getLatitude(), location.getLongitude());
        LatLng nextLoc = new LatLng(location.getLatitude(), location.getLongitude());
        if (mCentralLoc == null) {
            loadClosestVehicles(nextLoc.latitude, nextLoc.longitude);
            mCentralLoc = nextLoc;
        } else {
            Location prevLocation = new Location("");
            prevLocation.setLatitude(mCentralLoc.latitude);
            prevLocation.setLongitude(mCentralLoc.longitude);
            Location nextLocation = new Location("");
            nextLocation.setLatitude(nextLoc.latitude);
            nextLocation.setLongitude(nextLoc.longitude);
            loadClosestVehicles(nextLoc.latitude, nextLoc.longitude);
            mCentralLoc = nextLoc;
        }
        if (mCentralLoc != null)
            startAddressIntentService(isManualReq);
    }

    private void startAddressIntentService(boolean isManualReq) {
        // The caller guarantees mCentralLoc is set. The result comes back to AddressResultReceiver
        // on the main thread.
        if (isDetached() || getActivity() == null)
            return;

        Intent intent = new Intent(getContext(), FetchAddressIntentService.class);
        intent.putExtra("net.solsavan.customer.RECEIVER", mResultReceiver);


        Location currLocation = new Location("");
        currLocation.setLatitude(mCentralLoc.latitude);
        currLocation.setLongitude(mCentralLoc.longitude);

        intent.putExtra("net.solsavan.customer.LOCATION_DATA_EXTRA", currLocation);
        // The manual-request flag travels to the service and back, so updatePickupAddressText can
        // decide whether to report a trip intent.
        intent.putExtra("net.solsavan.customer.CUSTOM_DATA_EXTRA", isManualReq);

        try {
            getActivity().startService(intent);
        } catch (IllegalStateException ie) {
            TELogger.log(Log.ERROR, TAG, ie.getMessage());
        }
    }



    /**
     * Parses the service's address JSON. Only manual requests report a trip intent. The address
     * must be in a serviced city and must contain "autocompaddr". The pickup is then set to
     * mCentralLoc, and the route is planned again when drops exist.
     */
    private void updatePickupAddressText(String autocompAddressJsonStr, boolean isManualUpdatingNeeded) {
        JSONObject addrJSON = null;
        try {
            addrJSON = new JSONObject(autocompAddressJsonStr);

            String completeAddressStr = getAddrFromJSON(addrJSON);
            if (isManualUpdatingNeeded) {
                if ((completeAddressStr != null) && (mSelectedRateplaId != null))
                    createTripIntent(mCentralLoc.latitude, mCentralLoc.longitude, completeAddressStr);
            }
            if (!isValidCity(mCentralLoc.latitude, mCentralLoc.longitude))
                return;
            if (completeAddressStr == null) {
                CommonUtils.showSnackbar(getActivity(), getString(R.string.booking_address_invalid));


                return;
            }

            pickUpLocationTV.setText(completeAddressStr);

                pickUpAddressObject = new PickUpAddressObject(mCentralLoc.latitude, mCentralLoc.longitude, autocompAddressJsonStr, completeAddressStr);
                locationWrapperObject.setPickUpAddressObject(pickUpAddressObject);
            if (locationWrapperObject.getDropLocationAddressObjectList() != null && locationWrapperObject.getDropLocationAddressObjectList().size() > 0){
                initLocation(locationWrapperObject);
            }

        } catch (JSONException je) {
            TELogger.log(Log.ERROR, TAG, je.getMessage());
        }
    }





    private void moveCameraWithoutAnimation(double latitude, double longitude) {
        if (isDetached())
            return;

        moveBounds( latitude,longitude);

    }



    /**
     * Uses whatever capacity, load type and vehicle category are current, so callers change those
     * fields before calling. The answer arrives in onVehiclesGetCompleted.
     */
    private void loadClosestVehicles(double latitude, double longitude) {
        if (getActivity() == null)
            return;

        VehiclesClosestLoader vehiclesAroundLoader = new VehiclesClosestLoader(getActivity().getApplicationContext(), mSessionMgr, this);
        vehiclesAroundLoader.getAll(latitude, longitude, mCapacity, mLoadAreaType, mVehicleCategory);
    }

    protected void stopLocationUpdates() {
        // Uses mLocationCallback, which is assigned in onCreateView, so this must not run before
        // that.
        mFusedLocationClient.removeLocationUpdates(mLocationCallback);
    }
    /**
     * Live location callback, created in onCreateView and shared by startLocationUpdates and
     * stopLocationUpdates.
     */
    private LocationCallback mLocationCallback;

    @Override
    public void onVehiclesGetCompleted(JSONArray geoList) {
        // Answers for a paused or detached fragment are dropped.
        if (!isResumed() || isDetached())
            return;
        if (geoList != null) {
            if (googleMap != null) {
                // The clear also removes the pickup, drop and route drawings, so they are redrawn
                // below before the vehicles are added.
                googleMap.clear();
                // Set up the right amount of map insets so that the use of a FloatingActionButton
                // later on doesn't hide the bottom of the map
                float density = getActivity().getResources().getDisplayMetrics().density;
                int topPaddingInPx = (int) (160 * density);
                int bottomPaddingInPx = (int) (200 * density);
                googleMap.setPadding(0, topPaddingInPx, 0, bottomPaddingInPx); // (int, int, int, int) = (left, top, right, bottom)
            }






            if(locationWrapperObject!=null){

                if (locationWrapperObject.getPickUpAddressObject() != null)
                addCentralMarker(locationWrapperObject.getPickUpAddressObject().getLattitude(),locationWrapperObject.getPickUpAddressObject().getLongitude());
                if ((locationWrapperObject.getDropLocationAddressObjectList() != null) && (locationWrapperObject.getDropLocationAddressObjectList().size()>0)){

                    for (int i = 0; i < locationWrapperObject.getDropLocationAddressObjectList().size() ;i++){
                        DropLocationAddressObject dropLocationAddressObject = locationWrapperObject.getDropLocationAddressObjectList().get(i);
                        addDropMarker(dropLocationAddressObject.getLattitude(),dropLocationAddressObject.getLongitude());
                    }
                }


                if (routeFromMap != null) googleMap.addPolyline(routeFromMap);

            }

            // With an empty list, the map has already been redrawn without vehicles, and
            // mClosestVehCount keeps its previous value.
            if (geoList.length() == 0)
                return;
            addVehiclestoMap(geoList, mVehicleCategory);

        }
    }

    private void addVehiclestoMap(JSONArray geoList, String activeCategory) {
        try {
            // The vehicle count is the length of the list, including entries without usable
            // coordinates.
            if (geoList != null)
                mClosestVehCount = geoList.length();
            for (int k = 0; (geoList != null) && (k < geoList.length()); k++) {
                JSONObject geoJSON = geoList.getJSONObject(k);
                if (geoJSON.has("loc")) {
                    JSONObject locObj = geoJSON.getJSONObject("loc");
                    if (locObj.has("coordinates")) {
                        JSONArray coordsArr = locObj.getJSONArray("coordinates");
                        // Coordinates are read in GeoJSON order: index 1 is latitude and index 0
                        // is longitude.
                        if (coordsArr != null && coordsArr.length() > 1)
                            addClosestVehicle(coordsArr.getDouble(1), coordsArr.getDouble(0), activeCategory);
                    }
                }
            }
        } catch (JSONException je) {
            Log.e(TAG, je.getMessage());
        }

    }


    /**
     * Fits the camera to the pickup and all drops in the wrapper. With no drops, it instead
     * centres on the given point at zoom 17.5.
     */
    private void moveBounds(double latitude,double longitude){
        if (isDetached())
            return;
        this.builder = new LatLngBounds.Builder();

        if(locationWrapperObject!=null){

            if (locationWrapperObject.getPickUpAddressObject() != null){

                PickUpAddressObject pickUpAddressObject = locationWrapperObject.getPickUpAddressObject();
                LatLng pickup = new LatLng(pickUpAddressObject.getLattitude(),pickUpAddressObject.getLongitude());
                builder.include(pickup);
            }


            if (locationWrapperObject.getDropLocationAddressObjectList() != null){

                List<DropLocationAddressObject> dropLocationAddressObjectList = locationWrapperObject.getDropLocationAddressObjectList();
                for (int i = 0; i < dropLocationAddressObjectList.size();i++){
                    DropLocationAddressObject dropLocationAddressObject =  dropLocationAddressObjectList.get(i);
                    LatLng dropLatlng = new LatLng(dropLocationAddressObject.getLattitude(),dropLocationAddressObject.getLongitude());
                    builder.include(dropLatlng);
                }
            }



        }

        // No drops means no bounds to fit, so the camera centres closely on the given point.
        if ((locationWrapperObject.getDropLocationAddressObjectList()== null) || (locationWrapperObject.getDropLocationAddressObjectList().size()==0)) {


            failureCameraMove(latitude, longitude, 17.5f);
        }else {
        try {

            mBounds = builder.build();
            int width = this.getResources().getDisplayMetrics().widthPixels;
            int height = this.getResources().getDisplayMetrics().heightPixels;
            int bottom = 200;
            // The camera fits the bounds inside the screen minus 200 px at the bottom, with
            // padding of a tenth of the width. A 1080 x 2160 screen gives 108 px padding and a
            // 1960 px height.
            int padding = (int) (width * 0.10);
            int availheight = height - bottom;
try {
    googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(mBounds, width, availheight, padding));
}catch (IllegalStateException ie) {
        // newLatLngBounds throws IllegalStateException when the map cannot lay out the bounds yet.
        // The camera then centres on the given point at zoom 12.
        TELogger.log("Camera couldnt be moved " + ie.getMessage());
        failureCameraMove(latitude, longitude, 12.0f);
        }


        }catch (IllegalStateException ie) {
            TELogger.log("Camera couldnt be moved " + ie.getMessage());
            failureCameraMove(latitude, longitude, 12.0f);
            }catch (NullPointerException ne) {
            TELogger.log("Camera couldnt be moved " + ne.getMessage());
            failureCameraMove(latitude, longitude, 12.0f);
        }
    }

        }

    /**
     * Centres on the point with the given zoom, facing north and tilted 45 degrees. It does
     * nothing before the map is ready.
     */
    private void failureCameraMove(double latitude, double longitude, float zoom) {
        CameraPosition camposition = new CameraPosition.Builder()
                .target(new LatLng(latitude, longitude))      // Sets the center of the map
                .zoom(zoom)                   // Sets the zoom
                .bearing(0)                // Sets the orientation of the camera to north
                .tilt(45)                   // Sets the tilt of the camera to 45 degrees
                .build();                   // Creates a CameraPosition from the builder
        if (googleMap != null)
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(camposition));
    }

    /**
     * Adds a marker to the map representing a nearby vehicle.
     */
    public void addClosestVehicle(double latitude, double longitude, String activeCategory) {
        if (googleMap == null)
            return;

        // "BIKE", ignoring case, gets the bike icon; every other category, including null, gets
        // the truck icon.
        if ((activeCategory != null) && (activeCategory.equalsIgnoreCase("BIKE"))) {
            BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.deliverybike);

            googleMap.addMarker(new MarkerOptions()
                    .position(new LatLng(latitude, longitude))
                    .title("bike")
                    .draggable(true)
                    .icon(icon));
        } else {
            BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.truck_marker);

            googleMap.addMarker(new MarkerOptions()
                    .position(new LatLng(latitude, longitude))
                    .title("truck")
                    .draggable(true)
                    .icon(icon));
        }


    }

    @Override
    public void returnRoute(PolylineOptions routeFromMap, float distance, long durationTraffic,
                            long duration, String routePolyline) {
        // A missing map or a null route is ignored, so the fields keep the previous route.
        if ((googleMap == null) || (routeFromMap == null))
            return;
        routeFromMap.color(getResources().getColor(R.color.colorPrimary));
        googleMap.addPolyline(routeFromMap);
        this.routeFromMap = routeFromMap;
        this.routePolyline = routePolyline;
        this.distanceFromMap = distance;
        this.durationTraffic = durationTraffic;

        // When no traffic duration is given, the plain duration is used so that the fare and
        // booking still get a time.
        if (this.durationTraffic == 0)
            this.durationTraffic = duration;

        // Fares need the route distance and duration stored just above, so they are requested only
        // after those fields are updated.
        getRatePlan();
        if(isNeededToCallTrip ){
            isNeededToCallTrip = false;
            loadClosestVehicles(locationWrapperObject.getPickUpAddressObject().getLattitude(),locationWrapperObject.getPickUpAddressObject().getLongitude());

        }
    }





    /**
     * Requests fare bounds for every pager page, using the route distance and duration, the pickup
     * and the drops. Nothing is requested before a route exists. Without a selected plan, a
     * snackbar is shown instead.
     */
    private void getRatePlan() {
        if (isDetached() || getActivity() == null)
            return;


        // Blocks fares when the route is shorter than 500 m and a drop has been chosen. For
        // example, a 420 m route shows the too-close snackbar. It also fires before a route
        // arrives, while the distance is still 0.
        if (distanceFromMap<500&&!dropLocationTV.getText().toString().equals(getString(R.string.drop_location))&&getActivity()!=null){
            CommonUtils.showSnackbar(getActivity(),getString(R.string.booking_drop_tooclose));
            return;
        }
        if (routeFromMap != null) {
            if (mSelectedRateplaId != null) {
                for (int i = 0; (mServiceFragments != null) && (i < mServiceFragments.size()); i++) {
                    BottomVehicleFragment fragment = (BottomVehicleFragment) mServiceFragments.get(i);
                    // Relies on mRateplansLst and mServiceFragments having the same order and
                    // length, as setUpNewViewPager builds them.
                    String rateplanId = mRateplansLst.get(i).getRateplanId();
                    List<DropLocationAddressObject> dropLocationAddressObjectList = locationWrapperObject.getDropLocationAddressObjectList();

                    if (dropLocationAddressObjectList!= null && dropLocationAddressObjectList.size()>0 ){

                        JSONArray dropLocArrData = LocationWrapperObject.buildDropLocJSONArr(dropLocationAddressObjectList);
                        if (getActivity() != null && getActivity().getApplicationContext() != null) {
                            // The stop count is the number of drops plus one for the pickup. With
                            // three drops, 4 is sent.
                            fragment.getRatePlan(getActivity().getApplicationContext(), rateplanId, distanceFromMap, durationTraffic, mDropLocList.size()+1, locationWrapperObject.getPickUpAddressObject().getAddress(), locationWrapperObject.getPickUpAddressObject().getLattitude(), locationWrapperObject.getPickUpAddressObject().getLongitude(), dropLocArrData, mClosestVehCount, mIsMultiDrop);
                        }
                    }

                }
            } else {
                CommonUtils.showSnackbar(getActivity(), getString(R.string.booking_rateplan_notselected));
            }

        }


    }

    @Override
    public void onRateplanGetCompleted(JSONObject boundsData, String rateplanid) {
        if (!isResumed() || isDetached())
            return;
        // Only the answer for the selected plan updates the cost. A missing "upper" or "lower" key
        // counts as 0.
        if ((boundsData != null) && (rateplanid.equalsIgnoreCase(mSelectedRateplaId))) {
            mUpperBound = 0.0;
            mLowerBound = 0.0;

            if (boundsData.has("upper"))
                mUpperBound = boundsData.optDouble("upper", 0.0);
            if (boundsData.has("lower"))
                mLowerBound = boundsData.optDouble("lower", 0.0);
            setEstCost();
        }
    }

    private void setEstCost() {
        // An upper bound above 0 gives a range, for example 450 to 600. Otherwise only the lower
        // value is shown. The text goes only to the page whose identifier matches the selected
        // plan.
        if (mUpperBound > 0) {
            totalCostString = getString(R.string.est_cost_range_format_short, mLowerBound, mUpperBound);
        } else {
            totalCostString = getString(R.string.est_cost_format, mLowerBound);
        }
        for (int i = 0; (mServiceFragments != null) && (i < mServiceFragments.size()); i++) {
            BottomVehicleFragment fragment = (BottomVehicleFragment) mServiceFragments.get(i);

            if (fragment.getIdentifier().equalsIgnoreCase(mSelectedRateplaId)) {
                fragment.setEstimatedCost(totalCostString);
            }
        }
    }

    /**
     * Keeps only plans flagged for display, in their original order.
     */
    private List<RatePlan> filterRateplans(List<RatePlan> rateplans) {
        List<RatePlan> ratePlansNew = new ArrayList<>();
        for (int k = 0; k < rateplans.size(); k++) {
            RatePlan rateplan = rateplans.get(k);
            if (rateplan.isDisplayInUIList())
                ratePlansNew.add(rateplan);
        }
        return ratePlansNew;
    }

    @Override
    public void onRateplansLoaded(String cityname, JSONObject rateplansJSONObject) {

        // Closes the dialog opened by loadRateplans. A null answer is reported as a connection
        // problem.
        if (isDetached())
            return;
        if (loadingDialog != null) {
            loadingDialog.cancel();
        }

        if (rateplansJSONObject != null) {

            List<RatePlan> rateplans = new Rateplans(rateplansJSONObject).getRateplansList();
            List<RatePlan> ratePlansNew = filterRateplans(rateplans);
            // Old plans are dropped only when the new list has entries. An empty answer keeps the
            // current plans, and the pager is rebuilt from them.
            if ((mRateplansLst.size() > 0)&&(ratePlansNew.size()>0)){
                mRateplansLst.clear();
            }

            mRateplansLst.addAll(ratePlansNew);
            setUpNewViewPager();
        } else {
            if(getActivity()!=null)
            CommonUtils.showSnackbar(getActivity(),getString(R.string.no_internet_connection));
        }

    }
}
