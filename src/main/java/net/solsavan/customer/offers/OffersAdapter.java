/*
 * Binds a list of offers to rows that each show a sentence describing the offer, the offer code
 * and an apply button. The list given to the constructor is kept as the backing data, so
 * getItemCount and every bind read that same list. Tapping a row's button passes that row's Offer
 * and position to the listener set through setOfferSelectionListener.
 */
package net.solsavan.customer.offers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.solsavan.models.Offer;

import java.util.ArrayList;
import java.util.List;

import net.solsavan.customer.R;

public class OffersAdapter extends RecyclerView.Adapter<OffersAdapter.OfferItemHolder>
{
    /**
     * The constructor overwrites this, so the empty list is only a default.
     */
    private List<Offer> offersList = new ArrayList<Offer>();
    private OfferCallback mListener;
    private Context mContext;

    public OffersAdapter(List<Offer> offersList, Context mContext)
    {
        this.offersList = offersList;
        this.mContext = mContext;
    }

    @NonNull
    @Override
    public OfferItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        return new OfferItemHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.offer_row_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull OfferItemHolder offerItemHolder, final int position)
    {
        final Offer offerItem = offersList.get(position);
        // The name and value are joined into the sentence by string concatenation, so the value
        // appears exactly as Java prints it, with no number formatting.
        offerItemHolder.offerContentTV.setText("Apply "+offerItem.getOffername()+" to get Rs."+offerItem.getOfferVal()+" off on your trip");
        offerItemHolder.offerCodeTV.setText(offerItem.getOffername());
        // A fresh listener replaces the old one on every bind, because holders are reused for
        // other positions.
        offerItemHolder.offerApplyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onOfferSelected(offersList.get(position), position);
            }
        });

    }

    @Override
    public int getItemCount()
    {
        return offersList.size();
    }


    /**
     * OffersActivity implements this. position is the row index, or 0 for a code typed into
     * OfferNewFragment.
     */
    public interface OfferCallback
    {
        void onOfferSelected (Offer selectedOffer, int position);

    }



    /**
     * Finds its three views once when it is created, so each bind only sets text and a listener.
     */
    class OfferItemHolder extends RecyclerView.ViewHolder
    {
        private AppCompatTextView offerContentTV;
        private AppCompatTextView offerCodeTV;
        private AppCompatButton offerApplyBtn;

        public OfferItemHolder(@NonNull View itemView) {
            super(itemView);
            offerContentTV = (AppCompatTextView)itemView.findViewById(R.id.offerContentTV);
            offerCodeTV = (AppCompatTextView)itemView.findViewById(R.id.offerCodeTV);
            offerApplyBtn = (AppCompatButton)itemView.findViewById(R.id.offerApplyBtn);

        }
    }

    /**
     * Row clicks call whatever listener is set here, so it has to be set before the list is shown,
     * as OfferNewFragment does.
     */
    public void setOfferSelectionListener(OfferCallback listener)
    {
        this.mListener = listener;
    }


}
