/*
 * Fragment that lists cashback entries page by page and shows the cashback balance above them.
 * onCreateView wires a RecyclerView with an endless-scroll listener and itself requests only the
 * balance summary; list pages are requested from the listener's onLoadMore through loadCashbacks.
 * Both requests go through CashbackLoader, which reports back through the two callback methods
 * here. Missing connectivity or a failed load shows a snackbar whose RETRY repeats the same
 * request.
 */
package net.solsavan.customer.easycash;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.solsavan.models.Cashbacks;
import com.solsavan.models.iface.ICashback;
import com.solsavan.tedataservices.AsyncTasks.CashbackLoader;
import com.solsavan.teutilslib.ConnectionDetector;
import com.solsavan.teutilslib.EndlessRecyclerViewScrollListener;
import com.solsavan.teutilslib.UserSessionManager;

import java.util.ArrayList;
import java.util.List;

import net.solsavan.customer.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CashbackNewFragment extends Fragment implements CashbackLoader.CashbackCallbacks, CashbackLoader.CashbackSummaryCallbacks {

    private static final String TAG = "CashbackFrag";
    private TextView mCashbackVw;
    /**
     * Page last requested; retry actions reload this page.
     */
    private int mPage=0;
    /**
     * Page size sent with each request; a reply shorter than this is treated as the last page.
     */
    private final static int ITEMS_PER_PAGE = 20;
    private List<ICashback> mCashbackLst;
    private CashbackAdapter mCashbackAdapter;
    private EndlessRecyclerViewScrollListener mScrollListener;
    private UserSessionManager mSession;
    private RecyclerView cashbackRV;
    View parentLayout;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view= inflater.inflate(R.layout.fragment_cash_back_new,container,false);
        cashbackRV=view.findViewById(R.id.cashBackRV);
        // Snackbars attach to the activity's content view rather than this fragment's layout.
        parentLayout =  getActivity().getWindow().getDecorView().findViewById(android.R.id.content);
        mCashbackVw=view.findViewById(R.id.balancesummView);
        // Set the adapter
        if (cashbackRV != null) {
            Context context = view.getContext();
            LinearLayoutManager layoutManager = new LinearLayoutManager(context);
            cashbackRV.setLayoutManager(layoutManager);
            mScrollListener = new EndlessRecyclerViewScrollListener(layoutManager) {
                @Override
                public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                    // The listener's page number is lowered by one before the request, so a page
                    // value of 1 requests page 0.
                    loadCashbacks(page-1);
                }
            };
            mSession = new UserSessionManager(getActivity().getApplicationContext(),null, getResources().getInteger(android.R.integer.config_shortAnimTime));
            cashbackRV.addOnScrollListener(mScrollListener);
            mCashbackLst = new ArrayList<>();
            // The adapter keeps a reference to this list, so entries later added to mCashbackLst
            // are the ones it displays.
            mCashbackAdapter = new CashbackAdapter(mCashbackLst,getActivity());
            cashbackRV.setAdapter(mCashbackAdapter);
        }
        loadCashbackSummary();
        return view;
    }

    private void loadCashbackSummary(){
        // The summary request is sent only with connectivity; otherwise a 5-second snackbar offers
        // RETRY, which runs this method again.
        if (ConnectionDetector.getInstance(getActivity().getApplicationContext()).isConnectingToInternet())
        {
            new CashbackLoader(getActivity().getApplicationContext(), mSession).getCashbackSummary(this);
        }
        else
        {
            Snackbar.make(parentLayout, getString(R.string.no_internet_msg), 5000)
                    .setAction("RETRY", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            loadCashbackSummary();
                        }
                    })
                    .show();
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    private void loadCashbacks(int page)
    {

        // Stored before the connectivity check so that RETRY in either snackbar asks for this same
        // page.
        mPage = page;
        if (ConnectionDetector.getInstance(getActivity().getApplicationContext()).isConnectingToInternet())
        {
            // This loader gets the fragment as its callback target in the constructor, unlike the
            // summary loader, which receives it in getCashbackSummary.
            new CashbackLoader(getActivity().getApplicationContext(),mSession,this).getCashbacks(page, ITEMS_PER_PAGE);
        }
        else
        {
            Snackbar.make(parentLayout, getString(R.string.no_internet_msg), 5000)
                    .setAction("RETRY", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            loadCashbacks(mPage);
                        }
                    })
                    .show();
        }
    }

    @Override
    public void onCashbacksLoadCompleted(boolean error, JSONArray arLst) {
        // Results that arrive while the fragment is detached or has no activity are dropped, not
        // appended.
        if(isDetached() || getActivity() == null)
            return;

        if (error || arLst == null)
        {
            // On an error or a null array nothing is appended, and RETRY requests mPage again.
            Snackbar.make(parentLayout, getString(R.string.error_cashbacks_load), 5000)
                    .setAction("RETRY", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            loadCashbacks(mPage);
                        }
                    })
                    .show();
        }
        else {
            Log.i(TAG, String.valueOf(arLst.length()));
            Cashbacks cashbacks = new Cashbacks(arLst);
            List<ICashback> newList = cashbacks.getcashbacksLst();
            // New entries are appended after those already loaded, keeping earlier pages in place.
            mCashbackLst.addAll(newList);

            // Cached holders are dropped and every data row from 0 to the new size is marked
            // changed, so rows are rebound against the enlarged list.
            cashbackRV.getRecycledViewPool().clear();
            mCashbackAdapter.notifyItemRangeChanged(0,mCashbackLst.size());
            // A short page hides the trailing loading row, e.g. a reply of 20 items keeps it and a
            // reply of 13 hides it.
            if(newList.size() < ITEMS_PER_PAGE)
                mCashbackAdapter.removeProgress();

        }
    }


    @Override
    public void onCashbacksSummaryLoadCompleted(boolean error, JSONArray arLst) {
        if(isDetached() || getActivity() == null)
            return;

        // Balance stays 0 unless a usable value is parsed, so an empty reply, an error or a
        // literal null string all display zero.
        double balance = 0;
        try
        {
            if (arLst != null && arLst.length()>0 && !error )
            {
                // Only the first object of the array is read; its balance arrives as a string,
                // e.g. "125.5" is parsed to 125.5 and formatted with est_cost_format.
                JSONObject jsonObject = arLst.getJSONObject(0);
                if(jsonObject!=null && jsonObject.has("balance"))
                {
                    String strBalance = jsonObject.getString("balance");

                    if(!strBalance.isEmpty() && !strBalance.equals("null"))
                    {
                        balance = Double.parseDouble(strBalance);
                    }
                }
            }
            else if(error)
            {
                Snackbar.make(parentLayout, getString(R.string.error_cashbacksumm_load), 5000)
                        .setAction("RETRY", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                loadCashbackSummary();
                            }
                        })
                        .show();
            }


            // Runs on both the success and error paths, so after an error the retry snackbar
            // appears alongside a zero balance.
            mCashbackVw.setText(getString(R.string.est_cost_format, balance));

        }
        catch(JSONException jsonEx)
        {
            // A JSON failure skips setting the text, leaving the previous balance display.
            Log.e(TAG, jsonEx.getMessage());
        }
    }
}
