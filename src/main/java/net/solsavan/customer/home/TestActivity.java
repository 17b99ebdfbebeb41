/*
 * Hosts the customer home screen: a toolbar, a navigation drawer and one fragment container whose
 * content is swapped by drawer selections. On creation it shows the booking map, starts the
 * profile and status requests, registers for push messages on a background thread, and compares
 * the installed version code with a remote config value to prompt for updates. Drawer choices are
 * run through a Handler 240 ms after the drawer closes, and a later drawer close can cancel that
 * pending action. Network results come back through the task callbacks this class implements,
 * which update the session, open trip details or force a logout.
 */
package net.solsavan.customer.home;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.solsavan.loginlibrary.FCMRegistration;
import com.solsavan.models.User;
import com.solsavan.tedataservices.AsyncTasks.LogoutTask;
import com.solsavan.tedataservices.AsyncTasks.UserUpdateTask;
import com.solsavan.tedataservices.Constants;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import net.solsavan.customer.BaseActivity;
import net.solsavan.customer.R;
import net.solsavan.customer.SolsaVanApp;
import net.solsavan.customer.booking.BookMapNewFragment;
import net.solsavan.customer.easycash.EasyCashNewFragment;
import net.solsavan.customer.easycash.WalletNewFragment;
import net.solsavan.customer.login.LoginNewActivity;
import net.solsavan.customer.offers.OfferNewFragment;
import net.solsavan.customer.payments.PaymentBaseFragment;
import net.solsavan.customer.rateplans.RateplanFragment;
import net.solsavan.customer.test.ReferEarnFragment;
import net.solsavan.customer.trips.TripDetailsActivity;
import net.solsavan.customer.trips.TripsNewFragment;
import net.solsavan.customer.uiutils.ClickActionHelper;
import net.solsavan.customer.uiutils.CommonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the callback target for the drawer fragment, drawer adapter, user and logout tasks and
 * wallet fragment, so those components call back into this activity rather than owning navigation
 * themselves.
 */
public class TestActivity extends BaseActivity
        implements NavigationDrawerFragment.NavigationDrawerCallbacks,
        NavigationDrawerAdapter.NavigationDrawerSelected, View.OnClickListener,
        UserUpdateTask.UserCallbacks, UserUpdateTask.UserStatusCallbacks, WalletNewFragment.WalletCallbacks, LogoutTask.LogoutCallbacks {

    private static final String TAG = "TestActivity";
    private NavigationDrawerFragment drawerFragment;
    private FirebaseAnalytics mFirebaseAnalytics;
    private FirebaseRemoteConfig mFirebaseRemoteConfig;
    private int mVersionCode;
    private String mVersionName;
    private Toolbar toolbar;
    private AppCompatTextView titleTV;
    private View tbBottomView;
    /**
     * Replaced with a new Handler on every drawer selection; set in the same method as
     * drawerRunnable, so it is non-null whenever drawerRunnable is.
     */
    private Handler drawerHandler;
    /**
     * Holds the most recent delayed drawer action so isDrawerOpened can remove it before it runs.
     */
    private Runnable drawerRunnable;
    private RelativeLayout homeToolbarRL;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);

        // Views must be looked up first because initToolbar uses toolbar and titleTV, and
        // initNavigationDrawer passes toolbar to the drawer fragment.
        initViews();
        initToolbar();
        initNavigationDrawer();
        // Booking map is added, not replaced, as the first screen; every later drawer choice swaps
        // it out with replace on the same container.
        getSupportFragmentManager().beginTransaction().add(R.id.container, new BookMapNewFragment()).commit();
        initUI();

        getUserDetails();
        getUserStatus();

        SolsaVanApp app = (SolsaVanApp) getApplication();
        if (app != null) {
            // Remote config is read before checkForAppUpdate; if the application object yields no
            // config the update check returns early.
            mFirebaseRemoteConfig = app.getConfig();
        }

        // Must run before checkForAppUpdate, which compares against mVersionCode; until then it is
        // still zero.
        setAppVersion(getApplicationContext());
        checkForAppUpdate();

        // Runs last so a payments request from the launching intent replaces the booking fragment
        // added above.
        extractIntent();

    }

    private void extractIntent() {
        if (getIntent().getExtras() != null) {
            // A pay_balance_intent key takes priority; click_action is only honoured when that key
            // is absent.
            if (getIntent().getExtras().containsKey("pay_balance_intent")) {
                loadPayments();
            } else if (getIntent().getExtras().containsKey("click_action")) {
                ClickActionHelper.startActivity(getIntent().getStringExtra("click_action"), getIntent().getExtras(), this, false);
            }
        }
    }

    /**
     * Firebase analytics is fetched here, so it is null until onCreate reaches this call.
     */
    private void initUI() {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mSession.getUserDetails();
        initFcm();
    }

    private void initFcm() {
        FCMRegistration fcmReg = new FCMRegistration(getApplicationContext(), mSession);
        // Locale is captured on the calling thread before the background work starts, so the
        // language sent is the one current at this moment.
        final Locale locale = Locale.getDefault();

        // The advertising ID lookup blocks and is not allowed on the main thread, so registration
        // runs on the shared AsyncTask executor.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                String deviceId;
                FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                // Stays null when no Firebase user is signed in, and registration still proceeds
                // with a null uid.
                String uid = null;
                if (user != null) {
                    uid = user.getUid();
                }

                try {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
                    if (adInfo != null) {
                        deviceId = adInfo.getId();
                    } else {
                        deviceId = null;
                    }
                    fcmReg.init(locale.getLanguage(), SolsaVanApp.getAppVersion(getApplicationContext()), deviceId, uid);
                } catch (IOException | GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
                    fcmReg.init(locale.getLanguage(), SolsaVanApp.getAppVersion(getApplicationContext()), null, uid);

                }
            }
        });
    }


    private void getUserDetails() {
        if (CommonUtils.isNetworkAvailable()) {
            // Only the auth token is supplied; the result comes back to this activity through its
            // UserCallbacks implementation in onUserGetCompleted.
            UserUpdateTask task = new UserUpdateTask(getApplicationContext(), null, null, null, mSession.getAuthToken());
            task.initGetUserData(this);
        } else {
            // Offline, no request is made and nothing is retried later; a cached profile is not
            // loaded on this path.
            CommonUtils.showSnackbar(this, getResources().getString(R.string.no_internet_connection));
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Status is refreshed each time the activity comes back from being stopped, so a trip
        // awaiting rating or an expired session is noticed on return.
        getUserStatus();
    }

    private void getUserStatus() {
        if (CommonUtils.isNetworkAvailable()) {
            UserUpdateTask task = new UserUpdateTask(getApplicationContext(), null, null, null, mSession.getAuthToken());
            task.getStatus(this);
        } else {
            CommonUtils.showSnackbar(this, getResources().getString(R.string.no_internet_connection));
        }
    }

    private void initToolbar() {
        // The action bar title is blanked and the visible title lives in titleTV instead, which
        // every load method updates.
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.home_icon_small);
        getSupportActionBar().setTitle("");
        titleTV.setText(R.string.tv_book_your_truck);
    }

    private void initViews() {
        toolbar = (Toolbar) findViewById(R.id.otpToolBar);
        titleTV = (AppCompatTextView) findViewById(R.id.titleTV);
        tbBottomView = findViewById(R.id.tbBottomView);
        homeToolbarRL = (RelativeLayout) findViewById(R.id.homeToolbarRL);

    }

    @Override
    public void onNavigationDrawerSelected(final int position) {
        // Closing starts first and the screen change is deferred 240 ms, so the fragment swap does
        // not run while the drawer close is starting.
        drawerFragment.closeDrawer();
        drawerHandler = new Handler();
        drawerRunnable = new Runnable() {
            @Override
            public void run() {
                // Positions 0 to 7 map to drawer entries in this fixed order; any other position
                // does nothing.
                switch (position) {
                    case 0:
                        loadBooking();
                        break;
                    case 1:
                        loadTrips();
                        break;
                    case 2:
                        loadPayments();
                        break;
                    case 3:
                        loadEasyCash();
                        break;
                    case 4:
                        loadPricing();
                        break;
                    case 5:
                        callSupport();
                        break;
                    case 6:
                        referEarn();
                        break;
                    case 7:
                        logout();
                        break;
                    default:
                        break;
                }

            }
        };
        // If the drawer reports closed within these 240 ms, isDrawerOpened removes this runnable
        // and none of the switch actions run.
        drawerHandler.postDelayed(drawerRunnable, 240);
    }

    private void referEarn() {
        titleTV.setText(R.string.nav_title_refer_earn);
        getSupportFragmentManager().beginTransaction().replace(R.id.container, new ReferEarnFragment()).commit();
        // setElevationToolbar(true) shows the separator line under the toolbar; payments, easy
        // cash and trips hide it instead.
        setElevationToolbar(true);
    }

    private void loadOffers() {
        titleTV.setText(R.string.nav_title_offers);
        getSupportFragmentManager().beginTransaction().replace(R.id.container, new OfferNewFragment()).commit();
        setElevationToolbar(true);
    }

    private void logout() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Logout");
        builder.setMessage("Are you sure you want to Logout?");
        // Captured here because inside the anonymous listener this refers to the listener, not the
        // activity.
        final LogoutTask.LogoutCallbacks logoutcallback = this;
        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // userId and the auth token are read from the session and handed to the task
                // before mSession.logoutUser() runs.
                String userId = (String) mSession.getUserDetails().get("userid");

                LogoutTask logoutTask = new LogoutTask(getApplicationContext(), logoutcallback, true, userId, mSession.getAuthToken());
                mSession.logoutUser();
                logoutTask.initCustLogout();

                Intent loginIntent = new Intent(TestActivity.this, LoginNewActivity.class);
                startActivity(loginIntent);
                // Finishing removes this home screen from the back stack, so back from the login
                // screen does not return here.
                finish();
            }
        });
        builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    private void becomeDriver() {
    }

    private void callSupport() {
        Intent callIntent = new Intent(Intent.ACTION_DIAL);
        SolsaVanApp app = (SolsaVanApp) getApplication();
        // Number precedence, lowest to highest: session value, non-empty remote config value, then
        // the default city's support number whenever a default city is set. For example, session
        // A, config B and a city with C dial C; with no city they dial B.
        String custNumber = mSession.getSuppNum();
        if (app != null) {
            String configNumber = app.getConfig().getString("customer_support");
            if (configNumber != null && !configNumber.isEmpty()) {
                custNumber = configNumber;
            }
            if (app.getUserDefaultCity() != null) {
                custNumber = app.getUserDefaultCity().getCustSupp();
            }
        }
        // fall back to the default support line when no number is configured
        callIntent.setData(Uri.parse("tel:" + ("".equals(custNumber) ? "5550100100" : custNumber)));
        // NEW_TASK opens the dialer in its own task instead of on top of this activity's task.
        callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(callIntent);
    }

    private void loadPricing() {
        titleTV.setText(R.string.nav_title_pricing);
        getSupportFragmentManager().beginTransaction().replace(R.id.container, new RateplanFragment()).commit();
        setElevationToolbar(true);
    }

    private void loadEasyCash() {
        titleTV.setText(R.string.nav_title_easy_cash);
        getSupportFragmentManager().beginTransaction().replace(R.id.container, new EasyCashNewFragment()).commit();
        setElevationToolbar(false);
    }

    private void loadPayments() {
        titleTV.setText(R.string.nav_title_payments);
        getSupportFragmentManager().beginTransaction().replace(R.id.container, new PaymentBaseFragment()).commit();
        setElevationToolbar(false);
    }

    /**
     * true shows the thin view under the toolbar; false removes it from layout with GONE rather
     * than just hiding it.
     */
    private void setElevationToolbar(boolean displayElev) {
        if (displayElev) {
            tbBottomView.setVisibility(View.VISIBLE);
        } else {
            tbBottomView.setVisibility(View.GONE);
        }
    }

    private void loadTrips() {
        // Can run from the delayed drawer runnable after the activity is gone, so it returns
        // before touching the fragment manager.
        if (isDestroyed()) {
            return;
        }

        titleTV.setText(R.string.nav_title_trips);
        getSupportFragmentManager().beginTransaction().replace(R.id.container, new TripsNewFragment()).commit();
        setElevationToolbar(false);
    }

    private void loadBooking() {
        // Same title as set in initToolbar, restored when the user goes back to booking from
        // another screen.
        titleTV.setText(getResources().getString(R.string.tv_book_your_truck));
        getSupportFragmentManager().beginTransaction().replace(R.id.container, new BookMapNewFragment()).commit();
        setElevationToolbar(true);

    }

    private void initNavigationDrawer() {
        // Any failure while wiring the drawer is only printed, leaving drawerFragment possibly
        // null for later calls such as setUserDetailsInSession.
        try {
            drawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_navigation_drawer);
            drawerFragment.setUp(R.id.fragment_navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout_new), toolbar);
            // Marks entry 0, booking, as the current drawer item to match the fragment shown on
            // start.
            drawerFragment.reInitAdapter(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void isDrawerOpened(Boolean isOpen) {
        // drawerHandler is guaranteed non-null here because it is assigned together with
        // drawerRunnable; removing an already-run runnable has no effect.
        if (!isOpen && drawerRunnable != null) {
            drawerHandler.removeCallbacks(drawerRunnable);
        }
    }


    @Override
    public void onClick(View v) {
        v.getId();
    }

    private void setAppVersion(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // versionCode is the integer that checkForAppUpdate compares with the remote value;
            // versionName is only stored.
            mVersionCode = pInfo.versionCode;
            mVersionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Looking up the app's own package should always succeed, so failure is turned into an
            // unchecked crash instead of being handled.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    private void fbSubscribe(String userId) {
        // Each user is subscribed to a topic named by their own user ID, so messages sent to that
        // topic reach this device.
        FirebaseMessaging.getInstance().subscribeToTopic(userId);
    }

    private void setUserDetailsInSession(User userDetails, JSONObject jsonObject) {
        // Raw JSON is kept so onUserGetCompleted can rebuild the User from the session when a
        // later request fails.
        mSession.setUserJSONStr(jsonObject.toString());
        mSession.setContact(userDetails.getContact());
        mSession.setAltContact(userDetails.getAltContact());
        mSession.setLoadAreaType(userDetails.getLoadAreaType());
        mSession.setGoodsDesc(userDetails.getGoodsDesc());
        mSession.setBillingPeriod(userDetails.getBillingPeriod());
        // Pushes the refreshed session to the drawer after all fields are set, so the drawer reads
        // the new values.
        drawerFragment.getUserSession(mSession);
    }

    private void checkForAppUpdate() {
        if (mFirebaseRemoteConfig == null) {
            return;
        }
        // A missing key reads as zero from remote config, which the check below treats as no
        // update information.
        int lVersionCode = (int) mFirebaseRemoteConfig.getLong("android_custapp_latestver");
        Log.i(TAG, "Latest version on playstore=" + lVersionCode);
        // Example: remote 12 and installed 10 differ by 2 and open the store directly; remote 11
        // opens the snackbar. Any other mismatch, including a remote value lower than the
        // installed one, also goes to the snackbar because the difference is not above 1.
        if (lVersionCode > 0 && mVersionCode != lVersionCode) {
            if (lVersionCode - mVersionCode > 1) {
                showAppUpdate();
            } else {
                showAppUpdateDialog();
            }
        }
    }

    private void showAppUpdateDialog() {
        // 6000 is passed as a custom duration in milliseconds; the OPEN action leads to the same
        // store flow as a forced update.
        Snackbar snackbar = Snackbar.make(getWindow().getDecorView().findViewById(android.R.id.content), getString(R.string.msg_app_update), 6000)
                .setAction("OPEN", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showAppUpdate();
                    }
                });
        snackbar.getView().setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
        snackbar.setActionTextColor(ContextCompat.getColor(this, R.color.colorAccent));
        TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
        textView.setTextColor(ContextCompat.getColor(this, android.R.color.white));
        // Up to five centred lines so a long update message is not truncated to the default two.
        textView.setMaxLines(5);
        textView.setGravity(Gravity.CENTER);
        snackbar.show();
    }

    private void showAppUpdate() {
        try {
            String packageName = getPackageName();
            Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));

            boolean marketFound = false;

            // find all applications able to handle our rateIntent
            final List<ResolveInfo> otherApps = getPackageManager().queryIntentActivities(rateIntent, 0);
            for (ResolveInfo otherApp : otherApps) {
                // look for Google Play application
                if (otherApp.activityInfo.applicationInfo.packageName
                        .equals("com.android.vending")) {
                    ActivityInfo otherAppActivity = otherApp.activityInfo;
                    ComponentName componentName = new ComponentName(
                            otherAppActivity.applicationInfo.packageName,
                            otherAppActivity.name
                    );
                    // make sure it does NOT open in the stack of your activity
                    rateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // task reparenting if needed
                    rateIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    // if the Google Play was already open in a search result
                    //  this make sure it still go to the app page you requested
                    rateIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // this make sure only the Google Play app is allowed to
                    // intercept the intent
                    rateIntent.setComponent(componentName);
                    startActivity(rateIntent);
                    marketFound = true;
                    // Stops at the first match so the store page opens only once.
                    break;
                }
            }
            // if GP not present on device, open web browser
            if (!marketFound) {
                // Used when no installed store app handles the market URI; the same package ID
                // goes into the web URL.
                Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
                startActivity(webIntent);
            }

        } catch (ActivityNotFoundException anfe) {
            Toast.makeText(getApplicationContext(), "Error: Could not update app", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onUserGetCompleted(String message, JSONObject response, Constants.RequestError error) {
        SolsaVanApp app = (SolsaVanApp) getApplication();
        User user;
        // A fresh response updates the app user and session, but only when the application object
        // is available; the topic subscription happens either way.
        if (response != null) {
            user = new User(response.toString());
            fbSubscribe(user.getUserId());
            if (app != null) {
                app.setUser(user);
                setUserDetailsInSession(user, response);
            }
        } else {
            Log.e(TAG, "User not loaded");
            if (message != null)
                Log.e(TAG, message);
            // Failed request path: reuse the JSON saved by setUserDetailsInSession, and leave the
            // app user unchanged when nothing was cached.
            String userDetails = mSession.getUserJSONStr();
            if (userDetails != null && !userDetails.isEmpty()) {
                user = new User(userDetails);
                if (app != null) {
                    app.setUser(user);
                }
            }
        }

    }

    @Override
    public void onUserStatusCompleted(String message, JSONObject response, Constants.RequestError error) {
        // Results arrive after an asynchronous request and may land after the activity has been
        // destroyed, so starting activities is skipped then.
        if (isDestroyed()) {
            return;
        }

        if (response != null) {
            try {
                // getJSONArray throws when ratetrips is absent, which the catch below absorbs, so
                // the auth check after this block still runs.
                JSONArray array = response.getJSONArray("ratetrips");
                if (array != null) {
                    if (array.length() > 0) {
                        // Only the first pending trip is opened, for example the first of three
                        // entries; the rest are not shown here.
                        JSONObject object = array.getJSONObject(0);
                        String tripID;
                        tripID = object.getString("_id");
                        if (tripID != null) {
                            Intent tripsIntent = new Intent(getApplicationContext(), TripDetailsActivity.class);
                            // CLEAR_TOP with NEW_TASK is needed since the intent is started with
                            // the application context flags set.
                            tripsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            tripsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            tripsIntent.putExtra("_id", tripID);
                            startActivity(tripsIntent);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // An auth error signs the user out and replaces this screen with login, even if a trip
        // details screen was just started above.
        if (error != null && error.equals(Constants.RequestError.AUTH_ERROR)) {
            mSession.logoutUser();
            Intent loginIntent = new Intent(this, LoginNewActivity.class);
            startActivity(loginIntent);
            finish();
        }
    }

    @Override
    public void onAddMoney(Intent intent) {
    }

    @Override
    public void onLogoutCompleted(boolean success) {

    }
}
