/*
 * Stand-in shared by the sign-in service stand-in (Firebase Auth) and the replacement backend:
 * an ID token names the phone number it was issued for and carries an HMAC over it, so the
 * backend can check a token against the contact it is sent with.
 */
package signin;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class IdTokens {

    private static final byte[] KEY = "replacement-sign-in-service".getBytes(StandardCharsets.UTF_8);

    private IdTokens() {
    }

    /** Issues the ID token of a signed-in phone number, such as "+919876543210". */
    public static String sign(String phoneNumber) {
        return phoneNumber + "." + mac(phoneNumber);
    }

    /** The phone number a token was issued for, or null when the token is not genuine. */
    public static String verify(String token) {
        int dot = token == null ? -1 : token.lastIndexOf('.');
        if (dot <= 0)
            return null;
        String phone = token.substring(0, dot);
        return mac(phone).equals(token.substring(dot + 1)) ? phone : null;
    }

    private static String mac(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(KEY, "HmacSHA256"));
            StringBuilder sb = new StringBuilder();
            for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8)))
                sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
