/*
 * Shows a splash layout for SPLASH_DURATION milliseconds, then opens TestActivity when the stored
 * auth token is non-empty or WelcomeActivity otherwise, passing on the launching Intent's extras.
 * While the timer runs, checkInvite asks Firebase Dynamic Links for a pending link. For a
 * signed-out user, an invitedby id from the link is saved to shared preferences. For a signed-in
 * user, a refercustomer link adds a click_action extra to this activity's own Intent, which
 * reaches the next screen only if the link result arrives before the timer fires. A fused location
 * client, request and callback are also prepared; once started, updates stop at the first fix
 * tighter than 10 metres.
 */
package net.solsavan.customer;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.solsavan.teutilslib.UserSessionManager;

import net.solsavan.customer.home.TestActivity;

public class SplashActivity extends AppCompatActivity {

    private static final String TAG = "SplashActivity";

    private  String mAction = null;
    private Handler mHandler;


    private FusedLocationProviderClient mFusedLocationClient;
    private LocationCallback mLocationCallback;
    private LocationRequest mLocationRequest;

    /**
     * Both the delayed navigation and the dynamic link listener read this session; its token
     * decides signed-in versus signed-out in each.
     */
    private UserSessionManager mSession = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // The third argument is the platform's short animation time in milliseconds, read from
        // resources.
        mSession = new UserSessionManager(getApplicationContext(), null,
                getResources().getInteger(android.R.integer.config_shortAnimTime));

        mHandler = new Handler();

        // Obtain the FusedLocationProviderClient.
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);


        // Declare a LocationCallback variable to pass to the requestLocationUpdates function.
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                if (locationResult == null)
                    return;
                Location lLocation = locationResult.getLastLocation();
                // getAccuracy is a radius in metres. A fix with accuracy 12 keeps updates running,
                // and one with 8 stops them.
                if ((lLocation != null) &&
                        (lLocation.getAccuracy() < 10)) {

                    stopLocationUpdates();
                }
            }
        };


        // The link lookup is asynchronous and starts before the timer, so it has up to
        // SPLASH_DURATION to add the extras that skipWelcomeIfAuthenticated later copies.
        checkInvite();
        //Set timer to launch other app after specified time. Duration is read from Constants
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // This method will be executed once the timer is over
                // Start your app main activity
                skipWelcomeIfAuthenticated();
            }
        }, Constants.SPLASH_DURATION);

    }

    protected void createLocationRequest() {
        mLocationRequest = new LocationRequest();

        // Sets the desired interval for active location updates. This interval is
        // inexact. You may not receive updates at all if no location sources are available, or
        // you may receive them less frequently than requested. You may also receive updates more
        // frequently than requested if other applications are requesting location at a more
        // frequent interval.
        mLocationRequest.setInterval(0);

        // Sets the fastest rate for active location updates. This interval is exact, and your
        // application will never receive updates more frequently than this value.
        mLocationRequest.setFastestInterval(0);

        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    protected void startLocationUpdates() {
        // Returns early once the activity is destroyed, so no callback is registered on it.
        if(isDestroyed())
            return;
        createLocationRequest();
        // Permissions are requested only when neither fine nor coarse location is granted, with
        // request code 0. In that branch no updates start.
        if (ActivityCompat.checkSelfPermission(SplashActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(SplashActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                 Manifest.permission.CALL_PHONE,
                                 Manifest.permission.SEND_SMS,
                                 Manifest.permission.READ_PHONE_STATE,
                                 Manifest.permission.INTERNET,
                                 Manifest.permission.READ_LOGS,

                    },
                    0);
        } else {
            try{
                // A null Looper makes the client deliver callbacks on the calling thread's looper.
                mFusedLocationClient.requestLocationUpdates(mLocationRequest,
                        mLocationCallback,
                        null /* Looper */);
            } catch(SecurityException ex) {
                Log.e(TAG, ex.getMessage());
            }
        }
    }

    protected void stopLocationUpdates() {
        // Updates are removed by the same callback instance that was registered.
        mFusedLocationClient.removeLocationUpdates(mLocationCallback);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private void skipWelcomeIfAuthenticated(){
        // A null token and an empty token both count as signed out.
        if(mSession.getAuthToken()!=null && mSession.getAuthToken().length()>0) {
            Intent i = new Intent(getApplicationContext(), TestActivity.class);
            // CLEAR_TOP with NEW_TASK starts the home screen from the application context and
            // removes any activities above an existing instance of it.
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if(getIntent().getExtras()!=null) {
                i.putExtras(getIntent().getExtras());
            }
            startActivity(i);
            // finish takes the splash off the back stack, so Back does not return to it.
            finish();
        }
        else{
            Intent i = new Intent(this, net.solsavan.customer.WelcomeActivity.class);
            if(getIntent().getExtras()!=null) {
                i.putExtras(getIntent().getExtras());
                // SINGLE_TOP is set only when extras exist; a plain launch opens WelcomeActivity
                // with default flags.
                i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            }
            startActivity(i);
            finish();
        }
    }

    private void checkInvite() {
        //Detect dynamic links for new installations
        //For existing customers, check refer share tag in getIntent
        Task<PendingDynamicLinkData> dynamicLinkTask = FirebaseDynamicLinks.getInstance()
                .getDynamicLink(getIntent());
        // Passing this ties the listener to the activity, so it is dropped when the activity
        // stops. No failure listener is attached.
        dynamicLinkTask.addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData data) {
                        Uri deepLink = null;
                        if (data != null) {
                            deepLink = data.getLink();
                        }
                        if(deepLink==null){
                            Log.e(TAG, "Deeplink is null");
                        }
                        // getBooleanQueryParameter is false when invitedby is missing or equals
                        // false or 0. So ?invitedby=abc saves abc, while ?invitedby=0 saves
                        // nothing.
                        if((mSession.getAuthToken()==null || mSession.getAuthToken().length()==0) && deepLink!=null && deepLink.getBooleanQueryParameter("invitedby", false)) {
                            String uid = deepLink.getQueryParameter("invitedby");
                            Log.d(TAG, uid);
                            persistUid(uid);
                        }else if (mSession.getAuthToken()!=null && mSession.getAuthToken().length()>0 && deepLink!=null ){
                            // The click_action extra goes onto this activity's Intent, so it is
                            // forwarded only if this runs before the 2000 ms timer copies the
                            // extras.
                            if(deepLink.getPath()!=null && deepLink.getPath().contains("refercustomer")) {
                                getIntent().putExtra("click_action", "net.solsavan.customer.REFER_CUSTOMER");
                            }
                        }
                    }

    });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing all pending messages keeps the delayed navigation from starting a screen after
        // the splash is gone.
        mHandler.removeCallbacksAndMessages(null);
    }

    //Persists the uid of the inviting user
    private void persistUid(String uid) {
        // commit writes synchronously, unlike apply. The id is stored under key uid in the private
        // AndroidProjectX file, replacing any earlier inviter.
        SharedPreferences.Editor preferences = getApplicationContext().getSharedPreferences("AndroidProjectX", Context.MODE_PRIVATE).edit();
        preferences.putString("uid", uid);
        preferences.commit();
    }

}
