/*
 * Turns a location into an address on the IntentService worker thread, which handles one intent at
 * a time. onHandleIntent reads the location and the ResultReceiver from the intent and asks the
 * device Geocoder first. It falls back to the maps geocode web API when the Geocoder yields
 * nothing or throws. Either path returns an address JSON or null, and the result is sent back
 * through the ResultReceiver.
 */
package net.solsavan.customer.service;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.solsavan.models.TransportRequestItem;
import com.solsavan.tedataservices.URLResolver;
import com.solsavan.teutilslib.TELogger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

import net.solsavan.customer.Constants;
import net.solsavan.customer.uiutils.GeocodeJSONParser;

import org.json.JSONObject;

/**
 * Reverse geocodes the Location in LOCATION_DATA_EXTRA and sends the address JSON (autocompaddr,
 * city, sublocality, postal_code, state) to RECEIVER with SUCCESS_RESULT, or FAILURE_RESULT when
 * no address was found. CUSTOM_DATA_EXTRA is handed back as given.
 */
public class FetchAddressIntentService extends IntentService {

    private static final String TAG = "FetchAddressService";

    public FetchAddressIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        ResultReceiver receiver = intent.getParcelableExtra(Constants.RECEIVER);
        Location location = intent.getParcelableExtra(Constants.LOCATION_DATA_EXTRA);
        boolean customData = intent.getBooleanExtra(Constants.CUSTOM_DATA_EXTRA, false);
        // Without a receiver there is nowhere to report to, and without a location there is
        // nothing to look up, so the intent is dropped silently.
        if (receiver == null || location == null)
            return;

        // The device geocoder first, the geocode web service when it finds nothing.
        JSONObject addrObj = getAddressFromGeocoder(location.getLatitude(), location.getLongitude());
        if (addrObj == null)
            addrObj = getAddressFromWeb(location.getLatitude(), location.getLongitude());

        Bundle bundle = new Bundle();
        // The caller's flag is echoed in both outcomes so it can tell its requests apart.
        bundle.putBoolean(Constants.CUSTOM_DATA_EXTRA, customData);
        if (addrObj == null) {
            receiver.send(Constants.FAILURE_RESULT, bundle);
            return;
        }
        bundle.putString(Constants.RESULT_DATA_KEY, addrObj.toString());
        receiver.send(Constants.SUCCESS_RESULT, bundle);
    }

    private JSONObject getAddressFromGeocoder(double latitude, double longitude) {
        if (!Geocoder.isPresent())
            return null;
        Geocoder geocoder = new Geocoder(this, Locale.getDefault());
        try {
            // Only one result is requested, and only the first one is used.
            List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
            if (addresses == null || addresses.size() == 0)
                return null;
            Address returnedAddress = addresses.get(0);
            String streetName = returnedAddress.getAddressLine(0);
            if (streetName == null)
                return null;
            if (returnedAddress.getMaxAddressLineIndex() > 0)
                streetName += " " + returnedAddress.getAddressLine(1);
            return TransportRequestItem.createAddrObject(streetName, returnedAddress.getSubLocality(),
                    returnedAddress.getLocality(), returnedAddress.getAdminArea(),
                    returnedAddress.getPostalCode(), null, null, true);
        } catch (Exception e) {
            // Any failure, such as no network for the Geocoder, becomes null so that the web
            // lookup is tried next.
            TELogger.log(Log.ERROR, TAG, "Geocoder failed: " + e.getMessage());
        }
        return null;
    }

    // This runs on the service's worker thread, so the request is made in place.
    private JSONObject getAddressFromWeb(double latitude, double longitude) {
        // The API key is read from remote config at call time. An empty key still sends the
        // request, and the outcome depends on the reply.
        String key = FirebaseRemoteConfig.getInstance().getString(Constants.ANDROID_GAPI_KEY_CFG);
        String url = URLResolver.getMapsURL(this) + "/maps/api/geocode/json?latlng="
                + latitude + "," + longitude + "&key=" + key;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Connecting and reading can each take up to 25 seconds.
            conn.setConnectTimeout(25000);
            conn.setReadTimeout(25000);
            // Integer division keeps only the status class: 200 and 204 give 2 and pass, while 403
            // gives 4 and returns null.
            if (conn.getResponseCode() / 100 != 2)
                return null;
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            StringBuilder body = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null)
                body.append(line);
            reader.close();
            JSONObject addrObj = new GeocodeJSONParser().parse(new JSONObject(body.toString()));
            // The parser adds the position as "loc"; the address JSON carries the text fields only.
            if (addrObj != null)
                addrObj.remove("loc");
            return addrObj;
        } catch (Exception e) {
            TELogger.log(Log.ERROR, TAG, "Geocode request failed: " + e.getMessage());
        } finally {
            if (conn != null)
                conn.disconnect();
        }
        return null;
    }
}
