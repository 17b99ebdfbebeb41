/*
 * Shows one rate plan as a tappable vehicle card in the booking screen and keeps its fare estimate
 * and offer discount up to date. The plan arrives as a JSON string argument, is parsed in onCreate
 * and drawn by populateUI. The host calls getRatePlan to request an estimate through
 * RateplanLoader. The loader answers in onRateplanGetCompleted, which stores the lower and upper
 * bounds, shows them and then fetches offers once; onGetOffersCompleted caches them for later
 * estimates. Tapping the card sends a local "service_selected" broadcast, and tapping the plan
 * icon opens RatePlanInfoActivity.
 */
package net.solsavan.customer.booking;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.solsavan.models.Offer;
import com.solsavan.models.Offers;
import com.solsavan.models.RatePlan;
import com.solsavan.models.TransportRequestItem;
import com.solsavan.tedataservices.AsyncTasks.RateplanLoader;
import com.solsavan.teutilslib.TELogger;
import com.solsavan.teutilslib.UserSessionManager;

import java.util.Date;

import net.solsavan.customer.R;
import net.solsavan.customer.SolsaVanApp;
import net.solsavan.customer.rateplans.RatePlanInfoActivity;
import net.solsavan.customer.uiutils.CommonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BottomVehicleFragment extends Fragment implements
        View.OnClickListener,
        RateplanLoader.RateplanCallbacks,
        RateplanLoader.OffersCallbacks {
    /**
     * Bundle key used both for the constructor argument and for the saved-state copy of the plan.
     */
    private static final String ARG_RATEPLAN = "rateplan";
    private static final String TAG = "BottomVehicleFragment";
    private AppCompatImageView ratePlanIV;
    private ImageView vehicleTonTypeIV;
    private AppCompatTextView rentPlanTypeTV;
    private AppCompatTextView vehicleWeightNameTV;
    private AppCompatTextView vehicleWeightTypeTV;
    private AppCompatTextView servicedescTV;
    private CardView topCV;
    private AppCompatTextView estimatedFareTV;
    private AppCompatTextView bookNowTV;
    private RatePlan mRateplan;
    /**
     * Fare bounds from the last estimate; an upper bound of 0 means the estimate is a single
     * figure, so only the lower bound is shown.
     */
    private double mLowerBound;
    private double mUpperBound;
    /**
     * Set only in getRatePlan, so setEstCost and getOffers depend on getRatePlan having run first.
     */
    private Context mContext;
    /**
     * Placeholder text until an estimate has been formatted into it.
     */
    private String totalCostString = "₹----";
    private float mCapacity;
    private String mTripType;
    private AppCompatTextView selectedbarTV;
    private Offers mOffers;
    /**
     * Raw plan JSON from the arguments, kept so the info screen receives the same text.
     */
    String rateplanstr = "";
    private FirebaseRemoteConfig mFBRemoteCfg;
    UserSessionManager mSessionMgr;

    /**
     * The plan is passed as its JSON text and parsed later in onCreate, so it survives fragment
     * recreation through the arguments bundle.
     */
    public static BottomVehicleFragment newInstance(String ratePlan) {
        BottomVehicleFragment fragment = new BottomVehicleFragment();
        Bundle args = new Bundle();
        args.putString(ARG_RATEPLAN, ratePlan);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            rateplanstr = getArguments().getString(ARG_RATEPLAN);
            JSONObject rateplanjsonobj = null;
            try {
                rateplanjsonobj = new JSONObject(rateplanstr);
                mRateplan = new RatePlan(rateplanjsonobj);
            } catch (JSONException e) {
                TELogger.log(Log.ERROR, TAG, rateplanstr);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_bottom_vehicle_new, container, false);
        TELogger.log(Log.INFO, TAG, "onCreateView");

        ratePlanIV = rootView.findViewById(R.id.ratePlanIV);
        vehicleTonTypeIV = rootView.findViewById(R.id.vehicleTonTypeIV);
        rentPlanTypeTV = rootView.findViewById(R.id.rentPlanTypeTV);
        selectedbarTV = rootView.findViewById(R.id.selectedbarTV);
        topCV = rootView.findViewById(R.id.topCV);
        estimatedFareTV = rootView.findViewById(R.id.estimatedFareTV);
        // Cached offers are cleared on every view creation, and restoreInstance can then put back
        // a saved copy.
        mOffers = null;

        // Remote config supplies the "customer_autoapplyoffer" flag checked whenever an estimate
        // or offer list arrives.
        SolsaVanApp app = (SolsaVanApp) getActivity().getApplication();
        if(app != null) {
            mFBRemoteCfg = app.getConfig();
        }

        mSessionMgr = new UserSessionManager(getActivity().getApplicationContext(), null, 0);
        if (savedInstanceState != null) {
            restoreInstance(savedInstanceState);
        }
        setOnClickListener();
        populateUI();
        return rootView;
    }

    private void restoreInstance(Bundle savedInstanceState) {
        TELogger.log(Log.INFO, TAG, "restoreInstance");
        if(savedInstanceState != null) {
            try {
                String rateplans = savedInstanceState.getString(ARG_RATEPLAN);
                if(null != rateplans && !rateplans.isEmpty()) {
                    JSONObject rateplanjsonobj = new JSONObject(rateplans);
                    mRateplan = new RatePlan(rateplanjsonobj);
                }
                mOffers = (Offers) savedInstanceState.getSerializable("offers_wrapper");
            } catch (JSONException jsonExc) {
                jsonExc.printStackTrace();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the plan's JSON is saved; the saved copy replaces the argument-parsed plan in
        // restoreInstance.
        if(mRateplan != null) {
            outState.putString(ARG_RATEPLAN, mRateplan.getRateplanJSON().toString());
        }
        outState.putSerializable("offers_wrapper", mOffers);
        super.onSaveInstanceState(outState);
    }

    public void setEstimatedCost(String costString) {
        if(estimatedFareTV != null) {
            estimatedFareTV.setText(costString);
        }
    }

    public void setSelected(boolean selected) {
        // getResources needs an attached fragment, so selection changes made before attach are
        // ignored.
        if(!isAdded())  // Fragment not attached to parent Activity
            return;

        if (selected) {
            selectedbarTV.setBackgroundColor(getResources().getColor(R.color.colorAccent));
        } else {
            selectedbarTV.setBackgroundColor(getResources().getColor(R.color.colorWhite));
        }
    }

    /**
     * Starts an asynchronous fare estimate; the answer arrives in onRateplanGetCompleted and then
     * flows to the fare text.
     */
    public void getRatePlan(Context context,
                            String ratePlanId,
                            float distanceMeters,
                            long durationSeconds,
                            int numParcels,
                            String parcellist,
                            double dropoffLat,
                            double dropoffLng,
                            JSONArray dropJSONArr,
                            int dtype,
                            boolean isRoundTrip) {

        // Replaces the session manager created in onCreateView with one built on the caller's
        // context, which the later offer request also reuses.
        mSessionMgr = new UserSessionManager(context, null, 0);

        RateplanLoader rateplanLoader = new RateplanLoader(context, mSessionMgr, this);
        mContext = context;
        // Float division then rounding, so 2500 m gives 2.5 and then 3 km.
        float distanceKm = Math.round(distanceMeters / 1000);
        // durationSeconds / 60 is integer division, so 119 s becomes 1 minute before the rounding
        // call.
        long duration = Math.round(durationSeconds / 60);

        String ratePlanIdToUse = null;

        // The fragment's own plan id takes precedence, and the passed ratePlanId is used only when
        // no plan was parsed.
        if(mRateplan != null) {
            ratePlanIdToUse = mRateplan.getRateplanId();
        } else {
            ratePlanIdToUse = ratePlanId;
        }

        if (ratePlanIdToUse != null) {
            rateplanLoader.initGetEstimate(ratePlanIdToUse,
                    distanceKm,
                    duration,
                    numParcels,
                    parcellist,
                    dropoffLat,
                    dropoffLng,
                    dropJSONArr,
                    dtype,
                    -1,
                    isRoundTrip,
                    new Date());

        } else {
            CommonUtils.showSnackbar(getActivity(), getString(R.string.booking_rateplan_notselected));
        }
    }

    public String getIdentifier() {
        if (mRateplan == null)
            return "";
        return mRateplan.getRateplanId();
    }

    public Offers getOffers() {
        if (mOffers == null) {
            return null;
        }
        return mOffers;
    }

    /**
     * With bounds 150 and 200 this returns the rounded midpoint 175; with no upper bound the lower
     * bound is returned unrounded.
     */
    public double getEstCost() {
        if (mUpperBound > 0) {
            double estcost = (mUpperBound + mLowerBound) / 2.0;
            return Math.round(estcost);
        } else {
            return mLowerBound;
        }
    }

    /**
     * Picks the vehicle image and label from the plan type, and within the DAY and default cases
     * from the capacity, and records the trip type sent in the selection broadcast.
     */
    private void populateUI() {
        if(mRateplan == null) {
            TELogger.log(Log.ERROR, TAG, "populateUI::Rateplan not found");
            return;
        }

        mCapacity = mRateplan.getCapacity();
        if (mRateplan.getClientRatePlanType().equalsIgnoreCase(TransportRequestItem.TransportType.LITE.name())) {
            vehicleTonTypeIV.setImageDrawable(getResources().getDrawable(R.drawable.t3));
            rentPlanTypeTV.setText("Tata Ace LITE");
            mTripType = TransportRequestItem.TransportType.LITE.name();
        } else if (mRateplan.getClientRatePlanType().equalsIgnoreCase(TransportRequestItem.TransportType.DAY.name())) {
            mTripType = TransportRequestItem.TransportType.DAY.name();
            if(mRateplan.getCapacity() == 1f) {
                vehicleTonTypeIV.setImageDrawable(getResources().getDrawable(R.drawable.t3));
                rentPlanTypeTV.setText("Tata Ace FULL DAY");
            } else if(mRateplan.getCapacity() == 0.5f) {
                vehicleTonTypeIV.setImageDrawable(getResources().getDrawable(R.drawable.rickshaw));
                rentPlanTypeTV.setText("3 Wheeler FULL DAY");
            } else {
                vehicleTonTypeIV.setImageDrawable(getResources().getDrawable(R.drawable.t1));
                rentPlanTypeTV.setText("Pickup 8ft FULL DAY");
            }
        } else if (mRateplan.getClientRatePlanType().equalsIgnoreCase(TransportRequestItem.TransportType.CARGO_POOL_CLIENT.name())) {
            mTripType = TransportRequestItem.TransportType.CARGO_POOL_CLIENT.name();
            vehicleTonTypeIV.setImageDrawable(getResources().getDrawable(R.drawable.t3));
            rentPlanTypeTV.setText("Tata Ace CARGO POOL");
        } else {
            // Any type other than LITE, DAY and CARGO_POOL_CLIENT is treated as a single trip.
            mTripType = TransportRequestItem.TransportType.SINGLE.name();

            if(mRateplan.getCapacity() == 1f) {
                vehicleTonTypeIV.setImageDrawable(getResources().getDrawable(R.drawable.t3));
                rentPlanTypeTV.setText("Tata Ace");
            } else if(mRateplan.getCapacity() == 1.5) {
                vehicleTonTypeIV.setImageDrawable(getResources().getDrawable(R.drawable.t1));
                rentPlanTypeTV.setText("Pickup 8ft");
            } else if(mRateplan.getCapacity() == 0.5f) {
                vehicleTonTypeIV.setImageDrawable(getResources().getDrawable(R.drawable.rickshaw));
                rentPlanTypeTV.setText("3 Wheeler");
            } else if (mRateplan.getCapacity() == 0.02f || mRateplan.getVehicleCategory().equalsIgnoreCase("BIKE")) {

                vehicleTonTypeIV.setImageDrawable(getResources().getDrawable(R.drawable.deliverybike));
                rentPlanTypeTV.setText("Bike");
            }
        }

    }

    private void setOnClickListener() {
        ratePlanIV.setOnClickListener(this);
        topCV.setOnClickListener(this);
    }

    /**
     * Local broadcast, so only receivers registered through LocalBroadcastManager in this process
     * see the chosen capacity, trip type, category and plan id.
     */
    protected void sendServiceChosenBroadcast(float vehiclecapacity, String triptype, String vehcategory, String rateplanid) {
        Intent intent = new Intent("service_selected");
        intent.putExtra("capacity", vehiclecapacity);
        intent.putExtra("triptype", triptype);
        intent.putExtra("rateplanid", rateplanid);
        intent.putExtra("vehcategory", vehcategory);

        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ratePlanIV:
                startActivity(new Intent(getActivity(), RatePlanInfoActivity.class)
                        .putExtra("trip_rate_plan_wrapper", rateplanstr));
                break;
            case R.id.topCV:
                // mCapacity and mTripType are the values populateUI recorded for this plan.
                sendServiceChosenBroadcast(mCapacity, mTripType, mRateplan.getVehicleCategory(), getIdentifier());
                break;

            default:
                break;
        }
    }

    @Override
    public void onRateplanGetCompleted(JSONObject result, String rateplanid) {
        // The estimate arrives asynchronously, so a detached fragment drops it.
        if(isDetached())
            return;

        if (result != null) {
            // Bounds are reset on each estimate, so an offer discount from an earlier estimate is
            // not subtracted twice.
            mUpperBound = 0;
            mLowerBound = 0;
            if(result.has("upper")) {
                mUpperBound = result.optDouble("upper", 0);
            }

            if(result.has("lower")) {
                mLowerBound = result.optDouble("lower", 0);
            }

            setEstCost();
            // Offers are fetched only once per fragment; later estimates reuse the cached list and
            // reapply its best offer when the remote flag is on.
            if (mOffers != null) {
                if(mFBRemoteCfg != null && mFBRemoteCfg.getBoolean("customer_autoapplyoffer")) {
                    updateEstCostWithOffer(mOffers.getBestOffer());
                }
            } else {
                getOffers(rateplanid);
            }
        }
    }

    private void getOffers(String rateplanId) {
        // Without an activity or plan id the offer request is skipped, and the estimate shows
        // without a discount.
        if(rateplanId == null || getActivity() == null)
            return;

        RateplanLoader rateplanLoader = new RateplanLoader(mContext, mSessionMgr, this);
        rateplanLoader.getOffers(rateplanId, this);
    }

    /**
     * Subtracts the offer value from both bounds; bounds 300 and 400 with an offer of 50 become
     * 250 and 350. The upper bound is only reduced when it is set.
     */
    private void updateEstCostWithOffer(Offer bestOffer) {
        // A missing offer or a non-positive lower bound leaves the estimate unchanged.
        if(bestOffer == null || mLowerBound <= 0)
            return;

        mLowerBound = mLowerBound - bestOffer.getOfferVal();
        if (mUpperBound > 0) {
            mUpperBound = mUpperBound - bestOffer.getOfferVal();
        }
        setEstCost();
    }

    /**
     * Chooses the range format when an upper bound exists and the single-value format otherwise,
     * then writes it to the fare view if the view exists.
     */
    private void setEstCost() {
        if (mUpperBound > 0) {
            totalCostString = mContext.getString(R.string.est_cost_range_format_short, mLowerBound, mUpperBound);
        } else {
            totalCostString = mContext.getString(R.string.est_cost_format, mLowerBound);
        }
        setEstimatedCost(totalCostString);
    }

    @Override
    public void onGetOffersCompleted(JSONArray offerList, String ratePlanId) {
        if(isDetached()) {
            return;
        }

        if(offerList != null) {
            Offers tempOffers = new Offers(offerList);
            Offer bestOffer = tempOffers.getBestOffer();

            // The discount is applied here only when no offers were cached before; otherwise
            // onRateplanGetCompleted has already applied the cached best offer.
            if(mOffers == null && mFBRemoteCfg != null && mFBRemoteCfg.getBoolean("customer_autoapplyoffer")) {
                updateEstCostWithOffer(bestOffer);
            }
            // The new list always replaces the cache, even when the discount was not applied.
            mOffers = tempOffers;
        }
    }
}
