/*
 * Shows a list of live trips in a RecyclerView, with one extra loading row after the last trip.
 * getItemViewType and getItemCount together make the position equal to the list size the loading
 * row, which onCreateViewHolder inflates from its own layout and onBindViewHolder skips. For each
 * trip row, binding fills in the id, time, pickup and final drop, and colours the status badge
 * from the trip status or, when present, the invoice status. For unassigned trips it also runs a
 * chronometer against a wait window read from Firebase Remote Config. Button clicks go to the
 * ITripClicks listener given to the constructor, and a tap on the whole row goes to an optional
 * TripLiveCallback set afterwards.
 */
package net.solsavan.customer.trips;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.solsavan.models.Address;
import com.solsavan.models.iface.ITransportItem;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import net.solsavan.customer.R;
import net.solsavan.customer.SolsaVanApp;

public class TripLiveAdapter extends RecyclerView.Adapter<TripLiveAdapter.ViewHolder> {

    /**
     * View type of the trailing footer row, returned for every position at or past the list size.
     */
    public static final int VIEW_TYPE_LOADING = 0;
    public static final int VIEW_TYPE_ACTIVITY = 1;
    /**
     * Kept by reference rather than copied, so the adapter reads whatever the caller's list holds
     * at count and bind time.
     */
    private final List<ITransportItem> transportItemList;
    /**
     * Optional receiver for whole-row taps; it may stay null, and the row click handler checks for
     * that.
     */
    private TripLiveCallback mListener;
    private Context mContext;
    /**
     * Source of the assignment wait window used for unassigned trips; it is taken from the
     * application object in the constructor.
     */
    private FirebaseRemoteConfig mFBRemoteCfg;

    /**
     * The most recently inflated loading view, kept so that removeProgress can hide it later.
     */
    private View progressView;

    public TripLiveAdapter(List<ITransportItem> transportItemList, Context context, ITripClicks listener) {
        this.transportItemList = transportItemList;
        this.mContext = context;
        this.listener = listener;

        // The application context is cast to the app class to reach its shared Remote Config
        // instance.
        SolsaVanApp solsaVanApp = (SolsaVanApp) context.getApplicationContext();
        if (solsaVanApp != null) {
            mFBRemoteCfg = solsaVanApp.getConfig();
        }
    }

    /**
     * Picks the layout by view type: anything other than VIEW_TYPE_ACTIVITY gets the loading
     * layout, which is also remembered in progressView. Both kinds are wrapped in the same
     * ViewHolder class.
     */
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        if (viewType == VIEW_TYPE_ACTIVITY) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.trip_live_row_new_item, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_loading_dialog, parent, false);
            progressView = view;
        }
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The loading footer sits at index size, so it has no item to bind and keeps its inflated
        // look.
        if (position >= transportItemList.size()) {
            return;
        }

        final ITransportItem transportItem = transportItemList.get(position);
        // mutate() gives this row's background its own drawable state, so the fill and stroke set
        // below do not change other rows that share the same drawable resource.
        GradientDrawable shape = (GradientDrawable) holder.tripStatusIV.getBackground().mutate();
        if (transportItem.tripId() != null) {
            holder.vehicleNoTV.setText(transportItem.tripId());
        } else {
            holder.vehicleNoTV.setText("----");
        }

        // For 14:05 on 7 March this gives "02:05 PM | Mar 07" in the device's default zone. A new
        // formatter is built on every bind.
        SimpleDateFormat formatter = new SimpleDateFormat("hh:mm a | MMM dd");
        formatter.setTimeZone(TimeZone.getDefault());

        if (transportItem.scheduleDate() != null) {
            String dateToStr = formatter.format(transportItem.scheduleDate());
            holder.vehicleTimeTV.setText(dateToStr);
        } else {
            holder.vehicleTimeTV.setText("----");
        }

        // The trip status is shown only when there is no invoice status; any non-null invoice
        // status takes over the badge in the next branch.
        if (transportItem.status() != null && transportItem.getInvoiceStatus() == null) {
            holder.tripStatusTV.setText(transportItem.status());

            // Each known status sets the text colour and a 4-pixel stroke to one colour on a white
            // fill. IN_PROGRESS and RUNNING share a colour, and an unknown status keeps the
            // current text colour and gets the completed-colour stroke.
            switch (transportItem.status()) {
                case "UNASSIGNED":
                    holder.tripStatusTV.setTextColor(SolsaVanApp.getContext().getResources().getColor(R.color.trip_unassigned_status_color));
                    shape.setColor(Color.WHITE);
                    shape.setStroke(4, SolsaVanApp.getContext().getResources().getColor(R.color.trip_unassigned_status_color));
                    break;
                case "ASSIGNED":
                    holder.tripStatusTV.setTextColor(SolsaVanApp.getContext().getResources().getColor(R.color.trip_assigned_status_color));
                    shape.setColor(Color.WHITE);
                    shape.setStroke(4, SolsaVanApp.getContext().getResources().getColor(R.color.trip_assigned_status_color));
                    break;
                case "IN_PROGRESS":
                    holder.tripStatusTV.setTextColor(SolsaVanApp.getContext().getResources().getColor(R.color.trip_in_progress_status_color));
                    shape.setColor(Color.WHITE);
                    shape.setStroke(4, SolsaVanApp.getContext().getResources().getColor(R.color.trip_in_progress_status_color));
                    break;
                case "RUNNING":
                    holder.tripStatusTV.setTextColor(SolsaVanApp.getContext().getResources().getColor(R.color.trip_in_progress_status_color));
                    shape.setColor(Color.WHITE);
                    shape.setStroke(4, SolsaVanApp.getContext().getResources().getColor(R.color.trip_in_progress_status_color));
                    break;
                case "WAITING":
                    holder.tripStatusTV.setTextColor(SolsaVanApp.getContext().getResources().getColor(R.color.trip_waiting_status_color));
                    shape.setColor(Color.WHITE);
                    shape.setStroke(4, SolsaVanApp.getContext().getResources().getColor(R.color.trip_waiting_status_color));
                    break;
                case "CANCELED":
                    holder.tripStatusTV.setTextColor(SolsaVanApp.getContext().getResources().getColor(R.color.trip_cancelled_status_color));
                    shape.setColor(Color.WHITE);
                    shape.setStroke(4, SolsaVanApp.getContext().getResources().getColor(R.color.trip_cancelled_status_color));
                    break;
                case "COMPLETED":
                    holder.tripStatusTV.setTextColor(SolsaVanApp.getContext().getResources().getColor(R.color.trip_completed_status_color));
                    shape.setColor(Color.WHITE);
                    shape.setStroke(4, SolsaVanApp.getContext().getResources().getColor(R.color.trip_completed_status_color));
                    break;
                default:
                    shape.setColor(Color.WHITE);
                    shape.setStroke(4, SolsaVanApp.getContext().getResources().getColor(R.color.trip_completed_status_color));
                    break;
            }
        } else if (transportItem.getInvoiceStatus() != null) {
            holder.tripStatusTV.setText(transportItem.getInvoiceStatus());
            // Invoice statuses are matched exactly, in lower case. An unknown one keeps the
            // current text colour and gets the completed-colour stroke.
            switch (transportItem.getInvoiceStatus()) {
                case "paid":
                    holder.tripStatusTV.setTextColor(SolsaVanApp.getContext().getResources().getColor(R.color.trip_invoice_paid_status_color));
                    shape.setColor(Color.WHITE);
                    shape.setStroke(4, SolsaVanApp.getContext().getResources().getColor(R.color.trip_invoice_paid_status_color));
                    break;
                case "due":
                    holder.tripStatusTV.setTextColor(SolsaVanApp.getContext().getResources().getColor(R.color.trip_due_status_color));
                    shape.setColor(Color.WHITE);
                    shape.setStroke(4, SolsaVanApp.getContext().getResources().getColor(R.color.trip_due_status_color));
                    break;
                case "overdue":
                    holder.tripStatusTV.setTextColor(SolsaVanApp.getContext().getResources().getColor(R.color.trip_overdue_status_color));
                    shape.setColor(Color.WHITE);
                    shape.setStroke(4, SolsaVanApp.getContext().getResources().getColor(R.color.trip_overdue_status_color));
                    break;
                case "sent":
                    holder.tripStatusTV.setTextColor(SolsaVanApp.getContext().getResources().getColor(R.color.trip_invoice_sent_status_color));
                    shape.setColor(Color.WHITE);
                    shape.setStroke(4, SolsaVanApp.getContext().getResources().getColor(R.color.trip_invoice_sent_status_color));
                    break;
                case "partially_paid":
                    holder.tripStatusTV.setTextColor(SolsaVanApp.getContext().getResources().getColor(R.color.trip_partially_paid_status_color));
                    shape.setColor(Color.WHITE);
                    shape.setStroke(4, SolsaVanApp.getContext().getResources().getColor(R.color.trip_partially_paid_status_color));
                    break;
                case "void":
                    holder.tripStatusTV.setTextColor(SolsaVanApp.getContext().getResources().getColor(R.color.trip_invoice_void_status_color));
                    shape.setColor(Color.WHITE);
                    shape.setStroke(4, SolsaVanApp.getContext().getResources().getColor(R.color.trip_invoice_void_status_color));
                    break;
                case "draft":
                    holder.tripStatusTV.setTextColor(SolsaVanApp.getContext().getResources().getColor(R.color.trip_invoice_draft_status_color));
                    shape.setColor(Color.WHITE);
                    shape.setStroke(4, SolsaVanApp.getContext().getResources().getColor(R.color.trip_invoice_draft_status_color));
                    break;
                default:
                    shape.setColor(Color.WHITE);
                    shape.setStroke(4, SolsaVanApp.getContext().getResources().getColor(R.color.trip_completed_status_color));
                    break;
            }
        }

        // The counter applies only to unassigned trips that have a schedule time. This status
        // check ignores case, unlike the switch above.
        if ("UNASSIGNED".equalsIgnoreCase(transportItem.status()) && transportItem.scheduleDate() != null) {
            final Date currentDate = new Date();
            // The remote value is compared with millisecond differences, so it is treated as a
            // window length in milliseconds.
            final long waitdurn = mFBRemoteCfg.getLong("customer_assign_wait");
            final Date bookingtime = transportItem.scheduleDate();
            // A positive diff means the schedule time has already passed.
            long diff = currentDate.getTime() - bookingtime.getTime();
            // Show the assignment countdown only while still inside the wait window
            if ((diff > 0) && (diff < waitdurn)) {
                holder.tripAssignCounter.setVisibility(View.VISIBLE);
                // From API 24 the chronometer can count down, so its base is set to the moment the
                // window ends on the elapsed-realtime clock. For example, with a 300000 ms window
                // and a booking 120000 ms ago, 180000 ms remain and the display counts down from
                // 03:00.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    long timeRemain = ((long) waitdurn - (currentDate.getTime() - bookingtime.getTime()));
                    long tmp = SystemClock.elapsedRealtime() + timeRemain;
                    holder.tripAssignCounter.setBase(tmp);
                    holder.tripAssignCounter.setCountDown(true);
                } else {
                    // Before API 24 the chronometer only counts up, so the base is moved back by
                    // diff and it shows the time since the schedule time, 02:00 in the same
                    // example.
                    long tmpRemain = SystemClock.elapsedRealtime() - diff;
                    holder.tripAssignCounter.setBase(tmpRemain);
                }
                holder.tripAssignCounter.start();
                // On each tick the elapsed time is worked out again from the wall clock, and the
                // counter is hidden once it passes the window. The chronometer itself is not
                // stopped here.
                holder.tripAssignCounter.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
                    @Override
                    public void onChronometerTick(Chronometer chronometer) {
                        long diffTmp = new Date().getTime() - bookingtime.getTime();
                        if ((diffTmp) > (long) waitdurn) {
                            holder.tripAssignCounter.setVisibility(View.GONE);
                        }
                    }
                });
            } else if (diff > (long) waitdurn) {
                holder.tripAssignCounter.setVisibility(View.GONE);
            } else if (diff < 0) {
                holder.tripAssignCounter.setVisibility(View.GONE);
            }

        } else {
            // Hidden for every other status, so a reused view from an unassigned row does not keep
            // showing it.
            holder.tripAssignCounter.setVisibility(View.GONE);
        }

        // The one-time code is shown only for assigned trips, formatted into the otp_string
        // resource.
        if ("ASSIGNED".equalsIgnoreCase(transportItem.status())) {
            holder.otpTV.setText(SolsaVanApp.getContext().getResources().getString(R.string.otp_string, transportItem.getOTP()));
            holder.otpTV.setVisibility(View.VISIBLE);
        } else {
            holder.otpTV.setVisibility(View.GONE);
        }

        if (transportItem.pickupAddress() != null) {
            holder.pickupLocationTV.setText(transportItem.pickupAddress());
        } else {
            holder.pickupLocationTV.setText("----");
        }

        // Only the last drop address in the list is shown. Its name, when present, goes directly
        // before the address with nothing between them.
        if (transportItem.dropAddressLst() != null && transportItem.dropAddressLst().size() > 0) {
            List<Address> dropAddressList = transportItem.dropAddressLst();
            Address address = dropAddressList.get(dropAddressList.size() - 1);
            StringBuilder addrBuilder = new StringBuilder();
            if (address.getAddrName() != null) {
                addrBuilder.append(address.getAddrName());
            }
            addrBuilder.append(address.getAddr());
            holder.dropLocationTV.setText(addrBuilder.toString());
        } else {
            holder.dropLocationTV.setText("----");
        }

        // Listeners are set again on each bind, so they capture the item now at this position
        // rather than one from a recycled row.
        holder.cancelTripBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onCancelTrip(transportItem);
            }
        });
        holder.reportIssueBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onIssues(transportItem, true);
            }
        });

        // A tap on the whole row goes to the optional callback and is ignored until
        // setTripLiveCallbackListener has supplied one.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onTripDetailsCallback(transportItem);
                }
            }

        });
    }

    @Override
    public long getItemId(int position) {
        // Trip rows use their position as their id, and the footer gets -1.
        return getItemViewType(position) == VIEW_TYPE_ACTIVITY ? position : -1;
    }

    @Override
    public int getItemCount() {
        // One more than the trip count, to make room for the loading footer, so an empty list
        // still shows that one row.
        return transportItemList.size() + 1;
    }

    public void removeProgress() {
        if (progressView != null) {
            // INVISIBLE hides the footer but keeps its space in the list. Only the last loading
            // view inflated is affected.
            progressView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Every index from the list size upward maps to the footer, which matches the extra count
        // added in getItemCount.
        if (position >= transportItemList.size()) {
            return VIEW_TYPE_LOADING;
        }
        return VIEW_TYPE_ACTIVITY;
    }

    /**
     * Can be called at any time; rows bound earlier read the field when tapped, so they pick up
     * the new listener too.
     */
    public void setTripLiveCallbackListener(TripLiveCallback listener) {
        mListener = listener;
    }

    /**
     * Looks up every child view once, when the holder is created. For the loading layout these
     * lookups may find nothing, and onBindViewHolder returns before using them for that row.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        AppCompatButton cancelTripBtn;
        AppCompatButton reportIssueBtn;
        AppCompatTextView vehicleNoTV;
        AppCompatTextView tripStatusTV;
        AppCompatTextView vehicleTimeTV;
        AppCompatTextView pickupLocationTV;
        AppCompatTextView dropLocationTV;
        ImageView tripStatusIV;
        AppCompatTextView otpTV;
        AppCompatImageView vehicleNotificationIV;
        Chronometer tripAssignCounter;

        public ViewHolder(View itemView) {
            super(itemView);
            cancelTripBtn = itemView.findViewById(R.id.cancelTripBtn);
            reportIssueBtn = itemView.findViewById(R.id.reportIssueBtn);
            vehicleNoTV = itemView.findViewById(R.id.vehicleNoTV);
            tripStatusTV = itemView.findViewById(R.id.tripStatusTV);
            vehicleTimeTV = itemView.findViewById(R.id.vehicleTimeTV);
            pickupLocationTV = itemView.findViewById(R.id.pickupLocationTV);
            dropLocationTV = itemView.findViewById(R.id.dropLocationTV);
            tripStatusIV = itemView.findViewById(R.id.tripStatusIV);
            otpTV = itemView.findViewById(R.id.otpTV);
            tripAssignCounter = itemView.findViewById(R.id.tripAssignCounterCM);
            vehicleNotificationIV = itemView.findViewById(R.id.vehicleNotificationIV);

        }
    }

    /**
     * Receives cancel and report-issue clicks for each trip row; it is set once in the
     * constructor.
     */
    private ITripClicks listener;


    /**
     * Receiver for row-level actions; in this adapter, onTripDetailsCallback is called when a trip
     * row is tapped.
     */
    public interface TripLiveCallback {
        void onCancelTrip(ITransportItem transportItem);

        void onReportTrip();

        void onTripDetailsCallback(ITransportItem transportItem);
    }

}
