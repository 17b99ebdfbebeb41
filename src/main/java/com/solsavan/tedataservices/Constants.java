/*
 * Holds the app's server base URL, the REST endpoint paths it calls, a request timeout and a
 * page-size query parameter. It also declares three enums for trip events, request errors and
 * driver login events. Paths start with '/' and carry no host, so each follows a base URL.
 * URLResolver.getURL falls back to SERVER_URL. Most paths carry a version segment such as /v1/,
 * /v2/ or /v3/.
 */
package com.solsavan.tedataservices;

public class Constants {

    /**
     * URLResolver.getURL returns this when the stored URL preference is absent or empty; appending
     * TRANSPORT_REQUESTS_V2 gives this host followed by /v2/app/transportrequests.
     */
    public static final String SERVER_URL = "https://server.example";

    /**
     * Versioned Endpoints
     */
    public static final String TRANSPORT_REQUESTS_V2 = "/v2/app/transportrequests";
    /**
     * TRANSPORT_ACCOUNTS and DRIVER_PAYMENTS below are the v1 paths of these same two resources.
     */
    public static final String TRANSPORT_ACCOUNTSV2 = "/v2/app/moneytransactions";
    /**
     * Same path as TRANSPORT_ACCOUNTSV2 with a /monthlydetail suffix.
     */
    public static final String TRANSPORT_ACCOUNTS_MONTHLYDETAIL = "/v2/app/moneytransactions/monthlydetail";
    public static final String DRIVER_PAYMENTSV2 = "/v2/app/driverpayments";
    public static final String CUSTOMERS_SIGNUP_OTP = "/v1/app/customers/auth/signup/otp";


    /**
     * Version 3 onwards endpoints
     */
    public static final String CUSTOMERS_SIGNUP = "/v3/app/customers/auth/signup";



    /**
     * Other endpoints
     */
    public static final String USERS = "/v1/app/users";
    public static final String SIGNOUT = "/v1/app/vehicles/auth/signout";
    public static final String TRANSPORT_ACCOUNTS = "/v1/app/moneytransactions";
    public static final String DRIVER_PAYMENTS = "/v1/app/driverpayments";
    public static final String DRIVER_PAYMENTS_SUMM = "/v1/app/driverpaymentsummary";
    public static final String DRIVER_DEDUCTIONS = "/v1/app/driverdeductions";
    public static final String DRIVER_DEDUCTION_SUMM = "/v1/app/driverdeductionsummary";
    public static final String DRIVER_INCENTIVES = "/v1/app/driverincentives";
    public static final String DRIVER_INCENTIVE_SUMM = "/v1/app/driverincentivesummary";
    public static final String DRIVER_LEAVES = "/v1/app/leaves";
    public static final String MESSAGES_DRIVER = "/v1/app/messages";
    public static final String VEHICLES_CLOSEST = "/v1/app/vehicles/closest";
    public static final String TRANSPORT_REQUESTS = "/v1/app/transportrequests";
    public static final String TRANSPORT_REQUESTS_CUSTOMER = "/v1/app/customer/transportrequests";
    public static final String TRANSPORT_REQUESTS_DRIVER = "/v1/app/driver/transportrequests";
    /**
     * Ends with '/', unlike the other paths, so text appended to it starts a new path segment.
     */
    public static final String DRIVER_USER = "/v1/app/vehicles/users/";
    public static final String DRIVER_USER_SIGNOUT = "/signout";
    public static final String INVOICES = "/v1/app/invoices";
    public static final String FAV_ADDRS = "/v1/app/favaddress";
    public static final String REQUEST_OTP = "/v2/app/sms/otp";
    public static final String CITIES = "/v1/app/cities";
    public static final String TICKETS = "/v1/app/tickets";
    public static final String USERS_FBASEID = "/v1/app/users/fbid";
    public static final String CUST_SIGNOUT = "/v1/app/auth/signout";
    public static final String CUSTOMER_PAYMENTS = "/v1/app/accounts/customerpayments";
    /**
     * This path, TRANSPORT_REQUESTS_QUERIES and CRASH_REPORTS have no version prefix, unlike most
     * paths here.
     */
    public static final String TRANSPORT_QUERIES = "/transportqueries";
    public static final String CASHCOLLECTION = "/v1/app/cashcollections";
    public static final String CUSTOMERS = "/v1/app/customers";
    public static final String DRIVER_PROSPECTS = "/v1/app/driverprospects";
    public static final String INVOICES_OUTSTANDING = "/v1/app/invoices/outstandingsummary";
    public static final String INVOICES_UNPAID = "/v1/app/invoices/unpaid";
    public static final String DRIVER_LOGIN_START = "/v1/app/driverlogins/start";
    public static final String DRIVER_LOGIN_END = "/v1/app/driverlogins/end";
    public static final String DASHBOARD_EARNINGS = "/v1/app/driver/earningsdashboard";
    public static final String DRIVER_LOGIN_STATUS = "/v1/app/driverlogins/status";
    public static final String TRANSPORT_REQUESTS_QUERIES = "/transportrequestsnqueries";
    /**
     * The split literal is a compile-time constant equal to "/v1/app/drivers/events".
     */
    public static final String DRIVER_ISSUES = "" +
            "/v1/app/drivers/events";
    public static final String CUSTOMER_ISSUES = "/v1/app/customers/events";
    public static final String TRIP_PODS = "/v1/app/trippods";

    public static final String CUSTOMER_CASHBACK = "/v1/app/easycash";
    public static final String CRASH_REPORTS = "/crashreports";
    public static final String PAYTM_PAYMENT_CHECKSUM = "/v1/app/payments/paytm";
    public static final String PAYTM_PAYMENT_RESPONSE = "/v1/app/payments/paytm/response";

    /**
     * Both VEHICLE_ID and TRANSPORT_REQUESTS_ID are the JSON key "_id", the same key
     * VehicleMovement.ID reads.
     */
    public static final String VEHICLE_ID = "_id";
    /**
     * 25000 ms is 25 seconds.
     */
    public static final int REQUEST_TIMEOUT_MS = 25000; // immediate request timeout
    public static final String TRANSPORT_REQUESTS_ID = "_id";

    /**
     * Request params
     */
    public static final String TRANSPORT_REQUESTS_PARAM_LIMIT = "?limit=";
    /**
     * Appended after TRANSPORT_REQUESTS_PARAM_LIMIT it gives "?limit=10"; the leading '?' means
     * that pair must start the query string.
     */
    public static final int TRANSPORT_REQUESTS_LIMIT = 10;

    /**
     * Trip States
     */
    public enum TripEvent {
        RUNNING,
        COMPLETED,
        WAITING,
        CASHUPDATE;
    }

    /**
     * Request Errors
     */
    public enum RequestError {
        /**
         * ErrorMsgHelper.getAppErrorCode yields only BAD_REQUEST, INVALID_OTP or APP_UPGRADE from
         * this set.
         */
        NETWORK_ISSUES,
        CONNECTION_ERROR,
        AUTH_ERROR,
        PARSE_ERROR,
        INVALID_OTP,
        APP_UPGRADE,
        SERVER_BUSY,
        SERVER_ERROR,
        BAD_REQUEST;
    }

    /**
     * Driver login events
     */
    public enum DriverloginEvent {
        /**
         * Three states: STARTED, CLOSED and STATUSCHECK, which by their names match the
         * DRIVER_LOGIN_START, DRIVER_LOGIN_END and DRIVER_LOGIN_STATUS paths.
         */
        STARTED,
        CLOSED,
        STATUSCHECK
    }
}
