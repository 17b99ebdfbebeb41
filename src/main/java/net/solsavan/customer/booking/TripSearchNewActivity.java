/*
 * Shows a just-booked trip while a vehicle is being assigned, and lets the user cancel it. The
 * booking JSON from the launching intent fills the trip id, scheduled time, pickup and final drop
 * address, and for an unassigned trip a chronometer runs against a wait time from remote config.
 * onCreate binds the views before extractIntent runs, because initUI writes into them. A local
 * broadcast receiver, live only between onResume and onPause, sends the user back to TestActivity
 * on server trip notifications. Cancelling goes from a dialog to TransportRequestsAsyncTask, whose
 * delete callback either offers a retry or returns to TestActivity.
 */
package net.solsavan.customer.booking;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.solsavan.models.Address;
import com.solsavan.models.TransportRequestItem;
import com.solsavan.tedataservices.AsyncTasks.TransportRequestsAsyncTask;
import com.solsavan.teutilslib.UserSessionManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import net.solsavan.customer.BaseActivity;
import net.solsavan.customer.R;
import net.solsavan.customer.SolsaVanApp;
import net.solsavan.customer.home.TestActivity;
import net.solsavan.customer.uiutils.CommonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the cancel button and the floating button, and as the delete
 * callback target of TransportRequestsAsyncTask.
 */
public class TripSearchNewActivity extends BaseActivity implements
        View.OnClickListener,
        TransportRequestsAsyncTask.TransportRequestsDeleteCallback {
    private AppCompatTextView titleTV;
    private Toolbar toolbar;
    private AppCompatTextView tripIdTV;
    private AppCompatTextView tripTimeTV;
    private AppCompatTextView pickupLocationTV;
    private AppCompatTextView dropLocationTV;
    private Chronometer tripAssignCounter;
    private AppCompatButton cancelTripBtn;
    /**
     * Set only when the intent carries "trip_booking_response_json" and it parses; otherwise
     * initUI never runs, and mTrip and mFBRemoteCfg stay null.
     */
    private JSONObject bookingResponseJson;
    private String tripId = "";
    private AppCompatTextView searchText;
    private FloatingActionButton mFab;
    /**
     * The reason and comment are kept in fields so the RETRY action in
     * onTransportRequestsDeleteCompleted can resend the same values after a failure.
     */
    private String cancelReasonString = "";
    private String cancelCommentString = "";
    private String tripobjectId= "";
    private ImageView vehicleNotificationIV;
    /**
     * Assigned only in initUI; showCancelPopup checks it for null before reading the cancellation
     * reasons.
     */
    private FirebaseRemoteConfig mFBRemoteCfg;
    /**
     * Built from the booking JSON; supplies the id used for cancellation and the trip passed to
     * onIssues.
     */
    private TransportRequestItem mTrip;
    Date scheduleDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip_search_new);
        initViews();
        initToolbar();
        setOnClickListener();
        // Must run last: initUI, reached from here, writes into the views found by initViews.
        extractIntent();
    }

    /**
     * Only a present and parseable extra leads to initUI; on a JSONException the trace is printed
     * and the labels keep their layout defaults.
     */
    private void extractIntent() {
        if (getIntent().getExtras()!=null
                && getIntent().getExtras().containsKey("trip_booking_response_json")){
            try {
                bookingResponseJson = new JSONObject(getIntent().getStringExtra("trip_booking_response_json"));
                initUI();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void initUI(){

        SolsaVanApp app = ((SolsaVanApp)getApplication());
        // The remote config handle is needed later for customer_assign_wait and the cancellation
        // reasons.
        if (app != null)
            mFBRemoteCfg = app.getConfig();

        if (bookingResponseJson!=null) {
            mTrip = new TransportRequestItem(bookingResponseJson);
            tripIdTV.setText(mTrip.tripId());
            tripId = mTrip.tripId();

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            scheduleDate = mTrip.scheduleDate();
            // Renders the schedule in the device's default time zone as a 12-hour time with AM/PM,
            // a bar, then the abbreviated month and day.
            SimpleDateFormat tf = new SimpleDateFormat("hh:mm a | MMM dd");
            tf.setTimeZone(TimeZone.getDefault());
            if (scheduleDate!=null)
                tripTimeTV.setText(tf.format(scheduleDate));


            if (mTrip.dropAddressLst()!=null && mTrip.dropAddressLst().size() > 0) {
                List<Address> mSubTransRequestDestinationList = mTrip.dropAddressLst();
                // The last entry of the drop list is shown, so a multi-stop trip displays its
                // final destination.
                Address adrsObj = mSubTransRequestDestinationList.get(mSubTransRequestDestinationList.size() - 1);

                StringBuilder locationString = new StringBuilder();
                // When the address name is present it is appended directly before the address
                // text, with no separator between them.
                if (adrsObj.getAddrName() != null)
                    locationString.append(adrsObj.getAddrName());
                locationString.append(adrsObj.getAddr());
                dropLocationTV.setText(locationString.toString());
            }

            pickupLocationTV.setText(mTrip.pickupAddress());
            //Based on trip status and timeframe of activity setup timer
            if (mTrip.status().equalsIgnoreCase("UNASSIGNED") && scheduleDate != null) {
                //find diff between booking time and current time
                final Date current = new Date();
                final Date bookingTime = scheduleDate;
                long diffBookingTimeAndCurrentTime = current.getTime() - bookingTime.getTime();
                if (diffBookingTimeAndCurrentTime < 0) //scheduled time is future
                    if ( diffBookingTimeAndCurrentTime > -5000) //if scheduled time is 5 seconds away or less, show anim
                        diffBookingTimeAndCurrentTime = 100;
                //get assign wait from remote config
                final long assignWait  = mFBRemoteCfg.getLong("customer_assign_wait"); //value in ms

                // Worked case: with assignWait 120000 and diff 30000 the counter is shown. A diff
                // of exactly 0 or exactly assignWait matches none of the three branches and leaves
                // the default search text.
                if (diffBookingTimeAndCurrentTime > 0 && diffBookingTimeAndCurrentTime < assignWait) { //show counter
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // Remaining time is recomputed from the real times, not the clamped diff.
                        // A schedule 3000 ms ahead with a 120000 wait therefore counts down from
                        // 123000. With diff 30000 the base is now plus 90000, so the display reads
                        // 1:30 and falls.
                        long timeRemainingForWait = assignWait - (current.getTime() - bookingTime.getTime());
                        tripAssignCounter.setBase(SystemClock.elapsedRealtime() + timeRemainingForWait);
                        tripAssignCounter.setCountDown(true);
                    } else {
                        // Below API 24 the chronometer cannot count down. The base is set diff
                        // milliseconds in the past, so it counts up from the elapsed time, for
                        // example from 0:30.
                        tripAssignCounter.setBase(SystemClock.elapsedRealtime() - diffBookingTimeAndCurrentTime);
                    }
                    tripAssignCounter.start();

                    // Each tick re-measures the wall-clock time since the schedule, because the
                    // chronometer base alone does not say when the wait ran out.
                    tripAssignCounter.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
                        @Override
                        public void onChronometerTick(Chronometer cArg) {
                            final Date cur = new Date();
                            // Once the wait is exceeded, the counter is hidden without being
                            // stopped, and the not-found icon and message replace it.
                            if (cur.getTime() - bookingTime.getTime() > assignWait) {
                                vehicleNotificationIV.setVisibility(View.VISIBLE);
                                tripAssignCounter.setVisibility(View.GONE);
                                searchText.setText(R.string.msg_vehicle_notfound);
                            }
                        }
                    });
                }
                else if (diffBookingTimeAndCurrentTime > assignWait){ // hide counter and show no driver found msg
                    // The screen was opened after the wait had already run out, so the not-found
                    // state is shown at once without starting the counter.
                    tripAssignCounter.setVisibility(View.GONE);
                    vehicleNotificationIV.setVisibility(View.VISIBLE);
                    searchText.setText(R.string.msg_vehicle_notfound);
                }
                else if (diffBookingTimeAndCurrentTime < 0){ //future booking
                    // Reached only for schedules more than 5000 ms ahead, since closer ones were
                    // turned into 100 above.
                    searchText.setText(R.string.msg_vehicle_assign_future);
                }
            }
        }
    }

    /**
     * Both views share the single onClick below, which switches on the view id.
     */
    private void setOnClickListener() {
        cancelTripBtn.setOnClickListener(this);
        mFab.setOnClickListener(this);
    }

    private void initViews() {
        toolbar = findViewById(R.id.otpToolBar);
        titleTV = findViewById(R.id.titleTV);
        tripIdTV = findViewById(R.id.tripIdTV);
        tripTimeTV = findViewById(R.id.tripTimeTV);
        pickupLocationTV = findViewById(R.id.pickupLocationTV);
        dropLocationTV = findViewById(R.id.dropLocationTV);
        tripAssignCounter = findViewById(R.id.tripAssignCounterTV);
        cancelTripBtn = findViewById(R.id.cancelTripBtn);
        searchText = findViewById(R.id.searchText);
        vehicleNotificationIV = findViewById(R.id.vehicleNotificationIV);
        mFab = findViewById(R.id.fab);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow starts TestActivity instead of finishing. FLAG_ACTIVITY_CLEAR_TOP removes
        // the activities above an existing TestActivity in its task.
        if (item.getItemId() == android.R.id.home) {
            Intent i = new Intent(getApplicationContext(), TestActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initToolbar() {
        setSupportActionBar(toolbar);
        // setSupportActionBar on the line above installs the toolbar, which is what lets these
        // getSupportActionBar calls work.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The action bar title is left empty because titleTV, inside the toolbar layout, shows the
        // screen title.
        getSupportActionBar().setTitle("");
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp);
        titleTV.setText(R.string.activity_title_search);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while resumed and unregistered in onPause, so notifications that arrive
        // in the background do not trigger navigation from here.
        LocalBroadcastManager.getInstance(this).registerReceiver(message,
                new IntentFilter("server_trip_notif"));
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(message);
    }

    private BroadcastReceiver message = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("server_trip_notif")) {
                processServerNotif(intent);
            }
        }
    };

    private void processServerNotif(Intent intent) {
        Log.i("Trip search", "Server notif recvd");
        String body = intent.getStringExtra("Msg");
        // The booking confirmation is ignored so that this screen stays open. Any other message
        // leaves it with a toast.
        if (body.equalsIgnoreCase("SolsaVan Booking Confirmation"))
            return;
        Toast.makeText(getApplicationContext(), getString(R.string.msg_trips_achange), Toast.LENGTH_LONG).show();
        Intent i = new Intent(getApplicationContext(), TestActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancelTripBtn:
                showCancelPopup();
                break;

            case R.id.fab:
                showIssuesDlg();
                break;
        }
    }

    private void showIssuesDlg() {
        // Passes the current trip to onIssues with the flag set to true.
        onIssues(mTrip, true);
    }

    /**
     * The cancel button stays disabled while the dialog or request is in flight, so a second
     * dialog or request can't start. It is re-enabled when the dialog is cancelled, when there is no
     * network, and when the request fails.
     */
    private void showCancelPopup() {

        cancelTripBtn.setEnabled(false); //disable trip cancel button

        final android.app.AlertDialog.Builder dialogBuilder = new android.app.AlertDialog.Builder(this);
        LayoutInflater inflater = this.getLayoutInflater();
        @SuppressLint("InflateParams") final View dialogView = inflater.inflate(R.layout.dialog_cancel_trip, null);

        final ImageView dismissIV = dialogView.findViewById(R.id.dialogDismissIV);
        final AppCompatButton dialogCancelBtn = dialogView.findViewById(R.id.cancelTripBtn);
        final Spinner mCancelReasonSpinner = dialogView.findViewById(R.id.reportReasonSP);
        final AppCompatEditText reportCommentET = dialogView.findViewById(R.id.reportCommentET);

        // Spinner Drop down elements
        List<String> reportDelReasons = new ArrayList<>();
        // The remote config value is expected to be a JSON array of objects with a "reason" key.
        // If the config is missing or parsing fails early, the list stays empty. If parsing fails
        // midway, the list holds the reasons read so far.
        if (mFBRemoteCfg != null) {
            String cancellationReason = mFBRemoteCfg.getString("cust_cancel_reasons_jsonarr");
            try {
                JSONArray cancellationReasons = new JSONArray(cancellationReason);
                reportDelReasons = new ArrayList<>();
                for (int i = 0; i < cancellationReasons.length(); i++) {
                    reportDelReasons.add(cancellationReasons.getJSONObject(i).getString("reason"));
                }
            } catch (JSONException e) {
            }
        }

        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this, R.layout.spinner_item_row, reportDelReasons);

        // Drop down layout style
        dataAdapter.setDropDownViewResource(R.layout.spinner_item_row);

        // attaching data adapter to spinner
        mCancelReasonSpinner.setAdapter(dataAdapter);

        dialogBuilder.setView(dialogView);

        final android.app.AlertDialog alertDialog = dialogBuilder.create();
        // Back presses and outside touches both cancel the dialog. That triggers the cancel
        // listener, which re-enables the cancel button.
        alertDialog.setCancelable(true);
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancelTripBtn.setEnabled(true);
            }
        });
        alertDialog.show();

        dismissIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelTripBtn.setEnabled(true);
                alertDialog.cancel();
            }
        });

        // The dialog stays open after submitting, and the cancel button remains disabled until the
        // callback or the network check re-enables it.
        dialogCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty reason list leaves nothing selected, so an empty remote config blocks
                // submission here with a snackbar.
                if (mCancelReasonSpinner.getSelectedItem() == null) {
                    CommonUtils.showSnackbar(TripSearchNewActivity.this, getString(R.string.choose_cancel_reason));
                    return;
                }
                cancelCommentString = reportCommentET.getText().toString();
                cancelReasonString = mCancelReasonSpinner.getSelectedItem().toString();
                // Cancels by the trip object's id from mTrip.id(), not the displayed tripId.
                cancelTripAPI(mTrip.id(), cancelCommentString, cancelReasonString);
            }
        });
    }

    private void cancelTripAPI(String tripId, String remarks, String reason) {
        // With no network, no request is made and the button is re-enabled at once, matching the
        // contract in the method's doc comment.
        if (CommonUtils.isNetworkAvailable()) {
            final UserSessionManager sessionManager = new UserSessionManager(getApplicationContext(), null, getResources().getInteger(android.R.integer.config_shortAnimTime));
            // Passes this activity as the delete callback, so the result arrives in
            // onTransportRequestsDeleteCompleted.
            TransportRequestsAsyncTask transportRequestsAsyncTask = new TransportRequestsAsyncTask(getApplicationContext(), sessionManager, (TransportRequestsAsyncTask.TransportRequestsDeleteCallback) this); // initialize background task
            TransportRequestsAsyncTask.cancelPendingDelReq(getApplicationContext());
            transportRequestsAsyncTask.deleteTranspReq(tripId, reason, remarks);
        } else {
            cancelTripBtn.setEnabled(true);
            CommonUtils.showSnackbar(this, getString(R.string.no_internet_connection));
        }
    }

    @Override
    public void onTransportRequestsDeleteCompleted(String mTripId, JSONObject trip) {
        // The result can arrive after the activity is destroyed; touching views or starting
        // activities then is skipped.
        if (isDestroyed())
            return;

        // A null trip counts as failure and is reported with the no-internet message. The
        // indefinite snackbar's RETRY disables the button again and resends the stored reason and
        // comment.
        if (trip == null) {
            View rootView = this.getWindow().getDecorView().findViewById(android.R.id.content);
            //@formatter:off
            cancelTripBtn.setEnabled(true);
            Snackbar snackbar =
                    Snackbar.make(rootView, getString(R.string.no_internet_msg), Snackbar.LENGTH_INDEFINITE)
                            .setAction("RETRY", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    cancelTripBtn.setEnabled(false);
                                    cancelTripAPI(mTrip.id(), cancelCommentString, cancelReasonString);
                                }
                            });
            snackbar.show();
            //@formatter:on
        } else {
            // On success the user is sent to TestActivity with the same clear-top flags as the up
            // arrow, leaving this screen.
            Toast.makeText(this, getString(R.string.action_cancel_trip__success), Toast.LENGTH_LONG).show();
            Intent i = new Intent(getApplicationContext(), TestActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        }
    }
}
