package net.solsavan.customer.uiutils;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Locale;

/**
 * Formats a phone number in the E.164 form of the country the device is in, e.g. "+919876543210".
 */
public class PhoneNumberUtils {

    public static String formatUsingCurrentCountry(String number, Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String iso = tm != null ? tm.getNetworkCountryIso() : null;
        if (TextUtils.isEmpty(iso))
            iso = "IN";
        return android.telephony.PhoneNumberUtils.formatNumberToE164(number, iso.toUpperCase(Locale.ROOT));
    }
}
