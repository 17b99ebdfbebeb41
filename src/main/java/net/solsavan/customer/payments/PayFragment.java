/*
 * Loads the user's unpaid invoices, shows the outstanding total and takes a payment for it.
 * onCreateView calls loadOutstandingSummary, and the InvoiceLoader result arrives in
 * onInvoicesLoadCompleted, which sets mOutstanding and mInvJSONArr. The pay button opens a method
 * dialog, then a confirmation, and then payWithPayTM asks the server for a checksum.
 * onServerRetrievalCompleted hands that checksum to PayTMPaymentController, whose result comes
 * back in onPaytmResponse; persistPaytmResp sends it to the server, and onResponsePersisted shows
 * success or offers a retry. The network steps are wrapped in connectivity checks with Snackbar
 * retries, and onStop cancels pending checksum and invoice requests.
 */
package net.solsavan.customer.payments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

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
import net.solsavan.customer.uiutils.CommonUtils;
import net.solsavan.customer.uiutils.LoadingDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayFragment extends Fragment implements
        View.OnClickListener, PayTMCheckSumRetrieve.PayTMCheckSumRetrieveCallbacks, InvoiceLoader.InvoiceLoaderCallbacks,
        PayTMPaymentController.PaytmListener
{
    private static final String TAG = "PaytmFragment";
    private ConstraintLayout payOutstandingBtn;
    private AppCompatTextView paymentOutstandingTV;
    private AppCompatTextView proceedTV;
    private AVLoadingIndicatorView loadingPB;
    private LoadingDialog mProgDlg;
    private UserSessionManager mSession;
    /**
     * Raw unpaid-invoice array from the last successful load. It is sent as "invoices" in
     * payWithPayTM.
     */
    private JSONArray mInvJSONArr;
    /**
     * Total from the last fresh load, or 0 when the server reports no invoices. It is shown in
     * both dialogs and sent as the payment amount, and it stays 0 until a load completes.
     */
    private double mOutstanding;
    /**
     * Holds the payment result so that a failed persist can be retried from the Snackbar. It is
     * cleared once the server confirms.
     */
    private JSONObject mPaytmresp;
    /**
     * Set in onAttach and used for the connectivity check in onPaytmResponse and by
     * persistPaytmResp.
     */
    private Context mAppContext;
    /**
     * Only "paytm" is ever assigned later. The case-insensitive compare in
     * showPayOutstandingDialog also matches this initial "Paytm", so the option starts
     * highlighted.
     */
    private String selectedText = "Paytm";

    public PayFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_pay, container, false);
        proceedTV = view.findViewById(R.id.proceedTV);
        payOutstandingBtn = view.findViewById(R.id.payOutstandingBtn);
        paymentOutstandingTV = view.findViewById(R.id.paymentOutstandingTV);
        loadingPB = view.findViewById(R.id.loadingPB);

        proceedTV.setText(R.string.btn_pay_outstanding);
        setOnClickListener();
        // Created before loadOutstandingSummary, which passes it to InvoiceLoader.
        mSession = new UserSessionManager(getActivity().getApplicationContext(), null, 0);
        mProgDlg = new LoadingDialog(getActivity());
        // Starts as an empty array, so a payment started before invoices load still sends a JSON
        // array under "invoices".
        mInvJSONArr = new JSONArray();
        loadOutstandingSummary();

        SolsaVanApp solsaVanApp = (SolsaVanApp)getActivity().getApplication();

        return view;
    }

    private void loadOutstandingSummary()
    {
        // When offline nothing is requested, and a 5-second Snackbar offers to run this method
        // again.
        if(ConnectionDetector.getInstance(getActivity().getApplicationContext()).isConnectingToInternet())
        {
            loadingPB.setVisibility(View.VISIBLE);
            InvoiceLoader unpaidLoader = new InvoiceLoader(getActivity().getApplicationContext(), mSession, PayFragment.this);
            // The result arrives later in onInvoicesLoadCompleted, which hides loadingPB again.
            unpaidLoader.getUnpaidInvoices(0, 0, true);


        }
        else
        {
            Snackbar snackbar = Snackbar.make(getActivity().getWindow().getDecorView().findViewById(android.R.id.content), getString(R.string.no_internet_msg), 5000);
            snackbar.setAction("RETRY", new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    loadOutstandingSummary();

                }
            });
            snackbar.show();
        }

    }

    private void setOnClickListener() {
        payOutstandingBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {

        if (view.getId() == R.id.payOutstandingBtn)
        {
            showPayOutstandingDialog();
        }

    }


    private void showPayOutstandingDialog()
    {


        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Inflated with no parent because the AlertDialog supplies its own container.
        View bottomSheetView = getLayoutInflater().inflate(R.layout.dialog_pay_outstanding, null);
        ImageView dismissIV = (ImageView) bottomSheetView.findViewById(R.id.dialogDismissIV);
        final AppCompatTextView paytmTV = (AppCompatTextView) bottomSheetView.findViewById(R.id.paytmTV);
        AppCompatTextView amountTV = (AppCompatTextView) bottomSheetView.findViewById(R.id.outstandingAmountTV);

        // Shows the amount from the last completed invoice load, or 0 if none has finished yet.
        amountTV.setText(getString(R.string.est_cost_format, mOutstanding));

        builder.setView(bottomSheetView);

        final AlertDialog alertDialog = builder.create();
        alertDialog.setCancelable(true);
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();

        // Colors the single option black when it is the current choice and grey otherwise.
        if(selectedText.equalsIgnoreCase("paytm"))
        {
            paytmTV.setTextColor(getActivity().getResources().getColor(android.R.color.black));
        }
        else
        {
            paytmTV.setTextColor(getActivity().getResources().getColor(R.color.pay_light_grey));
        }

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
                // The picker dialog is closed before the confirmation opens, so only one dialog is
                // on screen.
                alertDialog.cancel();
                paytmTV.setTextColor(getActivity().getResources().getColor(android.R.color.black));
                showPayTMAlert();
            }
        });

    }

    private void showPayTMAlert()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Not cancelable, so the user must answer. NO only closes the dialog.
        builder.setCancelable(false);
        builder.setTitle("PayTM Payment...");
        builder.setMessage(getString(R.string.confirm_paytm_payment, mOutstanding));

        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                payWithPayTM();
            }
        });
        builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {

            }
        });
        builder.show();
    }

    private void payWithPayTM()
    {
        if(ConnectionDetector.getInstance(getActivity().getApplicationContext()).isConnectingToInternet())
        {
            JSONObject paytmParamsObj = null;
            try
            {
                paytmParamsObj = new JSONObject();

                paytmParamsObj.put("amount", mOutstanding);
                paytmParamsObj.put("invoices", mInvJSONArr);

                final UserSessionManager mSession = new UserSessionManager(getActivity().getApplicationContext(), null, 0);
                // The progress dialog stays up until onServerRetrievalCompleted calls
                // hideProgress.
                showProgress();
                PayTMCheckSumRetrieve paytmCheckSumRetrieve = new PayTMCheckSumRetrieve(getActivity().getApplicationContext(), mSession, PayFragment.this);
                paytmCheckSumRetrieve.getServerPayTMChecksum(paytmParamsObj);
            }
            catch(JSONException ex)
            {
                // JSONObject.put throws for a NaN or infinite amount. In that case the error is
                // only logged, no request is sent and no progress dialog has been shown.
                Log.e(TAG, ex.getMessage());
            }

        }
        else
        {
            Snackbar snackbar = Snackbar.make(getActivity().getWindow().getDecorView().findViewById(android.R.id.content), getString(R.string.no_internet_msg), 5000);
            snackbar.setAction("RETRY", new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    payWithPayTM();

                }
            });
            snackbar.show();
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Requests still pending for the checksum or for unpaid invoices are cancelled whenever
        // the fragment stops.
        PayTMCheckSumRetrieve.cancelPendingReq(getActivity().getApplicationContext());
        InvoiceLoader.cancelPendingUnpaidReq(getActivity().getApplicationContext());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mAppContext = context.getApplicationContext();
    }


    @Override
    public void onDetach() {
        super.onDetach();
    }

    void showProgress()
    {
        mProgDlg.show("Loading...");
    }
    void hideProgress()
    {
        if(mProgDlg != null){
            mProgDlg.cancel();
        }
    }


    @Override
    public void onInvoicesLoadCompleted(boolean isCache, JSONArray unpaidJsonArr)
    {
        // Late results are ignored once the fragment is detached. getActivity is also checked
        // because the views and resources below need it.
        if(isDetached())
        {
            return;
        }
        else
        {
            if(getActivity() != null)
            {
                loadingPB.setVisibility(View.GONE);
                // There are three cases. A fresh non-empty array sets the total; an empty array
                // means nothing is owed; anything else, a null or a cached non-empty array, is
                // treated as a failed load and offers a retry. A cached empty array still lands in
                // the second case and shows 0.
                if(unpaidJsonArr != null && unpaidJsonArr.length() > 0 && !isCache)
                {
                    // Stored together with the amount so that payWithPayTM sends exactly these
                    // invoices with it.
                    Invoices unpaidInv = new Invoices(unpaidJsonArr);
                    List<ITransportItem> unpaidLst = unpaidInv.getInvoicesLst();
                    if(unpaidLst.size() > 0)
                    {
                        mInvJSONArr = unpaidJsonArr;
                        mOutstanding = Invoices.getTotalBalanceAmt(unpaidLst);
                        paymentOutstandingTV.setText(getActivity().getString(R.string.est_cost_format, mOutstanding));
                    }
                    else
                    {
                        // The array had entries but none became invoices, so mOutstanding and
                        // mInvJSONArr keep their previous values.
                        paymentOutstandingTV.setText("₹----");
                    }
                }
                else if((unpaidJsonArr!= null) && (unpaidJsonArr.length() == 0))
                {
                    // Nothing owed is shown through the same format string, not with the dashes
                    // used when no invoice could be read.
                    mOutstanding = 0;
                    paymentOutstandingTV.setText(getString(R.string.est_cost_format, mOutstanding));
                }
                else
                {
                    Snackbar snackbar = Snackbar.make(getActivity().getWindow().getDecorView().findViewById(android.R.id.content), getString(R.string.no_internet_msg), 5000);
                    snackbar.setAction("RETRY", new View.OnClickListener() {
                        @Override
                        public void onClick(View view)
                        {
                            loadOutstandingSummary();

                        }
                    });
                    snackbar.show();
                }

            }


        }
    }

    @Override
    public void onServerRetrievalCompleted(JSONObject jsonObject)
    {
        // A checksum that arrives after detach is dropped, so no payment starts.
        if (isDetached())
        {
            return;
        }

        // The progress dialog closes whether or not a checksum came back. A null response ends the
        // flow here with no message.
        hideProgress();
        if(jsonObject != null)
        {
            // The controller reports back to this fragment through onPaytmResponse.
            PayTMPaymentController paytmPayment = new PayTMPaymentController(getActivity(), PayFragment.this);
            paytmPayment.initPayment(jsonObject);
        }

    }

    @Override
    public void onResponsePersisted(JSONObject result)
    {
        if (isDetached())
        {
            return;
        }

        Log.d(TAG, "Paytm response persisted");
        // A null result means the server did not confirm. mPaytmresp is still held, so the retry
        // resends the same response.
        if(result == null)
        {
            if(getActivity() != null)
            {
                Snackbar snackbar = Snackbar.make(getActivity().getWindow().getDecorView().findViewById(android.R.id.content), getString(R.string.msg_paymentfailure), 5000);
                snackbar.setAction("RETRY", new View.OnClickListener() {
                    @Override
                    public void onClick(View view)
                    {
                        persistPaytmResp(mPaytmresp);

                    }
                });
                snackbar.show();

            }
        }
        else
        {
            // Cleared only after the server confirms, so until then the response stays available
            // for a retry.
            mPaytmresp = null;
            if(getActivity() != null)
            {
                CommonUtils.showSnackbar(getActivity(), getString(R.string.msg_paymentsuccess));
            }
        }
    }

    @Override
    public void onPaytmResponse(final String paytmfailure, final JSONObject paytmResp)
    {
        if (isDetached())
        {
            return;
        }

        // A null response is ignored, and the failure text is not shown.
        if(paytmResp != null)
        {
            // Saved before the connectivity check so that the failure path in onResponsePersisted
            // can resend it later.
            mPaytmresp = paytmResp;
            if (ConnectionDetector.getInstance(mAppContext).isConnectingToInternet())
            {
                persistPaytmResp(paytmResp);
            }
            else
            {
                if(getActivity() != null)
                {
                    Snackbar snackbar = Snackbar.make(getActivity().getWindow().getDecorView().findViewById(android.R.id.content), getString(R.string.no_internet_msg), 5000);
                    snackbar.setAction("RETRY", new View.OnClickListener() {
                        @Override
                        public void onClick(View view)
                        {
                            persistPaytmResp(paytmResp);

                        }
                    });
                    snackbar.show();

                }

            }
        }
    }

    /**
     * Reached from Snackbar retries, so it uses the application context kept at attach, as the
     * fragment may have lost its activity when the retry is tapped.
     */
    private void persistPaytmResp(JSONObject paytmResp)
    {
        PayTMCheckSumRetrieve paytmCheckSumRetrieve = new PayTMCheckSumRetrieve(mAppContext, mSession, PayFragment.this);
        paytmCheckSumRetrieve.sendPaytmResp(paytmResp);
    }


}
