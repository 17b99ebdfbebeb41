/*
 * Holds only shared compile-time constants, with no methods or state: seven integer request codes,
 * three transport-type labels, and string keys and values. Since every member is a static final
 * primitive or String literal, other classes can use these values in switch cases and comparisons.
 */
package net.solsavan.customer.uiutils;

public class TEKeys {



    /**
     * The request codes run consecutively from 300 to 306 and are all distinct, so a result can be
     * matched to exactly one constant; any new code should take an unused value such as 307.
     */
    public static final int REQUEST_CODE_PICKUP_LOCATION = 300;
    public static final int REQUEST_CODE_DROP_LOCATION= 301;
    public static final int REQUEST_CODE_MULTIPLE_DROP_LOCATION= 302;
    public static final int REQUEST_CODE_PICK_UP_RECEIVER_CONTACT= 303;
    public static final int REQUEST_CODE_PAY_BALANCE= 304;
    public static final int REQUEST_CODE_SELECT_OFFER= 305;
    public static final int REQUEST_CODE_TRIP_CONFIRM= 306;

    /**
     * These are display-style labels, including the space in "Full day", so any comparison against
     * them must match the exact text and case.
     */
    public static final String TRANSPORT_TYPE_SINGLE = "Single";
    public static final String TRANSPORT_TYPE_DAY = "Full day";
    public static final String TRANSPORT_TYPE_LITE = "Lite";

    /**
     * Each string value here is distinct, but a name does not always mirror its value (TRIP_ID is
     * "_id", OFFER_SELECTED is "selected_offer"), so lookups depend on the literal value, not the
     * constant's name.
     */
    public static final String CAPACITY_VALUE = "capacity_value";
    public static final String LOCATION_WRAPPER = "location_wrapper";
    public static final String OFFERS_WRAPPER = "offers_wrapper";
    public static final String PICK_LOCATION_TYPE = "pick_location_type";
    public static final String DROP_LOCATION_TYPE = "drop_location_type";
    public static final String MULTIPLE_DROP_LOCATION_TYPE = "miultiple_drop_location_type";
    public static final String REPEAT_TRIP_WRAPPER = "repeat_trip_wrapper";
    public static final String TRIP_RATE_PLAN_WRAPPER = "trip_rate_plan_wrapper";
    public static final String TRIP_CREATION_TYPE = "trip_creation_type";
    public static final String TRIP_TYPE = "trip_type";
    public static final String TRIP_PAYMENT_TYPE = "trip_payment_type";
    public static final String TRIP_OBJECT_WRAPPER = "trip_object_wrapper";
    public static final String ROUTE_FROM_MAP = "route_from_map";
    public static final String ROUTE_FROM_MAP_BUNDLE = "route_from_map_bundle";

    public static final String NEW_TRIP = "new_trip";
    public static final String REPEAT_TRIP = "repeat_trip";

    public static final String ADDR_JSON_STR = "addrjsonstr";
    public static final String CLICK_ACTION_INTENT = "click_action";

    public static final String PLACE_INTENT_TYPE = "place_intent_type";
    public static final String RECEIVER_CONTACT_ADDRESS = "receiver_contact_address";

    public static final String PAY_BALANCE_INTENT = "pay_balance_intent";
    public static final String OFFER_SELECTED = "selected_offer";
    public static final String OFFERS_STR = "offers_str";
    public static final String TRIP_BOOKING_RESPONSE_JSON = "trip_booking_response_json";
    public static final String TRIP_ID = "_id";
    public static final String WEBVIEW_INTENT_TYPE = "webview_intent_type";
    public static final String INVOICE_TYPE = "invoice_type";
    public static final String PAYMENT_AMOUNT = "payment_amount";
    public static final String TC_TYPE = "tc_type";
}
