/*
 * Hosts the payment screen: a ViewPager with two child fragments, PayFragment then
 * PaymentsFragment, linked to a TabLayout whose tab indicators are narrowed to their titles.
 * onCreateView only inflates the layout and looks up the pager and tab views. onActivityCreated
 * then builds the adapter, attaches it, creates the tabs from it and adjusts each tab's width,
 * padding and margins.
 */
package net.solsavan.customer.payments;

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

public class PaymentBaseFragment extends Fragment {
    private ViewPager payVP;
    private TabLayout payLayout;
    private PaymentTabAdapter tabAdapter;
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v=inflater.inflate(R.layout.fragment_payment_base,container,false);
        payVP=(ViewPager)v.findViewById(R.id.payVP);
        payLayout=(TabLayout)v.findViewById(R.id.payLayout);
        return v;


    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so payVP and payLayout are already assigned.
        initViewPager();
    }

    /**
     * List order sets tab order, so index 0 is PayFragment. The child fragment manager makes the
     * pages belong to this fragment rather than to the activity.
     */
    private void initViewPager() {
        List<Fragment> fragmentList=new ArrayList<>();
        fragmentList.add(new PayFragment());
        fragmentList.add(new PaymentsFragment());
        tabAdapter=new PaymentTabAdapter(getActivity(),getChildFragmentManager(),fragmentList);
        payVP.setAdapter(tabAdapter);
        // setupWithViewPager creates the tab views from the adapter, so it must run before
        // wrapTabIndicatorToTitle, which edits those views.
        payLayout.setupWithViewPager(payVP);
        wrapTabIndicatorToTitle(payLayout, 50,50);
    }
    /**
     * Treats the TabLayout's first child as the strip holding the tab views and changes nothing if
     * that child is not a ViewGroup. The first tab gets externalMargin on its left and
     * internalMargin on its right, and the last tab gets the reverse. Middle tabs get
     * internalMargin on both sides, and a lone tab takes the first-tab branch. Margins are in
     * pixels, so (50, 50) gives every edge 50 px.
     */
    public void wrapTabIndicatorToTitle(TabLayout tabLayout, int externalMargin, int internalMargin) {
        View tabStrip = tabLayout.getChildAt(0);
        if (tabStrip instanceof ViewGroup) {
            ViewGroup tabStripGroup = (ViewGroup) tabStrip;
            int childCount = ((ViewGroup) tabStrip).getChildCount();
            for (int i = 0; i < childCount; i++) {
                View tabView = tabStripGroup.getChildAt(i);
                // set minimum width to 0, otherwise the indicator is not wrapped to short titles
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

            // Asks for a new layout pass so the changed margins and padding take effect.
            tabLayout.requestLayout();
        }
    }

    /**
     * On API 17 and up, sets both the relative (start/end) and absolute (left/right) margins.
     * Below that, the start/end setters are unavailable, so only left/right are set.
     */
    private void settingMargin(ViewGroup.MarginLayoutParams layoutParams, int start, int end) {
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
