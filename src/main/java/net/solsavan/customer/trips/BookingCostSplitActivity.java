/*
 * Shows the itemised bill of one trip, read from a BillObjectWrapper passed as the serializable
 * intent extra "trip_object_wrapper". onCreate looks up every view first, wires the close icon,
 * and then reads the extra; initUI fills the screen only when a wrapper is present. Each optional
 * charge row is a value text, a label and a separator view. A positive amount is formatted with
 * est_cost_format; otherwise all three views are set GONE so the row takes no space. The wrapper's
 * waiting times go to a WaitingTimeAdapter on a vertical RecyclerView, and tapping the close icon
 * finishes the activity.
 */
package net.solsavan.customer.trips;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Date;

import net.solsavan.customer.R;

/**
 * Acts as its own click listener, and onClick dispatches on the clicked view's id.
 */
public class BookingCostSplitActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Set once in extractIntent and null when the extra is absent, in which case every view keeps
     * what the layout declares.
     */
    private BillObjectWrapper billObjectWrapper;

    private RecyclerView waitingTimeRV;
    private AppCompatImageView infoCloseIV;
    private WaitingTimeAdapter adapter;

    /**
     * Value text views for the bill rows; most pair with a *Text label and a *View separator
     * declared below, which are hidden together.
     */
    private AppCompatTextView tripStatusTV, totalCostTV, totalWaitingChargeTV, waitingFeeTV, ParkingFeeTV, rideFeeTV, convFeeTV, nightSurchargeTV,
            labourChargeTV, trafficFineTV, miscChargeTV, tollChargeTV, podChargeTV, gstTaxTV, discountAppliedTV, cashbackAppliedTV;

    private AppCompatTextView cancelFeeTV, netCostTV, grandTotalCostTV, waitingDurationTV, ParkingFeeText, waitingFeeText, rideFeeText, convFeeText,
            cancelFeeText, walletAppliedTV, walletAppliedText, nightSurchargeText, labourChargeText, trafficFineText,miscChargeText, tollChargeText, podChargeText, gstTaxText, cashbackAppliedText, discountAppliedText, discountAppliedLabel;

    private ImageView statusIV;

    private View parkingFeeView, waitingFeeView, rideFeeView, convFeeView, cancelFeeView, walletView, nightSurchargeView, labourChargeView, totalView,
            trafficFineView, miscChargeView, tollChargeView, podChargeView, gstTaxView;

    private RelativeLayout grandTotalRL;
    private AppCompatTextView grandTotalCostText;

    /**
     * Taken by reference from the wrapper in initUI and handed unchanged to the adapter; it stays
     * null until then.
     */
    private ArrayList<ArrayList<Date>> mWaitingTimes;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_booking_cost_split);
        // The order matters: initUI, reached through extractIntent, writes to the views initView
        // looks up, and setOnclickListener needs infoCloseIV, so both must run before
        // extractIntent.
        initView();
        setOnclickListener();
        extractIntent();
    }

    private void extractIntent() {
        // getSerializableExtra returns null when the key is missing, so an intent with other
        // extras but no wrapper also leaves the screen unfilled; an extra of another type makes
        // the cast throw ClassCastException.
        if (getIntent().getExtras() != null) {
            billObjectWrapper = (BillObjectWrapper) getIntent().getSerializableExtra("trip_object_wrapper");
            initUI();
        }
    }

    private void initUI() {
        if (billObjectWrapper != null) {
            tripStatusTV.setText(billObjectWrapper.getmStatus());
            // The headline cost is the total less the discount, while netCostTV further down shows
            // the undiscounted total; for example, a total of 500 with a discount of 50 shows 450
            // here, 500 as the net cost and 50 as the discount.
            totalCostTV.setText(getString(R.string.est_cost_format, billObjectWrapper.getmTotalCost() - billObjectWrapper.getmDiscount()));

            // A zero or negative parking charge hides its value, label and separator together, and
            // the remaining rows close up; every optional charge below repeats this three-view
            // pattern.
            if (billObjectWrapper.getmParkingCost() > 0) {
                ParkingFeeTV.setText(getString(R.string.est_cost_format, billObjectWrapper.getmParkingCost()));
            }
            else {
                ParkingFeeTV.setVisibility(View.GONE);
                ParkingFeeText.setVisibility(View.GONE);
                parkingFeeView.setVisibility(View.GONE);
            }

            if (billObjectWrapper.getmWaitCost() > 0) {
                waitingFeeTV.setText(getString(R.string.est_cost_format, billObjectWrapper.getmWaitCost()));
            }
            else {
                waitingFeeTV.setVisibility(View.GONE);
                waitingFeeText.setVisibility(View.GONE);
                waitingFeeView.setVisibility(View.GONE);
            }

            if (billObjectWrapper.getmRideCost() > 0) {
                rideFeeTV.setText(getString(R.string.est_cost_format, billObjectWrapper.getmRideCost()));
            }
            else {
                rideFeeTV.setVisibility(View.GONE);
                rideFeeText.setVisibility(View.GONE);
                rideFeeView.setVisibility(View.GONE);
            }

            if (billObjectWrapper.getmConvFee() > 0) {
                convFeeTV.setText(getString(R.string.est_cost_format, billObjectWrapper.getmConvFee()));
            }
            else {
                convFeeTV.setVisibility(View.GONE);
                convFeeText.setVisibility(View.GONE);
                convFeeView.setVisibility(View.GONE);
            }

            if (billObjectWrapper.getmCancelFee() > 0) {
                cancelFeeTV.setText(getString(R.string.est_cost_format, billObjectWrapper.getmCancelFee()));
            }
            else {
                cancelFeeTV.setVisibility(View.GONE);
                cancelFeeText.setVisibility(View.GONE);
                cancelFeeView.setVisibility(View.GONE);
            }

            if (billObjectWrapper.getmNightCost() > 0) {
                nightSurchargeTV.setText(getString(R.string.est_cost_format, billObjectWrapper.getmNightCost()));
            }
            else {
                nightSurchargeTV.setVisibility(View.GONE);
                nightSurchargeText.setVisibility(View.GONE);
                nightSurchargeView.setVisibility(View.GONE);
            }

            if (billObjectWrapper.getmTrafficCost() > 0) {
                trafficFineTV.setText(getString(R.string.est_cost_format, billObjectWrapper.getmTrafficCost()));
            }
            else {
                trafficFineTV.setVisibility(View.GONE);
                trafficFineText.setVisibility(View.GONE);
                trafficFineView.setVisibility(View.GONE);
            }

            if (billObjectWrapper.getMiscCharge() > 0) {
                miscChargeTV.setText(getString(R.string.est_cost_format, billObjectWrapper.getMiscCharge()));
            }
            else {
                miscChargeTV.setVisibility(View.GONE);
                miscChargeText.setVisibility(View.GONE);
                miscChargeView.setVisibility(View.GONE);
            }

            if (billObjectWrapper.getmTollCost() > 0) {
                tollChargeTV.setText(getString(R.string.est_cost_format, billObjectWrapper.getmTollCost()));
            }
            else {
                tollChargeTV.setVisibility(View.GONE);
                tollChargeText.setVisibility(View.GONE);
                tollChargeView.setVisibility(View.GONE);
            }

            if (billObjectWrapper.getmPODCost() > 0) {
                podChargeTV.setText(getString(R.string.est_cost_format, billObjectWrapper.getmPODCost()));
            }
            else {
                podChargeTV.setVisibility(View.GONE);
                podChargeText.setVisibility(View.GONE);
                podChargeView.setVisibility(View.GONE);
            }

            // Tax is shown only as its own row; nothing here adds it into the displayed totals,
            // which come straight from the wrapper.
            if (billObjectWrapper.getmGstTax() > 0) {
                gstTaxTV.setText(getString(R.string.est_cost_format, billObjectWrapper.getmGstTax()));
            }
            else {
                gstTaxTV.setVisibility(View.GONE);
                gstTaxText.setVisibility(View.GONE);
                gstTaxView.setVisibility(View.GONE);
            }

            // The discount label is only ever made visible here and never hidden, so with no
            // discount its visibility and the unset value text are whatever the layout declares.
            if (billObjectWrapper.getmDiscount() > 0) {
                discountAppliedTV.setText(getString(R.string.est_cost_format, billObjectWrapper.getmDiscount()));
                discountAppliedLabel.setVisibility(View.VISIBLE);
            }

            // Unlike the charge rows, the net cost, waiting duration and balance rows are never
            // hidden; when their condition fails, the text keeps its layout value.
            if (billObjectWrapper.getmTotalCost() > 0) {
                netCostTV.setText(getString(R.string.est_cost_format, billObjectWrapper.getmTotalCost()));
            }

            if (billObjectWrapper.getmTotalWaitingDuration() > 0) {
                // The duration is formatted with mins_format rather than the cost format.
                waitingDurationTV.setText(getString(R.string.mins_format, billObjectWrapper.getmTotalWaitingDuration()));
            }

            if (billObjectWrapper.getmLabourCost() > 0) {
                labourChargeTV.setText(getString(R.string.est_cost_format, billObjectWrapper.getmLabourCost()));
            }
            else {
                labourChargeTV.setVisibility(View.GONE);
                labourChargeText.setVisibility(View.GONE);
                labourChargeView.setVisibility(View.GONE);
            }

            // The wallet row uses walletView as its separator.
            if (billObjectWrapper.getmWalletApplied() > 0) {
                walletAppliedTV.setText(getString(R.string.est_cost_format, billObjectWrapper.getmWalletApplied()));
            }
            else {
                walletAppliedTV.setVisibility(View.GONE);
                walletAppliedText.setVisibility(View.GONE);
                walletView.setVisibility(View.GONE);
            }

            if (billObjectWrapper.getmCashBackApplied() > 0) {
                cashbackAppliedTV.setText(getString(R.string.est_cost_format, billObjectWrapper.getmCashBackApplied()));
            }
            else {
                // With no cashback, the cashback text views and the totalView separator are
                // hidden.
                cashbackAppliedTV.setVisibility(View.GONE);
                cashbackAppliedText.setVisibility(View.GONE);
                totalView.setVisibility(View.GONE);
            }

            // Uses >= rather than >, so a zero balance is still written out; only a negative
            // balance leaves the grand total text untouched.
            if (billObjectWrapper.getmBalance() >= 0) {
                grandTotalCostTV.setText(getString(R.string.est_cost_format, billObjectWrapper.getmBalance()));
            }

            // The adapter is attached only inside this branch, so without a wrapper the
            // RecyclerView gets no adapter.
            mWaitingTimes = billObjectWrapper.getmWaitingTimes();
            initRV();
        }
    }

    private void setOnclickListener() {
        infoCloseIV.setOnClickListener(this);
    }

    private void initRV() {
        // The adapter is built over the same list object the wrapper returned, and the
        // LinearLayoutManager stacks its entries vertically.
        adapter = new WaitingTimeAdapter(mWaitingTimes);
        waitingTimeRV.setLayoutManager(new LinearLayoutManager(BookingCostSplitActivity.this));
        waitingTimeRV.setAdapter(adapter);
    }

    private void initView() {
        waitingTimeRV = findViewById(R.id.waitingTimeRV);
        infoCloseIV = findViewById(R.id.infoCloseIV);

        statusIV = findViewById(R.id.statusIV);
        tripStatusTV = findViewById(R.id.tripStatusTV);
        ParkingFeeTV = findViewById(R.id.ParkingFeeTV);
        totalCostTV = findViewById(R.id.totalCostTV);
        totalWaitingChargeTV = findViewById(R.id.totalWaitingChargeTV);
        waitingFeeTV = findViewById(R.id.waitingFeeTV);
        nightSurchargeTV = findViewById(R.id.nightSurchargeTV);
        labourChargeTV = findViewById(R.id.labourChargeTV);
        netCostTV = findViewById(R.id.netCostTV);
        discountAppliedTV = findViewById(R.id.discountAppliedTV);
        grandTotalCostTV = findViewById(R.id.grandTotalCostTV);
        waitingDurationTV = findViewById(R.id.waitingDurationTV);
        ParkingFeeText = findViewById(R.id.ParkingFeeText);
        parkingFeeView = findViewById(R.id.parkingFeeView);
        waitingFeeText = findViewById(R.id.waitingFeeText);
        waitingFeeTV = findViewById(R.id.waitingFeeTV);
        waitingFeeView = findViewById(R.id.waitingFeeView);
        rideFeeText = findViewById(R.id.rideFeeText);
        rideFeeTV = findViewById(R.id.rideFeeTV);
        rideFeeView = findViewById(R.id.rideFeeView);
        // The convenience and cancellation fields bind to lowercase ids such as convfeeTV, so
        // searching by field name will not find their layout ids.
        convFeeText = findViewById(R.id.convfeeText);
        convFeeTV = findViewById(R.id.convfeeTV);
        convFeeView = findViewById(R.id.convfeeView);
        cancelFeeText = findViewById(R.id.cancelfeeText);
        cancelFeeTV = findViewById(R.id.cancelfeeTV);
        cancelFeeView = findViewById(R.id.cancelfeeView);
        walletAppliedTV = findViewById(R.id.walletAppliedTV);
        walletAppliedText = findViewById(R.id.walletAppliedText);
        walletView = findViewById(R.id.walletView);
        nightSurchargeText = findViewById(R.id.nightSurchargeText);
        nightSurchargeTV = findViewById(R.id.nightSurchargeTV);
        nightSurchargeView = findViewById(R.id.nightSurchargeView);
        labourChargeText = findViewById(R.id.labourChargeText);
        labourChargeTV = findViewById(R.id.labourChargeTV);
        labourChargeView = findViewById(R.id.labourChargeView);
        trafficFineText = findViewById(R.id.trafficFineText);
        trafficFineTV = findViewById(R.id.trafficFineTV);
        trafficFineView = findViewById(R.id.trafficFineView);
        miscChargeText = findViewById(R.id.miscChargeText);
        miscChargeTV = findViewById(R.id.miscChargeTV);
        miscChargeView = findViewById(R.id.miscChargeView);
        tollChargeText = findViewById(R.id.tollChargeText);
        tollChargeTV = findViewById(R.id.tollChargeTV);
        tollChargeView = findViewById(R.id.tollChargeView);
        podChargeText = findViewById(R.id.podChargeText);
        podChargeTV = findViewById(R.id.podChargeTV);
        podChargeView = findViewById(R.id.podChargeView);
        gstTaxText = findViewById(R.id.gstTaxText);
        gstTaxTV = findViewById(R.id.gstTaxTV);
        gstTaxView = findViewById(R.id.gstTaxView);

        discountAppliedText = findViewById(R.id.discountAppliedText);
        discountAppliedLabel = findViewById(R.id.discountAppliedLabel);
        cashbackAppliedTV = findViewById(R.id.cashbackAppliedTV);
        cashbackAppliedText = findViewById(R.id.cashbackAppliedText);
        grandTotalCostText = findViewById(R.id.grandTotalCostText);
        grandTotalRL = findViewById(R.id.grandTotalRL);
        totalView = findViewById(R.id.totalView);
    }

    @Override
    public void onClick(View v) {
        // infoCloseIV is the only view registered with this listener, so the default branch is
        // reached only if another view is wired here.
        switch (v.getId()) {
            case R.id.infoCloseIV:
                finish();
                break;

            default:
                break;
        }
    }
}
