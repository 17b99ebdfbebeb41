/*
 * Lets a customer review a prepared trip request, adjust it, and book it. The trip arrives as JSON
 * in the user session and is parsed into one TransportRequestItem. Schedule, coupon, payment
 * method, proof-of-delivery flag, goods and contact edits are all written into that item. At
 * creation, loaders for invoices, wallet, cashback, pending trips, fare estimate and offers start
 * at once; their callbacks fill shared fields that getBalance and validateBooking later combine.
 * Child screens get the location wrapper with a copy of the trip JSON, and onActivityResult
 * rebuilds the trip from what they return. Booking goes through validation, a duplicate check and
 * a confirm dialog before the create or repeat call.
 */
package net.solsavan.customer.booking;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.solsavan.models.Address;
import com.solsavan.models.Offer;
import com.solsavan.models.Offers;
import com.solsavan.models.Position;
import com.solsavan.models.TransportRequestItem;
import com.solsavan.models.TransportRequests;
import com.solsavan.models.User;
import com.solsavan.models.iface.ITransportItem;
import com.solsavan.tedataservices.AsyncTasks.CashbackLoader;
import com.solsavan.tedataservices.AsyncTasks.CustomerPaymentsLoader;
import com.solsavan.tedataservices.AsyncTasks.InvoiceLoader;
import com.solsavan.tedataservices.AsyncTasks.RateplanLoader;
import com.solsavan.tedataservices.AsyncTasks.TransportRequestsAsyncTask;
import com.solsavan.teutilslib.TELogger;
import com.solsavan.teutilslib.UserSessionManager;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import net.solsavan.customer.R;
import net.solsavan.customer.SolsaVanApp;
import net.solsavan.customer.easycash.AddWalletActivity;
import net.solsavan.customer.home.DropLocationAddressObject;
import net.solsavan.customer.home.LocationWrapperObject;
import net.solsavan.customer.home.ReceiverAddressActivity;
import net.solsavan.customer.offers.OffersActivity;
import net.solsavan.customer.payments.PaymentDisplayActivity;
import net.solsavan.customer.uiutils.CommonUtils;
import net.solsavan.customer.uiutils.LoadingDialog;
import net.solsavan.customer.uiutils.TEKeys;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the callback interface of each async loader it uses, so every result comes back to
 * this activity. Each callback below first returns early if the activity is already destroyed,
 * because these results can arrive after the screen is gone.
 */
public class ConfirmBookingNewActivity extends AppCompatActivity implements  View.OnClickListener, OnMapReadyCallback,
        RateplanLoader.RateplanCallbacks, TransportRequestsAsyncTask.TransportRequestsCallbacks,
        CustomerPaymentsLoader.WalletCallbacks, CashbackLoader.CashbackSummaryCallbacks,
        RateplanLoader.CouponCallbacks, InvoiceLoader.InvoiceLoaderCallbacks, RateplanLoader.OffersCallbacks,
TransportRequestsAsyncTask.RepeatTripCallback{

    private AppCompatTextView proceedTV, bookingTimeDateTV, bookingTimeChangeTV, walletTV, walletBalTV, cbBalTV;
    private AppCompatEditText primaryNumberET;
    private AppCompatTextView pickupLocationTV, dropLocationTV, fareTV, estimatedDistanceTV;
    private AppCompatTextView promoCodeET,saveTextTV,fareTextTV,fareTermsTextTV,distanceTV;
    private AppCompatTextView receiverContactTV;
    private AppCompatButton addReceiverContactBtn,
            alternateNumberAddBtn, applyPromoBtn, walletAddBtn;
    protected GoogleMap googleMap;
    private ConstraintLayout bookNowCL,scheduleCL,walletDripCL, useCashbackCL,  offersCL, goodsSelectionCL;
    private Toolbar toolbar;
    private ImageView confirmScheduleIV,forwardArrowIV,offersIV,cancelIV;
    private AppCompatTextView titleTV,vehicleDetailsTV;
    private Spinner mGoodsSpinner;
    private LoadingDialog loadingDialog;
    /**
     * Working trip request. It is built from JSON in initUI and replaced whole when the wallet,
     * offer or receiver screens return. Every option chosen on this screen is copied into it
     * before it is sent.
     */
    private TransportRequestItem mTripReq;
    /**
     * Passed to and from the child screens. It holds the pickup and drop address objects used for
     * the map markers, the rate plan id, the payment method and a copy of the trip JSON.
     */
    private LocationWrapperObject locationWrapperObject;
    private LatLng mPickupLoc;
    private List<LatLng> mDropLocs;
    private LatLngBounds.Builder builder;
    private LatLngBounds mBounds;
    private PolylineOptions routeFromMap;
    protected View mMapView;
    private SupportMapFragment mapFragment;
    /**
     * paymentMode starts as CASH. The intent's wrapper, the saved state, the trip's own payment
     * method and the billing period can each overwrite it; non-daily billing forces CREDIT.
     */
    private String mTranReqStr, mTripCreationType, paymentMode="CASH";
    /**
     * Filled from the contact picker in onActivityResult.
     */
    private String receiverContactNumber = "", tripCost = "\u20b9----";
    private UserSessionManager mSession;
    private String mRateplanId;
    private FirebaseRemoteConfig mFBRemoteCfg;
    private AppCompatTextView goodsDescriptionText;
    private Offers mOffers;

    private final static String TAG = "BookingConfirm";
    private static final int REQUEST_LOCATION = 0;
    private static final int PERMISSIONS_REQUEST_READ_CONTACTS = 100;
    private static final int ITEMS_PER_PAGE = 5;

    /**
     * mTripCost* hold the raw estimate from the rate plan. mEstCost* hold the values after any
     * coupon discount. mWallet, mAllowedCB and mOutstanding come from their loaders. mPaymentMade
     * is the amount returned by the balance screen, and mConvFee is the convenience charge.
     */
    private double  mTripCostUpper, mTripCostLower,mEstCostUpper, mEstCostLower,mWallet,mOutstanding,mAllowedCB,mPaymentMade, mConvFee;
    /**
     * mEstDist is the trip's estimated distance rounded to a whole number. mCapacity is the
     * vehicle capacity, which picks the vehicle label and whether cash is allowed.
     */
    private float mEstDist, mCapacity;
    private Date mTripDate;
    private long mEstDurn;
    private String mDropAddress,mCoupon, mPickupAddress, mContact,mAltContact,mTripType,mTripTypeDesc;
    private boolean mNeedPod, isTripdateChanged, mCashColl, mIsValidCoupon,mIsMultiDrop;
    private Calendar mTripDatetimeCal;
    private AppCompatCheckBox useWalletCB, useCashbackCB, podCB;
    private RecyclerView paymentRV;
    private PaymentMethodAdapter adapter;
    private List<PaymentMethodObject> paymentMethodList;
    /**
     * Unassigned trips from the last hour, used to warn about a likely duplicate booking.
     */
    private List<ITransportItem> pendingTranReqs;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here. Views must exist before the listeners are set. extractData must set
        // locationWrapperObject before initUI, because parseTrip reads its multi-drop flag.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_new);
        mSession = new UserSessionManager(getApplicationContext(), null, 0);
        initViews();
        initToolbar();
        setOnClickListener();
        extractData();
        initMap();
        isTripdateChanged = false;
        mPaymentMade = 0.0;

        // When restoring, the trip JSON comes from the session string that onSaveInstanceState
        // wrote. The route, creation type, payment mode and wrapper come from the bundle and
        // replace what extractData read from the intent.
        if (savedInstanceState != null) {
            TELogger.log(Log.INFO, TAG,"Restoring");
            mTranReqStr=mSession.getTrackingTranReqJSONStr();
            // Clearing the stored string means the saved trip is read only once.
            mSession.setTrackingTranReqJSONStr("");
            routeFromMap = savedInstanceState.getParcelable("route");
            mTripCreationType= savedInstanceState.getString("trip_creation_type");
            paymentMode= savedInstanceState.getString("trip_payment_type");
            locationWrapperObject = (LocationWrapperObject)savedInstanceState.getSerializable("location_wrapper");
        }
        else if(getIntent()!=null){

            // On a fresh launch the trip JSON is also read from the session rather than from an
            // intent extra, then cleared the same way.
            mTranReqStr=mSession.getTrackingTranReqJSONStr();
            mSession.setTrackingTranReqJSONStr("");
        }

        SolsaVanApp teApp = ((SolsaVanApp) getApplication());
        // Cashback and wallet start at zero, so any balance computed before their loaders answer
        // counts neither.
        mAllowedCB = 0;
        mWallet = 0;
        initUI();

        // setUpPaymentMethods runs after initUI because parseTrip sets mCapacity, which drives the
        // cash filter, and may replace paymentMode with the trip's own method.
        if (teApp != null) {
            mFBRemoteCfg = teApp.getConfig();
            setUpPaymentMethods();
        }
        // These loaders run at the same time and their callbacks can arrive in any order. The
        // progress dialog opened by loadOutstandingSummary is closed in onInvoicesLoadCompleted.
        loadOutstandingSummary();
        loadWalletSummary();
        loadCashbackSummary();
        // The list is created before the request, so the duplicate check sees an empty list until
        // onTransportRequestsRetrievalCompleted replaces it.
        pendingTranReqs = new ArrayList<>();
        loadPendingTrips();
    }

    /**
     * Selects the list entry whose mode matches paymentMode, ignoring case, and shows the wallet
     * strip for any non-cash mode. It then clears every other entry and redraws. Example: with
     * [CASH, ONLINE] and mode ONLINE, index 1 is selected, the strip shows, and CASH is cleared.
     * If nothing matches, position stays 0, so entry 0 keeps whatever selection it had and the
     * rest are cleared.
     */
    private void enablePaymentMethod(){
        int position=0;
        for (int i = 0; i < paymentMethodList.size(); i++) {
            if(paymentMode.equalsIgnoreCase(paymentMethodList.get(i).getPaymentMethod())) {
                paymentMethodList.get(i).setSelected(true);
                if(paymentMode.equalsIgnoreCase("CASH")){
                    walletDripCL.setVisibility(View.INVISIBLE);
                }else{
                    walletDripCL.setVisibility(View.VISIBLE);
                }
                position =i;
            }
        }
        disableOthers(position);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Rebuilds the payment list on return, using the current remote config and the current
        // paymentMode.
        SolsaVanApp teApp = ((SolsaVanApp) getApplication());
        if (teApp != null) {
            mFBRemoteCfg = teApp.getConfig();
            setUpPaymentMethods();
        }

    }

    /**
     * Builds the payment options from a remote-config JSON array of objects, each with a "mode"
     * key. DAILY billing reads cust_paymentmodes_daily. Any other billing period reads
     * cust_paymentmodes_credit and forces paymentMode to CREDIT. If parsing fails, the error is
     * logged and the list keeps the entries added so far.
     */
    private void setUpPaymentMethods(){
        paymentMethodList = new ArrayList<>();
        String paymentModes = (mSession.getBillingPeriod().equals("DAILY"))?"cust_paymentmodes_daily":"cust_paymentmodes_credit";
        if(!mSession.getBillingPeriod().equals("DAILY")) {
            paymentMode= "CREDIT";
        }
        String paymentModesStr = mFBRemoteCfg.getString(paymentModes);

        try {
            JSONArray dataJsonArray = new JSONArray(paymentModesStr);
            for (int i = 0; i < dataJsonArray.length(); i++) {
                String mode = dataJsonArray.getJSONObject(i).getString ("mode");
                // bikes cannot be paid in cash
                if(mCapacity==0.02F && mode.equalsIgnoreCase("CASH")){
                    continue;
                }
                paymentMethodList.add(new PaymentMethodObject(mode, false));
            }

        } catch (JSONException e) {
            Log.e("setUpPaymentMethods",e.getMessage());
        }
        adapter = new PaymentMethodAdapter(paymentMethodList, this);
        paymentRV.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        paymentRV.setAdapter(adapter);
        // Only when paymentMode is null or empty does the first listed mode become the default.
        // Otherwise the existing mode is matched by enablePaymentMethod.
        if(paymentMethodList!=null && paymentMethodList.size()>0) {
            if(paymentMode == null || paymentMode.isEmpty()) {
                paymentMethodList.get(0).setSelected(true);
                paymentMode = paymentMethodList.get(0).getPaymentMethod();
            }
            enablePaymentMethod();
        }
        // A tap selects that mode and clears the others. For ONLINE the amount due is worked out
        // at once. Example: flat fare 300, no cashback, wallet 100, outstanding 50 gives
        // getBalance 200 plus 50, so 250 is due and the top-up prompt appears.
        adapter.setPaymentSelectionListener(new PaymentMethodAdapter.onItemSelectCallBack() {
            @Override
            public void onItemSelected(int pos) {
                paymentMethodList.get(pos).setSelected(true);
                paymentMode = paymentMethodList.get(pos).getPaymentMethod();
                disableOthers(pos);

                double due = getBalance() + mOutstanding;

                if(paymentMode.equalsIgnoreCase("ONLINE")) {
                    walletDripCL.setVisibility(View.VISIBLE);
                    if(due>0){
                        showAddWalletAlert("Insufficient Balance",getString(R.string.booking_wallet_insufficient,due));
                    }
                }
                else{
                    walletDripCL.setVisibility(View.INVISIBLE);
                }

            }
        });
    }

    /**
     * Stores the current trip JSON and payment mode in the wrapper so AddWalletActivity can hand
     * them back. onActivityResult with REQUEST_CODE_PAY_BALANCE rebuilds mTripReq from that copy.
     * againstAmount is sent as "payment_amount", and the value returned under that key becomes
     * mPaymentMade.
     */
    private void showWalletAddActivity(double againstAmount){
        try {
            JSONObject jsonStr = new JSONObject(mTripReq.getJSONStr());
            locationWrapperObject.setTripJSONStr(jsonStr.toString());
            locationWrapperObject.setPaymentMethod(paymentMode);
        }catch (JSONException e){
            Log.e("BookingConfirm", e.getMessage());
        }

        Intent intent = new Intent(ConfirmBookingNewActivity.this, AddWalletActivity.class);
        // The route is nested in its own bundle under the same keys that extractData and
        // onActivityResult read.
        if (routeFromMap != null) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("route_from_map", routeFromMap);
            intent.putExtra("route_from_map_bundle", bundle);
        }
        intent.putExtra("trip_creation_type", mTripCreationType);
        intent.putExtra("location_wrapper", locationWrapperObject);
        intent.putExtra("payment_amount", againstAmount);
        startActivityForResult(intent, TEKeys.REQUEST_CODE_PAY_BALANCE);
    }

    /**
     * Unselects every entry except pos. notifyDataSetChanged redraws all rows, so the adapter must
     * already be set.
     */
    private void disableOthers(int pos){

        for (int i = 0; i < paymentMethodList.size(); i++) {
            if (i != pos && paymentMethodList.get(i).isSelected()) {
                paymentMethodList.get(i).setSelected(false);
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Sets up the goods spinner, resets the fare state, then parses mTranReqStr. If the JSON
     * cannot be parsed, the error is logged and mTripReq stays null, so parseTrip and getEstimate
     * are skipped.
     */
    private void initUI() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.goodsdesc_array, R.layout.spinner_item_row);
        adapter.setDropDownViewResource(R.layout.spinner_item_row);
        mGoodsSpinner.setAdapter(adapter);
        // The analytics instance used by the booking event loggers is created here.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mTripCostUpper = mTripCostLower = mEstCostUpper = mEstCostLower = mConvFee =0;
        mIsValidCoupon = false;
        mNeedPod =false;
        try {
            JSONObject tripJSON = new JSONObject(mTranReqStr);
            mTripReq = new TransportRequestItem(tripJSON);
            // mDropLocs must exist before parseTrip clears and fills it.
            mDropLocs = new ArrayList<>();
            parseTrip();
            getEstimate();
        }catch (JSONException e){
            TELogger.log(Log.ERROR, TAG, e.getMessage());
        }
    }

    /**
     * Runs the checks in this order: a contact number is present, goods are described in the trip
     * or the spinner, capacity 0.02 is not paid in cash, and an ONLINE payment under prepay rules
     * has nothing due. Each failure shows a message and stops. Passing every check leads to the
     * duplicate-trip check.
     */
    private void validateBooking() {

        SolsaVanApp teApp = (SolsaVanApp) getApplication();
        User userProfile = teApp.getUser_2();
        if (primaryNumberET.getText().toString().isEmpty()) {
            CommonUtils.showSnackbar(this, "Cell number is required");
            return;
        }
        if((mTripReq.getGoodsDescription() == null||mTripReq.getGoodsDescription().isEmpty()) && mGoodsSpinner.getSelectedItem().toString().isEmpty()) {
            CommonUtils.showSnackbar(this, getString(R.string.register_selectgoods));
            return;
        }

        mFBRemoteCfg.getString("cust_classification_prepay");
        // The list of classifications that must prepay comes from the user's default city.
        List<String> classificationPrepayLst = ((SolsaVanApp) getApplication()).getUserDefaultCity().getClassificationPrepayLst();

        if(paymentMode.equalsIgnoreCase("CASH") && mCapacity==0.02F) {
            CommonUtils.showSnackbar(this, getString(R.string.booking_online_only));
            return;
        }
        // Prepay rules apply when there is no user profile, no classification, or a classification
        // in the city's prepay list.
        if(paymentMode.equalsIgnoreCase("ONLINE")&&(userProfile==null || userProfile.getClassification()==null ||classificationPrepayLst.contains(userProfile.getClassification()))) {
            double due = getBalance()+mOutstanding;
            if(due>0){
                showAddWalletAlert("Insufficient Balance",getString(R.string.booking_wallet_insufficient,due));
                return;
            }
        }

        checkForDupTripsAndShowConfirm();
    }

    /**
     * Returns the amount still owed on the estimate after cashback and wallet; zero or less means
     * it is covered. Flat fare (upper 0), lower 300, cashback 20, wallet 100: 300-20-100 = 180.
     * Range 400 to 500 with the same credits: 280 first, then 280 + round(50) - 20 - 100 = 210.
     */
    private double getBalance(){
        double due = mEstCostLower - mAllowedCB- mWallet;
        if (mEstCostUpper > 0) {
            due = due + Math.round((mEstCostUpper - mEstCostLower)/2)- mAllowedCB- mWallet;
        }
        return due;
    }

    /**
     * Confirm dialog showing the trip type, addresses, fare and payment mode. The fare appears as
     * a range when there is an upper bound, otherwise as a single value. Only Yes sends the
     * booking; No, the dismiss icon, back and an outside touch just close it.
     */
    private void showBookTripConfAlert(){

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        View view  = getLayoutInflater().inflate(R.layout.dialog_confirm_booking, null);
        ImageView dismissIV  = view.findViewById(R.id.dialogDismissIV);
        AppCompatTextView regularTripTV = view.findViewById(R.id.regularTripTV);
        AppCompatTextView pickupLocationTV  = view.findViewById(R.id.pickupLocationTV);
        AppCompatTextView dropLocationTV  = view.findViewById(R.id.dropLocationTV);
        AppCompatTextView paymethodTV  = view.findViewById(R.id.paymethodTV);
        AppCompatTextView estimateTV  = view.findViewById(R.id.estimateTV);
        AppCompatButton noBtn  = view.findViewById(R.id.noBtn);
        AppCompatButton yesBtn  = view.findViewById(R.id.yesBtn);

        dialogBuilder.setView(view);

        String capStr="\n"+mTripReq.getDisplayTripType()+" Trip?";

        regularTripTV.setText("Are you sure you want to book a "+capStr);
        pickupLocationTV.setText(mTripReq.pickupAddress());
        dropLocationTV.setText(mTripReq.dropAddress());
        if (mEstCostUpper > 0) {
            estimateTV.setText(getString(R.string.tv_conf_estimate,getString(R.string.estimated_fare),getString(R.string.est_cost_range_format, mEstCostLower, mEstCostUpper)));
        }else{
            estimateTV.setText(getString(R.string.tv_conf_estimate,getString(R.string.trip_fare),getString(R.string.est_cost_format, mEstCostLower)));
        }
        paymethodTV.setText(getString(R.string.tv_payment_method,paymentMode));


        final AlertDialog dialog = dialogBuilder.create();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        dismissIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });
        noBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });
        yesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
                sendBookingToServer();
            }
        });

    }
    /**
     * Copies the final choices into mTripReq and sends it. The progress dialog shown here is
     * closed by onTransportRequestsCreated or onRepeatTripCompleted.
     */
    private void sendBookingToServer() {

        try{
            // The edited number replaces the trip's contact only when it is non-empty and differs,
            // ignoring case, from the contact parsed from the trip.
            if(!primaryNumberET.getText().toString().isEmpty() && !mContact.equalsIgnoreCase(primaryNumberET.getText().toString())) {
            mTripReq.setCustomerContact(primaryNumberET.getText().toString());
        }

        // A schedule that is already in the past, for example after the dialog sat open, is moved
        // to the current time.
        if(mTripReq.scheduleDate().getTime()<(new Date()).getTime()){
            mTripReq.setScheduleDate(new Date());
            mTripDate = new Date();
        }
        // Every non-cash mode applies the wallet; cash never does.
        if(paymentMode.equalsIgnoreCase("CASH")){
            mTripReq.setWalletApply(false);
        }
        else{
            mTripReq.setWalletApply(true);
        }
        mTripReq.setCashbackApply(useCashbackCB.isChecked());

        // The spinner's goods choice is used only when the trip has no description of its own.
        if(mTripReq.getGoodsDescription() == null||mTripReq.getGoodsDescription().isEmpty()) {
            mTripReq.setGoodsDescription(mGoodsSpinner.getSelectedItem().toString());
        }
        mTripReq.setPaymentMethod(paymentMode);
        showProgress();

        // For repeat trips, repeatTrip is called with the existing trip id and the result arrives
        // in onRepeatTripCompleted. All other bookings go through createTrip and
        // onTransportRequestsCreated.
        if(mTripCreationType!=null && mTripCreationType.equals("repeat_trip")){

            TransportRequestsAsyncTask TransportRequestsTask = new TransportRequestsAsyncTask(getApplicationContext(), mSession, (TransportRequestsAsyncTask.RepeatTripCallback) this);
            if(mTripReq!=null && mTripReq.getJSONStr() !=null) {
                JSONObject jsonReq = new JSONObject(mTripReq.getJSONStr());
                TransportRequestsTask.repeatTrip(mTripReq.id(), jsonReq);
            }
        }
        else {
            TransportRequestsAsyncTask TransportRequestsTask = new TransportRequestsAsyncTask(getApplicationContext(), mSession, (TransportRequestsAsyncTask.TransportRequestsCallbacks) this);
            // The static cancelPendingCreateReq call runs before every createTrip issued here.
            TransportRequestsAsyncTask.cancelPendingCreateReq(getApplicationContext());
            TransportRequestsTask.createTrip(new JSONObject(mTripReq.getJSONStr()));
        }
    }catch (JSONException e){
        Log.e("BookingConfirm", e.getMessage());
    }
    }

    /**
     * Requests the first page of UNASSIGNED trips (five items) whose time falls between one hour
     * ago and now, in epoch milliseconds. With no network, a message is shown and the list stays
     * empty, so the duplicate check finds nothing.
     */
    private void loadPendingTrips() {
        if (CommonUtils.isNetworkAvailable()) {
            TransportRequestsAsyncTask TransportRequestsTask = new TransportRequestsAsyncTask((Context) this, mSession, (TransportRequestsAsyncTask.TransportRequestsCallbacks) this);
            Calendar nowCal = Calendar.getInstance();
            Calendar nowCal2 = Calendar.getInstance();
            nowCal2.add(Calendar.HOUR, -1);
            TransportRequestsTask.getAll("UNASSIGNED", 0, ITEMS_PER_PAGE, nowCal2.getTimeInMillis(), nowCal.getTimeInMillis());
        }else {
            CommonUtils.showSnackbar(this,getResources().getString(R.string.no_internet_connection));
        }
    }

    /**
     * The result arrives in onWalletGetCompleted.
     */
    private void loadWalletSummary(){
        CustomerPaymentsLoader customerPaymentLoader=new CustomerPaymentsLoader(getApplicationContext(), mSession);
        customerPaymentLoader.getExcessPaymentsSummary(this);
    }

    /**
     * The result arrives in onCashbacksSummaryLoadCompleted.
     */
    private void loadCashbackSummary(){
        CashbackLoader cashbacksLoader = new CashbackLoader(getApplicationContext(), mSession);
        cashbacksLoader.getCashbackSummary(this);
    }

    private void loadOutstandingSummary(){

        // This progress dialog pairs with the hideProgress call in onInvoicesLoadCompleted.
        showProgress();
        InvoiceLoader invoicesLoader = new InvoiceLoader(getApplicationContext(), mSession, this);
        invoicesLoader.getOutstandingSummary();

    }

    /**
     * Disabling the Book Now container stops its clicks from reaching validateBooking. It is used
     * when no rate plan can be found.
     */
    private void disableBooking(){
        bookNowCL.setEnabled(false);
    }

    /**
     * Copies trip fields into member fields and screen texts. It also runs from onMapReady, so the
     * drop list is cleared first to avoid duplicate points. It needs locationWrapperObject to be
     * set, because it reads the multi-drop flag from it.
     */
    private void parseTrip(){

        mDropLocs.clear();

        List<Position> dropLocs = mTripReq.getDropLocs();
        for(int i=0;i<dropLocs.size();i++){
            Position pos = dropLocs.get(i);
            mDropLocs.add(new LatLng(pos.getLatitude(), pos.getLongitude()));
        }
        mPickupLoc = new LatLng(mTripReq.pickupLatitude(),mTripReq.pickupLongitude());
        // Example: an estimated distance of 12.6 becomes 13.0.
        mEstDist =(float)Math.round(mTripReq.getEstimatedDist());
        mTripDate   =mTripReq.scheduleDate();
        mDropAddress = mTripReq.dropAddress();
        mPickupAddress = mTripReq.pickupAddress();
        mContact = mTripReq.getCustomerContact();
        mAltContact = mTripReq.getCustomerAltContact();
        mCapacity = mTripReq.getCapacity();
        mTripType = mTripReq.getTripType();
        mTripTypeDesc = mTripReq.getDisplayTripType();
        mCashColl =  mTripReq.isCashCollection();

        mEstDurn =  mTripReq.getEstimatedDurn();

        // A session goods description is used only when the trip's value is null, and it is also
        // written into the trip.
        String goodsDesc= mTripReq.getGoodsDescription();
        if(goodsDesc==null&&mSession.getGoodsDesc()!=null){
            goodsDesc=mSession.getGoodsDesc();
            mTripReq.setGoodsDescription(goodsDesc);
        }
        mIsMultiDrop= locationWrapperObject.isMultiDrop();


        distanceTV.setText(getString(R.string.estimated_distance_format, mEstDist));
        estimatedDistanceTV.setVisibility(View.GONE);
        estimatedDistanceTV.setText(getString(R.string.est_distance_format_with_km, mEstDist));
        // Formats the date as a 12-hour time with AM/PM, then the short month name and day, in the
        // device time zone.
        SimpleDateFormat sdfTripDate = new SimpleDateFormat("hh:mm a | MMM dd");
        sdfTripDate.setTimeZone(TimeZone.getDefault());
        bookingTimeDateTV.setText(sdfTripDate.format(mTripDate));

        pickupLocationTV.setText(mPickupAddress);
        dropLocationTV.setText(mDropAddress);

        // Once goods are described, the goods picker and its caption are hidden.
        if(goodsDesc!=null&&!goodsDesc.isEmpty()) {
            goodsSelectionCL.setVisibility(View.GONE);
            goodsDescriptionText.setVisibility(View.GONE);
        }
        primaryNumberET.setText(mContact);

        // The LITE trip type takes the 750 label first. Otherwise capacity decides: 1.0, 750 or
        // 0.75 gives the 750 label, 1000 or 1.5 the 1000 label, 0.02 the bike label and 0.5 the
        // three-wheeler label. Any other capacity leaves the label unchanged.
        if(mTripType.equals("LITE")){
            vehicleDetailsTV.setText(getString(R.string.veh_750_format,mTripType));
        }
        else if(mCapacity ==1.0F||mCapacity==750.0F||mCapacity==0.75) {
            vehicleDetailsTV.setText(getString(R.string.veh_750_format, mTripTypeDesc));
        }
        else if(mCapacity==1000.0F||mCapacity==1.5) {
            vehicleDetailsTV.setText(getString(R.string.veh_1000_format, mTripTypeDesc));
        }
        else if(mCapacity ==0.02F){
            vehicleDetailsTV.setText(getString(R.string.veh_bike_format, mTripTypeDesc));
        }
        else if(mCapacity ==0.5F){
            vehicleDetailsTV.setText(getString(R.string.veh_threewheeler_format, mTripTypeDesc));
        }


        // A payment method stored in the trip takes precedence over the one already chosen.
        if( mTripReq.getPaymentMethod()!=null){
            paymentMode=mTripReq.getPaymentMethod();
        }

    }

    /**
     * Requests a fare estimate for the trip's rate plan. If there is no user or no rate plan id,
     * booking is disabled with a message instead. The result arrives in onRateplanGetCompleted.
     */
    private void getEstimate() {

        RateplanLoader rateplanLoader = new RateplanLoader(getApplicationContext(), mSession, this);
        SolsaVanApp teApp = (SolsaVanApp) getApplication();
        if (teApp != null) {
            mFBRemoteCfg = teApp.getConfig();

            User userObj = teApp.getUser_2();
            if(userObj!=null) {
                mRateplanId = mTripReq.getRateplanId();
                if (mRateplanId!=null) {
                    // Each drop point becomes a GeoJSON Point with coordinates ordered longitude
                    // first, then latitude.
                    JSONArray dropLocs = new JSONArray();
                    try {
                        for (int i = 0; i < mDropLocs.size(); i++) {
                            LatLng pos = mDropLocs.get(i);
                            JSONObject dropPos = new JSONObject();
                            dropPos.put("type", "Point");
                            JSONArray coords = new JSONArray();
                            coords.put(0, pos.longitude);
                            coords.put(1, pos.latitude);
                            dropPos.put("coordinates", coords);
                            dropLocs.put(dropPos);
                        }
                    } catch (JSONException e) {
                        TELogger.log(Log.ERROR, TAG, e.getMessage());
                    }
                    List<Position> pickupLocs = mTripReq.getPickupLocs();
                    // Sends distance, duration, drop count, pickup address, the first pickup's
                    // coordinates, the drop points, the multi-drop flag and the trip date, which
                    // is why a schedule change asks for a new estimate. The trip must have at
                    // least one pickup location, since index 0 is read.
                    rateplanLoader.initGetEstimate(mRateplanId, mEstDist, mEstDurn,mDropLocs.size(),mPickupAddress, pickupLocs.get(0).getLatitude(),pickupLocs.get(0).getLongitude(), dropLocs, -1, -1.0F, mIsMultiDrop,mTripDate);
                } else {
                    CommonUtils.showSnackbar(this, getString(R.string.booking_rateplan_missing));
                    disableBooking();
                }
            }
            else {
                CommonUtils.showSnackbar(this, getString(R.string.booking_rateplan_missing));
                disableBooking();
            }
        }
    }

    private void initMap(){

        // Map loading is asynchronous, and drawing happens in onMapReady.
        mapFragment=(SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.confirmMap);
        mMapView = mapFragment.getView();
        mapFragment.getMapAsync(this);
    }

    /**
     * Reads the launch extras. The route sits in a nested bundle, and the wrapper's payment method
     * is used only when it is non-empty. Offers are taken from the intent when present; otherwise
     * they are requested using the wrapper's rate plan id.
     */
    private void extractData() {
        if (getIntent() != null) {
            Bundle bundle = getIntent().getParcelableExtra("route_from_map_bundle");
            if (bundle != null) {
                routeFromMap = bundle.getParcelable("route_from_map");
            }
            locationWrapperObject = (LocationWrapperObject) getIntent().getSerializableExtra("location_wrapper");
            if (locationWrapperObject != null&&locationWrapperObject.getPaymentMethod()!=null&&!locationWrapperObject.getPaymentMethod().isEmpty()) {
                paymentMode=   locationWrapperObject.getPaymentMethod();
            }
            mTripCreationType = getIntent().getStringExtra("trip_creation_type");
            if(getIntent().hasExtra("offers_wrapper")){
                mOffers=(Offers)getIntent().getSerializableExtra("offers_wrapper");
            }
            else if (locationWrapperObject != null&& locationWrapperObject.getRatePlanId()!=null) {
               getOffers(locationWrapperObject.getRatePlanId());
            }
        }
    }

    private void getOffers(String rateplanId){

        // Nothing is requested for a missing rate plan id or a destroyed activity. The result
        // arrives in onGetOffersCompleted.
        if (rateplanId==null ||this.isDestroyed()) {
            return;
        }
        RateplanLoader rateplanLoader = new RateplanLoader(getApplicationContext(), mSession, this);
        rateplanLoader.getOffers(rateplanId, this);

    }

    private void setOnClickListener(){
        // Every registered view is routed to onClick below.
        bookNowCL.setOnClickListener(this);
        scheduleCL.setOnClickListener(this);
        addReceiverContactBtn.setOnClickListener(this);
        walletAddBtn.setOnClickListener(this);
        podCB.setOnClickListener(this);
        cancelIV.setOnClickListener(this);
        offersIV.setOnClickListener(this);
        promoCodeET.setOnClickListener(this);
        offersCL.setOnClickListener(this);
        bookingTimeChangeTV.setOnClickListener(this);

    }
    /**
     * Book Now starts validation. The schedule row and change link open the date picker. The
     * offers row and promo field open the offers screen only while no valid coupon is applied;
     * once one is applied, the cancel icon removes it.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bookNowCL:
                validateBooking();
                break;
            case R.id.cancelIV:
                removeCoupon();
                break;
            case R.id.scheduleCL:
            case R.id.bookingTimeChangeTV:
                showDatePicker();
                break;
            case R.id.offersCL:
            case R.id.promoCodeET:
                if(!mIsValidCoupon){
                    showOffersActivity();
                }
                break;
            case R.id.podCB:
                onPODClick();
                break;
            case R.id.addReceiverContactBtn:
                    // The receiver screen gets the trip JSON, and its result is handled under
                    // request code 700 in onActivityResult.
                    startActivityForResult(new Intent(ConfirmBookingNewActivity.this, ReceiverAddressActivity.class).putExtra("receiver_contact_address",mTripReq.getJSONStr()), 700);
                break;
            case R.id.walletAddBtn:
                // The top-up screen is offered the current amount due, including outstanding
                // invoices.
                double due = getBalance()+mOutstanding;
                showWalletAddActivity(due);
                break;

        }
    }

    /**
     * Copies the checkbox state into both mNeedPod and the trip request.
     */
    private void onPODClick(){
            if (podCB.isChecked()) {
                mNeedPod=true;
                mTripReq.setPODRequired(true);
            }
            else{
                mNeedPod=false;
                mTripReq.setPODRequired(false);
            }
    }

    /**
     * From Android M on, the READ_CONTACTS permission is requested first and the method returns.
     * The picker is then opened from onRequestPermissionsResult once access is granted.
     */
    private void pickUpReceiverContact(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int hasPermission = checkSelfPermission(Manifest.permission.READ_CONTACTS);
            if (hasPermission != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, PERMISSIONS_REQUEST_READ_CONTACTS);
                return;
            }
        }
        startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), TEKeys.REQUEST_CODE_PICK_UP_RECEIVER_CONTACT);
    }

    //Callback after Marshmallow User Grant Permission Process
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only the contacts request is handled here. A grant opens the contact picker with the
        // same request code that pickUpReceiverContact uses.
        if (requestCode == PERMISSIONS_REQUEST_READ_CONTACTS) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent contactPickerIntent = new Intent(Intent.ACTION_PICK,
                        ContactsContract.Contacts.CONTENT_URI);
                startActivityForResult(contactPickerIntent, TEKeys.REQUEST_CODE_PICK_UP_RECEIVER_CONTACT);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles four returns: the picked contact, the balance or wallet screens, the offers
        // screen, and the receiver screen under code 700.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == TEKeys.REQUEST_CODE_PICK_UP_RECEIVER_CONTACT) {
            if (resultCode == Activity.RESULT_OK) {
                String phoneNo = "";
                Uri uri = data.getData();
                Cursor cursor = getContentResolver().query(uri, null, null, null, null);
                cursor.moveToFirst();
                // The picked contact row gives the has-number flag and the id; phone rows are then
                // looked up by that contact id.
                String hasNumber = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                String id = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
                if (hasNumber.equals("1")) {
                    Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);
                    // When a contact has several numbers, the loop keeps the last one.
                    while (phones.moveToNext()) {
                        //Strip out the following characters from the phone number: Space, dash, paranthesis
                        String s = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)).replaceAll("[-() ]", "");

                        phoneNo = s;
                    }
                    phones.close();
                    // A found number fills the receiver field and relabels the button REMOVE.
                    receiverContactNumber = phoneNo;
                    if (!receiverContactNumber.isEmpty()) {
                        receiverContactTV.setText(receiverContactNumber);
                        addReceiverContactBtn.setText("REMOVE");
                    }

                } else {
                    CommonUtils.showSnackbar(this, "This contact has no phone number");
                }
                cursor.close();
            }

        }else if(requestCode == TEKeys.REQUEST_CODE_PAY_BALANCE){
            if (data != null) {
                Bundle bundle = data.getParcelableExtra("route_from_map_bundle");
                routeFromMap = bundle.getParcelable("route_from_map");

                locationWrapperObject = (LocationWrapperObject) data.getSerializableExtra("location_wrapper");
                mRateplanId=locationWrapperObject.getRatePlanId();
                paymentMode = locationWrapperObject.getPaymentMethod();
                String tripJson= locationWrapperObject.getTripJSONStr();
                mTripCreationType = data.getStringExtra("trip_creation_type");
                if(tripJson!=null) {
                    try {
                        JSONObject json = new JSONObject(tripJson);
                        mTripReq = new TransportRequestItem(json);
                        if (mTripReq != null) {
                            mRateplanId = mTripReq.getRateplanId();
                        }
                    } catch (JSONException e){
                        TELogger.log(Log.ERROR, TAG, e.getMessage());
                    }
                }
                enablePaymentMethod();
                // mPaymentMade lets onWalletGetCompleted show the top-up amount if the server
                // still reports a zero balance.
                mPaymentMade = data.getDoubleExtra("payment_amount",0);
                // Outstanding and wallet are reloaded so the next amount-due check uses fresh
                // figures.
                loadOutstandingSummary();
                loadWalletSummary();
            }
        }else if(requestCode == TEKeys.REQUEST_CODE_SELECT_OFFER){
            if (data != null) {
                Bundle bundle = data.getParcelableExtra("route_from_map_bundle");
                if(bundle!=null) {
                    routeFromMap = bundle.getParcelable("route_from_map");
                }
                mTripCreationType = data.getStringExtra("trip_creation_type");
                locationWrapperObject = (LocationWrapperObject) data.getSerializableExtra("location_wrapper");
                mRateplanId=locationWrapperObject.getRatePlanId();
                paymentMode = locationWrapperObject.getPaymentMethod();
                String tripJson= locationWrapperObject.getTripJSONStr();
                if(tripJson!=null) {
                    try {
                        JSONObject json = new JSONObject(tripJson);
                        mTripReq = new TransportRequestItem(json);
                        if (mTripReq != null) {
                            mRateplanId = mTripReq.getRateplanId();
                        }
                    } catch (JSONException e){
                        Log.e("BookingConfirm", e.getMessage());
                    }
                }

                // The chosen offer's name goes into the promo field and is checked with the
                // server. The result arrives in onCouponValidationCompleted.
                if (data.hasExtra("selected_offer")) {
                    Offer offer = (Offer)data.getSerializableExtra("selected_offer");
                    promoCodeET.setText(offer.getOffername());
                    applyCoupon();
                }

            }
        }else if(requestCode == 700){
            if (data != null) {
                // The receiver screen returns the whole trip JSON. It replaces mTranReqStr,
                // mTripReq and the wrapper's copy, so later saves and child screens see the
                // receiver details.
                String tripJSONStr =  data.getStringExtra("receiver_contact_address");
                try {
                    mTranReqStr=tripJSONStr;
                    JSONObject json = new JSONObject(tripJSONStr);
                    mTripReq = new TransportRequestItem(json);
                    locationWrapperObject.setTripJSONStr(tripJSONStr);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * Only today and tomorrow can be chosen, and the picker opens at the current trip date.
     * Choosing a date opens the time picker, which does the past-time check.
     */
    private void showDatePicker() {
        Calendar nowCal = Calendar.getInstance();
        Calendar tripCal = Calendar.getInstance();
        tripCal.setTime(mTripDate);

        Calendar maxCal = Calendar.getInstance();
        maxCal.add(Calendar.DAY_OF_MONTH, 1);

        Calendar[] days = {nowCal,maxCal};

        DatePickerDialog dpd = DatePickerDialog.newInstance(mDateSetListener, tripCal.get(Calendar.YEAR), tripCal.get(Calendar.MONTH), tripCal.get(Calendar.DAY_OF_MONTH));
        dpd.setSelectableDays(days);
        dpd.show(getSupportFragmentManager(), "Trip Date");

    }

    private void showTimePicker() {
        Calendar tripCal = Calendar.getInstance();
        tripCal.setTime(mTripDate);
        TimePickerDialog tpd = TimePickerDialog.newInstance(mTimeSetListener, tripCal.get(Calendar.HOUR_OF_DAY), tripCal.get(Calendar.MINUTE),false);
        tpd.show(getSupportFragmentManager(), "Trip Time");
    }
    /**
     * Calendar.getInstance starts at the current time, and set(year, month, day) keeps that time
     * of day. The time listener then overwrites the hour and minute, while seconds and
     * milliseconds stay as they were at date selection.
     */
    DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth) {
            mTripDatetimeCal = Calendar.getInstance();
            mTripDatetimeCal.set(year, monthOfYear, dayOfMonth);
            showTimePicker();

        }
    };
    /**
     * Rejects times more than 300000 ms (five minutes) in the past. Example: choosing 10:00 at
     * 10:04 gives 240000 and is accepted; at 10:06 it gives 360000 and is rejected. An accepted
     * time updates the schedule and asks for a new estimate.
     */
    TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {
            mTripDatetimeCal.set(Calendar.HOUR_OF_DAY, hourOfDay);
            mTripDatetimeCal.set(Calendar.MINUTE, minute);
            long pastMillis = System.currentTimeMillis() - mTripDatetimeCal.getTimeInMillis();
            if (pastMillis > 300000L) {  //past time disallowed..
                CommonUtils.showSnackbar(ConfirmBookingNewActivity.this,getString(R.string.booking_bookpasttime));
            } else {
                mTripDate = mTripDatetimeCal.getTime();
                setSchedule();
                getEstimate();
            }
        }
    };

    /**
     * Writes the date into both the trip and the wrapper, so child screens receive the new
     * schedule.
     */
    private void setSchedule() {
        isTripdateChanged =true;
        mTripReq.setScheduleDate(mTripDate);
        locationWrapperObject.setSchedule(mTripDate);
        SimpleDateFormat sdfTripDate = new SimpleDateFormat("hh:mm a | MMM dd");
        sdfTripDate.setTimeZone(TimeZone.getDefault());
        bookingTimeDateTV.setText(sdfTripDate.format(mTripDate));
    }

    private void applyCoupon(){
        validateCoupon();
    }

    /**
     * Puts the current trip JSON and payment mode into the wrapper, since onActivityResult
     * rebuilds the trip from the wrapper the offers screen returns.
     */
    private void showOffersActivity(){
        locationWrapperObject.setTripJSONStr(mTripReq.getJSONStr());
        locationWrapperObject.setPaymentMethod(paymentMode);
        Intent intent = new Intent(ConfirmBookingNewActivity.this, OffersActivity.class);
            if (routeFromMap != null) {
                Bundle bundle = new Bundle();
                bundle.putParcelable("route_from_map", routeFromMap);
                intent.putExtra("route_from_map_bundle", bundle);
            }
            intent.putExtra("location_wrapper", locationWrapperObject);
            intent.putExtra("offers_wrapper", mOffers);
            startActivityForResult(intent, TEKeys.REQUEST_CODE_SELECT_OFFER);
    }

    /**
     * The code is uppercased before it is sent. Nothing is sent when the field is empty or no rate
     * plan is known.
     */
    private void validateCoupon(){

        if(promoCodeET.getText().toString().isEmpty()){
            return;
        }
        if(mRateplanId == null){
            return;
        }
        Log.i("BookingConfirm", "Validating coupon");
        RateplanLoader rateplanLoader = new RateplanLoader(getApplicationContext(), mSession, this);
        rateplanLoader.validateCoupon(mRateplanId, promoCodeET.getText().toString().toUpperCase(), this);
    }

    /**
     * Takes the coupon off the trip, resets the field text to "Offers", restores the undiscounted
     * fare, hides the savings text, and swaps the cancel icon back for the arrow.
     */
    private void removeCoupon(){

        removeCouponInTrip();
        promoCodeET.setText("Offers");
        mIsValidCoupon = false;
        mEstCostUpper = mTripCostUpper;
        mEstCostLower = mTripCostLower;
        setEstCost();
        saveTextTV.setVisibility(View.GONE);
        forwardArrowIV.setVisibility(View.VISIBLE);
        cancelIV.setVisibility(View.GONE);

    }

    private void removeCouponInTrip() {
        mTripReq.setCoupon(null);
    }

    /**
     * Writes the fare range into the trip, upper first, and adds the convenience charge only when
     * it is positive. The fare shows as "lower to upper" when an upper bound exists, otherwise as
     * a single value.
     */
    private void setEstCost(){
        mTripReq.setEstCostRange(mEstCostUpper, mEstCostLower);
        if(mConvFee>0){
            mTripReq.setConvenienceCharge(mConvFee);
        }
        if (mEstCostUpper > 0) {
            fareTV.setText(getString(R.string.est_cost_range_format, mEstCostLower, mEstCostUpper));
        } else {
            fareTV.setText(getString(R.string.est_cost_format, mEstCostLower));
        }

    }

    /**
     * The title goes in the custom title view, and the built-in action bar title is blanked.
     */
    private void initToolbar() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp);
        titleTV.setText(R.string.title_activity_confirm_booking);
    }

    void showProgress() {
        // The null checks keep these calls harmless if the dialog was never created.
        if (loadingDialog != null) {
            loadingDialog.show("Loading...");
        }
    }

    void hideProgress() {
        if (loadingDialog != null) {
            loadingDialog.cancel();
        }
    }

    /**
     * Finds every view used by this screen. It must run before setOnClickListener and any code
     * that writes to views.
     */
    private void initViews(){

        loadingDialog = new LoadingDialog(this);
        toolbar = (Toolbar) findViewById(R.id.otpToolBar);
        paymentRV =  (RecyclerView) findViewById(R.id.paymentRV);

//init views

        titleTV= (AppCompatTextView) findViewById(R.id.titleTV);
        proceedTV= (AppCompatTextView) findViewById(R.id.proceedTV);
        goodsDescriptionText =  (AppCompatTextView) findViewById(R.id.goodsDescriptionText);
        bookNowCL= (ConstraintLayout) findViewById(R.id.bookNowCL);
        scheduleCL = (ConstraintLayout) findViewById(R.id.scheduleCL);
        useCashbackCL=(ConstraintLayout) findViewById(R.id.cashbackCL);
        offersCL=(ConstraintLayout) findViewById(R.id.offersCL);
        walletDripCL=(ConstraintLayout) findViewById(R.id.walletDripCL);
        goodsSelectionCL=(ConstraintLayout) findViewById(R.id.goodsSelectionCL);

        // The wallet strip starts hidden. enablePaymentMethod and the payment selection listener
        // show it for non-cash modes.
        walletDripCL.setVisibility(View.INVISIBLE);
// init others
        distanceTV = (AppCompatTextView) findViewById(R.id.distanceTV);
        fareTV = (AppCompatTextView) findViewById(R.id.fareTV);
        bookingTimeDateTV = (AppCompatTextView) findViewById(R.id.bookingTimeDateTV);
        bookingTimeChangeTV = (AppCompatTextView) findViewById(R.id.bookingTimeChangeTV);
        walletTV = (AppCompatTextView) findViewById(R.id.walletTV);
        walletBalTV = (AppCompatTextView) findViewById(R.id.walletAmountTV);
        cbBalTV = (AppCompatTextView) findViewById(R.id.cbAmountTV);
        useCashbackCB = (AppCompatCheckBox) findViewById(R.id.cbagreeCB);
        podCB =  (AppCompatCheckBox) findViewById(R.id.podCB);
        vehicleDetailsTV = (AppCompatTextView) findViewById(R.id.vehicleDetailsTV);
        pickupLocationTV = (AppCompatTextView) findViewById(R.id.pickupLocationTV);
        dropLocationTV = (AppCompatTextView) findViewById(R.id.dropLocationTV);
        primaryNumberET = (AppCompatEditText)findViewById(R.id.primaryNumberET);
        promoCodeET = (AppCompatTextView)findViewById(R.id.promoCodeET);
        forwardArrowIV = (ImageView)findViewById(R.id.forwardArrowIV);
        cancelIV = (ImageView)findViewById(R.id.cancelIV);
        offersIV = (ImageView)findViewById(R.id.offersIV);
        mGoodsSpinner = (Spinner) findViewById(R.id.goodsDescriptionSpinner);
        addReceiverContactBtn = (AppCompatButton) findViewById(R.id.addReceiverContactBtn);
        estimatedDistanceTV = (AppCompatTextView)findViewById(R.id.estimatedDistanceTV);
        receiverContactTV= (AppCompatTextView)findViewById(R.id.receiverContactTV);

        saveTextTV = (AppCompatTextView)findViewById(R.id.saveText);
        fareTextTV = (AppCompatTextView)findViewById(R.id.fareText);
        fareTermsTextTV = (AppCompatTextView)findViewById(R.id.fareTermsText);
        walletAddBtn = (AppCompatButton)findViewById(R.id.walletAddBtn);
        proceedTV.setText(R.string.btn_book_now);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        // Without fine or coarse location permission, it asks for permission and returns without
        // drawing anything.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.INTERNET}, REQUEST_LOCATION);
            return;

        }
        googleMap.setMyLocationEnabled(false);
        googleMap.getUiSettings().setZoomControlsEnabled(true);
        float factor = getResources().getDisplayMetrics().density;
        // Bottom padding of 20 dp converted to pixels; at density 2.0 this is 40 px.
        this.googleMap.setPadding(0, 0, 0, (int) (20 * factor));
        MapsInitializer.initialize(this);
        // Everything is drawn only when the wrapper has a pickup address object: markers, route,
        // then camera bounds.
        if (locationWrapperObject.getPickUpAddressObject() != null) {

            BitmapDescriptor pickUpIcon = BitmapDescriptorFactory.fromResource(R.drawable.start_marker);
            googleMap.addMarker(new MarkerOptions().position(new LatLng(locationWrapperObject.getPickUpAddressObject().getLattitude(), locationWrapperObject.getPickUpAddressObject().getLongitude())).title("Pickup").draggable(true).icon(pickUpIcon));
            // The camera first centres on the pickup at zoom 13. It stays there if the later
            // bounds move fails.
            CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(locationWrapperObject.getPickUpAddressObject().getLattitude(), locationWrapperObject.getPickUpAddressObject().getLongitude())).zoom(13).bearing(0).tilt(45).build();
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            List<DropLocationAddressObject> dropObjectList = locationWrapperObject.getDropLocationAddressObjectList();
            for (int i = 0; i < dropObjectList.size(); i++) {
                DropLocationAddressObject object = dropObjectList.get(i);
                BitmapDescriptor dropLocationIcon = BitmapDescriptorFactory.fromResource(R.drawable.stop_marker);
                googleMap.addMarker(new MarkerOptions().position(new LatLng(object.getLattitude(), object.getLongitude())).title("Pickup").draggable(true).icon(dropLocationIcon));

            }
            if(routeFromMap!=null) {
                routeFromMap.color(ContextCompat.getColor(this, R.color.colorPrimary));

                googleMap.addPolyline(routeFromMap);
            }

            // Parsing and estimating again here sends a second estimate request after the one from
            // initUI.
            if(mTripReq!=null){

                parseTrip();
                getEstimate();
            }

            builder = new LatLngBounds.Builder();

            if (mDropLocs != null && mDropLocs.size() > 0) {
                for (LatLng pos : mDropLocs) {
                    builder.include(pos);
                }
            }

            // The pickup is added to the bounds only when its latitude is greater than zero.
            if (locationWrapperObject.getPickUpAddressObject() != null && locationWrapperObject.getPickUpAddressObject().getLattitude() > 0) {
                builder.include(new LatLng(locationWrapperObject.getPickUpAddressObject().getLattitude(), locationWrapperObject.getPickUpAddressObject().getLongitude()));
            }

            mBounds = builder.build();
            // newLatLngBounds with 50 px padding throws IllegalStateException if the map has no
            // size yet; the error is logged and the camera stays where it is.
            try {
                googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(mBounds, 50));
            } catch (IllegalStateException e) {
                TELogger.log("Camera couldnt be moved " + e.getMessage());
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        TELogger.log(Log.INFO, TAG,"onSaveInstanceState");
        // The trip JSON is saved to the session instead of the bundle. The restore branch in
        // onCreate reads it back and clears it.
        if(mTripReq!=null) {
            mSession.setTrackingTranReqJSONStr(mTripReq.getJSONStr());
        }
        state.putParcelable("route", routeFromMap);
        state.putSerializable("location_wrapper", locationWrapperObject);
        state.putString("trip_creation_type", mTripCreationType);
        state.putString("trip_payment_type", paymentMode);

        super.onSaveInstanceState(state);
    }

    /**
     * Reads "balance" from the first element. An empty value or the string "null" is ignored.
     */
    @Override
    public void onCashbacksSummaryLoadCompleted(boolean isError, JSONArray resultDataJsonArray) {
        if (this.isDestroyed()) {
            return;
        }
        try {
            if(resultDataJsonArray!=null&&resultDataJsonArray.length()>0 && !isError) {

                JSONObject countObj = resultDataJsonArray.getJSONObject(0);
                String balance ;
                if(countObj!=null && countObj.has("balance")){
                    balance = countObj.getString ("balance");
                    if(balance.isEmpty()||balance.equals("null")){
                        return;
                    }
                    double bal = Double.parseDouble(balance);
                    // A positive balance shows the cashback row, capped by remote config
                    // cust_max_cashback. Example: balance 150 with a cap of 100 gives mAllowedCB
                    // 100.
                    if(bal>0){
                        useCashbackCL.setVisibility(View.VISIBLE);

                        Double maxCB = mFBRemoteCfg.getDouble ("cust_max_cashback");

                        mAllowedCB=bal;
                        if(bal>maxCB){
                            mAllowedCB=maxCB;
                        }
                        cbBalTV.setText(getString(R.string.est_cost_format,mAllowedCB));

                    }
                    else{
                        // A zero or negative balance, or an empty result, hides the row and
                        // unchecks the box, so sendBookingToServer does not apply cashback.
                        useCashbackCB.setChecked(false);
                        useCashbackCL.setVisibility(View.GONE);
                    }
                }
            }
            else if(resultDataJsonArray!=null&&resultDataJsonArray.length()==0 && !isError){
                useCashbackCB.setChecked(false);
                useCashbackCL.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            Log.e("BookingConfirm", e.getMessage());
        }
    }

    /**
     * Reads "balance" from the first element. An error shows the no-internet message, and an empty
     * successful result changes nothing.
     */
    @Override
    public void onWalletGetCompleted(boolean isError, JSONArray resultDataJsonArray){
        if (this.isDestroyed()) {
            return;
        }
        try {
            if(resultDataJsonArray!=null&&resultDataJsonArray.length()>0 && !isError) {

                JSONObject countObj = resultDataJsonArray.getJSONObject(0);
                String balance ;
                mWallet=0;
                if(countObj!=null && countObj.has("balance")){
                    balance = countObj.getString ("balance");
                    if(balance.isEmpty()||balance.equals("null")){
                        return;
                    }
                    mWallet = Double.parseDouble(balance);

                    // Example: after a top-up of 250, if the server still reports 0, the wallet is
                    // shown as 250.
                    if(mWallet==0&&mPaymentMade>0){
                        mWallet=mPaymentMade;
                    }

                    if(mWallet>0){

                        // A positive wallet reapplies the payment selection, so the wallet strip
                        // matches the current mode.
                        enablePaymentMethod();
                        walletTV.setText(getString(R.string.est_cost_format,mWallet));
                        walletBalTV.setText(getString(R.string.est_cost_format,mWallet));
                    }
                    else{
                        walletTV.setText(getString(R.string.est_cost_format,0));
                        walletBalTV.setText(getString(R.string.est_cost_format,0));
                    }
                    Log.i("BookingConfirm","wallet="+mWallet);
                }
            }
            else if(isError){
                CommonUtils.showSnackbar(this,getString(R.string.no_internet_msg));
            }
        } catch (JSONException e) {
            Log.e("BookingConfirm", e.getMessage());
        }
    }

    /**
     * Reads the outstanding "balance". When "trips" is present and "blocked" is true, it shows the
     * unpaid-trips alert with the amount and trip count.
     */
    @Override
    public void onInvoicesLoadCompleted(boolean isError, JSONArray resultDataJsonArray){
        if (this.isDestroyed()) {
            return;
        }
        hideProgress();
        try {
            if(resultDataJsonArray!=null&&resultDataJsonArray.length()>0 && !isError) {

                JSONObject countObj = resultDataJsonArray.getJSONObject(0);

                mOutstanding=0;
                if(countObj!=null && countObj.has("balance")){
                    String outstanding = countObj.getString ("balance");

                    if(!outstanding.isEmpty()&&!outstanding.equals("null")) {
                        mOutstanding = Double.parseDouble(outstanding);
                    }
                    if(countObj!=null && countObj.has("trips")) {
                        // The trip count is parsed from a string value with Integer.parseInt.
                        int tripCount = Integer.parseInt(countObj.getString ("trips"));
                        if(countObj!=null&&countObj.has("blocked") && countObj.getBoolean("blocked")){
                            showUnpaidTripsAlert(getString(R.string.alert_title_unpaidtrips),getString(R.string.alert_unpaidtrips_limitexceed,mOutstanding,tripCount));
                        }
                    }
                }

            }
            else if(isError){
                CommonUtils.showSnackbar(this,getString(R.string.no_internet_msg));
            }
        } catch (JSONException e) {
            Log.e("BookingConfirm", e.getMessage());
        }
    }

    /**
     * A pending trip counts as a duplicate when its pickup address matches (trimmed, ignoring
     * case), it has the same number of drop addresses, and its first drop address matches the same
     * way. The first match shows a warning and ends the search. With no match, the confirm dialog
     * opens directly.
     */
    private void checkForDupTripsAndShowConfirm(){

        boolean isDup =false;
        if( pendingTranReqs!=null && pendingTranReqs.size()>0) {

            for (int i = 0; i < pendingTranReqs.size(); i++) {
                ITransportItem tranReq = pendingTranReqs.get(i);
                if (tranReq.pickupAddress().trim().equalsIgnoreCase(mTripReq.pickupAddress().trim())
                        && tranReq.dropAddressLst().size() == mTripReq.dropAddressLst().size() && ((Address) tranReq.dropAddressLst().get(0)).getAddr().trim().equalsIgnoreCase(((Address) mTripReq.dropAddressLst().get(0)).getAddr().trim())) {
                    showDupTripsAlert("Pending Trips", getString(R.string.pending_trips));
                    isDup=true;
                    break;
                }
            }
        }
        if(!isDup) {
            showBookTripConfAlert();
        }
    }

    /**
     * Reuses the unpaid-trips layout with new title and button texts. Proceed opens the booking
     * confirm dialog, and Cancel only closes the warning.
     */
    private void showDupTripsAlert(String title, String message){

        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = this.getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.dialog_unpaid_popup, null);
        final AppCompatTextView amountTV = (AppCompatTextView)dialogView.findViewById(R.id.outstandingAmountText);
        final AppCompatTextView titleTV = (AppCompatTextView)dialogView.findViewById(R.id.unpaidTitleTV);
        final AppCompatButton payBtn = (AppCompatButton)dialogView.findViewById(R.id.unpaidPayBtn);
        final AppCompatButton cancelBtn = (AppCompatButton)dialogView.findViewById(R.id.unpaidCancelBtn);
        payBtn.setText("Proceed");
        cancelBtn.setText("Cancel");
        titleTV.setText(title);
        amountTV.setText(message);

        dialogBuilder.setView(dialogView);
        final AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.setCancelable(true);
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();

        payBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBookTripConfAlert();
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.cancel();
            }
        });
    }

    /**
     * The pay button opens the payment screen with REQUEST_CODE_PAY_BALANCE, so its return is
     * handled like a wallet top-up and the trip is rebuilt from the wrapper.
     */
    private void showUnpaidTripsAlert(String title, String message){

        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = this.getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.dialog_unpaid_popup, null);
        final AppCompatTextView amountTV = (AppCompatTextView)dialogView.findViewById(R.id.outstandingAmountText);
        final AppCompatButton payBtn = (AppCompatButton)dialogView.findViewById(R.id.unpaidPayBtn);
        final AppCompatButton cancelBtn = (AppCompatButton)dialogView.findViewById(R.id.unpaidCancelBtn);
        amountTV.setText(message);
        dialogBuilder.setView(dialogView);
        final AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.setCancelable(true);
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();

        payBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                locationWrapperObject.setTripJSONStr(mTripReq.getJSONStr());
                locationWrapperObject.setPaymentMethod(paymentMode);
                Intent intent = new Intent(ConfirmBookingNewActivity.this, PaymentDisplayActivity.class);
                if (routeFromMap != null) {
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("route_from_map", routeFromMap);
                    intent.putExtra("route_from_map_bundle", bundle);
                }
                intent.putExtra("trip_creation_type", mTripCreationType);
                intent.putExtra("location_wrapper", locationWrapperObject);
                startActivityForResult(intent, TEKeys.REQUEST_CODE_PAY_BALANCE);

            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.cancel();
            }
        });
    }

    /**
     * The add-money button works out the amount due again when tapped, so it reflects any balances
     * that arrived after the alert opened.
     */
    private void showAddWalletAlert(String title, String message){

        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = this.getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.dialog_unpaid_popup, null);
        final AppCompatTextView amountTV = (AppCompatTextView)dialogView.findViewById(R.id.outstandingAmountText);
        final AppCompatTextView titleTV = (AppCompatTextView)dialogView.findViewById(R.id.unpaidTitleTV);
        final AppCompatButton payBtn = (AppCompatButton)dialogView.findViewById(R.id.unpaidPayBtn);
        final AppCompatButton cancelBtn = (AppCompatButton)dialogView.findViewById(R.id.unpaidCancelBtn);
        payBtn.setText(getString(R.string.add_money));
        amountTV.setText(message);
        titleTV.setText(title);
        dialogBuilder.setView(dialogView);
        final AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.setCancelable(true);
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();

        payBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                double due = getBalance()+mOutstanding;
                showWalletAddActivity(due);
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.cancel();
            }
        });
    }

    /**
     * Reads "upper", "lower" and "convcharge", each defaulting to 0. Example:
     * {"lower":400,"upper":500} shows an estimated range of 400 to 500; {"lower":300} has upper 0
     * and shows a single fare.
     */
    @Override
    public void onRateplanGetCompleted(JSONObject rateplanJson, String rateplanId) {
        if (this.isDestroyed()) {
            return;
        }
        if(rateplanJson!=null){
            mTripCostUpper=0;
            mTripCostLower=0;
            mConvFee=0;
            try {
                if(rateplanJson.has("upper")){
                    mTripCostUpper  = rateplanJson.getDouble("upper");
                }
                if(rateplanJson.has("lower")){
                    mTripCostLower  = rateplanJson.getDouble("lower");
                }
                if(rateplanJson.has("convcharge")){
                    mConvFee   = rateplanJson.getDouble("convcharge");
                }
                // With no upper bound, SINGLE and LITE trips use the trip-fare label and DAY trips
                // use estimated-fare labels with the day terms. Convenience-fee terms replace the
                // others only when the fee is positive and the remote flag
                // customer_show_convfeeterms is on.
                if(mTripCostUpper==0) {
                    if(mTripType!=null&&(mTripType.equalsIgnoreCase(TransportRequestItem.TransportType.SINGLE.name())||mTripType.equalsIgnoreCase(TransportRequestItem.TransportType.LITE.name()))) {
                        fareTextTV.setText(R.string.trip_fare);
                        fareTermsTextTV.setText(getString(R.string.fare_terms, getString(R.string.trip_fare)));
                        if (mConvFee>0&&mFBRemoteCfg!=null&&mFBRemoteCfg.getBoolean("customer_show_convfeeterms")) {
                            fareTermsTextTV.setText(getString(R.string.fare_terms_conv, getString(R.string.trip_fare)));
                        }
                    }
                    else if(mTripType!=null&&(mTripType.equalsIgnoreCase(TransportRequestItem.TransportType.DAY.name()))){
                        fareTextTV.setText(R.string.estimated_fare);
                        fareTermsTextTV.setText(getString(R.string.fare_terms_day));
                    }
                }
                else
                {
                    fareTextTV.setText(R.string.estimated_fare);
                    fareTermsTextTV.setText(getString(R.string.fare_terms,getString(R.string.estimated_fare)));
                    if (mConvFee>0&&mFBRemoteCfg!=null&&mFBRemoteCfg.getBoolean("customer_show_convfeeterms")) {
                        fareTermsTextTV.setText(getString(R.string.fare_terms_conv, getString(R.string.estimated_fare)));
                    }
                }

            } catch (JSONException e) {
                Log.e("BookingConfirm", e.getMessage());
            }

            // The displayed fare is replaced with the undiscounted values only when the lower cost
            // is positive; otherwise the previous figures stay.
            if(mTripCostLower>0) {
                mEstCostUpper = mTripCostUpper;
                mEstCostLower = mTripCostLower;
                setEstCost();
            }
            // Offers are auto-applied only here, and only when remote config
            // customer_autoapplyoffer is on. Offers that arrive after this callback are used at
            // the next estimate or on the offers screen.
            if(mOffers!=null) {
                Offer bestOffer = mOffers.getBestOffer();
                if(bestOffer!=null&&mFBRemoteCfg!=null&&mFBRemoteCfg.getBoolean("customer_autoapplyoffer")) {
                    promoCodeET.setText(bestOffer.getOffername());
                    applyCoupon();
                }
                else{
                    Log.e("BookingConfirm", "No offers found!");
                }
            }
        }
    }

    @Override
    public void onTransportRequestsRetrievalCompleted(String requestType, JSONArray tranReqsJsonArray) {
        if (this.isDestroyed()) {
            return;
        }
        // A null result leaves the earlier list in place.
        if (tranReqsJsonArray != null) {
            TransportRequests tranReqs = new TransportRequests(tranReqsJsonArray);
            pendingTranReqs = tranReqs.getTransReqItemLst(TransportRequests.TransportRequestType.UNASSIGNED_TRANS_REQUESTS);
        }
    }

    @Override
    public void onTransportRequestsCreated(String requestType, JSONObject tranReqJson) {
        if (this.isDestroyed()) {
            return;
        }
        // On success it shows a message, logs the analytics event and opens the trip search screen
        // with the response JSON. This activity is not finished here.
        hideProgress();
        if (tranReqJson != null) {
            CommonUtils.showSnackbar(this, getString(R.string.booking_success));
            logNewTripFBEvent();
            startActivity(new Intent(ConfirmBookingNewActivity.this, TripSearchNewActivity.class).putExtra("trip_booking_response_json", tranReqJson.toString()));

        } else {
            CommonUtils.showSnackbar(this, getString(R.string.booking_failed));
        }
    }

    /**
     * Set in initUI. Both booking event loggers depend on it.
     */
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * For a range, the value logged is the rounded half of the spread: 400 to 500 logs 50. For a
     * flat fare, it logs the lower cost. The currency is INR.
     */
    private void logNewTripFBEvent(){

        mSession.getUserDetails();
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "TRIP");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "TRIP");
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "text");
        if (mEstCostUpper > 0) {
            double estval = Math.round((mEstCostUpper - mEstCostLower)/2);
            bundle.putDouble(FirebaseAnalytics.Param.PRICE,estval);
            bundle.putDouble(FirebaseAnalytics.Param.VALUE, estval);
        }else{
            bundle.putDouble(FirebaseAnalytics.Param.PRICE,mEstCostLower);
            bundle.putDouble(FirebaseAnalytics.Param.VALUE, mEstCostLower);
        }
        bundle.putString(FirebaseAnalytics.Param.CURRENCY, "INR");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.ECOMMERCE_PURCHASE, bundle);
    }

    /**
     * Logs the same values as a new booking, but under the REPEAT and TRIP_REPEAT item ids.
     */
    private void logRepeatTripFBEvent(){

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "REPEAT");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "TRIP_REPEAT");
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "text");
        if (mEstCostUpper > 0) {
            double estval = Math.round((mEstCostUpper - mEstCostLower)/2);
            bundle.putDouble(FirebaseAnalytics.Param.PRICE,estval);
            bundle.putDouble(FirebaseAnalytics.Param.VALUE, estval);
        }else{
            bundle.putDouble(FirebaseAnalytics.Param.PRICE,mEstCostLower);
            bundle.putDouble(FirebaseAnalytics.Param.VALUE, mEstCostLower);
        }
        bundle.putString(FirebaseAnalytics.Param.CURRENCY, "INR");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.ECOMMERCE_PURCHASE, bundle);
    }

    /**
     * Swaps the forward arrow for the cancel icon, so a tap on the coupon row now removes it.
     */
    private void setCouponInTrip(){
        mTripReq.setCoupon(mCoupon);
        cancelIV.setVisibility(View.VISIBLE);
        forwardArrowIV.setVisibility(View.GONE);
    }

    private void setDiscInTrip(double discount){
        mTripReq.setEstDisc(discount);
    }

    /**
     * A positive discount is subtracted from the raw costs, with a floor of 0. Example: lower 400,
     * upper 500 and discount 450 give upper 50 and lower 0. A zero or negative discount with a
     * non-empty field restores the raw fare and removes the coupon. A missing "discount" key
     * changes nothing.
     */
    @Override
    public void onCouponValidationCompleted(JSONObject couponJson) {
        if (this.isDestroyed()) {
            return;
        }
        try {
            if (couponJson != null&&couponJson.has("discount")) {
                double disc = couponJson.getDouble("discount");
                if (disc > 0) {
                    mCoupon=promoCodeET.getText().toString().toUpperCase();
                    setCouponInTrip();
                    setDiscInTrip(disc);
                    mIsValidCoupon = true;
                    mEstCostUpper = (mTripCostUpper - disc > 0) ? mTripCostUpper - disc : 0;
                    mEstCostLower = (mTripCostLower - disc > 0) ? mTripCostLower - disc : 0;
                    setEstCost();
                    saveTextTV.setVisibility(View.VISIBLE);
                    saveTextTV.setText(getString(R.string.discount_text,disc));
                    CommonUtils.showSnackbar(this, getString(R.string.msg_coupon_success));
                }
                else if (!promoCodeET.getText().toString().isEmpty()) {
                    mIsValidCoupon = false;
                    mEstCostUpper = mTripCostUpper;
                    mEstCostLower = mTripCostLower;
                    setEstCost();
                    setDiscInTrip(0);
                    removeCoupon();
                    CommonUtils.showSnackbar(this, getString(R.string.msg_coupon_fail));
                }
            }
        } catch (JSONException e) {
            Log.e("BookingConfirm",e.getMessage());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();


    }

    @Override
    public void onGetOffersCompleted(JSONArray offersJsonArray, String rateplanId) {
        if (this.isDestroyed()) {
            return;
        }
        // Stored for the auto-apply step in onRateplanGetCompleted and for the offers screen.
        if (offersJsonArray != null) {
            mOffers= new Offers(offersJsonArray);

        }
    }

    @Override
    public void onRepeatTripCompleted(String requestType, JSONObject tranReqJson) {
        if (this.isDestroyed()) {
            return;
        }
        // Works like onTransportRequestsCreated, but logs the repeat-trip event instead.
        hideProgress();
        if (tranReqJson != null) {
            CommonUtils.showSnackbar(this, getString(R.string.booking_success));
            logRepeatTripFBEvent();
            startActivity(new Intent(ConfirmBookingNewActivity.this, TripSearchNewActivity.class).putExtra("trip_booking_response_json", tranReqJson.toString()));
        } else {
            CommonUtils.showSnackbar(this, getString(R.string.booking_failed));
        }
    }
}
