/*
 * Hosts OfferNewFragment and returns the user's choice to the caller as an activity result.
 * onCreate sets up the toolbar, then extractData reads the route, location wrapper and offers from
 * the launching intent, and only then is the fragment built from those offers and placed in the
 * container. Choosing an offer and pressing the up arrow both finish with result code 305, which
 * carries the location wrapper back and, where present, the route. Only choosing an offer adds
 * "selected_offer".
 */
package net.solsavan.customer.offers;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.model.PolylineOptions;
import com.solsavan.models.Offer;
import com.solsavan.models.Offers;

import net.solsavan.customer.R;
import net.solsavan.customer.home.LocationWrapperObject;

public class OffersActivity extends AppCompatActivity implements OffersAdapter.OfferCallback
{
    private Toolbar toolbar;
    private AppCompatTextView titleTV;
    private Offers mOffers;
    private Offer mOfferSelected;
    private LocationWrapperObject locationWrapperObject;
    private PolylineOptions routeFromMap;
    private double mPaymentAmount;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_offers);
        toolbar = findViewById(R.id.otpToolBar);
        titleTV = findViewById(R.id.titleTV);

        initToolbar();
        // Cleared before extractData so that it stays null when the intent carries no route
        // bundle.
        routeFromMap = null;
        extractData();
        // extractData must run first because the fragment is built from mOffers. A null mOffers
        // gives the fragment's no-offer view.
        OfferNewFragment offerFragment = OfferNewFragment.newInstance(mOffers);
        getSupportFragmentManager().beginTransaction().replace(R.id.container, offerFragment).commit();

    }

    private void extractData()
    {
        if(getIntent() != null)
        {
            // The route arrives wrapped in a Bundle under "route_from_map_bundle", which is the
            // same shape the result sends back.
            Bundle routeBundle = getIntent().getParcelableExtra("route_from_map_bundle");
            if(routeBundle != null)
            {
                routeFromMap = routeBundle.getParcelable("route_from_map");
            }
            locationWrapperObject = (LocationWrapperObject)getIntent().getSerializableExtra("location_wrapper");
            mOffers = (Offers)getIntent().getSerializableExtra("offers_wrapper");
        }
    }

    private void initToolbar()
    {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp);
        titleTV.setText("Apply Offer");

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The up arrow returns the route and location unchanged, with no selected offer. Here the
        // bundle is added even when routeFromMap is null.
        if (item.getItemId() == android.R.id.home)
        {
            Bundle bundle = new Bundle();
            bundle.putParcelable("route_from_map", routeFromMap);

            Intent resultIntent = new Intent();
            resultIntent.putExtra("route_from_map_bundle",  bundle);
            resultIntent.putExtra("location_wrapper", locationWrapperObject);
            setResult(305, resultIntent);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reached from list rows through OffersAdapter and from the fragment's promo button. In the
     * second case selectedOffer holds only the typed code and position is 0.
     */
    @Override
    public void onOfferSelected(Offer selectedOffer, int position)
    {
        Intent resultIntent = new Intent();
        // Unlike the up-arrow path, this path leaves the route bundle out entirely when there is
        // no route.
        if(routeFromMap != null)
        {
            Bundle bundle = new Bundle();
            bundle.putParcelable("route_from_map", routeFromMap);
            resultIntent.putExtra("route_from_map_bundle",  bundle);
        }
        resultIntent.putExtra("location_wrapper", locationWrapperObject);
        resultIntent.putExtra("selected_offer", selectedOffer);

        setResult(305, resultIntent);

        finish();
    }
}
