/*
 * Replacement of the backend REST server (a stand-in): its in-memory store. Holds the seed data
 * (seed.json: cities, rate plans, vehicle models, vehicles, offers, coupons) and the state the API
 * builds up (users, tokens, OTPs, trips, invoices, payments, orders, cashbacks, tickets, events,
 * favourite addresses), plus the shared rules (fares, trip lifecycle, invoices, dates, points).
 * Callers hold the store's lock.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.Supplier;

final class Store {

    final Supplier<String> baseUrl;
    final SecureRandom random = new SecureRandom();
    final Map<String, JSONObject> users = new LinkedHashMap<>();
    final Map<String, String> passwords = new HashMap<>();   // user id -> password
    final Map<String, String> tokens = new HashMap<>();      // token -> user id
    final Map<String, String> otps = new HashMap<>();        // contact -> sign-up code
    final Map<String, String> sms = new HashMap<>();         // contact -> last SMS text
    final Map<String, String> mail = new HashMap<>();        // e-mail address -> last mail text
    final Map<String, JSONObject> trips = new LinkedHashMap<>();
    final Map<String, JSONObject> invoices = new LinkedHashMap<>();
    final Map<String, JSONObject> payments = new LinkedHashMap<>();
    final Map<String, JSONObject> orders = new HashMap<>();  // ORDER_ID -> order
    final Map<String, JSONObject> cashbacks = new LinkedHashMap<>();
    final Map<String, JSONObject> tickets = new LinkedHashMap<>(); // dedupe key -> ticket
    final Map<String, JSONObject> favs = new LinkedHashMap<>();
    final List<JSONObject> events = new ArrayList<>(), intents = new ArrayList<>();
    final JSONObject seed;
    private long seq = 1;
    private int tid = 100001, invno = 5001, ticketno = 9001;

    Store(Supplier<String> baseUrl) {
        this.baseUrl = baseUrl;
        try (InputStream in = Store.class.getResourceAsStream("/backend/seed.json")) {
            seed = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException("seed.json missing from the class path", e);
        }
    }

    // ---- ids, dates, points ----

    /** A 24-hex id like the real server's object ids. */
    String id() { return String.format("%08x%016x", (int) (System.currentTimeMillis() / 1000), seq++); }

    static String iso(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms));
    }

    static String now() { return iso(System.currentTimeMillis()); }

    /** Parses an ISO-8601 UTC date (milliseconds optional); throws IllegalArgumentException. */
    static long parseDate(String s) {
        try { return Instant.parse(s).toEpochMilli(); } catch (Exception e) { throw new IllegalArgumentException("bad date " + s); }
    }

    static JSONObject point(double lat, double lng) throws JSONException {
        return new JSONObject().put("type", "Point").put("coordinates", new JSONArray().put(lng).put(lat));
    }

    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371.0 * 2 * Math.asin(Math.sqrt(a));
    }

    static List<Object> items(JSONArray a) {
        List<Object> out = new ArrayList<>();
        for (int i = 0; i < a.length(); i++)
            out.add(a.opt(i));
        return out;
    }

    static List<String> keys(JSONObject o) {
        List<String> out = new ArrayList<>();
        o.keys().forEachRemaining(out::add);
        return out;
    }

    static double round2(double v) { return Math.round(v * 100) / 100.0; }

    static JSONArray list(List<JSONObject> all, int page, int limit) throws JSONException {
        JSONArray out = new JSONArray();
        int from = limit > 0 ? Math.max(page, 0) * limit : 0, to = limit > 0 ? from + limit : all.size();
        for (int i = from; i < Math.min(to, all.size()); i++)
            out.put(all.get(i));
        return out;
    }

    int nextTicketNo() { return ticketno++; }

    // ---- users and tokens ----

    JSONObject createUser(String contact, String password, String name, String email, String city) throws JSONException {
        if (contact == null || !contact.matches("\\d{10}"))
            throw new BackendServer.Fail(400, "Contact must be 10 digits");
        if (userByContact(contact) != null)
            throw new BackendServer.Fail(409, "This mobile number is already registered");
        String id = id();
        JSONObject u = new JSONObject().put("_id", id).put("username", contact).put("contact", contact)
                .put("displayName", name == null ? "" : name).put("firstName", name == null ? "" : name)
                .put("email", email == null ? "" : email).put("city", city == null ? "" : city)
                .put("classification", "SILVER").put("roles", new JSONArray().put("customer")).put("rating", 5)
                .put("created", now())
                .put("settings", new JSONObject().put("client", new JSONObject().put("billingperiod", "DAILY")
                        .put("loadareatype", "OPEN").put("podcollection", false).put("cashatpickup", false)));
        users.put(id, u);
        passwords.put(id, password == null ? "" : password);
        return u;
    }

    JSONObject userByContact(String contact) throws JSONException {
        for (JSONObject u : users.values())
            if (u.getString("contact").equals(contact))
                return u;
        return null;
    }

    JSONObject mustUserByContact(String contact) throws JSONException {
        JSONObject u = userByContact(contact);
        if (u == null)
            throw new IllegalArgumentException("no customer " + contact);
        return u;
    }

    JSONObject userByToken(String token) throws JSONException {
        String id = token == null ? null : tokens.get(token);
        return id == null ? null : users.get(id);
    }

    /** The user's current token; one is issued on first sign-in, so a repeated sign-in gets the same one. */
    String tokenOf(JSONObject u) throws JSONException {
        for (Map.Entry<String, String> e : tokens.entrySet())
            if (e.getValue().equals(u.getString("_id")))
                return e.getKey();
        byte[] b = new byte[24];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b)
            sb.append(String.format("%02x", x));
        tokens.put(sb.toString(), u.getString("_id"));
        return sb.toString();
    }

    JSONObject signinReply(JSONObject u) throws JSONException { return new JSONObject().put("user", new JSONObject(u.toString())).put("token", tokenOf(u)); }

    // ---- rate plans and fares ----

    JSONObject plan(String id) throws JSONException {
        for (Object o : Store.items(seed.getJSONArray("rateplans")))
            if (((JSONObject) o).getString("_id").equals(id))
                return (JSONObject) o;
        throw new BackendServer.Fail(404, "Rate plan not found");
    }

    /**
     * Fare of a plan for a distance in km: the first slab's slaboffsetprice is the base fare, and
     * every slab charges its clientrateperkm for the kilometres that fall in [distancefrom,
     * distanceto). Extra drops cost the plan's "dropcharge" each. It is a fixed fare (upper = 0).
     */
    static double fare(JSONObject plan, double distanceKm, int extraDrops) throws JSONException {
        JSONArray slabs = plan.getJSONArray("slabs");
        double cost = slabs.getJSONObject(0).optDouble("slaboffsetprice", 0);
        for (int i = 0; i < slabs.length(); i++) {
            JSONObject s = slabs.getJSONObject(i);
            double in = Math.min(distanceKm, s.getDouble("distanceto")) - s.getDouble("distancefrom");
            if (in > 0)
                cost += in * s.getDouble("clientrateperkm");
        }
        return Math.round(cost + Math.max(extraDrops, 0) * plan.optDouble("dropcharge", 0));
    }

    // ---- trips ----

    List<JSONObject> tripsOf(String userId) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject t : trips.values())
            if (t.getString("customer").equals(userId))
                out.add(t);
        out.sort((a, b) -> Long.compare(parseDate(b.optString("schedule")), parseDate(a.optString("schedule"))));
        return out;
    }

    JSONObject ownTrip(JSONObject user, String id) throws JSONException {
        JSONObject t = trips.get(id);
        if (t == null || !t.getString("customer").equals(user.getString("_id")))
            throw new BackendServer.Fail(404, "Trip not found");
        return t;
    }

    /** A copy of the trip for replies, with invoiceid populated by its invoice (its transportrequest an object, as Invoice parses it). */
    JSONObject tripOut(JSONObject t) throws JSONException {
        JSONObject o = new JSONObject(t.toString());
        if (t.has("invoiceid") && invoices.containsKey(t.getString("invoiceid")))
            o.put("invoiceid", invoiceOut(invoices.get(t.getString("invoiceid")), true));
        return o;
    }

    /** Stores a new UNASSIGNED trip for the user from a create (or reorder) body. */
    JSONObject newTrip(JSONObject user, JSONObject body) throws JSONException {
        JSONArray drops = body.optJSONArray("droploc");
        JSONObject pick = body.optJSONObject("pickuploc");
        if (pick == null && body.optJSONArray("pickuplocs") != null && body.getJSONArray("pickuplocs").length() > 0)
            pick = body.getJSONArray("pickuplocs").getJSONObject(0);
        if (pick == null || drops == null || drops.length() == 0)
            throw new BackendServer.Fail(400, "Pickup and drop locations are required");
        JSONObject plan = plan(body.get("rateplan") instanceof JSONObject
                ? body.getJSONObject("rateplan").getString("_id") : body.optString("rateplan"));
        long schedule = body.has("schedule") ? parseDate(body.getString("schedule")) : System.currentTimeMillis();
        String paymt = body.optString("paymt", "CASH");
        if (plan.getDouble("capacity") <= 0.02 && "CASH".equals(paymt))
            throw new BackendServer.Fail(400, "Cash payment is not available for bikes");
        if (outstanding(user.getString("_id"))[1] >= Integer.parseInt(seed.optString("maxunpaid", "3")))
            throw new BackendServer.Fail(400, "Please clear your unpaid trips before booking");
        String id = id();
        JSONObject t = new JSONObject(body.toString());
        for (String k : new String[]{"_id", "invoiceid", "driver", "drivername", "drivercontact", "vehicle", "regno",
                "model", "otp", "assignedtime", "trackingstarttime", "trackingendtime", "actualdistance", "tripcost",
                "drvrating", "cancelreason", "balance", "paidamount", "created", "updated", "__v"})
            t.remove(k);
        t.put("_id", id).put("tid", tid++).put("status", "UNASSIGNED").put("schedule", iso(schedule))
                .put("created", now()).put("updated", now()).put("customer", user.getString("_id"))
                .put("rateplan", plan.getString("_id")).put("capacity", plan.getDouble("capacity"))
                .put("pickuploc", pick).put("pickuplocs", body.optJSONArray("pickuplocs") != null
                        && body.getJSONArray("pickuplocs").length() > 0 ? body.getJSONArray("pickuplocs") : new JSONArray().put(pick))
                .put("transporttype", body.optString("transporttype", plan.getJSONObject("client").getString("plantype")))
                .put("paymt", paymt).put("city", plan.getString("city"))
                .put("customername", body.optString("customername", user.optString("displayName")))
                .put("customercontact", body.optString("customercontact", user.getString("contact")))
                .put("rpdesc", plan.optString("disptext"));
        if (!t.has("dropaddr"))
            t.put("dropaddr", new JSONArray());
        if (!t.has("estcostr"))
            t.put("estcostr", new JSONObject().put("lower", fare(plan, t.optDouble("estdistance", 0), drops.length() - 1)).put("upper", 0));
        trips.put(id, t);
        return t;
    }

    JSONObject assign(String tripId) throws JSONException {
        JSONObject t = mustTrip(tripId, "UNASSIGNED");
        JSONArray c = t.getJSONObject("pickuploc").getJSONArray("coordinates");
        JSONObject best = null;
        double bestKm = Double.MAX_VALUE;
        for (Object o : Store.items(seed.getJSONArray("vehicles"))) {
            JSONObject v = (JSONObject) o;
            JSONArray vc = v.getJSONObject("loc").getJSONArray("coordinates");
            double d = km(c.getDouble(1), c.getDouble(0), vc.getDouble(1), vc.getDouble(0));
            if (v.getDouble("capacity") == t.getDouble("capacity") && d < bestKm) { best = v; bestKm = d; }
        }
        if (best == null)
            best = seed.getJSONArray("vehicles").getJSONObject(0);
        return t.put("status", "ASSIGNED").put("driver", best.getString("driver")).put("drivername", best.getString("drivername"))
                .put("drivercontact", best.getString("drivercontact")).put("vehicle", best.getString("_id"))
                .put("regno", best.getString("regno")).put("model", best.getString("model"))
                .put("otp", 1000 + random.nextInt(9000)).put("assignedtime", now()).put("updated", now())
                .put("drivereta", new JSONObject().put("distanceinmtrs", Math.round(Math.min(bestKm, 50) * 1300))
                        .put("timeinmins", Math.max(1, Math.round(Math.min(bestKm, 50) * 1.3 / 20 * 60))));
    }

    JSONObject startTrip(String tripId) throws JSONException {
        return mustTrip(tripId, "ASSIGNED").put("status", "IN_PROGRESS").put("trackingstarttime", now()).put("updated", now());
    }

    /** Completes a trip: the fare for the estimated distance less the booked discount, and a due invoice for it. */
    JSONObject complete(String tripId) throws JSONException {
        JSONObject t = mustTrip(tripId, "IN_PROGRESS");
        double dist = t.optDouble("estdistance", 0);
        double ride = fare(plan(t.getString("rateplan")), dist, t.getJSONArray("droploc").length() - 1);
        double discount = Math.min(ride, t.optDouble("estdisc", 0));
        double cost = ride - discount;
        JSONObject inv = newInvoice(t.getString("customer"), t.getString("_id"), cost);
        return t.put("status", "COMPLETED").put("trackingendtime", now()).put("updated", now()).put("actualdistance", dist)
                .put("ridecost", ride).put("loadtimecost", 0).put("overtimecost", 0).put("tollcharge", 0)
                .put("parkingcharge", 0).put("gsttax", 0).put("discount", discount).put("tripcost", cost)
                .put("paidamount", 0).put("balance", cost).put("invoiceid", inv.getString("_id"))
                .put("invoiceno", inv.getString("invoiceid"));
    }

    private JSONObject mustTrip(String id, String status) throws JSONException {
        JSONObject t = trips.get(id);
        if (t == null || !t.getString("status").equals(status))
            throw new IllegalStateException("trip " + id + " is not " + status);
        return t;
    }

    // ---- invoices, wallet, cashback ----

    JSONObject newInvoice(String userId, String tripId, double amount) throws JSONException {
        String id = id();
        JSONObject inv = new JSONObject().put("_id", id).put("invoiceid", "INV-" + invno++).put("customer", userId)
                .put("date", now()).put("status", "due").put("total", amount).put("balance", amount)
                .put("payment_made", 0).put("credits_applied", 0).put("discount", 0).put("adjustment", 0)
                .put("wallet", new JSONArray()).put("invoice_url", baseUrl.get() + "/invoices/" + id + ".pdf");
        if (tripId != null)
            inv.put("transportrequest", tripId);
        invoices.put(id, inv);
        return inv;
    }

    JSONObject invoiceOut(JSONObject inv, boolean withTrip) throws JSONException {
        JSONObject o = new JSONObject(inv.toString());
        if (withTrip && inv.has("transportrequest") && trips.containsKey(inv.getString("transportrequest"))) {
            JSONObject t = trips.get(inv.getString("transportrequest"));
            o.put("transportrequest", new JSONObject().put("_id", t.get("_id")).put("tid", t.get("tid"))
                    .put("schedule", t.get("schedule")).put("status", t.get("status")).put("tripcost", t.opt("tripcost")));
        }
        return o;
    }

    List<JSONObject> unpaid(String userId) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject i : invoices.values())
            if (i.getString("customer").equals(userId) && i.getDouble("balance") > 0)
                out.add(i);
        return out;
    }

    /** {balance, count} of unpaid invoices. */
    double[] outstanding(String userId) throws JSONException {
        double sum = 0;
        List<JSONObject> u = unpaid(userId);
        for (JSONObject i : u)
            sum += i.getDouble("balance");
        return new double[]{round2(sum), u.size()};
    }

    double wallet(String userId) throws JSONException {
        double sum = 0;
        for (JSONObject p : payments.values())
            if (p.getString("customer").equals(userId))
                sum += p.getDouble("unused_amount");
        return round2(sum);
    }

    JSONObject newCashback(String userId, double amount, String name, int validDays) throws JSONException {
        String id = id();
        JSONObject cb = new JSONObject().put("_id", id).put("customer", userId).put("date", now()).put("cbname", name)
                .put("desc", name).put("status", "OPEN").put("totalamount", amount).put("credits_used", 0)
                .put("balance", amount).put("invoices_credited", new JSONArray())
                .put("validity", iso(System.currentTimeMillis() + validDays * 86_400_000L));
        cashbacks.put(id, cb);
        return cb;
    }
}
