/*
 * Binds a list of wait intervals into waiting_time_row_item rows, each showing the start and end
 * times (or the start alone) and the length in whole minutes. The list is held by reference and
 * read on every bind, so a caller that changes it must notify the adapter itself.
 */
package net.solsavan.customer.trips;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import net.solsavan.customer.R;

/**
 * One row per load/unload wait. An entry is [start, end], or [start] for a wait still running,
 * whose duration counts up to now.
 */
public class WaitingTimeAdapter extends RecyclerView.Adapter<WaitingTimeAdapter.WaitingTimeHolder> {

    /**
     * Each inner list needs at least one Date; an empty one makes get(0) throw while binding.
     */
    private ArrayList<ArrayList<Date>> mWaitingTimes;

    public WaitingTimeAdapter(ArrayList<ArrayList<Date>> waitingTimes) {
        mWaitingTimes = waitingTimes;
    }

    @NonNull
    @Override
    public WaitingTimeHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.waiting_time_row_item, parent, false);
        return new WaitingTimeHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull WaitingTimeHolder holder, int position) {
        Context context = holder.itemView.getContext();
        ArrayList<Date> times = mWaitingTimes.get(position);
        // Times print on a 12-hour clock with an AM/PM marker, e.g. "02:05 PM".
        SimpleDateFormat tf = new SimpleDateFormat("hh:mm a");

        Date start = times.get(0);
        Date end;
        if (times.size() > 1) {
            end = times.get(1);
            holder.waitTimeTV.setText(context.getString(R.string.wait_start_end_format, tf.format(start), tf.format(end)));
        } else {
            // A running wait is measured against the clock at bind time, so its minutes only
            // advance when the row is bound again.
            end = new Date();
            holder.waitTimeTV.setText(context.getString(R.string.wait_ongoing_format, tf.format(start)));
        }
        // Integer division drops partial minutes: 10:00:00 to 10:07:59 is 479999 ms, and 479999 /
        // 60000 gives 7.
        long mins = (end.getTime() - start.getTime()) / (60 * 1000);
        holder.waitDurationTV.setText(context.getString(R.string.wait_duration_format, mins));
    }

    @Override
    public int getItemCount() {
        return mWaitingTimes.size();
    }

    class WaitingTimeHolder extends RecyclerView.ViewHolder {
        private AppCompatTextView waitTimeTV;
        private AppCompatTextView waitDurationTV;

        WaitingTimeHolder(View view) {
            super(view);
            waitTimeTV = view.findViewById(R.id.waitTimeTV);
            waitDurationTV = view.findViewById(R.id.waitDurationTV);
        }
    }
}
