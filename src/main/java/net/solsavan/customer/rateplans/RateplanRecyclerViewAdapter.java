/*
 * Adapts a list of rate plans to a RecyclerView. Each holder inflates the rate plan card once and
 * keeps its inner linear layout. Each bind empties that layout and has a builder refill it with
 * the rows for the plan at that position. The list is kept by reference, so the item count and the
 * bound data follow the caller's list.
 */
package net.solsavan.customer.rateplans;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.solsavan.models.RatePlan;

import java.util.List;

import net.solsavan.customer.R;

public class RateplanRecyclerViewAdapter extends RecyclerView.Adapter<RateplanRecyclerViewAdapter.ViewHolder> {

    private final List<RatePlan> mValues;
    private Context mContext;

    public RateplanRecyclerViewAdapter(List<RatePlan> items, Context c) {
        mValues = items;
        mContext = c;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the item view itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_rateplan, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // mItem is set on every bind, so it always tracks the bound position.
        holder.mItem = mValues.get(position);
        RatePlan r = mValues.get(position);
        LinearLayout rpl = holder.mRPLayout;
        // Layout may hold rows from an earlier bound position
        if(rpl.getChildCount()> 0) rpl.removeAllViews();
        // The builder gets the adapter's context, not the parent's.
        new RatePlanListNewUIBuilder(mContext, rpl).populateUI(r, true);
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public RatePlan mItem;
        public final LinearLayout mRPLayout;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            // The lookup runs once per holder, and the layout is reused on every later bind.
            mRPLayout = (LinearLayout) view.findViewById(R.id.layoutrp);
        }

        @Override
        public String toString() {
            return super.toString() + " ''";
        }
    }
}
