/*
 * Adapter for a RecyclerView list of payment methods. Each row shows the method name, and the row
 * is styled as selected or unselected from the PaymentMethodObject's flag. A tap only reports the
 * row position to the registered callback; the adapter never changes selection itself, so the
 * caller must update the flags and refresh the list.
 */
package net.solsavan.customer.booking;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.solsavan.customer.R;
import net.solsavan.customer.SolsaVanApp;

public class PaymentMethodAdapter extends RecyclerView.Adapter<PaymentMethodAdapter.PaymentMethodHolder> {
    /**
     * Backing list held by reference, so changes the caller makes show up after a notify call.
     */
    private final List<PaymentMethodObject> mValues;
    private onItemSelectCallBack mListener;
    private Context mContext;


    public PaymentMethodAdapter(List<PaymentMethodObject> items, Context mContext) {
        mValues = items;
        this.mContext = mContext;
    }

    @NonNull
    @Override
    public PaymentMethodHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new PaymentMethodHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.payment_method_row, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull PaymentMethodHolder holder, int position) {
        holder.cashTV.setText(mValues.get(position).getPaymentMethod());
        // Both branches set the background, marker visibility and text colour, because recycled
        // holders keep whatever style their previous row had.
        if (mValues.get(position).isSelected()) {
            holder.cashCL.setBackground(SolsaVanApp.getContext().getResources().getDrawable(R.drawable.button_selected_state));
            holder.cashView.setVisibility(View.VISIBLE);
            holder.cashTV.setTextColor(SolsaVanApp.getContext().getResources().getColor(android.R.color.white));
        } else {
            holder.cashCL.setBackground(SolsaVanApp.getContext().getResources().getDrawable(R.drawable.button_unselected_state));
            holder.cashView.setVisibility(View.GONE);
            holder.cashTV.setTextColor(SolsaVanApp.getContext().getResources().getColor(R.color.textColorPrimary));
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the position captured at bind time, and needs setPaymentSelectionListener
                // to have been called before any row is tapped.
                mListener.onItemSelected(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Only one listener is kept; a later call replaces the earlier one.
     */
    public void setPaymentSelectionListener(onItemSelectCallBack listener) {
        mListener = listener;
    }

    interface onItemSelectCallBack {
        public void onItemSelected(int position);
    }


    /**
     * Caches the row's text, selection marker and container views so binding does not search the
     * layout again.
     */
    class PaymentMethodHolder extends RecyclerView.ViewHolder {

        AppCompatTextView cashTV;
        View cashView;
        ConstraintLayout cashCL;

        public PaymentMethodHolder(View itemView) {
            super(itemView);

            cashTV = itemView.findViewById(R.id.cashTV);
            cashView = itemView.findViewById(R.id.cashView);
            cashCL = itemView.findViewById(R.id.cashCL);
        }
    }
}
