/*
 * Reads the device identifier and the SIM serial number from the telephony service. Both methods
 * return "0000" when READ_PHONE_STATE has not been granted.
 */
package net.solsavan.customer.uiutils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;

public class PhoneInfo {

    public static String getPhoneIMEI(Context context) {

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            // Callers get "0000" here instead of a SecurityException from the telephony calls
            // below.
            return "0000";
        }
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String imei = "0000";
        // API level 26 and later use getImei, while older levels use getDeviceId. A
        // NullPointerException there is logged and leaves imei as "0000".
        if(Build.VERSION.SDK_INT >= 26) {
            imei = telephonyManager.getImei();
        } else {
            try {
                imei = telephonyManager.getDeviceId();
            } catch (NullPointerException ex) {
                Log.e("PhoneInfo", ex.getMessage());
            }
        }
        return imei;
    }

    public static String getPhoneSimNum(Context context) {

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return "0000";
        }

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // The serial is returned exactly as the telephony manager gives it, with no fallback, so
        // it may be null when unavailable.
        return telephonyManager.getSimSerialNumber();
    }
}
