/*
 * Runs a phone-number login screen: the number is checked for length, then sent with the Firebase
 * instance ID token, the detected city and coordinates to UserUpdateTask, whose answer arrives in
 * onCheckUserRegistered. A registered user goes to PasswordActivity; an unregistered one goes to
 * SignUpActivity, either with the city found from the last known location or with one picked from
 * a dialog. mCity and mCurrLoc are filled asynchronously by the location lookup and read later by
 * the registration check and the signup routing, so either may still be null then. A stored auth
 * token skips the screen entirely and opens TestActivity.
 */
package net.solsavan.customer.login;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.Credentials;
import com.google.android.gms.auth.api.credentials.HintRequest;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.solsavan.models.City;
import com.solsavan.tedataservices.AsyncTasks.UserUpdateTask;
import com.solsavan.tedataservices.Constants;
import com.solsavan.teutilslib.UserSessionManager;

import java.util.ArrayList;
import java.util.List;

import net.solsavan.customer.R;
import net.solsavan.customer.SolsaVanApp;
import net.solsavan.customer.home.TestActivity;
import net.solsavan.customer.uiutils.LoadingDialog;
import net.solsavan.customer.uiutils.PhoneNumberUtils;

public class LoginNewActivity extends AppCompatActivity implements UserUpdateTask.UserExistsCallbacks, View.OnClickListener {

    protected static final String TAG = "Login";
    private LoadingDialog progressDialog;

    private AppCompatTextView proceedTV;
    private ConstraintLayout proceedCL;
    private AppCompatEditText mPhoneET;
    private UserSessionManager mSession;
    private CitySelectionAdapter adapter;
    private AppCompatTextView phoneNoTV;
    private AppCompatTextView signUpNowTV;
    /**
     * Stays null until identifyCity resolves a city; when null, an unregistered user is shown the
     * city dialog instead of going straight to signup.
     */
    private City mCity;
    /**
     * When null, the registration check sends 0.0 for both latitude and longitude.
     */
    private Location mCurrLoc;
    private final static int REQUEST_LOCATION = 0;
    private FusedLocationProviderClient fusedLocationClient;
    private String signUpText = "<font color=#b2b2b2>New User?</font><font color=#1c1c1c>  Sign Up Now</font>";
    /**
     * Request code that onActivityResult matches to pick out the hint picker's result.
     */
    private static final int RESOLVE_HINT = 779;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_new);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        initViews();
        initUI();
        // Both are cleared before the asynchronous lookup below, which may fill them later.
        mCity = null;
        mCurrLoc = null;
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
        mSession = new UserSessionManager(getApplicationContext(), null, shortAnimTime);

        proceedCL.setOnClickListener(this);
        // The permission request is asynchronous, so the lookup below can run before the user
        // answers; the catch covers a SecurityException thrown by that call.
        requestPermissions();
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        try{
            fusedLocationClient.getLastLocation()
                    .addOnSuccessListener(this, new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            // The last known location can be absent, in which case mCity and
                            // mCurrLoc stay null.
                            if(location!=null){
                                mCurrLoc = location;
                                identifyCity(mCurrLoc);
                            } else {
                                Log.i(TAG, "Location is null");
                            }
                        }
                    });}catch (SecurityException e){
            Log.e(TAG,e.getMessage());
        }

        // This check runs after the location lookup, so it still starts when a token is present.
        // The hint picker is only asked for when login stays open.
        skipLoginIfAuthenticated();
        if (!isFinishing()) requestHint();
    }

    /**
     * Opens the credential hint picker for phone numbers; the choice comes back to
     * onActivityResult under RESOLVE_HINT. If the picker cannot be started, the error is only
     * logged and the user types the number.
     */
    private void requestHint() {
        HintRequest hintRequest = new HintRequest.Builder()
                .setPhoneNumberIdentifierSupported(true)
                .build();
        PendingIntent intent = Credentials.getClient(this).getHintPickerIntent(hintRequest);
        try {
            startIntentSenderForResult(intent.getIntentSender(),
                    RESOLVE_HINT, null, 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            Log.e(TAG, "Could not start hint picker Intent", e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case RESOLVE_HINT:
                // A cancelled picker leaves the phone field as it was.
                if (resultCode == RESULT_OK) {
                    Credential credential = data.getParcelableExtra(Credential.EXTRA_KEY);
                    // The credential id holds the chosen number; after formatting, its first three
                    // characters are dropped before it fills the field, and a null format result
                    // leaves the field untouched.
                    String phoneNumber = PhoneNumberUtils.formatUsingCurrentCountry(credential.getId(),getApplication());
                    if(phoneNumber!=null) {
                        mPhoneET.setText(phoneNumber.substring(3));
                    }
                }
                break;
        }
    }

    private void identifyCity(Location location){
        SolsaVanApp app = (SolsaVanApp) getApplication();
        if(location!=null) {
            // The application's lookup result, which may be null, replaces mCity.
            mCity = app.getCity(location.getLatitude(),location.getLongitude());
        }
    }

    private void initUI() {
        proceedTV.setText(R.string.proceed);
    }

    private void initViews() {
        progressDialog = new LoadingDialog(this);
        proceedTV = findViewById(R.id.proceedTV);
        proceedCL = findViewById(R.id.proceedCL);
        phoneNoTV = findViewById(R.id.phoneNoTV);
        mPhoneET = findViewById(R.id.phoneET);
    }

    private void showProgress() {
        progressDialog.show("Loading...");
    }

    private void hideProgress() {
        progressDialog.cancel();
    }

    /**
     * Builds a dismissible city picker: cities come from the application, filtered by
     * populateCitiesUI, or, when that list is null or empty, from three fixed names with the first
     * one marked selected. Picking a row closes the dialog and starts signup with that city's
     * name.
     */
    private void showCityDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.dialog_select_city, null);
        RecyclerView cityRV = view.findViewById(R.id.cityRV);
        ImageView closeIV = view.findViewById(R.id.dialogCloseIV);
        builder.setView(view);
        final AlertDialog dialog = builder.create();
        List<CityView> cities = new ArrayList<>();
        List<City> list = ((SolsaVanApp) getApplication()).getCities();
        if(list!=null && list.size()>0) {
            cities = populateCitiesUI(list);
        } else {
            cities.add(new CityView("Bengaluru",true));
            cities.add(new CityView("Hyderabad",false));
            cities.add(new CityView("Chennai",false));
        }
        // The adapter copies the list, so cities is not read again after this.
        adapter = new CitySelectionAdapter(cities,this);
        adapter.setCitySelectionListener(new CitySelectionAdapter.CitySelectedCallback() {
            @Override
            public void onCitySelected(CityView city) {
                // The dialog is closed first so it is not left showing under the signup screen.
                dialog.cancel();
                showSignupActivity(city.getCityName());
            }
        });
        cityRV.setLayoutManager(new LinearLayoutManager(this));
        cityRV.setAdapter(adapter);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        closeIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
    }

    /**
     * Shows progress, fetches the Firebase instance ID and then calls
     * UserUpdateTask.isUserRegistered, passing this activity as the callback so the answer reaches
     * onCheckUserRegistered. City and location are read inside the completion handler, so a
     * location that arrives during the token fetch is still used.
     */
    private void isUserRegistered(final String phoneno) {
        showProgress();
        final UserUpdateTask isregtask = new UserUpdateTask(this,null,null,null,null);
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        // Unknown values fall back to an empty city name and 0.0 coordinates, for
                        // example when no last known location was found.
                        String cityname = mCity!=null?mCity.getCityname():"";
                        double lat = mCurrLoc!=null?mCurrLoc.getLatitude():0.0;
                        double lng = mCurrLoc!=null?mCurrLoc.getLongitude():0.0;
                        // A failed token fetch still runs the check, sending a null token.
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "getInstanceId failed", task.getException());
                            isregtask.isUserRegistered(phoneno, "CUSTOMER", cityname, null, lat, lng, LoginNewActivity.this);
                            return;
                        }

                        // Get new Instance ID token
                        if(task.getResult()!=null) {
                            String token = task.getResult().getToken();
                            isregtask.isUserRegistered(phoneno, "CUSTOMER", cityname, token, lat, lng, LoginNewActivity.this);
                        }
                    }
                });
    }

    /**
     * Keeps only cities whose getIsPublic is true, flagging as selected the one whose name equals
     * mCity's name ignoring case. For example, four cities of which three are public give three
     * rows, at most one of them selected by name when mCity is set.
     */
    private List<CityView> populateCitiesUI(List<City> list) {
        List<CityView> cityList = new ArrayList<>();
        for(int i=0;i<list.size();i++) {
            City city = list.get(i);
            boolean selected = mCity==null?false:mCity.getCityname().equalsIgnoreCase(city.getCityname());
            if(city.getIsPublic()) {
                CityView cityView = new CityView(city.getCityname(), selected);
                cityList.add(cityView);
            }
        }
        return cityList;
    }

    /**
     * A non-empty auth token opens TestActivity with this activity's extras, clears the stack
     * above it and finishes this activity, which makes isFinishing true back in onCreate.
     */
    private void skipLoginIfAuthenticated() {
        if(mSession.getAuthToken()!=null && mSession.getAuthToken().length()>0) {
            Intent intent = new Intent(getApplicationContext(), TestActivity.class);
            if (getIntent().getExtras() != null) intent.putExtras(getIntent().getExtras());
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Only the length is tested: the value must be exactly 10 characters, so 9 or 11 characters
     * fail.
     */
    private boolean isPhoneNoValid(final String argString) {
        // check for nulls, empty input and a 10-digit length
        if (argString == null || TextUtils.isEmpty(argString) || argString.length() != 10) {
            return false;
        }

        return true;
    }

    private boolean validate() {
        boolean success = true;

        // check that the phone number is valid
        if (!isPhoneNoValid(mPhoneET.getText().toString())) {
            success = false;
            // The error message is shown on the field and focus moves there so the user can
            // correct it.
            mPhoneET.setError(getString(R.string.error_invalid_phone));
            mPhoneET.requestFocus();
        }

        // return status
        return success;
    }

    /**
     * Granting coarse location alone is enough to skip the request; only fine location is asked
     * for.
     */
    private void requestPermissions() {
        // Request location permission if neither fine nor coarse location has been granted
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The answer is only logged; the location lookup in onCreate is not repeated after a
        // grant.
        if(requestCode == REQUEST_LOCATION) {
            Log.i(TAG, "Received response for Camera permission request.");
            // Check if the only required permission has been granted
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.i(TAG, "Location permission has now been granted. Showing preview.");
            } else {
                Log.i(TAG, "Location permission was NOT granted.");
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // proceedCL is the only view with this activity as its click listener.
            case R.id.proceedCL:
                if(validate()) isUserRegistered(mPhoneET.getText().toString());
                break;
        }
    }

    /**
     * Forwards this activity's extras and the trimmed phone number under "username"; this activity
     * is not finished, so Back returns here.
     */
    private void goToPasswordPage() {
        Intent passwordIntent = new Intent(this,PasswordActivity.class);
        if(getIntent().getExtras()!=null) passwordIntent.putExtras(getIntent().getExtras());
        passwordIntent.putExtra("username",mPhoneET.getText().toString().trim());
        startActivity(passwordIntent);
    }

    @Override
    public void onCheckUserRegistered(String user, boolean registered, @Nullable Constants.RequestError error) {
        // The check can finish after the activity is gone, so nothing touches the UI then.
        if(isDestroyed()) return;
        hideProgress();
        // Network and connection errors offer RETRY, which re-issues the same check. Other errors
        // fall through to the registered or not registered branch.
        if (error!=null && (error.equals(Constants.RequestError.NETWORK_ISSUES)||error.equals(Constants.RequestError.CONNECTION_ERROR))){
            Snackbar.make(findViewById(android.R.id.content), getString(R.string.network_error_msg), Snackbar.LENGTH_LONG)
                    .setAction("RETRY", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            isUserRegistered(mPhoneET.getText().toString());
                        }
                    }).show();
        } else {
            // A registered user goes to the password step; otherwise the city from location is
            // used when known, else the user picks one.
            if (registered) {
                goToPasswordPage();
            } else {
                // Check if the city is set by location and then start signup
                if (mCity != null) {
                    showSignupActivity(mCity.getCityname());
                } else {
                    showCityDialog();
                }
            }
        }
    }

    /**
     * The phone number is passed untrimmed under "contact", unlike the trimmed "username" sent to
     * PasswordActivity.
     */
    private void showSignupActivity(String cityname) {
        Intent signupIntent = new Intent(this,SignUpActivity.class);
        signupIntent.putExtra("city",cityname);
        signupIntent.putExtra("contact",mPhoneET.getText().toString());
        startActivity(signupIntent);
    }
}
