/*
 * Shows RTIssue objects in a RecyclerView, displaying the localized text of each, and passes the
 * tapped row's RTIssue to the RTIssueSelectedCallback set through setRTIssueSelectionListener. The
 * constructor copies the given issues into the adapter's own list, so adding to or removing from
 * the caller's list later does not change the rows.
 */
package net.solsavan.customer.issues;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import net.solsavan.customer.R;

/**
 * Adapter class for the Issues
 */

public class RTIssueSelectionAdapter extends
    RecyclerView.Adapter<RTIssueSelectionAdapter.RTIssueHolder>{

  private RTIssueSelectedCallback mListener;
  private List<RTIssue> issuesList = new ArrayList<RTIssue>();
  /**
   * Context passed to the constructor; onBindViewHolder uses it to resolve the text color.
   */
  private Context mActivity;

  public void setRTIssueSelectionListener(RTIssueSelectedCallback listener){
    mListener = listener;
  }

  public RTIssueSelectionAdapter(List<RTIssue> issues, Context ctx){
    // Copies the caller's elements into the adapter's own list rather than keeping the caller's
    // list.
    issuesList.addAll(issues);
    mActivity = ctx;
  }

  @NonNull
  @Override
  public RTIssueHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    LayoutInflater inflater = LayoutInflater.from(parent.getContext());
    View viewList = inflater.inflate(R.layout.rtissue_row_item, parent, false);
    RTIssueHolder vh = new RTIssueHolder(viewList);

    return vh;
  }

  @Override
  public void onBindViewHolder(@NonNull RTIssueHolder holder, int position) {
    // Rows show the localized text; the English text is not displayed.
    holder.issueNameTV.setText(issuesList.get(position).getIssueLocale());
    holder.issueNameTV.setTextColor(mActivity.getResources().getColor(R.color.textColor));

    // A recycled holder gets a new click listener on each bind, which replaces the one it had for
    // its previous position.
    holder.itemView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The click passes the RTIssue at the bound position to the listener set through
        // setRTIssueSelectionListener.
        mListener.onIssueSelected(issuesList.get(position));
      }
    });
  }

  @Override
  public int getItemCount() {
    return issuesList.size() ;
  }

  /**
   * Keeps the row's text view found once when the holder is created, so binding does not look it
   * up again.
   */
  class RTIssueHolder extends RecyclerView.ViewHolder  {
    private AppCompatTextView issueNameTV;

    public RTIssueHolder(View view) {
      super(view);

      // Find all views ids
      this.issueNameTV = view.findViewById(R.id.issueTV);
    }
  }
  /**
   * Implemented by the screen that hosts the list to receive the RTIssue the user tapped.
   */
  public interface RTIssueSelectedCallback {
    void onIssueSelected(RTIssue aIssue);

  }
}
