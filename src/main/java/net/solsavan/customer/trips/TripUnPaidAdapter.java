/*
 * Binds unpaid trips to rows that show the time, trip id, pickup and drop addresses and, for
 * running or finished statuses, the distance, duration and amount still due. The caller's list is
 * held by reference, and one extra row after the last item is a loading footer. getItemCount,
 * getItemViewType, getItemId and onBindViewHolder all treat any position >= size as that footer.
 * Taps on a row or on its pay button go to the TripUnpaidCallback set through
 * setTripUnpaidCallbackListener, which must be set before any tap.
 */
package net.solsavan.customer.trips;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.solsavan.models.iface.ITransportItem;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;

import net.solsavan.customer.R;

public class TripUnPaidAdapter extends RecyclerView.Adapter<TripUnPaidAdapter.ViewHolder> {
    /**
     * Any position past the last item uses VIEW_TYPE_LOADING, and all others use
     * VIEW_TYPE_ACTIVITY.
     */
    public static final int VIEW_TYPE_ACTIVITY = 1;
    public static final int VIEW_TYPE_LOADING = 0;
    /**
     * Shared with the caller; changes made there show only after the caller notifies the adapter.
     */
    private final List<ITransportItem> transportItemList;
    /**
     * Most recently inflated footer view, kept so that removeProgress can hide it.
     */
    private View progressView;
    private ITripClicks listener;
    private TripUnpaidCallback mListener;
    private Context mContext;

    public void setTripUnpaidCallbackListener(TripUnpaidCallback callback) {
        this.mListener = callback;
    }

    public interface TripUnpaidCallback {
        void onPayBalanceCallback();

        void onTripDetailsCallback(ITransportItem tran);
    }

    public TripUnPaidAdapter(List<ITransportItem> transportItemList, Context context, ITripClicks listener) {
        this.transportItemList = transportItemList;
        this.mContext = context;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        if (viewType == VIEW_TYPE_ACTIVITY) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.trip_unpaid_row_item, parent, false);
        } else {
            // The footer view is stored in progressView each time one is inflated.
            progressView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.custom_loading_dialog, parent, false);
            view = progressView;
        }
        return new ViewHolder(view);
    }


    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The footer row has no item, so binding stops here for it.
        if (position >= transportItemList.size()) {
            return;
        }
        final ITransportItem transportItem = transportItemList.get(position);

        // Formats the hour, minutes and AM/PM marker, then the month and day, in the device time
        // zone.
        SimpleDateFormat schDateFormat = new SimpleDateFormat("hh:mm a | MMM dd");
        schDateFormat.setTimeZone(TimeZone.getDefault());
        // A null time or trip id leaves whatever text the recycled row already had; a null
        // address clears it.
        if (transportItem.scheduleDate() != null) {
            holder.vehicleTimeTV.setText(schDateFormat.format(transportItem.scheduleDate()));
        }
        if (transportItem.pickupAddress() != null) {
            holder.pickupLocationTV.setText(transportItem.pickupAddress());
        } else {
            holder.pickupLocationTV.setText("");
        }
        if (transportItem.dropAddress() != null) {
            holder.dropLocationTV.setText(transportItem.dropAddress());
        } else {
            holder.dropLocationTV.setText("");
        }
        if (transportItem.tripId() != null) {
            holder.vehicleNoTV.setText(transportItem.tripId());
        }

        // Cleared first, so a recycled row never keeps values from a trip with another status.
        holder.distanceTV.setText("");
        holder.durationTV.setText("");
        holder.balanceTV.setText("");
        if (transportItem.status() != null) {
            // Distance, duration and balance are filled only for these statuses. Other statuses
            // leave them empty.
            if (transportItem.status().equalsIgnoreCase("RUNNING")
                    || transportItem.status().equalsIgnoreCase("WAITING")
                    || transportItem.status().equalsIgnoreCase("IN_PROGRESS")
                    || transportItem.status().equalsIgnoreCase("COMPLETED")) {

                holder.distanceTV.setText(mContext.getString(R.string.est_distance_format, transportItem.actualDistance()));
                // A duration of zero or less shows the placeholder instead.
                if (transportItem.getTripDurn() > 0) {
                    holder.durationTV.setText(mContext.getString(R.string.mins_format, transportItem.getTripDurn()));
                } else {
                    holder.durationTV.setText("-- --");
                }
                // With a non-empty invoice status, the balance comes from the item directly.
                // Otherwise it is cost minus payment, floored at zero: a cost of 120 with a
                // payment of 50 shows 70, and a cost of 120 with a payment of 150 shows 0.
                if (transportItem.getInvoiceStatus() != null && !transportItem.getInvoiceStatus().isEmpty()) {
                    holder.balanceTV.setText(mContext.getString(R.string.est_cost_format, transportItem.getBalance()));
                } else {
                    double costOfTrip = 0.0;
                    if (transportItem.getCostofTrip() - transportItem.getPayment() > 0.0) {
                        costOfTrip = transportItem.getCostofTrip() - transportItem.getPayment();
                    }
                    holder.balanceTV.setText(mContext.getString(R.string.est_cost_format, costOfTrip));
                }
            }
        }
        // Listeners are set again on every bind because a recycled holder may now show a different
        // item; a row tap hands back this item.
        holder.payBalanceBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onPayBalanceCallback();
            }
        });

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onTripDetailsCallback(transportItem);
            }
        });
    }

    @Override
    public long getItemId(int position) {
        // Real rows use their position as their id, and the footer uses -1.
        return (getItemViewType(position) == VIEW_TYPE_ACTIVITY) ? position : -1;
    }

    @Override
    public int getItemCount() {
        // For example, three trips give four rows, and the fourth is the footer.
        return transportItemList.size() + 1;
    }

    public void removeProgress() {
        if (progressView != null) {
            // INVISIBLE hides the footer but keeps its space in the list.
            progressView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getItemViewType(int position) {
        int res = VIEW_TYPE_ACTIVITY;
        if (position >= transportItemList.size()) {
            res = VIEW_TYPE_LOADING;
        }
        return res;
    }


    /**
     * Serves both row types; the footer's fields are never used because binding returns early for
     * it.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        AppCompatButton payBalanceBtn;
        AppCompatTextView vehicleNoTV, vehicleTimeTV;
        AppCompatTextView pickupLocationTV, dropLocationTV;
        AppCompatTextView distanceTV, durationTV, balanceTV;


        public ViewHolder(View itemView) {
            super(itemView);
            payBalanceBtn = (AppCompatButton) itemView.findViewById(R.id.payBalanceBtn);
            vehicleNoTV = (AppCompatTextView) itemView.findViewById(R.id.vehicleNoTV);
            vehicleTimeTV = (AppCompatTextView) itemView.findViewById(R.id.vehicleTimeTV);
            pickupLocationTV = (AppCompatTextView) itemView.findViewById(R.id.pickupLocationTV);
            dropLocationTV = (AppCompatTextView) itemView.findViewById(R.id.dropLocationTV);
            distanceTV = (AppCompatTextView) itemView.findViewById(R.id.distanceTV);
            durationTV = (AppCompatTextView) itemView.findViewById(R.id.durationTV);
            balanceTV = (AppCompatTextView) itemView.findViewById(R.id.balanceTV);
        }

    }
}
