/*
 * Shows the customer's total outstanding balance and lets them pay it through Paytm. When the view
 * is created, loadOutstandingSummary fetches the unpaid invoices. onInvoicesLoadCompleted keeps
 * the raw invoice array and the summed balance. The pay button opens a confirmation dialog; YES
 * calls payWithPayTM, which sends the amount and the invoices to the server to obtain a checksum.
 * onServerRetrievalCompleted passes that reply to PayTMPaymentController. The controller's result
 * arrives in onPaytmResponse, is sent to the server by persistPaytmResp, and is confirmed in
 * onResponsePersisted. While the invoice load or the checksum request runs, a non-cancelable
 * progress dialog is shown; it is closed by the callback or by a 25-second timeout.
 */
package net.solsavan.customer.payments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.solsavan.models.Invoices;
import com.solsavan.models.iface.ITransportItem;
import com.solsavan.tedataservices.AsyncTasks.InvoiceLoader;
import com.solsavan.tedataservices.AsyncTasks.PayTMCheckSumRetrieve;
import com.solsavan.teutilslib.ConnectionDetector;
import com.solsavan.teutilslib.UserSessionManager;

import java.util.List;

import net.solsavan.customer.R;
import net.solsavan.customer.SolsaVanApp;
import net.solsavan.customer.uiutils.ProgressDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 */
public class PaytmFragment extends Fragment implements PayTMCheckSumRetrieve.PayTMCheckSumRetrieveCallbacks,
        InvoiceLoader.InvoiceLoaderCallbacks, PayTMPaymentController.PaytmListener{

    private static final String TAG ="PaytmFragment";

    /**
     * Amount to pay, shown in the confirmation dialog and sent as "amount". It stays 0 until
     * invoices load and is set to 0 when none are unpaid.
     */
    private double mOutstanding;
    /**
     * Unpaid invoices sent with the payment. It starts as an empty array, so paying before the
     * load finishes sends no invoices.
     */
    private JSONArray mInvJSONArr;
    private TextView mOutstandingVw;

    private UserSessionManager mSession;

    private ProgressDialog mProgDlg;

    private Handler m_progressViewHandler;
    /**
     * Timeout task that dismisses the progress dialog when no callback has done so; each
     * completion callback removes it first.
     */
    private Runnable m_progressViewHandlerTask =new Runnable() {

        @Override
        public void run() {

            if(mProgDlg!=null)
            {

                mProgDlg.dismiss();
                m_progressViewHandler.removeCallbacks(m_progressViewHandlerTask);

            }

        }

    };

    private CoordinatorLayout mCoordinatorLayout;

    /**
     * Paytm result whose save has not yet been confirmed. It is kept for the retry in
     * onResponsePersisted and cleared once the save succeeds.
     */
    private JSONObject mPaytmresp;

    public static PaytmFragment newInstance() {
        PaytmFragment fragment = new PaytmFragment();

        return fragment;
    }
    public PaytmFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v= inflater.inflate(R.layout.fragment_paytm, container, false);

        Button payButton = v.findViewById(R.id.pay_button);
        mOutstandingVw=  v.findViewById(R.id.outstandingView);

        // Snackbars are anchored to the activity's coordinator layout, which is looked up in the
        // activity rather than in this fragment's view.
        mCoordinatorLayout = (CoordinatorLayout) getActivity().findViewById(R.id.coordinatorLayout);
        mSession = new UserSessionManager(getActivity().getApplicationContext(),null,0);

        mProgDlg = new ProgressDialog();

        mInvJSONArr = new JSONArray();

        // The balance is loaded as soon as the view exists, before the user can press pay.
        loadOutstandingSummary();

        SolsaVanApp teApp= (SolsaVanApp) getActivity().getApplication();


        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                showPayTMAlert();
            }
        });

        return v;
    }

    private void showPayTMAlert() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        // The dialog cannot be dismissed without a choice, and only YES starts the payment. The
        // message is formatted with mOutstanding as it stands when the dialog opens.
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setTitle("Online Payment...");
        alertDialogBuilder.setMessage(getString(R.string.confirm_paytm_payment, mOutstanding));

        alertDialogBuilder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {

                payWithPayTM();
            }
        });

        alertDialogBuilder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
            }
        });

        AlertDialog alertD = alertDialogBuilder.create();
        alertD.show();
    }

    private void loadOutstandingSummary() {

        // When offline, no dialog or request is started; the retry action reruns this whole
        // method.
        if (ConnectionDetector.getInstance(getActivity().getApplicationContext()).isConnectingToInternet()) {

            mProgDlg.setCancelable(false);
            mProgDlg.show(getFragmentManager(), "progress");

            m_progressViewHandler = new Handler();
            // The dialog is shown first, then the 25000 ms timeout is posted, so the dialog closes
            // even if the invoice callback never arrives.
            m_progressViewHandler.postDelayed(m_progressViewHandlerTask, 25000L);


            InvoiceLoader invoiceLoader = new InvoiceLoader(getActivity().getApplicationContext(), mSession, this);
            invoiceLoader.getUnpaidInvoices(0, 0, true);
        } else {

            Snackbar.make(mCoordinatorLayout, getString(R.string.no_internet_msg), 5000)
                    .setAction("RETRY", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            loadOutstandingSummary();
                        }
                    })
                    .show();

        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);


    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Removes the pending timeout so it cannot run after the fragment detaches.
        if (m_progressViewHandler!=null){
            m_progressViewHandler.removeCallbacks(m_progressViewHandlerTask);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // When the fragment stops, it removes the timeout and cancels pending checksum and
        // unpaid-invoice requests.
        if (m_progressViewHandler!=null){
            m_progressViewHandler.removeCallbacks(m_progressViewHandlerTask);
        }
        PayTMCheckSumRetrieve.cancelPendingReq(getActivity().getApplicationContext());

        InvoiceLoader.cancelPendingUnpaidReq(getActivity().getApplicationContext());
    }


    private void payWithPayTM() {
        if (ConnectionDetector.getInstance(getActivity().getApplicationContext()).isConnectingToInternet()) {
            try {
                // Request body, for example {"amount": 350.0, "invoices": [...]}, built from the
                // loaded balance and the invoice array.
                JSONObject transpObj = new JSONObject();

                transpObj.put("amount", mOutstanding);
                transpObj.put("invoices", mInvJSONArr);


                UserSessionManager session = new UserSessionManager(getActivity().getApplicationContext(),
                        null, 0);

                // The progress dialog and timeout start only after the body has been built, so a
                // JSONException leaves no dialog open.
                mProgDlg.setCancelable(false);
                mProgDlg.show(getFragmentManager(), "progress");

                m_progressViewHandler = new Handler();
                m_progressViewHandler.postDelayed(m_progressViewHandlerTask, 25000L);


                PayTMCheckSumRetrieve PayTMCheckSumRetrieve = new PayTMCheckSumRetrieve(getActivity().getApplicationContext(), session, this);
                PayTMCheckSumRetrieve.getServerPayTMChecksum(transpObj);


            }
            catch (JSONException ex)
            {
                // A failure while building the body is only logged; no request is sent and the
                // user sees nothing.
                Log.e(TAG, ex.getMessage());
            }

        } else {
            Snackbar.make(mCoordinatorLayout, getString(R.string.no_internet_msg), 5000)
                    .setAction("RETRY", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            //RE try payment
                            payWithPayTM();

                        }
                    })
                    .show();
        }
    }

    @Override
    public void onServerRetrievalCompleted(JSONObject checkSumResp) {
        if (isDetached()) {
            return;
        }
        // Removes the timeout and closes the dialog before the payment screen starts.
        if (m_progressViewHandler != null) {

            m_progressViewHandler.removeCallbacks(m_progressViewHandlerTask);
        }

        if (mProgDlg != null) {

            mProgDlg.dismiss();
        }

        // A null checksum reply ends the flow here, with no payment and no message.
        if (checkSumResp!=null) {

            // The controller receives the activity and this fragment as its listener; its outcome
            // comes back through onPaytmResponse.
            PayTMPaymentController payController = new PayTMPaymentController(getActivity(), this);
            payController.initPayment(checkSumResp);

        }
    }

    @Override
    public void onResponsePersisted(JSONObject response) {
        if (isDetached()) {
            return;
        }

        Log.d(TAG, "Paytm response persisted");

        // A null reply means the save failed; the retry resends mPaytmresp, which still holds the
        // unsaved result.
        if (response==null)
        {
            // prompt for persist again
            Snackbar.make(mCoordinatorLayout, getString(R.string.msg_paymentfailure), 5000)
                    .setAction("RETRY", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            //RE try saving

                            persistPaytmResp(mPaytmresp);

                        }
                    })
                    .show();
        }
        else{

            // Cleared only after a confirmed save, so a retry never resends a result that has
            // already been stored.
            mPaytmresp=null;
            Snackbar.make(mCoordinatorLayout, getString(R.string.msg_paymentsuccess), 5000)
                    .show();

        }

    }

    @Override
    public void onInvoicesLoadCompleted(boolean error, JSONArray invoices) {
        if (isDetached()) {
            return;
        }
        if (m_progressViewHandler != null) {

            m_progressViewHandler.removeCallbacks(m_progressViewHandlerTask);
        }

        if (mProgDlg != null) {

            mProgDlg.dismiss();
        }

        // There are three cases. A non-empty array without error sets the balance. An empty array
        // sets it to 0 even if the error flag is set. A null array, or an error with items, offers
        // a retry.
        if (invoices !=null && invoices.length() > 0 && !error) {

            // The raw array is stored before parsing; if parsing yields no items, the displayed
            // balance stays unchanged while the stored invoices are still replaced.
            mInvJSONArr=invoices;
            Invoices obj = new Invoices(invoices);

            List<ITransportItem> lst = obj.getInvoicesLst();

            if (lst.size() > 0) {
                // The balance is the value Invoices.getTotalBalanceAmt computes over the parsed
                // list, and it is shown through the cost format string.
                mOutstanding= Invoices.getTotalBalanceAmt(lst);
                mOutstandingVw.setText(getString(R.string.est_cost_format, mOutstanding));

            }
        } else if (invoices !=null &&  invoices.length()==0) {
            // no outstanding amt

            mOutstanding=0;
            mOutstandingVw.setText(getString(R.string.est_cost_format, mOutstanding));


        } else  {

            Snackbar.make(mCoordinatorLayout, getString(R.string.no_internet_msg), 5000)
                    .setAction("RETRY", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            //RE try loading
                            loadOutstandingSummary();

                        }
                    })
                    .show();
        }
    }


    /**
     * This method does no connectivity check of its own. onPaytmResponse checks first, while the
     * retry in onResponsePersisted calls it directly. The server's reply arrives in
     * onResponsePersisted.
     */
    private void persistPaytmResp(JSONObject response) {

        PayTMCheckSumRetrieve PayTMCheckSumRetrieve = new PayTMCheckSumRetrieve(getActivity().getApplicationContext(), mSession, this);
        PayTMCheckSumRetrieve.sendPaytmResp(response);

    }

    @Override
    public void onPaytmResponse(String s, final JSONObject response) {

        if (isDetached()) {
            return;
        }
        // A null Paytm response is ignored, with nothing stored and nothing shown.
        if (response!=null) {

            // Keep the response so a failed persist can be retried.
            mPaytmresp=response;
            if (ConnectionDetector.getInstance(getActivity().getApplicationContext()).isConnectingToInternet()) {

                persistPaytmResp(response);
            }
            else {
                Snackbar.make(mCoordinatorLayout, getString(R.string.no_internet_msg), 5000)
                        .setAction("RETRY", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                //RE try saving
                                persistPaytmResp(response);

                            }
                        })
                        .show();
            }
        }

    }
}
