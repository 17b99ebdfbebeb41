package net.solsavan.customer.easycash;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

import net.solsavan.customer.R;

/**
 * Pages of the easy cash screen in list order: wallet, then cashback.
 */
public class CashTabAdapter extends FragmentPagerAdapter {

    private static final int[] TITLES = {R.string.tab_wallet, R.string.tab_cashback};

    private FragmentActivity mActivity;
    private List<Fragment> mFragments;

    public CashTabAdapter(FragmentActivity activity, FragmentManager fm, List<Fragment> fragments) {
        // Every page is resumed: the pages drop list replies that arrive while they are not.
        super(fm, BEHAVIOR_SET_USER_VISIBLE_HINT);
        mActivity = activity;
        mFragments = fragments;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mActivity.getString(TITLES[position]);
    }
}
