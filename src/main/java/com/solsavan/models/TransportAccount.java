/*
 * Wraps one transport account JSON object and exposes its amounts, counts, dates and trip entries
 * through ITransportAccountItem. The constructor first sets the amounts to zero and the address,
 * status and plan type to empty, then parseJSON copies over each key that is present; the raw
 * object is kept, and the JSON getters return it or its text. Whether the record is a monthly
 * summary is decided during parsing by which keys appear, and that flag switches how balance and
 * projectedEarnings combine the amounts. Trips nested under the driver object become TripItem
 * objects, and each one sums its own cost parts. A JSON or date error stops parsing at that key,
 * so every later field keeps its default.
 */
package com.solsavan.models;

import android.util.Log;

import com.solsavan.models.iface.ITransportAccountItem;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most getters return parsed values unchanged; getTotalAmount, distance, boxesPayable,
 * getCommission, distanceAmt, balance and projectedEarnings derive their results from several
 * fields.
 */
public class TransportAccount implements ITransportAccountItem
{
	/**
	 * Log tag, also used by the nested TripItem parser.
	 */
	private static final String TAG = "TransportAccountItem";

	public enum TransportAccountStatus
	{
		PENDING,
		COMPLETED
	};
	
	public static final String COMPLETED_TRANS_ACCOUNT = "COMPLETED";
	public static final String PENDING_TRANS_ACCOUNT = "PENDING";	
	public static final String KEY_REQUEST_ITEM = "KEY_REQUESTITEM";
	public static final String KEY_TRIPSJSON = "KEY_TRIPSJSON";
	public static final String KEY_ACCTSJSON = "KEY_ACCTSJSON";	

	/**
	 * Keys below are looked up at the top level of the account object unless noted; DRIVER,
	 * RATEPLAN and VEHICLE name nested objects, and RATEPLAN_TYPE is read inside rateplan.driver.
	 */
	public static final String ID = "_id";
	public static final String STATUS = "status";
	
	public static final String PICKUP_ADDR_STR = "pickupaddr";
	public static final String DROP_ADDR_STR = "dropaddr";
	
	public static final String DRIVER = "driver";
	public static final String RATEPLAN = "rateplan";
	public static final String VEHICLE = "vehicle";

	public static final String RATEPLAN_TYPE = "plantype";
	private String mRateplanType;	
	
	/**
	 * The trip date comes from the first key present among date, tripdate and first; only first
	 * also marks the record as monthly.
	 */
	public static final String DATE = "date";

	public static final String FIRST_DATE = "first";
	public static final String START_DATE = "startdate";
	private Date mFromDate;	
	
	public static final String END_DATE = "enddate";
	private Date mToDate;
	
	public static final String DISTANCE = "distance";
	/**
	 * origindistance is stored apart from distance and added to it only in distance().
	 */
	public static final String EXTRA_DISTANCE = "origindistance";
	
	/**
	 * Presence of daysworked, leaves or workdays marks a monthly summary even when the value is
	 * empty or the text null.
	 */
	public static final String NUM_DAYS = "daysworked";
	private float mNumdays;

	public static final String BILLNO = "billno";
	private String mBillno;

	public static final String VEHICLE_ATTACHTYPE = "attachmenttype";
	private String mAttachmentType;

	public static final String PAID_RECEIVED = "paidorreceived";
	private double mPaidReceived;

	/**
	 * billpayment_made is parsed after paidorreceived and writes the same field, so when both keys
	 * exist its value is the one kept.
	 */
	public static final String BILL_PAYMENTMADE = "billpayment_made";
	private double mBillPaid;

	private double mTripDistAmt;
	public static final String TRIP_DISTANCE_AMT = "tripdistamount";
	private float mExtraDistance;

	/**
	 * Raw total before incentives; getTotalAmount adds incentives, while getCommission and balance
	 * use this raw value.
	 */
	public static final String TOTAL_AMOUNT = "totalamount";
	private double mTotalAmount;

	public static final String REMARKS = "remarks";
	private String mRemarks;

	private double mTripEarnings;
	public static final String TRIP_EARNINGS = "tripearnings";

	public static final String OVERTIME_CHARGE = "overtimecharge";
	private double mOvertimeCharge;

	public static final String OVERTIME_HOURS = "overtimehours";
	private float mOvertimeHours;

	public static final String TOLL_CHARGE = "tollcharge";
	private double mTollCharge;

	public static final String VIOLATION_CHARGE = "violationcharge";
	private double mViolationCharge;

	public static final String PARKING_CHARGE = "parkingcharge";
	private double mParkingCharge;

	public static final String LABOR_CHARGE = "laborcharge";
	private double mLaborCharge;

	public static final String MISC_CHARGE = "misccharge";
	private double mMiscCharge;

	public static final String ATTACHMENT = "attachment";
	private double mAttachment;

	public static final String TRIP_BONUS = "tripbonus";
	private double mTripBonus;
	
	public static final String INCENTIVES = "incentive";
	private double mIncentives;
	
	public static final String DEDUCTIONS = "deduction";
	private double mDeductions;	

	public static final String ADJUSTMENTS = "adjustment";
	private double mAdjustments;
	
	public static final String OVERPAYMENT = "overpayment";
	private double mOverpayment;

	public static final String TRIPS = "trips";
	/**
	 * Created in the constructor before parsing so trip entries can be appended; stays empty when
	 * driver.trips is absent.
	 */
	private List<TripItem> mTripsLst;

	public static final String ROUTE = "route";
	private JSONArray mRouteArrJSON;
	
	public static final String PENALTY = "penalty";
	private double mPenalty;

	public String id;
	public String content;

	public static final String TRIP_DATE = "tripdate";
	public static final String NUM_ITEMS_DELIVERED = "numitemsdelivered";
	public static final String NUM_ITEMS_ATTEMPTED = "numitemsattempt";
	public static final String NUM_ITEMS_REJECTED = "numitemsrej";
	public static final String WORK_DAYS = "workdays";
	public static final String LEAVES = "leaves";
	/**
	 * loginhrs holds a count of minutes, split into hours and minutes during parsing.
	 */
	public static final String LOGIN_HOURS = "loginhrs";
	public static final String ATTACHMENT_DAY = "attachmentday";
	
	
	private String mStatus;
	private String mPickupAddr;
	private String mDropAddr;
	
	private float mItemsDelivered;
	private float mItemsAttempted;
	private float mItemsRejected;
	private float mWorkdays;
	private float mLeaves;
	private int	mLoginHrs,mLoginMins;
	private double mAttachmentDay;
	
	private float mDistance;
	/**
	 * True once first (when its date parses), daysworked, leaves or workdays is read; selects the
	 * monthly formulas in balance and projectedEarnings.
	 */
	private boolean mIsMonthly;
		
	private Date mTripDate;
	private JSONObject mTranAccountJSON;
	/**
	 * Raw driver.trips array, kept so getTripDataJSONStr can return it as text.
	 */
	private JSONArray mTripsArrJSON;	
	
	
	/**
	 * Defaults must be set before parseJSON runs, because parsing only overwrites fields whose
	 * keys are present and may stop early on an error. A null argument leaves every default in
	 * place.
	 */
	public TransportAccount(JSONObject transportAccountJSON)
	{
		mPickupAddr = "";
		mDropAddr = "";		
		mStatus = "";
		mRateplanType = "";			
		
		mTranAccountJSON = transportAccountJSON;
		
		// Unlike the text fields above, which start empty, the bill number stays null when billno
		// is absent.
		mBillno = null;
		
		mAttachment = 0;
		mAttachmentDay = 0;
		
		mTripBonus = 0;
		
		mNumdays = 0;
		mWorkdays = 0;
		mLeaves = 0;
		mLoginHrs = mLoginMins = 0;
		
		mIncentives = 0;		
		mDeductions = 0;
		mAdjustments = 0;
		mOverpayment = 0;
		
		mPenalty = 0;
		mLaborCharge = 0;
		mOvertimeCharge = 0;
		
		mMiscCharge = 0;
		mTripDistAmt = 0;
		
		mPaidReceived = 0;
		mBillPaid = 0;
		
		mTollCharge = 0;
		mParkingCharge = 0;
		mViolationCharge = 0;
		
		mTripEarnings = 0;		
		
		mItemsDelivered = mItemsAttempted = mItemsRejected = 0;
		
		mIsMonthly = false;	
		
		mTripsLst = new ArrayList<TripItem>();
		
		parseJSON();
	}
    
	
	public String transportAccountJSONStr()
	{		
		return mTranAccountJSON.toString();
	}
	
	public JSONObject transportAccountJSON()
	{		
		return mTranAccountJSON;
	}
	
	@Override
	public String status()
	{
		
		return mStatus;
	}
	
	@Override
	public double getTotalAmount()
	{
		// Adds incentives on top of totalamount: a total of 1000 with a 150 incentive returns
		// 1150.
		return mTotalAmount + mIncentives;
	}
	
	public String id()
	{
		return id;		
	}
	
	public String pickupAddress()
	{
		return mPickupAddr;
	}
	
	public String dropAddress()
	{
		return mDropAddr;
	}

	
	@Override
	public String getJSONStr() {
		return transportAccountJSONStr();
	}


	@Override
	public String getTripDataJSONStr() 
	{
		// Returns null, not the text of an empty array, when no driver.trips array was parsed.
		return (mTripsArrJSON != null) ? mTripsArrJSON.toString() : null;
	}


	@Override
	public String getBillNo() 
	{
		return mBillno;
	}

	@Override
	public Date tripDate() {
		return mTripDate;
	}

	@Override
	public Date fromDate() {
		return mFromDate;
	}

	@Override
	public Date toDate() {
		return mToDate;
	}
	
	@Override
	public float distance() {
		// Sum of distance and origindistance; each is zero when absent, empty or the text null.
		return mDistance + mExtraDistance;
	}

	
	@Override
	public float numDays() {
		return mNumdays;
	}
	
	@Override
	public float boxesPayable() {
		// Counts delivered plus rejected items; attempted items are parsed but not part of this
		// sum.
		return mItemsDelivered + mItemsRejected;
	}

	
	@Override
	public double getTripEarnings() {
		return mTripEarnings;
	}

	@Override
	public double getCommission() {
		// Driver trip earnings minus the raw total (without incentives), rounded to a whole
		// number: 1200.4 earnings against a 1000 total gives 200.
		return Math.round(mTripEarnings - mTotalAmount);
	}
	
	@Override
	public double paidOrReceived() {
		return mPaidReceived;
	}


	@Override
	public double overtimeCharge() {
		return mOvertimeCharge;
	}

	@Override
	public float overtimeHours() {
		return mOvertimeHours;
	}
	
	@Override
	public double distanceAmt() {
		// Math.round gives a long that is widened back to double, so the amount is rounded to the
		// nearest whole number.
		return Math.round(mTripDistAmt);
	}
	
	@Override
	public double tollCharge() {
		return mTollCharge;
	}


	@Override
	public double trafficFine() {
		return mViolationCharge;
	}


	@Override
	public double parkingCharge() {
		return mParkingCharge;
	}

	@Override
	public double attachmentPaymt() {
		return mAttachment;
	}

	@Override
	public double tripbonusPaymt() {
		return mTripBonus;
	}

	@Override
	public double projectedEarnings()
	{
		// Records that are not monthly summaries project zero.
		double projectedAmt = 0;
		
		if(isMonthlySummary())
		{
			// Day count used when either the start or the end date is missing.
			int numDaysInMonth = 26;
			
			if((mFromDate != null) && (mToDate != null))
			{
				// Both dates become whole days since the epoch before subtracting, with integer
				// division dropping the time of day; start day 100 and end day 130 give a span of
				// 30.
				int startDateDayInt = (int)(mFromDate.getTime() / (24*60*60*1000));
				int endDateDayInt = (int)(mToDate.getTime() / (24*60*60*1000));			
				
				numDaysInMonth = endDateDayInt - startDateDayInt;			
			}
			
			// Projected Earnings = Projected Attachment payment + Other Earnings
			
			float workdays = (mWorkdays > 0) ? mWorkdays : numDaysInMonth;			
			// Parsed workdays override the date span only when positive. Example: attachment day
			// 1000, no workdays, span 30, 2 leaves, incentive 500 and no other amounts gives
			// 1000*30 + 500 - 2*1000 = 28500; leaves cost the daily attachment rate each.
			projectedAmt = mAttachmentDay * workdays + mIncentives + mTollCharge + mTripDistAmt + mOvertimeCharge + mLaborCharge + mTripBonus 
							+ mViolationCharge + mParkingCharge - mDeductions - (mLeaves * mAttachmentDay);
			
			projectedAmt = Math.round(projectedAmt);
		}
		
		return projectedAmt;
	}
	
	@Override
	public double laborCharge() {
		return mLaborCharge;
	}

	@Override
	public double balance() 
	{
		double demurrage = 0.0;
		
		// The formula depends on the monthly flag fixed in parseJSON by the keys present.
		if(isMonthlySummary())
		{
			// Taking the absolute value makes a negative total count like a positive one. Example:
			// total -5000, deduction 200, incentive 300, paid 4000, overpayment 0, adjustment 100
			// gives 5000 - 200 + 300 - 4000 + 100 = 1200.
			demurrage = (Math.abs(mTotalAmount) - mDeductions + mIncentives - mPaidReceived - mOverpayment + mAdjustments);
		}
		else
		{
			// Per-trip records subtract the driver penalty instead of deductions, and ignore
			// overpayment and adjustments: total 1000, penalty 50, incentive 0, paid 800 gives
			// 150.
			demurrage = (mTotalAmount - mPenalty + mIncentives - mPaidReceived);			
		}
		
		return demurrage;		
	}


	@Override
	public double penaltyCharge() {
		return mPenalty;
	}


	@Override
	public double miscCharge() {
		return mMiscCharge;
	}

	@Override
	public double getAdjustments() 
	{		
		return mAdjustments;
	}
	
	@Override
	public double getOverpayment() 
	{		
		return mOverpayment;
	}
	
	@Override
	public double incentive() 
	{		
		return mIncentives;
	}
	
	@Override
	public double deduction() 
	{		
		return mDeductions;
	}

	@Override
	public String remarks() {
		return mRemarks;
	}


	@Override
	public String getPlanType() 
	{
		return mRateplanType;
	}	
	
	@Override
	public String getAttachmentType() 
	{
		return mAttachmentType;
	}
	
	@Override
	public int loginhours() {
		
		return mLoginHrs;
	}
	
	@Override
	public int loginmins() {
		
		return mLoginMins;
	}
	
	@Override
	public boolean isMonthlySummary() {
				
		return mIsMonthly;
	}	
	
	
	@Override
	public List<TripItem> trips() {
		return mTripsLst;
	}

	// TransportAccount parsing functions
	private void parseJSON()
	{	
		// A null object keeps every default set in the constructor.
		if(mTranAccountJSON == null)
        {
        	return;
        }
				
		 // One try covers every key, so the first JSONException or ParseException skips all later
		 // keys and leaves them at their defaults.
		 try 
		 {						
			// get throws when _id is missing, so a record without _id has no fields parsed at all.
			// An _id that is itself an object leaves id null.
			if(!(mTranAccountJSON.get(ID) instanceof JSONObject))
			{		          	
				id = mTranAccountJSON.getString(ID);
			}
			
			if(mTranAccountJSON.has(PICKUP_ADDR_STR))
				mPickupAddr = mTranAccountJSON.getString(PICKUP_ADDR_STR);
			
			if(mTranAccountJSON.has(DROP_ADDR_STR))
				mDropAddr = mTranAccountJSON.getString(DROP_ADDR_STR);
			
			
			if(mTranAccountJSON.has(STATUS))
				mStatus = mTranAccountJSON.getString(STATUS);
						
			// Timestamps are read as UTC with milliseconds and a literal Z suffix; text in another
			// shape raises ParseException.
			SimpleDateFormat date_formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"); // Load date time
			date_formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
			
			// Reused to hold each numeric key that is read as text before conversion.
			String str = null;			
			
			if(mTranAccountJSON.has(DISTANCE))
			{
				str = mTranAccountJSON.getString(DISTANCE);
				
				
				// Empty text or the text null leaves the field at zero; any other text is
				// converted with Float.parseFloat.
				if((str != null) && !str.isEmpty() && !str.equals("null"))
				{
					mDistance = Float.parseFloat(str);
				}				
			}		
			
			
			if(mTranAccountJSON.has(EXTRA_DISTANCE))
			{
				str = mTranAccountJSON.getString(EXTRA_DISTANCE);
				
				
				if((str != null) && !str.isEmpty() && !str.equals("null"))
				{
					mExtraDistance = Float.parseFloat(str);
				}				
			}
			
			
			
			if(mTranAccountJSON.has(PAID_RECEIVED))
			{			
				// optDouble returns 0 for a value that is not numeric, so the amount keys read
				// this way cannot end parsing with a JSONException.
				mPaidReceived = mTranAccountJSON.optDouble(PAID_RECEIVED, 0);
			}
			
			if(mTranAccountJSON.has(BILL_PAYMENTMADE))
			{			
				mPaidReceived = mTranAccountJSON.optDouble(BILL_PAYMENTMADE, 0);
			}

			if(mTranAccountJSON.has(TOTAL_AMOUNT))
			{
				mTotalAmount = mTranAccountJSON.optDouble(TOTAL_AMOUNT, 0);
			}
			
			
			
			if(mTranAccountJSON.has(REMARKS))
				mRemarks = mTranAccountJSON.getString(REMARKS);

			
			
			if(mTranAccountJSON.has(TRIP_DISTANCE_AMT))
			{			
				mTripDistAmt = mTranAccountJSON.optDouble(TRIP_DISTANCE_AMT, 0);
			}
			
			if(mTranAccountJSON.has(OVERTIME_CHARGE))
			{			
				mOvertimeCharge = mTranAccountJSON.optDouble(OVERTIME_CHARGE, 0);
			}
			
			if(mTranAccountJSON.has(OVERTIME_HOURS))
			{
				str = mTranAccountJSON.getString(OVERTIME_HOURS);
				
				
				if((str != null) && !str.isEmpty() && !str.equals("null"))
				{
					mOvertimeHours = Float.parseFloat(str);
				}				
			}
			
			
			if(mTranAccountJSON.has(TOLL_CHARGE))
			{			
				mTollCharge = mTranAccountJSON.optDouble(TOLL_CHARGE, 0);
			}
			
			
			if(mTranAccountJSON.has(LABOR_CHARGE))
			{			
				mLaborCharge = mTranAccountJSON.optDouble(LABOR_CHARGE, 0);
			}
			
			if(mTranAccountJSON.has(VIOLATION_CHARGE))
			{			
				mViolationCharge = mTranAccountJSON.optDouble(VIOLATION_CHARGE, 0);
			}
			
			
			if(mTranAccountJSON.has(PARKING_CHARGE))
			{			
				mParkingCharge = mTranAccountJSON.optDouble(PARKING_CHARGE, 0);
			}
			

			if(mTranAccountJSON.has(MISC_CHARGE))
			{			
				mMiscCharge = mTranAccountJSON.optDouble(MISC_CHARGE, 0);
			}
			
			if(mTranAccountJSON.has(INCENTIVES))
			{			
				mIncentives = mTranAccountJSON.optDouble(INCENTIVES, 0);
			}
			
			if(mTranAccountJSON.has(DEDUCTIONS))
			{			
				mDeductions = mTranAccountJSON.optDouble(DEDUCTIONS, 0);
			}
			
			if(mTranAccountJSON.has(ADJUSTMENTS))
			{			
				mAdjustments = mTranAccountJSON.optDouble(ADJUSTMENTS, 0);
			}
			
			if(mTranAccountJSON.has(OVERPAYMENT))
			{			
				mOverpayment = mTranAccountJSON.optDouble(OVERPAYMENT, 0);
			}
			
			
			// Penalty, trip earnings, route and trips live inside the nested driver object;
			// getJSONObject throws if driver is not an object, which skips every later key.
			if(mTranAccountJSON.has(DRIVER))
			{			
				JSONObject tripInfoObj = mTranAccountJSON.getJSONObject(DRIVER);
				
				if((tripInfoObj != null) && tripInfoObj.has(PENALTY))
				{			
					// getDouble, unlike the optDouble reads above, throws on a value that is not
					// numeric and ends parsing there.
					mPenalty = tripInfoObj.getDouble(PENALTY);
				}
				
				if((tripInfoObj != null) && tripInfoObj.has(TRIP_EARNINGS))
				{			
					mTripEarnings = tripInfoObj.getDouble(TRIP_EARNINGS);
				}				
				
				if((tripInfoObj != null) && tripInfoObj.has(ROUTE))
				{			
					mRouteArrJSON = tripInfoObj.getJSONArray(ROUTE);
				}				
				
				if((tripInfoObj != null) && tripInfoObj.has(TRIPS))
				{			
					mTripsArrJSON = tripInfoObj.getJSONArray(TRIPS);
					
					// Trips keep the array order. An element that is not an object throws, leaving
					// only the trips before it in the list.
					for(int i=0;((mTripsArrJSON != null) && (i < mTripsArrJSON.length()));i++)
					{
						JSONObject item = mTripsArrJSON.getJSONObject(i);
						
						TripItem tripItem = new TripItem(item);						
						
						mTripsLst.add(tripItem);
					}
					
				}				
			}
			
			// Plan type is read from rateplan.driver.plantype; it stays empty when either nested
			// level is missing.
			if(mTranAccountJSON.has(RATEPLAN))
			{			
				JSONObject rateplanJSON = mTranAccountJSON.getJSONObject(RATEPLAN);				
				
				if(rateplanJSON.has(DRIVER))
				{								
					JSONObject driverRateplanJSON = rateplanJSON.getJSONObject(DRIVER);
					
					if((driverRateplanJSON != null) && driverRateplanJSON.has(RATEPLAN_TYPE))
					{							
						mRateplanType = driverRateplanJSON.getString(RATEPLAN_TYPE);
					}										
				}
			}			
		
			
			if(mTranAccountJSON.has(DATE))
			{
				// A date that fails to parse raises ParseException, which is logged. Every field
				// parsed after this point then keeps its default.
				mTripDate = date_formatter.parse(mTranAccountJSON.getString(DATE));
			}
			else if(mTranAccountJSON.has(TRIP_DATE))
			{				
				mTripDate = date_formatter.parse(mTranAccountJSON.getString(TRIP_DATE));
			}
			else if(mTranAccountJSON.has(FIRST_DATE))
			{				
				mTripDate = date_formatter.parse(mTranAccountJSON.getString(FIRST_DATE));
				
				// Set only after the date parses, so an unreadable first leaves the record
				// non-monthly unless a later key marks it.
				mIsMonthly = true;
			}			
			
			// startdate and enddate give the day span in projectedEarnings; both are read
			// whichever trip date key was used.
			if(mTranAccountJSON.has(START_DATE))
			{				
				mFromDate = date_formatter.parse(mTranAccountJSON.getString(START_DATE));
			}			
			
			if(mTranAccountJSON.has(END_DATE))
			{				
				mToDate = date_formatter.parse(mTranAccountJSON.getString(END_DATE));
			}		
	
			
			if(mTranAccountJSON.has(ATTACHMENT))
			{			
				mAttachment = mTranAccountJSON.optDouble(ATTACHMENT, 0);
			}
			
			if(mTranAccountJSON.has(TRIP_BONUS))
			{			
				mTripBonus = mTranAccountJSON.optDouble(TRIP_BONUS, 0);
			}
			
			if(mTranAccountJSON.has(NUM_DAYS))
			{
				str = mTranAccountJSON.getString(NUM_DAYS);			
				
				if((str != null) && !str.isEmpty() && !str.equals("null"))
				{
					mNumdays = Float.parseFloat(str);
				}
				
				// Set even when daysworked is empty or the text null.
				mIsMonthly = true;
			}					
			
			
			if(mTranAccountJSON.has(NUM_ITEMS_DELIVERED))
			{
				str = mTranAccountJSON.getString(NUM_ITEMS_DELIVERED);			
				
				if((str != null) && !str.isEmpty() && !str.equals("null"))
				{
					mItemsDelivered = Float.parseFloat(str);
				}
			}

			
			if(mTranAccountJSON.has(NUM_ITEMS_REJECTED))
			{
				str = mTranAccountJSON.getString(NUM_ITEMS_REJECTED);			
				
				if((str != null) && !str.isEmpty() && !str.equals("null"))
				{
					mItemsRejected = Float.parseFloat(str);
				}
			}
			
			if(mTranAccountJSON.has(NUM_ITEMS_ATTEMPTED))
			{
				str = mTranAccountJSON.getString(NUM_ITEMS_ATTEMPTED);			
				
				if((str != null) && !str.isEmpty() && !str.equals("null"))
				{
					mItemsAttempted = Float.parseFloat(str);
				}
			}
			
			
			if(mTranAccountJSON.has(LOGIN_HOURS))
			{
				str = mTranAccountJSON.getString(LOGIN_HOURS);			
				
				if((str != null) && !str.isEmpty() && !str.equals("null"))
				{
					// Fractions are dropped before splitting: 135.7 becomes 135 minutes, which is
					// 2 hours and 15 minutes.
					int loginMins = (int)Float.parseFloat(str);					
					
					mLoginHrs = loginMins/(60);
					mLoginMins = loginMins%(60);
				}
			}
			
			if(mTranAccountJSON.has(ATTACHMENT_DAY))
			{			
				mAttachmentDay = mTranAccountJSON.optDouble(ATTACHMENT_DAY, 0);
			}
			
			
			if(mTranAccountJSON.has(LEAVES))
			{
				str = mTranAccountJSON.getString(LEAVES);			
				
				if((str != null) && !str.isEmpty() && !str.equals("null"))
				{
					mLeaves = Float.parseFloat(str);					
				}
				
				// Like daysworked, leaves marks a monthly record whatever its value.
				mIsMonthly = true;				
			}
			
			if(mTranAccountJSON.has(WORK_DAYS))
			{
				 str = mTranAccountJSON.getString(WORK_DAYS);
				 
				 // Set before the value check, so an empty workdays still marks the record monthly
				 // and keeps mWorkdays at 0, which projectedEarnings replaces with the date span.
				 mIsMonthly = true;
				 
				 if((str != null) && !str.isEmpty() && !str.equals("null"))
				 {
					 mWorkdays = Float.parseFloat(str);
				 } 
			}
				
			

			if(mTranAccountJSON.has(BILLNO))
			{
				mBillno = mTranAccountJSON.getString(BILLNO);				
			}
			
			if(mTranAccountJSON.has(VEHICLE))
			{
				JSONObject vheicleInfoObj = mTranAccountJSON.getJSONObject(VEHICLE);
				
				if((vheicleInfoObj != null) && vheicleInfoObj.has(VEHICLE_ATTACHTYPE))
				{          	
					// mAttachmentType stays null when vehicle is absent or lacks attachmenttype.
					mAttachmentType = vheicleInfoObj.optString(VEHICLE_ATTACHTYPE, null);					
				}
			}
			
			
		} 
		
		catch (JSONException e) 
		{
			// Errors are only logged; the object stays usable with the fields parsed before the
			// failure.
			Log.e(TAG, "Error::TransportAccount::JSONException::" + e.getMessage());
		} 
		
		catch (ParseException e) 
		{			
			Log.e(TAG, "Error::TransportAccount::ParseException::" + e.getMessage());
		}

       return;
	}
	
	/**
	 * One entry of driver.trips, with a cost part for each key; a missing or non-numeric value
	 * reads as zero.
	 */
	public static class TripItem
	{
		private static final String ID = "_id";
		private static final String CONV_CHARGE = "convcharge";
		private static final String RIDECOST = "ridecost";
		/**
		 * The key named WAITCOST reads loadcost into mLoadCost.
		 */
		private static final String WAITCOST = "loadcost";
		private static final String OTCOST = "otcost";		
		private static final String KMCOST = "kmcost";		
 		
		private static final String COMM = "comm";
		

		private String mId;
		private double mConvcharge;
		private double mRideCost, mLoadCost, mKmCost, mOTCost;		
		private double mCommission;
		
		public double getEarnings() 
		{
			// Commission is the only part subtracted: km 100, load 20, ride 50, conv 10, OT 0 and
			// commission 30 give 150.
			return mKmCost + mLoadCost + mRideCost + mConvcharge + mOTCost - mCommission;
		}
		
		public double getKmCost()
		{			
			return mKmCost;
		}
		
		public double getLoadCost()
		{			
			return mLoadCost;
		}
		
		public double getOTCost()
		{			
			return mOTCost;
		}
		
		public double getConvcharge()
		{			
			return mConvcharge;
		}
		
		public double getCommission()
		{			
			return mCommission;
		}
		
		public String getId()
		{
			return mId;
		}
		
		
		public TripItem(JSONObject itemJSON)
		{
			// mKmCost, mCommission and mId are not set here and keep the Java defaults of zero and
			// null until parse reads them.
			mConvcharge = mRideCost = mLoadCost = mOTCost = 0;
		
			parse(itemJSON);		
		}
		
		/**
		 * Each key is read only when present; a JSONException is logged under the outer class's
		 * tag and leaves later fields at zero.
		 */
		private void parse(JSONObject tripItemJSON)
		{			
			try 
			{
				if(tripItemJSON.has(ID))
				{	          	
					mId = tripItemJSON.getString(ID);
				}
								
				if(tripItemJSON.has(KMCOST))
				{	          	
					mKmCost = tripItemJSON.optDouble(KMCOST, 0);
				}
				
				if(tripItemJSON.has(WAITCOST))
				{	          	
					mLoadCost = tripItemJSON.optDouble(WAITCOST, 0);
				}
				
				if(tripItemJSON.has(RIDECOST))
				{	          	
					mRideCost = tripItemJSON.optDouble(RIDECOST, 0);
				}
				
				if(tripItemJSON.has(CONV_CHARGE))
				{	          	
					mConvcharge = tripItemJSON.optDouble(CONV_CHARGE, 0);
				}
				
				if(tripItemJSON.has(OTCOST))
				{	          	
					mOTCost = tripItemJSON.optDouble(OTCOST, 0);
				}
				
				if(tripItemJSON.has(COMM))
				{	          	
					mCommission = tripItemJSON.optDouble(COMM, 0);
				}
				
			} 
		
			catch (JSONException e) 
			{
				Log.e(TAG, "TripItem::Error" + e.getMessage());
			}
		}
	}
}
