/*
 * Shows the signed-in customer's payments as a paged list and lets the user request a refund on
 * one of them. Both scrolling near the end of the list, through the endless scroll listener, and
 * pull-to-refresh go through loadPayments, which checks connectivity and starts a
 * CustomerPaymentsLoader request. Each result arrives in onPaymentsLoadCompleted and is appended
 * to the list the adapter displays. Refund taps from the adapter reach onRefund, and the outcome
 * of the refund request is shown as a snackbar by onRefundCompleted. Pending payment requests are
 * cancelled in onStop.
 */
package net.solsavan.customer.payments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.solsavan.models.CustPayments;
import com.solsavan.models.iface.ICustPayment;
import com.solsavan.tedataservices.AsyncTasks.CustomerPaymentsLoader;
import com.solsavan.teutilslib.ConnectionDetector;
import com.solsavan.teutilslib.EndlessRecyclerViewScrollListener;
import com.solsavan.teutilslib.TELogger;
import com.solsavan.teutilslib.UserSessionManager;

import java.util.ArrayList;
import java.util.List;

import net.solsavan.customer.R;

import org.json.JSONArray;

/**
 * A simple {@link Fragment} subclass.
 */
public class PaymentsFragment extends Fragment implements CustomerPaymentsLoader.CustomerPaymentsCallbacks,
        PaymentsAdapter.RefundItemCallback, CustomerPaymentsLoader.CustomerPaymentRefundCallbacks {

    private static final String TAG = "CustPaymentsFrag";

    /**
     * Page size sent with every request; a reply with fewer items than this is treated as the last
     * page.
     */
    private static final int ITEMS_PER_PAGE= 20;

    /**
     * The same list instance the adapter displays: loads append to it, while refresh and detach
     * clear it. It stays null if the layout has no RecyclerView.
     */
    private List<ICustPayment> mPaymentsLst;

    private PaymentsAdapter mPaymentsAdapter;

    /**
     * Page last passed to loadPayments, read by the retry action in onPaymentsLoadCompleted so a
     * failed load asks for the same page again.
     */
    private int mPage =0;

    private SwipeRefreshLayout mySwipeRefreshLayout;

    private RecyclerView paymentsRV;

    private EndlessRecyclerViewScrollListener mScrollListener;
    /**
     * Session handed to every loader; built only when the RecyclerView exists.
     */
    private UserSessionManager mSession;

    /**
     * Most recent snackbar shown for an offline or failed load.
     */
    private Snackbar mSnackbar;

    public PaymentsFragment() {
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
        View v= inflater.inflate(R.layout.fragment_payments, container, false);

        paymentsRV = v.findViewById(R.id.paymentsRV);
        mySwipeRefreshLayout = v.findViewById(R.id.mySwipeRefreshLayout);

        if (paymentsRV!=null) {

            Context context= v.getContext();
            LinearLayoutManager layoutManager= new LinearLayoutManager(context);
            paymentsRV.setLayoutManager(layoutManager);


            // The request page is one less than the listener's page, so listener page 3 loads page
            // 2.
            mScrollListener= new EndlessRecyclerViewScrollListener(layoutManager) {
                @Override
                public void onLoadMore(int page, int totalItemsCount, final RecyclerView view) {

                    loadPayments(page-1);
                }
            };

            mSession = new UserSessionManager(getActivity().getApplicationContext(), null,
                    getResources().getInteger(android.R.integer.config_shortAnimTime));
            paymentsRV.addOnScrollListener(mScrollListener);


            // The list must exist before the first request, because the load callback appends to
            // it. The scroll listener asks for page 0 after the first layout.
            mPaymentsLst= new ArrayList<>();

            // The adapter receives this very list, so rows appended later appear once it is
            // notified; the fragment is passed as its refund callback.
            mPaymentsAdapter = new PaymentsAdapter(mPaymentsLst,
                    getActivity(), this);

            paymentsRV.setAdapter(mPaymentsAdapter);
        }


        mySwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {


                        // The list is cleared before page 0 is reloaded, so refreshed rows replace
                        // the old ones instead of being appended after them. If no RecyclerView
                        // was found, both are null and a pull does nothing.
                        if (mPaymentsLst!=null && mPaymentsAdapter!=null) {
                            mPaymentsLst.clear();
                            mPaymentsAdapter.notifyDataSetChanged();
                            loadPayments(0);
                        }
                    }
                }
        );
        TELogger.log(TAG + " Custpay Frag created");



        return v;
    }
    /**
     *  Requests one page of customer payments.
     */
    private void loadPayments(final int page) {
        // Stored before the connectivity check so a later failure callback knows which page to
        // retry.
        this.mPage=page;

        if (ConnectionDetector.getInstance(getActivity().getApplicationContext()).isConnectingToInternet()) {
            CustomerPaymentsLoader custPaymentsLoader = new CustomerPaymentsLoader(getActivity().getApplicationContext(),mSession, this);
            custPaymentsLoader.getCustomerPayments(page, ITEMS_PER_PAGE, false);
        } else {

            // When offline nothing is requested; the retry action calls loadPayments with the same
            // page, which checks connectivity again.
            mSnackbar = Snackbar.make(getActivity().getWindow().getDecorView().findViewById(android.R.id.content), getString(R.string.no_internet_msg), 5000)
                    .setAction("RETRY", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            //RE try loading
                            loadPayments(page);

                        }
                    });
            mSnackbar.show();
        }


    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Drops the loaded payments and resets the scroll listener when the fragment leaves its
        // activity.
        if (mPaymentsLst!=null) {
            mPaymentsLst.clear();

        }

        if (mPaymentsAdapter!=null) {

            mPaymentsAdapter.notifyDataSetChanged();

        }

        if (mScrollListener!=null) {
            mScrollListener.resetState();
        }
    }


    @Override
    public void onStop() {
        super.onStop();
        // Cancels pending payment requests; any result that still arrives while the fragment is
        // not resumed is dropped by the check in onPaymentsLoadCompleted.
        CustomerPaymentsLoader.cancelPendingCustPaymentsReq(getActivity().getApplicationContext());

    }

    @Override
    public void onPaymentsLoadCompleted(boolean error, JSONArray payments) {
        // The rest of this method touches views and getActivity(), so results are ignored unless
        // the fragment is resumed and attached.
        if (!isResumed() || isDetached()){
            return;
        }
        // The refresh spinner is stopped on success and on failure alike.
        mySwipeRefreshLayout.setRefreshing(false);

        if (!error && payments !=null) {

            CustPayments custPayments= new CustPayments(payments);

            List<ICustPayment> finalLst = custPayments.getpaymentsLst();


            // Each page is appended rather than replacing the list, so pages accumulate; only
            // refresh or detach empties it.
            mPaymentsLst.addAll(finalLst);
            paymentsRV.getRecycledViewPool().clear();
            // Clears the recycled view pool and notifies every row from 0 to the new size.
            mPaymentsAdapter.notifyItemRangeChanged(0,mPaymentsLst.size());
            // A short page ends paging: with 20 per page, a reply of 7 items makes the adapter
            // remove its progress item, while exactly 20 keeps it so further scrolling can request
            // the next page.
            if (finalLst.size()<ITEMS_PER_PAGE)
            {

                mPaymentsAdapter.removeProgress();

            }
        } else  {
            // shall show snack bar
            Log.e(TAG, "Payments retrieve failed");
            // A loader error or a null array both end here; the retry action reloads mPage.
            mSnackbar = Snackbar.make(getActivity().getWindow().getDecorView().findViewById(android.R.id.content), getString(R.string.no_internet_msg), 5000)
                    .setAction("RETRY", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            //RE try loading
                            loadPayments(mPage);

                        }
                    });
            mSnackbar.show();


        }

    }

    @Override
    public void onRefundCompleted(String msg, String err_msg) {
        // Refund results are ignored once the fragment is detached.
        if (isDetached()) {
            return;
        }
        View coordinatorLayout = (View) getActivity().getWindow().getDecorView().findViewById(android.R.id.content);
        // The success message takes precedence over the error message; if both are null, no
        // snackbar is shown.
        if (msg!=null)
            Snackbar.make(coordinatorLayout, msg, 5000).show();
        else if (err_msg!=null)
            Snackbar.make(coordinatorLayout, err_msg, 5000).show();
    }

    @Override
    public void onRefund(ICustPayment item) {

        if (isDetached()) {
            return;
        }

        // A refund is only requested for an item with a positive unused amount that is a payment
        // gateway transaction; for example, an unused amount of 0 makes the tap do nothing.
        if (item!=null && item.getUnusedAmount() > 0 && item.isPaymentGatewayTxn()) {
            if (ConnectionDetector.getInstance(getActivity().getApplicationContext()).isConnectingToInternet()) {
                CustomerPaymentsLoader custPaymentsLoader = new CustomerPaymentsLoader(getActivity().getApplicationContext(),mSession, this);
                // The fragment is passed both as the loader's callbacks and as the refund
                // callback, so the outcome arrives in onRefundCompleted.
                custPaymentsLoader.createRefund(item.getId(), this);



            }
            else
            {
                View coordinatorLayout = getActivity().getWindow().getDecorView().findViewById(android.R.id.content);
                Snackbar.make(coordinatorLayout, getString(R.string.no_internet_msg), 5000).show();
            }

        }

    }
}
