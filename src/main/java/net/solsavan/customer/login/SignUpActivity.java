/*
 * Registers a new customer from one screen in three stages. First the form is validated and a code
 * is requested for the contact passed in. When the code arrives, read from the SMS or typed, the
 * form is validated again, the push token is fetched and the user JSON is posted. A successful
 * reply fills the session and replaces the task with the home screen. UserUpdateTask reports back
 * through the two callback interfaces, and both return early once the activity is destroyed.
 */
package net.solsavan.customer.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.solsavan.models.User;
import com.solsavan.tedataservices.AsyncTasks.UserUpdateTask;
import com.solsavan.tedataservices.Constants;
import com.solsavan.teutilslib.UserSessionManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.solsavan.customer.BuildConfig;
import net.solsavan.customer.R;
import net.solsavan.customer.SolsaVanApp;
import net.solsavan.customer.home.TestActivity;
import net.solsavan.customer.uiutils.CommonUtils;
import net.solsavan.customer.uiutils.LoadingDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-up for a new number (extras "city" and "contact"): the form, then the code sent by SMS,
 * then registration and sign-in.
 */
public class SignUpActivity extends AppCompatActivity implements View.OnClickListener,
        UserUpdateTask.OtpCallbacks, UserUpdateTask.UserCallbacks {

    protected static final String TAG = "SignUp";

    private Toolbar toolbar;
    private AppCompatTextView titleTV;
    private AppCompatEditText nameET, emailET, passwordET, companyET, gstET, otpET;
    private AppCompatButton sendOtpBtn, signUpBtn;
    private AppCompatTextView resendOtpTV;
    private LoadingDialog progressDialog;
    private UserSessionManager session;

    /**
     * The city and contact come from the launching intent and are null when an extra is absent.
     * mContact is both the number the code is sent to and the number that is registered.
     */
    private String mCity;
    private String mContact;
    /**
     * Set in registerUser from the trimmed password field and read in onSignedUp, so the session
     * stores the same password that was sent to the server.
     */
    private String mPassword;

    /**
     * Receives the SMS text, both from the SMS retriever and as the in-app BROADCAST_OTP_SMS_NOTIF,
     * under SmsRetriever.EXTRA_SMS_MESSAGE.
     */
    private BroadcastReceiver mSmsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both registrations share this receiver, so a code can arrive by either route. signUp
            // runs the full form validation again, so an auto-read code with an incomplete form
            // only fills the code field.
            String sms = intent.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE);
            String otp = extractOtp(sms);
            if (otp != null) {
                otpET.setText(otp);
                signUp();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
        initViews();
        initToolbar();
        session = new UserSessionManager(getApplicationContext(), null,
                getResources().getInteger(android.R.integer.config_shortAnimTime));

        mCity = getIntent().getStringExtra("city");
        mContact = getIntent().getStringExtra("contact");

        // Registered here and removed in onDestroy, so the receiver lives as long as the activity.
        // The in-app broadcast goes through LocalBroadcastManager and stays inside the process.
        LocalBroadcastManager.getInstance(this).registerReceiver(mSmsReceiver,
                new IntentFilter(net.solsavan.customer.Constants.BROADCAST_OTP_SMS_NOTIF));
        IntentFilter smsFilter = new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION);
        // From Android 13 a receiver registered at runtime must declare whether it is exported. It
        // is exported because the SMS retriever broadcast comes from Google Play services, and
        // SEND_PERMISSION limits senders to holders of that permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mSmsReceiver, smsFilter, SmsRetriever.SEND_PERMISSION, null, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(mSmsReceiver, smsFilter, SmsRetriever.SEND_PERMISSION, null);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Two unregister calls, one for each registration made in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mSmsReceiver);
        unregisterReceiver(mSmsReceiver);
    }

    private void initViews() {
        progressDialog = new LoadingDialog(this);
        toolbar = findViewById(R.id.otpToolBar);
        titleTV = findViewById(R.id.titleTV);
        nameET = findViewById(R.id.nameET);
        emailET = findViewById(R.id.emailET);
        passwordET = findViewById(R.id.passwordET);
        companyET = findViewById(R.id.companyET);
        gstET = findViewById(R.id.gstET);
        otpET = findViewById(R.id.otpET);
        sendOtpBtn = findViewById(R.id.sendOtpBtn);
        signUpBtn = findViewById(R.id.signUpBtn);
        resendOtpTV = findViewById(R.id.resendOtpTV);

        sendOtpBtn.setOnClickListener(this);
        signUpBtn.setOnClickListener(this);
        resendOtpTV.setOnClickListener(this);
    }

    private void initToolbar() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp);
        titleTV.setText(R.string.title_signup);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sendOtpBtn:
                // Only the first request requires a valid form. A resend from resendOtpTV, which
                // is shown once a code has been sent, skips validate().
                if (validate()) requestOtp(false);
                break;
            case R.id.resendOtpTV:
                // The retry goes out as a voice call.
                requestOtp(true);
                break;
            case R.id.signUpBtn:
                signUp();
                break;
        }
    }

    private void showProgress() {
        progressDialog.show("Loading...");
    }

    private void hideProgress() {
        progressDialog.cancel();
    }

    /**
     * Checks the fields from top to bottom and stops at the first failure, putting the error and
     * the focus on that field, so only one error shows at a time. The company field is never
     * checked.
     */
    private boolean validate() {
        String email = emailET.getText().toString().trim();
        String gst = gstET.getText().toString().trim();
        if (nameET.getText().toString().trim().length() == 0) {
            nameET.setError(getString(R.string.error_name_missing));
            nameET.requestFocus();
            return false;
        }
        if (!CommonUtils.isEmailValid(email)) {
            emailET.setError(getString(R.string.error_invalid_email));
            emailET.requestFocus();
            return false;
        }
        // The trimmed password needs at least 7 characters: "abc1234" passes and "abc123" fails.
        if (passwordET.getText().toString().trim().length() < 7) {
            passwordET.setError(getString(R.string.error_password_short));
            passwordET.requestFocus();
            return false;
        }
        // The GSTIN is optional. An empty field passes; otherwise it must be exactly 15
        // characters, so a 14-character entry fails. Only the length is checked.
        if (gst.length() > 0 && gst.length() != 15) {
            gstET.setError(getString(R.string.error_gstin_invalid));
            gstET.requestFocus();
            return false;
        }
        return true;
    }

    private void requestOtp(boolean voice) {
        showProgress();
        // Listens for the code SMS for the next five minutes.
        SmsRetriever.getClient(this).startSmsRetriever();
        // A new task for each request, with no user JSON. initGetOTP reports to onOTPReqCompleted
        // on this activity.
        UserUpdateTask otpTask = new UserUpdateTask(getApplicationContext(), null, null, null, null);
        otpTask.initGetOTP(mContact, voice, this);
    }

    @Override
    public void onOTPReqCompleted(String message, boolean otpSent) {
        // The request can finish after the user has left, so the views and the dialog of a
        // destroyed activity are not touched.
        if (isDestroyed()) return;
        hideProgress();
        // Success reveals the code field, the sign-up button and the resend link. The generic
        // failure text is shown only when the task passed no message of its own.
        if (otpSent) {
            otpET.setVisibility(View.VISIBLE);
            signUpBtn.setVisibility(View.VISIBLE);
            resendOtpTV.setVisibility(View.VISIBLE);
            CommonUtils.showSnackbar(this, getString(R.string.msg_otp_sent, mContact));
        } else if (message == null) {
            // A server message has already been shown by the task.
            CommonUtils.showSnackbar(this, getString(R.string.error_otp_send_failed));
        }
    }

    /**
     * The SMS ends with the app hash; the code is the first run of 4 to 6 digits in the rest.
     */
    private String extractOtp(String sms) {
        if (sms == null) return null;
        // Debug and release builds use different hashes. The one for this build is removed first,
        // so digits inside the hash are not taken as the code.
        String hash = BuildConfig.DEBUG ? net.solsavan.customer.Constants.SMS_APP_DEBUG_HASH
                : net.solsavan.customer.Constants.SMS_APP_RELEASE_HASH;
        // The match is the first run of digits, taking up to 6. In "Code 123456 for trip 88" the
        // result is "123456", and a longer run such as "12345678" yields "123456". With no run of
        // 4 or more digits the result is null, and the receiver does nothing.
        Matcher matcher = Pattern.compile("\\d{4,6}").matcher(sms.replace(hash, ""));
        return matcher.find() ? matcher.group() : null;
    }

    private void signUp() {
        // Called from the button and from the SMS receiver, so validation is repeated here rather
        // than relying on the check made before the code was requested.
        if (!validate()) return;
        final String otp = otpET.getText().toString().trim();
        if (otp.length() == 0) {
            otpET.setError(getString(R.string.error_otp_missing));
            otpET.requestFocus();
            return;
        }
        showProgress();
        // The token is fetched asynchronously. The progress dialog stays up through this call and
        // the registration request and is hidden in onUserGetCompleted.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        // A failed token fetch still registers, without the token.
                        String fbToken = null;
                        if (task.isSuccessful() && task.getResult() != null) {
                            fbToken = task.getResult().getToken();
                        } else {
                            Log.w(TAG, "getInstanceId failed", task.getException());
                        }
                        registerUser(otp, fbToken);
                    }
                });
    }

    private void registerUser(String otp, String fbToken) {
        // The token callback can arrive after the activity is gone, and in that case nothing is
        // read from the views.
        if (isDestroyed()) return;
        String company = companyET.getText().toString().trim();
        mPassword = passwordET.getText().toString().trim();
        // The inviter's id, stored by SplashActivity from the invite link.
        String refUid = getSharedPreferences(UserSessionManager.PREFER_NAME, Context.MODE_PRIVATE).getString("uid", null);

        // The boolean argument is true exactly when a company name was entered.
        JSONObject userJson = User.createUserJSON(nameET.getText().toString().trim(), company,
                emailET.getText().toString().trim(), mContact, mPassword, null,
                gstET.getText().toString().trim(), mCity, refUid, null, fbToken,
                !company.isEmpty(), null, null);
        try {
            // The code the server sent to the contact.
            userJson.put("otp", otp);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
        // The same task class as the code request, now carrying the user JSON. registerNewUser
        // reports to onUserGetCompleted.
        UserUpdateTask regTask = new UserUpdateTask(getApplicationContext(), userJson, null, null, null);
        regTask.registerNewUser(this);
    }

    @Override
    public void onUserGetCompleted(String errorMessage, JSONObject response, Constants.RequestError errorCode) {
        if (isDestroyed()) return;
        hideProgress();
        // A non-null response means success and must hold a "user" object and a "token" string. If
        // either is missing, the JSONException becomes the generic sign-up failure message.
        if (response != null) {
            try {
                onSignedUp(response.getJSONObject("user"), response.getString("token"));
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
                CommonUtils.showSnackbar(this, getString(R.string.error_signup_failed));
            }
        } else if (Constants.RequestError.INVALID_OTP.equals(errorCode)) {
            otpET.setError(getString(R.string.error_incorrect_OTP));
            otpET.requestFocus();
        } else if (Constants.RequestError.APP_UPGRADE.equals(errorCode)) {
            Toast.makeText(getApplicationContext(), getString(R.string.error_app_upgrade), Toast.LENGTH_LONG).show();
        } else {
            CommonUtils.showSnackbar(this, getString(R.string.error_signup_failed));
        }
    }

    /**
     * Signs in with the reply as PasswordActivity does after a login.
     */
    private void onSignedUp(JSONObject userInfo, String authToken) {
        // authUser is parsed from the same JSON that is stored verbatim with setUserJSONStr, so
        // the separate session fields and the stored JSON agree.
        User authUser = new User(userInfo.toString());
        session.createUserLoginSession(authUser.getUserName(), authUser.getEmail(),
                authUser.getDisplayname(), authUser.getUserId(), mPassword);
        session.setAuthToken(authToken);
        session.setBillingPeriod(authUser.getBillingPeriod());
        session.setGoodsDesc(authUser.getGoodsDesc());
        session.setLoadAreaType(authUser.getLoadAreaType());
        session.setUserJSONStr(userInfo.toString());
        session.setContact(authUser.getContact());
        session.setAltContact(authUser.getAltContact());

        // The server's city is used first and the city from the intent is the fallback. With
        // neither, the session city is left as it was.
        if (authUser.getCity() != null && !authUser.getCity().isEmpty()) {
            session.setCity(authUser.getCity());
        } else if (mCity != null) {
            session.setCity(mCity);
        }

        SolsaVanApp app = (SolsaVanApp) getApplication();
        if (app != null) {
            app.fetchConfig();
        }

        // Every account created on this screen gets the "user" role.
        session.setRole("user");

        Intent intent = new Intent(getApplicationContext(), TestActivity.class);
        // NEW_TASK together with CLEAR_TASK starts the home screen in a fresh task, so Back from
        // there cannot return to sign-up.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
