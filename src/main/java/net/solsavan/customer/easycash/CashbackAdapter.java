/*
 * Recycler adapter that shows cashback entries followed by one extra loading row at the end. The
 * list is the caller's own list, held by reference, so entries the caller appends appear after a
 * notify call. Positions below the list size are data rows, and the position equal to the size is
 * the loading row, which removeProgress hides once the caller treats the data as complete. Each
 * data row formats dates, status colors, amounts and invoice numbers from one ICashback.
 */
package net.solsavan.customer.easycash;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.solsavan.models.iface.ICashback;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;

import net.solsavan.customer.R;

public class CashbackAdapter extends RecyclerView.Adapter<CashbackAdapter.ViewHolder>{
    private Context mContext;
    private final List<ICashback> mValues;

    public static final int VIEW_TYPE_LOADING = 0;
    public static final int VIEW_TYPE_ACTIVITY = 1;
    /**
     * Last loading-row view that was inflated; removeProgress acts on it, and it stays null until
     * a loading row has been created.
     */
    private View mProgressView;

    public CashbackAdapter(List<ICashback> items, Context context) {
        mValues = items;
        mContext = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view;
        if (viewType == VIEW_TYPE_ACTIVITY)
        {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.cash_back_row_item, parent, false);
        }
        else
        {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.custom_loading_dialog, parent, false);

            mProgressView = view;
        }

        return new ViewHolder(view);
    }

    public void removeProgress()
    {
        // INVISIBLE keeps the row's space in the list; the call does nothing if the loading row
        // was never created.
        if(mProgressView!=null)
            mProgressView.setVisibility(View.INVISIBLE);
    }

    @Override
    public long getItemId(int position)
    {
        return getItemViewType(position) == VIEW_TYPE_ACTIVITY ? position : -1;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // The loading row has nothing to bind, so it is left as inflated.
        if(position >= mValues.size())
            return;

        ICashback iCashback = mValues.get(position);
        // mutate gives this row its own drawable state, so the color and stroke set below do not
        // spread to other views sharing the same background; the cast requires the status image
        // background to be a GradientDrawable.
        GradientDrawable sd = (GradientDrawable) holder.walletStatusIV.getBackground().mutate();

        holder.mItem = mValues.get(position);
        // Example output: 02:30 PM | Mar 05, in the device's default time zone; a null date clears
        // the text.
        SimpleDateFormat displayFormat=new SimpleDateFormat("hh:mm a | MMM dd");
        displayFormat.setTimeZone(TimeZone.getDefault());
        if(iCashback.getDate()!=null){
            String displayTime=displayFormat.format(iCashback.getDate());
            holder.dateTimeTV.setText(displayTime);
        }
        else
            holder.dateTimeTV.setText("");

        // Name and expiry are set only when present; otherwise those views keep whatever text they
        // already had.
        if(iCashback.getCBName()!=null && !iCashback.getCBName().isEmpty())
            holder.walletRechargeTV.setText(iCashback.getCBName());


        if(iCashback.getExpiryDate()!=null){
            SimpleDateFormat expireFormat= new SimpleDateFormat("MMM dd");
            expireFormat.setTimeZone(TimeZone.getDefault());
            String strExpire = expireFormat.format((iCashback.getExpiryDate()));
            holder.expireTV.setText(strExpire);
        }


        if(iCashback.getStatus()!=null && !iCashback.getStatus().isEmpty()){

            holder.walletStatusTV.setText(iCashback.getStatus());
            // Status is compared case-insensitively: CLOSED gets green text and stroke, OPEN gets
            // orange, both on a white fill with a 4-pixel stroke; any other status only sets the
            // text.
            if(iCashback.getStatus().equalsIgnoreCase("CLOSED"))
            {
                holder.walletStatusTV.setTextColor(Color.rgb(92, 184, 92));
                sd.setColor(Color.WHITE);
                sd.setStroke(4, Color.rgb(92, 184, 92));
            }
            else if(iCashback.getStatus().equalsIgnoreCase("OPEN"))
            {
                holder.walletStatusTV.setTextColor(Color.rgb(240, 173, 78));
                sd.setColor(Color.WHITE);
                sd.setStroke(4, Color.rgb(240, 173, 78));
            }
        }


        // Amounts go through the est_cost_format string resource with the double as its argument;
        // zero or negative amounts show as empty.
        if(iCashback.getAmount()>0){
            holder.creditAmountTV.setText(mContext.getString(R.string.est_cost_format, iCashback.getAmount()));
        }
        else
            holder.creditAmountTV.setText("");

        // Applied credit and remaining balance are shown together only when some credit has been
        // used; otherwise both show a dash placeholder, even if a balance exists.
        if(iCashback.getCreditsUsed()>0){
            holder.creditAppliedTV.setText(mContext.getString(R.string.est_cost_format,
                    iCashback.getCreditsUsed()));
            holder.unusedAmountTV.setText(mContext.getString(R.string.est_cost_format,
                    iCashback.getBalance()));
        }
        else{
            holder.creditAppliedTV.setText("₹---");
            holder.unusedAmountTV.setText("₹---");
        }

        if(iCashback.getInvoices() != null && iCashback.getInvoices().size() >0)
        {
            holder.invoiceNumbersTV.setVisibility(View.VISIBLE);
            holder.invoiceNumberText.setVisibility(View.VISIBLE);
            holder.amountView.setVisibility(View.VISIBLE);
            List<String> invoices = iCashback.getInvoices();
            StringBuilder sb=new StringBuilder();
            // Joins invoice numbers with a comma and space between them and none after the last:
            // A, B and C become "A, B, C".
            for (int i=0; i<invoices.size(); i++)
            {
                sb.append(invoices.get(i));
                if(i<invoices.size()-1)
                    sb.append(", ");
            }
            holder.invoiceNumbersTV.setText(sb.toString());
        }
        else
        {
            // GONE hides the invoice label, the numbers and the amount view without leaving a gap
            // when there are no invoices.
            holder.invoiceNumbersTV.setVisibility(View.GONE);
            holder.invoiceNumberText.setVisibility(View.GONE);
            holder.amountView.setVisibility(View.GONE);
        }

    }

    @Override
    public int getItemCount() {
        // One more than the data size, for the trailing loading row; an empty list still yields a
        // single loading row.
        return mValues.size()+1;
    }

    @Override
    public int getItemViewType(int position)
    {
        if (position >= mValues.size())
            return VIEW_TYPE_LOADING;
        else
            return VIEW_TYPE_ACTIVITY;
    }

    /**
     * Looks up the row's views once per inflated view; the same holder class also wraps the
     * loading layout, whose holder is never filled because onBindViewHolder returns early for that
     * position.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final AppCompatTextView dateTimeTV;
        public final AppCompatTextView walletStatusTV;
        public final AppCompatTextView walletRechargeTV;
        public final ImageView walletStatusIV;

        public final AppCompatTextView creditAmountTV;
        public final AppCompatTextView creditAppliedTV;
        public final AppCompatTextView invoiceNumbersTV;
        public final AppCompatTextView invoiceNumberText;
        public final AppCompatTextView unusedAmountTV;
        public final AppCompatTextView expireTV;
        public final View amountView;

        public ICashback mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            dateTimeTV = view.findViewById(R.id.dateTimeTV);
            expireTV=view.findViewById(R.id.cbExpiresTV);
            walletStatusTV = view.findViewById(R.id.walletStatusTV);
            walletRechargeTV = view.findViewById(R.id.walletRechargeTV);

            creditAmountTV=view.findViewById(R.id.creditAmountTV);
            creditAppliedTV=view.findViewById(R.id.creditAppliedTV);
            invoiceNumbersTV=view.findViewById(R.id.invoiceNumbersTV);
            invoiceNumberText=view.findViewById(R.id.invoiceNumberText);
            unusedAmountTV=view.findViewById(R.id.unusedAmountTV);
            walletStatusIV = view.findViewById(R.id.walletStatusIV);
            amountView = view.findViewById(R.id.amountView);
        }

        @Override
        public String toString() {
            // Debug text made of the shown date and unused amount.
            return super.toString() + " '" + dateTimeTV.getText()
                    + "'" + unusedAmountTV.getText();
        }
    }
}
