/*
 * Builds the rows that describe one rate plan inside a given vertical LinearLayout: a coloured
 * title, distance slab rows, waiting or ride-time charges, night surcharges, time-based fares and
 * an optional note. populateUI walks these sections in a fixed order and appends each row as it
 * goes. The private add* helpers only create and style views, and populateUI attaches them. All
 * sizes come from the device density read once in the constructor, and label/value rows split
 * their width 2:1. The layout is never cleared here, so every call adds to what is already there.
 */
package net.solsavan.customer.rateplans;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solsavan.models.OvertimeSlab;
import com.solsavan.models.RatePlan;
import com.solsavan.models.Slab;
import com.solsavan.models.TimeSlab;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import net.solsavan.customer.R;

public class RateplanListUIBuilder {

    private Context mContext;
    private LinearLayout mLinearLayout;
    /**
     * Margin units are multiplied by the density after it is cast to int, so a density of 2.75
     * gives 2 * 15 = 30 px; the same 15 is also reused, unscaled, as vertical padding in pixels.
     */
    private static final int mMarginStart = 15;
    private static final int mMarginEnd = 15;
    private static final int mTextSizeSp = 15;
    private float mDensity;

    /**
     * c must be an Activity because it is cast to one to reach the display metrics; any other
     * Context throws ClassCastException. Rows are appended to l.
     */
    public RateplanListUIBuilder(Context c, LinearLayout l)
    {
        mLinearLayout = l;
        mContext = c;
        mDensity = ((Activity)mContext).getApplicationContext().getResources().getDisplayMetrics().density;
    }

    /**
     * Distances and amounts are cast to int throughout, so fractions are dropped: 12.9 km is shown
     * as 12.
     */
    public void populateUI(RatePlan plan)
    {
        TextView header = addHeader();
        header.setText(plan.getRatePlanDisplayName());
        mLinearLayout.addView(header);
        TextView slab, slabVal;
        Slab s;
        LinearLayout l;
        // getSlabs and getTimeSlabs must return non-null lists; an empty list just skips its
        // section.
        List<Slab> sl = plan.getSlabs();
        if(sl.size() >0)
        {
            for (int i = 0; i < sl.size(); i++)
            {
                s = sl.get(i);
                l = addHorizontalLayout();
                slab = addSlabText();
                l.addView(slab);
                slabVal = addSlabVal();
                l.addView(slabVal);
                mLinearLayout.addView(l);
                // The first slab is shown as a flat base fare up to its upper distance. With only
                // one slab this branch wins, so no per-km row is shown.
                if(i==0)
                {
                    slab.setText("Base fare for " + (int)s.getmDistanceTo() + " kms ");
                    slabVal.setText(mContext.getString(R.string.round_cost_format, (int)s.getmSlabOffsetPrice()));
                    mLinearLayout.addView(addSeperator());
                }
                else if(i==sl.size()-1)
                {
                    // The last slab is open-ended, so only its lower bound and per-km rate are
                    // shown, and no separator follows it.
                    slab.setText("Above " + (int)s.getmDistanceFrom() + "kms ");
                    slabVal.setText(mContext.getString(R.string.costperkm, (int)s.getmClientRatePerKm()));
                }
                else
                {
                    // Middle slabs show a range, so from 10 to 25 gives "10 to 25kms ", and each
                    // is followed by a separator.
                    slab.setText((int)s.getmDistanceFrom() + " to " + (int)s.getmDistanceTo() + "kms ");
                    slabVal.setText(mContext.getString(R.string.costperkm, (int)s.getmClientRatePerKm()));
                    mLinearLayout.addView(addSeperator());
                }
            }
        }
        if(plan.hasWaitingPlan())
        {
            // This flag only picks the label wording; the same plan fields feed both variants.
            boolean isRidetime = plan.isIsRideTimePlan();
            // A free period of zero or less hides the free-time row. The charge row below is shown
            // whenever a waiting plan exists.
            if(plan.getLoadFreePeriod() > 0.0f)
            {
                mLinearLayout.addView(addSeperator());
                l = addHorizontalLayout();
                slab = addSlabText();
                l.addView(slab);
                if(!isRidetime){
                    slab.setText("Free Waiting(mins): ");
                }else {
                    slab.setText("Free Ride Time(mins): ");
                }
                slabVal = addSlabVal();
                l.addView(slabVal);
                slabVal.setText((int)plan.getLoadFreePeriod() + " mins");
                mLinearLayout.addView(l);
            }
            mLinearLayout.addView(addSeperator());
            slab = addSlabText();
            l = addHorizontalLayout();
            l.addView(slab);
            slabVal = addSlabVal();
            l.addView(slabVal);
            if(!isRidetime){
                slab.setText("Waiting Charge: ");
            }else{
                slab.setText("Ride Time Charge: ");
            }
            // Cost and unit are truncated to int and passed in that order to the costpermin
            // format.
            slabVal.setText(mContext.getString(R.string.costpermin, (int)plan.getLoadUnitCost(), (int)plan.getLoadUnit()));
            mLinearLayout.addView(l);
        }
        if(plan.hasOvertimePlan())
        {
            List<OvertimeSlab> tsl = plan.getOvertimeSlabs();
            if(tsl.size() >0)
            {
                for (int i = 0; i < tsl.size(); i++)
                {
                    OvertimeSlab t = tsl.get(i);
                    // Each surcharge row gets a separator before it and, unless it is last,
                    // another after it, so neighbouring rows are divided by two separators.
                    mLinearLayout.addView(addSeperator());
                    l = addHorizontalLayout();
                    slab = addSlabText();
                    l.addView(slab);
                    mLinearLayout.addView(l);
                    if(i < tsl.size()-1)
                        mLinearLayout.addView(addSeperator());
                    // Only the hour of the current time is replaced and then formatted as "h a" in
                    // the default locale, so a start of 22 gives "10 PM" and 0 gives "12 AM".
                    Calendar c = Calendar.getInstance();
                    c.set(Calendar.HOUR_OF_DAY, (int)t.getOTStart());
                    SimpleDateFormat format = new SimpleDateFormat("h a");
                    slab.setText("Night Surcharge from " + format.format(c.getTime()) );
                    slabVal = addSlabVal();
                    slabVal.setText(mContext.getString(R.string.costpermin, (int)t.getOTUnitCost(), (int)t.getOTUnit()));
                    l.addView(slabVal);
                }
            }
        }

        TextView timeSlab;
        TimeSlab ts;
        List<TimeSlab> ttsl = plan.getTimeSlabs();
        if(ttsl.size() > 0)
        {
            for(int i =0; i< ttsl.size(); i++)
            {
                ts = ttsl.get(i);
                timeSlab = addSlabDesc(false);
                mLinearLayout.addView(timeSlab);
                // All three branches build the same text; only middle time slabs add a separator
                // after them.
                if(i==0)
                {
                    timeSlab.setText("Fare from " +(int) ts.getTimeFrom() + " to " +(int) ts.getTimeTo() + " hours ₹" + (int)ts.getSlabRate() + " within " + (int)ts.getDistCap() + " kms and ₹" + (int)ts.getRatePerKMAfterCap() + "/km after that") ;
                }
                else if(i==ttsl.size()-1)
                {
                    timeSlab.setText("Fare from " +(int) ts.getTimeFrom() + " to " +(int) ts.getTimeTo() + " hours ₹" + (int)ts.getSlabRate() + " within " + (int)ts.getDistCap() + " kms and ₹" + (int)ts.getRatePerKMAfterCap() + "/km after that") ;
                }
                else
                {
                    timeSlab.setText("Fare from " +(int) ts.getTimeFrom() + " to " +(int) ts.getTimeTo() + " hours ₹" + (int)ts.getSlabRate() + " within " + (int)ts.getDistCap() + " kms and ₹" + (int)ts.getRatePerKMAfterCap() + "/km after that") ;
                    mLinearLayout.addView(addSeperator());
                }
            }

            // This catch-all row appears only when there are time slabs and the max unit cost is
            // positive. It starts from the last slab's end time.
            if(plan.getTimeslabMaxUnitcost() > 0.0)
            {
                mLinearLayout.addView(addSeperator());
                l = addHorizontalLayout();
                slab = addSlabText();
                l.addView(slab);
                mLinearLayout.addView(l);
                slab.setText("Fare after " +(int)ttsl.get(ttsl.size()-1).getTimeTo() + " hours ");
                slabVal = addSlabVal();
                l.addView(slabVal);
                // Unit time is multiplied by 60 before truncation, so 0.5 gives 30 and 0.25 gives
                // 15.
                slabVal.setText(mContext.getString(R.string.costpermin, (int)plan.getTimeslabMaxUnitcost(), (int)(plan.getTimeslabMaxUnittime()*60)));
            }
        }
        // Notes are shown whenever non-null, even when empty, with a "* " prefix in the smaller
        // note font.
        if(null != plan.getRatePlanDisplayNotes())
        {
            mLinearLayout.addView(addSeperator());
            slab = addSlabDesc(true);
            mLinearLayout.addView(slab);
            slab.setText("* " + plan.getRatePlanDisplayNotes());
        }
    }

    /**
     * The title gets 8-unit margins on all sides, then its start and end are overridden to 15
     * units. Its vertical padding is 10 raw pixels.
     */
    private TextView addHeader()
    {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins((int)mDensity*8, (int)mDensity*8, (int)mDensity*8, (int)mDensity*8);
        params.setMarginStart((int) mDensity * mMarginStart);
        params.setMarginEnd((int) mDensity * mMarginEnd);
        TextView header = new TextView(mContext);
        header.setLayoutParams(params);
        header.setPadding(0, 10, 0, 10);
        header.setTextSize(TypedValue.COMPLEX_UNIT_SP, mTextSizeSp);
        header.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        header.setTextColor(Color.WHITE);
        header.setTypeface(null, Typeface.BOLD);
        header.setBackground(mContext.getApplicationContext().getResources().getDrawable(R.color.colorPrimary));
        return header;
    }

    /**
     * Full-width text for time-slab lines and notes, with doubled side margins; notes drop from 15
     * sp to 13 sp.
     */
    private TextView addSlabDesc(boolean isNote)
    {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMarginStart((int) mDensity * mMarginStart*2);
        params.setMarginEnd((int) mDensity * mMarginEnd*2);
        TextView timeslab = new TextView(mContext);
        timeslab.setLayoutParams(params);
        timeslab.setPadding(0, mMarginStart, 0, mMarginStart);
        timeslab.setTextSize(TypedValue.COMPLEX_UNIT_SP, mTextSizeSp);
        if(isNote) timeslab.setTextSize(TypedValue.COMPLEX_UNIT_SP, mTextSizeSp-2);
        return timeslab;
    }
    /**
     * Label cell: zero width with weight 2, so it takes two thirds of a row whose weight sum is 3.
     */
    private TextView addSlabText()
    {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 2.0f);
        params.setMarginStart((int) mDensity * mMarginStart);
        params.setMarginEnd((int) mDensity * mMarginEnd);
        TextView slab = new TextView(mContext);
        slab.setLayoutParams(params);
        slab.setPadding(0, mMarginStart, 0, mMarginStart);
        slab.setTextSize(TypedValue.COMPLEX_UNIT_SP, mTextSizeSp);
        return slab;
    }
    /**
     * Value cell: weight 1 takes the remaining third. It is aligned to the end, bold, and 1 sp
     * larger than the label.
     */
    private TextView addSlabVal()
    {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT,1.0f);
        params.setMarginStart((int) mDensity * mMarginStart);
        params.setMarginEnd((int) mDensity * mMarginEnd);
        TextView slabval = new TextView(mContext);
        slabval.setLayoutParams(params);
        slabval.setPadding(0, mMarginStart, 0, mMarginStart);
        slabval.setTextSize(TypedValue.COMPLEX_UNIT_SP, mTextSizeSp+1);
        slabval.setGravity(Gravity.END | Gravity.CENTER_VERTICAL); slabval.setTypeface(null, Typeface.BOLD);
        return slabval;
    }
    /**
     * The weight sum of 3 matches the label and value weights (2 + 1). This row's side margins add
     * to those of its own children.
     */
    private LinearLayout addHorizontalLayout()
    {
        LinearLayout l = new LinearLayout(mContext);
        l.setWeightSum(3f);
        l.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMarginStart((int) mDensity * mMarginStart);
        params.setMarginEnd((int) mDensity * mMarginEnd);
        l.setLayoutParams(params);
        return l;
    }
    /**
     * Divider is 5 raw pixels tall and full width inside the side margins, coloured from the list
     * background colour.
     */
    private View addSeperator()
    {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 5);

        params.setMarginStart((int) mDensity * mMarginStart);
        params.setMarginEnd((int) mDensity * mMarginEnd);

        View divider = new View(mContext);
        divider.setBackground(mContext.getApplicationContext().getResources().getDrawable(R.color.colorListBackGnd));
        divider.setLayoutParams(params);
        divider.setPadding(0, mMarginStart, 0, mMarginStart);
        return divider;
    }
}
