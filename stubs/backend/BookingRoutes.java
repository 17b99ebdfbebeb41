/*
 * Replacement of the backend REST server (a stand-in): booking routes (api.md B1-B9, B12-B14):
 * rate plans per city, fare estimates from the plan's slabs, trip intents, offers, coupons,
 * closest vehicles, outstanding/wallet/EasyCash summaries, vehicle models, favourite addresses
 * and cities. Trip creation and reorder (B10, B11) are in TripRoutes.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import backend.BackendServer.Fail;

final class BookingRoutes {

    private BookingRoutes() throws JSONException {
    }

    static void register(BackendServer s) {
        Store st = s.store;

        // Plans listed for the city (the query's, else the user's; all cities when neither is known).
        s.on("GET", "/v1/app/users/rateplans/me", true, r -> {
            String city = r.q("city") != null ? r.q("city") : r.user.optString("city");
            JSONArray out = new JSONArray();
            for (Object o : Store.items(st.seed.getJSONArray("rateplans"))) {
                JSONObject p = (JSONObject) o;
                if (p.optBoolean("dispinlst") && (city.isEmpty() || p.getString("city").equalsIgnoreCase(city)))
                    out.put(new JSONObject().put("capacity", p.get("capacity")).put("rateplan", p));
            }
            return new JSONObject().put("rateplans", out);
        });

        // Estimate: a fixed fare (upper 0) from Store.fare; extra drops are droplocs beyond the first.
        s.on("POST", "/v2/app/rateplans/{}/estimate", true, r -> {
            JSONObject plan = st.plan(r.p[0]);
            double km = r.json().getDouble("distance");
            if (km < 0)
                throw new Fail(400, "Distance must not be negative");
            JSONArray drops = r.json().optJSONArray("droplocs");
            return new JSONObject().put("lower", Store.fare(plan, km, drops == null ? 0 : drops.length() - 1))
                    .put("upper", 0).put("convcharge", plan.optDouble("convcharge", 0));
        });

        s.on("POST", "/v1/app/tripintents/rateplan/{}", true, r -> {
            st.plan(r.p[0]);
            st.intents.add(new JSONObject(r.json().toString()).put("rateplan", r.p[0])
                    .put("customer", r.user.getString("_id")).put("created", Store.now()));
            return new JSONObject().put("message", "Recorded");
        });

        // Offers that have not ended and apply to the plan (no "rateplans" list means every plan).
        s.on("GET", "/v1/app/offers/customer/{}/{}", true, r -> {
            self(r);
            st.plan(r.p[1]);
            JSONArray out = new JSONArray();
            for (Object o : Store.items(st.seed.getJSONArray("offers")))
                if (applies((JSONObject) o, r.p[1]))
                    out.put(o);
            return out;
        });

        s.on("GET", "/v1/app/rateplans/customer/{}/{}/coupon", true, r -> {
            self(r);
            st.plan(r.p[1]);
            String code = r.q("coupon") == null ? "" : r.q("coupon").trim().toUpperCase();
            for (Object o : Store.items(st.seed.getJSONArray("coupons")))
                if (((JSONObject) o).getString("code").equals(code) && applies((JSONObject) o, r.p[1]))
                    return new JSONObject().put("discount", ((JSONObject) o).getDouble("discount"));
            // A listed offer (B4) is applied by its name: FLAT takes off discval, PERCENT discval %
            // of the plan's minimum fare (the coupon check carries no distance).
            for (Object o : Store.items(st.seed.getJSONArray("offers"))) {
                JSONObject f = (JSONObject) o;
                if (f.getString("discname").equals(code) && applies(f, r.p[1]))
                    return new JSONObject().put("discount", "PERCENT".equals(f.optString("measuretype"))
                            ? Math.round(Store.fare(st.plan(r.p[1]), 0, 0) * f.getDouble("discval") / 100) : f.getDouble("discval"));
            }
            throw new Fail(400, "Coupon " + code + " is not valid");
        });

        // Closest vehicles: GET /v1/app/vehicles/closest?lat=..&lng=..[&capacity=..][&loadareatype=..][&vehcategory=..]
        // lat/lng required; capacity > 0 matches exactly; empty loadareatype/vehcategory (or loadareatype ANY) match all.
        // Vehicles within 10 km, nearest first, at most 10; no auth needed.
        s.on("GET", "/v1/app/vehicles/closest", false, r -> {
            double lat = Double.parseDouble(r.q("lat")), lng = Double.parseDouble(r.q("lng"));
            double cap = r.q("capacity") == null || r.q("capacity").isEmpty() ? 0 : Double.parseDouble(r.q("capacity"));
            List<JSONObject> near = new ArrayList<>();
            for (Object o : Store.items(st.seed.getJSONArray("vehicles"))) {
                JSONObject v = (JSONObject) o;
                JSONArray c = v.getJSONObject("loc").getJSONArray("coordinates");
                double d = Store.km(lat, lng, c.getDouble(1), c.getDouble(0));
                if (d <= 10 && (cap <= 0 || v.getDouble("capacity") == cap) && match(r.q("loadareatype"), v.optString("loadareatype"))
                        && match(r.q("vehcategory"), v.optString("vehiclecategory")))
                    near.add(new JSONObject(v.toString()).put("distance", Math.round(d * 1000)));
            }
            near.sort((a, b) -> Long.compare(a.optLong("distance"), b.optLong("distance")));
            return Store.list(near, 0, 10);
        });

        s.on("GET", "/v1/app/invoices/outstandingsummary", true, r -> {
            double[] o = st.outstanding(r.user.getString("_id"));
            return new JSONArray().put(new JSONObject().put("balance", o[0]).put("trips", (int) o[1])
                    .put("blocked", o[1] >= st.seed.optInt("maxunpaid", 3)));
        });

        s.on("GET", "/v1/app/accounts/customerpayments/excesspayment", true, r ->
                new JSONArray().put(new JSONObject().put("balance", st.wallet(r.user.getString("_id")))));

        // EasyCash: OPEN credits still valid (the client applies its own cap).
        s.on("GET", "/v1/app/easycash/outstandingsummary", true, r -> {
            double sum = 0;
            for (JSONObject cb : st.cashbacks.values())
                if (cb.getString("customer").equals(r.user.getString("_id")) && "OPEN".equals(cb.getString("status"))
                        && Store.parseDate(cb.getString("validity")) > System.currentTimeMillis())
                    sum += cb.getDouble("balance");
            return new JSONArray().put(new JSONObject().put("balance", Store.round2(sum)));
        });

        s.on("GET", "/v1/app/vehiclemodels", false, r -> st.seed.getJSONArray("vehiclemodels"));

        s.on("GET", "/v1/app/favaddress", true, r -> {
            JSONArray out = new JSONArray();
            for (JSONObject a : st.favs.values())
                if (a.getString("customer").equals(r.user.getString("_id")))
                    out.put(a);
            return out;
        });
        s.on("POST", "/v1/app/favaddress", true, r -> {
            if (!r.json().has("actualloc"))
                throw new Fail(400, "actualloc is required");
            JSONObject a = new JSONObject(r.json().toString()).put("_id", st.id()).put("customer", r.user.getString("_id"));
            st.favs.put(a.getString("_id"), a);
            return a;
        });
        s.on("PUT", "/v1/app/favaddress/{}", true, r -> {
            JSONObject a = ownFav(st, r);
            for (String k : Store.keys(r.json()))
                if (!k.equals("_id") && !k.equals("customer"))
                    a.put(k, r.json().get(k));
            return a;
        });
        s.on("DELETE", "/v1/app/favaddress/{}", true, r -> st.favs.remove(ownFav(st, r).getString("_id")));

        s.on("GET", "/v1/app/cities", false, r -> st.seed.getJSONArray("cities"));
    }

    private static JSONObject ownFav(Store st, BackendServer.Req r) throws JSONException {
        JSONObject a = st.favs.get(r.p[0]);
        if (a == null || !a.getString("customer").equals(r.user.getString("_id")))
            throw new Fail(404, "Address not found");
        return a;
    }

    private static void self(BackendServer.Req r) throws JSONException {
        if (!r.p[0].equals(r.user.getString("_id")))
            throw new Fail(403, "Not your account");
    }

    private static boolean applies(JSONObject offer, String planId) throws JSONException {
        JSONArray plans = offer.optJSONArray("rateplans");
        boolean plan = plans == null || Store.items(plans).contains(planId);
        return plan && Store.parseDate(offer.getString("end")) > System.currentTimeMillis();
    }

    private static boolean match(String wanted, String actual) {
        return wanted == null || wanted.isEmpty() || wanted.equalsIgnoreCase("ANY") || wanted.equalsIgnoreCase(actual);
    }
}
