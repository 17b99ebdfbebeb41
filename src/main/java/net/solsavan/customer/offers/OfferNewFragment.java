/*
 * Shows the offers passed in through the fragment arguments and lets the user either pick one from
 * the list or type a promo code. newInstance stores the Offers object under "offers_wrapper",
 * onCreate reads it back, and onCreateView finds the views and then fills the list through
 * initOfferRV. Both ways of choosing end in the host activity's OfferCallback.onOfferSelected.
 * List rows reach it through OffersAdapter, and the typed code reaches it from this fragment's
 * button, so the host must implement that interface.
 */
package net.solsavan.customer.offers;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solsavan.models.Offer;
import com.solsavan.models.Offers;

import java.util.ArrayList;
import java.util.List;

import net.solsavan.customer.R;

public class OfferNewFragment extends Fragment
{
    private static final String TAG = "Offersfrag";
    private RecyclerView offersRV;
    /**
     * Read back from the arguments in onCreate, and null when no arguments were set; initOfferRV
     * treats null the same as an empty list.
     */
    private Offers mOffers;
    /**
     * Replaced by the list held in mOffers when there are offers; otherwise it keeps this empty
     * list.
     */
    private List<Offer> offerItems = new ArrayList<Offer>();
    private OffersAdapter offersAdapter;
    private AppCompatButton applyPromoBtn;
    private AppCompatEditText promoCodeET;
    private AppCompatTextView noOfferTV;

    /**
     * The framework recreates fragments through an empty public constructor, so data has to travel
     * in the arguments set by newInstance.
     */
    public OfferNewFragment() {

    }

    /**
     * The offers go in the arguments because they survive fragment recreation. The key must match
     * the one read in onCreate.
     */
    public static OfferNewFragment newInstance(Offers offers)
    {
        OfferNewFragment offersFragment = new OfferNewFragment();
        Bundle offersBundle = new Bundle();
        offersBundle.putSerializable("offers_wrapper", offers);
        offersFragment.setArguments(offersBundle);
        return offersFragment;


    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Arguments are absent when the fragment was built with the bare constructor, which leaves
        // mOffers null.
        if (getArguments() != null)
        {
            mOffers = (Offers)getArguments().getSerializable("offers_wrapper");

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_offer_new, container, false);

        offersRV = view.findViewById(R.id.offersRV);
        noOfferTV = view.findViewById(R.id.noOfferTV);
        promoCodeET = view.findViewById(R.id.promoCodeET);
        applyPromoBtn = view.findViewById(R.id.applyPromoBtn);

        applyPromoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Empty input does nothing. Otherwise the typed text becomes an Offer with a null
                // second value and 0.0 as its third, and it is sent with position 0 through the
                // same callback the list uses.
                if((promoCodeET.getText() != null) && (!promoCodeET.getText().toString().isEmpty()))
                {
                    // getActivity returns null once the fragment is detached, hence the check. A
                    // host that does not implement OfferCallback makes this cast throw a
                    // ClassCastException.
                    OffersAdapter.OfferCallback mListener =  (OffersAdapter.OfferCallback)getActivity();
                    if(mListener != null)
                    {
                        Offer promo = new Offer(promoCodeET.getText().toString(), null, 0.0);
                        mListener.onOfferSelected(promo, 0);
                    }
                }
            }
        });
        // Must run after the views are found, because initOfferRV toggles offersRV and noOfferTV.
        initOfferRV();
        return view;

    }

    private void initOfferRV()
    {
        // A null wrapper and an empty list both hide the list and show the no-offer text. For
        // example, a list of 3 offers shows 3 rows instead.
        if(mOffers!= null && mOffers.getOffersLst().size() > 0)
        {
            offersRV.setVisibility(View.VISIBLE);
            noOfferTV.setVisibility(View.GONE);
            offerItems = mOffers.getOffersLst();
            offersAdapter = new OffersAdapter(offerItems, getActivity());
            // Taps on rows go straight to the activity, not through this fragment.
            offersAdapter.setOfferSelectionListener((OffersAdapter.OfferCallback) getActivity());
            offersRV.setLayoutManager(new LinearLayoutManager(getActivity()));
            offersRV.setAdapter(offersAdapter);
            offersAdapter.notifyDataSetChanged();


        }
        else
        {
            offersRV.setVisibility(View.GONE);
            noOfferTV.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }


    @Override
    public void onDetach() {
        super.onDetach();
    }
}
