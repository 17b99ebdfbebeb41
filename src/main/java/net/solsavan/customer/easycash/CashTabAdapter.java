package net.solsavan.customer.easycash;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import net.solsavan.customer.R;
import net.solsavan.customer.payments.PaymentTabAdapter;

import java.util.List;

/**
 * Pages of the easy cash screen in list order: wallet, then cashback.
 */
public class CashTabAdapter extends PaymentTabAdapter {

    public CashTabAdapter(FragmentActivity activity, FragmentManager fm, List<Fragment> fragments) {
        super(activity, fm, fragments, new int[]{R.string.tab_wallet, R.string.tab_cashback});
    }
}
