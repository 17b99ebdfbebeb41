/*
 * Shows the customer's wallet: the current balance, a horizontal list of top-up amounts, and a
 * paged history of payments with refunds. Picking an amount stores it in mPaymentAmt. The
 * add-money button asks for confirmation, requests a PayTM checksum from the server, hands the
 * response to PayTMPaymentController, and sends the gateway's result back to the server to be
 * stored. Once the server confirms storage, the route, locations and custom amount received
 * through newInstance go back to the host activity through WalletCallbacks.onAddMoney. Most
 * network calls are skipped when offline and replaced by a Snackbar, usually with a retry action.
 */
package net.solsavan.customer.easycash;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.snackbar.Snackbar;
import com.solsavan.models.CustPayments;
import com.solsavan.models.User;
import com.solsavan.models.iface.ICustPayment;
import com.solsavan.tedataservices.AsyncTasks.CustomerPaymentsLoader;
import com.solsavan.tedataservices.AsyncTasks.PayTMCheckSumRetrieve;
import com.solsavan.teutilslib.ConnectionDetector;
import com.solsavan.teutilslib.EndlessRecyclerViewScrollListener;
import com.solsavan.teutilslib.UserSessionManager;

import java.util.ArrayList;
import java.util.List;

import net.solsavan.customer.R;
import net.solsavan.customer.SolsaVanApp;
import net.solsavan.customer.home.LocationWrapperObject;
import net.solsavan.customer.payments.PayTMPaymentController;
import net.solsavan.customer.payments.PaymentsAdapter;
import net.solsavan.customer.uiutils.LoadingDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the results of every request it starts: payment pages, wallet summary, refunds,
 * checksum retrieval and the PayTM controller all report back into this fragment.
 */
public class WalletNewFragment extends Fragment implements CustomerPaymentsLoader.CustomerPaymentsCallbacks
                                                            ,CustomerPaymentsLoader.WalletCallbacks,
                                                            PayTMCheckSumRetrieve.PayTMCheckSumRetrieveCallbacks,
                                                            PayTMPaymentController.PaytmListener, PaymentsAdapter.RefundItemCallback,
                                                             CustomerPaymentsLoader.CustomerPaymentRefundCallbacks,
                                                            View.OnClickListener{


    /**
     * Implemented by the host activity. onAttach casts the context to this type, and onAddMoney
     * receives the intent built after a successful payment has been stored.
     */
    public interface WalletCallbacks{
        void onAddMoney(Intent intentAddMoney);

    }

    private RecyclerView addEasyCashRV, walletHistoryRV;
    private EasyCashSelectionAdapter adapter;
    private LoadingDialog loadingDialog;
    /**
     * Backing list for the amount selector; initRV rebuilds it and tile taps change its items in
     * place, so the adapter sees selection changes.
     */
    private List<WalletCashItem> walletCashItems = new ArrayList<>();
    /**
     * Balance shown before the summary response arrives; onWalletGetCompleted works with its own
     * local value, so this field keeps 0.0.
     */
    double wallet = 0.0;
    private UserSessionManager mSession;
    /**
     * Amount sent in the checksum request. It starts at the 1000 tile's value and is replaced by
     * the custom amount in initRV or by a tile tap.
     */
    private double mPaymentAmt = 1000.0;
    private User mUser;
    /**
     * Last gateway result passed to the server, kept so the failure Snackbar can resend it; set to
     * null once the server stores it.
     */
    private JSONObject mPaytmresp;
    private AppCompatButton addMoneyBtn;
    private View parentLayout;

    private WalletCallbacks mCallbacks;

    private static final String TAG = "EasyCashFrag";

    private PaymentsAdapter mPaymentsAdapter;
    /**
     * Page size for history requests; a page shorter than this marks the end of the list.
     */
    private static final int ITEMS_PER_PAGE = 20;
    private List<ICustPayment> mPaymentsLst;
    private EndlessRecyclerViewScrollListener mScrollListener;
    /**
     * Page index of the most recent history request, reused by the retry actions.
     */
    private int mPage;
    private AppCompatTextView currentBalanceTV, myWalletTV;
    private LocationWrapperObject mlocationWrapperObject;
    private PolylineOptions mrouteFromMap;
    /**
     * Amount passed to newInstance; when above zero it becomes an extra tile and the default
     * selection.
     */
    private double mCustomPayment;



    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param mrouteFromMap route drawn on the map
     * @param locationWrapperObject selected locations
     * @param paymentAmount custom amount to add, or 0
     * @return A new instance of fragment WalletNewFragment.
     */
    public static WalletNewFragment newInstance(PolylineOptions mrouteFromMap, LocationWrapperObject locationWrapperObject,
                                                double paymentAmount) {
        // onCreate reads these same keys back, and onResponsePersisted returns the route under
        // route_from_map inside a nested bundle.
        WalletNewFragment fragment = new WalletNewFragment();
        Bundle args = new Bundle();
        args.putParcelable("route_from_map", mrouteFromMap);
        args.putSerializable("location_wrapper", locationWrapperObject);
        args.putDouble("payment_amount", paymentAmount);
        fragment.setArguments(args);
        return fragment;
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);


        // Without arguments the fields keep their defaults: mCustomPayment is 0.0 and the route
        // and locations are null.
        if (getArguments() != null) {
            mlocationWrapperObject = (LocationWrapperObject) getArguments().getSerializable("location_wrapper");
            mrouteFromMap = getArguments().getParcelable("route_from_map");
            mCustomPayment = getArguments().getDouble("payment_amount");

        }

    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_wallet_new, container, false);

        addEasyCashRV = view.findViewById(R.id.addEasyCashRV);
        walletHistoryRV = view.findViewById(R.id.walletHistoryRV);
        addMoneyBtn = view.findViewById(R.id.addMoneyBtn);
        currentBalanceTV = view.findViewById(R.id.currentBalanceTV);
        myWalletTV = view.findViewById(R.id.myWalletTV);
        // Snackbars anchor to the activity's content view rather than to this fragment's root.
        parentLayout = getActivity().getWindow().getDecorView().findViewById(android.R.id.content);
        loadingDialog = new LoadingDialog();
        mSession = new UserSessionManager(getActivity().getApplicationContext()
                , null, getResources().getInteger(android.R.integer.config_shortAnimTime));


        // The balance shows 0.0 through est_cost_format until the summary response replaces it.
        currentBalanceTV.setText(getString(R.string.est_cost_format, wallet));

        // The wallet label shows the cached user's contact; with no cached user it keeps the text
        // from the layout.
        SolsaVanApp app = (SolsaVanApp) getActivity().getApplication();
        if (app != null) {
            mUser = app.getUser_2();
        }
        if (mUser != null) {
            myWalletTV.setText(mUser.getContact());
        }




        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        walletHistoryRV.setLayoutManager(mLayoutManager);

        // The listener's page number is lowered by one before the request, so page 1 requests page
        // 0. History requests start only from this callback or from a retry action.
        mScrollListener = new EndlessRecyclerViewScrollListener(mLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                Log.i(TAG, "page = " + page);
                loadPayments(page - 1);
            }
        };
        mSession = new UserSessionManager(getActivity().getApplicationContext()
                , null, getResources().getInteger(android.R.integer.config_shortAnimTime));
        walletHistoryRV.addOnScrollListener(mScrollListener);
        mPaymentsLst = new ArrayList<>();
        // The adapter wraps mPaymentsLst, so a new page appears by appending to that list and
        // signalling the inserted range. Refund taps come back to this fragment.
        mPaymentsAdapter = new PaymentsAdapter(mPaymentsLst, getActivity(), this);
        walletHistoryRV.setAdapter(mPaymentsAdapter);






        // The summary request uses mSession and parentLayout, so both must be set before this
        // call.
        loadWalletSummary();
        setOnclickListener();
        initRV();

        return view;
    }




    @Override
    public void onDetach() {
        super.onDetach();
        // Empties the history and resets the listener's paging state, so a later view starts
        // paging again from the first page.
        mPaymentsLst.clear();
        mPaymentsAdapter.notifyDataSetChanged();
        mScrollListener.resetState();

    }



    @Override
    public void onStop() {
        super.onStop();
        // Pending payment-list and checksum requests are cancelled through the application context
        // each time the fragment stops.
        CustomerPaymentsLoader.cancelPendingCustPaymentsReq(getActivity().getApplicationContext());
        PayTMCheckSumRetrieve.cancelPendingReq(getActivity().getApplicationContext());
    }

    private void setOnclickListener() {

        addMoneyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                showPayTMAlert();

            }
        });
    }

    /**
     * Requests one history page; the result arrives in onPaymentsLoadCompleted. mPage is set
     * before the connectivity check, so an offline retry asks for the same page.
     */
    private void loadPayments(int page) {
        mPage = page;

        if (ConnectionDetector.getInstance(getActivity().getApplicationContext()).isConnectingToInternet()) {

            CustomerPaymentsLoader loader = new CustomerPaymentsLoader(getActivity().getApplicationContext(), mSession, this);
            loader.getCustomerPayments(page, ITEMS_PER_PAGE, true);
        } else {
            Snackbar.make(parentLayout, getString(R.string.no_internet_msg), 5000).setAction("RETRY", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    loadPayments(mPage);
                }
            }).show();
        }

    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


    }


    //Loads the recyclerview with wallet items and handles selection
    private void initRV() {
        // Cleared first because the list field outlives the view; without this, a recreated view
        // would add every tile a second time.
        walletCashItems.clear();



        // Example: newInstance(route, locs, 750.0) gives the tiles "₹ 750.0" (selected), 1000,
        // 2500 and 5000, with mPaymentAmt 750.0. With 0 the tiles are 1000 (selected), 2500 and
        // 5000, and mPaymentAmt stays 1000.
        if (mCustomPayment > 0.0) {
            mPaymentAmt = mCustomPayment;
            walletCashItems.add(new WalletCashItem("₹ " + String.valueOf(mCustomPayment), mCustomPayment, true));
        }


        walletCashItems.add(new WalletCashItem("₹ 1000", 1000, mCustomPayment != 0.0 ? false : true));
        walletCashItems.add(new WalletCashItem("₹ 2500", 2500, false));
        walletCashItems.add(new WalletCashItem("₹ 5000", 5000, false));

        adapter = new EasyCashSelectionAdapter(walletCashItems, getActivity()   );
        addEasyCashRV.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        addEasyCashRV.setAdapter(adapter);

        // A tap marks the tapped tile selected, takes its amount as the payment amount and clears
        // every other selection, so afterwards only that tile is selected.
        adapter.setCashSelectionCallbackListener(new EasyCashSelectionAdapter.OnCashSelectionCallback() {
            @Override
            public void onCashSelectedCallback(int position) {

                walletCashItems.get(position).setSelected(true);
                mPaymentAmt = walletCashItems.get(position).getAmount();
                Log.i(TAG, "amount=" + mPaymentAmt + " position=" + position);
                disableOthers(position);

            }

        });

    }

    /**
     * Deselects every tile except the given index, then redraws the whole list, which also shows
     * the selection the caller has just set.
     */
    private void disableOthers(int except) {

        for (int j = 0; j < walletCashItems.size(); j++) {
            if (j != except) {

                if (walletCashItems.get(j).isSelected()) {
                    walletCashItems.get(j).setSelected(false);
                }
            }
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onPaymentsLoadCompleted(boolean error, JSONArray paymentsArray) {
        // A response arriving while the fragment is not resumed is dropped and nothing is
        // appended.
        if (!isResumed() || isDetached()) {
            return;
        }

        if (!error && paymentsArray != null) {

            Log.i(TAG, String.valueOf(paymentsArray.length()));
            // Example: with 20 rows shown and a page of 20 arriving, insertStart is 20 and rows 20
            // to 39 are signalled as inserted.
            List<ICustPayment> tmpPaymentsLst = new CustPayments(paymentsArray).getpaymentsLst();
            int insertStart = mPaymentsLst.size();
            mPaymentsLst.addAll(tmpPaymentsLst);
            // The pool is cleared and only the appended rows are signalled as inserted.
            walletHistoryRV.getRecycledViewPool().clear();
            mPaymentsAdapter.notifyItemRangeInserted(insertStart, tmpPaymentsLst.size());



            // A page shorter than ITEMS_PER_PAGE, including an empty one, means the server has no
            // more rows, so the adapter's progress item is removed.
            if (tmpPaymentsLst.size() < ITEMS_PER_PAGE) {
                mPaymentsAdapter.removeProgress();
            }



        } else {

            // An error or a null array offers to reload the same page.
            Snackbar.make(parentLayout, getString(R.string.no_internet_msg), 5000).setAction("RETRY", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    loadPayments(mPage);
                }
            }).show();
        }
    }

    /**
     * Starts a payment by asking the server for a PayTM checksum for mPaymentAmt; the response
     * arrives in onServerRetrievalCompleted.
     */
    private void payWithPayTM() {

        if (ConnectionDetector.getInstance(getActivity().getApplicationContext()).isConnectingToInternet()) {

            try {
                JSONObject payTMreq = new JSONObject();
                // The request carries only the amount and an empty invoice list.
                payTMreq.put("amount", mPaymentAmt);
                payTMreq.put("invoices", new JSONArray());
                UserSessionManager session = new UserSessionManager(getActivity().getApplicationContext(), null, 0);

                // The loading dialog shown here is hidden in onServerRetrievalCompleted.
                showProgress();
                PayTMCheckSumRetrieve paytm = new PayTMCheckSumRetrieve(getActivity().getApplicationContext()
                , session, this);
                paytm.getServerPayTMChecksum(payTMreq);


            } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
            }
        } else {
            Toast.makeText(getActivity().getApplicationContext(), getString(R.string.no_internet_msg), Toast.LENGTH_LONG).show();
        }
    }




    void showProgress() {
        loadingDialog.show("Loading...");
    }

    void hideProgress() {
        loadingDialog.cancel();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only an Activity context is cast. A host activity that does not implement
        // WalletCallbacks fails here with a ClassCastException that carries a clearer message; any
        // other context leaves mCallbacks null.
        try{
            if(context instanceof Activity){
                mCallbacks = (WalletCallbacks) context;
            }
        } catch (ClassCastException e){
            throw new ClassCastException("Activity must implement WalletCallbacks.");
        }
    }

    @Override
    public void onWalletGetCompleted(boolean error, JSONArray response) {

        if (isDetached() || getActivity() == null) {
            return;
        }


        try {

            // A null or empty response without an error leaves the balance unchanged and shows
            // nothing; only an error offers to retry the summary.
            if (response == null || response.length() <= 0|| error) {


                 if(error){
                     Snackbar.make(parentLayout, getActivity().getString(R.string.no_internet_msg), 5000).setAction("RETRY", new View.OnClickListener() {
                         @Override
                         public void onClick(View view) {
                             loadWalletSummary();
                         }
                     }).show();
                 }

            } else {

                // Only the first object is read. Its balance is read as a string, and an empty
                // value or the text "null" leaves the shown balance at 0.0.
                JSONObject data = response.getJSONObject(0);

                double wallet = 0.0;
                if (data != null && data.has("balance")) {
                    String result = data.getString("balance");
                    if (!result.isEmpty() && !result.equals("null")) {
                        wallet = Double.parseDouble(result);
                        Log.i(TAG, "wallet=" + wallet);

                    }
                }

                currentBalanceTV.setText(getActivity().getString(R.string.est_cost_format, wallet));



            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Requests the wallet balance; the result arrives in onWalletGetCompleted, whose retry action
     * calls this method again.
     */
    private void loadWalletSummary() {

        if (ConnectionDetector.getInstance(getActivity().getApplicationContext()).isConnectingToInternet()) {
            CustomerPaymentsLoader loader = new CustomerPaymentsLoader(getActivity()
            .getApplicationContext(), mSession);
            loader.getExcessPaymentsSummary(this);
        } else {
            Snackbar.make(parentLayout, getString(R.string.no_internet_msg), 5000).setAction("RETRY", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    loadWalletSummary();
                }
            }).show();
        }

    }

    @Override
    public void onServerRetrievalCompleted(JSONObject serverResponse) {
        if (isDetached()) {
            return;
        }
        // The dialog is hidden for a null response too; the payment then does not start.
        hideProgress();
        if (serverResponse != null) {
            //Start PayTM initialization here.
            PayTMPaymentController paymentController =
                    new PayTMPaymentController(getActivity(), this);
            // The controller reports the gateway outcome through onPaytmResponse.
            paymentController.initPayment(serverResponse);
        }

    }

    @Override
    public void onResponsePersisted(JSONObject serverResponse) {
        if (isDetached()) {
            return;
        }
        Log.d(TAG, "Paytm response persisted");
        // A null response means the server did not store the result; the retry resends mPaytmresp,
        // the last result received in onPaytmResponse.
        if (serverResponse == null) {
            //Payment failure message with retry
            Snackbar.make(parentLayout, getString(R.string.msg_paymentfailure), 5000).setAction("RETRY", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    persistPaytmResp(mPaytmresp);
                }
            }).show();
        } else {
            //TXN was success. Pass the route details back to the host.
            mPaytmresp = null;
            if (getActivity() != null) {
                Snackbar.make(parentLayout, getString(R.string.msg_paymentsuccess), 5000).show();
            }

            // The route is nested in its own bundle under route_from_map_bundle, while the
            // locations and custom amount are top-level extras, so the host must read them with
            // these keys.
            Bundle bundles = new Bundle();
            bundles.putParcelable("route_from_map", mrouteFromMap);
            Intent mIntent = new Intent();
            mIntent.putExtra("route_from_map_bundle", bundles);
            mIntent.putExtra("location_wrapper", mlocationWrapperObject);
            mIntent.putExtra("payment_amount", mCustomPayment);
            // mCallbacks is set only when onAttach received an Activity.
            mCallbacks.onAddMoney(mIntent);



        }
    }

    /**
     * Sends a gateway result to the server to be stored; the outcome arrives in
     * onResponsePersisted.
     */
    private void persistPaytmResp(JSONObject paytmResp) {
        PayTMCheckSumRetrieve paytmCheckSumRetrieve = new PayTMCheckSumRetrieve(getActivity().getApplicationContext()
        , mSession, this);
        paytmCheckSumRetrieve.sendPaytmResp(paytmResp);
    }

    @Override
    public void onPaytmResponse(String paymentStatus, JSONObject serverinput) {

        if (isDetached()) {
            return;
        }
        //Store serverinput and send it to the server.
        if (serverinput != null) {
            // Stored before sending so the failure retry in onResponsePersisted can resend it; a
            // null result is neither stored nor sent.
            mPaytmresp = serverinput;
            if (ConnectionDetector.getInstance(getActivity().getApplicationContext()).isConnectingToInternet()) {

                persistPaytmResp(serverinput);

            } else {
                // The offline retry captures this result instead of reading mPaytmresp when
                // tapped.
                final JSONObject tmpserverinput = serverinput;
                Snackbar.make(parentLayout, getString(R.string.no_internet_msg), 5000).setAction("RETRY", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        persistPaytmResp(tmpserverinput);
                    }
                }).show();
            }

        }

    }

    @Override
    public void onClick(View view) {
        view.getId();
    }

    private void showPayTMAlert(){
        AlertDialog.Builder alertPayTM = new AlertDialog.Builder(getActivity());
        alertPayTM.setCancelable(false);
        alertPayTM.setTitle("PayTM Payment...");
        // The message shows the selected amount. Payment starts only on YES, and because the
        // dialog is not cancelable, a button must be chosen to close it.
        alertPayTM.setMessage( getString(R.string.confirm_paytm_payment, mPaymentAmt) );

        alertPayTM.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                payWithPayTM();

            }
        });

        alertPayTM.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        alertPayTM.show();
    }

    @Override
    public void onRefund(ICustPayment mPayment) {
        if (mPayment == null) return;
        // A refund is requested only for a gateway payment with an unused amount above zero; any
        // other payment, or null, is ignored without a message.
        if (mPayment.getUnusedAmount() > 0 && mPayment.isPaymentGatewayTxn()) {
            if (ConnectionDetector.getInstance(getActivity().getApplicationContext()).isConnectingToInternet()) {
                CustomerPaymentsLoader loader = new CustomerPaymentsLoader(getActivity().getApplicationContext(), mSession, this);
                loader.createRefund(mPayment.getId(), this);
            } else {

                Snackbar.make(parentLayout, getString(R.string.no_internet_msg), 5000).show();

            }

        }

    }

    /**
     * An error message takes priority over a success message; if both are null, nothing is shown.
     */
    @Override
    public void onRefundCompleted(String errMessage, String successmsg) {
        if (errMessage != null) {
            Snackbar.make(parentLayout, errMessage, 5000).show();
        } else if (successmsg != null) {
            Snackbar.make(parentLayout, successmsg, 5000).show();
        }
    }
}
