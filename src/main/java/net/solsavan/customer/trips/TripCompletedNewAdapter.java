/*
 * Binds a list of trip items to rows of a RecyclerView and adds one extra loading row at the end.
 * getItemCount reports the list size plus one, and getItemViewType marks every position at or past
 * the list size as the loading type. onCreateViewHolder then inflates the loading layout for that
 * position, and onBindViewHolder skips it. Each trip row shows the id, scheduled time, addresses
 * and a status label tinted by trip or invoice status, and it shows distance, duration and fare
 * for active or completed trips. Button taps go to the ITripClicks given at construction, and row
 * taps go to the TripCompletedCallback set afterwards.
 */
package net.solsavan.customer.trips;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.solsavan.models.Address;
import com.solsavan.models.iface.ITransportItem;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;

import net.solsavan.customer.R;
import net.solsavan.customer.SolsaVanApp;

public class TripCompletedNewAdapter extends RecyclerView.Adapter<TripCompletedNewAdapter.ViewHolder>


// Constants
{
    /**
     * Returned by getItemViewType for the trailing row; onCreateViewHolder inflates the loading
     * layout for any type other than VIEW_TYPE_ACTIVITY.
     */
    public static final int VIEW_TYPE_LOADING = 0;
    /**
     * Returned for positions inside the item list, which are inflated as trip rows.
     */
    public static final int VIEW_TYPE_ACTIVITY = 1;


    /**
     * Held by reference, so items the owner adds or clears appear once the owner notifies the
     * adapter.
     */
    private final List<ITransportItem> transportItemList;
    /**
     * Used to format the distance, duration and fare strings.
     */
    private Context mContext;
    /**
     * Receives taps on a whole row. It stays null until setTripCompletedCallbackListener is
     * called, so that setter must run before any row is tapped.
     */
    private TripCompletedCallback mListener;
    /**
     * Receives taps on the repeat and report buttons of each row.
     */
    private ITripClicks listener;

    /**
     * The most recently inflated loading view; removeProgress hides only this view.
     */
    private View progressView;

    public TripCompletedNewAdapter(List<ITransportItem> transportItemList, Context context, ITripClicks tripClicks) {
        this.transportItemList = transportItemList;
        mContext = context;
        listener = tripClicks;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view_type;

        if (viewType == VIEW_TYPE_ACTIVITY) {
            view_type = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.trip_completed_new_row, parent, false);

        } else // Default is for loading
        {
            // Kept in progressView so removeProgress can later hide the loading row.
            progressView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.custom_loading_dialog, parent, false);
            view_type = progressView;
        }
        // One holder class serves both layouts. For the loading row its fields are never read,
        // because onBindViewHolder returns before using them.
        return new ViewHolder(view_type);
    }

    @Override
    public long getItemId(int position) {

        // Trip rows use their position as id; the loading row gets -1, the value RecyclerView uses
        // as NO_ID.
        return getItemViewType(position) == VIEW_TYPE_ACTIVITY ? position : -1;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int position) {

        // The last row is the loading view and has nothing to bind
        if (position >= transportItemList.size()) return;

        final ITransportItem transportItem = transportItemList.get(position);
        int dropdownColor = 0;
        // mutate() gives this row's background its own drawable state, so the fill and stroke set
        // below do not change other views that share the same background resource.
        GradientDrawable drawable  = (GradientDrawable) viewHolder.tripStatusIV.getBackground().mutate();
        if (transportItem.tripId() != null) {
            viewHolder.tripIDTV.setText(transportItem.tripId());
        }
        // Formats the time, then the date, in the device's zone and locale. For example, 14:05 on
        // March 7 in an English locale gives "02:05 PM | Mar 07", and a missing date shows "----".
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a | MMM dd");
        sdf.setTimeZone(TimeZone.getDefault());
        if (transportItem.scheduleDate() != null) {
            viewHolder.vehicleTimeTV.setText(sdf.format(transportItem.scheduleDate()));
        } else {
            viewHolder.vehicleTimeTV.setText("----");
        }

        // An invoice status, when present, takes priority over the trip status for the label and
        // its colors. When both are null, no label or color is set.
        if(transportItem.status() !=null && transportItem.getInvoiceStatus()==null) {
            viewHolder.tripStatusTV.setText(transportItem.status());

            // Maps the exact, case-sensitive status text to an index from 0 to 6 for the color
            // switch below. Any other text gives -1, which matches no color case, so no color is
            // applied.
            switch (transportItem.status()) {
                case ("ASSIGNED"):
                    dropdownColor = 0;
                    break;
                case ("UNASSIGNED"):
                    dropdownColor = 1;
                    break;
                case ("IN_PROGRESS"):
                    dropdownColor = 2;
                    break;
                case ("WAITING"):
                    dropdownColor = 3;
                    break;
                case ("COMPLETED"):
                    dropdownColor = 4;
                    break;
                case ("RUNNING"):
                    dropdownColor = 5;
                    break;
                case ("CANCELED"):
                    dropdownColor = 6;
                    break;
                default:
                    dropdownColor = -1;
                    break;
            }

            // Each case colors the label text and puts a white fill with a 4-pixel stroke in the
            // same status color on the status image background.
            switch (dropdownColor) {
                case 0:
                    viewHolder.tripStatusTV.setTextColor(SolsaVanApp.getContext().getResources().getColor(R.color.trip_assigned_status_color));
                    drawable.setColor(Color.WHITE);
                    drawable.setStroke(4,SolsaVanApp.getContext().getResources().getColor(R.color.trip_assigned_status_color));
                    break;
                case 1:
                    viewHolder.tripStatusTV.setTextColor(SolsaVanApp.getContext().getResources().getColor(R.color.trip_unassigned_status_color));
                    drawable.setColor(Color.WHITE);
                    drawable.setStroke(4,SolsaVanApp.getContext().getResources().getColor(R.color.trip_unassigned_status_color));
                    break;
                case 2:
                    viewHolder.tripStatusTV.setTextColor(SolsaVanApp.getContext().getResources().getColor(R.color.trip_in_progress_status_color));
                    drawable.setColor(Color.WHITE);
                    drawable.setStroke(4,SolsaVanApp.getContext().getResources().getColor(R.color.trip_in_progress_status_color));
                    break;
                case 3:
                    viewHolder.tripStatusTV.setTextColor(SolsaVanApp.getContext().getResources().getColor(R.color.trip_waiting_status_color));
                    drawable.setColor(Color.WHITE);
                    drawable.setStroke(4,SolsaVanApp.getContext().getResources().getColor(R.color.trip_waiting_status_color));
                    break;
                case 4:
                    viewHolder.tripStatusTV.setTextColor(SolsaVanApp.getContext().getResources().getColor(R.color.trip_completed_status_color));
                    drawable.setColor(Color.WHITE);
                    drawable.setStroke(4,SolsaVanApp.getContext().getResources().getColor(R.color.trip_completed_status_color));
                    break;
                // RUNNING reuses the in-progress color, so it looks the same as IN_PROGRESS.
                case 5:
                    viewHolder.tripStatusTV.setTextColor(SolsaVanApp.getContext().getResources().getColor(R.color.trip_in_progress_status_color));
                    drawable.setColor(Color.WHITE);
                    drawable.setStroke(4,SolsaVanApp.getContext().getResources().getColor(R.color.trip_in_progress_status_color));
                    break;
                case 6:
                    viewHolder.tripStatusTV.setTextColor(SolsaVanApp.getContext().getResources().getColor(R.color.trip_cancelled_status_color));
                    drawable.setColor(Color.WHITE);
                    drawable.setStroke(4,SolsaVanApp.getContext().getResources().getColor(R.color.trip_cancelled_status_color));
                    break;
            }


        }else if(transportItem.getInvoiceStatus() != null ) {
            viewHolder.tripStatusTV.setText(transportItem.getInvoiceStatus());
            // Invoice statuses must match these lowercase strings exactly. The indices 0 to 6 here
            // select invoice colors, not the trip colors above.
            switch (transportItem.getInvoiceStatus()) {
                case ("sent"):
                    dropdownColor = 0;
                    break;
                case ("partially_paid"):
                    dropdownColor = 1;
                    break;
                case ("due"):
                    dropdownColor = 2;
                    break;
                case ("overdue"):
                    dropdownColor = 3;
                    break;
                case ("paid"):
                    dropdownColor = 4;
                    break;
                case ("draft"):
                    dropdownColor = 5;
                    break;
                case ("void"):
                    dropdownColor = 6;
                    break;
                default:
                    dropdownColor = -1;
                    break;
            }

            switch (dropdownColor) {
                case 0:
                    viewHolder.tripStatusTV.setTextColor(SolsaVanApp.getContext().getResources().getColor(R.color.trip_invoice_sent_status_color));
                    drawable.setColor(Color.WHITE);
                    drawable.setStroke(4,SolsaVanApp.getContext().getResources().getColor(R.color.trip_invoice_sent_status_color));
                    break;
                case 1:
                    viewHolder.tripStatusTV.setTextColor(SolsaVanApp.getContext().getResources().getColor(R.color.trip_partially_paid_status_color));
                    drawable.setColor(Color.WHITE);
                    drawable.setStroke(4,SolsaVanApp.getContext().getResources().getColor(R.color.trip_partially_paid_status_color));
                    break;
                case 2:
                    viewHolder.tripStatusTV.setTextColor(SolsaVanApp.getContext().getResources().getColor(R.color.trip_due_status_color));
                    drawable.setColor(Color.WHITE);
                    drawable.setStroke(4,SolsaVanApp.getContext().getResources().getColor(R.color.trip_due_status_color));
                    break;
                case 3:
                    viewHolder.tripStatusTV.setTextColor(SolsaVanApp.getContext().getResources().getColor(R.color.trip_overdue_status_color));
                    drawable.setColor(Color.WHITE);
                    drawable.setStroke(4,SolsaVanApp.getContext().getResources().getColor(R.color.trip_overdue_status_color));
                    break;
                case 4:
                    viewHolder.tripStatusTV.setTextColor(SolsaVanApp.getContext().getResources().getColor(R.color.trip_invoice_paid_status_color));
                    drawable.setColor(Color.WHITE);
                    drawable.setStroke(4,SolsaVanApp.getContext().getResources().getColor(R.color.trip_invoice_paid_status_color));
                    break;
                case 5:
                    viewHolder.tripStatusTV.setTextColor(SolsaVanApp.getContext().getResources().getColor(R.color.trip_invoice_draft_status_color));
                    drawable.setColor(Color.WHITE);
                    drawable.setStroke(4,SolsaVanApp.getContext().getResources().getColor(R.color.trip_invoice_draft_status_color));
                    break;
                case 6:
                    viewHolder.tripStatusTV.setTextColor(SolsaVanApp.getContext().getResources().getColor(R.color.trip_invoice_void_status_color));
                    drawable.setColor(Color.WHITE);
                    drawable.setStroke(4,SolsaVanApp.getContext().getResources().getColor(R.color.trip_invoice_void_status_color));
                    break;
            }

        }

        // Distance, duration and fare are filled only for these four statuses, compared without
        // regard to case. For other statuses the fields show "-- --".
        if(transportItem.status() != null && (transportItem.status().equalsIgnoreCase("IN_PROGRESS")||transportItem.status().equalsIgnoreCase("RUNNING")||transportItem.status().equalsIgnoreCase("WAITING")||transportItem.status().equalsIgnoreCase("COMPLETED"))) {
            // Distance is formatted even when it is zero. Duration is formatted only when it is
            // above zero, so a duration of 0 shows "-- --".
            viewHolder.distanceTV.setText(mContext.getString(R.string.est_distance_format,transportItem.actualDistance()));
            if (transportItem.getTripDurn() > 0)
                viewHolder.durationTV.setText(mContext.getString(R.string.mins_format, transportItem.getTripDurn()));
            else
                viewHolder.durationTV.setText("-- --");
            // The fare is formatted only when the cost is positive.
            if (transportItem.getCostofTrip() > 0)
                viewHolder.fareTV.setText(mContext.getString(R.string.est_cost_format, transportItem.getCostofTrip()));
            else
                viewHolder.fareTV.setText("-- --");
        } else {
            viewHolder.distanceTV.setText("-- --");
            viewHolder.durationTV.setText("-- --");
            viewHolder.fareTV.setText("-- --");
        }
        // The repeat button is shown only for completed trips and hidden otherwise.
        if(transportItem.status() != null && transportItem.status().equalsIgnoreCase("COMPLETED")){
            viewHolder.repeatTripBtn.setVisibility(View.VISIBLE);
        } else {
            viewHolder.repeatTripBtn.setVisibility(View.GONE);
        }

        // Pickup text is set only when an address is present.
        if (transportItem.pickupAddress() != null) {
            viewHolder.pickupLocationTV.setText(transportItem.pickupAddress());
        }

        // Only the last entry of the drop list is shown. Its address name, when present, is placed
        // directly before the address text.
        if (transportItem.dropAddressLst() != null && transportItem.dropAddressLst().size() > 0) {

            List<Address> dropAddressLst = transportItem.dropAddressLst();
            Address dropAddress = dropAddressLst.get(dropAddressLst.size() - 1);

            StringBuilder sb = new StringBuilder();
            if (dropAddress.getAddrName() != null) {
                sb.append(dropAddress.getAddrName());
            }
            sb.append(dropAddress.getAddr());
            viewHolder.dropLocationTV.setText(sb.toString());
        }

        // Click handlers are set again on every bind and replace those left on a recycled holder,
        // so each tap reports the item currently bound.
        viewHolder.repeatTripBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onReorder(transportItem);
            }
        });

        viewHolder.reportIssueBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onIssues(transportItem,false);
            }
        });

        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onTripDetailsCallback(transportItem);
            }
        });
    }

    @Override
    public int getItemCount() {

        // One more than the list size for the loading row, so an empty list still yields a single
        // row, the loading one.
        return transportItemList.size() + 1;
    }

    /**
     * Replaces any earlier row-tap callback.
     */
    public void setTripCompletedCallbackListener (TripCompletedCallback listener) {
        this.mListener = listener;
    }

    /**
     * Looks up each row widget once per inflated view, so binding does not search the view tree
     * again.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        AppCompatButton repeatTripBtn, reportIssueBtn;

        AppCompatTextView tripIDTV, tripStatusTV, vehicleTimeTV, pickupLocationTV, dropLocationTV, distanceTV, durationTV, fareTV;
        ImageView tripStatusIV;

        public ViewHolder(View itemView) {
            super(itemView);

            repeatTripBtn =(AppCompatButton) itemView.findViewById(R.id.repeatTripBtn);
            reportIssueBtn =(AppCompatButton) itemView.findViewById(R.id.reportIssueBtn);

            // The trip id text view is looked up under the vehicleNoTV layout id.
            tripIDTV = (AppCompatTextView) itemView.findViewById(R.id.vehicleNoTV);
            tripStatusTV = (AppCompatTextView) itemView.findViewById(R.id.tripStatusTV);
            vehicleTimeTV = (AppCompatTextView) itemView.findViewById(R.id.vehicleTimeTV);
            pickupLocationTV =(AppCompatTextView) itemView.findViewById(R.id.pickupLocationTV);
            dropLocationTV =(AppCompatTextView) itemView.findViewById(R.id.dropLocationTV);
            distanceTV = (AppCompatTextView)itemView.findViewById(R.id.distanceTV);
            durationTV =(AppCompatTextView) itemView.findViewById(R.id.durationTV);

            fareTV =(AppCompatTextView) itemView.findViewById(R.id.fareTV);
            tripStatusIV = (ImageView) itemView.findViewById(R.id.tripStatusIV);

        }
    }
    /**
     * Hides only the most recently inflated loading view. The row is still counted by
     * getItemCount, and INVISIBLE keeps its space in the layout.
     */
    public void removeProgress() {

        if (progressView != null) {
            progressView.setVisibility(View.INVISIBLE);
        }
    }

    // Returns the view type of the item at position for the purposes of view recycling.
    @Override
    public int getItemViewType(int position) {
        // Positions at or past the list size are the loading row. With 5 items, positions 0 to 4
        // are trips and position 5 is the loading row.
        return (position >= transportItemList.size()) ? VIEW_TYPE_LOADING : VIEW_TYPE_ACTIVITY;
    }
    /**
     * Implemented by the owner to handle row events; onTripDetailsCallback is called on a tap
     * anywhere in a trip row.
     */
    public interface TripCompletedCallback{

        void onReportTrip(ITransportItem transportItem);

        void onTripDetailsCallback(ITransportItem transportItem);
    }
}
