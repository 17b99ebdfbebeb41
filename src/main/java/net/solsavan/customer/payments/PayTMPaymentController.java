/*
 * Starts a Paytm payment from a server-supplied JSON payload and reports the outcome to a
 * PaytmListener. initPayment stores the payload, and parseSrvrResp copies the fields under its
 * "data" object into member strings. Those strings are packed into the order parameter map that
 * the Paytm SDK service is initialized with before the payment screen starts. Most SDK callbacks
 * log and show a toast before reporting to the listener. A transaction response passes the
 * collected fields as JSON with an error set only on TXN_FAILURE, while every other outcome goes
 * through notifyError with null data.
 */
package net.solsavan.customer.payments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.paytm.pgsdk.PaytmOrder;
import com.paytm.pgsdk.PaytmPGService;
import com.paytm.pgsdk.PaytmPaymentTransactionCallback;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PayTMPaymentController {
    private static final String TAG = "PayTMPaymentCtrlr";
    private Context mContext;
    private PaytmListener mListener;

    /**
     * Key names read from the SDK's response Bundle, reused unchanged as key names in the JSON
     * handed to the listener.
     */
    private static final String MID = "MID";
    private static final String ORDERID = "ORDERID";
    private static final String BANKNAME = "BANKNAME";
    private static final String TXNAMOUNT = "TXNAMOUNT";
    private static final String STATUS = "STATUS";
    private static final String TXNDATE = "TXNDATE";
    private static final String RESPCODE = "RESPCODE";
    private static final String TXNID = "TXNID";
    private static final String PAYMENTMODE = "PAYMENTMODE";
    private static final String BANKTXNID = "BANKTXNID";
    private static final String GATEWAYNAME = "GATEWAYNAME";
    private static final String CURRENCY = "CURRENCY";
    private static final String RESPMSG = "RESPMSG";
    private static final String CHECKSUMHASH = "CHECKSUMHASH";

    /**
     * Order parameters filled by parseSrvrResp. A key missing from the payload leaves its field at
     * the value from an earlier call, or null on first use.
     */
    private String mIndustryId;
    private String mChannelId;
    private String mTxnAmt;
    private String mWebsite;
    private String mCallback;
    private String mMobile;
    private String mEmail;
    private String mCustId;
    private String mMid;
    private String mOrderId;
    private String mChecksumhash;
    
    /**
     * Payload from the latest initPayment call, kept so parseSrvrResp can read it.
     */
    private JSONObject mPayloadJSON;

    public PayTMPaymentController(Context context, PaytmListener listener) {
        this.mContext = context;
        this.mListener = listener;
    }
    /**
     * Copies each recognized key of the payload's "data" object into its field and skips absent
     * keys. A null payload or a missing "data" is only logged. A JSONException, such as "data" not
     * being an object, stops the copying at that key and leaves later fields unchanged.
     */
    private void parseSrvrResp() {
        try {
            if (mPayloadJSON != null) {
                if (mPayloadJSON.has("data")) {
                    JSONObject dataObj = mPayloadJSON.getJSONObject("data");
                    if (dataObj.has("INDUSTRY_TYPE_ID")) {
                        mIndustryId = dataObj.getString("INDUSTRY_TYPE_ID");
                    }
                    if (dataObj.has("CHANNEL_ID")) {
                        mChannelId = dataObj.getString("CHANNEL_ID");
                    }
                    if (dataObj.has("WEBSITE")) {
                        mWebsite = dataObj.getString("WEBSITE");
                    }
                    if (dataObj.has("MID")) {
                        mMid = dataObj.getString("MID");
                    }
                    if (dataObj.has("TXN_AMOUNT")) {
                        mTxnAmt = dataObj.getString("TXN_AMOUNT");
                    }
                    if (dataObj.has("CUST_ID")) {
                        mCustId = dataObj.getString("CUST_ID");
                    }
                    if (dataObj.has("MOBILE_NO")) {
                        mMobile = dataObj.getString("MOBILE_NO");
                    }
                    if (dataObj.has("EMAIL")) {
                        mEmail = dataObj.getString("EMAIL");
                    }
                    if (dataObj.has("ORDER_ID")) {
                        mOrderId = dataObj.getString("ORDER_ID");
                    }
                    if (dataObj.has("CALLBACK_URL")) {
                        mCallback = dataObj.getString("CALLBACK_URL");
                    }
                    if (dataObj.has("CHECKSUMHASH")) {
                        mChecksumhash = dataObj.getString("CHECKSUMHASH");
                    }
                } else {
                 Log.e(TAG,"Data is null");
                }
            } else {
                Log.e(TAG,"Payload is null");
            }
        } catch (JSONException e) {
            Log.e(TAG,e.getMessage());
        }
    }
    /**
     * err is null when a transaction response did not report TXN_FAILURE. responseData is null for
     * cancellations, network, UI, auth and page-load errors.
     */
    public interface PaytmListener {
        void onPaytmResponse(String err, JSONObject responseData);
    }

    /**
     * Parsing must come before the map is built, because every map value is read from a field that
     * parseSrvrResp fills.
     */
    public void initPayment(JSONObject data) {

        // Uses the SDK's production environment, not its staging one.
        PaytmPGService Service = PaytmPGService.getProductionService();
        this.mPayloadJSON = data;
        parseSrvrResp();
        // These keys follow the payload's names (ORDER_ID, TXN_AMOUNT), which differ from the
        // response-bundle keys in the constants above (ORDERID, TXNAMOUNT).
        HashMap<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("MID", mMid);
        paramMap.put("ORDER_ID", mOrderId);
        paramMap.put("CUST_ID", mCustId);
        paramMap.put("INDUSTRY_TYPE_ID", mIndustryId);
        paramMap.put("CHANNEL_ID", mChannelId);
        paramMap.put("TXN_AMOUNT", mTxnAmt);
        paramMap.put("WEBSITE", mWebsite);
        paramMap.put("CALLBACK_URL", mCallback);
        paramMap.put("MOBILE_NO", mMobile);
        paramMap.put("EMAIL", mEmail);
        paramMap.put("CHECKSUMHASH", mChecksumhash);
        PaytmOrder Order = new PaytmOrder(paramMap);
        // The order must be set on the service before startPaymentTransaction runs.
        Service.initialize(Order, null);
        // onTransactionResponse passes the response data to the listener. Every other callback
        // reports its outcome to the listener as an error with no response data.
        Service.startPaymentTransaction(mContext, true, true, new PaytmPaymentTransactionCallback() {
            /*Call Backs*/
            @Override
            public void someUIErrorOccurred(String inErrorMessage) {
                Log.e(TAG, "someUIErrorOccurred " + inErrorMessage);
                Toast.makeText(mContext, "Payment Transaction Error " + inErrorMessage, Toast.LENGTH_LONG).show();
                notifyError("UI error: " + inErrorMessage);
            }

            @Override
            public void onTransactionResponse(Bundle inResponse) {
                Log.d(TAG,"Payment Transaction : " + inResponse);
                // Required keys are read with getString, which returns null for an absent key.
                // JSONObject.put with a null value drops that key instead of storing it. BANKNAME
                // and BANKTXNID are copied only when present.
                JSONObject respData = new JSONObject();
                try {
                    respData.put(STATUS, inResponse.getString(STATUS));
                    respData.put(CHECKSUMHASH, inResponse.getString(CHECKSUMHASH));
                    if (inResponse.containsKey(BANKNAME)) {
                        respData.put(BANKNAME, inResponse.getString(BANKNAME));
                    }
                    respData.put(ORDERID, inResponse.getString(ORDERID));
                    respData.put(TXNAMOUNT, inResponse.getString(TXNAMOUNT));
                    respData.put(TXNDATE, inResponse.getString(TXNDATE));
                    respData.put(MID, inResponse.getString(MID));
                    respData.put(RESPCODE, inResponse.getString(RESPCODE));
                    respData.put(TXNID, inResponse.getString(TXNID));
                    respData.put(PAYMENTMODE, inResponse.getString(PAYMENTMODE));
                    if (inResponse.containsKey(BANKTXNID)) {
                        respData.put(BANKTXNID, inResponse.getString(BANKTXNID));
                    }
                    respData.put(GATEWAYNAME, inResponse.getString(GATEWAYNAME));
                    respData.put(CURRENCY, inResponse.getString(CURRENCY));
                    respData.put(RESPMSG, inResponse.getString(RESPMSG));
                    String error = null;
                    // Only the exact status TXN_FAILURE counts as a failure. Any other status
                    // reaches the listener with a null error and the full response data.
                    if (inResponse.getString(STATUS).equals("TXN_FAILURE")) {
                        error = inResponse.getString(RESPMSG);
                        Toast.makeText(mContext,"Payment failed: "+error,Toast.LENGTH_LONG).show();
                    }
                    if (mListener != null) {
                        mListener.onPaytmResponse(error, respData);
                    }
                } catch (JSONException e) {
                    // If a put throws, the listener is not called for this response.
                    Log.e(TAG, e.getMessage());
                }
            }

            @Override
            public void networkNotAvailable() {
                Log.e(TAG,"Network error");
                Toast.makeText(mContext,"Network issues. Please try again after sometime",Toast.LENGTH_LONG).show();
                notifyError("Network error");
            }

            @Override
            public void clientAuthenticationFailed(String inErrorMessage) {
                Log.e(TAG,"Client auth failed.");
                Toast.makeText(mContext.getApplicationContext(), " Severside Error " + inErrorMessage, Toast.LENGTH_LONG).show();
                notifyError("Client auth failed: " + inErrorMessage);
            }

            @Override
            public void onErrorLoadingWebPage(int iniErrorCode,
                                              String inErrorMessage, String inFailingUrl) {
                Log.e(TAG,"onErrorLoadingWebPage.");
                Toast.makeText(mContext.getApplicationContext(), " Severside Error " + inErrorMessage, Toast.LENGTH_LONG).show();
                notifyError("Payment page failed to load: " + inErrorMessage);
            }

            @Override
            public void onTransactionCancel(String inErrorMessage, Bundle inResponse) {
                Log.e(TAG, "Payment Transaction Failed " + inErrorMessage);
                Toast.makeText(mContext.getApplicationContext(), "Payment Transaction Failed ", Toast.LENGTH_LONG).show();
                notifyError("Payment cancelled: " + inErrorMessage);
            }

            @Override
            public void onBackPressedCancelTransaction() {
                // A back-press cancel only notifies the listener, with no log or toast.
                notifyError("Payment cancelled");
            }
        });
    }

    /**
     * Shared path for every non-transaction outcome. It passes the message with null data, so
     * listeners can tell these cases apart from a transaction response.
     */
    private void notifyError(String err) {
        if (mListener != null) {
            mListener.onPaytmResponse(err, null);
        }
    }
}
