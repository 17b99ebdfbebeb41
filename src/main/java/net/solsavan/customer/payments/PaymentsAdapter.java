/*
 * Binds a list of customer payments into RecyclerView rows and adds one trailing loading row after
 * the last payment. Each bind writes the date, mode, location, amounts, invoice numbers and any
 * refund into the row. A refund button appears only for unused Paytm gateway payments and hands
 * the payment to the RefundItemCallback given by the owner. removeProgress hides the loading row.
 */
package net.solsavan.customer.payments;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.solsavan.models.iface.ICustPayment;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;

import net.solsavan.customer.R;

public class PaymentsAdapter extends RecyclerView.Adapter<PaymentsAdapter.ViewHolder> {

    private final List<ICustPayment> mValues;
    private Context mContext;
    public static final int VIEW_TYPE_LOADING = 0;
    public static final int VIEW_TYPE_ACTIVITY = 1;
    /**
     * Most recently inflated loading row, the one removeProgress hides.
     */
    private View mProgressView;

    /**
     * Implemented by the owner to act on a refund request for a single payment.
     */
    public interface RefundItemCallback {

        void onRefund(ICustPayment payment);
    }

    private RefundItemCallback mListener;

    public PaymentsAdapter(List<ICustPayment> list, Context context, RefundItemCallback listener) {
        mValues = list;
        mContext = context;
        mListener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        // Loading rows use the loading layout, so their ViewHolder fields are null;
        // onBindViewHolder returns before touching them.
        if (viewType == VIEW_TYPE_ACTIVITY) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.payment_row_item, parent, false);

        } else {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.custom_loading_dialog, parent, false);
            mProgressView = view;
        }
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The extra last position is the loading row and has no payment to bind.
        if (position >= mValues.size())
            return;
        final ICustPayment paymtItem = mValues.get(position);
        // Each field below is set in both branches because ViewHolders are reused and would
        // otherwise show a previous payment's text.
        SimpleDateFormat gettingformat = new SimpleDateFormat("hh:mm a | MMM dd");
        gettingformat.setTimeZone(TimeZone.getDefault());
        if (paymtItem.getDate() != null)
            holder.dateTimeTV.setText(gettingformat.format(paymtItem.getDate()));
        else holder.dateTimeTV.setText("");

        if (paymtItem.getPaymentMode() != null && !paymtItem.getPaymentMode().isEmpty())
            holder.paymentModeTV.setText(paymtItem.getPaymentMode());
        else holder.paymentModeTV.setText("");
        if (paymtItem.getLoc() != null && !paymtItem.getLoc().isEmpty())
            holder.paymentLocationTV.setText(paymtItem.getLoc());
        else holder.paymentLocationTV.setText("");
        // Zero or negative amounts are shown blank.
        if (paymtItem.getAmount() > 0)
            holder.paymentAmountTV.setText(mContext.getString(R.string.est_cost_format, paymtItem.getAmount()));
        else holder.paymentAmountTV.setText("");
        if (paymtItem.getUnusedAmount() > 0)
            holder.unusedAmountTV.setText(mContext.getString(R.string.est_cost_format, paymtItem.getUnusedAmount()));
        else holder.unusedAmountTV.setText("");
        // only unused Paytm gateway payments can be refunded
        if (paymtItem.isPaymentGatewayTxn() && "paytm".equalsIgnoreCase(paymtItem.getPaymentMode())
                && paymtItem.getUnusedAmount() > 0) {
            // The else branch uses INVISIBLE rather than GONE, so the row keeps the same layout
            // with or without the button.
            holder.refundBtn.setVisibility(View.VISIBLE);
            holder.refundBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onRefund(paymtItem);
                }
            });
        } else holder.refundBtn.setVisibility(View.INVISIBLE);
        // Joins invoice numbers with commas, for example [A, B, C] gives "A, B, C", with no
        // separator after the last one.
        if (paymtItem.getInvoices() != null && paymtItem.getInvoices().size() > 0) {
            List<String> invoiceNos = paymtItem.getInvoices();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < invoiceNos.size(); i++) {
                sb.append(invoiceNos.get(i));
                if (i < invoiceNos.size() - 1)
                    sb.append(", ");
            }
            holder.invoiceNoTV.setVisibility(View.VISIBLE);
            holder.invoiceNoTV.setText(sb.toString());
        } else {
            holder.invoiceNoTV.setVisibility(View.GONE);
        }
        // Reset first so that a reused row does not keep a previous payment's refund line.
        holder.refundTV.setVisibility(View.INVISIBLE);
        if (paymtItem.getRefundAmount() > 0) {
            holder.refundTV.setVisibility(View.VISIBLE);
            SimpleDateFormat formatter = new SimpleDateFormat("MMM dd yyyy");
            formatter.setTimeZone(TimeZone.getDefault());
            holder.refundTV.setText(mContext.getString(R.string.refund_tv__format,
                    paymtItem.getRefundAmount(), formatter.format(paymtItem.getRefundDate())));
        }
    }

    @Override
    public int getItemViewType(int position) {
        // With three payments, positions 0 to 2 are payment rows and position 3 is the loading
        // row.
        return position >= mValues.size() ? VIEW_TYPE_LOADING : VIEW_TYPE_ACTIVITY;
    }

    public void removeProgress() {
        if (mProgressView != null) mProgressView.setVisibility(View.INVISIBLE);
    }

    @Override
    public int getItemCount() {
        // One more than the list, for the loading row, so an empty list still shows it.
        return mValues.size() + 1;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        AppCompatTextView paymentModeTV;
        AppCompatTextView paymentLocationTV;
        AppCompatTextView paymentAmountTV;
        AppCompatTextView unusedAmountTV;
        AppCompatTextView dateTimeTV;
        AppCompatTextView invoiceNoTV;
        AppCompatTextView refundTV;
        AppCompatButton refundBtn;
        public ViewHolder(View view) {
            super(view);
            paymentModeTV = view.findViewById(R.id.paymentModeTV);
            paymentLocationTV = view.findViewById(R.id.paymentLocationTV);
            paymentAmountTV = view.findViewById(R.id.paymentAmountTV);
            unusedAmountTV = view.findViewById(R.id.unusedAmountTV);
            dateTimeTV = view.findViewById(R.id.dateTimeTV);
            invoiceNoTV = view.findViewById(R.id.invoiceNoTV);
            refundTV = view.findViewById(R.id.refundTV);
            refundBtn = view.findViewById(R.id.refundBtn);
        }
    }
}
