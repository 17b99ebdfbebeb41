/* Tests of the replacement backend server (a stand-in): the rules other parts rely on. */
package backend;

import static org.junit.Assert.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import signin.IdTokens;

public class BackendServerTest {

    private BackendServer server;
    /**
     * Response code of the most recent call, set before the reply body is read.
     */
    private int status;

    @Before public void up() { server = BackendServer.start(); }
    @After public void down() { server.stop(); }

    /** Sends a request and returns the parsed JSON reply (object or array); the status goes to {@link #status}. */
    private Object call(String method, String path, String token, Object body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path).openConnection();
        c.setRequestMethod(method);
        // The header is sent even with a null token, as "Bearer null"; public routes such as
        // /v1/app/cities still answer 200.
        c.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream os = c.getOutputStream()) { os.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
        }
        status = c.getResponseCode();
        // Replies of 400 and above are read from the error stream, so tests can assert on the JSON
        // body of a 401 or 409 too.
        try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // A body starting with '[' is parsed as an array and anything else as an object.
            return text.startsWith("[") ? new JSONArray(text) : new JSONObject(text);
        }
    }

    private JSONObject obj(String method, String path, String token, Object body) throws Exception {
        return (JSONObject) call(method, path, token, body);
    }

    @Test public void authSignupAndOtpSignin() throws Exception {
        // An unknown token is refused both in the HTTP status and in the body's own code field.
        assertEquals(401, obj("GET", "/users/me", "nosuchtoken", null).getInt("code"));
        assertEquals(401, status);
        call("GET", "/v1/app/cities", null, null);
        assertEquals(200, status);

        obj("POST", "/v1/app/customers/auth/signup/otp", null, new JSONObject().put("contact", "9876543210").put("retry", false));
        // The server records the SMS it sends; the test checks only its shape, a six-digit code
        // after the fixed prefix.
        assertTrue(server.lastSms("9876543210").matches("(?s)<#> Your code is \\d{6} .*"));
        JSONObject up = new JSONObject().put("contact", "9876543210").put("username", "9876543210")
                .put("password", "secret99").put("firstName", "Asha");
        // Signup returns a session token straight away, and /users/me resolves it to the first
        // name as displayName.
        String token = obj("POST", "/v3/app/customers/auth/signup", null, up).getString("token");
        assertEquals("Asha", obj("GET", "/users/me", token, null).getString("displayName"));
        // Signing up the same contact again is refused with 409.
        obj("POST", "/v3/app/customers/auth/signup", null, up);
        assertEquals(409, status);

        JSONObject otp = new JSONObject().put("contact", "9876543210").put("token", "+919876543210.forged");
        // OTP sign-in checks the token's signature: a token that is not signed gives code 101.
        assertEquals(101, obj("POST", "/v2/app/customers/auth/signin/otp", null, otp).getInt("code"));
        otp.put("token", IdTokens.sign("+919999999999"));
        // A properly signed token for another number is refused as well, so the signed number must
        // match the contact with its +91 prefix.
        assertEquals(101, obj("POST", "/v2/app/customers/auth/signin/otp", null, otp).getInt("code"));
        otp.put("token", IdTokens.sign("+919876543210"));
        // A matching token signs in to the existing account and returns the same session token
        // signup issued.
        assertEquals(token, obj("POST", "/v2/app/customers/auth/signin/otp", null, otp).getString("token"));
    }

    @Test public void estimateWithinAndBeyondFirstSlab() throws Exception {
        server.seedCustomer("9000000001", "secret99", "Ravi", "Bengaluru");
        String t = server.tokenFor("9000000001");
        // rp-blr-tata-ace: 250 up to 2 km, then 22 per km.
        assertEquals(250, obj("POST", "/v2/app/rateplans/rp-blr-tata-ace/estimate", t, new JSONObject().put("distance", 1.5)).getInt("lower"));
        JSONObject e = obj("POST", "/v2/app/rateplans/rp-blr-tata-ace/estimate", t, new JSONObject().put("distance", 10));
        // 10 km is 8 km past the slab: 250 + 8 × 22 = 426; this plan gives 0 as the upper
        // estimate.
        assertEquals(250 + 8 * 22, e.getInt("lower"));
        assertEquals(0, e.getInt("upper"));
    }

    @Test public void paytmFailureThenSuccessSettlesInvoices() throws Exception {
        server.seedCustomer("9000000002", "secret99", "Meena", "Chennai");
        String t = server.tokenFor("9000000002");
        String i1 = server.addUnpaidInvoice("9000000002", 300), i2 = server.addUnpaidInvoice("9000000002", 200);
        JSONArray unpaid = (JSONArray) call("GET", "/v1/app/invoices/unpaid?lite=1", t, null);
        assertEquals(2, unpaid.length());
        // Pays 600 against invoices totalling 500; the reply's data holds the order fields that
        // the payment response must echo.
        JSONObject data = obj("POST", "/v1/app/payments/paytm", t, new JSONObject().put("amount", 600).put("invoices", unpaid)).getJSONObject("data");
        JSONObject resp = new JSONObject().put("ORDERID", data.getString("ORDER_ID")).put("CHECKSUMHASH", data.getString("CHECKSUMHASH"))
                .put("TXNAMOUNT", data.getString("TXN_AMOUNT")).put("TXNID", "TX1").put("STATUS", "TXN_FAILURE");
        obj("POST", "/v1/app/payments/paytm/response", t, resp);
        // A TXN_FAILURE response is refused with 400 and settles nothing, so the same order can
        // still succeed afterwards.
        assertEquals(400, status);
        resp.put("STATUS", "TXN_SUCCESS");
        obj("POST", "/v1/app/payments/paytm/response", t, resp);
        obj("POST", "/v1/app/payments/paytm/response", t, resp); // a retry changes nothing
        assertEquals(200, status);
        // Success settles both invoices in full: i1 is marked paid and i2 is left with balance 0.
        assertEquals("paid", server.invoice(i1).getString("status"));
        assertEquals(0, server.invoice(i2).getDouble("balance"), 0.001);
        // The 100 overpaid (600 − 500) is credited to the wallet once, despite the repeated
        // response.
        assertEquals(100, server.walletBalance("9000000002"), 0.001);
        JSONArray unused = (JSONArray) call("GET", "/v1/app/accounts/customerpayments?page=0&limit=5&unused=1", t, null);
        assertEquals(1, unused.length());
        obj("POST", "/v1/app/accounts/customerpayments/" + unused.getJSONObject(0).getString("_id") + "/refund", t, new JSONObject());
        // Refunding that single unused payment takes the 100 back out of the wallet.
        assertEquals(0, server.walletBalance("9000000002"), 0.001);
    }

    @Test public void tripListsFollowTheLifecycle() throws Exception {
        server.seedCustomer("9000000003", "secret99", "Kiran", "Bengaluru");
        String t = server.tokenFor("9000000003");
        JSONObject pick = new JSONObject("{type:Point,coordinates:[77.6066,12.9755]}"), drop = new JSONObject("{type:Point,coordinates:[77.6245,12.9352]}");
        JSONObject body = new JSONObject().put("rateplan", "rp-blr-tata-ace").put("schedule", "2026-01-05T10:00:00.000Z")
                .put("pickuploc", pick).put("droploc", new JSONArray().put(drop)).put("estdistance", 6).put("paymt", "CASH");
        String id = obj("POST", "/v1/app/transportrequests", t, body).getString("_id");
        String other = obj("POST", "/v1/app/transportrequests", t, body).getString("_id");
        String list = "/v1/app/transportrequests?page=0&limit=5&fromDate=2026-01-01T00:00:00.000Z&toDate=2026-01-09T00:00:00.000Z&status=";
        // Both new requests are listed as ONGOING within the list's date window around their
        // schedule.
        assertEquals(2, ((JSONArray) call("GET", list + "ONGOING", t, null)).length());

        // The cancel reason travels as a URL-encoded query parameter and is stored on the trip as
        // decoded text.
        obj("DELETE", "/v1/app/transportrequests/" + other + "?cancelreason=Driver%20not%20reachable", t, null);
        assertEquals("Driver not reachable", server.trip(other).getString("cancelreason"));
        server.assignTrip(id);
        assertTrue(obj("GET", "/v1/app/customer/transportrequests/" + id, t, null).has("vehicle"));
        server.startTrip(id);
        server.completeTrip(id);
        // Completing the trip takes it out of ONGOING; the cancelled one had already left it.
        assertEquals(0, ((JSONArray) call("GET", list + "ONGOING", t, null)).length());
        JSONArray done = (JSONArray) call("GET", list + "DONE", t, null);
        // DONE holds both the completed trip and the cancelled one.
        assertEquals(2, done.length());
        // The invoice is priced from estdistance 6: 4 km past the 2 km slab, 250 + 4 × 22 = 338.
        assertEquals(250 + 4 * 22, server.trip(id).getJSONObject("invoiceid").getDouble("balance"), 0.001);
        // The completed trip is the first one the customer status lists for rating.
        assertEquals(id, obj("POST", "/v1/app/customers/status", t, new JSONObject()).getJSONArray("ratetrips").getJSONObject(0).getString("_id"));
    }
}
