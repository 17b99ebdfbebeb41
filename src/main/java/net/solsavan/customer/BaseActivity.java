/*
 * Provides the shared trip actions for the customer screens: cancelling a trip, emailing its
 * invoice, repeating it and reporting an issue. A trip-list click arrives through the ITripClicks
 * methods, which store the trip in mTripItem and then open a dialog or a booking screen. The
 * confirmed action starts an async request while a progress dialog shows and a 25-second timeout
 * is armed. The matching completion callback removes the timeout, dismisses the progress dialog
 * and shows either a RETRY snackbar or a success snackbar. On success it also clears the stored
 * state and, for cancel and repeat, broadcasts a refresh. onStop cancels pending delete, email and
 * reorder requests and drops the timeout.
 */
package net.solsavan.customer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.solsavan.models.Address;
import com.solsavan.models.Position;
import com.solsavan.models.TransportRequestItem;
import com.solsavan.models.iface.ITransportItem;
import com.solsavan.tedataservices.AsyncTasks.EventsTask;
import com.solsavan.tedataservices.AsyncTasks.InvoiceLoader;
import com.solsavan.tedataservices.AsyncTasks.TransportRequestsAsyncTask;
import com.solsavan.teutilslib.ConnectionDetector;
import com.solsavan.teutilslib.UserSessionManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.solsavan.customer.booking.ConfirmBookingNewActivity;
import net.solsavan.customer.home.DropLocationAddressObject;
import net.solsavan.customer.home.LocationWrapperObject;
import net.solsavan.customer.home.PickUpAddressObject;
import net.solsavan.customer.issues.IssuesActivity;
import net.solsavan.customer.issues.RTIssue;
import net.solsavan.customer.issues.RTIssueSelectionAdapter;
import net.solsavan.customer.trips.ITripClicks;
import net.solsavan.customer.uiutils.CancelDialog;
import net.solsavan.customer.uiutils.ProgressDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is itself the listener for the trip-list clicks, the cancel dialog and each async
 * task, so every request is created with `this` as its callback.
 */
public class BaseActivity extends AppCompatActivity
        implements InvoiceLoader.InvoiceLoaderCallbacks, TransportRequestsAsyncTask.TransportRequestsDeleteCallback, ITripClicks, CancelDialog.OnCancelListener, TransportRequestsAsyncTask.RepeatTripCallback, EventsTask.CustomerIssueCreateCallbacks {
    private static final String TAG = "BaseActivity";

    /**
     * Trip that the current action applies to. cancelTrip, emailInvoice, onIssues and onReorder
     * set it. onActivityResult, onCancelDone and some retry handlers read it. It is cleared after
     * a successful email, cancel or repeat.
     */
    private ITransportItem mTripItem;
    /**
     * Reason and comment from the cancel dialog, stored by onCancelDone. They are captured for a
     * cancel retry and reset to null once the cancel succeeds.
     */
    private String mCancelReason, mCancelCmt;
    /**
     * Replaced with a fresh instance each time cancelTrip runs, so each cancel shows a new dialog
     * fragment.
     */
    private CancelDialog mCancelDialog;

    /**
     * Session passed to every task. The request methods rebuild it the same way as onCreate if it
     * is null.
     */
    protected UserSessionManager mSession;
    // Progress Dialog Object
    protected ProgressDialog mProgDlg;
    /**
     * The window's content root, android.R.id.content, used as the anchor view for every Snackbar
     * here.
     */
    protected View mCoordinatorLayout;
    /**
     * A new Handler is created for each request. It posts the progress timeout, and the completion
     * callbacks and onStop remove that timeout through it.
     */
    protected Handler m_progressViewHandler;

    /**
     * Request code for the repeat-trip booking screen, matched in onActivityResult together with
     * RESULT_OK.
     */
    final static int REQUEST_REPEAT_TRIP = 4;
    /**
     * Schedule and payment method from the last repeat attempt, kept so the RETRY in
     * onRepeatTripCompleted can resend them. They are cleared on success.
     */
    private Date mSchedule;
    private String mPaymentMethod;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initialize progress dialog obj
        this.mSession = new UserSessionManager(getApplicationContext(), null, getResources().getInteger(android.R.integer.config_shortAnimTime));
        this.mProgDlg = new ProgressDialog();
        this.mCancelDialog = new CancelDialog();

        this.mCoordinatorLayout = getWindow().getDecorView().findViewById(android.R.id.content);
    }

    /**
     * Stores the trip and shows the reason dialog. The chosen reason comes back through
     * onCancelDone, which reads the stored mTripItem, so the trip has to be saved before the
     * dialog is shown.
     */
    protected void cancelTrip(ITransportItem tripItem) {
        this.mTripItem = tripItem;
        this.mCancelDialog = new CancelDialog();
        // Non-cancelable, so back press and outside touches do not close it.
        this.mCancelDialog.setCancelable(false);
        this.mCancelDialog.show(getSupportFragmentManager(), "Cancel Trip");
        // Registers this activity as the dialog's OnCancelListener.
        this.mCancelDialog.setData(this);
    }

    /**
     * Asks for confirmation first. YES goes on to requestEmailInvoice, and NO only closes the
     * dialog. The trip is saved so the failure retry in onInvoicesLoadCompleted can reopen this
     * dialog.
     */
    protected void emailInvoice(final ITransportItem tripItem) {
        this.mTripItem = tripItem;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Set the alert dialog title
        builder.setTitle("Email Invoice...");

        // Display a message on alert dialog
        builder.setMessage("Are you sure you want to email invoice to your registered email id?");

        // Set a positive button and its click listener on alert dialog
        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                requestEmailInvoice(tripItem);
            }
        });


        // Display a negative button on alert dialog
        builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        // Finally, make the alert dialog using builder
        builder.show();
    }

    /**
     * Sends the invoice email request by invoice id when a connection exists. The result arrives
     * in onInvoicesLoadCompleted. When offline, a Snackbar's RETRY goes back through emailInvoice,
     * so the confirmation is asked again.
     */
    private void requestEmailInvoice(final ITransportItem tripItem) {
        boolean isConnectingToInternet = ConnectionDetector.getInstance(getApplicationContext()).isConnectingToInternet();
        if (isConnectingToInternet) {
            if (this.mSession == null) {
                this.mSession = new UserSessionManager(getApplicationContext(), null, getResources().getInteger(android.R.integer.config_shortAnimTime));
            }
            InvoiceLoader objAsyncTask = new InvoiceLoader(getApplicationContext(), this.mSession, this);
            // Show progress dialog fragment
            this.mProgDlg.setCancelable(false);
            this.mProgDlg.show(getSupportFragmentManager(), "progress");
            m_progressViewHandler = new Handler();
            // 25000 ms is 25 seconds. If no callback arrives by then, the runnable only dismisses
            // the progress dialog; the request itself is not cancelled here.
            m_progressViewHandler.postDelayed(m_progressViewHandlerTask, 25000L);
            objAsyncTask.sendInvoiceEmail(tripItem.getInvoiceId());
        } else {
            // 5 * 1000 = 5000 ms, passed to Snackbar as a custom duration instead of one of the
            // LENGTH constants.
            int duration = 5 * 1000;
            Snackbar.make(this.mCoordinatorLayout, getString(R.string.no_internet_msg), duration)
                    .setAction("RETRY", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            emailInvoice(tripItem);
                        }
                    }).show();
        }
    }

    /**
     * Sends a repeat (reorder) of the given trip with a new schedule and payment method, and its
     * result arrives in onRepeatTripCompleted. The isDestroyed guard matters because this is
     * reached from onActivityResult and from Snackbar retries, which can fire late.
     */
    private void repeatTrip(final ITransportItem tripItem, final Date schedule, final String paymentMethod) {
        if (this.isDestroyed()) return;
        // Stored before the connectivity check so a later retry has the same values.
        this.mSchedule = schedule;
        this.mPaymentMethod = paymentMethod;

        boolean isConnectingToInternet = ConnectionDetector.getInstance(getApplicationContext()).isConnectingToInternet();
        if (isConnectingToInternet) {
            if (this.mSession == null) {
                this.mSession = new UserSessionManager(getApplicationContext(), null, getResources().getInteger(android.R.integer.config_shortAnimTime));
            }
            TransportRequestsAsyncTask objAsyncTask = new TransportRequestsAsyncTask(getApplicationContext(), this.mSession,
                    (TransportRequestsAsyncTask.RepeatTripCallback) this);
            // Show progress dialog fragment
            this.mProgDlg.setCancelable(false);
            this.mProgDlg.show(getSupportFragmentManager(), "progress");
            m_progressViewHandler = new Handler();
            m_progressViewHandler.postDelayed(m_progressViewHandlerTask, 25000L);
            // The body is built only from schedule and payment method; the trip is identified by
            // its id on the next line.
            JSONObject itemJsonObj = TransportRequestItem.reorderTransportRequestItem(schedule, paymentMethod);
            objAsyncTask.repeatTrip(tripItem.id(), itemJsonObj);
        } else {
            // Indefinite Snackbar; RETRY calls this method again with the same captured arguments.
            Snackbar.make(BaseActivity.this.mCoordinatorLayout, getString(R.string.no_internet_msg), Snackbar.LENGTH_INDEFINITE)
                    .setAction("RETRY", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            repeatTrip(tripItem, schedule, paymentMethod);
                        }
                    }).show();
        }
    }

    /**
     * Cancels the trip on the server with the dialog's reason and remarks, and
     * onTransportRequestsDeleteCompleted receives the outcome. It follows the same progress,
     * timeout and offline-retry pattern as repeatTrip.
     */
    private void deleteTrip(final ITransportItem tripItem, final String reason, final String remarks) {
        if (this.isDestroyed()) return;

        boolean isConnectingToInternet = ConnectionDetector.getInstance(getApplicationContext()).isConnectingToInternet();
        if (isConnectingToInternet) {
            if (this.mSession == null) {
                this.mSession = new UserSessionManager(getApplicationContext(), null, getResources().getInteger(android.R.integer.config_shortAnimTime));
            }
            TransportRequestsAsyncTask objAsyncTask = new TransportRequestsAsyncTask(getApplicationContext(), this.mSession,
                    (TransportRequestsAsyncTask.TransportRequestsDeleteCallback) this);
            // Show progress dialog fragment
            this.mProgDlg.setCancelable(false);
            this.mProgDlg.show(getSupportFragmentManager(), "progress");
            m_progressViewHandler = new Handler();
            m_progressViewHandler.postDelayed(m_progressViewHandlerTask, 25000L);
            // Terminate request in the queue
            TransportRequestsAsyncTask.cancelPendingDelReq(getApplicationContext());
            // Change status to cancelled with reason and comment
            objAsyncTask.deleteTranspReq(tripItem.id(), reason, remarks);
        } else {
            Snackbar.make(BaseActivity.this.mCoordinatorLayout, getString(R.string.no_internet_msg), Snackbar.LENGTH_INDEFINITE)
                    .setAction("RETRY", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            deleteTrip(tripItem, reason, remarks);
                        }
                    }).show();
        }
    }

    /**
     * Only a RESULT_OK return from the repeat-trip booking screen is handled. The repeat request
     * uses the mTripItem stored in onReorder.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_REPEAT_TRIP && resultCode == Activity.RESULT_OK) {
            // If the "schedule" extra is missing, the current time is used; for example, no extra
            // gives new Date() at this moment.
            Date schedule = new Date(data.getLongExtra("schedule", new Date().getTime()));
            String paymt = data.getStringExtra("paymt");
            repeatTrip(this.mTripItem, schedule, paymt);

        }
    }

    /***********************************
     * Runs on the main (UI) thread     *
     ************************************
     * Progress Dialog close handler    *
     ***********************************/
    protected Runnable m_progressViewHandlerTask = new Runnable() {
        @Override
        public void run() {
            //this function will be called from the main thread
            if (BaseActivity.this.mProgDlg != null && !BaseActivity.this.isDestroyed()) {
                BaseActivity.this.mProgDlg.dismiss();
                BaseActivity.this.m_progressViewHandler.removeCallbacks(BaseActivity.this.m_progressViewHandlerTask);
            }
        }
    };

    /*****************************************************
     * Email invoice cb implementation                   *
     *****************************************************/
    @Override
    public void onInvoicesLoadCompleted(boolean isError, JSONArray jsonArrayResult) {
        // The timeout is removed first so it cannot fire later and dismiss the shared mProgDlg
        // while it shows for a newer request.
        if (this.m_progressViewHandler != null) {
            this.m_progressViewHandler.removeCallbacks(this.m_progressViewHandlerTask);
        }
        if (this.mProgDlg != null) {
            this.mProgDlg.dismiss();
        }
        // A null array counts as failure just like isError. The RETRY reads mTripItem when tapped,
        // so it uses whatever trip is stored at that moment.
        if (isError || jsonArrayResult == null) {
            // Failure case - offer a retry
            Snackbar.make(this.mCoordinatorLayout, getString(R.string.no_internet_msg), Snackbar.LENGTH_INDEFINITE)
                    .setAction("RETRY", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            emailInvoice(mTripItem);
                        }
                    }).show();
        } else {
            Snackbar.make(this.mCoordinatorLayout, getString(R.string.action_emailinv_success), Snackbar.LENGTH_INDEFINITE)
                    .show();
            // Only the success path clears the trip; after a failure it stays for the retry.
            this.mTripItem = null;
        }
    }

    /*****************************************************
     * Cancel transport request task                     *
     *****************************************************/
    @Override
    public void onTransportRequestsDeleteCompleted(String err, JSONObject jsonResult) {
        // Only a null jsonResult is treated as failure; the err string is not examined.
        if (this.isDestroyed()) return;
        if (this.m_progressViewHandler != null) {
            this.m_progressViewHandler.removeCallbacks(this.m_progressViewHandlerTask);
        }
        if (this.mProgDlg != null) {
            this.mProgDlg.dismiss();
        }
        if (jsonResult == null) {
            // These are copied into finals because the fields can be overwritten by a later
            // cancel, or nulled by its success, before RETRY is tapped.
            final ITransportItem failedTrip = this.mTripItem;
            final String failedReason = mCancelReason;
            final String failedCmt = mCancelCmt;
            // Failure case - offer a retry
            Snackbar.make(this.mCoordinatorLayout, getString(R.string.no_internet_msg), Snackbar.LENGTH_INDEFINITE)
                    .setAction("RETRY", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The retry resends the trip, reason and comment captured when this
                            // cancel failed.
                            deleteTrip(failedTrip, failedReason, failedCmt);
                        }
                    }).show();
        } else {
            // State is cleared before refreshTrips so nothing refers to the cancelled trip
            // afterwards.
            mCancelCmt = null;
            mCancelReason = null;
            this.mTripItem = null;
            this.refreshTrips();
            Snackbar.make(this.mCoordinatorLayout, getString(R.string.action_cancel_trip__success), Snackbar.LENGTH_INDEFINITE).show();
        }
    }

    /**
     * Protected, so a subclass can replace how the trip list is refreshed. By default it sends the
     * local broadcast with the text "msg".
     */
    protected void refreshTrips() {
        this.sendTripNotifBroadcast("msg");
    }

    /**
     * The broadcast uses action "server_trip_notif" with a "Msg" extra. Only receivers registered
     * with LocalBroadcastManager in this process receive it.
     */
    protected void sendTripNotifBroadcast(String uiMsg) {
        // Local broadcast
        Intent i = new Intent("server_trip_notif");
        i.putExtra("Msg", uiMsg);
        LocalBroadcastManager.getInstance(BaseActivity.this).sendBroadcast(i);
    }

    /**
     * Cancels pending delete, email and reorder requests when the screen is no longer visible, and
     * drops the timeout.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Cancel pending requests
        TransportRequestsAsyncTask.cancelPendingDelReq(getApplicationContext());

        InvoiceLoader.cancelPendingEmailReq(getApplicationContext());

        TransportRequestsAsyncTask.cancelReorderReq(getApplicationContext());

        // Close timeout handler
        if (BaseActivity.this.m_progressViewHandler != null) {
            BaseActivity.this.m_progressViewHandler.removeCallbacks(BaseActivity.this.m_progressViewHandlerTask);
        }
        // isAdded avoids dismissing a dialog that is not shown. dismissAllowingStateLoss is used
        // because, after state has been saved, a plain dismiss would throw IllegalStateException.
        if (this.mProgDlg != null && this.mProgDlg.isAdded()) {
            this.mProgDlg.dismissAllowingStateLoss();
        }

    }

    @Override
    public void onCancelTrip(ITransportItem tripItem) {
        cancelTrip(tripItem);
    }

    @Override
    public void onEmailInvoice(ITransportItem tripItem) {
        // Without an invoice id there is nothing to email, so only a Toast is shown and no dialog
        // opens.
        if (tripItem.getInvoiceId() != null) {
            emailInvoice(tripItem);
        } else {
            Toast.makeText(getApplicationContext()
                    , getString(R.string.action_email_invoice__miss), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * When real-time issues are available, it builds the list of issue choices from a Remote
     * Config JSON array and shows it in a dialog. Otherwise it opens IssuesActivity with the
     * trip's JSON.
     */
    @Override
    public void onIssues(ITransportItem tripItem, boolean isRealTimeAvailable) {
        this.mTripItem = tripItem;
        if (isRealTimeAvailable) {
            final SolsaVanApp objApp = (SolsaVanApp) getApplication();
            if (objApp != null) {
                FirebaseRemoteConfig mFirebaseRemoteConfig = objApp.getConfig();
                List<RTIssue> rtIssueList = new ArrayList<>();
                String custIssues;
                if (tripItem == null) {
                    custIssues = mFirebaseRemoteConfig
                            .getString("cust_realtime_issues_jsonarr");
                } else {
                    // A COMPLETED status, compared case-insensitively, selects the trip-end list;
                    // other statuses and a null trip use the real-time list.
                    if(tripItem.status().equalsIgnoreCase("COMPLETED")){
                        custIssues = mFirebaseRemoteConfig
                                .getString("cust_rt_tripend_issues_jsonarr");
                    } else {
                        custIssues = mFirebaseRemoteConfig
                                .getString("cust_realtime_issues_jsonarr");
                    }
                }
                try {
                    JSONArray custIssuesJArr = new JSONArray(custIssues);
                    RTIssue rtIssue;
                    // Each element must be an object with an "issue" string, and that text fills
                    // both RTIssue text fields. Items added before a JSONException are kept; for
                    // example, [{"issue":"A"},{"x":1}] yields one issue "A", and the dialog still
                    // opens.
                    for (int i = 0; i < custIssuesJArr.length(); i++) {
                        JSONObject jsonObject = custIssuesJArr.getJSONObject(i);
                        String issue = jsonObject.getString("issue");
                        rtIssue = new RTIssue(issue, issue, false);
                        rtIssueList.add(rtIssue);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage());
                }

                showIssuesDialog(rtIssueList, tripItem);
            }
        } else {
            // This branch calls tripItem.getJSONStr(), so a trip must be passed whenever real-time
            // issues are not available.
            Intent mScreenIntent = new Intent(this, IssuesActivity.class);
            mScreenIntent.putExtra("KEY_REQUESTITEM", tripItem.getJSONStr());
            // CLEAR_TOP reuses an IssuesActivity already in the back stack, removing the
            // activities above it, instead of stacking another.
            mScreenIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mScreenIntent);
        }

    }

    /**
     * Shows the issue choices in a RecyclerView inside a dialog. Picking one closes the dialog and
     * sends a customer-issue event, answered in onCustomerIssueCreated.
     */
    public void showIssuesDialog(List<RTIssue> mRTIssueList, final ITransportItem tripItem) {
        // Initialize a new instance of alert dialog builder
        AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
        // Inflate the custom layout/view
        View customView = getLayoutInflater().inflate(R.layout.dialog_select_rtissue, null);
        // Get the recycler view and close button
        RecyclerView issuesRV = (RecyclerView) customView.findViewById(R.id.issueRV);
        ImageView closeIV = (ImageView) customView.findViewById(R.id.dialogCloseIV);
        // Set the custom layout as alert dialog view
        builder.setView(customView);

        // Get the alert dialog instance
        final AlertDialog dialog = builder.create();
        RTIssueSelectionAdapter mRTIssueAdapter = new RTIssueSelectionAdapter(mRTIssueList, getApplicationContext());

        // Report the selected issue
        mRTIssueAdapter.setRTIssueSelectionListener(new RTIssueSelectionAdapter.RTIssueSelectedCallback() {
            @Override
            public void onIssueSelected(RTIssue mIssue) {
                dialog.cancel();
                try {
                    // create issue event with transport request details
                    EventsTask objEventsTask = new EventsTask(getApplicationContext(), BaseActivity.this.mSession);
                    JSONObject mJsonObj = new JSONObject();
                    mJsonObj.put("issue", mIssue.getIssueEn());
                    // City is added whenever the trip has an id, the same condition used for
                    // transreqid. Each trip field is added only when it is present, so a null trip
                    // sends just the issue text.
                    if (tripItem != null && tripItem.id() != null) {
                        mJsonObj.put("city", tripItem.getCity());
                    }
                    if (tripItem != null && tripItem.id() != null) {
                        mJsonObj.put("transreqid", tripItem.id());
                    }
                    if (tripItem != null && tripItem.vehicleId() != null) {
                        mJsonObj.put("vehicleid", tripItem.vehicleId());
                    }
                    if (tripItem != null && tripItem.getRegNo() != null) {
                        mJsonObj.put("regno", tripItem.getRegNo());
                    }
                    // Send the customer issue event
                    EventsTask.cancelPendingIssueCreate(getApplicationContext());
                    // Any pending issue-create is cancelled first, so only this selection's event
                    // is sent.
                    objEventsTask.createCustomerIssueEvent(mJsonObj, BaseActivity.this);
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        });
        issuesRV.setLayoutManager(new LinearLayoutManager(BaseActivity.this));
        issuesRV.setAdapter(mRTIssueAdapter);
        // Finally, display the dialog
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        // The close icon cancels the dialog in the same way as an outside touch.
        closeIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
    }


    /**
     * Builds the booking wrapper from the trip and opens the confirm screen for a repeat. The
     * screen's result comes back through onActivityResult with REQUEST_REPEAT_TRIP.
     */
    @Override
    public void onReorder(final ITransportItem tripItem) {
        this.mTripItem = tripItem;
        LocationWrapperObject mRepeatTripObj = new LocationWrapperObject();

        // Only the first pickup position is used, so the list must not be empty.
        List<Position> positionList = this.mTripItem.getPickupLocs();
        // Add source location to show on map
        mRepeatTripObj.setPickUpAddressObject(new PickUpAddressObject(positionList.get(0).getLatitude(), positionList.get(0).getLongitude(), null, this.mTripItem.pickupAddress()));
        List<DropLocationAddressObject> mDropPoints = new ArrayList<>();
        // add drop points object to list of drop points
        for (int i = 0; i < this.mTripItem.getDropLocs().size(); i++) {
            Position dropPtObj = (Position) this.mTripItem.getDropLocs().get(i);
            Address dropAddObj = (Address) this.mTripItem.dropAddressLst().get(i);
            DropLocationAddressObject mDropPoint = new DropLocationAddressObject(dropPtObj.getLatitude(), dropPtObj.getLongitude(), null, dropAddObj.getAddr());
            mDropPoints.add(mDropPoint);
        }
        // Set multi drop flag
        mRepeatTripObj.setMultiDrop(this.mTripItem.isMultiDrop());
        // Set rate plan id
        mRepeatTripObj.setRatePlanId(this.mTripItem.getRateplanId());
        // Set payment method
        if (this.mTripItem.getPaymentMethod() != null && !this.mTripItem.getPaymentMethod().isEmpty())
            mRepeatTripObj.setPaymentMethod(this.mTripItem.getPaymentMethod());
        ((TransportRequestItem) this.mTripItem).setScheduleDate(new Date());
        this.mSession.setTrackingTranReqJSONStr(this.mTripItem.getJSONStr());
        //Set drop points
        mRepeatTripObj.setDropLocationAddressObjectList(mDropPoints);

        Intent repeatTrip = new Intent(BaseActivity.this, ConfirmBookingNewActivity.class);
        repeatTrip.putExtra("trip_creation_type", "repeat_trip");
        repeatTrip.putExtra("location_wrapper", mRepeatTripObj);
        startActivityForResult(repeatTrip, REQUEST_REPEAT_TRIP);
    }

    /**
     * A null reason dismisses the dialog without sending anything. Otherwise the reason and
     * comment are stored for retry and the cancel is sent for mTripItem.
     */
    @Override
    public void onCancelDone(String reason, String comment) {
        if (this.mCancelDialog != null && this.mCancelDialog.isVisible()) {
            this.mCancelDialog.dismiss();
        }
        if (reason != null) {
            mCancelReason = reason;
            mCancelCmt = comment;
            deleteTrip(mTripItem, mCancelReason, mCancelCmt);
        }
    }

    /**
     * Mirrors the delete callback: only a null jsonResult is failure, and err is not examined. The
     * RETRY reads mTripItem, mSchedule and mPaymentMethod when tapped, not when the failure
     * happened.
     */
    @Override
    public void onRepeatTripCompleted(String err, JSONObject jsonResult) {
        if (this.isDestroyed()) return;
        if (this.m_progressViewHandler != null) {
            this.m_progressViewHandler.removeCallbacks(this.m_progressViewHandlerTask);
        }
        if (this.mProgDlg != null) {
            this.mProgDlg.dismiss();
        }
        if (jsonResult == null) {
            // Failure case - offer a retry
            Snackbar.make(this.mCoordinatorLayout, getString(R.string.no_internet_msg), Snackbar.LENGTH_INDEFINITE)
                    .setAction("RETRY", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            repeatTrip(mTripItem, mSchedule, mPaymentMethod);
                        }
                    }).show();
        } else {
            // Cleared only on success so a failed repeat can be retried with the same values.
            mSchedule = null;
            this.mTripItem = null;
            mPaymentMethod = null;
            this.refreshTrips();
            Snackbar.make(this.mCoordinatorLayout, getString(R.string.action_cancel_trip__success), Snackbar.LENGTH_SHORT).show();
        }
    }


    /**
     * Any non-null response counts as success. Failure shows only a message, with no retry.
     */
    @Override
    public void onCustomerIssueCreated(JSONObject jsonObject) {
        if (jsonObject != null) {
            Snackbar.make(BaseActivity.this.mCoordinatorLayout, getString(R.string.action_issue_create__success), Snackbar.LENGTH_SHORT).show();
        } else {
            Snackbar.make(BaseActivity.this.mCoordinatorLayout, getString(R.string.action_issue_create__failure), Snackbar.LENGTH_SHORT).show();
        }
    }


}
