/*
 * Shows a fixed number of active-trip rows that carry no trip data and turns taps into calls on
 * one ActiveTripCallback. Each bound row wires its cancel button, its report button and the whole
 * row to onCancelTrip, onReportTrip and onTripDetailsCallback. The owner registers that callback
 * through setActiveTripCallbackListener.
 */
package net.solsavan.customer.trips;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.RecyclerView;

import net.solsavan.customer.R;

public class ActiveTripNewAdapter extends RecyclerView.Adapter<ActiveTripNewAdapter.TripLiveItemHolder> {


    /**
     * One callback is shared by every row. The click handlers dereference it, so it must be set
     * before any row can be tapped.
     */
    private ActiveTripCallback mListener;

    @NonNull
    @Override
    public TripLiveItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new TripLiveItemHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.trip_live_row_new_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final TripLiveItemHolder holder, int position) {

            // Listeners are set again on every bind, which replaces the ones a recycled holder
            // carried. None of them uses position.
            holder.cancelTripBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onCancelTrip();
                }
            });
        holder.reportIssueBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onReportTrip();
            }
        });

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onTripDetailsCallback();
            }
        });
    }

    @Override
    public int getItemCount() {
        // The row count is always five and does not depend on any data.
        return 5;
    }

    class TripLiveItemHolder extends RecyclerView.ViewHolder{
        AppCompatButton cancelTripBtn,reportIssueBtn;
        public TripLiveItemHolder(View view) {
            super(view);
            // Both buttons are looked up once per holder, so binding does not repeat findViewById.
            cancelTripBtn=view.findViewById(R.id.cancelTripBtn);
            reportIssueBtn=view.findViewById(R.id.reportIssueBtn);
        }
    }

    public interface ActiveTripCallback{
        void onCancelTrip();
        void onReportTrip();
        void onTripDetailsCallback();
    }

    public void setActiveTripCallbackListener(ActiveTripCallback listener){
        this.mListener=listener;
    }
}
