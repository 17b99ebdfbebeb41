/*
 * Replacement of the backend REST server (a stand-in): the Google web services the app calls over
 * HTTP, in Google's reply shapes, computed from the small place list /backend/places.json:
 * geocoding by place_id or by latlng (nearest place within 50 km) and directions along straight
 * segments (distance = haversine x 1.3; 25 km/h, 20 km/h in traffic). The key parameter is ignored.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

final class MapsRoutes {

    private MapsRoutes() throws JSONException {
    }

    static void register(BackendServer s) {
        JSONArray places;
        try (InputStream in = MapsRoutes.class.getResourceAsStream("/backend/places.json")) {
            places = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException("places.json missing from the class path", e);
        }

        // Google's geocoding service refuses a request without a valid key (REQUEST_DENIED) and
        // may return several results, while this stub ignores the key and returns at most one
        // place.
        s.on("GET", "/maps/api/geocode/json", false, r -> {
            JSONObject p = null;
            if (r.q("place_id") != null)
                p = byId(places, r.q("place_id"));
            else if (r.q("latlng") != null) {
                double[] ll = latLng(r.q("latlng"));
                p = nearest(places, ll[0], ll[1], 50);
            } else
                return new JSONObject().put("status", "INVALID_REQUEST").put("results", new JSONArray())
                        .put("error_message", "place_id or latlng is required");
            if (p == null)
                return new JSONObject().put("status", "ZERO_RESULTS").put("results", new JSONArray());
            return new JSONObject().put("status", "OK").put("results", new JSONArray().put(result(p)));
        });

        s.on("GET", "/maps/api/directions/json", false, r -> {
            List<double[]> pts = new ArrayList<>();
            try {
                pts.add(point(places, r.q("origin")));
                if (r.q("waypoints") != null && !r.q("waypoints").isEmpty())
                    for (String w : r.q("waypoints").split("\\|"))
                        if (!w.startsWith("optimize:"))
                            pts.add(point(places, w.replaceFirst("^via:", "")));
                pts.add(point(places, r.q("destination")));
            } catch (RuntimeException e) {
                return new JSONObject().put("status", "NOT_FOUND").put("routes", new JSONArray());
            }
            JSONArray legs = new JSONArray();
            for (int i = 1; i < pts.size(); i++) {
                double[] a = pts.get(i - 1), b = pts.get(i);
                long m = Math.round(Store.km(a[0], a[1], b[0], b[1]) * 1300);
                long secs = Math.round(m / (25 / 3.6)), traffic = Math.round(m / (20 / 3.6));
                // Legs here carry no steps array, unlike Google's legs, which list turn-by-turn
                // steps.
                legs.put(new JSONObject().put("distance", val(m, String.format("%.1f km", m / 1000.0)))
                        .put("duration", val(secs, (secs + 59) / 60 + " mins"))
                        .put("duration_in_traffic", val(traffic, (traffic + 59) / 60 + " mins"))
                        .put("start_location", loc(a)).put("end_location", loc(b))
                        .put("start_address", address(places, a)).put("end_address", address(places, b)));
            }
            JSONObject route = new JSONObject().put("summary", "Direct").put("legs", legs)
                    .put("overview_polyline", new JSONObject().put("points", encode(pts)));
            return new JSONObject().put("status", "OK").put("routes", new JSONArray().put(route));
        });
    }

    private static JSONObject result(JSONObject p) throws JSONException {
        JSONArray comps = new JSONArray()
                .put(comp(p.getString("sublocality"), "sublocality_level_1", "sublocality", "political"))
                .put(comp(p.getString("locality"), "locality", "political"))
                .put(comp(p.getString("state"), "administrative_area_level_1", "political"))
                .put(comp("India", "country", "political").put("short_name", "IN"))
                .put(comp(p.getString("postal_code"), "postal_code"));
        return new JSONObject().put("formatted_address", p.getString("address")).put("place_id", p.getString("place_id"))
                .put("address_components", comps).put("types", new JSONArray().put("establishment"))
                .put("geometry", new JSONObject().put("location", loc(new double[]{p.getDouble("lat"), p.getDouble("lng")}))
                        .put("location_type", "ROOFTOP"));
    }

    private static JSONObject comp(String name, String... types) throws JSONException {
        return new JSONObject().put("long_name", name).put("short_name", name).put("types", new JSONArray(types));
    }

    private static JSONObject val(long v, String text) throws JSONException { return new JSONObject().put("value", v).put("text", text); }

    private static JSONObject loc(double[] p) throws JSONException { return new JSONObject().put("lat", p[0]).put("lng", p[1]); }

    private static JSONObject byId(JSONArray places, String id) throws JSONException {
        for (Object o : Store.items(places))
            if (((JSONObject) o).getString("place_id").equals(id))
                return (JSONObject) o;
        return null;
    }

    private static JSONObject nearest(JSONArray places, double lat, double lng, double maxKm) throws JSONException {
        JSONObject best = null;
        double bestKm = maxKm;
        for (Object o : Store.items(places)) {
            JSONObject p = (JSONObject) o;
            double d = Store.km(lat, lng, p.getDouble("lat"), p.getDouble("lng"));
            if (d <= bestKm) { best = p; bestKm = d; }
        }
        return best;
    }

    private static String address(JSONArray places, double[] p) throws JSONException {
        JSONObject n = nearest(places, p[0], p[1], 2);
        return n == null ? String.format("%.5f,%.5f", p[0], p[1]) : n.getString("address");
    }

    private static double[] latLng(String s) {
        String[] ll = s.split(",");
        return new double[]{Double.parseDouble(ll[0].trim()), Double.parseDouble(ll[1].trim())};
    }

    /** "lat,lng" or "place_id:ID". */
    private static double[] point(JSONArray places, String s) throws JSONException {
        if (s != null && s.startsWith("place_id:")) {
            JSONObject p = byId(places, s.substring(9));
            return new double[]{p.getDouble("lat"), p.getDouble("lng")};
        }
        return latLng(s);
    }

    /** Google's encoded polyline format. */
    static String encode(List<double[]> pts) {
        StringBuilder sb = new StringBuilder();
        long pLat = 0, pLng = 0;
        for (double[] p : pts) {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            enc(lat - pLat, sb);
            enc(lng - pLng, sb);
            pLat = lat;
            pLng = lng;
        }
        return sb.toString();
    }

    private static void enc(long v, StringBuilder sb) {
        v = v < 0 ? ~(v << 1) : v << 1;
        while (v >= 0x20) {
            sb.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        sb.append((char) (v + 63));
    }
}
