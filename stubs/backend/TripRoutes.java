/*
 * Replacement of the backend REST server (a stand-in): trip routes (api.md B10, B11, C1-C7):
 * create and reorder, lists by status and schedule window, detail with the assigned vehicle,
 * cancel, driver rating, invoice e-mail and page, customer events and deduplicated tickets.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.BackendServer.Fail;

final class TripRoutes {

    static final List<String> ONGOING = Arrays.asList("UNASSIGNED", "ASSIGNED", "IN_PROGRESS", "WAITING");
    static final List<String> DONE = Arrays.asList("COMPLETED", "CANCELED");
    /** Fields a reorder copies from the old trip; schedule and payment come from the request. */
    static final String[] COPIED = {"pickuploc", "pickuplocs", "droploc", "dropaddr", "pickupaddr", "pickupaddrs",
            "rateplan", "capacity", "transporttype", "loadareatype", "goodsdescription", "estdistance", "estduration",
            "estpoly", "estcostr", "ismdrop", "customername", "customercontact", "altcustomercontact", "paymt",
            "usewallet", "usecb", "podcollection"};

    private TripRoutes() throws JSONException {
    }

    static void register(BackendServer s) {
        Store st = s.store;

        s.on("POST", "/v1/app/transportrequests", true, r -> st.tripOut(st.newTrip(r.user, r.json())));

        // Reorder: accepts {schedule, paymt?, appbking} or the whole old trip with edits.
        s.on("POST", "/v2/app/transportrequests/{}/reorder", true, r -> {
            JSONObject old = st.ownTrip(r.user, r.p[0]), b = r.json(), body = new JSONObject();
            for (String k : COPIED)
                if (old.has(k))
                    body.put(k, old.get(k));
            for (String k : new String[]{"schedule", "paymt", "usewallet", "usecb", "discname", "estdisc", "estcostr",
                    "convcharge", "goodsdescription", "podcollection", "appbking"})
                if (b.has(k))
                    body.put(k, b.get(k));
            if (body.has("dropaddr"))
                for (Object a : Store.items(body.getJSONArray("dropaddr")))
                    ((JSONObject) a).remove("status");
            body.put("reorderof", old.getString("_id"));
            if (!b.has("schedule"))
                body.put("schedule", Store.now());
            return st.tripOut(st.newTrip(r.user, body));
        });

        // List: status ONGOING / DONE / an exact status; schedule within [fromDate, toDate]; 0-based page.
        s.on("GET", "/v1/app/transportrequests", true, r -> {
            String status = r.q("status");
            long from = r.q("fromDate") == null ? Long.MIN_VALUE : Store.parseDate(r.q("fromDate"));
            long to = r.q("toDate") == null ? Long.MAX_VALUE : Store.parseDate(r.q("toDate"));
            List<JSONObject> out = new ArrayList<>();
            for (JSONObject t : st.tripsOf(r.user.getString("_id"))) {
                String ts = t.getString("status");
                long sch = Store.parseDate(t.getString("schedule"));
                boolean ok = status == null || status.isEmpty() || ("ONGOING".equals(status) ? ONGOING.contains(ts)
                        : "DONE".equals(status) ? DONE.contains(ts) : status.equals(ts));
                if (ok && sch >= from && sch <= to)
                    out.add(st.tripOut(t));
            }
            return Store.list(out, r.qi("page", 0), r.qi("limit", 10));
        });

        // Detail: {trip, vehicle} once a vehicle is assigned, else the trip.
        s.on("GET", "/v1/app/customer/transportrequests/{}", true, r -> detail(st, st.ownTrip(r.user, r.p[0])));
        s.on("GET", "/v1/app/transportrequests/{}", true, r -> st.tripOut(st.ownTrip(r.user, r.p[0])));

        // Cancel: only before the trip starts.
        s.on("DELETE", "/v1/app/transportrequests/{}", true, r -> {
            JSONObject t = st.ownTrip(r.user, r.p[0]);
            if (!"UNASSIGNED".equals(t.getString("status")) && !"ASSIGNED".equals(t.getString("status")))
                throw new Fail(400, "This trip can no longer be cancelled");
            String reason = r.q("cancelreason");
            if (reason == null || reason.trim().isEmpty())
                throw new Fail(400, "A cancel reason is required");
            t.put("status", "CANCELED").put("cancelreason", reason.trim()).put("cancelfee", 0)
                    .put("canceledtime", Store.now()).put("updated", Store.now());
            if (r.q("comment") != null)
                t.put("cancelcomment", r.q("comment"));
            return st.tripOut(t);
        });

        s.on("POST", "/v1/app/transportrequests/{}/driverrating", true, r -> {
            JSONObject t = st.ownTrip(r.user, r.p[0]);
            double rating = r.json().getDouble("driverrating");
            if (!"COMPLETED".equals(t.getString("status")))
                throw new Fail(400, "Only completed trips can be rated");
            if (rating <= 0 || rating > 5)
                throw new Fail(400, "Rating must be between 1 and 5");
            t.put("drvrating", rating).put("updated", Store.now());
            return new JSONObject().put("message", "Thanks for rating").put("drvrating", rating);
        });

        // The mail goes to the customer's e-mail address; the record of it (lastMail) stands in for the mail server.
        s.on("GET", "/v1/app/invoices/{}/email", true, r -> {
            JSONObject inv = st.invoices.get(r.p[0]);
            if (inv == null || !inv.getString("customer").equals(r.user.getString("_id")))
                throw new Fail(404, "Invoice not found");
            String to = r.user.optString("email");
            if (to.isEmpty())
                throw new Fail(400, "Add an e-mail address to your profile first");
            st.mail.put(to, "Invoice " + inv.getString("invoiceid") + ": " + inv.getString("invoice_url"));
            return new JSONObject().put("to", to).put("message", st.mail.get(to));
        });

        // The invoice page of invoice_url, opened without a token as a link is.
        s.on("GET", "/invoices/{}\\.pdf", false, r -> {
            JSONObject inv = st.invoices.get(r.p[0]);
            if (inv == null)
                throw new Fail(404, "Invoice not found");
            JSONObject t = st.trips.get(inv.optString("transportrequest"));
            return "<html><body><h1>Invoice " + inv.getString("invoiceid") + "</h1><p>Trip " + (t == null ? "-" : t.get("tid"))
                    + "</p><p>Date " + inv.getString("date") + "</p><p>Total Rs. " + inv.get("total") + "</p><p>Paid Rs. "
                    + inv.get("payment_made") + "</p><p>Credits Rs. " + inv.get("credits_applied") + "</p><p>Balance Rs. "
                    + inv.get("balance") + "</p></body></html>";
        });

        s.on("POST", "/v1/app/customers/events", true, r -> {
            if (r.json().optString("issue").isEmpty())
                throw new Fail(400, "issue is required");
            JSONObject e = new JSONObject(r.json().toString()).put("_id", st.id())
                    .put("customer", r.user.getString("_id")).put("created", Store.now());
            st.events.add(e);
            return new JSONObject().put("_id", e.get("_id"));
        });

        // Tickets: the same customer, issue, trip and first comment give back the same ticket (retries).
        s.on("POST", "/v1/app/tickets/customer", true, r -> {
            JSONObject b = r.json();
            if (b.optString("issue").isEmpty())
                throw new Fail(400, "issue is required");
            JSONObject tr = b.optJSONObject("transportrequest");
            JSONArray com = b.optJSONArray("pubcomments");
            String key = r.user.getString("_id") + "|" + b.getString("issue") + "|" + (tr == null ? "" : tr.optString("_id"))
                    + "|" + (com == null || com.length() == 0 ? "" : com.getJSONObject(0).optString("comment"));
            JSONObject t = st.tickets.get(key);
            if (t == null) {
                t = new JSONObject(b.toString()).put("_id", st.id()).put("ticketno", st.nextTicketNo())
                        .put("customer", r.user.getString("_id")).put("status", "OPEN").put("created", Store.now());
                st.tickets.put(key, t);
            }
            return new JSONObject().put("_id", t.get("_id")).put("ticketno", t.get("ticketno"));
        });
    }

    private static JSONObject detail(Store st, JSONObject t) throws JSONException {
        if (!t.has("vehicle"))
            return st.tripOut(t);
        for (Object o : Store.items(st.seed.getJSONArray("vehicles"))) {
            JSONObject v = (JSONObject) o;
            if (v.getString("_id").equals(t.getString("vehicle")))
                return new JSONObject().put("trip", st.tripOut(t)).put("vehicle", new JSONObject().put("_id", v.get("_id"))
                        .put("regno", v.get("regno")).put("status", "ONLINE")
                        .put("loc", v.get("loc")).put("vehiclemodel", new JSONObject().put("model", v.get("model")).put("capacity", v.get("capacity"))));
        }
        return st.tripOut(t);
    }
}
