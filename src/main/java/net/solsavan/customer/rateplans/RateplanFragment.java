/*
 * Lists the rate plans for the signed-in user's city in a RecyclerView. onCreateView creates an
 * empty list and starts the fetch through UserUpdateTask with the session's auth token and city.
 * It then gives the adapter that same list. onRateplansLoaded later appends the plans marked for
 * display and notifies only the appended range. The loading dialog spans the fetch: it is shown
 * when the fetch starts and cancelled first thing in the callback.
 */
package net.solsavan.customer.rateplans;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solsavan.models.RatePlan;
import com.solsavan.models.Rateplans;
import com.solsavan.tedataservices.AsyncTasks.UserUpdateTask;
import com.solsavan.teutilslib.ConnectionDetector;
import com.solsavan.teutilslib.UserSessionManager;

import java.util.ArrayList;
import java.util.List;

import net.solsavan.customer.R;
import net.solsavan.customer.uiutils.CommonUtils;
import net.solsavan.customer.uiutils.LoadingDialog;

import org.json.JSONObject;

/**
 * A fragment showing the list of the user's rate plans.
 */
public class RateplanFragment extends Fragment implements UserUpdateTask.UserRateplanCallbacks{
    private static final String TAG = "RateplanFragment";

    private RecyclerView mRecyclerView;
    private RateplanRecyclerViewAdapter mRateplansAdapter;
    private List<RatePlan> mRateplansLst;
    private UserSessionManager mSession;
    private LoadingDialog loadingDialog;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public RateplanFragment() {
    }

    @SuppressWarnings("unused")
    public static RateplanFragment newInstance() {
        RateplanFragment fragment = new RateplanFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rateplan_list, container, false);
        // The dialog is created for any root view, but the list, the session and the fetch exist
        // only when the root is a RecyclerView.
        loadingDialog = new LoadingDialog(getActivity());
        // Set the adapter
        if (view instanceof RecyclerView) {
            Context context = view.getContext();
            mRecyclerView = (RecyclerView) view;
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
            mRecyclerView.setLayoutManager(linearLayoutManager);

            // The session supplies the auth token and the city used by loadRateplans, so it is
            // built before that call.
            mSession = new UserSessionManager(getActivity().getApplicationContext(),
                    null, getResources().getInteger(android.R.integer.config_shortAnimTime));
            // The list must exist before the fetch starts, because the callback appends to it.
            mRateplansLst = new ArrayList<>();
            loadRateplans();
            mRateplansAdapter = new RateplanRecyclerViewAdapter(mRateplansLst, getActivity());
            mRecyclerView.setAdapter(mRateplansAdapter);
        }
        return view;
    }

    void showProgress() {
        loadingDialog.show("Loading...");
    }

    void hideProgress() {
        if (loadingDialog != null) {
            loadingDialog.cancel();
        }
    }

    /**
     * Offline, no request is made: the list stays empty and a snackbar is shown instead.
     */
    private void loadRateplans() {
        if (ConnectionDetector.getInstance(getActivity().getApplicationContext()).isConnectingToInternet()) {
            showProgress();
            UserUpdateTask userUpdateTask = new UserUpdateTask(
                    getActivity().getApplicationContext(), null, null, null, mSession.getAuthToken());
            userUpdateTask.initGetUserRateplans(mSession.getCity(), this);
        } else {
            CommonUtils.showSnackbar(getActivity(), getString(R.string.no_internet_msg));
        }
    }

    /**
     * Keeps only the plans flagged for display, in their fetched order. An empty input gives an
     * empty list.
     */
    private List<RatePlan> filterRateplans(List<RatePlan> fetchedRPlanLst) {
        List<RatePlan> rateplanLst = new ArrayList<>();
        for (int i = 0; i < fetchedRPlanLst.size(); i++) {
            RatePlan ratePlan = fetchedRPlanLst.get(i);
            if (ratePlan.isDisplayInUIList()) rateplanLst.add(ratePlan);
        }
        return rateplanLst;
    }

    @Override
    public void onRateplansLoaded(String message, JSONObject responseObject) {
        // The dialog is cancelled before the lifecycle check so that it does not stay up. When the
        // fragment is not resumed or is detached, the fetched plans are dropped.
        hideProgress();
        if (!isResumed() || isDetached()) {
            return;
        }

        if (responseObject != null) {
            List<RatePlan> rateplanLst = new Rateplans(responseObject).getRateplansList();
            rateplanLst = filterRateplans(rateplanLst);
            // With 2 plans already listed and 3 displayable ones fetched, positions 2 to 4 are
            // announced as inserted.
            int insertStart = mRateplansLst.size();
            mRateplansLst.addAll(rateplanLst);
            // The pool is cleared and only the appended plans are signalled as inserted.
            mRecyclerView.getRecycledViewPool().clear();
            mRateplansAdapter.notifyItemRangeInserted(insertStart, rateplanLst.size());
        } else {
            Log.e(TAG, "Rateplans retrieve failed");
            CommonUtils.showSnackbar(getActivity(), getString(R.string.no_internet_msg));
        }
    }
}
