/*
 * Replacement of the backend REST server (a stand-in): payment routes (api.md D1-D6): unpaid
 * invoices, payment-gateway orders signed with an HMAC checksum, the gateway's response (verified,
 * idempotent on ORDERID, settling invoices with the surplus going to the wallet), customer payments,
 * refunds of unused gateway payments, and EasyCash credits.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import backend.BackendServer.Fail;

final class PaymentRoutes {

    static final String MID = "SOLSAV00000001";
    private static final byte[] MERCHANT_KEY = "replacement-merchant-key".getBytes(StandardCharsets.UTF_8);

    private PaymentRoutes() throws JSONException {
    }

    static void register(BackendServer s) {
        Store st = s.store;

        s.on("GET", "/v1/app/invoices/unpaid", true, r -> {
            JSONArray out = new JSONArray();
            for (JSONObject i : st.unpaid(r.user.getString("_id")))
                out.put(st.invoiceOut(i, true));
            return out;
        });

        // Order: {amount, invoices:[Invoice|id]}; an empty list is a wallet top-up.
        s.on("POST", "/v1/app/payments/paytm", true, r -> {
            double amount = Store.round2(r.json().getDouble("amount"));
            if (amount <= 0)
                throw new Fail(400, "Amount must be more than 0");
            JSONArray ids = new JSONArray();
            JSONArray invs = r.json().optJSONArray("invoices");
            for (int i = 0; invs != null && i < invs.length(); i++) {
                Object o = invs.get(i);
                String id = o instanceof JSONObject ? ((JSONObject) o).getString("_id") : String.valueOf(o);
                JSONObject inv = st.invoices.get(id);
                if (inv == null || !inv.getString("customer").equals(r.user.getString("_id")))
                    throw new Fail(400, "Unknown invoice " + id);
                ids.put(id);
            }
            String orderId = "ORD" + System.currentTimeMillis() + st.random.nextInt(1000);
            String amt = String.format("%.2f", amount);
            JSONObject data = new JSONObject().put("MID", MID).put("ORDER_ID", orderId).put("CUST_ID", r.user.getString("_id"))
                    .put("INDUSTRY_TYPE_ID", "Retail").put("CHANNEL_ID", "WAP").put("TXN_AMOUNT", amt).put("WEBSITE", "APPSTAGING")
                    .put("CALLBACK_URL", s.url() + "/v1/app/payments/paytm/callback?ORDER_ID=" + orderId)
                    .put("MOBILE_NO", r.user.getString("contact")).put("EMAIL", r.user.optString("email"))
                    .put("CHECKSUMHASH", checksum(orderId, r.user.getString("_id"), amt));
            st.orders.put(orderId, new JSONObject().put("customer", r.user.getString("_id")).put("amount", amount)
                    .put("amt", amt).put("invoices", ids).put("status", "CREATED").put("data", data));
            return new JSONObject().put("data", data);
        });

        // Gateway response: CHECKSUMHASH must be the order's checksum (recomputed here from the stored
        // order), TXNAMOUNT the order's amount and STATUS "TXN_SUCCESS"; otherwise 400. A second post
        // of a settled ORDERID returns the same payment.
        s.on("POST", "/v1/app/payments/paytm/response", true, r -> {
            JSONObject b = r.json(), order = st.orders.get(b.optString("ORDERID"));
            if (order == null || !order.getString("customer").equals(r.user.getString("_id")))
                throw new Fail(400, "Unknown order");
            if (order.has("payment"))
                return new JSONObject().put("message", "Payment recorded").put("payment", st.payments.get(order.getString("payment")));
            if (!checksum(b.getString("ORDERID"), order.getString("customer"), order.getString("amt")).equals(b.optString("CHECKSUMHASH"))
                    || (b.has("TXNAMOUNT") && Math.abs(b.getDouble("TXNAMOUNT") - order.getDouble("amount")) > 0.005))
                throw new Fail(400, "Payment could not be verified");
            if (!"TXN_SUCCESS".equals(b.optString("STATUS"))) {
                order.put("status", "FAILED");
                throw new Fail(400, "Payment failed: " + b.optString("RESPMSG", b.optString("STATUS")));
            }
            double left = order.getDouble("amount");
            JSONArray applied = new JSONArray();
            for (Object id : Store.items(order.getJSONArray("invoices"))) {
                JSONObject inv = st.invoices.get((String) id);
                double pay = Math.min(left, inv.getDouble("balance"));
                if (pay <= 0)
                    continue;
                left = Store.round2(left - pay);
                double bal = Store.round2(inv.getDouble("balance") - pay);
                inv.put("balance", bal).put("payment_made", Store.round2(inv.getDouble("payment_made") + pay))
                        .put("status", bal <= 0 ? "paid" : "partially_paid");
                applied.put(new JSONObject().put("invoiceno", inv.getString("invoiceid")).put("amount_applied", pay));
                if (inv.has("transportrequest") && st.trips.containsKey(inv.getString("transportrequest"))) {
                    JSONObject t = st.trips.get(inv.getString("transportrequest"));
                    t.put("balance", bal).put("paidamount", Store.round2(t.optDouble("paidamount", 0) + pay));
                }
            }
            JSONObject p = new JSONObject().put("_id", st.id()).put("customer", r.user.getString("_id")).put("date", Store.now())
                    .put("payment_mode", "paytm").put("pgid", b.optString("TXNID")).put("orderid", b.getString("ORDERID"))
                    .put("amount", order.getDouble("amount")).put("unused_amount", left).put("invoices", applied)
                    .put("payment_refunds", new JSONArray());
            st.payments.put(p.getString("_id"), p);
            order.put("status", "PAID").put("payment", p.getString("_id"));
            return new JSONObject().put("message", "Payment recorded").put("payment", p);
        });

        s.on("POST", "/v1/app/payments/paytm/callback", false, r -> new JSONObject().put("message", "Received"));

        s.on("GET", "/v1/app/accounts/customerpayments", true, r -> {
            List<JSONObject> out = new ArrayList<>();
            for (JSONObject p : st.payments.values())
                if (p.getString("customer").equals(r.user.getString("_id")) && (!"1".equals(r.q("unused")) || p.getDouble("unused_amount") > 0))
                    out.add(0, p);
            return Store.list(out, r.qi("page", 0), r.qi("limit", 10));
        });

        // Refund: only the unused part of a gateway payment.
        s.on("POST", "/v1/app/accounts/customerpayments/{}/refund", true, r -> {
            JSONObject p = st.payments.get(r.p[0]);
            if (p == null || !p.getString("customer").equals(r.user.getString("_id")))
                throw new Fail(404, "Payment not found");
            double amt = p.getDouble("unused_amount");
            if (!"paytm".equals(p.optString("payment_mode")) || p.optString("pgid").isEmpty() || amt <= 0)
                throw new Fail(400, "Nothing to refund for this payment");
            p.put("unused_amount", 0).getJSONArray("payment_refunds").put(new JSONObject().put("amount", amt).put("date", Store.now()));
            return new JSONObject().put("message", "Refund of Rs. " + amt + " initiated; it reaches your account in 5-7 working days");
        });

        s.on("GET", "/v1/app/easycash", true, r -> {
            List<JSONObject> out = new ArrayList<>();
            for (JSONObject cb : st.cashbacks.values())
                if (cb.getString("customer").equals(r.user.getString("_id")))
                    out.add(0, cb);
            return Store.list(out, r.qi("page", 0), r.qi("limit", 10));
        });
    }

    /** HMAC-SHA256 (hex) of MID|ORDER_ID|CUST_ID|TXN_AMOUNT with the merchant key. */
    static String checksum(String orderId, String custId, String amount) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(MERCHANT_KEY, "HmacSHA256"));
            StringBuilder sb = new StringBuilder();
            for (byte x : mac.doFinal((MID + "|" + orderId + "|" + custId + "|" + amount).getBytes(StandardCharsets.UTF_8)))
                sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
