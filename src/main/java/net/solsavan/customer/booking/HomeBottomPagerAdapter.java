/*
 * Serves a given list of fragments as pager pages: page n is the n-th fragment, and the page count
 * is the list size.
 */
package net.solsavan.customer.booking;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.List;

/**
 * One page per fragment of the list, in list order.
 */
public class HomeBottomPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * The list is kept as passed, not copied, so later changes to it show up in getCount and
     * getItem.
     */
    private List<Fragment> mFragments;

    public HomeBottomPagerAdapter(FragmentActivity activity, FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        mFragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }
}
