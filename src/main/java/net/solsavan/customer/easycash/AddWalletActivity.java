/*
 * Screen that hosts WalletNewFragment and passes it the route, location wrapper and payment amount
 * taken from the launching intent. Both exits finish with result code 304: the up button sends
 * back the same route and location with a payment amount of 0.0, while the fragment's onAddMoney
 * callback supplies its own result intent.
 */
package net.solsavan.customer.easycash;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.model.PolylineOptions;

import net.solsavan.customer.R;
import net.solsavan.customer.home.LocationWrapperObject;

public class AddWalletActivity extends AppCompatActivity implements WalletNewFragment.WalletCallbacks
{

    private AppCompatTextView titleTV;
    private Toolbar toolbar;
    private PolylineOptions routeFromMap;
    private LocationWrapperObject locationWrapperObject;
    private double mPaymentAmount;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_wallet);
        toolbar = findViewById(R.id.otpToolBar);
        titleTV = findViewById(R.id.titleTV);

        initToolbar();

        // Defaults are set before extractData so that a missing intent or missing extras leave the
        // fragment with no route and a zero amount.
        mPaymentAmount = 0.0;
        routeFromMap=null;
        extractData();
        WalletNewFragment walletFragment = WalletNewFragment.newInstance(routeFromMap, locationWrapperObject, mPaymentAmount);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, walletFragment)
                .commit();
    }

    private void extractData(){

        if(getIntent()!=null){
            Intent intent = getIntent();
            // The route polyline travels wrapped in its own Bundle under route_from_map_bundle, so
            // it is unwrapped in two steps and skipped when that bundle is absent.
            Bundle b = intent.getParcelableExtra("route_from_map_bundle");
            if(b!=null)
            {routeFromMap= b.getParcelable("route_from_map");}
            locationWrapperObject=(LocationWrapperObject)intent.getSerializableExtra("location_wrapper");
            mPaymentAmount=intent.getDoubleExtra("payment_amount",0.0);
        }
    }

    private void initToolbar(){
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp);
        titleTV.setText("Add Money");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            case android.R.id.home:
                // Rebuilds the same extra layout that extractData reads, so the caller can restore
                // its state; the route bundle is added only when a route was received.
                Intent in = new Intent();
                if(routeFromMap!=null)
                {
                    Bundle b= new Bundle();
                    b.putParcelable("route_from_map", routeFromMap);
                    in.putExtra("route_from_map_bundle",b);
                }
                in.putExtra("location_wrapper",locationWrapperObject);
                in.putExtra("payment_amount",0.0);
                setResult(304, in);
                finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called by the hosted fragment; its intent is passed straight through as the result, under
     * the same code 304 used for the up button.
     */
    @Override
    public void onAddMoney(Intent addWalletIntent) {
        setResult(304,addWalletIntent);
        finish();
    }
}
