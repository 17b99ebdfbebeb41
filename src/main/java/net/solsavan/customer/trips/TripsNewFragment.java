package net.solsavan.customer.trips;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import net.solsavan.customer.R;

/**
 * Two tabs, live trips first and completed trips second. The pages reach the host activity
 * (ITripClicks) through getActivity().
 */
public class TripsNewFragment extends Fragment {

    private ViewPager tripsVP;
    private TabLayout tripsTabLayout;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_trips_new, container, false);
        tripsVP = v.findViewById(R.id.tripsVP);
        tripsTabLayout = v.findViewById(R.id.tripsTabLayout);
        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViewPager();
    }

    private void initViewPager() {
        // The child fragment manager is used because the pages are nested inside this fragment.
        tripsVP.setAdapter(new TripsTabAdapter(getChildFragmentManager()));
        tripsTabLayout.setupWithViewPager(tripsVP);
    }

    private class TripsTabAdapter extends FragmentPagerAdapter {

        // Both pages are resumed: each page drops list replies that arrive while it is not resumed,
        // and the neighbour page sends its first request as soon as it is laid out.
        TripsTabAdapter(FragmentManager fm) {
            super(fm, BEHAVIOR_SET_USER_VISIBLE_HINT);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                return new TripLiveNewFragment();
            }
            return new TripCompletedNewFragment();
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(position == 0 ? R.string.tab_trips_live : R.string.tab_trips_completed);
        }
    }
}
