/*
 * Repeats an earlier trip. The screen reads that trip from the launching intent as JSON, lets the
 * user pick a new schedule and a payment mode, and returns both to the caller as the activity
 * result. onCreate builds the payment list from a remote config entry chosen by the session's
 * billing period and sets the schedule to now. It then parses the intent, so the trip's own
 * alternate contact and payment mode can replace those defaults. The fields mTripDate and
 * paymentMethod are written by the pickers and the list callback, and sendResult reads them when
 * the user books or leaves.
 */
package net.solsavan.customer.booking;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.solsavan.models.Offers;
import com.solsavan.models.TransportRequestItem;
import com.solsavan.tedataservices.AsyncTasks.RateplanLoader;
import com.solsavan.teutilslib.UserSessionManager;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import net.solsavan.customer.R;
import net.solsavan.customer.SolsaVanApp;
import net.solsavan.customer.offers.OffersActivity;
import net.solsavan.customer.uiutils.TEKeys;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The three RateplanLoader callback interfaces let this activity receive rate plan, offer and
 * coupon results from loaders it starts with itself as the listener.
 */
public class RepeatTripNewActivity extends AppCompatActivity implements View.OnClickListener, RateplanLoader.RateplanCallbacks, RateplanLoader.OffersCallbacks, RateplanLoader.CouponCallbacks {


    private Toolbar toolbar;
    private AppCompatTextView titleTV;
    private RecyclerView paymentRV;
    private PaymentMethodAdapter adapter;
    private List<PaymentMethodObject> paymentMethodList;
    private ConstraintLayout bookTripCL;
    private FirebaseAnalytics mFirebaseAnalytics;
    private UserSessionManager mSession;
    private FirebaseRemoteConfig mFBRemoteCfg;
    private AppCompatTextView dateSelectionTV;
    private ConstraintLayout dateSelectionCL;
    /**
     * This is the schedule returned to the caller. It starts at the moment of creation and changes
     * only when the time picker accepts a time.
     */
    private Date mTripDate;
    /**
     * onDateSet builds this calendar and onTimeSet completes it, so the time listener relies on
     * the date listener having run first.
     */
    private Calendar mTripDatetimeCal;
    private AppCompatTextView proceedTV;
    /**
     * It stays empty until setUpPaymentMethods takes the first configured mode, and after that it
     * follows the selected list entry.
     */
    private String paymentMethod = "";
    /**
     * It stays null when the intent has no extras or the trip JSON fails to parse.
     */
    private TransportRequestItem mTrip;
    private AppCompatEditText alternateNumberET;
    private ConstraintLayout offersCL;
    private AppCompatTextView promoCodeTV;
    private ImageView forwardArrowIV;
    private ImageView cancelIV;
    /**
     * It is null until onGetOffersCompleted receives a non-null result, and it is passed as-is to
     * the offers screen.
     */
    private Offers mOffers;
    private ImageView offersIV;
    private AppCompatTextView saveTextTV;

    public static final String TAG = "RepeatTrip";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_repeat_trip_new);

        initViews();
        initToolbar();

        // The session must exist before setUpPaymentMethods, which reads the billing period from
        // it.
        mSession = new UserSessionManager(getApplicationContext(), null, 0);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        SolsaVanApp app = (SolsaVanApp) getApplication();
        if (app != null) {
            mFBRemoteCfg = app.getConfig();
            setUpPaymentMethods();
        }

        // The schedule defaults to the current moment, shown as day, short month name and 24-hour
        // time in the device's zone.
        mTripDate = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM HH:mm");
        sdf.setTimeZone(TimeZone.getDefault());
        dateSelectionTV.setText(sdf.format(mTripDate));

        setOnClickListener();
        // This must run after setUpPaymentMethods, because enablePaymentMethod walks
        // paymentMethodList and refreshes its adapter.
        extractIntent();
    }

    private void extractIntent() {
        if (getIntent().getExtras() != null) {
            // The trip arrives as a JSON string under this key and is parsed into a
            // TransportRequestItem.
            String tripStr = getIntent().getExtras().getString("repeat_trip_wrapper");
            if (tripStr != null && !tripStr.isEmpty()) {
                try {
                    JSONObject obj = new JSONObject(tripStr);
                    mTrip = new TransportRequestItem(obj);
                    initUI();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void initUI() {
        if (mTrip != null) {
            if (mTrip.getCustomerAltContact() != null && !mTrip.getCustomerAltContact().isEmpty()) {
                // set the edit text field value same as the trip object
                alternateNumberET.setText(mTrip.getCustomerAltContact());
                // Places the cursor after the copied number so further typing appends to it.
                alternateNumberET.setSelection(mTrip.getCustomerAltContact().length());
            }

            // The trip's saved mode replaces the default only when it is non-empty.
            if (mTrip.getPaymentMethod() != null && !mTrip.getPaymentMethod().isEmpty()) {
                paymentMethod = mTrip.getPaymentMethod();
                enablePaymentMethod();
            }
        }
    }

    /**
     * Marks the entry whose mode equals paymentMethod as selected, then clears the flag on every
     * other entry.
     */
    private void enablePaymentMethod() {
        // If the trip's method is not in the list, selectedPos stays 0, so the default first entry
        // stays selected and its mode is used. If it matches more than one entry, the last match wins.
        int selectedPos = 0;
        boolean found = false;
        for (int i = 0; i < paymentMethodList.size(); i++) {
            // The comparison ignores case, so a trip saved with "cash" matches a configured
            // "CASH".
            if (paymentMethod.equalsIgnoreCase(paymentMethodList.get(i).getPaymentMethod())) {
                paymentMethodList.get(i).setSelected(true);
                selectedPos = i;
                found = true;
            }
        }
        if (!found && !paymentMethodList.isEmpty()) {
            paymentMethod = paymentMethodList.get(0).getPaymentMethod();
        }

        // When nothing matched, entry 0 was already flagged by setUpPaymentMethods, so keeping
        // position 0 leaves exactly that entry selected.
        disableOthers(selectedPos);
    }

    private void setOnClickListener() {
        dateSelectionCL.setOnClickListener(this);
        bookTripCL.setOnClickListener(this);
        offersCL.setOnClickListener(this);
    }

    DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
            // Calendar.set(year, month, day) keeps the current hour, minute, seconds and
            // milliseconds until onTimeSet replaces hour and minute. monthOfYear is zero-based, as
            // Calendar expects.
            mTripDatetimeCal = Calendar.getInstance();
            mTripDatetimeCal.set(year, monthOfYear, dayOfMonth);
            showTimePicker();
        }
    };

    /**
     * The picker opens on the day of the current schedule, and only today and tomorrow can be
     * chosen.
     */
    private void showDatePicker() {
        Calendar current = Calendar.getInstance();
        Calendar scheduleCal = Calendar.getInstance();
        scheduleCal.setTime(mTripDate);

        Calendar[] days = new Calendar[]{
                current,
                Calendar.getInstance()
        };

        // days[1] starts as now and becomes the same time tomorrow.
        days[1].add(Calendar.DAY_OF_MONTH, 1);

        DatePickerDialog mDatePicker = DatePickerDialog.newInstance(mDateSetListener, scheduleCal.get(Calendar.YEAR), scheduleCal.get(Calendar.MONTH), scheduleCal.get(Calendar.DAY_OF_MONTH));
        mDatePicker.setSelectableDays(days);
        mDatePicker.show(getSupportFragmentManager(), "Trip Date");
    }

    TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {

            mTripDatetimeCal.set(Calendar.HOUR_OF_DAY, hourOfDay);
            mTripDatetimeCal.set(Calendar.MINUTE, minute);

            // A time more than 300000 ms in the past is rejected and mTripDate keeps its old
            // value. For example, at 10:07 a pick of 10:00 is 7 minutes old and shows the toast,
            // while 10:03 is 4 minutes old and is accepted. Future times give a negative
            // difference and always pass.
            if (System.currentTimeMillis() - mTripDatetimeCal.getTimeInMillis() > (5 * 60 * 1000)) {
                Toast.makeText(getApplicationContext(), getString(R.string.booking_bookpasttime), Toast.LENGTH_LONG).show();
            } else {
                // allow trip only if trip date is not older than 5 minutes
                mTripDate = mTripDatetimeCal.getTime();

                SimpleDateFormat sdf = new SimpleDateFormat("dd MMM HH:mm");
                sdf.setTimeZone(TimeZone.getDefault());
                dateSelectionTV.setText(sdf.format(mTripDate));
            }
        }
    };


    private void showTimePicker() {
        Calendar scheduleCal = Calendar.getInstance();
        scheduleCal.setTime(mTripDate);

        // The picker starts at the hour and minute of the current schedule, and false turns off
        // the library's 24-hour mode.
        TimePickerDialog mTimePicker = TimePickerDialog.newInstance(mTimeSetListener, scheduleCal.get(Calendar.HOUR_OF_DAY), scheduleCal.get(Calendar.MINUTE), false);
        mTimePicker.show(getSupportFragmentManager(), "Trip Time");
    }

    /**
     * Fills paymentMethodList from remote config, selects the first entry, and binds a horizontal
     * list whose taps update paymentMethod.
     */
    private void setUpPaymentMethods() {

        paymentMethodList = new ArrayList<>();
        String cfgKey;
        // Any billing period other than "DAILY" uses the credit list.
        if (!mSession.getBillingPeriod().equals("DAILY"))
            cfgKey = "cust_paymentmodes_credit";
        else
            cfgKey = "cust_paymentmodes_daily";

        final String cfgValue = mFBRemoteCfg.getString(cfgKey);

        try {
            // The value must be a JSON array of objects, each with a "mode" string, for example
            // [{"mode":"CASH"}].
            JSONArray jsonArray = new JSONArray(cfgValue);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.getJSONObject(i);
                String mode = obj.getString("mode");
                paymentMethodList.add(new PaymentMethodObject(mode, false));
            }
        } catch (JSONException e) {
            Log.e("Repeat trip", e.getMessage());
        }

        if (paymentMethodList != null && paymentMethodList.size() > 0) {
            paymentMethodList.get(0).setSelected(true);
            paymentMethod = paymentMethodList.get(0).getPaymentMethod();
        }
        adapter = new PaymentMethodAdapter(paymentMethodList, RepeatTripNewActivity.this);
        paymentRV.setLayoutManager(new LinearLayoutManager(RepeatTripNewActivity.this, RecyclerView.HORIZONTAL, false));
        paymentRV.setAdapter(adapter);

        adapter.setPaymentSelectionListener(new PaymentMethodAdapter.onItemSelectCallBack() {
            @Override
            public void onItemSelected(int position) {
                // The tapped entry is flagged first, because disableOthers only clears the other
                // entries.
                paymentMethodList.get(position).setSelected(true);
                paymentMethod = paymentMethodList.get(position).getPaymentMethod();
                disableOthers(position);
            }
        });
    }

    /**
     * Clears the selection flag on every entry except position and redraws the whole list. It
     * never sets the flag at position itself.
     */
    private void disableOthers(int position) {
        for (int i = 0; i < paymentMethodList.size(); i++) {
            if (i != position) {
                if (paymentMethodList.get(i).isSelected()) {
                    paymentMethodList.get(i).setSelected(false);
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    private void initToolbar() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The action bar title is blanked because the title is shown in titleTV instead.
        getSupportActionBar().setTitle("");
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp);
        titleTV.setText(R.string.tv_repeat_trip);
    }

    private void initViews() {

        toolbar = findViewById(R.id.otpToolBar);
        titleTV = findViewById(R.id.titleTV);
        paymentRV = findViewById(R.id.paymentRV);
        bookTripCL = findViewById(R.id.bookTripCL);
        dateSelectionTV = findViewById(R.id.dateSelectionTV);
        dateSelectionCL = findViewById(R.id.dateSelectionCL);
        proceedTV = findViewById(R.id.proceedTV);
        alternateNumberET = findViewById(R.id.alternateNumberET);
        proceedTV.setText(R.string.book_trip);

        offersCL = findViewById(R.id.offersCL);
        promoCodeTV = findViewById(R.id.promoCodeET);
        forwardArrowIV = findViewById(R.id.forwardArrowIV);
        cancelIV = findViewById(R.id.cancelIV);
        offersIV = findViewById(R.id.offersIV);
        saveTextTV = findViewById(R.id.saveText);

    }

    private void logFBEvent() {

        // A fresh session object is used here to read the stored user details for the event name.
        UserSessionManager session = new UserSessionManager(getApplicationContext(), null, 0);
        HashMap<String, String> userDetails = session.getUserDetails();

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "REPEAT");
        // The item name combines the user's display name with a fixed suffix.
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, userDetails.get("displayName") + "_TRIP_REPEAT");
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "text");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.ECOMMERCE_PURCHASE, bundle);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow ends the screen with RESULT_CANCELED, the same as sendResult(false).
        if (item.getItemId() == android.R.id.home) {
            sendResult(false);
            return true;
        }
        return super.onOptionsItemSelected(item);

    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.dateSelectionCL) {
            showDatePicker();
        } else if (id == R.id.bookTripCL) {
            sendResult(true);
        } else if (id == R.id.offersCL) {
            // launch offers activity to show offers to the users
            showOffersActivity();
        }
    }

    /**
     * Swaps the forward arrow for the cancel icon to show that a coupon is applied.
     */
    private void setCouponInTrip() {
        cancelIV.setVisibility(View.VISIBLE);
        forwardArrowIV.setVisibility(View.GONE);
    }


    private void setDiscInTrip(double _disc) {
        mTrip.setEstDisc(_disc);
    }

    /**
     * Returns without loading when there is no rate plan id or the activity is already destroyed.
     * The result comes back to onGetOffersCompleted.
     */
    private void getOffers(String rateplanId) {
        if (rateplanId == null || isDestroyed()) {
            return;
        }
        new RateplanLoader(this, mSession, this).getOffers(rateplanId, this);
    }


    private void validateCoupon() {
        // Validation needs both a non-empty code and the trip's rate plan. The code is sent in
        // upper case, so "save10" is sent as "SAVE10".
        if (promoCodeTV.getText().toString().isEmpty()) return;

        if (mTrip.getRateplanId() == null) return;

        Log.i(TAG, "Validating coupon");
        new RateplanLoader(getApplicationContext(), mSession, this).validateCoupon(mTrip.getRateplanId(), promoCodeTV.getText().toString().toUpperCase(), this);
    }

    private void removeCouponInTrip() {
        mTrip.setCoupon(null);
    }


    /**
     * The offers screen gets an empty bundle and the current mOffers, which may be null. Its
     * result comes back under REQUEST_CODE_SELECT_OFFER.
     */
    private void showOffersActivity() {
        Bundle b = new Bundle();
        Intent offersIntent = new Intent(this, OffersActivity.class);
        offersIntent.putExtra("route_from_map_bundle", b);
        offersIntent.putExtra("offers_wrapper", mOffers);
        startActivityForResult(offersIntent, TEKeys.REQUEST_CODE_SELECT_OFFER);
    }


    /**
     * On success the caller receives the schedule as epoch milliseconds under "schedule" and the
     * mode under "paymt", and an analytics event is logged first. The activity finishes in both
     * cases, and a cancel carries an empty intent.
     */
    private void sendResult(boolean success) {
        Intent result = new Intent();

        if (success) {
            result.putExtra("schedule", mTripDate.getTime());
            result.putExtra("paymt", paymentMethod);
            logFBEvent();
            setResult(Activity.RESULT_OK, result);
        } else {
            setResult(Activity.RESULT_CANCELED, result);
        }
        finish();
    }

    @Override
    public void onRateplanGetCompleted(JSONObject rateplanObj, String rpErr) {
    }

    @Override
    public void onGetOffersCompleted(JSONArray result, String offersErr) {
        // Results that arrive after the activity is destroyed are dropped.
        if (isDestroyed()) return;

        // A null result keeps the previous mOffers, and a non-null result replaces it with the
        // parsed offers.
        if (result != null) {
            Offers offers = new Offers(result);
            offers.getBestOffer();
            if (mFBRemoteCfg != null) {
                mFBRemoteCfg.getBoolean("customer_autoapplyoffer");
            }
            mOffers = offers;
        }
    }

    @Override
    public void onCouponValidationCompleted(JSONObject result) {
    }

}
