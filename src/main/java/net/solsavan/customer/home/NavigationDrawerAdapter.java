/*
 * Fills the navigation drawer from a fixed array of eight titles. Each row passes its index back
 * to the hosting Activity through NavigationDrawerSelected, so the handler must map indexes to
 * actions in the same order as the array.
 */
package net.solsavan.customer.home;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import net.solsavan.customer.R;

public class NavigationDrawerAdapter extends RecyclerView.Adapter<NavigationDrawerAdapter.NavItemHolder> {

    private Activity mActivity;
    private NavigationDrawerSelected mNavigationCallback;

    public NavigationDrawerAdapter(Activity activity) {
        mActivity = activity;
        // The host Activity must implement NavigationDrawerSelected, or this cast throws
        // ClassCastException when the adapter is built.
        mNavigationCallback = (NavigationDrawerSelected) mActivity;
    }

    /**
     * Array order defines the indexes sent in callbacks: 0 is "BOOK" and 7 is "LOGOUT". Reordering
     * or inserting an entry changes what each index means to the handler.
     */
    private String[] mNavTitles = {
            "BOOK",
            "TRIPS",
            "PAYMENTS",
            "EASY WALLET",
            "PRICING",
            "CALL SUPPORT",
            "REFER & EARN",
            "LOGOUT",
    };

    public interface NavigationDrawerSelected {
        void onNavigationDrawerSelected(int position);
    }

    @NonNull
    @Override
    public NavItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new NavItemHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.navigation_drawer_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull NavItemHolder holder, int position) {
        holder.navigationItemTV.setText(mNavTitles[position]);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends only the index, not the title, so the handler decides the action from the
                // position alone.
                mNavigationCallback.onNavigationDrawerSelected(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        // Row count follows the array length, so adding a title adds a row with no other change
        // here.
        return mNavTitles.length;
    }

    class NavItemHolder extends RecyclerView.ViewHolder {
        public AppCompatTextView navigationItemTV;

        public NavItemHolder(View itemView) {
            super(itemView);
            navigationItemTV = itemView.findViewById(R.id.navigationItemTV);
        }
    }
}
