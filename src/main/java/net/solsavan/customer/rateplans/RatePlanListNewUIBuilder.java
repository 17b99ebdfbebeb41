/*
 * Builds a rate plan's fare breakdown as views appended to a given vertical LinearLayout. The
 * sections come in this order: header, distance slab rows, waiting or ride-time rows, night
 * surcharge rows, time slab descriptions, display notes. Most rows are a horizontal layout holding
 * a label that takes two thirds of the width and a right-aligned value that takes one third, with
 * thin separator views between rows. populateUI never removes existing children, so calling it
 * twice on the same layout duplicates every row. Its isFromRatePlanScreen flag chooses between
 * white or tinted backgrounds and transparent ones.
 */
package net.solsavan.customer.rateplans;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.res.ResourcesCompat;

import com.solsavan.models.OvertimeSlab;
import com.solsavan.models.RatePlan;
import com.solsavan.models.Slab;
import com.solsavan.models.TimeSlab;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.solsavan.customer.R;

public class RatePlanListNewUIBuilder {

    /**
     * The target container; rows are only ever added to it, never removed.
     */
    private LinearLayout mLinearLayout;
    private Context mContext;
    /**
     * Screen density, used as a dp-to-px factor after being cut to an int. With density 2.625, a
     * 15 dp margin becomes 15 * 2 = 30 px.
     */
    private float mDensity;
    private static final int mTextSizeSp = 15;
    private static final int mTextSize14Sp = 14;

    /**
     * Start and end margins share the value 15 and are both scaled by the truncated density.
     */
    private static final int mMarginStart = 15;
    private static final int mMarginEnd = 15;
    /**
     * populateUI sets this before any view is created. addHeader and addSlabDesc read it to pick
     * backgrounds.
     */
    private boolean isFromRatePlan = true;

    /**
     * The context must be an Activity, because it is cast to one to reach the display metrics.
     */
    public RatePlanListNewUIBuilder(Context context, LinearLayout linearLayout) {
        mLinearLayout = linearLayout;
        mContext = context;
        mDensity = ((Activity) mContext).getApplicationContext().getResources().getDisplayMetrics().density;
    }

    public void populateUI(RatePlan ratePlan, boolean isFromRatePlanScreen) {
        // This must be set before addHeader runs, because the header's background depends on it.
        isFromRatePlan = isFromRatePlanScreen;
        TextView header = addHeader();
        header.setText(ratePlan.getRatePlanDisplayName());
        mLinearLayout.addView(header);

        List<Slab> slablst = ratePlan.getSlabs();
        if (slablst.size() > 0) {
            for (int i = 0; i < slablst.size(); i++) {
                Slab slab = slablst.get(i);
                LinearLayout horizontalView = addHorizontalLayout();
                TextView distText = addSlabText();
                horizontalView.addView(distText);

                TextView slabVal = addSlabVal();
                horizontalView.addView(slabVal);
                mLinearLayout.addView(horizontalView);
                // The first slab is shown as a base fare with its fixed offset price, the last as
                // an open-ended per-km rate, and middle ones as a from–to range. Slabs 0–5, 5–10
                // and from 10 km give "Base fare for 5 kms", "5 to 10kms" and "Above 10kms". A
                // single slab yields only the base-fare row. Separators follow the first and
                // middle rows but not the last.
                if (i == 0) {
                    distText.setText("Base fare for " + (int)slab.getmDistanceTo() + " kms ");
                    slabVal.setText(mContext.getString(R.string.round_cost_format, (int) slab.getmSlabOffsetPrice()));
                    mLinearLayout.addView(addSeperator());
                } else if (i == slablst.size() - 1) {
                    distText.setText("Above " + (int)slab.getmDistanceFrom() + "kms ");
                    slabVal.setText(mContext.getString(R.string.costperkm, (int) slab.getmClientRatePerKm()));
                } else {
                    distText.setText((int)slab.getmDistanceFrom() + " to " + (int)slab.getmDistanceTo() + "kms ");
                    slabVal.setText(mContext.getString(R.string.costperkm, (int) slab.getmClientRatePerKm()));
                    mLinearLayout.addView(addSeperator());
                }
            }
        }
        // The charge row appears for any waiting plan. The free-period row appears only when that
        // period is positive. isRideTimePlan switches both labels between waiting and ride time.
        if (ratePlan.hasWaitingPlan()) {
            boolean isRideTimePlan = ratePlan.isIsRideTimePlan();
            if (ratePlan.getLoadFreePeriod() > 0) {
                mLinearLayout.addView(addSeperator());
                LinearLayout horizontalView = addHorizontalLayout();
                TextView distText = addSlabText();
                horizontalView.addView(distText);
                if (!isRideTimePlan) {
                    distText.setText("Free Waiting(mins): ");
                } else {
                    distText.setText("Free Ride Time(mins): ");
                }

                TextView slabVal = addSlabVal();
                horizontalView.addView(slabVal);
                slabVal.setText((int)ratePlan.getLoadFreePeriod() + " mins");
                mLinearLayout.addView(horizontalView);
            }

            mLinearLayout.addView(addSeperator());

            TextView tv = addSlabText();
            LinearLayout horizontalView = addHorizontalLayout();
            horizontalView.addView(tv);

            TextView perMinRate = addSlabVal();
            horizontalView.addView(perMinRate);
            if (!isRideTimePlan) {
                tv.setText("Waiting Charge: ");
            } else {
                tv.setText("Ride Time Charge: ");
            }
            // costpermin receives the unit cost and the unit length as ints, so fractional values
            // are cut.
            perMinRate.setText(mContext.getString(R.string.costpermin, (int) ratePlan.getLoadUnitCost(),
                    (int) ratePlan.getLoadUnit()));
            mLinearLayout.addView(horizontalView);
        }

        if (ratePlan.hasOvertimePlan()) {
            List<OvertimeSlab> overtimeSlabList = ratePlan.getOvertimeSlabs();
            if (overtimeSlabList.size() > 0) {
                for (int i = 0; i < overtimeSlabList.size(); i++) {
                    OvertimeSlab overtimeSlab = overtimeSlabList.get(i);

                    // Each surcharge row gets a separator before it and, unless it is the last,
                    // another after it. Two adjacent slabs are therefore split by two separators.
                    mLinearLayout.addView(addSeperator());

                    LinearLayout horizontalView = addHorizontalLayout();
                    TextView tv = addSlabText();
                    horizontalView.addView(tv);

                    // The row is attached before its text and value are set; the text changes
                    // below still show, because the views are already part of the layout.
                    mLinearLayout.addView(horizontalView);
                    if (i < overtimeSlabList.size() - 1) {
                        mLinearLayout.addView(addSeperator());
                    }

                    // Only the hour of today's date is replaced, and the "h a" pattern hides
                    // minutes, so OTStart 22 shows as "10 PM". A fractional start such as 22.5 is
                    // cut to 22. The AM/PM text follows the device's default locale.
                    Calendar currentDateCal = Calendar.getInstance();
                    currentDateCal.set(Calendar.HOUR_OF_DAY, (int) overtimeSlab.getOTStart());
                    Date date = currentDateCal.getTime();
                    SimpleDateFormat sdf = new SimpleDateFormat("h a");
                    String currentTimeSt = sdf.format(date);
                    tv.setText("Night Surcharge from " + currentTimeSt);

                    TextView slabVal = addSlabVal();
                    slabVal.setText(mContext.getString(R.string.costpermin, (int) overtimeSlab.getOTUnitCost(),
                            (int) overtimeSlab.getOTUnit()));
                    horizontalView.addView(slabVal);
                }
            }
        }

        List<TimeSlab> timeSlabList = ratePlan.getTimeSlabs();
        if (timeSlabList.size() > 0) {
            for (int i = 0; i < timeSlabList.size(); i++) {
                TimeSlab timeSlab = timeSlabList.get(i);
                TextView slapDesc = addSlabDesc(false);
                mLinearLayout.addView(slapDesc);
                // All three branches build the same text. They differ only in that middle rows get
                // a trailing separator, while the first and the last do not.
                if (i == 0) {
                    slapDesc.setText("Fare from " + (int) timeSlab.getTimeFrom() + " to " + (int) timeSlab.getTimeTo()
                            + " hours \u20b9" + (int) timeSlab.getSlabRate() + " within " + (int) timeSlab.getDistCap()
                            + " kms and \u20b9" + (int) timeSlab.getRatePerKMAfterCap() + "/km after that");
                } else if (i == timeSlabList.size() - 1) {
                    slapDesc.setText("Fare from " + (int) timeSlab.getTimeFrom() + " to " + (int) timeSlab.getTimeTo()
                            + " hours \u20b9" + (int) timeSlab.getSlabRate() + " within " + (int) timeSlab.getDistCap()
                            + " kms and \u20b9" + (int) timeSlab.getRatePerKMAfterCap() + "/km after that");
                } else {
                    slapDesc.setText("Fare from " + (int) timeSlab.getTimeFrom() + " to " + (int) timeSlab.getTimeTo()
                            + " hours \u20b9" + (int) timeSlab.getSlabRate() + " within " + (int) timeSlab.getDistCap()
                            + " kms and \u20b9" + (int) timeSlab.getRatePerKMAfterCap() + "/km after that");
                    mLinearLayout.addView(addSeperator());
                }
            }

            // This is the rate after the last time slab ends; it is reached only when at least one
            // slab exists, so the last-element lookup is valid. A last slab ending at 8 hours
            // gives "Fare after 8 hours". The unit time is multiplied by 60, so 0.5 becomes 30.
            if (ratePlan.getTimeslabMaxUnitcost() > 0) {
                mLinearLayout.addView(addSeperator());
                LinearLayout horizontalView = addHorizontalLayout();

                TextView timeSlabDescText = addSlabText();
                horizontalView.addView(timeSlabDescText);
                mLinearLayout.addView(horizontalView);

                timeSlabDescText.setText("Fare after " + (int) timeSlabList.get(timeSlabList.size() - 1).getTimeTo()
                        + " hours ");
                TextView val = addSlabVal();
                horizontalView.addView(val);

                val.setText(mContext.getString(R.string.costpermin,
                        (int) ratePlan.getTimeslabMaxUnitcost(), (int) (ratePlan.getTimeslabMaxUnittime() * 60)));
            }
        }

        // Notes reuse the description style in header mode (13 sp, white or transparent
        // background) and are centred. The lato font set here replaces the bold font from
        // addSlabDesc.
        if (ratePlan.getRatePlanDisplayNotes() != null) {
            mLinearLayout.addView(addSeperator());
            TextView ratePlanDisplayNotes = addSlabDesc(true);
            mLinearLayout.addView(ratePlanDisplayNotes);
            ratePlanDisplayNotes.setText(ratePlan.getRatePlanDisplayNotes());
            ratePlanDisplayNotes.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            ratePlanDisplayNotes.setTypeface(ResourcesCompat.getFont(mContext.getApplicationContext(), R.font.lato));
        }
    }

    /**
     * The header's top and side margins scale with density, but its bottom margin and its 10 px
     * padding are raw pixels.
     */
    private TextView addHeader() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(18 * (int) mDensity, 20 * (int) mDensity, 18 * (int) mDensity, 20);
        AppCompatTextView textView = new AppCompatTextView(mContext);
        textView.setLayoutParams(lp);
        textView.setPadding(0, 10, 0, 10);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, mTextSize14Sp);
        textView.setTextColor(mContext.getApplicationContext().getResources().getColor(R.color.colorPrimary));
        textView.setTypeface(ResourcesCompat.getFont(mContext.getApplicationContext(), R.font.lato_bold));
        if (isFromRatePlan) {
            textView.setBackground(mContext.getApplicationContext().getResources().getDrawable(android.R.color.white));
        } else {
            textView.setBackground(mContext.getApplicationContext().getResources().getDrawable(android.R.color.transparent));
        }
        return textView;
    }

    /**
     * Text is 14 sp by default and 13 sp in header mode. On the rate plan screen, header mode gets
     * a white background and other descriptions get windowBg; elsewhere both are transparent.
     */
    private TextView addSlabDesc(boolean isHeader) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams
                (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMarginStart(mMarginStart * (int) mDensity);
        lp.setMarginEnd(mMarginStart * (int) mDensity);
        TextView textView = new TextView(mContext);
        textView.setLayoutParams(lp);
        textView.setTypeface(ResourcesCompat.getFont(mContext.getApplicationContext(), R.font.lato_bold));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, mTextSize14Sp);
        if (isHeader) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            if (isFromRatePlan) {
                textView.setBackground(mContext.getApplicationContext().getResources().getDrawable(android.R.color.white));
            } else {
                textView.setBackground(mContext.getApplicationContext().getResources().getDrawable(android.R.color.transparent));
            }
            textView.setPadding(18, 18, 18, 18);
        } else {
            textView.setPadding(18, 12, 18, 12);
            if (isFromRatePlan) {
                textView.setBackground(mContext.getApplicationContext().getResources().getDrawable(R.color.windowBg));
            } else {
                textView.setBackground(mContext.getApplicationContext().getResources().getDrawable(android.R.color.transparent));
            }
        }
        return textView;
    }

    /**
     * Label cell: width 0 with weight 2, so the row's weight sum of 3 gives it two thirds of the
     * width.
     */
    private TextView addSlabText() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams
                (0, ViewGroup.LayoutParams.WRAP_CONTENT, 2.0f);
        lp.setMarginStart(18 * (int) mDensity);
        lp.setMarginEnd(18 * (int) mDensity);
        TextView textView = new TextView(mContext);
        textView.setLayoutParams(lp);
        textView.setPadding(0, 15, 0, 15);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, mTextSize14Sp);
        textView.setTextColor(mContext.getApplicationContext().getResources().getColor(R.color.grey_dark));
        textView.setTypeface(ResourcesCompat.getFont(mContext.getApplicationContext(), R.font.lato));
        return textView;
    }

    /**
     * Value cell: weight 1 of 3, text aligned to the end and centred vertically, in the bold font.
     */
    private TextView addSlabVal() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        lp.setMarginStart(mMarginEnd * (int) mDensity);
        lp.setMarginEnd(mMarginEnd * (int) mDensity);
        TextView textView = new TextView(mContext);
        textView.setLayoutParams(lp);
        textView.setPadding(0, 15, 0, 15);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, mTextSize14Sp);
        textView.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        textView.setTextColor(mContext.getApplicationContext().getResources().getColor(R.color.grey_dark));
        textView.setTypeface(ResourcesCompat.getFont(mContext.getApplicationContext(), R.font.lato_bold));
        return textView;
    }

    /**
     * The weight sum of 3 matches the 2 + 1 weights of the label and value cells placed inside.
     */
    private LinearLayout addHorizontalLayout() {
        LinearLayout linearLayout = new LinearLayout(mContext);
        linearLayout.setWeightSum(3);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMarginStart(mMarginStart * (int) mDensity);
        lp.setMarginEnd(mMarginStart * (int) mDensity);
        linearLayout.setLayoutParams(lp);
        return linearLayout;
    }

    private View addSeperator() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2);
        lp.setMarginStart(mMarginStart * (int) mDensity);
        lp.setMarginEnd(mMarginStart * (int) mDensity);

        View view = new View(mContext);
        view.setBackground(mContext.getApplicationContext().getResources().getDrawable(R.color.horizontal_view_color));
        view.setLayoutParams(lp);
        view.setPadding(0, 20, 0, 20);
        return view;
    }

}
