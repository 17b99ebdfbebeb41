/*
 * Shows a paged list of trips in the "DONE" state from the last ninety days, loaded five at a time
 * into TripCompletedNewAdapter. Scrolling near the end, pulling to refresh and the REFRESH action
 * on a server-change snackbar all call loadTrips, which starts a TransportRequestsAsyncTask. Its
 * result comes back through onTransportRequestsRetrievalCompleted, and LoadTrips parses it on a
 * background thread before appending to mTripsLst. mPage is shared between these steps: loadTrips
 * records the requested page, and LoadTrips empties the list first when that page is zero. Pending
 * requests are cancelled on stop and detach, and the server-change receiver is registered only
 * between resume and pause.
 */
package net.solsavan.customer.trips;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.solsavan.models.TransportRequests;
import com.solsavan.models.iface.ITransportItem;
import com.solsavan.tedataservices.AsyncTasks.InvoiceLoader;
import com.solsavan.tedataservices.AsyncTasks.TransportRequestsAsyncTask;
import com.solsavan.teutilslib.EndlessRecyclerViewScrollListener;
import com.solsavan.teutilslib.TELogger;
import com.solsavan.teutilslib.UserSessionManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.solsavan.customer.R;
import net.solsavan.customer.uiutils.CommonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class TripCompletedNewFragment extends Fragment implements TransportRequestsAsyncTask.TransportRequestsCallbacks, InvoiceLoader.InvoiceLoaderCallbacks {
    private static final String TAG = "TripsFragment";

    // Constants
    private static final int ITEMS_PER_PAGE = 5;

    private Snackbar mSnackbar;

    /**
     * The same list instance the adapter reads; each change here is followed by an adapter
     * notification.
     */
    private List<ITransportItem> mTripsLst;
    /**
     * Selects which items TransportRequests extracts from a response, and its string form keys the
     * cancellation of pending requests.
     */
    private TransportRequests.TransportRequestType mTranReqType = TransportRequests.TransportRequestType.COMPLETE_TRANS_REQUESTS;

    private RecyclerView tripCompletedRV;
    private SwipeRefreshLayout mySwipeRefreshLayout;

    //Adapter
    private TripCompletedNewAdapter mTripsAdapter;

    /**
     * Page of the last loadTrips call. The retry action reads it, and LoadTrips reads it to decide
     * whether to replace the list or append to it.
     */
    private int mPage = 0;

    //CallBack For ENDLESS SCROLL
    private EndlessRecyclerViewScrollListener mScrollListener;

    /**
     * Session passed to each TransportRequestsAsyncTask.
     */
    private UserSessionManager mSession;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_trip_completed_new, container, false);
        tripCompletedRV = (RecyclerView) rootView.findViewById(R.id.tripCompletedRV);
        mySwipeRefreshLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.mySwipeRefreshLayout);
        // initLiveRV uses both views found above, so it runs after they are looked up.
        initLiveRV();
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        TELogger.log(Log.INFO, TAG, mTranReqType + " Trips Frag detached");
        //Cancel async tasks

        if (getActivity()!= null) {
            // Cancels outstanding requests of this request type when the fragment detaches.
            TransportRequestsAsyncTask.cancelPendingGetAllReq(mTranReqType.toString(), getActivity().getApplicationContext());
        }

        if (mSnackbar != null && mSnackbar.isShown())
            mSnackbar.dismiss();

        if (mTripsLst != null) {
            Log.i("TripsFragment", "Clearing tripslist");
            // Empties the shared list and notifies the adapter, which leaves only the loading row.
            mTripsLst.clear();
        }
        if (mTripsAdapter != null) {
            mTripsAdapter.notifyDataSetChanged();
        }

        if (mScrollListener != null) {
            mScrollListener.resetState();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (getActivity()!= null) {
            // A result that still arrives after stop is dropped by the isResumed check in
            // onTransportRequestsRetrievalCompleted.
            TransportRequestsAsyncTask.cancelPendingGetAllReq(mTranReqType.toString(), getActivity().getApplicationContext());
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


    }



    private void initLiveRV() {

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        tripCompletedRV.setLayoutManager(mLayoutManager);

        //For ENDLESS SCROLL
        mScrollListener = new EndlessRecyclerViewScrollListener(mLayoutManager) {
            // loadTrips receives the listener's page minus one. Page 0 is the value that makes
            // LoadTrips replace the list rather than append to it.
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // Triggered only when new data needs to be appended to the list
                loadTrips(mTranReqType, page-1);
            }
        };

        mSession = new UserSessionManager(getActivity().getApplicationContext(), null, getResources().getInteger(android.R.integer.config_shortAnimTime));

        // Adds the scroll
        tripCompletedRV.addOnScrollListener(mScrollListener);
        // adapter etc
        mTripsLst = new ArrayList<>();

        // Pull to refresh empties the list and reloads page 0. The null checks cover a refresh
        // that arrives before the adapter is created below.
        mySwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (mTripsLst != null && mTripsAdapter != null && mTranReqType != null) {
                    mTripsLst.clear();
                    mTripsAdapter.notifyDataSetChanged();
                    loadTrips(mTranReqType, 0);
                }
            }
        });

        // The hosting activity must implement ITripClicks, because it is cast to that type here.
        mTripsAdapter = new TripCompletedNewAdapter(mTripsLst, getActivity(), (ITripClicks) getActivity());
        tripCompletedRV.setAdapter(mTripsAdapter);
        mTripsAdapter.setTripCompletedCallbackListener(new TripCompletedNewAdapter.TripCompletedCallback() {
            @Override
            public void onReportTrip(ITransportItem transportItem) {
                startActivity(new Intent(getActivity(),ReportIssueActivity.class));
            }

            @Override
            public void onTripDetailsCallback(ITransportItem transportItem) {
                // Opens trip details with the item's id passed under the "_id" extra.
                startActivity(new Intent(getActivity(), TripDetailsActivity.class).putExtra("_id",transportItem.id()));
            }
        });
    }

    private void loadTrips(TransportRequests.TransportRequestType transportRequestType, int page) {
        Log.i(TAG, "page=" + page);
        // mPage is updated before the detached check, so a later retry or LoadTrips sees this page
        // even if no request was sent.
        mPage = page;
        if (isDetached() || getActivity() == null) {
            return;
        }

        if (mySwipeRefreshLayout != null) {
            // Stops the pull-to-refresh spinner as soon as a load starts, not when it finishes.
            mySwipeRefreshLayout.setRefreshing(false);
        }

        if (CommonUtils.isNetworkAvailable()) {
            TransportRequestsAsyncTask transportRequestsAsyncTask = new TransportRequestsAsyncTask(getActivity(), mSession, TripCompletedNewFragment.this);

            //Today's end time. Used for upperlimit
            Calendar tillDateCal = Calendar.getInstance();
            // The upper limit is today at 23:59:59.999 local time.
            tillDateCal.set(Calendar.HOUR_OF_DAY, 23);
            tillDateCal.set(Calendar.MINUTE, 59);
            tillDateCal.set(Calendar.SECOND, 59);
            tillDateCal.set(Calendar.MILLISECOND, 999);

            //Cal for startime date. Used for lower limit. Adding -90 for 3 months prev
            Calendar fromDateCal = Calendar.getInstance();
            // The lower limit is now minus 90 days with the current time of day kept. At 10:30,
            // for example, the window runs from 10:30 ninety days ago to the end of today.
            fromDateCal.add (Calendar.DAY_OF_MONTH, -90);

            // Requests trips in the "DONE" state for the given page, five per page, within that
            // window.
            transportRequestsAsyncTask.getAll("DONE", page, ITEMS_PER_PAGE, fromDateCal.getTimeInMillis(), tillDateCal.getTimeInMillis());
        } else {
            CommonUtils.showSnackbar(getActivity(), getActivity().getResources().getString(R.string.no_internet_connection));
        }
    }

    private void processServerNotif(Intent intent) {
        Log.i(TAG, "Server notif recvd");
        // The snackbar is anchored to the activity's content view, and its REFRESH action reloads
        // from page 0 through refresh.
        final View parentLayout = getActivity().getWindow().getDecorView().findViewById(android.R.id.content);
        mSnackbar = Snackbar.make(parentLayout, getString(R.string.msg_trips_achange), 5000)
                .setAction("REFRESH", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        refresh();
                    }
                });
        mSnackbar.show();
    }

    /**
     * Runs the same steps as pull to refresh: empty the list, notify the adapter, reload page 0.
     */
    protected void refresh() {
        if (mTripsLst != null && mTripsAdapter != null && mTranReqType != null) {
            mTripsLst.clear();
            mTripsAdapter.notifyDataSetChanged();
            loadTrips(mTranReqType, 0);
        }
    }

    private BroadcastReceiver message = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String msgType = intent.getAction();

            // Only the server trip action is handled, matching the filter registered in onResume.
            if (msgType.equals("server_trip_notif")) {
                processServerNotif(intent);
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Registered on resume and removed on pause, so notifications arrive only while the
        // fragment is in the foreground.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver((message), new IntentFilter("server_trip_notif"));
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(message);
    }

    @Override
    public void onInvoicesLoadCompleted(boolean b, JSONArray jsonArray) {

    }

    @Override
    public void onTransportRequestsRetrievalCompleted(final String requestType, final JSONArray jsonArray) {
        if (getActivity() != null) {
            // Posted to the main thread because the work below touches views and the adapter.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Results that arrive after pause or detach are dropped.
                    if (!isResumed() || isDetached()) {
                        return;
                    }

                    // A null array is treated as a failed request, and RETRY reloads the page
                    // stored in mPage.
                    if (jsonArray == null) {
                        final View parentLayout = getActivity().getWindow().getDecorView().findViewById(android.R.id.content);
                        mSnackbar = Snackbar.make(parentLayout, getString(R.string.no_internet_msg), 5000)
                                .setAction("RETRY", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        loadTrips(mTranReqType, mPage);
                                    }
                                });
                        mSnackbar.show();
                    }else {
                        // Parsing runs off the main thread in LoadTrips.
                        new LoadTrips().execute(jsonArray);
                    }
                }
            });
        }
    }

    @Override
    public void onTransportRequestsCreated(String s, JSONObject jsonObject) {

    }

    class LoadTrips extends AsyncTask<JSONArray, Void, List<ITransportItem>> {

        @Override
        protected List<ITransportItem> doInBackground(JSONArray... jsonArrays) {
            JSONArray jsonArray = jsonArrays[0];
            // Wraps the array and extracts the items that match mTranReqType.
            TransportRequests mRequestsWrapper = new TransportRequests(jsonArray);
            return mRequestsWrapper.getTransReqItemLst(mTranReqType);
        }

        @Override
        protected void onPostExecute(List<ITransportItem> transportItems) {
            // A page-0 result replaces the list, so the first load and each refresh start from an
            // empty list.
            if (mPage == 0) {
                mTripsLst.clear();
                mTripsAdapter.notifyDataSetChanged();
            }
            int insertStart = mTripsLst.size();
            mTripsLst.addAll(transportItems);

            // Reports the appended rows as inserted. The loading row sits after these positions and
            // is not included.
            mTripsAdapter.notifyItemRangeInserted(insertStart, transportItems.size());
            // Fewer than ITEMS_PER_PAGE items means the last page was reached, so the loading row
            // is hidden. For example, a page of 3 items hides it, while a full page of 5 keeps it.
            if (transportItems.size() < ITEMS_PER_PAGE) {
                mTripsAdapter.removeProgress();
            }
        }
    }
}
