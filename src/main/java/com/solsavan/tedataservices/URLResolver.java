package com.solsavan.tedataservices;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * URLResolver will determine the exact url from where the data will be fetched
 */
public class URLResolver {

    /**
     * The debug URL wins when vehicleDebugEnabled is set; otherwise prodURL is used.
     */
    public static String getURL(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("AndroidProjectX", Context.MODE_PRIVATE);
        String url = null;
        if (sharedPreferences.getBoolean("vehicleDebugEnabled",false)){
            url = sharedPreferences.getString("vehicleDebugURL", Constants.SERVER_URL);
            // A stored empty string is returned as is by getString, so it is replaced by
            // SERVER_URL in both branches.
            if (url.equals(""))
                url = Constants.SERVER_URL;
        } else {
            url = sharedPreferences.getString("prodURL", Constants.SERVER_URL);
            if (url.isEmpty())
                url = Constants.SERVER_URL;
        }
        return url;
    }

    /**
     * Base of the Google web services (geocode, directions): prefs key mapsURL, no trailing '/'.
     */
    public static String getMapsURL(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("AndroidProjectX", Context.MODE_PRIVATE);
        return sharedPreferences.getString("mapsURL", "https://maps.googleapis.com");
    }
}
