package net.solsavan.customer.payments;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

import net.solsavan.customer.R;

/**
 * Pages of the payments screen in list order: pay outstanding, then payment history.
 */
public class PaymentTabAdapter extends FragmentPagerAdapter {

    private FragmentActivity mActivity;
    private List<Fragment> mFragments;
    private int[] mTitles;

    public PaymentTabAdapter(FragmentActivity activity, FragmentManager fm, List<Fragment> fragments) {
        this(activity, fm, fragments, new int[]{R.string.tab_pay, R.string.tab_payment_history});
    }

    /** Pages titled by the given string resources, in list order. */
    protected PaymentTabAdapter(FragmentActivity activity, FragmentManager fm, List<Fragment> fragments, int[] titles) {
        // Every page is resumed: the pages drop list replies that arrive while they are not.
        super(fm, BEHAVIOR_SET_USER_VISIBLE_HINT);
        mActivity = activity;
        mFragments = fragments;
        mTitles = titles;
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
        return mActivity.getString(mTitles[position]);
    }
}
