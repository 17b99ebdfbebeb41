/*
 * Application subclass that builds the process-wide state at start-up: the locale, Firebase Remote
 * Config with in-app defaults, a session manager, the city list with its boundary polygons, Google
 * Places and the Firebase realtime database. Cities come from the config's "cities_list" JSON;
 * when that is empty, a CitiesLoader fetches them and reports back through onCitiesLoadCompleted,
 * which caches the JSON in the session. A cached list in the session is then re-applied and used
 * to pick the default city by name. After a remote fetch is activated, the production URL is saved
 * to the session and the cities are reloaded. setCities turns each city boundary into a LatLng
 * polygon, which checkLocInServiceArea and getCity test points against.
 */
package net.solsavan.customer;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.multidex.MultiDexApplication;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.libraries.places.api.Places;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.maps.android.PolyUtil;
import com.solsavan.models.Cities;
import com.solsavan.models.City;
import com.solsavan.models.Position;
import com.solsavan.models.TransportRequests;
import com.solsavan.models.User;
import com.solsavan.models.iface.ITransportItem;
import com.solsavan.tedataservices.AsyncTasks.CitiesLoader;
import com.solsavan.tedataservices.AsyncTasks.InvoiceLoader;
import com.solsavan.teutilslib.UserSessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Singleton class to use for SolsaVan app
 */

public class SolsaVanApp extends MultiDexApplication implements
        CitiesLoader.CitiesCallbacks,
        InvoiceLoader.InvoiceLoaderCallbacks {
    /**
     * Assigned in onCreate, so getContext returns null if called before the application is
     * created.
     */
    private static SolsaVanApp instance;
    private static final String TAG = "TEApp";
    /**
     * Replaced wholesale by setCities; stays null until the first successful load.
     */
    List<City> mCitiesLst;
    /**
     * Chosen by case-insensitive name match, first from the session's city in loadLastUsedCity and
     * later from the user's city in setUser; when several names match, the last one wins.
     */
    City mDefaultCity;
    FirebaseRemoteConfig mFirebaseRemoteConfig;
    FirebaseDatabase mFirebaseDB;
    User mUser;
    TransportRequests mTripsHolder;

    /**
     * Kept in the same order as mCitiesLst, so index i of both refers to the same city.
     */
    List<List<LatLng>> mListPolygons;
    /**
     * Keyed by the same list objects stored in mListPolygons, so getCity can map a matching
     * polygon back to its City.
     */
    private HashMap<List<LatLng>, City> mPolygonToCityMap;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        updateLanguage(this);
        mListPolygons = new ArrayList<>();
        mPolygonToCityMap = new HashMap<>();

        // Created before loadCities and loadLastUsedCity, which both read the session, and after
        // remote config is set up below.
        mSession = new UserSessionManager(getApplicationContext(), null,
                getResources().getInteger(android.R.integer.config_shortAnimTime));
        initFBRemoteConfig();
        loadCities();
        loadLastUsedCity();
        fetchConfig();
        initPlaces();
        initFBDB();
    }

    private void initFBDB() {
        mFirebaseDB = FirebaseDatabase.getInstance();
    }

    private void initFBRemoteConfig() {
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        // Built with no custom settings, so the library's default fetch settings apply.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().build();

        Map<String, Object> mapDefaults = new HashMap<>();
        mapDefaults.put("unpaid_trips_max", 3L);
        mapDefaults.put("customer_support", "5550100001");
        mapDefaults.put("drop_points_max", 5L);
        mapDefaults.put("android_gapi_key", getString(R.string.google_maps_key));
        mapDefaults.put("prod_url", "https://service.example");
        mapDefaults.put("cust_max_cashback", 250d);
        // 15 * 60 * 1000 = 900000 milliseconds, a wait of 15 minutes.
        mapDefaults.put("customer_assign_wait", 15*60*1000L);
        mapDefaults.put("customer_show_convfeeterms", false);

        // Fallback list of three cities, each boundary a GeoJSON Polygon whose ring closes by
        // repeating its first vertex; because a default exists, loadCities normally parses this
        // instead of calling CitiesLoader.
        mapDefaults.put("cities_list", "[{ \"_id\" : \"Bengaluru\", \"cityname\" : \"Bengaluru\", \"boundaries\" : { \"coordinates\" : [ [ [ 77.3465209, 13.2693543 ], [ 77.3252316, 13.0171184 ], [ 77.3767308, 12.7796863 ], [ 77.8504811, 12.7703107 ], [ 77.9006191, 12.9495388 ], [ 77.8710877, 13.0832649 ], [ 77.8559743, 13.1717596 ], [ 77.749563, 13.2615867 ], [ 77.6266152, 13.2925457 ], [ 77.3465209, 13.2693543 ] ] ], \"type\" : \"Polygon\" }, \"fill\" : { \"opacity\" : 0.2, \"color\" : \"#F8971B\" }, \"public\" : true, \"loadareatypes\" : [ { \"loadareatype\" : \"ANY\", \"isdefault\" : true }, { \"loadareatype\" : \"TARPAUL\" }, { \"loadareatype\" : \"CONTAINER\" } ], \"custsupp\" : \"5550100001\", \"classificationprepay\" : [ { \"classification\" : \"SILVER\" }, { \"classification\" : \"GOLD\" }, { \"classification\" : \"PLATINUM\" } ] }, { \"_id\" : \"Hyderabad\", \"cityname\" : \"Hyderabad\", \"fill\" : { \"opacity\" : 0.2, \"color\" : \"#F8971B\" }, \"boundaries\" : { \"coordinates\" : [ [ [ 78.3719065, 17.5633424 ], [ 78.2304575, 17.5410834 ], [ 78.2647898, 17.4166445 ], [ 78.3526804, 17.3943676 ], [ 78.3609201, 17.3425959 ], [ 78.3870127, 17.2009685 ], [ 78.5360147, 17.1996566 ], [ 78.6493113, 17.2737628 ], [ 78.6644175, 17.3203099 ], [ 78.6877634, 17.3760198 ], [ 78.6747171, 17.4435043 ], [ 78.6726572, 17.484769 ], [ 78.6335184, 17.5391192 ], [ 78.6293985, 17.5639971 ], [ 78.5964395, 17.5829805 ], [ 78.5682871, 17.583635 ], [ 78.5765268, 17.6307574 ], [ 78.4920694, 17.6549683 ], [ 78.3966257, 17.6039254 ], [ 78.3719065, 17.5633424 ] ] ], \"type\" : \"Polygon\" }, \"public\" : true, \"loadareatypes\" : [ ], \"custsupp\" : \"5550100002\", \"classificationprepay\" : [ { \"classification\" : \"SILVER\" }, { \"classification\" : \"GOLD\" }, { \"classification\" : \"PLATINUM\" } ] }, { \"_id\" : \"Chennai\", \"cityname\" : \"Chennai\", \"boundaries\" : { \"coordinates\" : [ [ [ 80.3271148, 13.2284404 ], [ 80.3154418, 13.2538393 ], [ 80.2632567, 13.2872548 ], [ 80.2042052, 13.3681012 ], [ 80.1170013, 13.434896 ], [ 80.0469634, 13.3981612 ], [ 79.974179, 13.3159884 ], [ 79.8890349, 13.1983594 ], [ 79.8698089, 13.1428669 ], [ 79.9116942, 12.9361646 ], [ 79.9268004, 12.8364311 ], [ 79.9542663, 12.6803929 ], [ 80.059323, 12.5999925 ], [ 80.1932189, 12.6087037 ], [ 80.255017, 12.787554 ], [ 80.2570769, 12.9207721 ], [ 80.3003356, 13.1201315 ], [ 80.3271148, 13.2284404 ] ] ], \"type\" : \"Polygon\" }, \"fill\" : { \"opacity\" : 0.2, \"color\" : \"#F8971B\" }, \"public\" : true, \"loadareatypes\" : [ { \"loadareatype\" : \"OPEN\", \"isdefault\" : true }, { \"loadareatype\" : \"CONTAINER\" } ], \"custsupp\" : \"5550100003\", \"classificationprepay\" : [ { \"classification\" : \"SILVER\" }, { \"classification\" : \"GOLD\" }, { \"classification\" : \"PLATINUM\" } ] }]");

        mapDefaults.put("placesapi_session", false);
        mapDefaults.put("places_use_custom", true);
        mapDefaults.put("places_text_threshold", 3);
        mapDefaults.put("places_query_waittimems", 900L);

        mapDefaults.put("use_realtimedb", true);

        mapDefaults.put("places_api_key", getString(R.string.google_maps_key));
        mapDefaults.put("geocode_api_key", getString(R.string.google_maps_key));

        mFirebaseRemoteConfig.setConfigSettings(configSettings);
        // Until a fetch is activated, getString returns these defaults, so every key read during
        // onCreate resolves.
        mFirebaseRemoteConfig.setDefaults(mapDefaults);
    }

    private void initPlaces() {
        // Guards against initialising Places twice in one process; the key comes from the default
        // or the last activated config value.
        if (!Places.isInitialized()) {
            Places.initialize(getApplicationContext(),
                    mFirebaseRemoteConfig.getString("places_api_key"));
        }
    }

    UserSessionManager mSession;

    public void fetchConfig() {
        // Values fetched within the last 3600 seconds are served from cache instead of a new
        // request.
        long cacheExpiration = 3600; // 1 hour in seconds.
        // If your app is using developer mode, cacheExpiration is set to 0, so each fetch will
// retrieve values from the service.
        if (mFirebaseRemoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled()) {
            cacheExpiration = 0;
        }

        // Asynchronous: onCreate returns before either listener runs.
        mFirebaseRemoteConfig.fetch(cacheExpiration)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        // Once the config is successfully fetched it must be activated before newly fetched
                        // values are returned.
                        mFirebaseRemoteConfig.activate()
                                .addOnSuccessListener(new OnSuccessListener<Boolean>() {
                                    // Runs only after activation completes, so the reads below see
                                    // the newly fetched values.
                                    @Override
                                    public void onSuccess(Boolean activated) {
                                        // Fetched values are read only once activation completes,
                                        // so the URL and the city list come from the new config.
                                        setProdUrlinPref();

                                        // Reload cities if needed
                                        loadCities();
                                        // Re-applies the city list cached in the session when one
                                        // exists, so that cache replaces the list loadCities just
                                        // built from the config.
                                        loadLastUsedCity();
                                    }
                                });
                        // Logged when the fetch succeeds, before activation has finished.
                        Log.i(TAG, "Fetched FB Config");
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // There has been an error fetching the config
                        Log.w(TAG, "Error fetching config: " +
                                e.getMessage());
                    }
                });
    }

    /**
     * Static access point for code without a Context; returns null before onCreate.
     */
    public static Context getContext() {
        return instance;
    }

    private void loadLastUsedCity() {
        String citiesJSONStr = mSession.getCitiesJSONStr();
        // With no cached JSON, nothing changes and mDefaultCity keeps its value.
        if (citiesJSONStr != null && !citiesJSONStr.isEmpty()) {
            try {
                JSONArray jsonCities = new JSONArray(citiesJSONStr);
                setCities(new Cities(jsonCities).getCitiesLst());
                // Checks the city list after setCities, because parsing may yield an empty list.
                if (mSession.getCity() != null && mCitiesLst != null && mCitiesLst.size() > 0) {
                    for (int i = 0; i < mCitiesLst.size(); i++) {
                        City city = mCitiesLst.get(i);
                        if (city.getCityname().equalsIgnoreCase(mSession.getCity())) {
                            mDefaultCity = city;
                        }
                    }
                }
            } catch (JSONException e) {
                // A malformed cache is only logged; the current city list and default city stay as
                // they were.
                Log.e(TAG, e.getMessage());
            }
        }
    }

    // Get app version
    public static int getAppVersion(Context context) {
        try {
            // Flags 0 request no extra package data; only versionCode is read.
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Wraps the checked exception so callers need no try/catch.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Parses the config's "cities_list" synchronously when it is non-empty; otherwise hands off to
     * CitiesLoader, whose result arrives in onCitiesLoadCompleted.
     */
    private void loadCities() {
        String citiesListStr = mFirebaseRemoteConfig.getString("cities_list");
        if (citiesListStr != null && !citiesListStr.isEmpty()) {
            try {
                JSONArray jsonCities = new JSONArray(citiesListStr);
                setCities(new Cities(jsonCities).getCitiesLst());
            } catch (JSONException e) {
                // A parse failure is only logged, without falling back to CitiesLoader.
                Log.e(TAG, e.getMessage());
            }
        } else {
            CitiesLoader citiesLoader = new CitiesLoader(getApplicationContext(), mSession, this);
            citiesLoader.getCities();
        }
    }

    private void setProdUrlinPref() {
        // Copies the URL from config into the session, where other session users read it.
        mSession.setProdURL(mFirebaseRemoteConfig.getString("prod_url"));
    }

    public FirebaseRemoteConfig getConfig() {
        return mFirebaseRemoteConfig;
    }

    public FirebaseDatabase getDB() {
        return mFirebaseDB;
    }

    public User getUser_2() {
        return mUser;
    }

    public City getUserDefaultCity() {return mDefaultCity;}

    /**
     * The user must be non-null; the user's city overrides a default chosen from the session, but
     * only once cities are loaded.
     */
    public void setUser(User user) {
        mUser = user;
        if (mUser.getCity() != null && mCitiesLst != null && mCitiesLst.size() > 0) {
            for (int i = 0; i < mCitiesLst.size(); i++) {
                City city = mCitiesLst.get(i);
                if (city.getCityname().equalsIgnoreCase(mUser.getCity())) {
                    mDefaultCity = city;
                }
            }
        }
    }

    public void setTrips(TransportRequests trips) {
        mTripsHolder = trips;
    }

    /**
     * cities must be non-null; each City's boundary Positions become one LatLng polygon, so the
     * three default cities give three polygons.
     */
    public void setCities(List<City> cities) {
        mCitiesLst = cities;

        // Cleared so repeated loads (start-up, fetch, loader callback) do not stack duplicate
        // polygons.
        mListPolygons.clear();
        for(int i = 0; i < mCitiesLst.size(); i++) {
            List<Position> vertices = mCitiesLst.get(i).getBoundaryCoords();
            List<LatLng> latLngVertices = new ArrayList<>();
            for(int j = 0; j < vertices.size(); j++) {
                Position pos = vertices.get(j);
                latLngVertices.add(new LatLng(pos.getLatitude(), pos.getLongitude()));
            }
            // List keys hash by content, so identical boundaries from a later load map to the
            // newer City.
            mPolygonToCityMap.put(latLngVertices, mCitiesLst.get(i));

            mListPolygons.add(latLngVertices);
        }
    }

    public List<City> getCities() {
        return mCitiesLst;
    }

    /**
     * With no polygons loaded every point counts as in service; otherwise true if any polygon
     * contains it, using rhumb-line edges (geodesic false). Example: 12.97, 77.59 falls inside the
     * default Bengaluru boundary and returns true.
     */
    public boolean checkLocInServiceArea(double lat, double lng) {
        if(mListPolygons == null || mListPolygons.size() == 0)
            return true;
        boolean containsLocation = false;

        for (int i = 0; i < mListPolygons.size(); i++) {
            List<LatLng> point = mListPolygons.get(i);
            if(PolyUtil.containsLocation(lat, lng, mListPolygons.get(i), false))
                containsLocation = true;
        }

        return containsLocation;
    }

    /**
     * Returns null when no polygons are loaded or none contains the point; if polygons overlap,
     * the city of the last matching one is returned.
     */
    public City getCity(double lat, double lng) {
        if(mListPolygons == null || mListPolygons.size() == 0)
            return null;
        City city = null;

        for (int i = 0; i < mListPolygons.size(); i++) {
            List<LatLng> point = mListPolygons.get(i);
            if(PolyUtil.containsLocation(lat, lng, mListPolygons.get(i), false))
                city = mPolygonToCityMap.get(mListPolygons.get(i));
        }

        return city;
    }

    /**
     * null means no trips have been set, which callers must tell apart from an empty list.
     */
    public List<ITransportItem> getAllTrips() {
        return mTripsHolder != null ?
                mTripsHolder.getTransReqItemLst(TransportRequests.TransportRequestType.ALL_TRANS_REQUESTS) :
                null;
    }

    public List<ITransportItem> getCompletedTrips() {
        return mTripsHolder != null ?
                mTripsHolder.getTransReqItemLst(TransportRequests.TransportRequestType.COMPLETE_TRANS_REQUESTS) :
                null;
    }

    public List<ITransportItem> getUpcomingTrips() {
        return mTripsHolder != null ?
                mTripsHolder.getTransReqItemLst(TransportRequests.TransportRequestType.UPCOMING_TRANS_REQUESTS) :
                null;
    }

    public static void updateLanguage(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String lang = "en";
        // Always applies "en" whatever is stored in preferences.
        updateLanguage(context, lang);
    }

    /**
     * An empty or null lang falls back to the device default locale.
     */
    public static void updateLanguage(Context context, String lang) {
        Configuration cfg = new Configuration();
        if (!TextUtils.isEmpty(lang))
            cfg.locale = new Locale(lang);
        else
            cfg.locale = Locale.getDefault();

        // Applies a fresh Configuration holding only the locale to this context's resources.
        context.getResources().updateConfiguration(cfg, null);
    }

    @Override
    public void onCitiesLoadCompleted(boolean status, JSONArray citiesJsonArray) {
        // Branches only on whether the array is null; status is not consulted.
        if (citiesJsonArray != null) {
            setCities(new Cities(citiesJsonArray).getCitiesLst());
            // Cached so loadLastUsedCity and this method's fallback can rebuild the list later.
            mSession.setCitiesJSONStr(citiesJsonArray.toString());
        } else {
            Log.e(TAG, "Cities not loaded");
            // Load cached cities
            String citiesJSONStr = mSession.getCitiesJSONStr();
            // With no cache either, the city list and polygons stay as they were.
            if (citiesJSONStr != null && !citiesJSONStr.isEmpty()) {
                try {
                    JSONArray citiesJsonArray1 = new JSONArray(citiesJSONStr);
                    setCities(new Cities(citiesJsonArray1).getCitiesLst());
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        }
    }

    @Override
    public void onInvoicesLoadCompleted(boolean success, JSONArray invoiceJsonArrayData) {
    }
}
