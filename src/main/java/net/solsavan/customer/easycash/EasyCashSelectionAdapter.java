/*
 * Recycler adapter for selectable cash amounts that draws each item as selected or unselected from
 * its flag and reports taps by position to a listener. The caller changes selection on the items
 * and refreshes the adapter; the adapter itself never changes the flags.
 */
package net.solsavan.customer.easycash;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import net.solsavan.customer.R;

public class EasyCashSelectionAdapter extends RecyclerView.Adapter<EasyCashSelectionAdapter.CashHolder>
{
    private List<WalletCashItem> walletList;
    private Context mActivity;
    private OnCashSelectionCallback mListener;
    public EasyCashSelectionAdapter(List<WalletCashItem>walletCashItems, Context mActivity)
    {
        // The list is copied, so adding or removing items in the caller's list later has no effect
        // here, but the WalletCashItem objects are shared, so their selection flags stay in step.
        walletList=new ArrayList<WalletCashItem>();
        walletList.addAll(walletCashItems);
        this.mActivity=mActivity;
    }

    @NonNull
    @Override
    public CashHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        return new CashHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.easy_cash_selection_row_item,parent,false));
    }

    @Override
    public void onBindViewHolder(@NonNull CashHolder holder, final int position)
    {

        // The position captured at bind time is reported; setCashSelectionCallbackListener must
        // have been called before any row is tapped.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onCashSelectedCallback(position);
            }
        });
        holder.cashTV.setText(walletList.get(position).getStrAmount());
        // Selected rows get the selected background, a visible marker view and white text; others
        // get the unselected background, a hidden marker that still takes space, and dark grey
        // text.
        if(walletList.get(position).isSelected())
        {
            holder.cashCL.setBackground(mActivity.getResources().getDrawable(R.drawable.button_selected_state));
            holder.cashView.setVisibility(View.VISIBLE);
            holder.cashTV.setTextColor(mActivity.getResources().getColor(android.R.color.white));
        }
        else
        {
            holder.cashCL.setBackground(mActivity.getResources().getDrawable(R.drawable.cash_button_unselected));
            holder.cashView.setVisibility(View.INVISIBLE);
            holder.cashTV.setTextColor(mActivity.getResources().getColor(R.color.grey_dark));
        }
    }

    @Override
    public int getItemCount() {
        return walletList.size();
    }

    public void setCashSelectionCallbackListener(OnCashSelectionCallback listener)
    {
        this.mListener=listener;
    }

    public interface OnCashSelectionCallback
    {
        void onCashSelectedCallback(int position);
    }

    class CashHolder extends RecyclerView.ViewHolder
    {
        ConstraintLayout cashCL;
        AppCompatTextView cashTV;
        View cashView;
        public CashHolder(View itemView) {
            super(itemView);
            cashCL=itemView.findViewById(R.id.cashCL);
            cashTV=itemView.findViewById(R.id.cashTV);
            cashView=itemView.findViewById(R.id.cashView);
        }
    }
}
