/*
 * Reports whether the active network is connected, using one shared instance created on first use.
 */
package com.solsavan.teutilslib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection.
 */
public class ConnectionDetector {

    private static ConnectionDetector mInstance;
    private final Context mContext;

    private ConnectionDetector(Context context) {
        // Keeps the application context, so the shared instance does not hold on to the caller's
        // activity.
        mContext = context.getApplicationContext();
    }

    public static synchronized ConnectionDetector getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new ConnectionDetector(context);
        }
        return mInstance;
    }

    public boolean isConnectingToInternet() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null)
            return false;
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Returns false with no active network or a missing connectivity service, and also while a
        // network is still connecting.
        return info != null && info.isConnected();
    }
}
