/*
 * Shows the customer's ongoing trips in a paged list that can be swiped to refresh, and lets the
 * customer open, cancel or book a trip. Pages of ITEMS_PER_PAGE are requested through
 * TransportRequestsAsyncTask for a time window that runs from one day back to a few days ahead.
 * Results arrive in onTransportRequestsRetrievalCompleted, which clears the list for page 0 and
 * appends for later pages. The page field is shared between loadTrips and that callback, so a
 * result counts as a first page only when the latest request was for page 0. A local
 * "server_trip_notif" broadcast is heard only between onResume and onPause and offers a snackbar
 * that reloads from page 0, and pending requests are cancelled on stop and on detach.
 */
package net.solsavan.customer.trips;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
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
import net.solsavan.customer.SolsaVanApp;
import net.solsavan.customer.home.TestActivity;
import net.solsavan.customer.uiutils.CommonUtils;
import net.solsavan.customer.uiutils.LoadingDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 */
public class TripLiveNewFragment extends Fragment  implements TransportRequestsAsyncTask.TransportRequestsCallbacks, InvoiceLoader.InvoiceLoaderCallbacks {

    private static final String TAG = "TripsFragment";
    /**
     * Page size sent with each request; a response that yields fewer items than this is taken as
     * the last page, and the adapter's progress row is hidden.
     */
    private static final int ITEMS_PER_PAGE = 5;
    private RelativeLayout bookNowRL;
    private SwipeRefreshLayout mySwipeRefreshLayout;
    private ConstraintLayout noActiveTripRL;
    private TripLiveAdapter tripsAdapter;
    private List<ITransportItem> tripsLst;
    private RecyclerView tripLiveRV;
    /**
     * Filters the parsed response into list items and, as a string, keys the cancellation of
     * pending requests in onStop and onDetach.
     */
    private TransportRequests.TransportRequestType tranReqType = TransportRequests.TransportRequestType.UPCOMING_TRANS_REQUESTS;
    private Snackbar snackbar;
    private UserSessionManager mSession;
    private EndlessRecyclerViewScrollListener scrollListener;
    /**
     * Most recent page passed to loadTrips, set even when that call returns early; the result
     * callback reads it to choose between replacing and appending, and RETRY reloads it.
     */
    private int page = 0;
    private FirebaseRemoteConfig mFBRemoteCfg;
    private LoadingDialog loadingDialog;
    /**
     * Registered in onResume and unregistered in onPause, so trip-change notices are handled only
     * while the fragment is resumed.
     */
    private BroadcastReceiver message = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("server_trip_notif")) {
                processServerNotif(intent);
            }
        }
    };

    public TripLiveNewFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_trip_live_new, container, false);
        tripLiveRV = view.findViewById(R.id.tripLiveRV);
        mySwipeRefreshLayout = view.findViewById(R.id.mySwipeRefreshLayout);
        loadingDialog = new LoadingDialog();
        noActiveTripRL = view.findViewById(R.id.noActiveTripRL);
        bookNowRL = view.findViewById(R.id.bookNowRL);
        bookNowRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bookATrip();
            }
        });
        return view;
    }

    private void bookATrip() {
        startActivity(new Intent(getActivity(), TestActivity.class));
        // Finishes the host activity, so pressing back from the new screen does not return here.
        getActivity().finish();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initLiveRV();
    }

    private void initLiveRV() {
        // use a linear layout manager
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        tripLiveRV.setLayoutManager(mLayoutManager);
        scrollListener = new EndlessRecyclerViewScrollListener(mLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // The listener's page number is passed on less one, so page 1 from the listener
                // loads server page 0.
                loadTrips(tranReqType, page - 1);
            }
        };
        mSession = new UserSessionManager(getActivity().getApplicationContext(), null,
                getResources().getInteger(android.R.integer.config_shortAnimTime));
        tripLiveRV.addOnScrollListener(scrollListener);
        tripsLst = new ArrayList<>();
        // The dialog stays up until the next loadTrips call cancels it.
        loadingDialog.show("Loading....");
        // Setup refresh listener which triggers new data loading
        mySwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Same reset as refresh(): empties the list, tells the adapter, then loads page 0,
                // and loadTrips also stops the swipe spinner.
                if (tripsLst != null && tripsAdapter != null && tranReqType != null) {
                    tripsLst.clear();
                    tripsAdapter.notifyDataSetChanged();
                    loadTrips(tranReqType, 0);
                }
            }
        });
        // The adapter gets tripsLst itself, so every clear or addAll elsewhere must be followed by
        // a notify call; the host activity must implement ITripClicks or this cast fails.
        tripsAdapter = new TripLiveAdapter(tripsLst, getActivity(), (ITripClicks) getActivity());
        tripLiveRV.setAdapter(tripsAdapter);
        tripsAdapter.setTripLiveCallbackListener(new TripLiveAdapter.TripLiveCallback() {
            @Override
            public void onTripDetailsCallback(ITransportItem tran) {
                // Opens trip details with the item's id as the "_id" extra.
                startActivity(new Intent(getActivity(), TripDetailsActivity.class).putExtra("_id", tran.id()));
            }

            @Override
            public void onReportTrip() {

            }

            @Override
            public void onCancelTrip(ITransportItem tran) {
                showCancelDialog(tran);

            }
        });
    }

    private void showCancelDialog(final ITransportItem tran) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_cancel_trip, null);
        ImageView dialogDismissIV = dialogView.findViewById(R.id.dialogDismissIV);

        SolsaVanApp app = (SolsaVanApp) getActivity().getApplication();
        List<String> cancellation_reason_lst = new ArrayList<>();
        if (app != null) {
            mFBRemoteCfg = app.getConfig();
            // Reasons come from a remote config string holding a JSON array of objects with a
            // "reason" field. If the string does not parse, the list stays empty; if one element
            // fails partway, the reasons read before it are kept.
            String reasonsJsonArr = mFBRemoteCfg.getString("cust_cancel_reasons_jsonarr");
            JSONArray arr_reasons = null;
            try {
                arr_reasons = new JSONArray(reasonsJsonArr);
                cancellation_reason_lst = new ArrayList<String>();
                for (int i = 0; i < arr_reasons.length(); i++) {
                    cancellation_reason_lst.add(arr_reasons.getJSONObject(i).getString("reason"));
                }
            } catch (JSONException e) {
            }
        }
        ArrayAdapter<String> spinnerAA = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item_row, cancellation_reason_lst);
        spinnerAA.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        dialogBuilder.setView(dialogView);

        final AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.setCancelable(true);
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
        // The dismiss icon cancels the dialog; pressing back or touching outside it does the same,
        // through the two flags set above.
        dialogDismissIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.cancel();
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    private void loadTrips(TransportRequests.TransportRequestType transType, int page) {
        Log.i(TAG, "page=" + page);
        // Stored before the detach check, so a later RETRY or result callback sees the page that
        // was requested.
        this.page = page;
        if (isDetached() || getActivity() == null) {
            return;
        }
        // The loading dialog and the swipe spinner stop as soon as a request starts, not when its
        // result arrives.
        if (loadingDialog != null) {
            loadingDialog.cancel();
        }
        if (mySwipeRefreshLayout != null) {
            mySwipeRefreshLayout.setRefreshing(false);
        }
        if (CommonUtils.isNetworkAvailable()) {
            TransportRequestsAsyncTask trAsyncTask = new TransportRequestsAsyncTask(getActivity(), mSession, this);
            // The default lenient Calendar rolls 24:60:60.1000 over to 01:01:01.000 of the next
            // day; adding three days puts the end four days from today at 01:01:01, while the
            // start is the current moment minus one day.
            Calendar endCalender = Calendar.getInstance();
            endCalender.set(Calendar.HOUR_OF_DAY, 24);
            endCalender.set(Calendar.MINUTE, 60);
            endCalender.set(Calendar.SECOND, 60);
            endCalender.set(Calendar.MILLISECOND, 1000);
            Calendar startCalender = Calendar.getInstance();
            startCalender.add(Calendar.DATE, -1);
            endCalender.add(Calendar.DATE, 3);
            // The request always asks for "ONGOING" trips; tranReqType only filters the parsed
            // result.
            trAsyncTask.getAll("ONGOING", page, ITEMS_PER_PAGE, startCalender.getTimeInMillis(), endCalender.getTimeInMillis());
        } else {
            // Without a network no request is made, and page keeps the value set above.
            CommonUtils.showSnackbar(getActivity(), getActivity().getResources().getString(R.string.no_internet_connection));
        }
    }

    private void processServerNotif(Intent intent) {
        Log.i(TAG, "Server notif recvd");
        // Shows a five-second snackbar on the activity's content view; its REFRESH action reloads
        // from page 0.
        snackbar = Snackbar.make(getActivity().getWindow().getDecorView().findViewById(android.R.id.content), getString(R.string.msg_trips_achange), 5000);
        snackbar.setAction("REFRESH", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refresh();
            }
        });
        snackbar.show();
    }

    protected void refresh() {
        // These checks skip the reload when it is called before initLiveRV has built the list and
        // the adapter.
        if (tripsLst != null && tripsAdapter != null && tranReqType != null) {
            tripsLst.clear();
            tripsAdapter.notifyDataSetChanged();
            loadTrips(tranReqType, 0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // enable forground notif...
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(message, new IntentFilter("server_trip_notif"));
    }

    @Override
    public void onPause() {
        super.onPause();
        // disable forground notif...
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(message);
    }

    @Override
    public void onTransportRequestsCreated(String tripId, JSONObject jsonObject) {
        //NOOP
    }

    @Override
    public void onTransportRequestsRetrievalCompleted(final String failureStatus, final JSONArray jsonArray) {
        if (getActivity() == null) {
            return;
        }
        // The UI is changed only on the main thread and only while the fragment is resumed and
        // attached; a result that arrives at any other time is dropped.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                if ((isResumed() && !isDetached())) {
                    // A null array marks a failed retrieval; RETRY reloads the page that was last
                    // requested.
                    if (jsonArray == null) {
                        Log.i(TAG, "trips retrieve failed");
                        View rootLytFrag = getActivity().getWindow().getDecorView().findViewById(android.R.id.content);
                        snackbar = Snackbar.make(rootLytFrag, getString(R.string.no_internet_msg), 5000);
                        snackbar.setAction("RETRY", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                loadTrips(tranReqType, page);
                            }
                        });
                        snackbar.show();
                    } else {
                        Log.i(TAG, tranReqType + " " + String.valueOf(jsonArray.length()));

                        TransportRequests ongoingTransRequests = new TransportRequests(jsonArray);
                        // Items are filtered by tranReqType, so this count can be lower than the
                        // raw array length.
                        List<ITransportItem> transReqItemLst = ongoingTransRequests.getTransReqItemLst(tranReqType);

                        // Page 0 replaces the list, for example after a refresh; later pages
                        // append.
                        if (page == 0) {
                            tripsLst.clear();
                            tripsAdapter.notifyDataSetChanged();
                        }
                        int insertStart = tripsLst.size();
                        tripsLst.addAll(transReqItemLst);
                        // Only the newly appended rows are reported, as an insertion after the
                        // existing ones.
                        tripsAdapter.notifyItemRangeInserted(insertStart, transReqItemLst.size());

                        // With 5 items per page, a response that yields 3 items after filtering
                        // means there are no more pages, so the progress row is hidden.
                        if (transReqItemLst.size() < ITEMS_PER_PAGE) {
                            tripsAdapter.removeProgress();
                        }
                        // The empty-state view shows only when the list has no items at all after
                        // this result.
                        if (tripsLst.size() == 0) {
                            noActiveTripRL.setVisibility(View.VISIBLE);
                        } else {
                            noActiveTripRL.setVisibility(View.GONE);
                        }
                    }
                } else {
                    return;
                }
            }
        });
    }

    @Override
    public void onInvoicesLoadCompleted(boolean isError, JSONArray invoiceLst) {
        //NOOP
    }

    @Override
    public void onDetach() {
        super.onDetach();
        TELogger.log(Log.INFO, TAG, tranReqType + " Trips Frag detached");
        if (getActivity() != null) {
            // Pending getAll requests are cancelled using the request type's name.
            TransportRequestsAsyncTask.cancelPendingGetAllReq(tranReqType.toString(), getActivity().getApplicationContext());
        }
        if (snackbar != null && snackbar.isShown()) {
            snackbar.dismiss();
        }
        // The list is emptied, the adapter is told, and the scroll listener's paging state is
        // reset, so a reattached fragment starts from an empty list.
        if (tripsLst != null) {
            Log.i(TAG, "Clearing tripslist");
            tripsLst.clear();
        }
        if (tripsAdapter != null) {
            tripsAdapter.notifyDataSetChanged();
        }

        if (scrollListener != null) {
            scrollListener.resetState();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (getActivity() != null) {
            // Pending requests are cancelled on every stop as well, not only on detach.
            TransportRequestsAsyncTask.cancelPendingGetAllReq(tranReqType.toString(), getActivity().getApplicationContext());
        }
    }
}
