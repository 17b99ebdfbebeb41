/*
 * Shows the details of one rate plan that arrives as a JSON string extra. It parses the plan and
 * fills the header with the plan name, a vehicle image and the base fare, then hands the fare
 * breakdown rows to RatePlanListNewUIBuilder. It also fetches vehicle models in the background.
 * When that callback arrives, it copies load-area dimensions and a load label from the model whose
 * capacity equals the plan's. onCreate fixes the order of these steps: views first, because
 * parsing writes into them, then the intent, so mRateplan is already set when the asynchronous
 * callback compares capacities.
 */
package net.solsavan.customer.rateplans;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.solsavan.models.RatePlan;
import com.solsavan.models.Slab;
import com.solsavan.models.TransportRequestItem;
import com.solsavan.models.VehicleModel;
import com.solsavan.models.VehicleModels;
import com.solsavan.tedataservices.AsyncTasks.VehicleModelsAsyncTask;
import com.solsavan.teutilslib.TELogger;

import java.util.List;

import net.solsavan.customer.R;
import net.solsavan.customer.uiutils.CommonUtils;
import net.solsavan.customer.uiutils.LoadingDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RatePlanInfoActivity extends AppCompatActivity implements View.OnClickListener, VehicleModelsAsyncTask.VehicleModelAsyncCallbacks {
    private static final String TAG = "RatePlanInfo";

    private ImageView truckIV;
    private AppCompatImageView infoCloseIV;
    private LinearLayout ratePlanLL;
    private AppCompatTextView truckTypeTV,baseFareTV, wheelbaseTextView, vehicleLengthTV, vehicleWidthTV, vehicleLoadTV, normalRatePlanNameTV, distanceText;
    /**
     * Parsed from the intent extra. It stays null when the extra is missing, and then the vehicle
     * callback matches no model.
     */
    private RatePlan mRateplan;
    /**
     * The last vehicle model whose capacity equalled the plan's; setVehicleUI reads it.
     */
    private VehicleModel mVehicleModel;
    private LoadingDialog loadingDialog;

    /**
     * Raw JSON of the plan as received. It is also the text logged when parsing fails.
     */
    private String ratePlanString = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rate_plan_info);
        // initViews must run first: extractIntent writes into the views it finds, and loadVehicles
        // shows the loadingDialog it creates.
        initViews();
        setOnClickListener();
        extractIntent();
        loadVehicles();

    }

    /**
     * Starts the vehicle-model fetch only when a network is available; onVehicleModelGetCompleted
     * cancels the dialog shown here. Offline, only a snackbar appears and the dimension fields
     * keep their layout values.
     */
    private void loadVehicles() {
        if (CommonUtils.isNetworkAvailable()) {
            VehicleModelsAsyncTask vehicleModelsAsyncTask = new VehicleModelsAsyncTask(getApplicationContext(), this);
            loadingDialog.show("Loading...");
            vehicleModelsAsyncTask.initGetVehicleModelsData(true);
        } else {
            CommonUtils.showSnackbar(this, getString(R.string.no_internet_connection));
        }
    }

    /**
     * Without the trip_rate_plan_wrapper extra nothing is parsed, so the header and the breakdown
     * stay empty.
     */
    private void extractIntent() {
        if (getIntent().getExtras() != null &&
                getIntent().getExtras().containsKey("trip_rate_plan_wrapper")) {
            ratePlanString = getIntent().getStringExtra("trip_rate_plan_wrapper");
            initRatePlan();
        }
    }

    /**
     * Parses the plan and builds its views once. The vehicle image is chosen by plan type first
     * (LITE, DAY, CARGO_POOL_CLIENT), then by capacity, then by a BIKE category. If no branch
     * matches, the layout's own image stays.
     */
    private void initRatePlan() {
        try {
            JSONObject jsonObject = new JSONObject(ratePlanString);
            // mRateplan is replaced even when the early return below skips rebuilding the views.
            mRateplan = new RatePlan(jsonObject);

            // Rate plan details were already built
            if (ratePlanLL.getChildCount() > 0) {
                return;
            }

            truckTypeTV.setText(mRateplan.getRatePlanDisplayName());
            if (mRateplan.getClientRatePlanType().equalsIgnoreCase(TransportRequestItem.TransportType.LITE.name())) {
                truckIV.setImageDrawable(getResources().getDrawable(R.drawable.t3));
            } else if(mRateplan.getClientRatePlanType().equalsIgnoreCase(TransportRequestItem.TransportType.DAY.name())) {
                // DAY plans pick their image by capacity: exactly 1 reuses the LITE image, and any
                // other value gets a different one.
                if(mRateplan.getCapacity() == 1) {
                    truckIV.setImageDrawable(getResources().getDrawable(R.drawable.t3));
                } else {
                    truckIV.setImageDrawable(getResources().getDrawable(R.drawable.t1));
                }
            } else if (mRateplan.getClientRatePlanType().equalsIgnoreCase(TransportRequestItem.TransportType.CARGO_POOL_CLIENT.name())) {
                truckIV.setImageDrawable(getResources().getDrawable(R.drawable.t3));
            } else if (mRateplan.getCapacity() == 1) {
                truckIV.setImageDrawable(getResources().getDrawable(R.drawable.t3));
            } else if (mRateplan.getCapacity() == 0.5) {
                truckIV.setImageDrawable(getResources().getDrawable(R.drawable.rickshaw));
            } else if (mRateplan.getCapacity() == 1.5) {
                truckIV.setImageDrawable(getResources().getDrawable(R.drawable.t1));
            } else if(mRateplan.getVehicleCategory().equalsIgnoreCase("BIKE")){
                truckIV.setImageDrawable(getResources().getDrawable(R.drawable.deliverybike));
            }
           List<Slab> slabsLst = mRateplan.getSlabs();
            // The base fare is the first slab's offset price cut to an int, so 149.9 shows as 149.
            // With no slabs the field keeps its layout text.
            if (slabsLst.size() > 0) {
                baseFareTV.setText(getString(R.string.round_cost_format, (int)(slabsLst.get(0).getmSlabOffsetPrice())));
            }
            RatePlanListNewUIBuilder ratePlanListNewUIBuilder = new RatePlanListNewUIBuilder(this, ratePlanLL);
            // Passing false gives the builder's header and notes transparent backgrounds.
            ratePlanListNewUIBuilder.populateUI(mRateplan, false);

        } catch (JSONException e) {
            TELogger.log(Log.ERROR, TAG, ratePlanString);
        }
    }

    private void setOnClickListener() {
        infoCloseIV.setOnClickListener(this);
    }

    private void initViews() {
        loadingDialog = new LoadingDialog(this);
        infoCloseIV = findViewById(R.id.infoCloseIV);
        ratePlanLL = findViewById(R.id.ratePlanLL);
        truckIV = findViewById(R.id.truckIV);
        truckTypeTV = findViewById(R.id.truckTypeTV);
        wheelbaseTextView = findViewById(R.id.wheelbaseTextView);
        vehicleLengthTV = findViewById(R.id.vehicleLengthTV);
        vehicleWidthTV = findViewById(R.id.vehicleWidthTV);
        vehicleLoadTV = findViewById(R.id.vehicleLoadTV);
        baseFareTV = findViewById(R.id.baseFareTV);
        distanceText = findViewById(R.id.distanceText);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.infoCloseIV) {
            finish();
        }
    }

    @Override
    public void onVehicleModelGetCompleted(JSONArray vehicleModelsData) {
        // The fetch completes asynchronously, so the activity may already be destroyed by then. In
        // that case the views and the dialog are not touched.
        if (isDestroyed()) {
            return;
        }

        if (loadingDialog != null) {
            loadingDialog.cancel();
        }

        if (vehicleModelsData != null) {
            VehicleModels vehicleModels = new VehicleModels(vehicleModelsData);
            List<VehicleModel> vehicleModelList = vehicleModels.getVehicleModelsLst();
            // Every model with equal capacity rewrites the fields. When several match, the last
            // one in the list is what stays on screen.
            for (int i = 0; i < vehicleModelList.size(); i++) {
                if (mRateplan != null && mRateplan.getCapacity() == vehicleModelList.get(i).getCapacity()) {
                    mVehicleModel = vehicleModelList.get(i);
                    setVehicleUI();
                }
            }
        } else {
            Log.e("RatePlanInfo", "Vehicle Models retrieve failed");
            CommonUtils.showSnackbar(this, getString(R.string.no_internet_msg));
        }
    }

    /**
     * Dimensions are shown with a " Ft" suffix. The load label is fixed per capacity (1 gives 750
     * Kgs, 1.5 gives 1000, 0.5 gives 500, 0.02 gives 20), and any other capacity leaves the label
     * as it was.
     */
    private void setVehicleUI(){
        if(mVehicleModel != null){
            wheelbaseTextView.setText(String.valueOf(mVehicleModel.getLoadareaHeight()) + " Ft");
            vehicleLengthTV.setText(String.valueOf(mVehicleModel.getLoadareaLength()) + " Ft");
            vehicleWidthTV.setText(String.valueOf(mVehicleModel.getLoadareaWidth()) + " Ft");
            if(mVehicleModel.getCapacity() == 1){
                vehicleLoadTV.setText("750 Kgs");
            } else if(mVehicleModel.getCapacity() == 1.5){
                vehicleLoadTV.setText("1000 Kgs");
            }
            else if(mVehicleModel.getCapacity() == 0.5){
                vehicleLoadTV.setText("500 Kgs");
            }
            else if(mVehicleModel.getCapacity() == 0.02F){
                vehicleLoadTV.setText("20 Kgs");
            }
        }
    }

}
