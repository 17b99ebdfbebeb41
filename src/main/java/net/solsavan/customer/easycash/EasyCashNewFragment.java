/*
 * Fragment that shows two tabs in a ViewPager, a wallet page and a cashback page, then adjusts the
 * tab views so the indicator fits each title with chosen margins. The views are found in
 * onCreateView, and the pager is filled in onActivityCreated, once they exist.
 */
package net.solsavan.customer.easycash;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import net.solsavan.customer.R;

public class EasyCashNewFragment extends Fragment {

    private ViewPager cashVP;
    private CashTabAdapter tabAdapter;
    private TabLayout easyCashLayout;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View v= inflater.inflate(R.layout.fragment_easy_cash_new,container,false);
        cashVP = v.findViewById(R.id.cashVP);
        easyCashLayout = v.findViewById(R.id.easyCashLayout);
        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        initViewPager();
    }

    private void initViewPager()
    {
        List<Fragment>fragments = new ArrayList<Fragment>();
        fragments.add(new WalletNewFragment());
        fragments.add(new CashbackNewFragment());
        // The child fragment manager is used because the pages are nested inside this fragment;
        // list order sets tab order, wallet first.
        tabAdapter = new CashTabAdapter(getActivity(),getChildFragmentManager(),fragments);
        cashVP.setAdapter(tabAdapter);

        // Creates the tabs from the pager's pages, which must happen before the tab views are
        // adjusted below.
        easyCashLayout.setupWithViewPager(cashVP);

        wrapTabIndicatorToTitle(easyCashLayout, 50, 50);
    }

    /**
     * Margins are pixel values. The first tab gets the external margin on its left, the last tab
     * gets it on its right, and every gap between tabs gets the internal margin; with this call's
     * 50 and 50, every side becomes 50.
     */
    public void wrapTabIndicatorToTitle(TabLayout tabLayout, int externalMargin, int internalMargin) {
        // Relies on the TabLayout's first child being the strip that holds the tab views; if it is
        // not a ViewGroup, nothing is changed.
        View tabStrip = tabLayout.getChildAt(0);
        if (tabStrip instanceof ViewGroup) {
            ViewGroup tabStripGroup = (ViewGroup) tabStrip;
            int childCount = ((ViewGroup) tabStrip).getChildCount();
            for (int i = 0; i < childCount; i++) {
                View tabView = tabStripGroup.getChildAt(i);
                // set minimum width to 0, otherwise the indicator is not wrapped for small texts
                tabView.setMinimumWidth(0);
                // set padding to 0 for wrapping indicator as title
                tabView.setPadding(0, tabView.getPaddingTop(), 0, tabView.getPaddingBottom());
                // setting custom margin between tabs
                if (tabView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) tabView.getLayoutParams();
                    if (i == 0) {
                        // left
                        settingMargin(layoutParams, externalMargin, internalMargin);
                    } else if (i == childCount - 1) {
                        // right
                        settingMargin(layoutParams, internalMargin, externalMargin);
                    } else {
                        // internal
                        settingMargin(layoutParams, internalMargin, internalMargin);
                    }
                }
            }

            // Changes to existing layout params take effect only after a new layout pass.
            tabLayout.requestLayout();
        }
    }

    private void settingMargin(ViewGroup.MarginLayoutParams layoutParams, int start, int end) {
        // Start and end margins exist from API 17, so newer devices set both those and left/right,
        // while older ones set left/right only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            layoutParams.setMarginStart(start);
            layoutParams.setMarginEnd(end);
            layoutParams.leftMargin = start;
            layoutParams.rightMargin = end;
        } else {
            layoutParams.leftMargin = start;
            layoutParams.rightMargin = end;
        }
    }
}
