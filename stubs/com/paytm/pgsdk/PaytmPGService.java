/*
 * Stand-in for the PayTM payment SDK's PaytmPGService (billing, not served). No money moves: a
 * transaction answers UNPAID, i.e. onTransactionResponse with STATUS "TXN_FAILURE". Only test code
 * (src/test) may call setPaidForTests(true); then a transaction answers STATUS "TXN_SUCCESS".
 * Both answers echo the order's MID, ORDER_ID, TXN_AMOUNT and CHECKSUMHASH and arrive on the main
 * looper.
 */
package com.paytm.pgsdk;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

public final class PaytmPGService {

    private static volatile boolean paidForTests;
    private static final AtomicLong txnCounter = new AtomicLong(System.currentTimeMillis());

    private PaytmOrder order;

    private PaytmPGService() {
    }

    /** ONLY code under src/test may call this: true makes transactions succeed, false (default) fail. */
    public static void setPaidForTests(boolean paid) {
        paidForTests = paid;
    }

    public static PaytmPGService getProductionService() {
        return new PaytmPGService();
    }

    /** The certificate is not used by the stand-in (the app passes null). */
    public void initialize(PaytmOrder order, Object clientCertificate) {
        this.order = order;
    }

    public void startPaymentTransaction(Context context, boolean hideHeader, boolean sendAllChecksumResponseParamsToPG,
                                        final PaytmPaymentTransactionCallback callback) {
        final Bundle response = new Bundle();
        String orderId = order == null ? null : order.params.get("ORDER_ID");
        response.putString("MID", order == null ? null : order.params.get("MID"));
        response.putString("ORDERID", orderId);
        response.putString("TXNAMOUNT", order == null ? null : order.params.get("TXN_AMOUNT"));
        response.putString("CHECKSUMHASH", order == null ? null : order.params.get("CHECKSUMHASH"));
        response.putString("CURRENCY", "INR");
        response.putString("TXNID", "STANDIN" + txnCounter.incrementAndGet());
        response.putString("TXNDATE", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S", Locale.US).format(new Date()));
        if (paidForTests && orderId != null) {
            response.putString("STATUS", "TXN_SUCCESS");
            response.putString("RESPCODE", "01");
            response.putString("RESPMSG", "Txn Success");
            response.putString("PAYMENTMODE", "PPI");
            response.putString("GATEWAYNAME", "WALLET");
            response.putString("BANKNAME", "WALLET");
            response.putString("BANKTXNID", "BANK" + response.getString("TXNID"));
        } else {
            response.putString("STATUS", "TXN_FAILURE");
            response.putString("RESPCODE", "227");
            response.putString("RESPMSG", "Payment not made: billing is a stand-in");
        }
        new Handler(Looper.getMainLooper()).post(() -> callback.onTransactionResponse(response));
    }
}
