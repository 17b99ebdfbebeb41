/*
 * Replacement of the backend REST server (a stand-in): users and auth routes (api.md A1-A11):
 * registration check, password and OTP sign-in, sign-up OTP through an SMS gateway stand-in,
 * sign-up, profile, status (trips to rate), FCM id, password change and sign-out.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import backend.BackendServer.Fail;
import signin.IdTokens;

final class UserRoutes {

    /** App hash appended to the SMS so the SMS retriever hands it to the app (Constants.SMS_APP_RELEASE_HASH). */
    static final String SMS_APP_HASH = "52a9RN4//IK";

    private UserRoutes() throws JSONException {
    }

    static void register(BackendServer s) {
        Store st = s.store;

        s.on("POST", "/v1/app/users/isregistered", false, r ->
                new JSONObject().put("exists", st.userByContact(contact(r.json().optString("contact"))) != null));

        // Password sign-in; repeated posts get the same token (the client retries after 2.5 s).
        s.on("POST", "/v1/app/customers/auth/signin", false, r -> {
            JSONObject b = r.json();
            JSONObject u = st.userByContact(b.optString("username").replaceFirst("^\\+91", ""));
            if (u == null || !st.passwords.get(u.getString("_id")).equals(b.optString("password")))
                throw new Fail(401, 100, "Incorrect mobile number or password");
            return st.signinReply(u);
        });

        // OTP sign-in: the sign-in service's ID token must name +91<contact>. The screen that sends it
        // is reached only for registered numbers (A1 true), so an unknown contact is rejected, not created.
        s.on("POST", "/v2/app/customers/auth/signin/otp", false, r -> {
            String contact = contact(r.json().optString("contact"));
            String phone = IdTokens.verify(r.json().optString("token", null));
            if (phone == null || !phone.equals("+91" + contact))
                throw new Fail(400, 101, "Invalid OTP");
            JSONObject u = st.userByContact(contact);
            if (u == null)
                throw new Fail(404, 100, "This mobile number is not registered, please sign up");
            return st.signinReply(u);
        });

        // Sign-up OTP: a 6-digit code handed to the SMS gateway stand-in; a retry (voice call)
        // re-sends the same code.
        s.on("POST", "/v1/app/customers/auth/signup/otp", false, r -> {
            String contact = contact(r.json().optString("contact"));
            if (st.userByContact(contact) != null)
                throw new Fail(409, 100, "This mobile number is already registered");
            String code = st.otps.get(contact);
            if (code == null || !r.json().optBoolean("retry"))
                st.otps.put(contact, code = String.format("%06d", st.random.nextInt(1_000_000)));
            st.sms.put(contact, "<#> Your code is " + code + " to sign up. Do not share it with anyone.\n" + SMS_APP_HASH);
            return new JSONObject().put("message", "OTP sent");
        });

        // Sign-up. The client's body carries no OTP; when an "otp" is sent it must match the last code.
        // A "refer" naming an existing user's id credits that user 100 of EasyCash.
        s.on("POST", "/v3/app/customers/auth/signup", false, r -> {
            JSONObject b = r.json();
            String contact = contact(b.optString("contact", b.optString("username")));
            if (b.has("otp") && !b.optString("otp").equals(st.otps.get(contact)))
                throw new Fail(400, 101, "Invalid OTP");
            if (b.optString("password").length() < 6)
                throw new Fail(400, "Password must have at least 6 characters");
            String name = b.optString("firstName", b.optString("displayName"));
            JSONObject u = st.createUser(contact, b.getString("password"), name, b.optString("email"), b.optString("city"));
            for (String k : new String[]{"companyName", "gstid", "address", "imei", "fbuid", "reference"})
                if (b.has(k))
                    u.put(k, b.get(k));
            u.put("isbizclient", b.optBoolean("isbizclient"));
            st.otps.remove(contact);
            String refer = b.optString("refer");
            if (!refer.isEmpty() && st.users.containsKey(refer) && !refer.equals(u.getString("_id")))
                st.newCashback(refer, 100, "Referral of " + contact, 90);
            return st.signinReply(u);
        });

        s.on("GET", "/users/me", true, r -> r.user);

        // Status: this customer's COMPLETED trips that have no driver rating yet.
        s.on("POST", "/v1/app/customers/status", true, r -> {
            JSONArray rate = new JSONArray();
            for (JSONObject t : st.tripsOf(r.user.getString("_id")))
                if ("COMPLETED".equals(t.getString("status")) && t.optDouble("drvrating", 0) <= 0)
                    rate.put(new JSONObject().put("_id", t.get("_id")).put("tid", t.get("tid")));
            return new JSONObject().put("ratetrips", rate);
        });

        s.on("PUT", "/v1/app/users/fbid", true, r -> {
            for (String k : new String[]{"fbaseid", "appver", "gadid", "fbuid", "locale"})
                if (r.json().has(k))
                    r.user.put(k, r.json().get(k));
            return new JSONObject().put("message", "Updated");
        });

        s.on("PUT", "/v1/app/users", true, r -> {
            JSONObject b = r.json();
            if (b.has("displayName") && b.optString("displayName").trim().isEmpty())
                throw new Fail(400, "Name cannot be empty");
            for (String k : new String[]{"displayName", "firstName", "companyName", "gstid", "email", "gcmregistrationid"})
                if (b.has(k))
                    r.user.put(k, b.get(k));
            return r.user;
        });

        s.on("POST", "/v1/app/users/password", true, r -> {
            String p = r.json().optString("newPassword");
            if (p.length() < 6 || !p.equals(r.json().optString("verifyPassword")))
                throw new Fail(400, "Passwords must match and have at least 6 characters");
            st.passwords.put(r.user.getString("_id"), p);
            return new JSONObject().put("message", "Password changed");
        });

        // Sign-out, like every authenticated route, refuses an unknown token (401); the given token is revoked.
        s.on("POST", "/v1/app/auth/signout", true, r -> {
            st.tokens.remove(r.token);
            return new JSONObject().put("message", "Signed out");
        });
    }

    static String contact(String c) {
        c = c == null ? "" : c.trim().replaceFirst("^\\+91", "");
        if (!c.matches("\\d{10}"))
            throw new Fail(400, "Contact must be 10 digits");
        return c;
    }
}
