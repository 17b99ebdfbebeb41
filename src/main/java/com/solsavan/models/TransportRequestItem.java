/*
 * Wraps one transport request held as an org.json object. The constructor keeps the JSON and
 * immediately runs parseJSON, which copies keys into typed fields: coordinates in [longitude,
 * latitude] order, UTC timestamps, costs, addresses and load/unload intervals. After that, the
 * ITransportItem getters read plain fields. The JSON stays the copy that is serialised: getJSONStr
 * returns it, and several setters write their value both to a field and back under the matching
 * key, while others change only the field. Static helpers work on raw JSON objects rather than
 * instances; they build new requests, address objects and rating bodies, or edit status,
 * load/unload intervals and drop progress in place, and those edits reach parsed fields only when
 * a new instance parses the JSON again. Every timestamp read from or written to the JSON uses one
 * UTC pattern with milliseconds.
 */
package com.solsavan.models;

import android.util.Log;

import com.solsavan.models.iface.ITransportItem;
import com.solsavan.teutilslib.TELogger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//Represents a Transport request and provides functionality to access the data logically.
public class TransportRequestItem implements ITransportItem {

    private static final String TAG = "TransportRequestItem";
    /**
     * The JSON passed to the constructor, held by reference. Write-through setters modify this
     * same object, so the caller's JSONObject sees those changes as well.
     */
    private JSONObject requestJSON = null;
    /**
     * Estimated distance read from estdistance by parsing its string form as a float; it stays 0
     * when the key is absent or holds the string "null".
     */
    private float mEstDist = 0;
    public static final String KEY_REQUEST_ITEM = "KEY_REQUESTITEM";

    /**
     * These are key strings shared by parseJSON and the static builders. Several constants name
     * the same literal: PICKUP_ADDR_CUST, ADDR_CUSTNAME and CUSTOMERNAME are all customername, and
     * ID and CUSTOMER_ID are both _id. Editing one literal can therefore change reading at more
     * than one level of the JSON.
     */
    public static final String TRANSPORT_TYPE = "transporttype";
    public static final String PICKUP_LOC = "pickuploc";
    public static final String PICKUP_LOCS = "pickuplocs";
    public static final String DROP_LOC = "droploc";
    public static final String PAYMENT_METHOD = "paymt";

    /**
     * These keys hold where the trip really started and ended, as opposed to the booked pickuploc
     * and droploc. actualpickuploc is read as one Point object, while actualdroploc is an array of
     * which only the last entry is used.
     */
    public static final String ACTUAL_PICKUP_LOC = "actualpickuploc";
    public static final String ACTUAL_DROP_LOC = "actualdroploc";

    /**
     * The pickup address arrives either as one object or string under pickupaddr, or as a list
     * under pickupaddrs. The list is used when it is present and non-empty.
     */
    public static final String PICKUP_ADDR_STR = "pickupaddr";
    public static final String PICKUP_ADDRLST_STR = "pickupaddrs";
    public static final String PICKUP_ADDR_CUST = "customername";
    public static final String DROP_ADDR_STR = "dropaddr";
    public static final String DROP_ADDR_DROPCUST = "dropcustomername";
    public static final String DROP_ADDR_DROPCONTACT = "dropcontact";
    /**
     * This status key sits inside each drop address object. It has the same literal as the
     * request-level STATUS key but is set per drop by updateTransportReqDropReached and
     * updateTransportReqDropCompleted.
     */
    public static final String DROP_ADDR_STATUS = "status";

    public static final String DROP_ADDR_STATUS_REACHED = "REACHED";
    public static final String DROP_ADDR_STATUS_COMPLETED = "COMPLETED";

    /**
     * Each key holds an array of [start, end] timestamp pairs. An entry holding only a start marks
     * an interval that is still running.
     */
    public static final String LOADUNLOAD = "loadunloadtimes";
    public static final String AUTO_LOADUNLOAD = "autoloadunloadtimes";

    public static final String ASSIGNEDTIME = "assignedtime";
    /**
     * Stays null unless assignedtime is present and is not the string "null".
     */
    private Date assignedTime = null;

    public static final String TRACKINGSTARTTIME = "trackingstarttime";
    public static final String TRACKINGENDTIME = "trackingendtime";

    /**
     * Booked pickup point. Both values stay 0 when pickuploc is missing or its coordinates array
     * does not hold exactly two numbers.
     */
    private double pickUpLatitude = 0;
    private double pickUpLongitude = 0;

    /**
     * Booked drop point. With several drops this ends up holding the last valid entry of droploc,
     * because each pass of the parse loop overwrites it.
     */
    private double dropLatitude = 0;
    private double dropLongitude = 0;

    /**
     * Filled from actualpickuploc; stays 0 when that key is absent.
     */
    private double actualPickUpLatitude = 0;
    private double actualPickUpLongitude = 0;

    /**
     * Filled from the last entry of actualdroploc. getOngoingLoadLocation reports this same point.
     */
    private double actualDropLatitude = 0;
    private double actualDropLongitude = 0;

    /**
     * Travelled distance. mindistance is read first and actualdistance overrides it when both keys
     * exist. setActualDistance can later replace it in memory only.
     */
    private float actualdistance = 0;

    public static final String MIN_DISTANCE = "mindistance";
    public static final String ACTUAL_DISTANCE = "actualdistance";
    public static final String GPS_DISTANCE = "gpsdist";
    public static final String EST_DIST = "estdistance";

    //The Address
    public static final String ADDR_AUTOCOMPADDR = "autocompaddr";
    public static final String ADDR_ACTUALADDR = "actualaddr";
    public static final String ADDR_CITY = "city";
    public static final String ADDR_LANDMARK = "landmark";
    public static final String ADDR_CONTACT = "contact";
    public static final String ADDR_CUSTNAME = "customername";

    public static final String GOODS_DESCRIPTION = "goodsdescription";
    /**
     * Read from goodsdescription. setGoodsDescription also writes it back to the JSON.
     */
    private String mGoodsDesc = null;


    /**
     * Read from the request-level city key; null when absent.
     */
    private String mCity = null;

    /**
     * Optional address parts that createAddrObject writes only when they are non-empty.
     */
    public static final String ADDR_LOCALITY = "sublocality";
    public static final String ADDR_STATE = "state";
    public static final String ADDR_POSTALCODE = "postal_code";

    //The id of the request
    public static final String ID = "_id";
    /**
     * Request id from the top-level _id; null when absent.
     */
    public String id;

    public String content;

    //The id of the customer
    public static final String CUSTOMER_ID = "_id";
    /**
     * Customer id, taken either from customer._id or from customer when that value is a plain
     * string.
     */
    private String customerId;

    /**
     * Printable multi-line text built from the address objects. It stays "" when the JSON carries
     * no address.
     */
    private String pickupAddr = "";
    private String dropAddr = "";
    /**
     * Raw status string from the JSON. status() maps IN_PROGRESS to RUNNING, and setStatus
     * replaces this field without touching the JSON.
     */
    private String mstatus = "";

    //The id of the tid
    public static final String TID = "tid";
    /**
     * Trip identifier from tid.
     */
    private String tripId;

    //The id of the driver
    public static final String DRIVER = "driver";
    /**
     * Driver identifier from driver; null when absent.
     */
    private String mDriverid = null;

    //Driver ETA
    public static final String DRIVERETA = "drivereta";
    /**
     * Sub-keys inside the drivereta object: minutes, metres and the start point written by
     * setETALoc.
     */
    public static final String DRIVERETA_TIME = "timeinmins";
    public static final String DRIVERETA_DIST = "distanceinmtrs";
    public static final String DRIVERETA_LOC = "startloc";
    /**
     * The nested drivereta object, or null when the request has none. setETALoc writes into it
     * only when it is non-null.
     */
    private JSONObject mDriverETAJSON = null;
    /**
     * ETA distance in whole kilometres, rounded from the metre value at parse time.
     */
    private float mETADist = 0;
    /**
     * ETA minutes copied from drivereta.timeinmins.
     */
    private long mETAmins = 0;

    private String driverName = "";

    //The driver rating
    public static final String DRV_RATING = "drvrating";
    /**
     * Rating parsed from the string form of drvrating.
     */
    private float mDrvRating = 0;

    //driver contact
    public static final String DRIVER_CONTACT = "drivercontact";
    /**
     * Driver contact, which may arrive as a string or a number and is always stored as a string.
     */
    private String driverContact = "";

    //driver name
    public static final String DRIVER_NAME = "drivername";

    //The id of the vehicle
    public static final String VEHICLE = "vehicle";
    /**
     * Vehicle id from vehicle; "" when absent.
     */
    private String vehicleId = "";

    public static final String COMM = "comm";
    /**
     * Commission held only in memory. It starts at 0 and changes only through setComm.
     */
    private double comm = 0;

    /**
     * Changed only through setDistance; parseJSON does not fill it.
     */
    private float distance = 0;

    /**
     * Item count read as an int from numitems and stored as a float.
     */
    private float numItems = 0;

    //The Schedule for the request
    private Date scheduleDate;

    //Common, for a created request
    public static final String SCHEDULE = "schedule";
    /**
     * Per-location boolean flags read from each entry of droploc and pickuplocs and copied onto
     * the matching Position.
     */
    public static final String START_PROX = "proxenforce";
    public static final String LOCS_ACCURATE = "accurate";
    public static final String STATUS = "status";
    public static final String CREATED = "created";
    public static final String UPDATED_AT = "updated";

    /**
     * Parsed from updated and created with the shared UTC pattern; null when absent.
     */
    private Date updatedAt;
    private Date mCreated;

    //Contact
    private String customerName = "";

    //Customer info
    public static final String CUSTOMERNAME = "customername";
    /**
     * The customer key may hold a plain id string or an object carrying _id. parseJSON and
     * createPODRequestItem both accept either form.
     */
    public static final String CUSTOMER_CONTACT = "customercontact";
    public static final String ALT_CUSTOMER_CONTACT = "altcustomercontact";
    public static final String CUSTOMER = "customer";

    /**
     * Primary customer contact. setCustomerContact also writes it back to the JSON.
     */
    private String customerContact = "";
    /**
     * Stays null when altcustomercontact is absent, unlike the other contact fields, which default
     * to "".
     */
    private String altcustomerContact;

    //The driver's info
    public static final String MODEL = "model";
    /**
     * Both loadareatype and vloadareatype feed mLoadAreaType. vloadareatype is read later, so it
     * wins when both are present.
     */
    public static final String LOADAREATYPE = "loadareatype";
    public static final String REG_NO = "regno";
    public static final String VLOADAREATYPE = "vloadareatype";

    private String mModel = null;
    private String mAttachmentType = null;
    private String mLoadAreaType = null;
    private String mDriverName = null;
    private String mRegNo = null;
    /**
     * Holds the name of a TransportType constant, as written by createTransportRequestItem and
     * mapped by getDisplayTripType.
     */
    private String mTripType = null;

    /**
     * Route strings copied as they are from the JSON; an empty optString result becomes "".
     */
    public static final String POLYLINE = "polyline";
    public static final String EST_POLYLINE = "estpoly";
    /**
     * Set to true by both request builders at the end of this file.
     */
    public static final String APP_BOOKING = "appbking";

    /**
     * invoiceid may hold an id string or a full invoice object. INVOICE_NO is read separately.
     */
    public static final String INVOICE_ID = "invoiceid";
    public static final String INVOICE_NO = "invoiceno";

    public static final String OTP = "otp";


    private String mPolyline = null;
    private String mEstPolyline = null;
    /**
     * Trip duration copied from tripdurn. getTripDurn falls back to it once tracking has both
     * ends, unless it is 0.
     */
    private long mTripDurn = 0;

    public static final String TRIP_DURN = "tripdurn";
    public static final String WAIT_DURN = "waitdurn";
    /**
     * Total of completed load/unload intervals in milliseconds, summed during parsing and by
     * addLoadUnloadDuration.
     */
    private long mLoadUnloadDuration = 0;
    /**
     * Wait duration copied from waitdurn as it stands.
     */
    private long mWaitDurn = 0;
    //Waiting times
    private ArrayList<ArrayList<Date>> mWaitingTimes = null;

    /**
     * Route points from route.coordinates, each kept only when it has exactly two numbers.
     */
    private List<Position> latLngPositionLst = null;
    /**
     * One Address per dropaddr array entry, in array order, so index i matches drop i.
     */
    private List<Address> mDropAddrs = null;
    /**
     * Booked drop points from droploc, in order; pickup lists follow the same rule.
     */
    private List<Position> latLngDropLst = null;
    /**
     * Holds at most one point: the last entry of actualdroploc.
     */
    private List<Position> latLngActDropLst = null;
    private List<Position> latLngPickupLst = null;
    /**
     * Holds at most one point, built from actualpickuploc.
     */
    private List<Position> latLngActPickupLst = null;

    public static final String LOAD_TIME_COST = "loadtimecost";
    /**
     * Read from loadtimecost. calcLoadTimeCost resets and replaces it.
     */
    private double loadTimeCost = 0;

    public static final String TRIP_COST = "tripcost";

    /**
     * Trip cost from tripcost; 0 when absent or not numeric.
     */
    private double tripCost = 0;

    /**
     * The cost range lives in a nested estcostr object with upper and lower fields, which
     * setEstCostRange rewrites as a whole.
     */
    public static final String EST_COST = "esttripcost";
    public static final String EST_COST_RANGE = "estcostr";
    public static final String EST_COST_RANGE_UPPER = "upper";
    public static final String EST_COST_RANGE_LOWER = "lower";
    /**
     * Single estimated cost from esttripcost. setEstCost writes it back.
     */
    private double mEstCost = 0;

    /**
     * Bounds of the estimated cost range. They also serve as the driver earning range when
     * estdrvearnupper is not positive.
     */
    private double mEstCostUpper = 0;
    private double mEstCostLower = 0;

    public static final String EST_DRV_EARN_UPPER = "estdrvearnupper";
    public static final String EST_DRV_EARN_LOWER = "estdrvearnlower";
    /**
     * Driver-specific earning range. Its upper value decides whether either bound is used.
     */
    private double mDrvEarnings_upper = 0;
    private double mDrvEarnings_lower = 0;

    public static final String RATE_PLAN = "rateplan";
    /**
     * Rate plan id, taken from the _id of a rateplan object or from rateplan as a plain string.
     */
    private String mRateplanId = null;
    /**
     * The rate plan consulted by calcLoadTimeCost; the cost stays 0 while this is null.
     */
    private RatePlan ratePlan = null;
    /**
     * Start of the open manual interval, taken from the last loadunloadtimes entry when that entry
     * holds a single timestamp.
     */
    private Date ongoingLoadStartTime = null;
    /**
     * Start of an open automatic interval, from the last single-timestamp entry of
     * autoloadunloadtimes.
     */
    private Date ongoingAutoLoadStartTime = null;

    /**
     * Charge keys read as doubles into the m*Cost fields, each 0 when absent.
     */
    public static final String POD_COST = "podcharge";
    public static final String LABOUR_COST = "laborcharge";
    public static final String NIGHT_COST = "overtimecost";

    public static final String TOLL_COST = "tollcharge";
    public static final String TRAFFIC_COST = "violationcharge";
    public static final String PARKING_COST = "parkingcharge";
    public static final String RIDE_COST = "ridecost";
    public static final String KMCOST = "kmcost";

    /**
     * A route object whose coordinates field is a list of [longitude, latitude] pairs.
     */
    public static final String ROUTE = "route";
    public static final String ROUTE_TIME = "routetime";

    public static final String ROUTE_DUMP = "routedump";

    /**
     * POD status string from podcollection.status; null when absent.
     */
    private String podStatus = null;

    /**
     * Values that can appear in podcollection.status, which getPODStatus returns unchanged.
     */
    public static final String POD_COLLECTION = "podcollection";
    public static final String POD_COLLECTION_STATUS = "status";
    public static final String POD_STATUS_LOST = "LOST";
    public static final String POD_STATUS_DRIVER_SUBMITTED_TO_CLIENT = "DRIVER SUBMITTED TO CLIENT";
    public static final String POD_HANDED_OVER_TO_CLIENT = "HANDED OVER TO CLIENT";
    public static final String POD_STATUS_COLLECTED_BY_TE = "COLLECTED BY TE";
    public static final String POD_STATUS_SCANNED = "SCANNED";
    public static final String POD_STATUS_WITH_DRIVER = "WITH DRIVER";



    // Target route offset
    public static final String ROUTE_TIME_OFFSET = "offset";
    public static final String ROUTE_ERROR = "routeerror";
    public static final String ROUTE_TIME_START = "start";

    public static final String USE_WALLET = "usewallet";
    /**
     * Request status values compared against mstatus or written by the static updaters.
     * IN_PROGRESS is shown as RUNNING by status().
     */
    public static final String ASSIGNED = "ASSIGNED";
    public static final String UNASSIGNED = "UNASSIGNED";
    public static final String CANCELED = "CANCELED";
    public static final String COMPLETED = "COMPLETED";
    public static final String IN_PROGRESS_DESC = "RUNNING";
    public static final String IN_PROGRESS = "IN_PROGRESS";
    public static final String WAITING = "WAITING";
    /**
     * A boolean key read into mIsDelayed, not a status value.
     */
    public static final String DELAYED = "delayed";
    /**
     * A boolean key that sets cashCollectionEnabled and that createTransportRequestItem writes
     * from its cashCollection argument.
     */
    public static final String DRIVER_COLLECT_CASH = "driversendtripcost";
    public static final String PODCOLLECTION = "podcollection";

    /**
     * Payment method values for setPaymentMethod and reorderTransportRequestItem.
     */
    public static final String PAYMENTMETHOD_CASH = "CASH";
    public static final String PAYMENTMETHOD_WALLET = "WALLET";
    public static final String PAYMENTMETHOD_CREDIT = "CREDIT";
    public static final String PAYMENTMETHOD_ONLINE = "ONLINE";
    public static final String NAME = "displayName";
    public static final String RP_DESC = "rpdesc";
    public static final String COORDINATES = "coordinates";
    public static final String NUM_ITEMS = "numitems";
    public static final String NUM_ITEMS_ATTEMPTED = "numitemsattempt";
    public static final String NUM_ITEMS_DELIVERED = "numitemsdelivered";
    public static final String NUM_ITEMS_REJECTED = "numitemsrej";
    /**
     * Boolean inside the podcollection object. It is read into both podCollectionEnabled and
     * isPodCollection.
     */
    public static final String PODCOLLECTION_ENABLED = "enabled";
    public static final String USE_CASHBACK = "usecb";
    public static final String BALANCE = "balance";
    public static final String EST_DURN = "estduration";
    public static final String EST_DISC = "estdisc";
    public static final String CONVENIENCE_FEE = "convcharge";
    public static final String CANCEL_FEE = "cancelfee";
    public static final String GSTTAX = "gsttax";
    public static final String CASHBACK = "cashback";
    /**
     * Estimated discount. It changes only through setEstDisc, which also writes it to the JSON.
     */
    private double mEstDisc = 0;
    private double mConvFee = 0;
    private double mCancelFee = 0;
    private double mGsttax = 0;

    /**
     * The amount keys below are read into fields that getters use only when no invoice object was
     * parsed.
     */
    public static final String PAID_AMOUNT = "paidamount";
    public static final String DISCOUNT = "discount";
    public static final String CAPACITY = "capacity";
    public static final String ATTACHMENT_TYPE = "attachmenttype";
    public static final String TYPE = "type";
    public static final String VALUE_POINT = "Point";
    public static final String VALUE_LINESTRING = "LineString";
    public static final String COUPON = "discname";
    public static final String CASH_PICKUP = "cashatpickup";
    public static final String CANCEL_REASON = "cancelreason";

    public static final String CASH_COLLECTED = "collected";

    /**
     * Fallback amounts. An invoice object, when present, supplies these values instead.
     */
    private double balance = 0;
    private double paidAmount = 0;
    private double discount = 0;
    private double mCashback = 0;

    /**
     * Capacity parsed from the string form of capacity.
     */
    private float mCapacity = 0;

    public static final String IS_MULTIDROP = "ismdrop";
    private boolean mIsMultiDrop = false;
    /**
     * -1 means openkm was not present; any value read from the JSON replaces it.
     */
    private int mOpenKm = -1;

    public static final String OPENKM = "openkm";
    public static final String CLOSEKM = "closekm";
    /**
     * Boolean key read with a false fallback into isclosekmentry.
     */
    public static final String IS_CLOSEKMENTRY = "askclosekm";
    public static final String CITY = "city";


    /**
     * -1 means closekm was not present.
     */
    private int mCloseKm = -1;

    private boolean isclosekmentry = false;

    /**
     * Set only when invoiceid holds an object. Invoice getters prefer it over the plain fields.
     */
    private Invoice mInvoiceObj = null;

    /**
     * Cost parts, each read from its own key at parse time. mWaitCost is read from loadtimecost,
     * the same key as loadTimeCost.
     */
    private double mWaitCost = 0;
    private double mRideCost = 0;
    private double mTollCost = 0;
    private double mNightCost = 0;
    private double mLabourCost = 0;
    private double mParkingCost = 0;
    private double mTrafficCost = 0;
    private double mPODCost = 0;
    /**
     * Invoice id when invoiceid is a plain value, not an object.
     */
    private String mInvoiceId = null;
    private String mInvoiceNo = null;
    /**
     * Filled only when the status is CANCELED.
     */
    private String mCancelReason = null;
    /**
     * Number of entries in loadunloadtimes, counting open entries and skipped entries.
     */
    private int isLoadingArrLength = 0;

    /**
     * WAIT_COST is the same literal as LOAD_TIME_COST; WAITCOST is not read by parseJSON.
     */
    public static final String WAITCOST = "loadcost";
    public static final String WAIT_COST = "loadtimecost";

    /**
     * Distance cost held in memory, changed only through setDistCost.
     */
    private double mDistCost = 0;
    private String mPaymentMethod = null;


    /**
     * Wallet and cashback choices, read with a true fallback and written back by their setters.
     */
    private boolean mApplyWallet = false;
    private boolean mApplyCB = false;
    private boolean mIsDelayed = false;
    private String mCoupon = null;
    private String mRpDesc = null;

    /**
     * Manual and automatic load flags, set when the matching array ends in an entry holding only a
     * start.
     */
    private boolean isOngoingLoading = false;
    private boolean isAutoOngoingLoading = false;

    /**
     * Tracking bounds. getTripDurn, getAssignDurn and durationOfTransport derive durations from
     * them.
     */
    private Date trackingStartTime = null;
    private Date trackingEndTime = null;

    //Cash and POD collection
    private boolean cashCollectionEnabled = false;
    /**
     * Read from cashatpickup.
     */
    private boolean pickupCashCollEnabled = false;
    /**
     * Read from podcollection.enabled.
     */
    private boolean podCollectionEnabled = false;

    /**
     * Filled from the same podcollection.enabled value as podCollectionEnabled, so both flags
     * always match after parsing.
     */
    private boolean isPodCollection = false;

    /**
     * OTP read as an int; 0 when absent.
     */
    private int mOtp = 0;

    /**
     * Estimated duration copied from estduration; the unit is whatever the JSON carries.
     */
    private long mEstDuration = 0;

    /**
     * Keeps aJsObj by reference and parses it at once. The resets here repeat the field
     * initialisers, and the list creation must happen before parseJSON because parsing appends to
     * these lists.
     */
    public TransportRequestItem(JSONObject aJsObj) {

        this.requestJSON = aJsObj;
        this.latLngPositionLst = new ArrayList<Position>();
        this.latLngDropLst = new ArrayList<Position>();
        this.latLngActDropLst = new ArrayList<Position>();

        this.latLngPickupLst = new ArrayList<Position>();
        this.latLngActPickupLst = new ArrayList<Position>();

        this.mDropAddrs = new ArrayList<Address>();
        this.mLoadUnloadDuration = 0;

        //The waiting times
        this.mWaitingTimes = new ArrayList<ArrayList<Date>>();

        this.loadTimeCost = 0;
        this.tripCost = 0;
        this.comm = 0;
        this.mCashback = 0;

        this.mOpenKm = -1;
        this.mCloseKm = -1;
        this.mOtp = 0;

        this.mRpDesc = null;
        this.mDrvEarnings_upper = 0;
        this.mDrvEarnings_lower = 0;
        this.isclosekmentry = false;

        this.paidAmount = 0;
        this.discount = 0;

        this.mETADist = 0;
        this.mETAmins = 0;
        this.balance = 0;

        //Calculations
        this.mWaitCost = 0;
        this.mRideCost = 0;
        this.mConvFee = 0;
        this.mCancelFee = 0;


        this.mDistCost = 0;
        this.mNightCost = 0;
        this.mTollCost = 0;
        this.mLabourCost = 0;

        this.mDrvRating = 0;
        this.mGsttax = 0;
        this.mPODCost = 0;

        this.mTrafficCost = 0;
        this.mParkingCost = 0;
        this.mIsDelayed = false;
        this.mCoupon = null;

        this.cashCollectionEnabled = false;
        this.pickupCashCollEnabled = false;
        this.podCollectionEnabled = false;

        this.isOngoingLoading = false;
        this.isAutoOngoingLoading = false;
        this.mIsMultiDrop = false;

        this.mTripDurn = 0;
        this.mEstDuration = 0;
        this.isLoadingArrLength = 0;


        // Runs last and overwrites the defaults set above. A JSON or date error stops it partway,
        // leaving every later field at these defaults.
        parseJSON();
    }

    /**
     * True when the last loadunloadtimes entry held only a start, or after setLoading(true).
     */
    public boolean isLoading() {
        return this.isOngoingLoading;
    }

    /**
     * For example, [[s1,e1],[s2]] gives 2, and entries skipped because they hold "null" still
     * count.
     */
    public int getLoadLength() {
        return isLoadingArrLength;
    }

    /**
     * True when any autoloadunloadtimes entry held exactly one timestamp.
     */
    public boolean isAutoLoading() {
        return this.isAutoOngoingLoading;
    }

    /**
     * Changes only the flag. The JSON and ongoingLoadStartTime stay as they were.
     */
    public void setLoading(boolean aVal) {
        isOngoingLoading = aVal;
    }

    /**
     * Builds a Point and stores it as drivereta.startloc. Because mDriverETAJSON is the object
     * held inside requestJSON, the change shows up in getJSONStr.
     */
    public void setETALoc(double lat, double lon) {
        JSONObject loc = new JSONObject();
        try {
            loc.put("type", TransportRequestItem.VALUE_POINT);
            JSONArray coordinates = new JSONArray();
            // Longitude goes at index 0 and latitude at index 1, matching how parseJSON reads
            // every coordinates array.
            coordinates.put(0, lon);
            coordinates.put(1, lat);
            loc.put(TransportRequestItem.COORDINATES, coordinates);
            // Without a drivereta object in the parsed JSON, the point is built and then
            // discarded.
            if (mDriverETAJSON != null) {
                mDriverETAJSON.put(TransportRequestItem.DRIVERETA_LOC, loc);
            }
        } catch (JSONException e) {
            TELogger.log(Log.ERROR, TAG, e.getMessage());
        }
    }

    public Date getOngoingLoadStartTime() {
        return ongoingLoadStartTime;
    }


    /**
     * The point comes from the actual drop coordinates, that is, the last actualdroploc entry. It
     * is (0, 0) when none was parsed.
     */
    public Position getOngoingLoadLocation() {
        Position pos = new Position();
        pos.setLatitude(actualDropLatitude);
        pos.setLongitude(actualDropLongitude);
        return pos;
    }

    public Date getOngoingAutoLoadStartTime() {
        return ongoingAutoLoadStartTime;
    }

    /**
     * Adds end minus start in milliseconds, for example a start of 10:00:00 and an end of 10:07:30
     * add 450000. The call does nothing if either date is null, and it does not check order, so an
     * end before the start lowers the total.
     */
    public void addLoadUnloadDuration(Date startTime, Date endTime) {
        if (startTime != null && endTime != null) {
            long dur = endTime.getTime() - startTime.getTime();
            mLoadUnloadDuration += dur;
        }
    }

    public String transportRequestItemJSONStr() {
        return requestJSON.toString();
    }

    /**
     * IN_PROGRESS is shown as RUNNING; any other status, including "", is returned as stored.
     */
    @Override
    public String status() {
        if (mstatus.equals(TransportRequestItem.IN_PROGRESS)) {
            return TransportRequestItem.IN_PROGRESS_DESC;
        } else {
            return mstatus;
        }
    }

    public boolean isPodCollection() {
        return isPodCollection;
    }

    @Override
    public String id() {
        return id;
    }

    @Override
    public boolean isCloseKmEntry() {
        return isclosekmentry;
    }

    @Override
    public String vehicleId() {
        return vehicleId;
    }

    @Override
    public String pickupAddress() {
        return pickupAddr;
    }

    @Override
    public String dropAddress() {
        return dropAddr;
    }

    @Override
    public int getOTP() {
        return mOtp;
    }

    /**
     * Returns the internal list itself, so changes made by the caller alter this item.
     */
    @Override
    public List<Address> dropAddressLst() {
        return mDropAddrs;
    }


    /**
     * Null when created is absent.
     */
    @Override
    public Date getCreated() {
        return mCreated;
    }

    @Override
    public String getJSONStr() {
        return transportRequestItemJSONStr();
    }

    @Override
    public float getEstimatedDist() {
        return mEstDist;
    }

    @Override
    public long getEstimatedDurn() {
        return mEstDuration;
    }

    /**
     * 0 when pickuploc was missing or malformed; the same holds for the other coordinate getters.
     */
    public double pickupLatitude() {
        return pickUpLatitude;
    }

    public double pickupLongitude() {
        return pickUpLongitude;
    }

    public double dropLatitude() {
        return dropLatitude;
    }

    public double dropLongitude() {
        return dropLongitude;
    }

    public double getActualPickUpLatitude() {
        return actualPickUpLatitude;
    }

    public double getActualPickUpLongitude() {
        return actualPickUpLongitude;
    }

    public double getActualDropLongitude() {
        return this.actualDropLongitude;
    }

    public double getActualDropLatitude() {
        return this.actualDropLatitude;
    }


    @Override
    public Date getTrackingStartTime() {
        return this.trackingStartTime;
    }

    @Override
    public Date getTrackingEndTime() {
        return this.trackingEndTime;
    }

    @Override
    public Date getAssignedTime() {
        return this.assignedTime;
    }

    @Override
    public Date scheduleDate() {
        return scheduleDate;
    }

    /**
     * Formats aDate with the shared UTC pattern and writes it under schedule. aDate must be
     * non-null, because format throws on null and only JSONException is caught.
     */
    public void setScheduleDate(Date aDate) {
        this.scheduleDate = aDate;
        try {
            // 'Z' is a literal here, so the output is correct only because the zone is forced to
            // UTC on the next line.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            requestJSON.put(TransportRequestItem.SCHEDULE, df.format(scheduleDate));
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    @Override
    public long getTripDurn() {
        //Still running, return the elapsed minutes
        if (trackingEndTime == null && trackingStartTime != null) {
            long nMilli = new Date().getTime() - trackingStartTime.getTime();
            return TimeUnit.MILLISECONDS.toMinutes(nMilli);
        } else if (mTripDurn == 0 && trackingStartTime != null && trackingEndTime != null) {
            return TimeUnit.MILLISECONDS.toMinutes(trackingEndTime.getTime() - trackingStartTime.getTime());
        }
        return mTripDurn;
    }

    @Override
    public long getAssignDurn() {
        if (assignedTime != null) {

            //Till it starts find diff
            if (trackingStartTime != null) {
                return trackingStartTime.getTime() - assignedTime.getTime();
            }
            return new Date().getTime() - assignedTime.getTime();
        }
        return 0;
    }

    @Override
    public long getWaitDurn() {
        return mWaitDurn;
    }

    @Override
    public ArrayList<ArrayList<Date>> getWaitTimes() {
        return this.mWaitingTimes;
    }


    @Override
    public int getOpenKm() {
        return mOpenKm;
    }

    @Override
    public int getCloseKm() {
        return mCloseKm;
    }

    public Date updatedAt() {
        return updatedAt;
    }


    public float distance() {
        return distance;
    }

    /**
     * Updates only the field. The status in requestJSON is not changed.
     */
    public void setStatus(String aVal) {
        mstatus = aVal;
    }

    public void setDistance(float aDist) {
        this.distance = aDist;
    }

    public float numItems() {
        return numItems;
    }

    //load unload duration
    public void setLoadUnloadDuration(long anVal) {
        // Replaces the total in milliseconds that calcLoadTimeCost converts to minutes.
        this.mLoadUnloadDuration = anVal;
    }

    @Override
    public float actualDistance() {
        return this.actualdistance;
    }

    @Override
    public double getDistCost() {
        return this.mDistCost;
    }

    /**
     * Memory-only setter; getJSONStr does not reflect it.
     */
    public void setDistCost(double anVal) {
        mDistCost = anVal;
    }

    /**
     * Memory-only setter; getJSONStr does not reflect it.
     */
    public void setActualDistance(float aVal) {
        actualdistance = aVal;
    }

    @Override
    public String getCustomerName() {
        return customerName;
    }

    @Override
    public String getCustomerContact() {
        return customerContact;
    }

    @Override
    public String getCustomerAltContact() {
        return altcustomerContact;
    }

    @Override
    public String getDriverContact() {
        return driverContact;
    }

    @Override
    public String tripId() {
        return tripId;
    }

    @Override
    public String customerId() {
        return customerId;
    }

    @Override
    public String getCity() {
        return mCity;
    }

    @Override
    public String getDriverName() {
        return mDriverName;
    }

    @Override
    public float getDriverRating() {
        return mDrvRating;
    }

    //Get the model
    @Override
    public String getModel() {
        return mModel;
    }

    @Override
    public String getRegNo() {
        return mRegNo;
    }

    @Override
    public String getDriverid() {
        return mDriverid;
    }

    @Override
    public String getLoadAreaType() {
        return mLoadAreaType;
    }

    public String getGoodsDescription() {
        return mGoodsDesc;
    }

    /**
     * Write-through setter: the field and the goodsdescription key are updated together.
     */
    public void setGoodsDescription(String aVal) {
        mGoodsDesc = aVal;

        try {
            requestJSON.put(TransportRequestItem.GOODS_DESCRIPTION, aVal);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Write-through setter: the field and altcustomercontact are updated together.
     */
    public void setAltcustomerContact(String aVal) {
        altcustomerContact = aVal;
        try {
            requestJSON.put(TransportRequestItem.ALT_CUSTOMER_CONTACT, aVal);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    public void setCustomerContact(String aVal) {
        customerContact = aVal;
        //Also change the request item
        try {
            requestJSON.put(TransportRequestItem.CUSTOMER_CONTACT, aVal);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    @Override
    public double getCostofTrip() {
        return tripCost;
    }

    @Override
    public String getPaymentMethod() {
        return mPaymentMethod;
    }

    @Override
    public String getPlanShortName() {
        return mRpDesc;
    }


    @Override
    public boolean getApplyWallet() {
        return mApplyWallet;
    }

    @Override
    public boolean getApplyCashback() {
        return mApplyCB;
    }

    @Override
    public boolean isMultiDrop() {
        return mIsMultiDrop;
    }

    @Override
    public float getETADistance() {
        return mETADist;
    }

    @Override
    public long getETADuration() {
        return mETAmins;
    }


    /**
     * Write-through setter for paymt.
     */
    public void setPaymentMethod(String aVal) {
        mPaymentMethod = aVal;
        //Also change the request item
        try {
            requestJSON.put(TransportRequestItem.PAYMENT_METHOD, aVal);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
    }


    /**
     * Write-through setter for usewallet.
     */
    public void setWalletApply(boolean aVal) {
        mApplyWallet = aVal;
        try {
            requestJSON.put(TransportRequestItem.USE_WALLET, aVal);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Write-through setter for usecb.
     */
    public void setCashbackApply(boolean aVal) {
        mApplyCB = aVal;
        try {
            requestJSON.put(TransportRequestItem.USE_CASHBACK, aVal);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Write-through setter for ismdrop.
     */
    public void setMultiDrop(boolean aVal) {
        mIsMultiDrop = aVal;
        try {
            requestJSON.put(TransportRequestItem.IS_MULTIDROP, aVal);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Replaces the whole podcollection object with one holding only enabled, so any earlier POD
     * status in the JSON is dropped. The parsed podCollectionEnabled and isPodCollection flags
     * keep their old values.
     */
    public void setPODRequired(boolean aVal) {
        try {
            JSONObject pod = new JSONObject();
            pod.put(TransportRequestItem.PODCOLLECTION_ENABLED, aVal);
            requestJSON.put(TransportRequestItem.PODCOLLECTION, pod);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    @Override
    public float getCapacity() {
        return this.mCapacity;
    }


    @Override
    public double getEstimatedCost() {
        return this.mEstCost;
    }

    @Override
    public double getEstimatedCostUpper() {
        return this.mEstCostUpper;
    }

    @Override
    public double getEstimatedCostLower() {
        return this.mEstCostLower;
    }

    @Override
    public double getDriverIncentive() {
        //No incentive now
        return 0;
    }

    //Driver earnings
    @Override
    public double getDriverEstimatedEarningUpper() {
        // Driver-specific earnings win when positive; otherwise the upper end of the estimated
        // cost range is returned. For example, estdrvearnupper 0 with estcostr.upper 900 gives
        // 900.
        if (this.mDrvEarnings_upper > 0) {
            return this.mDrvEarnings_upper;
        }

        return this.mEstCostUpper;
    }

    @Override
    public double getDriverEstimatedEarningLower() {
        // The lower bound uses the same test on the upper driver earning, so both bounds come from
        // one source. With estdrvearnupper 0 and estcostr.lower 500, the result is 500 whatever
        // estdrvearnlower holds.
        if (this.mDrvEarnings_upper > 0) {
            return this.mDrvEarnings_lower;
        }
        return this.mEstCostLower;
    }

    @Override
    public double getWaitCost() {
        return mWaitCost;
    }

    @Override
    public double getRideCost() {
        return this.mRideCost;
    }

    @Override
    public double getConvFee() {
        return this.mConvFee;
    }

    @Override
    public double getCancelFee() {
        return this.mCancelFee;
    }

    /**
     * Memory-only setter; the JSON keeps its loadtimecost.
     */
    public void setWaitCost(double val) {
        mWaitCost = val;
    }

    @Override
    public double getTollCost() {
        return mTollCost;
    }

    @Override
    public double getGSTTax() {
        return this.mGsttax;
    }

    @Override
    public double getComm() {
        return comm;
    }

    /**
     * Memory-only setter; comm is never written to the JSON.
     */
    public void setComm(double val) {
        comm = val;
    }

    @Override
    public boolean isQuery() {
        return false;
    }

    @Override
    public double getNightCost() {
        return mNightCost;
    }

    @Override
    public double getLabourCost() {
        return mLabourCost;
    }

    @Override
    public double getParkingCost() {
        return mParkingCost;
    }

    @Override
    public double getTrafficCost() {
        return mTrafficCost;
    }

    @Override
    public double getPODCost() {
        return mPODCost;
    }

    /**
     * Write-through setter for estdisc.
     */
    public void setEstDisc(double anVal) {
        mEstDisc = anVal;
        try {
            requestJSON.put(EST_DISC, anVal);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }

    }

    /**
     * Write-through setter for esttripcost.
     */
    public void setEstCost(double anVal) {
        mEstCost = anVal;
        try {
            requestJSON.put(EST_COST, anVal);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
    }


    /**
     * Stores both bounds and writes a new estcostr object holding lower and upper, replacing any
     * previous range object.
     */
    public void setEstCostRange(double estCostUpper, double estCostLower) {
        this.mEstCostUpper = estCostUpper;
        this.mEstCostLower = estCostLower;
        try {
            JSONObject range = new JSONObject();
            range.put(TransportRequestItem.EST_COST_RANGE_LOWER, mEstCostLower);
            range.put(TransportRequestItem.EST_COST_RANGE_UPPER, mEstCostUpper);
            requestJSON.put(TransportRequestItem.EST_COST_RANGE, range);
        } catch (JSONException e) {
            TELogger.log(Log.ERROR, TAG, e.getMessage());
        }
    }

    //Set the convenience fee
    public void setConvenienceCharge(double aVal) {
        this.mConvFee = aVal;
        try {
            requestJSON.put(TransportRequestItem.CONVENIENCE_FEE, aVal);
        } catch (JSONException e) {
            TELogger.log(Log.ERROR, TAG, e.getMessage());
        }
    }

    /**
     * A null coupon removes discname from the JSON. Otherwise the JSON gets the trimmed text while
     * mCoupon keeps it as passed, so " SAVE " is stored as "SAVE" in the JSON and " SAVE " in
     * memory.
     */
    public void setCoupon(String aVal) {
        try {
            if (aVal == null) {
                mCoupon = null;
                requestJSON.remove(TransportRequestItem.COUPON);
            } else {
                mCoupon = aVal;
                requestJSON.put(TransportRequestItem.COUPON, aVal.trim());
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    @Override
    public boolean isDelayed() {
        return mIsDelayed;
    }

    @Override
    public String getDriverAttachmentType() {
        return mAttachmentType;
    }

    @Override
    public String getInvoiceId() {
        if (mInvoiceObj != null) {
            //return object
            return this.mInvoiceObj.getInvoiceId();
        }
        return mInvoiceId;
    }

    @Override
    public String getInvoiceNo() {
        return mInvoiceNo;
    }

    @Override
    public String getInvoiceStatus() {
        if (mInvoiceObj != null) {
            //return object
            return this.mInvoiceObj.getInvoiceStatus();
        }
        return null;
    }

    @Override
    public double getCredits() {
        if (mInvoiceObj != null) {
            //return object
            return this.mInvoiceObj.getCredits();
        }
        return mCashback;
    }

    @Override
    public double getDiscount() {
        if (mInvoiceObj != null) {
            return this.mInvoiceObj.getDiscount();
        }
        return discount;
    }

    @Override
    public String getCouponApplied() {
        return mCoupon;
    }

    @Override
    public double getPayment() {
        if (mInvoiceObj != null) {
            return this.mInvoiceObj.getPayment();
        }
        return paidAmount;
    }

    @Override
    public double getWalletPayment() {
        if (mInvoiceObj != null) {
            return this.mInvoiceObj.getWalletPayment();
        }
        //No info on wallet payment here
        return 0;
    }

    @Override
    public double getCashPayment() {
        return paidAmount;
    }

    @Override
    public double getAdjustment() {
        if (mInvoiceObj != null) {
            return this.mInvoiceObj.getAdjustment();
        }
        //No info on adjustment here
        return 0;
    }

    @Override
    public String getPODStatus() {
        return this.podStatus;
    }

    @Override
    public String getInvoiceURL() {
        if (mInvoiceObj != null) {
            return this.mInvoiceObj.getInvoiceURL();
        }
        return null;
    }

    @Override
    public String getCancelReason() {
        return this.mCancelReason;
    }

    @Override
    public double getBalance() {
        if (mInvoiceObj != null) {
            return this.mInvoiceObj.getBalance();
        }
        return balance;
    }


    @Override
    public boolean isCashCollection() {
        return cashCollectionEnabled;
    }

    /**
     * From podcollection.enabled.
     */
    @Override
    public boolean isPODCollection() {
        return podCollectionEnabled;
    }

    /**
     * From cashatpickup.
     */
    public boolean isPickupCashCollection() {
        return pickupCashCollEnabled;
    }


    /**
     * Resets the cost to 0, then asks the rate plan for the cost of the load/unload time in whole
     * minutes. This replaces any loadtimecost read from the JSON.
     */
    public double calcLoadTimeCost() {
        this.loadTimeCost = 0;
        if (ratePlan != null) {
            // The minutes are truncated, for example 754000 ms becomes 12 minutes. A total of 0 or
            // less leaves the cost at 0.
            if (mLoadUnloadDuration > 0) {
                //Calculate the cost
                this.loadTimeCost = this.ratePlan.getLoadTimeCost((int) TimeUnit.MILLISECONDS.toMinutes(mLoadUnloadDuration));
            }
        }

        return loadTimeCost;
    }


    /**
     * Returns milliseconds between tracking start and end. It returns 0 until both ends are known.
     */
    public long durationOfTransport() {
        if (trackingStartTime != null && trackingEndTime != null) {
            return (trackingEndTime.getTime() - trackingStartTime.getTime());
        }
        return 0;
    }


    public long durationLoadUnload() {
        // Milliseconds, summed over closed intervals only. An open interval adds nothing until it
        // is closed.
        return mLoadUnloadDuration;
    }


    /**
     * Returns the internal route list, empty when route was absent or not an object.
     */
    public List<Position> getRoute() {
        return latLngPositionLst;
    }

    @Override
    public String getRoutePolyline() {
        return mPolyline;
    }

    @Override
    public String getEstRoutePolyline() {
        return mEstPolyline;
    }


    @Override
    public String getTripType() {
        return mTripType;
    }

    /**
     * Maps the stored trip type name to display text. For example, SINGLE and MULTI both give
     * REGULAR. Null gives "", and so does any name that matches none of the listed constants.
     */
    @Override
    public String getDisplayTripType() {
        if (mTripType == null) {
            return "";
        }
        String dispType = "";
        if (mTripType.equals(TransportType.SINGLE.name()) || mTripType.equals(TransportType.MULTI.name())) {
            dispType = "REGULAR";
        } else if (mTripType.equals(TransportType.DAY.name())) {
            dispType = "FULL DAY";
        } else if (mTripType.equals(TransportType.LITE.name())) {
            dispType = "LITE";
        } else if (mTripType.equals(TransportType.OUTSTATION.name())) {
            dispType = "OUTSTATION";
        } else if (mTripType.equals(TransportType.CARGO_POOL_CLIENT.name())) {
            dispType = "CARGOPOOL";
        }
        return dispType;
    }


    @Override
    public List<Position> getDropLocs() {
        return latLngDropLst;
    }

    @Override
    public List<Position> getActualDropLocs() {
        return latLngActDropLst;
    }


    @Override
    public String getRateplanId() {
        return mRateplanId;
    }

    @Override
    public List<Position> getPickupLocs() {
        return latLngPickupLst;
    }

    @Override
    public List<Position> getActualPickupLocs() {
        return latLngActPickupLst;
    }

    /**
     * Copies every known key into its field in a fixed order. The order matters in three places:
     * droploc is read before dropaddr so addresses can take their points, later duplicate keys
     * overwrite earlier ones, and the whole body sits in one try, so the first JSONException or
     * ParseException stops all reads after it.
     */
    private void parseJSON() {
        try {

            if (requestJSON.has(TransportRequestItem.ID)) {
                id = requestJSON.getString(TransportRequestItem.ID);
            }
            //Get the pickup addr
            if (requestJSON.has(TransportRequestItem.PICKUP_ADDRLST_STR)) {
                JSONArray arr = requestJSON.getJSONArray(TransportRequestItem.PICKUP_ADDRLST_STR);
                // An empty pickupaddrs list falls through to the single pickupaddr key.
                if (arr.length() > 0) {

                    // For each entry, the text appends the customer name, then a Landmark: line,
                    // then either the actual address or the autocomplete address, each line ended
                    // by the platform separator.
                    StringBuffer strBuffer = new StringBuffer();
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject addr = arr.getJSONObject(i);
                        if (addr != null && addr.length() > 0) {
                            if (addr.has(TransportRequestItem.PICKUP_ADDR_CUST)) {
                                strBuffer.append(addr.getString(TransportRequestItem.PICKUP_ADDR_CUST));
                            }
                            if (addr.has(TransportRequestItem.ADDR_LANDMARK)) {
                                strBuffer.append("Landmark: " + addr.getString(TransportRequestItem.ADDR_LANDMARK));
                                strBuffer.append(System.getProperty("line.separator"));
                            }
                            // actualaddr is preferred; autocompaddr is used only when actualaddr
                            // is missing.
                            if (addr.has(TransportRequestItem.ADDR_ACTUALADDR)) {
                                strBuffer.append(addr.getString(TransportRequestItem.ADDR_ACTUALADDR));
                                strBuffer.append(System.getProperty("line.separator"));
                            } else if (addr.has(TransportRequestItem.ADDR_AUTOCOMPADDR)) {
                                strBuffer.append(addr.getString(TransportRequestItem.ADDR_AUTOCOMPADDR));
                                strBuffer.append(System.getProperty("line.separator"));
                            }
                        }
                    }
                    //String value for printing
                    this.pickupAddr = strBuffer.toString();
                } else if (requestJSON.has(TransportRequestItem.PICKUP_ADDR_STR)) {

                    // pickupaddr may be an object or a plain string; a string is used as it
                    // stands.
                    if (requestJSON.get(TransportRequestItem.PICKUP_ADDR_STR) instanceof JSONObject) {
                        JSONObject addr = requestJSON.getJSONObject(TransportRequestItem.PICKUP_ADDR_STR);
                        if (addr != null && addr.length() > 0) {
                            StringBuffer strBuffer = new StringBuffer();
                            // The object form gives a landmark line followed by the autocomplete
                            // address, and ignores actualaddr. An empty object leaves pickupAddr
                            // at "".
                            if (addr.has(TransportRequestItem.ADDR_LANDMARK)) {
                                strBuffer.append(addr.getString(TransportRequestItem.ADDR_LANDMARK));
                                strBuffer.append(System.getProperty("line.separator"));
                            }
                            if (addr.has(TransportRequestItem.ADDR_AUTOCOMPADDR)) {
                                strBuffer.append(addr.getString(TransportRequestItem.ADDR_AUTOCOMPADDR));
                            }
                            //String value for printing
                            this.pickupAddr = strBuffer.toString();
                        }

                    } else {
                        this.pickupAddr = requestJSON.getString(TransportRequestItem.PICKUP_ADDR_STR);
                    }
                }
            } else if (requestJSON.has(TransportRequestItem.PICKUP_ADDR_STR)) {
                // Same handling as the fallback above, used when pickupaddrs is missing
                // altogether.
                if (requestJSON.get(TransportRequestItem.PICKUP_ADDR_STR) instanceof JSONObject) {
                    JSONObject addr = requestJSON.getJSONObject(TransportRequestItem.PICKUP_ADDR_STR);
                    if (addr != null && addr.length() > 0) {
                        StringBuffer strBuffer = new StringBuffer();
                        if (addr.has(TransportRequestItem.ADDR_LANDMARK)) {
                            strBuffer.append(addr.getString(TransportRequestItem.ADDR_LANDMARK));
                            strBuffer.append(System.getProperty("line.separator"));
                        }
                        if (addr.has(TransportRequestItem.ADDR_AUTOCOMPADDR)) {
                            strBuffer.append(addr.getString(TransportRequestItem.ADDR_AUTOCOMPADDR));
                        }
                        //String value for printing
                        this.pickupAddr = strBuffer.toString();
                    }

                } else {
                    this.pickupAddr = requestJSON.getString(TransportRequestItem.PICKUP_ADDR_STR);
                }

            }

            // One formatter parses every timestamp below. Values must match the millisecond UTC
            // pattern exactly, or parse throws and parsing stops.
            SimpleDateFormat aFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            aFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            // A malformed schedule value ends parsing here, so every field after it keeps its
            // default.
            if (requestJSON.has(TransportRequestItem.SCHEDULE)) {
                scheduleDate = aFormat.parse(requestJSON.getString(TransportRequestItem.SCHEDULE));
            }

            if (requestJSON.has(TransportRequestItem.CREATED)) {
                mCreated = aFormat.parse(requestJSON.getString(TransportRequestItem.CREATED));
            }

            if (requestJSON.has(TransportRequestItem.STATUS)) {
                mstatus = requestJSON.getString(TransportRequestItem.STATUS);
            }

            // pickuploc must be an object. Its coordinates are read as [longitude, latitude], and
            // any length other than two leaves the pickup at 0.
            if (requestJSON.has(TransportRequestItem.PICKUP_LOC)) {
                JSONObject aLocObj = requestJSON.getJSONObject(TransportRequestItem.PICKUP_LOC);
                if (aLocObj != null && aLocObj.length() > 0) {
                    if (aLocObj.has(TransportRequestItem.COORDINATES)) {
                        JSONArray aCoordinatesobj = aLocObj.getJSONArray(TransportRequestItem.COORDINATES);
                        if (aCoordinatesobj.length() == 2) {
                            this.pickUpLatitude = aCoordinatesobj.getDouble(1);
                            this.pickUpLongitude = aCoordinatesobj.getDouble(0);
                        }
                    }
                }
            }

            if (requestJSON.has(TransportRequestItem.CUSTOMER_CONTACT)) {
                this.customerContact = requestJSON.getString(TransportRequestItem.CUSTOMER_CONTACT);
            }

            if (requestJSON.has(TransportRequestItem.ALT_CUSTOMER_CONTACT)) {
                this.altcustomerContact = requestJSON.getString(TransportRequestItem.ALT_CUSTOMER_CONTACT);
            }


            // Only the array form of droploc is read; an object under droploc is ignored.
            if (requestJSON.has(TransportRequestItem.DROP_LOC)) {

                if (requestJSON.get(TransportRequestItem.DROP_LOC) instanceof JSONArray) {
                    JSONArray dropLocs = requestJSON.getJSONArray(TransportRequestItem.DROP_LOC);
                    if (dropLocs != null) {
                        if (dropLocs.length() > 0) {

                            for (int i = 0; i < dropLocs.length(); i++) {
                                JSONObject loc = dropLocs.getJSONObject(i);
                                // Entries without coordinates or with a wrong count are skipped.
                                // Later drops then sit at lower indexes than their dropaddr
                                // entries.
                                if (loc.has(TransportRequestItem.COORDINATES)) {
                                    JSONArray aCoordinatesobj = loc.getJSONArray(TransportRequestItem.COORDINATES);
                                    if (aCoordinatesobj.length() == 2) {
                                        Position pos = new Position();
                                        // Overwritten on each pass, so after the loop it holds the
                                        // last valid drop.
                                        this.dropLatitude = aCoordinatesobj.getDouble(1);
                                        this.dropLongitude = aCoordinatesobj.getDouble(0);
                                        pos.setLongitude(this.dropLongitude);
                                        pos.setLatitude(this.dropLatitude);
                                        // The optional flags are copied only when present, leaving
                                        // the Position defaults otherwise.
                                        if (loc.has(TransportRequestItem.LOCS_ACCURATE)) {
                                            pos.setAccurate(loc.getBoolean(TransportRequestItem.LOCS_ACCURATE));
                                        }
                                        if (loc.has(TransportRequestItem.START_PROX)) {
                                            pos.setStartProximityEnforcement(loc.getBoolean(TransportRequestItem.START_PROX));
                                        }
                                        latLngDropLst.add(pos);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // pickuplocs uses the same per-entry rules as droploc but leaves the pickup latitude
            // and longitude fields alone.
            if (requestJSON.has(TransportRequestItem.PICKUP_LOCS)) {

                if (requestJSON.get(TransportRequestItem.PICKUP_LOCS) instanceof JSONArray) {
                    JSONArray dropLocs = requestJSON.getJSONArray(TransportRequestItem.PICKUP_LOCS);
                    if (dropLocs != null) {
                        if (dropLocs.length() > 0) {
                            for (int i = 0; i < dropLocs.length(); i++) {
                                JSONObject loc = dropLocs.getJSONObject(i);
                                if (loc.has(TransportRequestItem.COORDINATES)) {
                                    JSONArray aCoordinatesobj = loc.getJSONArray(TransportRequestItem.COORDINATES);
                                    if (aCoordinatesobj.length() == 2) {
                                        // This constructor takes latitude first, so the indexes
                                        // appear swapped relative to the coordinates array.
                                        Position pos = new Position(aCoordinatesobj.getDouble(1), aCoordinatesobj.getDouble(0));
                                        if (loc.has(TransportRequestItem.LOCS_ACCURATE)) {
                                            pos.setAccurate(loc.getBoolean(TransportRequestItem.LOCS_ACCURATE));
                                        }
                                        if (loc.has(TransportRequestItem.START_PROX)) {
                                            pos.setStartProximityEnforcement(loc.getBoolean(TransportRequestItem.START_PROX));
                                        }
                                        latLngPickupLst.add(pos);
                                    }
                                }
                            }
                        }
                    }
                }
            }


            // dropaddr may be an object, an array or a plain string, and each form fills dropAddr
            // differently.
            if (requestJSON.has(TransportRequestItem.DROP_ADDR_STR)) {

                // The object form uses only autocompaddr and does not add to mDropAddrs.
                if (requestJSON.get(TransportRequestItem.DROP_ADDR_STR) instanceof JSONObject) {
                    JSONObject addr = requestJSON.getJSONObject(TransportRequestItem.DROP_ADDR_STR);
                    if (addr != null && addr.length() > 0) {
                        if (addr.has(TransportRequestItem.ADDR_AUTOCOMPADDR)) {
                            this.dropAddr = addr.getString(TransportRequestItem.ADDR_AUTOCOMPADDR);
                        }
                    }

                } else if (requestJSON.get(TransportRequestItem.DROP_ADDR_STR) instanceof JSONArray) {
                    // The array form builds both the printable text and one Address per entry. It
                    // relies on droploc having been parsed above, so entry i can take drop point
                    // i.
                    JSONArray dropaddrs = requestJSON.getJSONArray(TransportRequestItem.DROP_ADDR_STR);
                    if (dropaddrs.length() > 0) {
                        StringBuffer strBuffer = new StringBuffer();
                        for (int i = 0; i < dropaddrs.length(); i++) {
                            JSONObject addr = dropaddrs.getJSONObject(i);

                            // An Address is added even for an empty or null entry, which keeps
                            // mDropAddrs aligned by index with dropaddr.
                            Address address = new Address();
                            if (addr != null && addr.length() > 0) {

                                if (addr.has(TransportRequestItem.DROP_ADDR_DROPCUST)) {
                                    String dropName = addr.getString(TransportRequestItem.DROP_ADDR_DROPCUST);
                                    // The string "null" and empty names are skipped, so they
                                    // appear neither in the text nor on the Address.
                                    if (dropName != null && !dropName.equals("null") && !dropName.isEmpty()) {
                                        strBuffer.append(dropName);
                                        strBuffer.append(System.getProperty("line.separator"));
                                        address.setAddrName(dropName);
                                    }
                                }

                                if (addr.has(TransportRequestItem.DROP_ADDR_DROPCONTACT)) {
                                    //Contact can be long or string
                                    String contact = addr.optString(TransportRequestItem.DROP_ADDR_DROPCONTACT, null);
                                    if (contact != null) {
                                        address.setAddrContact(contact);
                                    } else {
                                        address.setAddrContact(String.valueOf(addr.getLong(TransportRequestItem.DROP_ADDR_DROPCONTACT)));
                                    }
                                }

                                if (addr.has(TransportRequestItem.DROP_ADDR_STATUS)) {
                                    String status = addr.getString(TransportRequestItem.DROP_ADDR_STATUS);
                                    // Status stays unset on the Address when it is empty or the
                                    // string "null".
                                    if (status != null && !status.equals("null") && !status.isEmpty()) {
                                        address.setStatus(status);
                                    }
                                }

                                // A separator is appended even when the landmark is empty or
                                // "null". setLandmark receives the value as read, including those
                                // cases.
                                if (addr.has(TransportRequestItem.ADDR_LANDMARK)) {
                                    String landmark = addr.getString(TransportRequestItem.ADDR_LANDMARK);
                                    if (landmark != null && !landmark.equals("null") && !landmark.isEmpty()) {
                                        strBuffer.append("Landmark: " + landmark);
                                    }
                                    strBuffer.append(System.getProperty("line.separator"));
                                    address.setLandmark(landmark);
                                }
                                if (addr.has(TransportRequestItem.ADDR_ACTUALADDR)) {
                                    String addrstr = addr.getString(TransportRequestItem.ADDR_ACTUALADDR);
                                    // An empty or "null" actualaddr adds no address text and does
                                    // not fall back to autocompaddr, because the else branch is
                                    // skipped once the key exists.
                                    if (addrstr != null && !addrstr.equals("null") && !addrstr.isEmpty()) {
                                        strBuffer.append(addr.getString(TransportRequestItem.ADDR_ACTUALADDR));
                                        strBuffer.append(System.getProperty("line.separator"));
                                        address.setAddr(addr.getString(TransportRequestItem.ADDR_ACTUALADDR));
                                    }
                                } else if (addr.has(TransportRequestItem.ADDR_AUTOCOMPADDR)) {
                                    strBuffer.append(addr.getString(TransportRequestItem.ADDR_AUTOCOMPADDR));
                                    strBuffer.append(System.getProperty("line.separator"));
                                    address.setAddr(addr.getString(TransportRequestItem.ADDR_AUTOCOMPADDR));
                                }
                            }
                            // Points are paired by index only while a drop point exists. For
                            // example, three addresses and two valid points leave the third
                            // Address without a location.
                            if (this.latLngDropLst.size() - 1 >= i) {
                                address.setLoc(this.latLngDropLst.get(i));
                            }
                            mDropAddrs.add(address);
                        }

                        //All addresses
                        this.dropAddr = strBuffer.toString();
                    }
                } else {
                    // A plain string dropaddr is used as it stands.
                    this.dropAddr = requestJSON.getString(TransportRequestItem.DROP_ADDR_STR);
                }
            }


            // actualpickuploc is read as one object and adds at most one point.
            if (requestJSON.has(TransportRequestItem.ACTUAL_PICKUP_LOC)) {
                JSONObject aLocObj = requestJSON.getJSONObject(TransportRequestItem.ACTUAL_PICKUP_LOC);
                if (aLocObj != null && aLocObj.length() > 0) {
                    if (aLocObj.has(TransportRequestItem.COORDINATES)) {
                        JSONArray aCoordinatesobj = aLocObj.getJSONArray(TransportRequestItem.COORDINATES);
                        if (aCoordinatesobj.length() == 2) {
                            Position aPsn = new Position();

                            this.actualPickUpLongitude = aCoordinatesobj.getDouble(0);
                            this.actualPickUpLatitude = aCoordinatesobj.getDouble(1);

                            aPsn.setLatitude(actualPickUpLatitude);
                            aPsn.setLongitude(actualPickUpLongitude);
                            latLngActPickupLst.add(aPsn);
                        }
                    }
                }
            }

            if (requestJSON.has(TransportRequestItem.ACTUAL_DROP_LOC)) {

                if (requestJSON.get(TransportRequestItem.ACTUAL_DROP_LOC) instanceof JSONArray) {
                    JSONArray dropLocs = requestJSON.getJSONArray(TransportRequestItem.ACTUAL_DROP_LOC);
                    if (dropLocs != null) {
                        if (dropLocs.length() > 0) {
                            // Only the last actualdroploc entry is read. This lets
                            // updateTransportReqStatusToCompleted append a newer point that
                            // replaces the earlier one.
                            JSONObject loc = dropLocs.getJSONObject(dropLocs.length() - 1);
                            if (loc.has(TransportRequestItem.COORDINATES)) {
                                JSONArray aCoordinatesobj = loc.getJSONArray(TransportRequestItem.COORDINATES);
                                if (aCoordinatesobj.length() == 2) {
                                    Position aPsn = new Position();

                                    this.actualDropLongitude = aCoordinatesobj.getDouble(0);
                                    this.actualDropLatitude = aCoordinatesobj.getDouble(1);
                                    aPsn.setLatitude(actualDropLatitude);
                                    aPsn.setLongitude(actualDropLongitude);
                                    latLngActDropLst.add(aPsn);
                                }
                            }
                        }
                    }
                }
            }

            if (requestJSON.has(TransportRequestItem.CUSTOMERNAME)) {
                this.customerName = requestJSON.getString(TransportRequestItem.CUSTOMERNAME);
            }

            // customer is either an object carrying _id or the id itself as a string.
            if (requestJSON.has(TransportRequestItem.CUSTOMER)) {
                if (requestJSON.get(TransportRequestItem.CUSTOMER) instanceof JSONObject) {
                    JSONObject cust = requestJSON.getJSONObject(TransportRequestItem.CUSTOMER);
                    if (cust.has(TransportRequestItem.CUSTOMER_ID)) {
                        this.customerId = cust.getString(TransportRequestItem.CUSTOMER_ID);
                    }
                } else {
                    this.customerId = requestJSON.getString(TransportRequestItem.CUSTOMER);
                }
            }

            if (requestJSON.has(TransportRequestItem.ASSIGNEDTIME)) {
                String value = requestJSON.getString(TransportRequestItem.ASSIGNEDTIME);
                // The string "null" means no time and leaves assignedTime null.
                if (value != null && !value.equals("null")) {
                    assignedTime = aFormat.parse(value);
                }
            }

            if (requestJSON.has(TransportRequestItem.TRACKINGSTARTTIME)) {
                String value = requestJSON.getString(TransportRequestItem.TRACKINGSTARTTIME);
                if (value != null && !value.equals("null")) {
                    trackingStartTime = aFormat.parse(value);
                }
            }

            if (requestJSON.has(TransportRequestItem.TRACKINGENDTIME)) {
                String value = requestJSON.getString(TransportRequestItem.TRACKINGENDTIME);
                if (value != null && !value.equals("null")) {
                    trackingEndTime = aFormat.parse(value);
                }
            }


            if (requestJSON.has(TransportRequestItem.DRIVER_CONTACT)) {
                // The contact may be stored as a string or a number; a number is turned into its
                // decimal string.
                String contact = requestJSON.optString(TransportRequestItem.DRIVER_CONTACT, null);
                if (contact != null) {
                    this.driverContact = contact;
                } else {
                    this.driverContact = String.valueOf(requestJSON.getLong(TransportRequestItem.DRIVER_CONTACT));
                }
            }

            if (requestJSON.has(TransportRequestItem.MIN_DISTANCE)) {
                String value = requestJSON.getString(TransportRequestItem.MIN_DISTANCE);
                if (value != null && !value.equals("null")) {
                    // A non-numeric string throws NumberFormatException. Neither catch below
                    // handles it, so it leaves the constructor.
                    actualdistance = Float.parseFloat(value);
                }
            }

            if (requestJSON.has(TransportRequestItem.ACTUAL_DISTANCE)) {
                String value = requestJSON.getString(TransportRequestItem.ACTUAL_DISTANCE);
                if (value != null && !value.equals("null")) {
                    // Read after mindistance, so actualdistance replaces it when both exist.
                    actualdistance = Float.parseFloat(value);
                }
            }

            if (requestJSON.has(TransportRequestItem.EST_DIST)) {
                String value = requestJSON.getString(TransportRequestItem.EST_DIST);
                if (value != null && !value.equals("null")) {
                    mEstDist = Float.parseFloat(value);
                }
            }

            if (requestJSON.has(TransportRequestItem.CAPACITY)) {
                String value = requestJSON.getString(TransportRequestItem.CAPACITY);
                if (value != null && !value.equals("null")) {
                    mCapacity = Float.parseFloat(value);
                }
            }

            // Only an object form of route is read. Its coordinates array is required, and a
            // missing one ends parsing.
            if (requestJSON.has(TransportRequestItem.ROUTE)) {
                if (requestJSON.get(TransportRequestItem.ROUTE) instanceof JSONObject) {
                    JSONObject routeObj = requestJSON.getJSONObject(TransportRequestItem.ROUTE);
                    JSONArray coordinatesObj = routeObj.getJSONArray(TransportRequestItem.COORDINATES);
                    for (int i = 0; coordinatesObj != null && i < coordinatesObj.length(); i++) {
                        JSONArray obj = coordinatesObj.getJSONArray(i);
                        Position pos = new Position();
                        // Points without exactly two numbers are dropped, so the list can be
                        // shorter than the array.
                        if (obj.length() == 2) {
                            pos.setLongitude(obj.getDouble(0));
                            pos.setLatitude(obj.getDouble(1));
                            latLngPositionLst.add(pos);
                        }
                    }

                }
            }

            if (requestJSON.has(TransportRequestItem.LOADUNLOAD)) {
                JSONArray loadUnloadObj = requestJSON.getJSONArray(TransportRequestItem.LOADUNLOAD);
                // Counted before the entries are checked, so the count includes entries that are
                // skipped or still open.
                isLoadingArrLength = loadUnloadObj.length();
                if (loadUnloadObj != null && loadUnloadObj.length() > 0) {

                    for (int i = 0; i < loadUnloadObj.length(); i++) {
                        JSONArray timeObj = loadUnloadObj.getJSONArray(i);

                        if (timeObj.length() == 2) {
                            //The waiting times
                            if (timeObj.getString(0) != null && timeObj.getString(1) != null) {

                                // An interval with a "null" end is neither summed nor listed in
                                // mWaitingTimes.
                                if (timeObj.getString(0).equals("null") || timeObj.getString(1).equals("null")) {
                                    continue;
                                }

                                Date startTime = aFormat.parse(timeObj.getString(0));
                                Date endTime = aFormat.parse(timeObj.getString(1));

                                // Milliseconds are added per closed pair. For example,
                                // [10:00:00.000, 10:05:00.000] adds 300000.
                                long dur = endTime.getTime() - startTime.getTime();
                                this.mLoadUnloadDuration += dur;

                                ArrayList<Date> times = new ArrayList<Date>();
                                times.add(startTime);
                                times.add(endTime);

                                mWaitingTimes.add(times);
                            }
                        } else if (i == loadUnloadObj.length() - 1) {
                            // Only the last entry may be open. For example, [[s1,e1],[s2]] lists
                            // both, sums only e1 - s1, and sets ongoingLoadStartTime to s2. A
                            // one-item entry earlier in the array is ignored.
                            if (timeObj.length() == 1) {
                                if (timeObj.getString(0) != null && !timeObj.getString(0).equals("null")) {
                                    //This means we have an in progress running time
                                    this.ongoingLoadStartTime = aFormat.parse(timeObj.getString(0));

                                    ArrayList<Date> times = new ArrayList<Date>();
                                    times.add(ongoingLoadStartTime);

                                    mWaitingTimes.add(times);
                                    this.isOngoingLoading = true;
                                }
                            }
                        }
                    }
                }
            }

            // Any single-timestamp entry marks auto loading, and a later one replaces an earlier
            // start. Closed pairs are not summed.
            if (requestJSON.has(TransportRequestItem.AUTO_LOADUNLOAD)) {
                JSONArray loadAutoLoadUnloadObj = requestJSON.getJSONArray(TransportRequestItem.AUTO_LOADUNLOAD);
                if (loadAutoLoadUnloadObj != null && loadAutoLoadUnloadObj.length() > 0) {
                    for (int i = 0; i < loadAutoLoadUnloadObj.length(); i++) {
                        JSONArray timeObj = loadAutoLoadUnloadObj.getJSONArray(i);
                        if (timeObj.length() == 1) {
                            // Unlike the manual list, the string "null" is not filtered here, so
                            // it ends parsing with a ParseException.
                            this.ongoingAutoLoadStartTime = aFormat.parse(timeObj.getString(0));
                            this.isAutoOngoingLoading = true;
                        }
                    }
                }
            }

            if (requestJSON.has(TransportRequestItem.RATE_PLAN)) {
                // A rateplan object must carry _id, or parsing stops. Any other value is stored as
                // its string.
                if (requestJSON.get(TransportRequestItem.RATE_PLAN) instanceof JSONObject) {
                    JSONObject rp = requestJSON.getJSONObject(TransportRequestItem.RATE_PLAN);
                    if (rp != null) {
                        this.mRateplanId = rp.getString(TransportRequestItem.ID);
                    }
                } else if (requestJSON.has(TransportRequestItem.RATE_PLAN) && !(requestJSON.get(TransportRequestItem.RATE_PLAN) instanceof JSONObject)) {
                    this.mRateplanId = requestJSON.getString(TransportRequestItem.RATE_PLAN);
                }
            }


            if (requestJSON.has(TransportRequestItem.VEHICLE)) {
                if (requestJSON.getString(TransportRequestItem.VEHICLE) != null) {
                    this.vehicleId = requestJSON.getString(TransportRequestItem.VEHICLE);
                } else {
                    this.vehicleId = "";
                }
            }

            // numitems must be an int-compatible value, or parsing stops here.
            if (requestJSON.has(TransportRequestItem.NUM_ITEMS)) {
                this.numItems = (float) requestJSON.getInt(TransportRequestItem.NUM_ITEMS);
            }

            // loadtimecost feeds loadTimeCost here and mWaitCost again below.
            if (requestJSON.has(TransportRequestItem.LOAD_TIME_COST)) {
                this.loadTimeCost = requestJSON.optDouble(TransportRequestItem.LOAD_TIME_COST, 0);
            }

            if (requestJSON.has(TransportRequestItem.TRIP_COST)) {
                this.tripCost = requestJSON.optDouble(TransportRequestItem.TRIP_COST, 0);
            }

            if (requestJSON.has(TransportRequestItem.EST_COST)) {
                mEstCost = requestJSON.optDouble(TransportRequestItem.EST_COST, 0);
            }

            // estcostr must be an object. Missing bounds default to 0.
            if (requestJSON.has(TransportRequestItem.EST_COST_RANGE)) {
                JSONObject estRng = requestJSON.getJSONObject(TransportRequestItem.EST_COST_RANGE);
                mEstCostUpper = estRng.optDouble(TransportRequestItem.EST_COST_RANGE_UPPER, 0);
                mEstCostLower = estRng.optDouble(TransportRequestItem.EST_COST_RANGE_LOWER, 0);
            }

            if (requestJSON.has(TransportRequestItem.EST_DRV_EARN_UPPER)) {
                mDrvEarnings_upper = requestJSON.optDouble(TransportRequestItem.EST_DRV_EARN_UPPER, 0);
            }

            if (requestJSON.has(TransportRequestItem.EST_DRV_EARN_LOWER)) {
                mDrvEarnings_lower = requestJSON.optDouble(TransportRequestItem.EST_DRV_EARN_LOWER, 0);
            }

            // Same key as loadTimeCost, copied into the wait cost that getWaitCost returns.
            if (requestJSON.has(TransportRequestItem.LOAD_TIME_COST)) {
                this.mWaitCost = requestJSON.optDouble(TransportRequestItem.LOAD_TIME_COST, 0);
            }

            if (requestJSON.has(TransportRequestItem.NIGHT_COST)) {
                this.mNightCost = requestJSON.optDouble(TransportRequestItem.NIGHT_COST, 0);
            }

            if (requestJSON.has(TransportRequestItem.POD_COST)) {
                this.mPODCost = requestJSON.optDouble(TransportRequestItem.POD_COST, 0);
            }

            if (requestJSON.has(TransportRequestItem.LABOUR_COST)) {
                this.mLabourCost = requestJSON.optDouble(TransportRequestItem.LABOUR_COST, 0);
            }

            if (requestJSON.has(TransportRequestItem.TOLL_COST)) {
                this.mTollCost = requestJSON.optDouble(TransportRequestItem.TOLL_COST, 0);
            }

            if (requestJSON.has(TransportRequestItem.TRAFFIC_COST)) {
                this.mTrafficCost = requestJSON.optDouble(TransportRequestItem.TRAFFIC_COST, 0);
            }

            if (requestJSON.has(TransportRequestItem.PARKING_COST)) {
                this.mParkingCost = requestJSON.optDouble(TransportRequestItem.PARKING_COST, 0);
            }

            if (requestJSON.has(TransportRequestItem.GSTTAX)) {
                this.mGsttax = requestJSON.optDouble(TransportRequestItem.GSTTAX, 0);
            }

            if (requestJSON.has(TransportRequestItem.GSTTAX)) {
                this.mGsttax = requestJSON.optDouble(TransportRequestItem.GSTTAX, 0);
            }

            if (requestJSON.has(TransportRequestItem.CASHBACK)) {
                this.mCashback = requestJSON.optDouble(TransportRequestItem.CASHBACK, 0);
            }

            if (requestJSON.has(TransportRequestItem.PAID_AMOUNT)) {
                this.paidAmount = requestJSON.optDouble(TransportRequestItem.PAID_AMOUNT, 0);
            }

            if (requestJSON.has(TransportRequestItem.DISCOUNT)) {
                this.discount = requestJSON.optDouble(TransportRequestItem.DISCOUNT, 0);
            }

            if (requestJSON.has(TransportRequestItem.BALANCE)) {
                this.balance = requestJSON.optDouble(TransportRequestItem.BALANCE, 0);
            }


            // getBoolean accepts true/false or their string forms; any other value ends parsing.
            if (requestJSON.has(TransportRequestItem.DRIVER_COLLECT_CASH)) {
                this.cashCollectionEnabled = requestJSON.getBoolean(TransportRequestItem.DRIVER_COLLECT_CASH);
            }

            if (requestJSON.has(TransportRequestItem.PAYMENT_METHOD)) {
                this.mPaymentMethod = requestJSON.optString(TransportRequestItem.PAYMENT_METHOD);
            }

            // The true fallback applies only when the key exists but its value cannot be read as a
            // boolean.
            if (requestJSON.has(TransportRequestItem.USE_WALLET)) {
                this.mApplyWallet = requestJSON.optBoolean(TransportRequestItem.USE_WALLET, true);
            }

            if (requestJSON.has(TransportRequestItem.USE_CASHBACK)) {
                this.mApplyCB = requestJSON.optBoolean(TransportRequestItem.USE_CASHBACK, true);
            }

            // podcollection must be an object. Enabled and status are read independently.
            if (requestJSON.has(TransportRequestItem.PODCOLLECTION)) {
                JSONObject podObj = requestJSON.getJSONObject(TransportRequestItem.PODCOLLECTION);
                if (podObj.has(TransportRequestItem.PODCOLLECTION_ENABLED)) {
                    this.podCollectionEnabled = podObj.getBoolean(TransportRequestItem.PODCOLLECTION_ENABLED);
                }

                if (podObj.has(TransportRequestItem.POD_COLLECTION_STATUS)) {
                    this.podStatus = podObj.getString(TransportRequestItem.POD_COLLECTION_STATUS);
                }
            }

            if (requestJSON.has(TransportRequestItem.CASH_PICKUP)) {
                pickupCashCollEnabled = requestJSON.getBoolean(TransportRequestItem.CASH_PICKUP);
            }

            if (requestJSON.has(TransportRequestItem.IS_MULTIDROP)) {
                this.mIsMultiDrop = requestJSON.getBoolean(TransportRequestItem.IS_MULTIDROP);
            }

            if (requestJSON.has(TransportRequestItem.IS_CLOSEKMENTRY)) {
                // A value that cannot be read as a boolean counts as false.
                this.isclosekmentry = requestJSON.optBoolean(TransportRequestItem.IS_CLOSEKMENTRY, false);
            }

            if (requestJSON.has(TransportRequestItem.DELAYED)) {
                this.mIsDelayed = requestJSON.getBoolean(TransportRequestItem.DELAYED);
            }

            // The cancel reason is read only for canceled requests; other statuses leave it null.
            if (mstatus != null && mstatus.equals(CANCELED)) {
                if (requestJSON.has(CANCEL_REASON)) {
                    this.mCancelReason = requestJSON.getString(CANCEL_REASON);
                }
            }

            if (requestJSON.has(TransportRequestItem.INVOICE_NO)) {
                this.mInvoiceNo = requestJSON.getString(TransportRequestItem.INVOICE_NO);
            }

            // Repeats the enabled read into the second POD flag, so isPodCollection and
            // isPODCollection return the same value.
            if (requestJSON.has(TransportRequestItem.PODCOLLECTION)) {
                JSONObject podObj = requestJSON.getJSONObject(TransportRequestItem.PODCOLLECTION);
                if (podObj.has(TransportRequestItem.PODCOLLECTION_ENABLED)) {
                    this.isPodCollection = podObj.getBoolean(TransportRequestItem.PODCOLLECTION_ENABLED);
                }
            }

            if (requestJSON.has(TransportRequestItem.TID)) {
                this.tripId = requestJSON.getString(TransportRequestItem.TID);
            }

            if (requestJSON.has(TransportRequestItem.DRIVER)) {
                this.mDriverid = requestJSON.getString(TransportRequestItem.DRIVER);
            }

            if (requestJSON.has(TransportRequestItem.DRIVER_NAME)) {
                this.mDriverName = requestJSON.getString(TransportRequestItem.DRIVER_NAME);
            }

            if (requestJSON.has(TransportRequestItem.REG_NO)) {
                this.mRegNo = requestJSON.optString(TransportRequestItem.REG_NO, null);
            }

            if (requestJSON.has(TransportRequestItem.MODEL)) {
                this.mModel = requestJSON.getString(TransportRequestItem.MODEL);
            }

            if (requestJSON.has(TransportRequestItem.LOADAREATYPE)) {
                this.mLoadAreaType = requestJSON.getString(TransportRequestItem.LOADAREATYPE);
            }

            // Stored as the raw name. getDisplayTripType compares it to TransportType names.
            if (requestJSON.has(TransportRequestItem.TRANSPORT_TYPE)) {
                this.mTripType = requestJSON.getString(TransportRequestItem.TRANSPORT_TYPE);
            }

            if (requestJSON.has(TransportRequestItem.ATTACHMENT_TYPE)) {
                this.mAttachmentType = requestJSON.getString(TransportRequestItem.ATTACHMENT_TYPE);
            }


            if (requestJSON.has(TransportRequestItem.GOODS_DESCRIPTION)) {
                this.mGoodsDesc = requestJSON.getString(TransportRequestItem.GOODS_DESCRIPTION);
            }

            // Read after loadareatype, so this key wins when both exist.
            if (requestJSON.has(TransportRequestItem.VLOADAREATYPE)) {
                this.mLoadAreaType = requestJSON.getString(TransportRequestItem.VLOADAREATYPE);
            }

            if (requestJSON.has(TransportRequestItem.UPDATED_AT)) {
                updatedAt = aFormat.parse(requestJSON.getString(TransportRequestItem.UPDATED_AT));
            }

            if (requestJSON.has(TransportRequestItem.POLYLINE)) {
                this.mPolyline = requestJSON.optString(TransportRequestItem.POLYLINE, "");
            }

            if (requestJSON.has(TransportRequestItem.EST_POLYLINE)) {
                this.mEstPolyline = requestJSON.optString(TransportRequestItem.EST_POLYLINE, "");
            }

            if (requestJSON.has(TransportRequestItem.TRIP_DURN)) {
                this.mTripDurn = requestJSON.optLong(TransportRequestItem.TRIP_DURN, 0);
            }

            if (requestJSON.has(TransportRequestItem.WAIT_DURN)) {
                this.mWaitDurn = requestJSON.optLong(TransportRequestItem.WAIT_DURN, 0);
            }

            //invoice id or object
            if (requestJSON.has(TransportRequestItem.INVOICE_ID)) {
                // An invoice object is wrapped in Invoice; any other value is kept as the id
                // string.
                if (requestJSON.get(TransportRequestItem.INVOICE_ID) instanceof JSONObject) {
                    JSONObject invObj = requestJSON.getJSONObject(TransportRequestItem.INVOICE_ID);
                    if (invObj != null) {
                        mInvoiceObj = new Invoice(invObj);
                    }
                } else {
                    mInvoiceId = requestJSON.optString(TransportRequestItem.INVOICE_ID, null);
                }
            }

            // otp must be int-compatible, or parsing stops here.
            if (requestJSON.has(TransportRequestItem.OTP)) {
                mOtp = requestJSON.getInt(TransportRequestItem.OTP);
            }

            if (requestJSON.has(TransportRequestItem.COUPON)) {
                mCoupon = requestJSON.getString(TransportRequestItem.COUPON);
            }

            // drivereta must be an object, and the reference is kept so setETALoc can edit it
            // later.
            if (requestJSON.has(TransportRequestItem.DRIVERETA)) {
                mDriverETAJSON = requestJSON.getJSONObject(TransportRequestItem.DRIVERETA);
                if (mDriverETAJSON.has(TransportRequestItem.DRIVERETA_DIST)) {
                    String value = mDriverETAJSON.optString(TransportRequestItem.DRIVERETA_DIST, "0");
                    if (value != null && !value.equals("null")) {
                        // Metres to whole kilometres, for example "2600" gives 2.6, which rounds
                        // to 3, and "400" gives 0.
                        mETADist = Math.round(Float.parseFloat(value) / 1000);
                    }
                }

                if (mDriverETAJSON.has(TransportRequestItem.DRIVERETA_TIME)) {
                    this.mETAmins = mDriverETAJSON.optLong(TransportRequestItem.DRIVERETA_TIME, 0);
                }
            }

            if (requestJSON.has(TransportRequestItem.DRV_RATING)) {
                // The rating is parsed from its string form, so a numeric JSON value works as
                // well.
                String value = requestJSON.optString(TransportRequestItem.DRV_RATING, "0");
                if (value != null && !value.equals("null")) {
                    mDrvRating = Float.parseFloat(value);
                }
            }

            if (requestJSON.has(TransportRequestItem.RIDE_COST)) {
                this.mRideCost = requestJSON.optDouble(TransportRequestItem.RIDE_COST, 0);
            }

            if (requestJSON.has(TransportRequestItem.CONVENIENCE_FEE)) {
                this.mConvFee = requestJSON.optDouble(TransportRequestItem.CONVENIENCE_FEE, 0);
            }

            if (requestJSON.has(TransportRequestItem.CANCEL_FEE)) {
                this.mCancelFee = requestJSON.optDouble(TransportRequestItem.CANCEL_FEE, 0);
            }


            if (requestJSON.has(TransportRequestItem.EST_DURN)) {
                this.mEstDuration = requestJSON.optLong(TransportRequestItem.EST_DURN, 0);
            }

            // openkm and closekm replace the -1 defaults only when present, and must be
            // int-compatible.
            if (requestJSON.has(TransportRequestItem.OPENKM)) {
                this.mOpenKm = requestJSON.getInt(TransportRequestItem.OPENKM);
            }

            if (requestJSON.has(TransportRequestItem.CLOSEKM)) {
                this.mCloseKm = requestJSON.getInt(TransportRequestItem.CLOSEKM);
            }

            if (requestJSON.has(TransportRequestItem.RP_DESC)) {
                this.mRpDesc = requestJSON.optString(TransportRequestItem.RP_DESC, null);
            }


            // optString with a null fallback gives null when city is missing.
            if (requestJSON.has(TransportRequestItem.CITY)) {
                this.mCity = requestJSON.optString(TransportRequestItem.CITY, null);
            }


        } catch (JSONException e) {
            // Logs the whole JSON and then the message. Fields after the failing key keep their
            // defaults.
            TELogger.log(Log.ERROR, TAG, this.requestJSON.toString());
            TELogger.log(Log.ERROR, TAG, e.getMessage());
        } catch (ParseException e) {
            // Raised by a timestamp that does not match the UTC pattern. It has the same effect of
            // stopping the parse at that key.
            TELogger.log(Log.ERROR, TAG, e.getMessage());
        }
    }

    /**
     * Formats the schedule in the device's default time zone, not UTC, as day, short month, year
     * and 12-hour time with an AM/PM marker. It requires a non-null scheduleDate.
     */
    @Override
    public String toString() {
        SimpleDateFormat aFormat = new SimpleDateFormat("dd MMM yyyy hh:mm a");
        return aFormat.format(this.scheduleDate) + " is  " + this.mstatus;
    }

    /**
     * The status is written first. A Point is then appended to the actual drop list, and since
     * parseJSON reads only the last entry, this point becomes the actual drop. When actualdroploc
     * is absent or not an array, a new list holding only this point is stored.
     */
    public static JSONObject updateTransportReqStatusToCompleted(JSONObject obj, double latitude, double longitude) {
        try {
            obj.put(TransportRequestItem.STATUS, TransportRequestItem.COMPLETED);

            JSONArray droplocs = obj.optJSONArray(TransportRequestItem.ACTUAL_DROP_LOC);
            JSONObject coords = new JSONObject();
            coords.put(TransportRequestItem.TYPE, TransportRequestItem.VALUE_POINT);
            JSONArray dropLoc = new JSONArray();
            dropLoc.put(0, longitude);
            dropLoc.put(1, latitude);
            coords.put(TransportRequestItem.COORDINATES, dropLoc);

            if (droplocs == null) {
                droplocs = new JSONArray();
            }
            droplocs.put(coords);
            obj.put(TransportRequestItem.ACTUAL_DROP_LOC, droplocs);

            return obj;
        } catch (JSONException e) {

            // When a put fails, callers get null instead of the partly edited object; the status
            // may already have been written.
            return null;
        }
    }

    /**
     * Marks the request IN_PROGRESS and stores the given point as actualpickuploc. The point is
     * one object, the form parseJSON reads, and it replaces any earlier value. JSON errors are
     * swallowed.
     */
    public static void updateTransportReqStatusToIn_Progress(JSONObject obj, double latitude, double longitude) {
        try {
            obj.put(TransportRequestItem.STATUS, TransportRequestItem.IN_PROGRESS);

            JSONObject coords = new JSONObject();
            coords.put(TransportRequestItem.TYPE, TransportRequestItem.VALUE_POINT);
            JSONArray pickUpLoc = new JSONArray();
            pickUpLoc.put(0, longitude);
            pickUpLoc.put(1, latitude);
            coords.put(TransportRequestItem.COORDINATES, pickUpLoc);
            // Coordinates follow the same [longitude, latitude] order that parseJSON expects.
            obj.put(TransportRequestItem.ACTUAL_PICKUP_LOC, coords);
        } catch (JSONException e) {

        }
    }

    /**
     * Opens or closes a manual load/unload interval in the JSON and sets the status to match.
     * Sequence example: [[s1,e1]] with (s2, null) becomes [[s1,e1],[s2]] with status WAITING, and
     * then (null, e2) becomes [[s1,e1],[s2,e2]] with status IN_PROGRESS.
     */
    public static void updateTransportReqLoadUnload(JSONObject obj, Date startTime, Date endTime) {
        try {
            JSONArray loadUnloadTimesObj = null;
            if (obj.has(TransportRequestItem.LOADUNLOAD)) {
                loadUnloadTimesObj = obj.getJSONArray(TransportRequestItem.LOADUNLOAD);
            } else {
                loadUnloadTimesObj = new JSONArray();
                obj.put(TransportRequestItem.LOADUNLOAD, loadUnloadTimesObj);
            }
            JSONArray timesObj = null;
            // An end time with existing entries closes the last entry and resumes the trip. An end
            // time on an empty array falls to the else branch and opens a new entry instead.
            if (loadUnloadTimesObj.length() > 0 && endTime != null) {
                timesObj = loadUnloadTimesObj.getJSONArray(loadUnloadTimesObj.length() - 1);
                obj.put(TransportRequestItem.STATUS, TransportRequestItem.IN_PROGRESS);
            } else {
                if (loadUnloadTimesObj.length() > 0) {

                    timesObj = loadUnloadTimesObj.getJSONArray(loadUnloadTimesObj.length() - 1);
                    // A closed last entry gets a fresh entry after it. An open last entry is
                    // reused, so calling twice with a start only replaces the open start rather
                    // than adding a second open entry.
                    if (timesObj != null && timesObj.length() > 1) {
                        timesObj = new JSONArray();
                        loadUnloadTimesObj.put(timesObj);
                    }
                } else {
                    timesObj = new JSONArray();
                    loadUnloadTimesObj.put(timesObj);
                }
                obj.put(TransportRequestItem.STATUS, TransportRequestItem.WAITING);
            }

            // Timestamps are written in the same UTC pattern that parseJSON reads, so the edited
            // JSON parses back into mWaitingTimes.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            if (startTime != null) {
                timesObj.put(0, df.format(startTime));
            }
            if (endTime != null) {
                timesObj.put(1, df.format(endTime));
            }
        } catch (JSONException e) {

        }
    }

    /**
     * Sets the status of one dropaddr entry to REACHED. It does nothing without a dropaddr array,
     * with an index outside it, or when the entry is an empty object.
     */
    public static void updateTransportReqDropReached(JSONObject obj, int dropIndex) {
        try {
            if (!obj.has(TransportRequestItem.DROP_ADDR_STR)) {
                return;
            }
            JSONArray dropAddr = obj.getJSONArray(TransportRequestItem.DROP_ADDR_STR);
            if (dropIndex < 0 || dropIndex >= dropAddr.length()) {
                return;
            }

            JSONObject addrObj = dropAddr.getJSONObject(dropIndex);
            if (addrObj != null && addrObj.length() > 0) {
                addrObj.put(TransportRequestItem.DROP_ADDR_STATUS, TransportRequestItem.DROP_ADDR_STATUS_REACHED);
            }
        } catch (JSONException e) {

        }
    }


    /**
     * Reads the booked pickup without building a full item. It returns null when pickuploc is
     * missing, empty, has no coordinates or does not hold exactly two numbers.
     */
    public static Position getPickupPosition(JSONObject obj) {
        Position pos = null;
        if (obj.has(TransportRequestItem.PICKUP_LOC)) {
            try {

                JSONObject aLocObj = obj.getJSONObject(TransportRequestItem.PICKUP_LOC);
                if (aLocObj != null && aLocObj.length() > 0) {
                    if (aLocObj.has(TransportRequestItem.COORDINATES)) {
                        JSONArray aCoordinatesobj = aLocObj.getJSONArray(TransportRequestItem.COORDINATES);
                        if (aCoordinatesobj.length() == 2) {
                            pos = new Position();
                            pos.setLatitude(aCoordinatesobj.getDouble(1));
                            pos.setLongitude(aCoordinatesobj.getDouble(0));
                        }
                    }
                }
            } catch (JSONException e) {
                TELogger.log(Log.ERROR, TAG, e.getMessage());
            }
        }
        return pos;
    }

    /**
     * Returns null when assignedtime is absent, holds the string "null", or does not match the UTC
     * pattern; errors are only logged.
     */
    public static Date getAssignedTime(JSONObject obj) {
        Date assignedTime = null;
        if (obj.has(TransportRequestItem.ASSIGNEDTIME)) {
            SimpleDateFormat aFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            aFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                String value = obj.getString(TransportRequestItem.ASSIGNEDTIME);
                if (value != null && !value.equals("null")) {
                    assignedTime = aFormat.parse(value);
                }

            } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
            } catch (ParseException e) {
                Log.e(TAG, e.getMessage());
            }
        }
        return assignedTime;
    }

    /**
     * Sets the status of one dropaddr entry to COMPLETED. A missing array or an empty entry leaves
     * the JSON unchanged, and JSON errors are swallowed.
     */
    public static void updateTransportReqDropCompleted(JSONObject obj, int dropIndex) {
        try {
            if (!obj.has(TransportRequestItem.DROP_ADDR_STR)) {
                return;
            }
            JSONArray dropAddr = obj.getJSONArray(TransportRequestItem.DROP_ADDR_STR);
            if (dropIndex < 0 || dropIndex > dropAddr.length()) {
                return;
            }

            JSONObject addrObj = dropAddr.getJSONObject(dropIndex);
            if (addrObj != null && addrObj.length() > 0) {
                addrObj.put(TransportRequestItem.DROP_ADDR_STATUS, TransportRequestItem.DROP_ADDR_STATUS_COMPLETED);
            }
        } catch (JSONException e) {

        }
    }

    /**
     * Drops the last autoloadunloadtimes entry by storing a copy without it. An absent or empty
     * array is left as it is.
     */
    public static void resetLastTransportReqAutoLoadUnload(JSONObject obj) {
        try {
            JSONArray autoLoadUnloadTimesObj = null;
            if (obj.has(TransportRequestItem.AUTO_LOADUNLOAD)) {
                autoLoadUnloadTimesObj = obj.getJSONArray(TransportRequestItem.AUTO_LOADUNLOAD);
                if (autoLoadUnloadTimesObj != null && autoLoadUnloadTimesObj.length() > 0) {
                    JSONArray newUnloadLoadTimesObj = TransportRequestItem.RemoveJSONArray(autoLoadUnloadTimesObj, autoLoadUnloadTimesObj.length() - 1);
                    obj.put(TransportRequestItem.AUTO_LOADUNLOAD, newUnloadLoadTimesObj);
                }
            }
        } catch (JSONException e) {

        }
    }

    /**
     * Automatic counterpart of updateTransportReqLoadUnload that leaves the status alone. An end
     * time closes the last entry; any other call appends a new entry, even if the last one is
     * still open.
     */
    public static void updateTransportReqAutoLoadUnload(JSONObject obj, Date startTime, Date endTime) {
        try {
            JSONArray loadAutoLoadUnloadTimesObj = null;
            if (obj.has(TransportRequestItem.AUTO_LOADUNLOAD)) {
                loadAutoLoadUnloadTimesObj = obj.getJSONArray(TransportRequestItem.AUTO_LOADUNLOAD);
            } else {
                loadAutoLoadUnloadTimesObj = new JSONArray();
                obj.put(TransportRequestItem.AUTO_LOADUNLOAD, loadAutoLoadUnloadTimesObj);
            }

            JSONArray timesObj = null;
            // For example, [[s1]] with (null, e1) becomes [[s1,e1]], while [[s1]] with (s2, null)
            // becomes [[s1],[s2]].
            if (loadAutoLoadUnloadTimesObj.length() > 0 && endTime != null) {
                timesObj = loadAutoLoadUnloadTimesObj.getJSONArray(loadAutoLoadUnloadTimesObj.length() - 1);
            } else {
                timesObj = new JSONArray();
                loadAutoLoadUnloadTimesObj.put(timesObj);
            }

            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            df.setTimeZone(TimeZone.getTimeZone("UTC"));

            if (startTime != null) {
                timesObj.put(0, df.format(startTime));
            }
            if (endTime != null) {
                timesObj.put(1, df.format(endTime));
            }
        } catch (JSONException e) {

        }
    }

    /**
     * Builds one address object for a pickup or a drop. autocompaddr is always set, and the other
     * parts are set only when non-empty.
     */
    public static JSONObject createAddrObject(String autocompAddr, String locality, String city, String state,
                                              String postal_code, String contact, String name, boolean isPickup) {

        JSONObject addrObj = new JSONObject();
        try {
            addrObj.put(TransportRequestItem.ADDR_AUTOCOMPADDR, autocompAddr);
            if (city != null && !city.isEmpty()) {
                addrObj.put(TransportRequestItem.ADDR_CITY, city);
            }
            if (locality != null && !locality.isEmpty()) {
                addrObj.put(TransportRequestItem.ADDR_LOCALITY, locality);
            }
            if (postal_code != null && !postal_code.isEmpty()) {
                addrObj.put(TransportRequestItem.ADDR_POSTALCODE, postal_code);
            }
            if (state != null && !state.isEmpty()) {
                addrObj.put(TransportRequestItem.ADDR_STATE, state);
            }

            String contactKey = TransportRequestItem.ADDR_CONTACT;
            String nameKey = TransportRequestItem.ADDR_CUSTNAME;
            // Drops use dropcontact and dropcustomername, the keys parseJSON reads from dropaddr
            // entries. Pickups use contact and customername.
            if (!isPickup) {
                contactKey = TransportRequestItem.DROP_ADDR_DROPCONTACT;
                nameKey = TransportRequestItem.DROP_ADDR_DROPCUST;
            }

            if (contact != null && !contact.isEmpty()) {
                addrObj.put(contactKey, contact);
            }

            if (name != null && !name.isEmpty()) {
                addrObj.put(nameKey, name);
            }
        } catch (JSONException e) {
            TELogger.log(Log.ERROR, TAG, e.getMessage());
        }
        return addrObj;
    }


    //Pod request item
    public static JSONObject createPODRequestItem(JSONObject obj) {
        // Copies only the keys a POD request needs. Each one is required, and the first missing
        // key throws, is logged, and leaves requestObj holding only the keys copied before it.
        JSONObject requestObj = new JSONObject();
        try {
            requestObj.put(TransportRequestItem.ID, obj.getString(TransportRequestItem.ID));
            requestObj.put(TransportRequestItem.SCHEDULE, obj.getString(TransportRequestItem.SCHEDULE));
            requestObj.put(TransportRequestItem.TID, obj.getString(TransportRequestItem.TID));
            requestObj.put(TransportRequestItem.CUSTOMERNAME, obj.getString(TransportRequestItem.CUSTOMERNAME));
            requestObj.put(TransportRequestItem.PODCOLLECTION, obj.getJSONObject(TransportRequestItem.PODCOLLECTION));
            // Keeps customer in whichever form it has, an object or an id string, as parseJSON
            // accepts both.
            if (obj.get(TransportRequestItem.CUSTOMER) instanceof JSONObject) {
                requestObj.put(TransportRequestItem.CUSTOMER, obj.getJSONObject(TransportRequestItem.CUSTOMER));
            } else {
                requestObj.put(TransportRequestItem.CUSTOMER, obj.getString(TransportRequestItem.CUSTOMER));
            }
        } catch (JSONException e) {
            TELogger.log(Log.ERROR, TAG, obj.toString());
            TELogger.log(Log.ERROR, TAG, e.getMessage());
        }

        return requestObj;
    }

    /**
     * The driver id goes under _id, since CUSTOMER_ID is that literal, and the rating goes under
     * driverrating.
     */
    public static JSONObject createDrvRatingJSON(String driverId, float rating) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(CUSTOMER_ID, driverId);
            jsonObject.put("driverrating", rating);
        } catch (JSONException e) {
            TELogger.log(Log.ERROR, TAG, e.getMessage());
        }
        return jsonObject;
    }

    /**
     * Builds the body of a new request from booking inputs. aScheduleDate and transportType must
     * be non-null, because both are used without a check.
     */
    public static JSONObject createTransportRequestItem(Date aScheduleDate,
                                                        String customerId, String customerName, String cust_contact,
                                                        TransportType transportType, String altcontact, String loadAreaPref,
                                                        String goodsDesc,
                                                        double capacity,
                                                        JSONObject pickupAddrJSON,
                                                        JSONArray dropAddrArr,
                                                        JSONArray dropLocArr,
                                                        JSONObject pickupLocJSON,
                                                        float estDistance,
                                                        double estCost,
                                                        long estDuration,
                                                        boolean cashCollection,
                                                        boolean cashCollAtPickup,
                                                        boolean isMultiDrop,
                                                        String estPolyline,
                                                        String planId) {
        JSONObject aJSON = new JSONObject();
        try {

            SimpleDateFormat aFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            aFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            // The schedule uses the shared UTC pattern so parseJSON can read it back.
            aJSON.put(TransportRequestItem.SCHEDULE, aFormat.format(aScheduleDate));

            aJSON.put(TransportRequestItem.DRIVER_COLLECT_CASH, cashCollection);
            aJSON.put(TransportRequestItem.CASH_PICKUP, cashCollAtPickup);

            //Add pickup
            aJSON.put(TransportRequestItem.PICKUP_LOC, pickupLocJSON);

            // The same pickup point is stored both as pickuploc and as a one-element pickuplocs
            // list, so both readers in parseJSON find it.
            JSONArray lstPickupLoc = new JSONArray();
            lstPickupLoc.put(pickupLocJSON);
            aJSON.put(TransportRequestItem.PICKUP_LOCS, lstPickupLoc);

            aJSON.put(TransportRequestItem.DROP_LOC, dropLocArr);
            aJSON.put(TransportRequestItem.IS_MULTIDROP, isMultiDrop);

            if (loadAreaPref != null && !loadAreaPref.isEmpty()) {
                aJSON.put(TransportRequestItem.LOADAREATYPE, loadAreaPref);
            }

            if (goodsDesc != null && !goodsDesc.isEmpty()) {
                aJSON.put(TransportRequestItem.GOODS_DESCRIPTION, goodsDesc);
            }

            //Add the address arr JSON
            aJSON.put(TransportRequestItem.DROP_ADDR_STR, dropAddrArr);

            //Add the pickup
            aJSON.put(TransportRequestItem.PICKUP_ADDR_STR, pickupAddrJSON);

            // The pickup address is likewise stored singly and as a one-element pickupaddrs list.
            // parseJSON prefers the list, which holds the same object.
            JSONArray lstPickupAddr = new JSONArray();
            lstPickupAddr.put(pickupAddrJSON);
            aJSON.put(TransportRequestItem.PICKUP_ADDRLST_STR, lstPickupAddr);

            //Customer
            aJSON.put(TransportRequestItem.CUSTOMER, customerId);
            // Customer name and contacts are put as passed. org.json drops a key whose value is
            // null, so a null altcontact simply leaves the key out.
            aJSON.put(TransportRequestItem.CUSTOMERNAME, customerName);
            aJSON.put(TransportRequestItem.CUSTOMER_CONTACT, cust_contact);
            aJSON.put(TransportRequestItem.ALT_CUSTOMER_CONTACT, altcontact);
            // Stores the enum name, for example LITE, which getDisplayTripType later maps to
            // display text.
            aJSON.put(TransportRequestItem.TRANSPORT_TYPE, transportType.name());

            aJSON.put(TransportRequestItem.EST_DIST, estDistance);

            aJSON.put(TransportRequestItem.EST_DURN, estDuration);

            aJSON.put(TransportRequestItem.EST_COST, estCost);
            // The estimated route and the rate plan are added only when given.
            if (estPolyline != null) {
                aJSON.put(TransportRequestItem.EST_POLYLINE, estPolyline);
            }
            aJSON.put(TransportRequestItem.CAPACITY, capacity);

            // Marks the request as booked through the app.
            aJSON.put(TransportRequestItem.APP_BOOKING, true);

            if (planId != null) {
                aJSON.put(TransportRequestItem.RATE_PLAN, planId);
            }

        } catch (JSONException e) {
            // Logs the booking inputs to trace which value failed.
            String dbgStr = "Schedule=" + aScheduleDate + " customerid=" + customerId + " custname=" + customerName + " custcontact" + cust_contact;
            dbgStr += " pickupaddr=" + pickupAddrJSON.toString();
            dbgStr += " pickuploc=" + pickupLocJSON.toString();
            dbgStr += " dropaddrs=" + dropAddrArr.toString();
            dbgStr += " droplocs=" + dropLocArr.toString();
            TELogger.log(dbgStr);
            TELogger.log(Log.ERROR, TAG, e.getMessage());
        }

        return aJSON;
    }

    /**
     * Builds a minimal body for ordering again: the schedule in the shared UTC pattern, the
     * payment method when one is given, and the app booking flag.
     */
    public static JSONObject reorderTransportRequestItem(Date aScheduleDate, String payMethod) {
        JSONObject aJSON = new JSONObject();
        try {

            SimpleDateFormat aFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            aFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            aJSON.put(TransportRequestItem.SCHEDULE, aFormat.format(aScheduleDate));

            if (payMethod != null) {
                aJSON.put(TransportRequestItem.PAYMENT_METHOD, payMethod);
            }

            aJSON.put(TransportRequestItem.APP_BOOKING, true);

        } catch (JSONException e) {
            TELogger.log(Log.ERROR, TAG, e.getMessage());
        }

        return aJSON;
    }

    //Helper methods to delete a certain entry
    public static JSONArray RemoveJSONArray(JSONArray arrayJson, int indexToRemove) {

        // Returns a new array holding every element except the one at indexToRemove. For example,
        // [a,b,c] with 1 gives [a,c]. An index outside the array gives a full copy, and the input
        // array is not changed.
        JSONArray outJSONArray = new JSONArray();

        try {

            for (int i = 0; i < arrayJson.length(); i++) {
                if (i == indexToRemove) continue;
                outJSONArray.put(arrayJson.get(i));
            }

        } catch (Exception ex) {

        }

        return outJSONArray;

    }

    /**
     * Conversion of milliseconds to "86 min" or "4 hrs, 16 min".
     */
    public static class DurationFormatter {

        public static String formatDuration(long durationMillis) {
            String hms = "";
            // The long form applies from 120 minutes, because the whole-hour quotient must exceed
            // 1. For example, 86 minutes gives "86 min" and 119 minutes gives "119 min". For 256
            // minutes, toHours gives 4 and MINUTES.toSeconds(4) gives 240, the same number as four
            // hours in minutes, so the remainder is 16 and the result is "4 hrs, 16 min".
            if (TimeUnit.MILLISECONDS.toMinutes(durationMillis) / 60 > 1) {


                //We have a time of 2 hours or more
                hms = String.format("%d hrs, %d min",
                        TimeUnit.MILLISECONDS.toHours(durationMillis),
                        TimeUnit.MILLISECONDS.toMinutes(durationMillis) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toHours(durationMillis)));
            } else {
                // Minutes are truncated, so 59999 ms gives "0 min".
                hms = String.format("%d min",
                        TimeUnit.MILLISECONDS.toMinutes(durationMillis));
            }

            return hms;
        }
    }

    /**
     * Trip kinds. Their names are stored under transporttype and compared in getDisplayTripType,
     * so renaming a constant changes both the stored JSON and the display mapping.
     */
    public enum TransportType {
        SINGLE,
        MULTI,
        DAY,
        CARGO_POOL_CLIENT,
        LITE,
        OUTSTATION,
    }
}
