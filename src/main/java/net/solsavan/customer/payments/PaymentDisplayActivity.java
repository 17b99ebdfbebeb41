/*
 * Shows the amount a customer owes and takes it through a Paytm payment. The amount comes from the
 * launching intent or, when that is zero, is summed from the unpaid invoices that InvoiceLoader
 * fetches, which also fill mInvJSONArr. Paying runs from the button to the option dialog, the
 * confirm alert, a server checksum request, PayTMPaymentController, and then sends the gateway
 * response back to the server, with each network step reporting to a callback on this activity.
 * mOutstanding and mInvJSONArr form the payment request, and mPaytmresp holds the gateway response
 * for retries. Once the server accepts it, the activity finishes with result code 304, returning
 * the route and location it was given.
 */
package net.solsavan.customer.payments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.snackbar.Snackbar;
import com.solsavan.models.Invoices;
import com.solsavan.models.iface.ITransportItem;
import com.solsavan.tedataservices.AsyncTasks.InvoiceLoader;
import com.solsavan.tedataservices.AsyncTasks.PayTMCheckSumRetrieve;
import com.solsavan.teutilslib.ConnectionDetector;
import com.solsavan.teutilslib.UserSessionManager;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.List;

import net.solsavan.customer.R;
import net.solsavan.customer.SolsaVanApp;
import net.solsavan.customer.home.LocationWrapperObject;
import net.solsavan.customer.uiutils.CommonUtils;
import net.solsavan.customer.uiutils.LoadingDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentDisplayActivity extends AppCompatActivity implements View.OnClickListener, PayTMCheckSumRetrieve.PayTMCheckSumRetrieveCallbacks,
        InvoiceLoader.InvoiceLoaderCallbacks, PayTMPaymentController.PaytmListener {


    private Toolbar toolbar;
    /**
     * Route handed in by the caller, kept only so it can be returned unchanged in the result
     * intent.
     */
    private PolylineOptions routeFromMap;
    /**
     * Also passed straight back to the caller in every result intent.
     */
    private LocationWrapperObject locationWrapperObject;
    private AppCompatTextView titleTV, paymentOutstandingTV, proceedTV;
    private ConstraintLayout payOutstandingBtn;
    /**
     * mPaymentAmount is the amount taken from the intent, 0 when absent; mOutstanding is what the
     * confirm text and the payment request use, set either from mPaymentAmount or from the invoice
     * total.
     */
    private double mOutstanding, mPaymentAmount;
    private UserSessionManager mSession;
    private LoadingDialog mProgDlg;
    /**
     * Last gateway response, kept so that a failed send to the server can be retried; it is
     * cleared once the server accepts it.
     */
    private JSONObject mPaytmresp;
    /**
     * Payment option marked as chosen in the option dialog; it is compared ignoring case, so this
     * initial value already marks Paytm.
     */
    private String selectedText = "Paytm";
    private static final String TAG = "PaytmFragment";
    private AVLoadingIndicatorView loadingPB;
    /**
     * Unpaid invoices sent with the payment request; it stays an empty array when the amount came
     * from the intent, because invoices are then never loaded.
     */
    private JSONArray mInvJSONArr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_display);
        mPaymentAmount = 0;
        // Views are looked up first because the toolbar setup and click wiring use them;
        // extractData must run before the amount check below reads mPaymentAmount.
        initViews();
        initToolbar();
        setOnClickListener();
        extractData();

        // Session, dialog and invoice array are created before loadOutstandingSummary, which hands
        // the session to InvoiceLoader.
        mSession = new UserSessionManager(getApplicationContext(), null, 0);
        mProgDlg = new LoadingDialog(this);
        mInvJSONArr = new JSONArray();
        // A zero amount means none was passed in, so the total is fetched from unpaid invoices. A
        // passed amount is displayed and used as mOutstanding.
        if (mPaymentAmount == 0)
            loadOutstandingSummary();
        else {
            mOutstanding = mPaymentAmount;
            paymentOutstandingTV.setText(getString(R.string.est_cost_format, mPaymentAmount));
        }
        SolsaVanApp application = (SolsaVanApp) this.getApplication();

    }

    /**
     * Reads the caller's route, location and amount; the route sits inside a nested Bundle under
     * route_from_map_bundle, the same shape the result intents write back.
     */
    private void extractData() {
        if (getIntent() != null) {
            Bundle routeFromMapBundle = getIntent().getParcelableExtra("route_from_map_bundle");
            if (routeFromMapBundle != null)
                routeFromMap = routeFromMapBundle.getParcelable("route_from_map");
            locationWrapperObject = (LocationWrapperObject) getIntent().getSerializableExtra("location_wrapper");
            mPaymentAmount = getIntent().getDoubleExtra("payment_amount", 0);
        }
    }

    private void initToolbar() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp);
        titleTV.setText("Pay Outstanding");
    }

    /**
     * Up navigation returns the caller's route and location with payment_amount 0.0 and result
     * 304, so the caller gets its state back but no paid amount; the super call still runs
     * afterwards.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Intent returnIntent = new Intent();
            if (routeFromMap != null) {
                Bundle bd = new Bundle();
                bd.putParcelable("route_from_map", routeFromMap);
                returnIntent.putExtra("route_from_map_bundle", bd);
            }
            returnIntent.putExtra("location_wrapper", locationWrapperObject);
            returnIntent.putExtra("payment_amount", 0.0);
            setResult(304, returnIntent);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void setOnClickListener() {
        payOutstandingBtn.setOnClickListener(this);
    }

    /**
     * Fetches unpaid invoices when online and shows the spinner until onInvoicesLoadCompleted
     * hides it; offline, it offers RETRY, which calls this method again, so it can repeat until a
     * connection exists.
     */
    private void loadOutstandingSummary() {
        if (ConnectionDetector.getInstance(getApplicationContext()).isConnectingToInternet()) {
            loadingPB.setVisibility(View.VISIBLE);
            new InvoiceLoader(getApplicationContext(), mSession, this)
                    .getUnpaidInvoices(0, 0, true);
        } else {
            Snackbar snackbar = Snackbar.make(getWindow().getDecorView().findViewById(android.R.id.content), getString(R.string.no_internet_msg), 5000)
                    .setAction("RETRY", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            loadOutstandingSummary();
                        }
                    });
            snackbar.show();
        }
    }


    private void initViews() {
        toolbar = findViewById(R.id.otpToolBar);
        titleTV = findViewById(R.id.titleTV);
        proceedTV = findViewById(R.id.proceedTV);
        payOutstandingBtn = findViewById(R.id.payOutstandingBtn);
        paymentOutstandingTV = findViewById(R.id.paymentOutstandingTV);
        loadingPB = findViewById(R.id.loadingPB);
        proceedTV.setText(R.string.btn_pay_outstanding);
    }

    /**
     * Has three outcomes: a non-empty array without error is parsed and its balances summed into
     * mOutstanding; an empty array means nothing is owed, even when isError is set; a null array,
     * or an error with a non-empty array, shows the retry Snackbar and leaves mOutstanding as it
     * was.
     */
    @Override
    public void onInvoicesLoadCompleted(boolean isError, JSONArray invsArray) {
        loadingPB.setVisibility(View.GONE);
        if (invsArray != null && invsArray.length() > 0 && !isError) {
            // Kept so that payWithPayTM sends exactly the invoices behind the shown total.
            mInvJSONArr  = invsArray;
            Invoices invoices = new Invoices(invsArray);
            List<ITransportItem> lstInvoices = invoices.getInvoicesLst();
            // If parsing yields no items, a placeholder is shown and mOutstanding keeps its
            // earlier value, which is zero on a first load.
            if (lstInvoices.size() > 0) {
                mOutstanding = Invoices.getTotalBalanceAmt(lstInvoices);
                paymentOutstandingTV.setText(getString(R.string.est_cost_format, mOutstanding));
            } else paymentOutstandingTV.setText("₹----");
        }
        // no invoices, no outstanding
        else if (invsArray != null && invsArray.length() == 0) {
            mOutstanding = 0.0;
            paymentOutstandingTV.setText(getString(R.string.est_cost_format, mOutstanding));
        } else {
            Snackbar snackbar = Snackbar.make(getWindow().getDecorView().findViewById(android.R.id.content), getString(R.string.no_internet_msg), 5000)
                    .setAction("RETRY", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            loadOutstandingSummary();
                        }
                    });
            snackbar.show();
        }

    }

    /**
     * A non-null checksum response starts the gateway payment; null ends the attempt with a
     * failure message and no retry.
     */
    @Override
    public void onServerRetrievalCompleted(JSONObject paytmresp) {
        hideProgress();
        if (paytmresp != null) {
            new PayTMPaymentController(this, this).initPayment(paytmresp);
        } else {
            CommonUtils.showSnackbar(this, getString(R.string.msg_paymentfailure));
        }
    }

    /**
     * Handles the server's answer to the sent gateway response. Null keeps mPaytmresp and offers
     * RETRY to resend it. Otherwise the field is cleared and the activity finishes with 304 and
     * payment_amount set to mPaymentAmount, which is 0.0 when the total came from invoices.
     */
    @Override
    public void onResponsePersisted(JSONObject resp) {
        Log.d(TAG, "Paytm response persisted");
        if (resp == null) {
            Snackbar snackbar = Snackbar.make(getWindow().getDecorView().findViewById(android.R.id.content),
                    getString(R.string.msg_paymentfailure), 5000)
                    .setAction("RETRY", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            persistPaytmResp(mPaytmresp);
                        }
                    });
            snackbar.show();
        } else {
            mPaytmresp = null;
            CommonUtils.showSnackbar(this, getString(R.string.msg_paymentsuccess));
            Intent returnIntent = new Intent();
            if (routeFromMap != null) {
                Bundle bd = new Bundle();
                bd.putParcelable("route_from_map", routeFromMap);
                returnIntent.putExtra("route_from_map_bundle", bd);
            }
            returnIntent.putExtra("location_wrapper", locationWrapperObject);
            returnIntent.putExtra("payment_amount", mPaymentAmount);
            setResult(304, returnIntent);
            finish();
        }
    }

    /**
     * Sends the gateway response to the server; the result comes back through onResponsePersisted.
     */
    private void persistPaytmResp(JSONObject paytmresp) {
        new PayTMCheckSumRetrieve(getApplicationContext(), mSession,
                this).sendPaytmResp(paytmresp);
    }

    /**
     * Stores the gateway response before sending it, so the retry in onResponsePersisted has it; a
     * null response leaves the screen unchanged.
     */
    @Override
    public void onPaytmResponse(String errMsg, JSONObject paytmresp) {
        if (paytmresp != null) {
            mPaytmresp = paytmresp;
            if (ConnectionDetector.getInstance(getApplicationContext()).isConnectingToInternet()) {
                persistPaytmResp(paytmresp);
            } else {
                Snackbar snackbar = Snackbar.make(getWindow().getDecorView().findViewById(android.R.id.content), getString(R.string.no_internet_msg), 5000)
                        .setAction("RETRY", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                persistPaytmResp(paytmresp);
                            }
                        });
                snackbar.show();
            }
        }
    }

    /**
     * Confirmation showing mOutstanding; it is not cancelable, so only YES or NO closes it, and
     * only YES goes on to payWithPayTM.
     */
    private void showPayTMAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle("PayTM Payment...");
        builder.setMessage(getString(R.string.confirm_paytm_payment, mOutstanding));
        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                payWithPayTM();

            }
        });
        builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface which, int dialog) {

            }
        });
        builder.show();
    }

    /**
     * Builds the checksum request from mOutstanding and mInvJSONArr; for example, a passed amount
     * of 250.0 gives {"amount":250.0,"invoices":[]}. The progress dialog shown here is hidden in
     * onServerRetrievalCompleted, and offline, RETRY reruns this method.
     */
    private void payWithPayTM() {
        ConnectionDetector cd = ConnectionDetector.getInstance(getApplicationContext());
        if (cd.isConnectingToInternet()) {
            try {
                JSONObject payItem = new JSONObject();
                payItem.put("amount", mOutstanding);
                payItem.put("invoices", mInvJSONArr);
                UserSessionManager session = new UserSessionManager(getApplicationContext(), null, 0);
                showProgress();
                new PayTMCheckSumRetrieve(getApplicationContext(), session, this).getServerPayTMChecksum(payItem);
            } catch (JSONException ex) {
                Log.e(TAG, ex.getMessage());
            }
        } else {
            Snackbar snackbar = Snackbar.make(getWindow().getDecorView().findViewById(android.R.id.content), getString(R.string.no_internet_msg), 5000)
                    .setAction("RETRY", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            payWithPayTM();
                        }
                    });
            snackbar.show();
        }
    }

    void showProgress() {
        mProgDlg.show("Loading...");
    }

    void hideProgress() {
        if (mProgDlg != null)
            mProgDlg.cancel();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.payOutstandingBtn) {
            showPayOutstandingDialog();
        }
    }

    /**
     * Asks both request classes to cancel their pending requests whenever the screen stops.
     */
    @Override
    public void onStop() {
        super.onStop();
        PayTMCheckSumRetrieve.cancelPendingReq(getApplicationContext());
        InvoiceLoader.cancelPendingUnpaidReq(getApplicationContext());
    }

    /**
     * Shows the payment-option dialog with the current outstanding amount; tapping Paytm closes it
     * and opens the confirmation alert.
     */
    private void showPayOutstandingDialog() {
        final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.dialog_pay_outstanding, null);
        ImageView dismissIV = view.findViewById(R.id.dialogDismissIV);
        final AppCompatTextView paytmTV = view.findViewById(R.id.paytmTV);
        final AppCompatTextView walletTV = view.findViewById(R.id.walletTV);
        AppCompatTextView outstandingAmountTV = view.findViewById(R.id.outstandingAmountTV);
        outstandingAmountTV.setText(getString(R.string.est_cost_format, mOutstanding));
        builder.setView(view);
        final AlertDialog alertDialog = builder.create();
        alertDialog.setCancelable(true);
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();

        if (selectedText.equalsIgnoreCase("paytm"))
            paytmTV.setTextColor(getResources().getColor(android.R.color.black));
        else
            paytmTV.setTextColor(getResources().getColor(R.color.pay_light_grey));

        dismissIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.cancel();
            }
        });
        paytmTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedText = "paytm";
                alertDialog.cancel();
                paytmTV.setTextColor(getResources().getColor(android.R.color.black));
                showPayTMAlert();
            }
        });
    }

}
