/*
 * Holds the app's fixed values as static fields: configuration key strings (the names ending in
 * _CFG or _CGF), typed values declared beside keys of the same stem, relative API paths, a
 * built-in city list as JSON, map zoom levels, Intent extra keys, result codes and broadcast
 * action names. The class has no state or behaviour of its own. Other classes read the fields
 * directly, as SplashActivity does with SPLASH_DURATION.
 */
package net.solsavan.customer;

public class Constants {
    //Drop Points Max
    public static final String DROP_POINTS_MAX_CGF = "drop_points_max";
    /**
     * These limits are longs, so comparing them with int counters widens the counter without a
     * cast.
     */
    public static final long DROP_POINTS_MAX = 5;

    public static final String UNPAID_TRIPS_MAX_CGF = "unpaid_trips_max";
    public static final long UNPAID_TRIPS_MAX = 3;

    //Assign wait time
    public static final String CUSTAPP_ASSIGN_WAIT_CFG = "customer_assign_wait";
    /**
     * The product 60 * 15 * 1000 is computed in int arithmetic and gives 900000 milliseconds,
     * which is 15 minutes, before it widens to long. Raising the minutes past about 35791 would
     * overflow int before the widening happens.
     */
    public static final long CUSTAPP_ASSIGN_WAIT = 60 * 15 * 1000; //15 mins

    public static final String CUSTAPP_CONVFEE_TERMS_CFG = "customer_show_convfeeterms";
    public static final boolean CUSTAPP_CONVFEE_TERMS = false;

    public static final String CUSTAPP_AUTO_APPLY_OFFER_CFG = "customer_autoapplyoffer";
    public static final boolean CUSTAPP_AUTO_APPLY_OFFER = true;

    public static final String CUSTAPP_MAX_CB_CFG = "cust_max_cashback";
    public static final double CUSTAPP_MAX_CB = 250d;

    public static final String CUSTAPP_REFER_MSG_CFG = "cust_refer_msg";
    public static final String CUSTAPP_SHARELINK_MSG_CFG = "cust_sharelink_msg";


    public static final String CUSTOMER_SUPPORT_CFG="customer_support";
    /**
     * Kept as a String so the full digit run, including any leading zero, survives. The entries in
     * CITIES_LIST carry their own custsupp values in the same string form.
     */
    public static final String CUSTOMER_SUPPORT="9000000001";

    public static final String PLACES_CUSTOM_CFG="places_use_custom";
    public static final boolean PLACES_CUSTOM=true;

    public static final String PLACESAPI_SESSION_CFG="placesapi_session";
    public static final boolean PLACESAPI_SESSION = false;

    //Places min Text Count
    public static final String PLACES_TEXT_THRESHOLD_CFG="places_text_threshold";
    public static final int PLACES_TEXT_THRESHOLD= 3 ;

    //Places Query  Wait time
    public static final String PLACES_QUERY_WAITTIMEMS_CFG="places_query_waittimems";
    /**
     * The name marks this as milliseconds, so 900 is just under one second.
     */
    public static final long PLACES_QUERY_WAITTIMEMS = 900 ;


    /**
     * A relative path with a leading slash and a version segment. It holds no host, so a base
     * address has to be put in front of it before any request.
     */
    public static final String SIGNIN = "/v1/app/customers/auth/signin";

    //Geocode and place api key
    public static final String GEOCODE_APIKEY_CFG="geocode_api_key";
    public static final String PLACES_APIKEY_CFG="places_api_key";

    public static final String CUST_RT_TRIPEND_ISSUES_JSONARR_CFG="cust_rt_tripend_issues_jsonarr";

    public static final String CUST_TICKET_ISSUES_JSONARR_CFG="cust_ticket_issues_jsonarr";
    public static final String CUST_RT_ISSUES_JSONARR_CFG="cust_realtime_issues_jsonarr";

    public static final String CUST_CANCEL_REASONS_CFG="cust_cancel_reasons_jsonarr";

    //Realtime DB usage Config
    public static final String USE_REALTIMEDB_CFG   = "use_realtimedb";
    public static final boolean USE_REALTIMEDB      = true;

    //Payment modes for customers
    public static final String CUST_PAYMENTMODES_DAILY_CFG  = "cust_paymentmodes_daily";
    public static final String CUST_PAYMENTMODES_CREDIT_CFG = "cust_paymentmodes_credit";
    public static final String CUSTAPP_CLASSIFICATION_PREPAY_CFG = "cust_classification_prepay";

    /**
     * Milliseconds. SplashActivity passes this to Handler.postDelayed, so the splash screen stays
     * for two seconds before it navigates on.
     */
    public final static int SPLASH_DURATION = 2000;
    public static final String CITIES_LIST_CFG = "cities_list";
    /**
     * A JSON array of three city objects keyed by _id. Each boundaries value is a GeoJSON Polygon
     * of [longitude, latitude] pairs whose single ring ends on the point it starts with, as
     * GeoJSON requires for a closed ring. Each object also holds a fill style, a public flag,
     * loadareatypes (the first and third cities each mark one entry isdefault; the second has an
     * empty array), a custsupp string and classificationprepay entries. Edits must keep the
     * escaped quotes valid and every ring closed.
     */
    public static final String CITIES_LIST = "[{ \"_id\" : \"Bengaluru\", \"cityname\" : \"Bengaluru\", \"boundaries\" : { \"coordinates\" : [ [ [ 77.3465209, 13.2693543 ], [ 77.3252316, 13.0171184 ], [ 77.3767308, 12.7796863 ], [ 77.8504811, 12.7703107 ], [ 77.9006191, 12.9495388 ], [ 77.8710877, 13.0832649 ], [ 77.8559743, 13.1717596 ], [ 77.749563, 13.2615867 ], [ 77.6266152, 13.2925457 ], [ 77.3465209, 13.2693543 ] ] ], \"type\" : \"Polygon\" }, \"fill\" : { \"opacity\" : 0.2, \"color\" : \"#F8971B\" }, \"public\" : true, \"loadareatypes\" : [ { \"loadareatype\" : \"ANY\", \"isdefault\" : true }, { \"loadareatype\" : \"TARPAUL\" }, { \"loadareatype\" : \"CONTAINER\" } ], \"custsupp\" : \"9000000001\", \"classificationprepay\" : [ { \"classification\" : \"SILVER\" }, { \"classification\" : \"GOLD\" }, { \"classification\" : \"PLATINUM\" } ] }, { \"_id\" : \"Hyderabad\", \"cityname\" : \"Hyderabad\", \"fill\" : { \"opacity\" : 0.2, \"color\" : \"#F8971B\" }, \"boundaries\" : { \"coordinates\" : [ [ [ 78.3719065, 17.5633424 ], [ 78.2304575, 17.5410834 ], [ 78.2647898, 17.4166445 ], [ 78.3526804, 17.3943676 ], [ 78.3609201, 17.3425959 ], [ 78.3870127, 17.2009685 ], [ 78.5360147, 17.1996566 ], [ 78.6493113, 17.2737628 ], [ 78.6644175, 17.3203099 ], [ 78.6877634, 17.3760198 ], [ 78.6747171, 17.4435043 ], [ 78.6726572, 17.484769 ], [ 78.6335184, 17.5391192 ], [ 78.6293985, 17.5639971 ], [ 78.5964395, 17.5829805 ], [ 78.5682871, 17.583635 ], [ 78.5765268, 17.6307574 ], [ 78.4920694, 17.6549683 ], [ 78.3966257, 17.6039254 ], [ 78.3719065, 17.5633424 ] ] ], \"type\" : \"Polygon\" }, \"public\" : true, \"loadareatypes\" : [ ], \"custsupp\" : \"9000000002\", \"classificationprepay\" : [ { \"classification\" : \"SILVER\" }, { \"classification\" : \"GOLD\" }, { \"classification\" : \"PLATINUM\" } ] }, { \"_id\" : \"Chennai\", \"cityname\" : \"Chennai\", \"boundaries\" : { \"coordinates\" : [ [ [ 80.3271148, 13.2284404 ], [ 80.3154418, 13.2538393 ], [ 80.2632567, 13.2872548 ], [ 80.2042052, 13.3681012 ], [ 80.1170013, 13.434896 ], [ 80.0469634, 13.3981612 ], [ 79.974179, 13.3159884 ], [ 79.8890349, 13.1983594 ], [ 79.8698089, 13.1428669 ], [ 79.9116942, 12.9361646 ], [ 79.9268004, 12.8364311 ], [ 79.9542663, 12.6803929 ], [ 80.059323, 12.5999925 ], [ 80.1932189, 12.6087037 ], [ 80.255017, 12.787554 ], [ 80.2570769, 12.9207721 ], [ 80.3003356, 13.1201315 ], [ 80.3271148, 13.2284404 ] ] ], \"type\" : \"Polygon\" }, \"fill\" : { \"opacity\" : 0.2, \"color\" : \"#F8971B\" }, \"public\" : true, \"loadareatypes\" : [ { \"loadareatype\" : \"OPEN\", \"isdefault\" : true }, { \"loadareatype\" : \"CONTAINER\" } ], \"custsupp\" : \"04400000003\", \"classificationprepay\" : [ { \"classification\" : \"SILVER\" }, { \"classification\" : \"GOLD\" }, { \"classification\" : \"PLATINUM\" } ] }]";

    /**
     * Each step in map zoom level doubles the scale, so the initial 12 shows an area 16 times
     * wider across than the level of 16.
     */
    public static final int MAP_ZOOM_LEVEL = 16;
    public static final int INIT_MAP_ZOOM_LEVEL = 12;


    public static final String APP_UPDATE_MSG = "APP_UPDATE";

    public static final String CUST_CITY_PROPERTY = "city";
    public static final String CUST_GOODS_PROPERTY = "goodsdesc";

    //Api to get OTP SMS
    public static final String SIGNIN_OTP_RESP = "/v2/app/customers/auth/signin/otp";


    //OTP SMS Constants
    public static final String SMS_APP_DEBUG_HASH = "McC9uK/3NTl";
    public static final String SMS_APP_RELEASE_HASH = "52a9RN4//IK";

    public final static String ANDROID_CUSTAPP_PRODURL_CFG = "prod_url";
    public final static String ANDROID_CUSTAPP_PRODURL= "https://shipping.example";
    public final static String ANDROID_CUSTAPP_LATESTVER_CFG = "android_custapp_latestver";
    public final static String ANDROID_GAPI_KEY_CFG = "android_gapi_key";

    public static final String SHOW_LOAD_TYPE_CGF = "show_load_type_options";
    public static final boolean SHOW_LOAD_TYPE = true;
    public static final String VEHICLE_LOADAREATYPE_CGF = "vehicle_loadareatype";

    private static final String PACKAGE_NAME = "net.solsavan.customer";

    /**
     * These keys are prefixed with the package name so they stay distinct from extras set by other
     * code in the same Intent.
     */
    public static final String RECEIVER = "net.solsavan.customer.RECEIVER";
    public static final String RESULT_DATA_KEY = "net.solsavan.customer.RESULT_DATA_KEY";
    public static final String LANDMARK_DATA_EXTRA = "net.solsavan.customer.LANDMARK_DATA_EXTRA";
    public static final String LOCATION_DATA_EXTRA = "net.solsavan.customer.LOCATION_DATA_EXTRA";
    public static final String ADDROBJ_DATA_EXTRA = "net.solsavan.customer.ADDROBJ_DATA_EXTRA";
    public static final String PLACEID_DATA_EXTRA = "net.solsavan.customer.PLACEID_DATA_EXTRA";
    public static final String CUSTOM_DATA_EXTRA = "net.solsavan.customer.CUSTOM_DATA_EXTRA";

    /**
     * The result codes are 0 and 1. A receiver must compare against these constants, not against
     * Activity result codes, where RESULT_OK is -1.
     */
    public static final int SUCCESS_RESULT = 0;
    public static final int FAILURE_RESULT = 1;

    /**
     * Unlike the extras above, these broadcast actions have no package prefix; only their short
     * text keeps them apart.
     */
    public static final String BROADCAST_SERVICE_SELECTED = "service_selected";
    public static final String BROADCAST_SERVER_TRIP_NOTIF = "server_trip_notif";
    public static final String BROADCAST_OTP_SMS_NOTIF = "te_otp_read_notif";
}
