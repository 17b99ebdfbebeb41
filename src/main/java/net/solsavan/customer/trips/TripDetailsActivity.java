/*
 * Shows one of the customer's trips. It loads the trip by the id in the launching intent, draws
 * its pickups, drops, route and vehicle on a Google map, and fills the status, address, time,
 * vehicle, driver and cost views. The map and the trip load can arrive in either order through
 * onMapReady and onTransportRequestsRetrievalCompleted, and whichever arrives second does the
 * drawing. While the trip is under way, the vehicle is followed through its FCM topic and a local
 * "VehicleStatus" broadcast. Both are set up in onResume and removed in onPause.
 */
package net.solsavan.customer.trips;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatRatingBar;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Dot;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.solsavan.models.Address;
import com.solsavan.models.Position;
import com.solsavan.models.Ticket;
import com.solsavan.models.TransportRequestItem;
import com.solsavan.models.Vehicle;
import com.solsavan.tedataservices.AsyncTasks.InvoiceLoader;
import com.solsavan.tedataservices.AsyncTasks.TicketsLoader;
import com.solsavan.tedataservices.AsyncTasks.TransportRequestsAsyncTask;
import com.solsavan.teutilslib.ConnectionDetector;
import com.solsavan.teutilslib.PolylineEncoding;
import com.solsavan.teutilslib.UserSessionManager;

import hotchemi.android.rate.AppRate;
import hotchemi.android.rate.OnClickButtonListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import net.solsavan.customer.BaseActivity;
import net.solsavan.customer.R;
import net.solsavan.customer.SolsaVanApp;
import net.solsavan.customer.issues.IssuesActivity;
import net.solsavan.customer.login.TermsConditionsActivity;
import net.solsavan.customer.uiutils.CommonUtils;
import net.solsavan.customer.uiutils.DirectionsHelper;
import net.solsavan.customer.uiutils.FeedbackDialog;
import net.solsavan.customer.uiutils.LoadingDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own listener for every async request it starts: trip load, rating, invoice mail,
 * cancel, directions and ticket creation. It also receives the feedback form's submission.
 */
public class TripDetailsActivity extends BaseActivity implements OnMapReadyCallback,
        DirectionsHelper.DirectionsCallback, View.OnClickListener,
        TransportRequestsAsyncTask.TransportRequestsCallbacks,
        TransportRequestsAsyncTask.TransportRequestsRatingCallbacks,
        InvoiceLoader.InvoiceLoaderCallbacks,
        TransportRequestsAsyncTask.TransportRequestsDeleteCallback,
        TicketsLoader.TicketsCallbacks, FeedbackDialog.FeedbackDialogFormListener {

    private static final String SHOW_NEVER = "show_never";
    /**
     * Passed both for the location permission request in onMapReady and for the CALL_PHONE request
     * in onClick, so a reply cannot be told apart by its code alone.
     */
    private static final int REQUEST_LOCATION = 0;

    public static final PatternItem DOT = new Dot();
    public static final PatternItem DASH = new Dash(20);
    public static final PatternItem GAP = new Gap(5);
    public static final int PATTERN_DASH_LENGTH_PX = 20;
    public static final int PATTERN_GAP_LENGTH_PX = 5;

    /** Pattern for polygon border.*/
    public static final List<PatternItem> PATTERN_POLYGON_ALPHA =
            Arrays.asList(GAP, DASH);

    private static final String TAG = "TripDetails";

    /**
     * Each position accepted by addMarker is appended here. moveBounds reads the list and fits the
     * camera only when it holds at least two points.
     */
    protected ArrayList<LatLng> markerPoints;
    /**
     * The single vehicle marker. addMovingMarker removes the previous one before adding a new one,
     * so at most one truck marker from this field stays on the map.
     */
    private Marker mCurrLocMarker;
    protected GoogleMap googleMap;
    protected View mMapView;
    private FloatingActionButton mFab;

    private UserSessionManager mSession;

    /**
     * Last known vehicle position. A value of 0.0 means no position yet, and onMapReady,
     * processMapTrip and addMarker each treat it as absent.
     */
    private double mCurrentLatitude;
    private double mCurrentLongitude;
    private TransportRequestItem mRequestItem;
    /**
     * Route decoded from the trip's encoded polyline. moveBounds includes its points as well, so
     * the whole path stays in view.
     */
    private PolylineOptions mRoute;
    private LatLngBounds mBounds;
    /**
     * Kept as a field so the deferred layout listener in moveBounds can build the bounds after the
     * map has been laid out.
     */
    private LatLngBounds.Builder builder;
    /**
     * Minutes to pickup from the last directions reply. Only returnRoute sets it, and only for
     * ASSIGNED trips. processMapTrip resets it to 0 for any other status, and addMovingMarker uses
     * it as the marker title when it is above 0.
     */
    private int mETAMins;
    private ITripClicks mListener;
    private PopupWindow tripSettingsPW;
    /**
     * Trip id read from the "_id" extra. loadTrip reuses it for every reload, and the cancel
     * request and its retry use it too.
     */
    private String tripId = "";
    /**
     * Last cancel reason and comment chosen, kept so the RETRY action after a failed cancel can
     * resend the same values.
     */
    private String cancelReasonString = "";
    private String cancelCommentString = "";
    /**
     * Consignment note number from the trip's "goodsconsignnote" field. It keeps its earlier value
     * when a reload lacks that field.
     */
    private String gcNumber = "";


    //Views declared

    private ImageView tripStatusIV;
    protected View anchorView;
    private View parentLayout;
    private AppCompatTextView titleTV;
    private AppCompatTextView proceedTV;
    private AppCompatButton tripCostBtn;
    private AppCompatTextView etaTV;
    private AppCompatImageView showSettingsIV;
    private Toolbar toolbar;
    private double mPODCost;
    private RelativeLayout unAssignedSearchingRL;
    private AppCompatTextView gcNoTV;
    private AppCompatTextView startTimeTV;
    private AppCompatTextView endTimeTV;
    private AppCompatTextView balanceTV;
    private AppCompatTextView tripTypeTV;
    private AppCompatTextView vehicleTypeTV;
    private AppCompatTextView pickupLocationTV;
    private AppCompatTextView dropLocationTV;
    private AppCompatTextView bookingTimeTV;
    private SupportMapFragment mapFragment;
    private RelativeLayout tripRL;
    private ConstraintLayout proceedCL;
    private AppCompatRatingBar tripRatingRB;
    ConstraintLayout reportIssueCL;
    ConstraintLayout mailInvoiceCL;
    ConstraintLayout repeatTripCL;
    private Button callDriverBtn;

    //details section
    private AppCompatTextView tripIdTV;
    private AppCompatTextView tripStatusTV;
    private AppCompatTextView tripDurationTV;
    private AppCompatTextView vehicleNoTV;
    private AppCompatTextView tripDistanceTV;
    private AppCompatTextView driverNameTV;
    private AppCompatTextView tapToViewInvoiceTV;

    private String mTripTypeDesc;

    private long mTripDurn;
    private long mWaitDurn;
    private String mStatus;
    private float mDistance;
    private Date mStartDate;
    private Date mEndDate;
    private String mVehRegno;
    private String mDropAddress;
    private String mPickupAddress;
    private String mVehModel;
    private Date mTripDate;
    private String mDrivername;
    private String mDriverContact;

    /**
     * Bill figures, copied from the trip only when its status is COMPLETED. updateUI packs them
     * into billObjectWrapper for the cost split screen.
     */
    private double mWaitCost, mDiscount, mPayments, mAdjustments,
            mTrafficCost, mParkingCost, mTollCost, mLabourCost, mNightCost, mConvFee, mRideCost;
    private double mTotalCost, mGstTax, mBalance,mCancelFee;
    private double mCredits;

    private String mCancelReason;
    private String mInvoiceNo;

    private String mTid;
    private String mInvStatus;
    private String mInvUrl;
    private String mInvNo;
    /**
     * The driver rating the customer chose, kept so onRatingCompleted can pick between the
     * app-rating prompt and the feedback dialog.
     */
    private float mRating;
    private LoadingDialog loadingDialog;
    private FirebaseRemoteConfig mFBRemoteCfg;
    /**
     * Compared with the clicked-button code in showAppRatingDlg. The values equal
     * DialogInterface's BUTTON_POSITIVE, BUTTON_NEGATIVE and BUTTON_NEUTRAL.
     */
    private static final int RATE_NOW = -1;
    private static final int NEVER = -2;
    private static final int REMIND_LATER = -3;
    private String RatingPref = "RatingDialog";
    /**
     * Built in updateUI for COMPLETED trips only. The cost button opens the split screen only when
     * this is non-null.
     */
    private BillObjectWrapper billObjectWrapper;
    /**
     * True from the start of a trip load until its callback arrives.
     */
    private boolean mTripLoadPending;

    /**
     * The order matters. Views must be looked up before the toolbar, map and listeners use them,
     * and extractIntent comes last because it starts the trip load that writes into those views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip_details);
        initViews();
        initToolbar();
        initMap();
        setOnClickListner();
        extractIntent();
    }



    /**
     * Resets the vehicle position and gets the remote config and a session. It then starts the
     * load only when the intent carries extras; without extras loadTrip is never called and the
     * screen stays unfilled.
     */
    private void extractIntent() {
        mCurrentLatitude = 0.0;
        mCurrentLongitude = 0.0;
        SolsaVanApp app = (SolsaVanApp) getApplication();
        if (app != null) {
            mFBRemoteCfg = app.getConfig();
        }
        mSession = new UserSessionManager(getApplicationContext(), null, 0);

        if (getIntent().getExtras() != null) {
            tripId = getIntent().getExtras().getString("_id");
            loadTrip();
        }
    }

    /**
     * Fetches the trip with id tripId, and the reply arrives in
     * onTransportRequestsRetrievalCompleted. Offline, an indefinite snackbar appears whose RETRY
     * calls this method again. It returns at once once the activity is destroyed, because snackbar
     * actions can still call it late.
     */
    private void loadTrip() {
        if (isDestroyed()) return;

        ConnectionDetector conDet = ConnectionDetector.getInstance(getApplicationContext());
        if (conDet.isConnectingToInternet()) {
            // Guards callers that run before extractIntent has created the session.
            if (mSession == null)
                mSession = new UserSessionManager(getApplicationContext(), null,
                        getResources().getInteger(android.R.integer.config_shortAnimTime));

            TransportRequestsAsyncTask listLoadTask = new TransportRequestsAsyncTask(
                    getApplicationContext(), mSession,
                    (TransportRequestsAsyncTask.TransportRequestsCallbacks) this);

            showProgress();
            // Set just before the request so onStop can tell a load is in flight. onStop cancels
            // the request, and onRestart starts it again while this is still true.
            mTripLoadPending = true;
            listLoadTask.getTranspReq(tripId, true);
        } else {
            Snackbar.make(parentLayout, getString(R.string.no_internet_msg),
                    Snackbar.LENGTH_INDEFINITE).setAction("RETRY", new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    loadTrip();
                }
            }).show();
        }
    }

    /**
     * Asks for a driver rating on a completed trip. A stored driver rating above 0 means the
     * customer already rated, so no dialog appears. Closing the dialog or touching outside it only
     * cancels; submitting closes it and posts the value.
     */
    private void showDriverRateDialog() {

        if (mRequestItem.getDriverRating() > 0)
            return;

        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        LayoutInflater inflater = this.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_rate_driver, null);

        ImageView dialogCloseIV = (ImageView) dialogView.findViewById(R.id.dialogCloseIV);
        AppCompatTextView driverNameTV = (AppCompatTextView) dialogView.findViewById(R.id.driverNameTV);
        driverNameTV.setText(mRequestItem.getDriverName());

        AppCompatTextView driverIV = (AppCompatTextView) dialogView.findViewById(R.id.driverIV);
        if (mRequestItem.getDriverName() != null) {
            // Shows the first character of the driver's name. When the name is null, the view
            // keeps its layout text.
            driverIV.setText(mRequestItem.getDriverName().substring(0, 1));
        }

        AppCompatTextView vehicleNumberTV = (AppCompatTextView) dialogView.findViewById(R.id.vehicleNumberTV);
        vehicleNumberTV.setText(mRequestItem.getRegNo());
        final AppCompatButton submitRatingBtn = (AppCompatButton) dialogView.findViewById(R.id.submitRatingBtn);
        final RatingBar driverRatingBar = (RatingBar) dialogView.findViewById(R.id.driverRatingBar);
        builder1.setView(dialogView);
        final AlertDialog alertDialog = builder1.create();
        alertDialog.setCancelable(true);
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();

        dialogCloseIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.cancel();
            }
        });

        submitRatingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.cancel();
                // Stored before the request, because onRatingCompleted receives only a saved flag
                // and still needs the chosen value.
                mRating = driverRatingBar.getRating();
                submitRating(driverRatingBar.getRating());
            }
        });
    }

    //POST driver rating
    private void submitRating(float rating) {
        // Posts the rating JSON built from the trip id and the value. The reply arrives in
        // onRatingCompleted, which hides the progress shown here. Offline, only a toast appears
        // and nothing is sent.
        ConnectionDetector conDetect = ConnectionDetector.getInstance(getApplicationContext());
        if(conDetect.isConnectingToInternet()) {
            TransportRequestsAsyncTask listLoadTask = new TransportRequestsAsyncTask(
                    getApplicationContext(), mSession);

            JSONObject driver = TransportRequestItem.createDrvRatingJSON(mRequestItem.id(), rating);

            showProgress();
            listLoadTask.submitDriverRating(mRequestItem.id(), driver, this);
        } else {
            Toast.makeText(getApplicationContext(),
                    getString(R.string.no_internet_msg), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the trip settings drop-down once: full width and 165 dp tall, with entries to report
     * an issue, repeat the trip or mail the invoice. Each entry dismisses the window before
     * acting. Any exception is printed and swallowed, so fields not yet reached stay unset.
     */
    private void initiatePopupWindow() {
        try {
            //We need to get the instance of the LayoutInflater
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.trip_details_popup_window, null);
            tripSettingsPW = new PopupWindow(layout, ConstraintLayout.LayoutParams.MATCH_PARENT, CommonUtils.dpToPixel(165, this), true);
            // A non-null background lets the outside-touch setting dismiss the window when the
            // user taps elsewhere, and transparent keeps the layout's own look.
            tripSettingsPW.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            tripSettingsPW.setOutsideTouchable(true);
            tripSettingsPW.setTouchable(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                tripSettingsPW.setElevation(3.0f);
            }
            reportIssueCL = (ConstraintLayout) layout.findViewById(R.id.reportIssueCL);
            mailInvoiceCL = (ConstraintLayout) layout.findViewById(R.id.mailInvoiceCL);
            repeatTripCL = (ConstraintLayout) layout.findViewById(R.id.repeatTripCL);

            reportIssueCL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tripSettingsPW.dismiss();
                    Intent intent = new Intent(TripDetailsActivity.this, IssuesActivity.class);
                    // The issues screen receives the whole trip as its JSON string. With
                    // CLEAR_TOP, if an IssuesActivity is already in the task, the activities above
                    // it are closed instead of another being stacked.
                    intent.putExtra("KEY_REQUESTITEM", mRequestItem.getJSONStr());
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            });

            repeatTripCL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tripSettingsPW.dismiss();
                    onReorder(mRequestItem);
                }
            });

            mailInvoiceCL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tripSettingsPW.dismiss();
                    mailInvoicePopup();
                }
            });

        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for confirmation before the server is told to email the invoice. Only YES goes on to
     * requestEmailInvoice, and NO just closes. Every invoice RETRY action comes back here, so a
     * retry asks again rather than resending directly.
     */
    private void mailInvoicePopup(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Email Invoice...");
        builder.setMessage("Are you sure you want to email invoice to your registered email id?");

        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                requestEmailInvoice();
            }
        });

        builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }


    /**
     * Sends the loaded trip's invoice id. The result arrives in onInvoicesLoadCompleted, which
     * hides the progress shown here. Offline, a five-second snackbar offers RETRY back through the
     * confirmation.
     */
    private void requestEmailInvoice() {
        if (ConnectionDetector.getInstance(getApplicationContext())
                .isConnectingToInternet()) {

            if (mSession == null)
                mSession = new UserSessionManager(getApplicationContext(), null,
                        getResources().getInteger(android.R.integer.config_shortAnimTime));

            InvoiceLoader invLoader = new InvoiceLoader(getApplicationContext(), mSession, this);
            showProgress();
            invLoader.sendInvoiceEmail(mRequestItem.getInvoiceId());
        } else {
            Snackbar.make(getWindow().getDecorView().findViewById(android.R.id.content),
                    getString(R.string.no_internet_msg), 5000).setAction("RETRY", new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mailInvoicePopup();
                }
            }).show();
        }
    }

    /**
     * Method to initialize OnClick Listner
     */
    private void setOnClickListner() {
        // Each of these views goes to onClick below, which tells them apart by view id.
        tripCostBtn.setOnClickListener(this);
        showSettingsIV.setOnClickListener(this);
        proceedCL.setOnClickListener(this);
        tapToViewInvoiceTV.setOnClickListener(this);
        callDriverBtn.setOnClickListener(this);
        mFab.setOnClickListener(this);
    }

    /**
     * Init maps
     */
    private void initMap() {
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.tripDetailContainer);
        mMapView = mapFragment.getView();
        // The map arrives later in onMapReady. Until then googleMap is null, and the drawing
        // helpers skip or log instead of drawing.
        mapFragment.getMapAsync(this);

    }

    /**
     * method to initialize Toolbar
     */
    private void initToolbar() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // An empty action-bar title leaves titleTV, set below, as the only visible heading.
        getSupportActionBar().setTitle("");
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp);
        titleTV.setText(R.string.activity_title_trip_details);
    }

    /**
     * initViews method to initialize the views on Trip Detail activity
     */
    private void initViews() {
        toolbar = (Toolbar) findViewById(R.id.otpToolBar);
        titleTV = (AppCompatTextView) findViewById(R.id.titleTV);
        proceedTV = (AppCompatTextView) findViewById(R.id.proceedTV);
        tripCostBtn = (AppCompatButton) findViewById(R.id.tripCostBtn);
        etaTV = (AppCompatTextView) findViewById(R.id.etaTV);
        showSettingsIV = (AppCompatImageView) findViewById(R.id.showSettingsIV);
        anchorView = (View) findViewById(R.id.anchorView);
        parentLayout = getWindow().getDecorView().findViewById(android.R.id.content);
        tripIdTV = (AppCompatTextView) findViewById(R.id.tripIdTV);
        tripStatusTV = (AppCompatTextView) findViewById(R.id.tripStatusTV);
        tripDistanceTV = (AppCompatTextView) findViewById(R.id.tripDistanceTV);
        tripDurationTV = (AppCompatTextView) findViewById(R.id.tripDurationTV);
        tripRL = (RelativeLayout) findViewById(R.id.tripRL);
        tripRatingRB = (AppCompatRatingBar) findViewById(R.id.tripRatingRB);
        callDriverBtn = (Button) findViewById(R.id.callDriverBtn);
        unAssignedSearchingRL = (RelativeLayout) findViewById(R.id.unAssignedSearchingRL);
        vehicleNoTV = (AppCompatTextView) findViewById(R.id.vehicleNoTV);
        bookingTimeTV = (AppCompatTextView) findViewById(R.id.bookingTimeTV);
        balanceTV = (AppCompatTextView) findViewById(R.id.balanceTV);
        driverNameTV = (AppCompatTextView) findViewById(R.id.driverNameTV);
        gcNoTV = (AppCompatTextView) findViewById(R.id.gcNoTV);
        startTimeTV = (AppCompatTextView) findViewById(R.id.startTimeTV);
        endTimeTV = (AppCompatTextView) findViewById(R.id.endTimeTV);
        tripTypeTV = (AppCompatTextView) findViewById(R.id.tripTypeTV);
        vehicleTypeTV = (AppCompatTextView) findViewById(R.id.vehicleTypeTV);
        pickupLocationTV = (AppCompatTextView) findViewById(R.id.pickupLocationTV);
        dropLocationTV = (AppCompatTextView) findViewById(R.id.dropLocationTV);
        proceedCL = (ConstraintLayout) findViewById(R.id.proceedCL);
        // Initial label for the action button. setActionPopup and setCancelBtnState replace it
        // with MAIL INVOICE or CANCEL TRIP once the trip status is known.
        proceedTV.setText(R.string.btn_mail_invoice);
        showSettingsIV.setVisibility(View.VISIBLE);
        tripStatusIV = (ImageView) findViewById(R.id.tripStatusIV);
        // Created here so any later request can call showProgress.
        loadingDialog = new LoadingDialog(this);
        tapToViewInvoiceTV = (AppCompatTextView) findViewById(R.id.tapToViewInvoiceTV);
        mFab = (FloatingActionButton) findViewById(R.id.fab);
        // Must run after the lookups above. It fills reportIssueCL, mailInvoiceCL and
        // repeatTripCL, which setActionPopup reads later.
        initiatePopupWindow();
    }

    /**
     * Shared by the trip load, rating, invoice mail and email requests. Each of their callbacks
     * calls hideProgress.
     */
    void showProgress() {
        loadingDialog.show("Loading...");
    }

    void hideProgress() {
        // The null check lets callbacks call this even if initViews has not created the dialog.
        if (loadingDialog != null) loadingDialog.cancel();
    }


    /**
     * Stores the map. When a location permission is held, it configures the map and draws whatever
     * has already arrived: the trip if its load finished first, and the vehicle if a position is
     * known. Without either permission it requests fine location and returns, so no settings are
     * applied and nothing is drawn in this call.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap =googleMap;

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
            return;
        }

        googleMap.setMyLocationEnabled(false);
        googleMap.getUiSettings().setZoomControlsEnabled(false);
        googleMap.getUiSettings().setScrollGesturesEnabled(false);
        googleMap.setTrafficEnabled(true);

        // Vertical padding of 160 dp keeps markers clear of the views above and below the map. At
        // density 2.0 that is 320 px at the top and 320 px at the bottom.
        int padding_px = (int) (160 * getApplicationContext().getResources().getDisplayMetrics().density);
        googleMap.setPadding(0, padding_px, 0, padding_px);

        if (mRequestItem != null)
            processMapTrip();

        // Requires both coordinates above zero, a stricter test than the non-zero one in
        // processMapTrip. A position with a negative latitude or longitude is not drawn here.
        if (mCurrentLatitude > 0 && mCurrentLongitude > 0)
            addMovingMarker();

        // Re-enables all gestures, including the scrolling switched off a few lines above.
        googleMap.getUiSettings().setAllGesturesEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation leaves the vehicle's FCM topic before finishing, so pushes for that
        // vehicle stop once the screen is closed. onPause also leaves it for in-progress trips.
        if (item.getItemId() == android.R.id.home) {
            if (mRequestItem != null) {
                //Unsubscribe from vehicle FCM topic here too
                if (mRequestItem.vehicleId() != null &&
                        !mRequestItem.vehicleId().isEmpty())
                    FirebaseMessaging.getInstance().unsubscribeFromTopic(mRequestItem.vehicleId());
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()){

            // The cost breakdown opens only for a COMPLETED trip whose bill wrapper updateUI has
            // built. Any other tap does nothing.
            case R.id.tripCostBtn:
                if (mRequestItem != null && mRequestItem.status().equalsIgnoreCase("COMPLETED")
                        && billObjectWrapper != null){
                    startActivity(new Intent(TripDetailsActivity.this, BookingCostSplitActivity.class).putExtra("trip_object_wrapper", billObjectWrapper));
                }
                break;

            case R.id.showSettingsIV:
                showPopupWindow();
                break;

            case R.id.proceedCL:
                // Branches on the button label set by setActionPopup, compared without regard to
                // case. Any other label does nothing.
                if (proceedTV.getText().toString().equalsIgnoreCase("MAIL INVOICE")){
                    mailInvoicePopup();

                }else if (proceedTV.getText().toString().equalsIgnoreCase("CANCEL TRIP")){
                    showCancelPopup();
                }
                break;


            case R.id.callDriverBtn:
                if (mDriverContact != null){
                    Intent callIntent = new Intent(Intent.ACTION_DIAL);
                    callIntent.setData(Uri.parse("tel:" + mDriverContact));
                    callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Without CALL_PHONE, the permission is requested and this tap returns without
                    // dialing. The user has to tap again after granting it.
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, REQUEST_LOCATION);
                        return;
                    }
                    startActivity(callIntent);
                }
                break;

            case R.id.tapToViewInvoiceTV:
                // Opens the invoice URL in TermsConditionsActivity with the title Invoice. mInvUrl
                // is set only for COMPLETED trips, so for other statuses the tap is ignored.
                if (mInvUrl != null){
                    Intent invUrlIntent = new Intent(TripDetailsActivity.this, TermsConditionsActivity.class);
                    invUrlIntent.putExtra("url", mInvUrl);
                    invUrlIntent.putExtra("title", "Invoice");
                    startActivity(invUrlIntent);
                }
                break;

            case R.id.fab:
                // Offered for any loaded trip that is not CANCELED. The fab's visibility itself is
                // decided in onTransportRequestsRetrievalCompleted.
                if (mRequestItem != null && !this.mRequestItem.status().equalsIgnoreCase("CANCELED")) {
                    onIssues(mRequestItem, true);
                }
                break;

            default: break;
        }
    }

    private void showPopupWindow() {
        // Shown below anchorView only after a trip has loaded, because every entry reads
        // mRequestItem.
        if (mRequestItem != null){
            this.tripSettingsPW.showAsDropDown(anchorView, 0, 0);
        }
    }

    @Override
    public void onTransportRequestsRetrievalCompleted(String tripId, JSONArray objJSON) {
        if (isDestroyed()) return;
        // Cleared before parsing, so onStop and onRestart stop treating the load as pending even
        // if parsing below fails.
        mTripLoadPending = false;

        hideProgress();

        if (tripId != null && (tripId.equalsIgnoreCase("CONNECTION_ERROR")
                || tripId.equalsIgnoreCase("NETWORK_ERROR"))) {

            Snackbar.make(parentLayout, getString(R.string.no_internet_msg),
                    Snackbar.LENGTH_INDEFINITE).setAction("RETRY", new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    loadTrip();
                }
            }).show();
        } else {
            try {
                if (objJSON != null && objJSON.length() > 0) {
                    JSONObject elem = objJSON.getJSONObject(0);
                    JSONObject tripObj = elem, vehicleObj;
                    Vehicle vehicle = null;

                    // The element may wrap the trip under a "trip" key next to a "vehicle" key.
                    // Without a "trip" key, the element itself is parsed as the trip.
                    if (elem.has("trip"))
                        tripObj = elem.getJSONObject("trip");

                    if (elem.has("vehicle")) {
                        vehicleObj = elem.getJSONObject("vehicle");
                        if (vehicleObj != null)
                            vehicle = new Vehicle(vehicleObj);
                    }

                    if (tripObj != null) {
                        if (tripObj.has("goodsconsignnote"))
                            gcNumber = tripObj.getString("goodsconsignnote");
                    }

                    // Replaces the previous trip object. Everything below reads this one, as do
                    // the map, popup and click handlers afterwards.
                    mRequestItem = new TransportRequestItem(tripObj);

                    //Subscribe to vehicle's FCM topic here if status is ASSIGNED or others
                    if (mRequestItem.vehicleId() != null &&
                            !mRequestItem.vehicleId().isEmpty()) {
                        //Check trip status
                        if (mRequestItem.status().equals("ASSIGNED") ||
                                mRequestItem.status().equals("IN_PROGRESS") ||
                                mRequestItem.status().equals("RUNNING") ||
                                mRequestItem.status().equals("WAITING"))
                            FirebaseMessaging.getInstance().subscribeToTopic(mRequestItem.vehicleId());
                    }

                    // Offered on every load of a COMPLETED trip until a driver rating is stored,
                    // since showDriverRateDialog returns once the stored rating is above 0.
                    if(mRequestItem.status().equalsIgnoreCase("COMPLETED")){
                        showDriverRateDialog();
                    }


                    // The fab is hidden for CANCELED and shown for any other status except
                    // COMPLETED. For COMPLETED it shows only within 30 minutes of the tracking
                    // end: 29 min 59 s ago gives 1,799,000 ms / 60,000 = 29, below 30, so it
                    // shows; at exactly 30 minutes it hides. A COMPLETED trip without an end time
                    // leaves the fab as it was.
                    if (!this.mRequestItem.status().equalsIgnoreCase("CANCELED")) {
                        if (this.mRequestItem.status().equalsIgnoreCase("COMPLETED")) {
                            if (this.mRequestItem.getTrackingEndTime() != null) {
                                Date currDate = new Date();
                                long ms = currDate.getTime() - this.mRequestItem.getTrackingEndTime().getTime();
                                long diff = ms / (60 * 1000);
                                if(diff < 30) {
                                    this.mFab.show();
                                }else{
                                    this.mFab.hide();
                                }
                            }
                        } else {
                            this.mFab.show();
                        }
                    }else{
                        mFab.hide();
                    }
                    // The map goes before the details because processMapSection sets the vehicle
                    // position that the ASSIGNED directions request in processMapTrip checks.
                    processMapSection(vehicle);
                    processDetailsSection();
                }
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
            }
        }
    }

    private void processDetailsSection() {
        // parseTrip copies the trip's fields and then calls updateUI, which writes them to the
        // views.
        parseTrip();
    }

    private void processMapSection(Vehicle vehicle) {
        // Redraws the map from scratch for each load. Clearing drops the previous load's markers
        // and routes. The vehicle marker goes on before processMapTrip so its position is known
        // when the pickup route is requested.
        clearMap();       //clear old markers

        if (vehicle != null) {
            mCurrentLatitude = vehicle.getLatitiude();
            mCurrentLongitude = vehicle.getLongitude();
            addMovingMarker();         //add vehicle position
        }

        processMapTrip(); //add start and end markers
    }

    private void processMapTrip() {

        // Draws the planned route, the start and drop markers, requests a pickup route for
        // ASSIGNED trips, and fits the camera. It needs mRequestItem to be non-null, and both
        // callers make sure of that.
        if (mRequestItem.getRoutePolyline() != null &&
                !mRequestItem.getRoutePolyline().isEmpty()) {

            //Update path on map
            List<LatLng> list = PolylineEncoding.decode(mRequestItem.getRoutePolyline());
            // The width and color set here are overwritten by addRouteOnMap, which applies the
            // resolved map_path_color. Only geodesic stays as set.
            mRoute = new PolylineOptions();
            mRoute.addAll(list);
            mRoute.width(5);
            mRoute.color(R.color.map_path_color);
            mRoute.geodesic(true);
            addRouteOnMap(mRoute);
        }

        BitmapDescriptor markerIcon;

        // Actual pickup positions, when recorded, replace the planned ones rather than being added
        // to them.
        if(mRequestItem.getActualPickupLocs() != null && mRequestItem.getActualPickupLocs().size() > 0) {
            List<Position> actualPickupList = mRequestItem.getActualPickupLocs();
            for (int i = 0; i < actualPickupList.size(); i++) {
                Position position = actualPickupList.get(i);
                markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.start_marker);
                addMarker(position.getLatitude(), position.getLongitude(), markerIcon);
            }
        }else if(mRequestItem.getPickupLocs() != null && mRequestItem.getPickupLocs().size()>0){
            List<Position> pickupList = mRequestItem.getPickupLocs();
            for(int i = 0; i < pickupList.size(); i++){
                Position position = pickupList.get(i);
                markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.start_marker);
                addMarker(position.getLatitude(), position.getLongitude(), markerIcon);
            }
        }

        // Unlike pickups, planned drop markers are always drawn and actual drops are drawn as
        // well, so a trip with both shows two sets of stop markers.
        if(mRequestItem.getDropLocs() != null){
            List<Position> dropLocsList = mRequestItem.getDropLocs();
            for(int i = 0; i< dropLocsList.size();i++){
                Position position = dropLocsList.get(i);
                markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.stop_marker);
                addMarker(position.getLatitude(), position.getLongitude(), markerIcon);
            }
        }

        if(mRequestItem.getActualDropLocs()!=null && mRequestItem.getActualDropLocs().size() > 0) {
            List<Position> actualDropLocsList = mRequestItem.getActualDropLocs();
            for (int i = 0; i < actualDropLocsList.size(); i++) {
                Position position = actualDropLocsList.get(i);
                markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.stop_marker);
                addMarker(position.getLatitude(), position.getLongitude(), markerIcon);
            }
        }

        if (mRequestItem.status().equals("COMPLETED")) {
        }

        // Only for ASSIGNED trips with a known vehicle position. It requests directions with the
        // first pickup as origin and the vehicle as destination. The reply arrives later in
        // returnRoute, which draws the route and sets mETAMins.
        if (mRequestItem.status().equals("ASSIGNED")) {
            //Compute route from current pos to pickup
            DirectionsHelper dirHelper = new DirectionsHelper(mSession, this,
                    getApplicationContext(), "TRIP_DETAIL");
            if (mRequestItem.getPickupLocs() != null &&
                    mRequestItem.getPickupLocs().size()> 0 &&
                    mCurrentLatitude != 0 && mCurrentLongitude != 0) {
                List<Position> pickupList = mRequestItem.getPickupLocs();
                LatLng origin = new LatLng(pickupList.get(0).getLatitude(), pickupList.get(0).getLongitude());
                LatLng dest = new LatLng(mCurrentLatitude, mCurrentLongitude);
                dirHelper.drawRoute(origin, dest, new ArrayList<>());
            }
        } else {
            //Clear ETA
            mETAMins = 0;
        }

        //Move bounds to fit all markers and routes
        moveBounds();
    }

    //Adds all markers to map and moves the bounds of camera
    private void moveBounds() {

        // Starts a fresh builder on each call. Nothing is fitted unless markerPoints holds at
        // least two positions, so a single marker leaves the camera where it was. Route points are
        // included too.
        builder = new LatLngBounds.Builder();
        if (markerPoints != null && markerPoints.size() > 1) {
            for (LatLng p : markerPoints) {
                builder.include(p);
            }
            if (mRoute != null) {
                for (int i = 0; i < mRoute.getPoints().size(); i++)
                    builder.include(mRoute.getPoints().get(i));
            }

            try {
                mBounds = builder.build();
                // Padding of 110 dp, rounded to pixels. At density 2.625 that is 288.75 + 0.5 =
                // 289.25, cast to 289 px.
                int padding_px = (int) (110 * getApplicationContext().getResources().getDisplayMetrics().density + 0.5f);
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(mBounds, padding_px);
                if (googleMap != null)
                    googleMap.animateCamera(cu, 400, null);
            } catch (IllegalStateException ise) {
                // newLatLngBounds with only a padding throws IllegalStateException when the map
                // view has not been laid out yet. In that case the fit waits for the first global
                // layout.
                Log.i(TAG, "illegalstate exception in map");

                if (mMapView.getViewTreeObserver().isAlive()) {
                    mMapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @SuppressLint("NewApi")
                        // We check which build version we are using.
                        @Override
                        public void onGlobalLayout() {

                            // Reads the builder field at layout time, so it uses whatever the most
                            // recent moveBounds call collected.
                            LatLngBounds bounds = builder.build();
                            // Removing the listener first makes it run only once. Platforms below
                            // API 16 only have the older method name.
                            if (Build.VERSION.SDK_INT < 16) {
                                mMapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            } else {
                                mMapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }

                            // Moves without animation and with a fixed 100 px padding, unlike the
                            // animated, density-scaled fit above.
                            googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
                        }
                    });
                }
            }
        }
    }

    /**
     * Prevent null checks everywhere
     *
     * @param polyline
     */
    public void addRouteOnMap(PolylineOptions polyline) {
        if (googleMap != null && polyline != null) {
            // Overrides any width and color the caller set, so every route drawn here looks the
            // same. The directions route from returnRoute also comes through here.
            polyline.width(5);
            polyline.color(getResources().getColor(R.color.map_path_color));
            googleMap.addPolyline(polyline);
        } else
            Log.i("ItemDetFrag", "googleMap is null!");
    }

    /* Adds current position of trip on map */
    public void addMovingMarker() {
        if (googleMap == null) {
            Log.e(TAG, "map is null");
            return;
        }

        // Removing the old marker leaves one truck on the map as position updates arrive through
        // processVehicleUpdate.
        if (mCurrLocMarker != null)
            mCurrLocMarker.remove();

        BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.truck_marker);
        mCurrLocMarker = googleMap.addMarker(
                new MarkerOptions()
                        .position(new LatLng(mCurrentLatitude, mCurrentLongitude))
                        .title("Gaadi")
                        .icon(icon));
        // The ETA title appears only once returnRoute has set mETAMins, which happens after this
        // marker is first drawn, so it shows from the next position update on. For example,
        // mETAMins 12 gives the title "ETA: 12 min" with its info window open.
        if (mETAMins > 0) {
            mCurrLocMarker.setTitle("ETA: " + mETAMins + " min");
            mCurrLocMarker.showInfoWindow();
        }
        mapFragment.onResume();
    }

    /**
     * Adds the new marker to googleMap at input lat and lng.
     *
     * @param lat
     * @param lng
     */
    public void addMarker(double lat, double lng, BitmapDescriptor icon) {
        if (googleMap == null)
            return;

        // A zero in either coordinate is taken as no position. For example, (0.0, 77.5) is skipped
        // and is not added to markerPoints either.
        if (lat == 0 || lng == 0)
            return;

        MarkerOptions options = new MarkerOptions();
        LatLng markerPos = new LatLng(lat, lng);
        options.position(markerPos);

        // Created on first use. moveBounds reads this list.
        if (markerPoints == null)
            markerPoints = new ArrayList<>();

        markerPoints.add(markerPos);
        options.icon(icon);
        googleMap.addMarker(options);
    }

    public void clearMap() {
        // GoogleMap.clear removes every marker and polyline, including the vehicle marker.
        // markerPoints is a separate list and is not changed here.
        if (googleMap != null)
            googleMap.clear();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Drops any pending single-trip request started by loadTrip. It is sent again in onRestart.
        TransportRequestsAsyncTask.cancelPendingGetOneReq(getApplicationContext());
        // Only a pending trip load gets its dialog hidden here. mTripLoadPending stays true so
        // onRestart knows to reload.
        if (mTripLoadPending)
            hideProgress();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Resends the trip load that onStop cancelled, but only if its reply never arrived.
        if (mTripLoadPending)
            loadTrip();
    }

    //Local broadcast receiver for updates coming from server (when trips are affected)
    private BroadcastReceiver message = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles only the server_trip_notif action. This receiver is registered in onResume
            // only once a trip has loaded.
            if (intent.getAction().equals("server_trip_notif"))
                processServerNotif(intent);
        }
    };

    // Local broadcast receiver for vehicle position updates
    private BroadcastReceiver mapMessage = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // This receiver is registered in onResume whatever the trip state.
            // processVehicleUpdate filters the updates by vehicle id.
            if (intent.getAction().equals("VehicleStatus"))
                processVehicleUpdate(intent);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // The first onResume runs before the async load returns, so the trip-notification receiver
        // starts only on a later resume. For the first load, the retrieval callback subscribes to
        // the vehicle topic itself.
        if (mRequestItem != null) {
            //Subscribe to vehicle FCM topic here too
            if (mRequestItem.vehicleId() != null &&
                    !mRequestItem.vehicleId().isEmpty()) {
                //Check trip status
                if (isTripInProgress())
                    FirebaseMessaging.getInstance().subscribeToTopic(mRequestItem.vehicleId());
            }

            LocalBroadcastManager.getInstance(this)
                    .registerReceiver(message, new IntentFilter("server_trip_notif"));
        }

        LocalBroadcastManager.getInstance(this)
                .registerReceiver(mapMessage, new IntentFilter("VehicleStatus"));
    }

    private void processVehicleUpdate(Intent intent) {
        // Accepts a position only when the broadcast's vehicleid equals the loaded trip's vehicle.
        // Updates for other vehicles, or ones arriving before the trip loads, are dropped.
        Double lat = intent.getDoubleExtra("lat", 0.0);
        Double lng = intent.getDoubleExtra("lng", 0.0);

        if (intent.hasExtra("vehicleid") && mRequestItem != null &&
                mRequestItem.vehicleId() != null && !mRequestItem.vehicleId().isEmpty() &&
                mRequestItem.vehicleId().equals(intent.getStringExtra("vehicleid"))) {
            mCurrentLatitude = lat;
            mCurrentLongitude = lng;
            updateMapUI();
        }
    }

    /**
     * Both wrappers end in addMovingMarker, which replaces the truck marker at the new position.
     */
    private void updateMapUI() {
        addMovingMarkerToMap();
    }

    private void addMovingMarkerToMap() {
        addMovingMarker();
    }

    private void processServerNotif(Intent intent) {
        // Does not reload by itself. It asks the user with an indefinite snackbar, and REFRESH
        // runs loadTrip. sendTripNotifBroadcast sends this same action after a cancel.
        Log.i(TAG, "Server notif recvd");
        Snackbar.make(parentLayout, getString(R.string.msg_trips_achange),
                Snackbar.LENGTH_INDEFINITE).setAction("REFRESH", new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                loadTrip();
            }
        }).show();
    }

    private boolean isTripInProgress() {
        // The four statuses in which the vehicle is followed. The retrieval callback checks the
        // same list inline. It needs mRequestItem to be non-null.
        if (mRequestItem.status().equals("ASSIGNED") ||
                mRequestItem.status().equals("RUNNING") ||
                mRequestItem.status().equals("IN_PROGRESS") ||
                mRequestItem.status().equals("WAITING")) {
            return true;
        } else
            return false;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Mirrors onResume. It leaves the vehicle topic for in-progress trips and drops both
        // receivers, so no map or snackbar work happens while paused.
        if (mRequestItem != null) {
            //Unsubscribe from vehicle FCM topic here too
            if (mRequestItem.vehicleId() != null &&
                    !mRequestItem.vehicleId().isEmpty() &&
                    isTripInProgress())
                FirebaseMessaging.getInstance().unsubscribeFromTopic(mRequestItem.vehicleId());
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(message);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mapMessage);
    }

    private void parseTrip() {
        // Copies the trip into this activity's fields and then calls updateUI. The cancel reason
        // is reset on each call and refilled only for CANCELED trips. Bill and invoice fields are
        // refilled only for COMPLETED trips, so for other statuses they keep earlier values.
        this.mCancelReason = null;
        this.mTripDate = mRequestItem.scheduleDate();
        this.mDropAddress = mRequestItem.dropAddress();

        // When a drop address list exists, its last entry replaces the single drop address. The
        // name, if present, is prepended with no separator, so name A and address B give AB.
        if(mRequestItem.dropAddressLst() != null && mRequestItem.dropAddressLst().size()>0){
            List<Address> addresses = mRequestItem.dropAddressLst();
            Address address = addresses.get(addresses.size()-1);
            StringBuilder dropAddress = new StringBuilder();
            if(address.getAddrName() != null){
                dropAddress.append(address.getAddrName());
            }
            dropAddress.append(address.getAddr());
            mDropAddress = dropAddress.toString();
        }

        this.mPickupAddress = mRequestItem.pickupAddress();
        this.mTripDurn = mRequestItem.getTripDurn();
        this.mWaitDurn = mRequestItem.getWaitDurn();
        this.mVehModel = mRequestItem.getModel();
        this.mVehRegno = mRequestItem.getRegNo();

        this.mDrivername = mRequestItem.getDriverName();
        this.mDriverContact = mRequestItem.getDriverContact();
        this.mDistance = mRequestItem.actualDistance();
        this.mStartDate = mRequestItem.getTrackingStartTime();
        this.mEndDate = mRequestItem.getTrackingEndTime();
        this.mStatus = mRequestItem.status();
        this.mTid = mRequestItem.tripId();
        this.mTripTypeDesc = mRequestItem.getDisplayTripType();

        // Cancelled trips hide the settings icon, so the popup with report, repeat and mail cannot
        // be opened.
        if (mStatus.equals("CANCELED")) {
            this.mCancelReason = mRequestItem.getCancelReason();
            showSettingsIV.setVisibility(View.INVISIBLE);
        }

        if (mStatus.equals("COMPLETED")) {
            this.mInvoiceNo = mRequestItem.getInvoiceNo();
            this.mWaitCost = mRequestItem.getWaitCost();
            this.mRideCost = mRequestItem.getRideCost();
            this.mConvFee = mRequestItem.getConvFee();
            this.mCancelFee = mRequestItem.getCancelFee();
            this.mNightCost = mRequestItem.getNightCost();
            this.mLabourCost = mRequestItem.getLabourCost();
            this.mPODCost = mRequestItem.getPODCost();
            this.mTollCost = mRequestItem.getTollCost();
            this.mParkingCost = mRequestItem.getParkingCost();
            this.mTrafficCost = mRequestItem.getTrafficCost();
            this.mTotalCost = mRequestItem.getCostofTrip();
            this.mGstTax = mRequestItem.getGSTTax();
            this.mPayments = mRequestItem.getPayment();
            this.mCredits = mRequestItem.getCredits();
            this.mAdjustments = mRequestItem.getAdjustment();
            this.mDiscount = mRequestItem.getDiscount();
            this.mBalance = mRequestItem.getBalance();
            this.mInvStatus = mRequestItem.getInvoiceStatus();
            this.mInvUrl = mRequestItem.getInvoiceURL();
            this.mInvNo = mRequestItem.getInvoiceNo();

            // The invoice link shows only with a non-empty URL and a non-null number. Otherwise it
            // is removed from the layout.
            if (mInvUrl != null &&!mInvUrl.isEmpty() && mInvNo != null) {
                tapToViewInvoiceTV.setVisibility(View.VISIBLE);
                tapToViewInvoiceTV.setText(getString(R.string.to_view_invoice, mInvNo));
            } else {
                tapToViewInvoiceTV.setVisibility(View.GONE);
            }
        }

        updateUI();
    }

    private void updateUI() {
        // Writes the copied fields to the views, then sets status-specific texts and button
        // states. Most views are written only for non-empty values, so a reload with a blank field
        // keeps the earlier text.
        tripStatusTV.setText(this.mStatus);
        setTripStatus();
        tripIdTV.setText(mTid);

        // Formats as 12-hour time with AM/PM, a bar, then the short month and the day, in the
        // device time zone.
        SimpleDateFormat apiFormat = new SimpleDateFormat("hh:mm a | MMM dd");
        apiFormat.setTimeZone(TimeZone.getDefault());
        bookingTimeTV.setText(apiFormat.format(mTripDate));

        pickupLocationTV.setText(mPickupAddress);
        dropLocationTV.setText(mDropAddress);

        SimpleDateFormat tf = new SimpleDateFormat("hh:mm a");
        tf.setTimeZone(TimeZone.getDefault());

        if (mStartDate != null)
            startTimeTV.setText(tf.format(mStartDate));

        if (mEndDate != null)
            endTimeTV.setText(tf.format(mEndDate));

        if (mVehRegno != null && !mVehRegno.isEmpty())
            vehicleNoTV.setText(mVehRegno);

        if (mVehModel != null && !mVehModel.isEmpty())
            vehicleTypeTV.setText(mVehModel);

        if (mDrivername != null && !mDrivername.isEmpty())
            driverNameTV.setText(mDrivername);

        // A positive duration is shown through mins_format. Zero or a negative value shows "----".
        if (mTripDurn > 0)
            tripDurationTV.setText(getString(R.string.mins_format, mTripDurn));
        else
            tripDurationTV.setText("----");

        if (mTripTypeDesc != null && !mTripTypeDesc.isEmpty())
            tripTypeTV.setText(mTripTypeDesc);

        if (gcNumber != null && !gcNumber.isEmpty()) {
            gcNoTV.setText(gcNumber);
        }

        // Before the trip starts, the estimated distance fills both distance views. The cost shows
        // one figure when the upper estimate is 0, and otherwise a lower-to-upper range.
        if (mStatus.equals("UNASSIGNED") || mStatus.equals("ASSIGNED")) {
            etaTV.setText(getString(R.string.est_distance_format, mRequestItem.getEstimatedDist()));
            tripDistanceTV.setText(getString(R.string.est_distance_format, mRequestItem.getEstimatedDist()));
            if (mRequestItem.getEstimatedCostUpper() == 0)
                tripCostBtn.setText(getString(R.string.est_cost_format, mRequestItem.getEstimatedCostLower()));
            else
                tripCostBtn.setText(getString(R.string.est_cost_range_format,
                        mRequestItem.getEstimatedCostLower(), mRequestItem.getEstimatedCostUpper()));

            tripCostBtn.setTextColor(getResources().getColor(R.color.grey_dark));
        }

        // Once the trip is moving or done, the actual distance replaces the estimate. A negative
        // balance is not written, so the view keeps its previous text.
        if (mStatus.equals("IN_PROGRESS") || mStatus.equals("RUNNING") ||
                mStatus.equals("WAITING") || mStatus.equals("COMPLETED")) {

            tripDistanceTV.setText(getString(R.string.est_distance_format, mDistance));
            etaTV.setText(getString(R.string.est_distance_format, mDistance));

            if (mBalance >= 0) {
                this.balanceTV.setText(getString(R.string.est_cost_format, this.mBalance));
            }
        }

        // Completed trips show the total on a restyled cost button and build the bill wrapper that
        // the button opens. The POD charge, GST, wallet, cashback and total wait come straight
        // from the trip object.
        if (mStatus.equals("COMPLETED")){
            tripRatingRB.setRating(mRequestItem.getDriverRating());
            tripCostBtn.setBackground(getResources().getDrawable(R.drawable.completed_trip_cost_bg));
            tripCostBtn.setTextColor(getResources().getColor(R.color.button_white_default));
            tripCostBtn.setText(getString(R.string.est_cost_format, this.mTotalCost));
            billObjectWrapper = new BillObjectWrapper();
            billObjectWrapper.setmStatus("COMPLETED");
            billObjectWrapper.setmWaitCost(mWaitCost);
            billObjectWrapper.setmRideCost(mRideCost);
            billObjectWrapper.setmConvFee(mConvFee);
            billObjectWrapper.setmCancelFee(mCancelFee);
            billObjectWrapper.setmNightCost(mNightCost);
            billObjectWrapper.setmLabourCost(mLabourCost);
            billObjectWrapper.setmPODCost(mPODCost);
            billObjectWrapper.setmTollCost(mTollCost);
            billObjectWrapper.setmParkingCost(mParkingCost);
            billObjectWrapper.setmTrafficCost(mTrafficCost);
            billObjectWrapper.setmTotalCost(mTotalCost);
            billObjectWrapper.setmGstTax(mGstTax);
            billObjectWrapper.setmDiscount(mDiscount);
            billObjectWrapper.setmPayments(mPayments);
            billObjectWrapper.setmCredits(mCredits);
            billObjectWrapper.setmAdjustments(mAdjustments);
            billObjectWrapper.setmBalance(mBalance);
            billObjectWrapper.setmWaitingTimes(mRequestItem.getWaitTimes());
            billObjectWrapper.setPodCharge(mRequestItem.getPODCost());
            billObjectWrapper.setmGstTax(mRequestItem.getGSTTax());
            billObjectWrapper.setmWalletApplied(mRequestItem.getWalletPayment());
            billObjectWrapper.setmCashBackApplied(mRequestItem.getCredits());
            billObjectWrapper.setmTotalWaitingDuration(mRequestItem.getWaitDurn());
        }

        // The order matters: setCancelBtnState and setActionPopup both set proceedTV, and
        // setActionPopup runs last.
        setCancelBtnState(mStatus);
        setInvoiceBtnState(mStatus);
        setBtnLayoutState(mStatus);
        setActionPopup(mStatus);
    }

    private void setTripStatus(){
        // mutate() gives this view its own copy of the background, so recoloring it does not
        // affect other views sharing the drawable. Each known status sets the text color and a 4
        // px ring. An unknown status leaves both as they were.
        GradientDrawable drawable = (GradientDrawable)tripStatusIV.getBackground().mutate();
        switch (this.mStatus){
            case "ASSIGNED":
                tripStatusTV.setTextColor(SolsaVanApp.getContext().getResources().getColor(R.color.trip_assigned_status_color));
                drawable.setColor(Color.WHITE);
                drawable.setStroke(4, SolsaVanApp.getContext().getResources().getColor(R.color.trip_assigned_status_color));
                break;
            case "UNASSIGNED":
                tripStatusTV.setTextColor(SolsaVanApp.getContext().getResources().getColor(R.color.trip_unassigned_status_color));
                drawable.setColor(Color.WHITE);
                drawable.setStroke(4, SolsaVanApp.getContext().getResources().getColor(R.color.trip_unassigned_status_color));
                break;
            case "IN_PROGRESS":
                tripStatusTV.setTextColor(SolsaVanApp.getContext().getResources().getColor(R.color.trip_in_progress_status_color));
                drawable.setColor(Color.WHITE);
                drawable.setStroke(4, SolsaVanApp.getContext().getResources().getColor(R.color.trip_in_progress_status_color));
                break;
            case "WAITING":
                tripStatusTV.setTextColor(SolsaVanApp.getContext().getResources().getColor(R.color.trip_waiting_status_color));
                drawable.setColor(Color.WHITE);
                drawable.setStroke(4, SolsaVanApp.getContext().getResources().getColor(R.color.trip_waiting_status_color));
                break;
            case "COMPLETED":
                tripStatusTV.setTextColor(SolsaVanApp.getContext().getResources().getColor(R.color.trip_completed_status_color));
                drawable.setColor(Color.WHITE);
                drawable.setStroke(4, SolsaVanApp.getContext().getResources().getColor(R.color.trip_completed_status_color));
                break;
            case "CANCELED":
                tripStatusTV.setTextColor(SolsaVanApp.getContext().getResources().getColor(R.color.trip_cancelled_status_color));
                drawable.setColor(Color.WHITE);
                drawable.setStroke(4, SolsaVanApp.getContext().getResources().getColor(R.color.trip_cancelled_status_color));
                break;
            case "RUNNING":
                tripStatusTV.setTextColor(SolsaVanApp.getContext().getResources().getColor(R.color.trip_in_progress_status_color));
                drawable.setColor(Color.WHITE);
                drawable.setStroke(4, SolsaVanApp.getContext().getResources().getColor(R.color.trip_in_progress_status_color));
                break;
        }
    }

    /**
     * Picks the action label, MAIL INVOICE for COMPLETED or CANCEL TRIP for UNASSIGNED and
     * ASSIGNED, and hides the popup's mail entry in those cases. Other statuses leave the button
     * and panels unchanged.
     */
    private void setActionPopup(String status){
        if (status.equalsIgnoreCase("COMPLETED")){
            proceedTV.setText("MAIL INVOICE");
            proceedCL.setVisibility(View.VISIBLE);
            mailInvoiceCL.setVisibility(View.GONE);
        }else if (status.equalsIgnoreCase("UNASSIGNED") || status.equalsIgnoreCase("ASSIGNED")){
            proceedTV.setText("CANCEL TRIP");
            proceedCL.setVisibility(View.VISIBLE);
            mailInvoiceCL.setVisibility(View.GONE);
        }
        // UNASSIGNED swaps the trip panel for the searching panel. ASSIGNED shows the call button.
        // Only COMPLETED shows the trip panel.
        if (status.equalsIgnoreCase("UNASSIGNED")){
            tripRL.setVisibility(View.GONE);
            unAssignedSearchingRL.setVisibility(View.VISIBLE);
            vehicleNoTV.setVisibility(View.INVISIBLE);
        }else if (status.equalsIgnoreCase("ASSIGNED")){
            callDriverBtn.setVisibility(View.VISIBLE);
            tripRL.setVisibility(View.GONE);
        }else if (status.equalsIgnoreCase("COMPLETED")){
            tripRL.setVisibility(View.VISIBLE);

        }
    }

    private void setCancelBtnState(String status) {
        // Sets the same label that setActionPopup sets afterwards for UNASSIGNED.
        if (status.equals("UNASSIGNED")) {
            proceedTV.setText("CANCEL TRIP");
        }
    }

    /**
     * Reasons come from the remote config key cust_cancel_reasons_jsonarr, an array of objects
     * with a reason field. Bad JSON leaves the list empty, or filled up to the bad entry. With no
     * items the spinner has no selection, so the cancel button does nothing. The dialog stays open
     * after sending; a successful cancel finishes the activity.
     */
    private void showCancelPopup(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = this.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_cancel_trip, null);

        ImageView dismissIV  = (ImageView) dialogView.findViewById(R.id.dialogDismissIV);
        final AppCompatButton cancelTripBtn = (AppCompatButton)dialogView.findViewById(R.id.cancelTripBtn);
        final Spinner mCancelReasonSpinner = (AppCompatSpinner) dialogView.findViewById(R.id.reportReasonSP);
        final AppCompatEditText reportCommentET = (AppCompatEditText)dialogView.findViewById(R.id.reportCommentET);

        ArrayList<String> cancelReasonList = new ArrayList<>();
        SolsaVanApp app = (SolsaVanApp) getApplication();
        if (app != null) {
            mFBRemoteCfg = app.getConfig();

            try{
                String jsonArrStr = mFBRemoteCfg.getString("cust_cancel_reasons_jsonarr");
                JSONArray objJSON = new JSONArray(jsonArrStr);

                //Parse other fields if any and populate
                cancelReasonList = new ArrayList<String>();
                for (int i = 0; i < objJSON.length(); i++) {
                    JSONObject obj = objJSON.getJSONObject(i);
                    cancelReasonList.add(obj.getString("reason"));
                }
            }catch (JSONException j){
                Log.e(TAG, "Cancel reasons parse failed", j);
            }
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_item_row, cancelReasonList);
        adapter.setDropDownViewResource(R.layout.spinner_item_row);
        mCancelReasonSpinner.setAdapter(adapter);

        builder.setView(dialogView);
        final AlertDialog alertDialog = builder.create();
        alertDialog.setCancelable(true);
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();

        dismissIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.cancel();
            }
        });

        cancelTripBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The comment and reason are saved to fields before the request, so the retry in
                // onTransportRequestsDeleteCompleted can resend them.
                cancelCommentString = reportCommentET.getText().toString();
                Object selectedReason = mCancelReasonSpinner.getSelectedItem();
                if (selectedReason == null)
                    return;
                cancelReasonString = selectedReason.toString();
                cancelTripAPI(tripId,cancelCommentString,cancelReasonString);
            }
        });
    }

    private void cancelTripAPI(String tripId, String comment, String reason) {
        // Builds its own session, clears any pending delete request through cancelPendingDelReq,
        // then sends this one. The reply arrives in onTransportRequestsDeleteCompleted. Offline,
        // only a snackbar appears.
        if (CommonUtils.isNetworkAvailable()) {
            UserSessionManager session = new UserSessionManager(getApplicationContext(), null,
                    getResources().getInteger(android.R.integer.config_shortAnimTime));

            TransportRequestsAsyncTask delTask = new TransportRequestsAsyncTask(
                    getApplicationContext(), session,
                    (TransportRequestsAsyncTask.TransportRequestsDeleteCallback) this);
            TransportRequestsAsyncTask.cancelPendingDelReq(getApplicationContext());
            delTask.deleteTranspReq(tripId, reason, comment);
        } else  {
            CommonUtils.showSnackbar(this, getString(R.string.no_internet_connection));
        }
    }

    private void setInvoiceBtnState(String status) {

        if (status.equals("COMPLETED")) {

        }
    }

    private void setBtnLayoutState(String status) {
        if (status.equals("IN_PROGRESS") || status.equals("RUNNING")) {
        } else if(status.equals("ASSIGNED")) {
        }
    }

    @Override
    public void returnRoute(PolylineOptions polyline, float distanceMeters,
                            long durWithTrafficSecs, long durSecs, String id) {

        // Directions reply for the pickup route. It is used only if the trip is still ASSIGNED and
        // the duration is positive. Distance shows in km, so 8450 m gives 8.45. Minutes use
        // integer division before rounding, so 779 s gives 12, not 13.
        if (isDestroyed()) return;

        if (mRequestItem != null) {
            if (mRequestItem.status().equals("ASSIGNED") && durSecs > 0) {
                etaTV.setText(getString(R.string.eta_dist, (distanceMeters / 1000)));
                mETAMins = Math.round(durSecs / 60);
                addRouteOnMap(polyline);
            }
        }
    }

    @Override
    public void onInvoicesLoadCompleted(boolean tripId, JSONArray objJSON) {
        if (isDestroyed()) return;

        hideProgress();

        // Success is a false first argument together with a non-null array. Any other combination
        // shows the offline snackbar, whose RETRY reopens the confirmation.
        if (!tripId && objJSON != null) {
            CommonUtils.showSnackbar(this, getString(R.string.action_emailinv_success));
        } else  {
            Snackbar.make(getWindow().getDecorView().findViewById(android.R.id.content),
                    getString(R.string.no_internet_msg),
                    Snackbar.LENGTH_INDEFINITE).setAction("RETRY", new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mailInvoicePopup();
                }
            }).show();
        }
    }

    //Trip cancel complete
    @Override
    public void onTransportRequestsDeleteCompleted(String delTripId, JSONObject remInfo) {
        if (isDestroyed()) return;

        hideProgress();

        // A null remInfo counts as a failed request, and RETRY resends it with the saved tripId,
        // reason and comment. Otherwise the cancel is announced, the trip broadcast goes out and
        // the screen closes.
        if (remInfo == null) {
            Snackbar.make(getWindow().getDecorView().findViewById(android.R.id.content),
                    getString(R.string.no_internet_msg),
                    Snackbar.LENGTH_INDEFINITE).setAction("RETRY", new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    cancelTripAPI(tripId, cancelCommentString,
                            cancelReasonString);
                }
            }).show();
        } else  {
            Toast.makeText(this, getString(R.string.action_cancel_trip__success),
                    Toast.LENGTH_LONG).show();
            refreshTrips();
            finish();
        }

    }

    @Override
    protected void refreshTrips() {
        // Goes out as the server_trip_notif local broadcast, the same action this screen's own
        // receiver turns into a refresh prompt.
        sendTripNotifBroadcast("msg");
    }


    @Override
    protected void sendTripNotifBroadcast(String msg) {
        // Receivers registered with LocalBroadcastManager in this process get the intent with its
        // Msg extra.
        Intent intent = new Intent("server_trip_notif");
        intent.putExtra("Msg", msg);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onTransportRequestsCreated(String tripId, JSONObject bookingDetails) {

    }

    @Override
    public void onRatingCompleted(String tripId, boolean ratingSaved) {
        if (isDestroyed()) return;

        hideProgress();

        // After a successful save, a rating above 3.5 with the session's app-rating flag on shows
        // the store prompt. Otherwise a rating below 4.0 opens the feedback dialog. For example, 5
        // with the flag on shows the prompt; 3.5 is not above 3.5, so it opens feedback; 4 with
        // the flag off shows neither.
        if (ratingSaved) {
            CommonUtils.showSnackbar(this, getString(R.string.action_rating__success));
            if (mRating > 3.5 && mSession.getShowAppRating()) {
                showAppRatingDlg();
            } else if (mRating < 4.0f) {
                showFeedbackDialog();
            }
        } else {
            CommonUtils.showSnackbar(this, getString(R.string.action_rating__failure));
        }
    }

    private void showFeedbackDialog() {
        new FeedbackDialog(TripDetailsActivity.this, TripDetailsActivity.this).show();
    }

    private void showAppRatingDlg() {
        AppRate.with(this)
                .setOnClickButtonListener(new OnClickButtonListener() {
                    @Override
                    public void onClickButton(int which) {
                        // RATE_NOW or NEVER turns the session flag off, so later high ratings skip
                        // the prompt. REMIND_LATER leaves it on.
                        if( which == RATE_NOW || which == NEVER )
                            mSession.setShowAppRating(false);
                    }
                })
                .showRateDialog(this);
    }

    private void createTicket(String comment) {
        // Builds a LOW RATING ticket from the session's displayName and userid, with the feedback
        // text as its comment. It is reached through onFormSubmitted, after the feedback dialog
        // that a rating below 4.0 opens.
        HashMap<String, String> details = mSession.getUserDetails();
        Ticket ticket = new Ticket();

        ticket.setIssue("LOW RATING");
        ticket.setCustomer(details.get("displayName"), details.get("userid"));
        ticket.setCategory("CUSTOMER");
        ticket.setCreatedByGrp("customer");
        ticket.addComment(details.get("displayName"), comment);
        sendTicketToServer(ticket.getJSON());
    }

    private void sendTicketToServer(JSONObject tktData) {
        // A null JSON sends nothing. mProgDlg is shown so it cannot be cancelled, and
        // onTicketCreateCompleted dismisses it.
        if (tktData == null)
            return;

        TicketsLoader loader = new TicketsLoader(getApplicationContext(), mSession, this);
        loader.createTicket(tktData, "customer");

        mProgDlg.setCancelable(false);
        mProgDlg.show(getSupportFragmentManager(), "progress");
    }

    @Override
    public void onTicketsRetrievalCompleted(boolean tripId, JSONArray objJSON) {

    }

    @Override
    public void onTicketCreateCompleted(boolean tktCreated, JSONObject tktObject) {
        if (isDestroyed()) return;

        if (mProgDlg != null)
            mProgDlg.dismiss();

        // A false flag with a returned object shows the success toast with its ticketno, or an
        // empty number if that field is absent. Any other combination shows the failure toast.
        if (!tktCreated && tktObject != null) {
            String id = "";

            try {
                id = tktObject.getString("ticketno");
            } catch (JSONException je) {
                //ignore
                je.printStackTrace();
            }
            Toast.makeText(getApplicationContext(), getString(R.string.issue_register_success, id),
                    Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(getApplicationContext(), getString(R.string.issue_create_failed),
                    Toast.LENGTH_LONG).show();
    }

    @Override
    public void onFormSubmitted(String txt) {
        createTicket(txt);
    }

}
