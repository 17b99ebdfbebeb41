/*
 * Second step of customer sign-in: the user enters a password for a username taken from the
 * launching intent, or switches to phone OTP through FirebaseUI. Both paths end in a LoginTask.
 * The password path sends the password to one sign-in endpoint, and the OTP path sends the
 * Firebase ID token and phone number to another; this activity is passed in as the callback each
 * time. onLoginCompleted then either fills the UserSessionManager from the returned user JSON and
 * opens TestActivity in a fresh task, or turns the request error into a message or a store prompt.
 * Both paths share the session field and the loading dialog.
 */
package net.solsavan.customer.login;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.ErrorCodes;
import com.firebase.ui.auth.IdpResponse;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.solsavan.models.User;
import com.solsavan.tedataservices.AsyncTasks.LoginTask;
import com.solsavan.tedataservices.Constants;
import com.solsavan.teutilslib.TELogger;
import com.solsavan.teutilslib.UserSessionManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import net.solsavan.customer.R;
import net.solsavan.customer.SolsaVanApp;
import net.solsavan.customer.home.TestActivity;
import net.solsavan.customer.uiutils.CommonUtils;
import net.solsavan.customer.uiutils.LoadingDialog;

import org.json.JSONObject;

public class PasswordActivity extends AppCompatActivity
    implements LoginTask.LoginAsyncCallbacks, View.OnClickListener {
  protected static final String TAG = "LoginPassword";
  /**
   * Request code for the FirebaseUI phone sign-in screen, matched in onActivityResult.
   */
  private static final int RC_OTP = 779;
  User mAuthUser;
  UserSessionManager session;
  private ImageView passwordIV;
  private AppCompatEditText passwordET;
  /**
   * True while the password text is shown unmasked; onClick reads it to decide which way the eye
   * icon toggles.
   */
  private boolean isPasswordShow;
  private ConstraintLayout signInCL;
  /**
   * Two differently coloured HTML font runs, rendered through Html.fromHtml in onCreate.
   */
  private String otpString = "<font color=#9b9b9b>Login With</font><font color=#1c1c1c> OTP</font>";
  private AppCompatTextView loginWithOtpTV;
  private boolean mIsOtp;

  private LoadingDialog progressDialog;
  private FirebaseAnalytics mFirebaseAnalytics;

  /**
   * Read from the "username" intent extra; used as the password-login name and as the digits after
   * +91 in the OTP default number.
   */
  private String mUsername;
  /**
   * Set only by login(); onLoginCompleted writes it into the stored session, so after an OTP-only
   * sign-in it is still null there.
   */
  private String mPassword;

  private Toolbar toolbar;
  private AppCompatTextView titleTV;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_password);
    // Must run before the listener and toolbar setup, which dereference the view fields it
    // assigns.
    initViews();
    setOnClickListner();
    initToolbar();
    mIsOtp = false;
    isPasswordShow = false;
    mFirebaseAnalytics = FirebaseAnalytics.getInstance(PasswordActivity.this);
    session = new UserSessionManager(getApplicationContext(), null,
        getResources().getInteger(android.R.integer.config_shortAnimTime));

    final HashMap<String, String> user = session.getUserDetails();
    // Prefills the password saved in the session details; a missing "password" entry gives null
    // from the map.
    passwordET.setText(user.get("password"));

    Intent launchingIntent = getIntent();
    // With no intent or no "username" extra, mUsername stays null.
    if (launchingIntent != null) {
      mUsername = launchingIntent.getStringExtra("username");
    }
    // fromHtml turns the font tags into spans, so "Login With" and "OTP" show in different
    // colours.
    loginWithOtpTV.setText(Html.fromHtml(otpString));
  }

  private void initToolbar() {
    setSupportActionBar(toolbar);
    // Safe to dereference because setSupportActionBar has just installed the toolbar as the action
    // bar.
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setDisplayShowHomeEnabled(true);
    getSupportActionBar().setTitle("");
    getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp);
    titleTV.setText(getResources().getString(R.string.password));
  }

  private void showProgress() {
    progressDialog.show("Login...");
  }

  private void hideProgress() {
    progressDialog.cancel();
  }

  private void initViews() {
    progressDialog = new LoadingDialog(this);
    toolbar = (Toolbar) findViewById(R.id.otpToolBar);
    titleTV = (AppCompatTextView) findViewById(R.id.titleTV);
    loginWithOtpTV = (AppCompatTextView) findViewById(R.id.loginWithOtpTV);
    signInCL = (ConstraintLayout) findViewById(R.id.signInCL);
    passwordIV = (ImageView) findViewById(R.id.passwordIV);
    passwordET = (AppCompatEditText) findViewById(R.id.passwordET);
  }

  private void setOnClickListner() {
    signInCL.setOnClickListener(this);
    passwordIV.setOnClickListener(this);
    loginWithOtpTV.setOnClickListener(this);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The toolbar back arrow just closes this screen.
    if (item.getItemId() == android.R.id.home) {
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.passwordIV:
        // When the text is visible, showPassword() masks it again; otherwise hidePassword()
        // unmasks it. Each tap flips isPasswordShow.
        if (isPasswordShow) {
          showPassword();
        } else {
          hidePassword();
        }
        break;
      case R.id.signInCL:
        login();
        break;
      case R.id.loginWithOtpTV:
        showOTPActivity();
        break;
    }
  }

  private void showOTPActivity() {
    FirebaseAuth mAuth = FirebaseAuth.getInstance();
    FirebaseUser mUser = mAuth.getCurrentUser();

    // Open OTP screen only if Firebase is not logged in
    if (mUser == null) {
      // Restricts the FirebaseUI country picker to India, matching the "+91" prefix put in front
      // of mUsername.
      List<String> whitelistedCountries = new ArrayList<>();
      whitelistedCountries.add("in");
      startActivityForResult(
          AuthUI.getInstance()
              .createSignInIntentBuilder()
              .setAvailableProviders(Collections.singletonList(
                  new AuthUI.IdpConfig.PhoneBuilder().setDefaultNumber("+91" + mUsername)
                      .setWhitelistedCountries(whitelistedCountries)
                      .build()))
              .setLogo(R.mipmap.ic_launcher)
              .build(),
          RC_OTP);
    } else {
      // A Firebase user is already signed in, so the phone screen is skipped and the token
      // exchange starts at once.
      sendTokenToBackend();
    }
  }

  private void hidePassword() {
    // A null transformation method shows the raw characters.
    passwordET.setTransformationMethod(null);
    isPasswordShow = true;
    // Puts the cursor back at the end of the text after the display transformation changes.
    passwordET.setSelection(passwordET.getText().toString().length());
  }

  private void showPassword() {
    passwordET.setTransformationMethod(new PasswordTransformationMethod());
    isPasswordShow = false;
    passwordET.setSelection(passwordET.getText().toString().length());
  }

  private void sendTokenToBackend() {
    FirebaseAuth mAuth = FirebaseAuth.getInstance();
    final FirebaseUser mUser = mAuth.getCurrentUser();

    // Passing true forces Firebase to issue a fresh ID token instead of returning a cached one.
    mUser.getIdToken(true)
        .addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
          @Override
          public void onComplete(@NonNull Task<GetTokenResult> task) {
            if (task.isSuccessful()) {
              String idToken = task.getResult().getToken();

              // Drop the first three characters (the "+91" country code prefix)
              String phoneNumber = mUser.getPhoneNumber();
              // For example, "+91" followed by ten digits becomes just the ten digits, the same
              // form as the username.
              phoneNumber = phoneNumber.substring(3);

              doOTPLogin(phoneNumber, idToken);
            } else {
              TELogger.log(Log.ERROR, TAG, "Failed to retrieve FB token");
              // The listener can fire after the activity is gone, so the snackbar is shown only
              // while it is still alive.
              if (!isDestroyed()) {
                CommonUtils.showSnackbar(PasswordActivity.this, getString(R.string.network_error_msg));
              }
            }
          }
        });
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    if (requestCode == RC_OTP) {
      // Set for every result from the phone screen, whether the user succeeded or cancelled.
      mIsOtp = true;
      // Success means FirebaseUI has signed the user in, so sendTokenToBackend now finds a current
      // user.
      if (resultCode == Activity.RESULT_OK) {
        sendTokenToBackend();
      }
      if (resultCode == Activity.RESULT_CANCELED) {
        // Sign in failed, cancelled
        IdpResponse response = IdpResponse.fromResultIntent(data);

        if (response == null) {
          // User pressed back button
          Toast.makeText(getApplicationContext(), getString(R.string.error_signin_cancelled),
              Toast.LENGTH_LONG)
              .show();
        } else if (response != null && response.getError().getErrorCode() == ErrorCodes.NO_NETWORK) {
          CommonUtils.showSnackbar(PasswordActivity.this, getString(R.string.network_error_msg));
        } else {
          CommonUtils.showSnackbar(PasswordActivity.this, getString(R.string.error_incorrect_OTP));
        }
      }
    }
  }

  private void doOTPLogin(String phoneNumber, String token) {
    showProgress();
    // The OTP path uses the v2 OTP sign-in endpoint with the phone number and Firebase token. Its
    // outcome is handled by onLoginCompleted, like the password path.
    LoginTask loginTask = new LoginTask(this, session, phoneNumber, token, "/v2/app/customers/auth/signin/otp");
    Locale.getDefault();
    loginTask.doFBTokenLogin(null, phoneNumber, token);
  }

  private boolean isPasswordValid(String password) {
    // Requires at least five characters: "abcd" is rejected and "abcde" passes.
    return password.length() > 4;
  }

  private void login() {
    // Reset errors.
    passwordET.setError(null);

    // Store values at the time of the login attempt.
    mPassword = passwordET.getText().toString();

    boolean cancel = false;
    View focusView = null;

    // Check for a valid password, if the user entered one.
    if (!TextUtils.isEmpty(mPassword) && !isPasswordValid(mPassword)) {
      passwordET.setError(getString(R.string.error_invalid_password));
      focusView = passwordET;
      cancel = true;
    }

    if (cancel) {
      // There was an error; don't attempt login and focus the first
      // form field with an error.
      focusView.requestFocus();
    } else {
      // Show a progress spinner, and kick off a background task to
      // perform the user login attempt.
      showProgress();
      // The password path posts the intent username and the typed password to the v1 sign-in
      // endpoint.
      LoginTask loginTask = new LoginTask(this, session, mUsername, mPassword, "/v1/app/customers/auth/signin");
      loginTask.doLogin();
    }
  }

  @Override
  public void onLoginCompleted(final JSONObject userInfo, final String authToken, final Constants.RequestError error) {
    // The task can finish after the activity is destroyed; returning early avoids touching the
    // dialog, views or session from a dead screen.
    if (isDestroyed()) {
      return;
    }
    hideProgress();
    if (error == null) {
      // The raw user JSON is parsed into a User; the same JSON string is also stored in the
      // session below.
      mAuthUser = new User(userInfo.toString());
      Bundle bundle = new Bundle();
      bundle.putString(FirebaseAnalytics.Param.ITEM_ID, mAuthUser.getUserId());
      bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, mAuthUser.getDisplayname());
      bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "text");
      mFirebaseAnalytics.logEvent("login", bundle);

      // Stores the typed password alongside the user identity, which is what onCreate reads back
      // to prefill the field next time.
      session.createUserLoginSession(mAuthUser.getUserName(), mAuthUser.getEmail(),
          mAuthUser.getDisplayname(), mAuthUser.getUserId(), mPassword);
      session.setAuthToken(authToken);
      session.setBillingPeriod(mAuthUser.getBillingPeriod());
      session.setGoodsDesc(mAuthUser.getGoodsDesc());
      session.setLoadAreaType(mAuthUser.getLoadAreaType());
      session.setUserJSONStr(userInfo.toString());
      session.setContact(mAuthUser.getContact());
      session.setAltContact(mAuthUser.getAltContact());

      // City is saved and reported to analytics only when non-empty, so an empty value leaves any
      // stored city as it was.
      if (mAuthUser.getCity() != null && !mAuthUser.getCity().isEmpty()) {
        session.setCity(mAuthUser.getCity());
        mFirebaseAnalytics.setUserProperty("city", mAuthUser.getCity());
      }

      if (mAuthUser.getGoodsDesc() != null && !mAuthUser.getGoodsDesc().isEmpty()) {
        mFirebaseAnalytics.setUserProperty("goodsdesc", mAuthUser.getGoodsDesc());
      }

      // Asks the app object to load its configuration now that the session holds the new auth
      // token.
      SolsaVanApp app = (SolsaVanApp) getApplication();
      if (app != null) {
        app.fetchConfig();
      }

      session.setRole("user");

      Intent intent = new Intent(getApplicationContext(), TestActivity.class);
      // Forwards any extras this screen was launched with to the home screen.
      if (getIntent().getExtras() != null) {
        intent.putExtras(getIntent().getExtras());
      }
      // NEW_TASK with CLEAR_TASK drops the login screens from the back stack, so Back from the
      // home screen does not return here.
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
      startActivity(intent);
      finish();
    } else {
      // INVALID_OTP and APP_UPGRADE show toasts, with the upgrade case also opening the store.
      // BAD_REQUEST is shown as a wrong password on the field, and any other error as a
      // connectivity message.
      if (error.equals(Constants.RequestError.INVALID_OTP)) {
        Toast.makeText(getApplicationContext(), getString(R.string.error_incorrect_OTP),
            Toast.LENGTH_LONG)
            .show();
      } else if (error.equals(Constants.RequestError.APP_UPGRADE)) {
        Toast.makeText(getApplicationContext(), getString(R.string.error_app_upgrade),
            Toast.LENGTH_LONG)
            .show();
        showAppUpdate();
      } else if (error.equals(Constants.RequestError.BAD_REQUEST)) {
        passwordET.setError(getString(R.string.error_incorrect_password));
        passwordET.requestFocus();
        CommonUtils.showSnackbar(PasswordActivity.this, getString(R.string.error_incorrect_password));
      } else {
        CommonUtils.showSnackbar(PasswordActivity.this, getString(R.string.no_internet_msg));
      }
    }
  }

  private void showAppUpdate() {
    try {
      final String appPackageName = getPackageName();
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
      boolean marketFound = false;

      final PackageManager pm = getPackageManager();
      final List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0);

      // Find the Google Play app
      for (ResolveInfo info : activities) {
        // Pins the intent to the Play Store component so no other market handler or chooser is
        // used.
        if (info.activityInfo.applicationInfo.packageName.equals("com.android.vending")) {
          ActivityInfo activity = info.activityInfo;
          final ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
          intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          intent.setComponent(name);

          marketFound = true;
          break;
        }
      }

      // If no Play Store activity resolved, the browser opens the web store page for the same
      // package id.
      if (marketFound) {
        startActivity(intent);
      } else {
        // If Google Play is not installed, open the store page via its web link
        startActivity(new Intent(Intent.ACTION_VIEW,
            Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
      }
    } catch (ActivityNotFoundException e2) {
      // Covers both startActivity calls, so a device with neither a store nor a browser gets a
      // toast instead of a crash.
      Toast.makeText(getApplicationContext(), "Error: Could not update app", Toast.LENGTH_LONG).show();
      return;
    }
  }
}
