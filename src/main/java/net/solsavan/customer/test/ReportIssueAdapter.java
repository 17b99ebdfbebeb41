/*
 * Binds each ReportIssueItem to a radio button row and forwards taps on the row or its button to
 * the listener. The adapter never changes a selection itself. The checked state is read from
 * item.isSelected() each time a row is bound.
 */
package net.solsavan.customer.test;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.solsavan.customer.R;

/**
 * Rows of reportable issues, each marked when selected. It works on the caller's list, so the
 * caller's selection changes show after notifyDataSetChanged.
 */
public class ReportIssueAdapter extends RecyclerView.Adapter<ReportIssueAdapter.ReportIssueHolder> {

    private ReportIssueCallback mListener;
    private List<ReportIssueItem> issueList;
    private Context mContext;

    public ReportIssueAdapter(List<ReportIssueItem> issues, Context ctx) {
        issueList = issues;
        mContext = ctx;
    }

    public void setIssueSelectionListener(ReportIssueCallback listener) {
        mListener = listener;
    }

    @NonNull
    @Override
    public ReportIssueHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.report_issue_row_item, parent, false);
        return new ReportIssueHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ReportIssueHolder holder, int position) {
        final ReportIssueItem item = issueList.get(position);
        holder.issueRB.setText(item.getIssueName());
        holder.issueRB.setTextColor(mContext.getResources().getColor(R.color.textColor));
        // Set on every bind because holders are reused, so a recycled row does not keep the
        // checked state of the issue it showed before.
        holder.issueRB.setChecked(item.isSelected());

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    // The position is read at tap time, so it reflects moves since binding. It is
                    // RecyclerView.NO_POSITION (-1) if the row is no longer bound. With no
                    // listener set, taps are ignored.
                    mListener.onIssueSelected(item, holder.getAdapterPosition());
                }
            }
        };
        // Both views get the same listener, so tapping the label or the row reports the same item.
        holder.itemView.setOnClickListener(clickListener);
        holder.issueRB.setOnClickListener(clickListener);
    }

    @Override
    public int getItemCount() {
        return issueList.size();
    }

    class ReportIssueHolder extends RecyclerView.ViewHolder {
        private AppCompatRadioButton issueRB;

        ReportIssueHolder(View view) {
            super(view);
            issueRB = view.findViewById(R.id.issueRB);
        }
    }

    /**
     * Receives the tapped issue and its position in the list.
     */
    public interface ReportIssueCallback {
        void onIssueSelected(ReportIssueItem item, int position);
    }
}
