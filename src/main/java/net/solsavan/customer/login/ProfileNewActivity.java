/*
 * Shows the signed-in customer's profile and lets them edit name, company, email and GSTIN in
 * place. The display name comes from UserSessionManager details, while contact, company, email and
 * GSTIN come from the User held by SolsaVanApp. A first tap on the edit icon enables the fields. A
 * second tap validates them and sends them through UserUpdateTask; on completion the app user and
 * session are refreshed, then the user is fetched again so onUserGetCompleted repeats the same
 * refresh with server data. isEditEnabled records which of the two taps comes next.
 */
package net.solsavan.customer.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.messaging.FirebaseMessaging;
import com.solsavan.models.User;
import com.solsavan.tedataservices.AsyncTasks.UserUpdateTask;
import com.solsavan.tedataservices.Constants;
import com.solsavan.teutilslib.UserSessionManager;

import java.util.HashMap;

import net.solsavan.customer.R;
import net.solsavan.customer.SolsaVanApp;
import net.solsavan.customer.uiutils.CommonUtils;
import net.solsavan.customer.uiutils.LoadingDialog;

import org.json.JSONObject;

public class ProfileNewActivity extends AppCompatActivity implements UserUpdateTask.UserUpdateCallbacks, View.OnClickListener, UserUpdateTask.UserCallbacks {
    private AppCompatEditText userNameET, companyNameET, emailET, gstET;
    private AppCompatTextView mobileNumberTV, profileTV, titleTV;
    private Button resetPasswordBtn;
    private UserSessionManager mSession;
    /**
     * Taken from the app object; stays null if none is set, which blocks saving.
     */
    private User mUser;
    private ImageView  editProfileIV;
    /**
     * False while fields are read-only; editProfile flips it on, setUserDetailsInSession flips it
     * back after a save.
     */
    private boolean isEditEnabled = false;
    private LoadingDialog progressDialog;
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_new);
        initViews();
        initToolbar();
        setOnClickListener();
        populateUI();
    }

    private void populateUI() {
        // Recreated on every call, including the repopulation after each successful save.
        mSession = new UserSessionManager(getApplicationContext(), null, getResources().getInteger(android.R.integer.config_shortAnimTime));
        SolsaVanApp app = (SolsaVanApp) getApplication();
        if (app != null) {
            mUser = app.getUser_2();
        }
        HashMap<String, String> user = mSession.getUserDetails();
        if (user.get("displayName") != null) {
            userNameET.setText(user.get("displayName"));
            // The first character of the display name is used as the avatar letter, e.g.
            // "Customer" gives "C".
            profileTV.setText(user.get("displayName").substring(0, 1));
        }

        // Without an app user only the name and avatar letter are filled.
        if (mUser != null) {
            mobileNumberTV.setText(mUser.getContact());
            if (mUser.getCompanyname() != null && !mUser.getCompanyname().isEmpty()) {
                companyNameET.setText(mUser.getCompanyname());
            } else {
                // Empty values leave the field blank and show a hint instead.
                companyNameET.setHint("Company name");
            }

            if (mUser.getEmail() != null && !mUser.getEmail().isEmpty()) {
                emailET.setText(mUser.getEmail());
            } else {
                emailET.setHint("Your Email");
            }

            if (mUser.getGSTIN() != null && !mUser.getGSTIN().isEmpty())
                gstET.setText(mUser.getGSTIN());
            else
                gstET.setHint("Gst");
        }
    }

    private void setOnClickListener() {
        editProfileIV.setOnClickListener(this);
        resetPasswordBtn.setOnClickListener(this);
    }

    private void initToolbar() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp);
        titleTV.setText("Profile");
    }

    private void initViews() {
        progressDialog = new LoadingDialog(this);
        toolbar = (Toolbar) findViewById(R.id.profileToolBar);
        titleTV = (AppCompatTextView) findViewById(R.id.titleTV);
        editProfileIV = (ImageView) findViewById(R.id.editProfileIV);
        userNameET = (AppCompatEditText) findViewById(R.id.userNameET);
        companyNameET = (AppCompatEditText) findViewById(R.id.companyNameET);
        emailET = (AppCompatEditText) findViewById(R.id.emailET);
        gstET = (AppCompatEditText) findViewById(R.id.gstET);
        resetPasswordBtn = (Button) findViewById(R.id.resetPasswordBtn);
        mobileNumberTV = (AppCompatTextView) findViewById(R.id.mobileNumberTV);
        profileTV = (AppCompatTextView) findViewById(R.id.profileTV);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.editProfileIV:
                editProfile();
                break;
            case R.id.resetPasswordBtn:
                startActivity(new Intent(ProfileNewActivity.this, ResetPasswordActivity.class));
                break;
        }
    }

    private void editProfile() {
        // The first tap unlocks the fields, moves each cursor to the end, focuses the name and
        // swaps the icon to a confirm mark. The next tap saves.
        if (!isEditEnabled) {
            editProfileIV.setImageResource(R.drawable.ic_profile_edit_confirm);
            userNameET.setEnabled(true);
            companyNameET.setEnabled(true);
            emailET.setEnabled(true);
            gstET.setEnabled(true);
            userNameET.setSelection(userNameET.getText().toString().length());
            userNameET.requestFocus();
            companyNameET.setSelection(companyNameET.getText().toString().length());
            emailET.setSelection(emailET.getText().toString().length());
            gstET.setSelection(gstET.getText().toString().length());
            isEditEnabled = true;
        } else {
            saveProfile();
        }
    }

    private void saveProfile() {
        // The update request needs the user id, so nothing is sent until the app user exists.
        if (mUser == null) {
            CommonUtils.showSnackbar(ProfileNewActivity.this, "Profile details are not loaded yet");
            return;
        }
        if (validate()) {
            showProgress();
            // Values are sent exactly as typed; validation trims name and email only for its
            // checks.
            JSONObject userJson = User.changeCustProfileJSON(userNameET.getText().toString(), companyNameET.getText().toString(),
                    gstET.getText().toString(), emailET.getText().toString());
            // Carries the user id and the session auth token. updateProfile reports back through
            // onUserUpdateCompleted.
            UserUpdateTask profileUpdateTask = new UserUpdateTask(this, userJson, mUser.getUserId(), null,
                    mSession.getAuthToken());
            profileUpdateTask.updateProfile(this);
        }
    }

    /**
     * Checks run in order and only the first failure is shown. GSTIN may be empty, otherwise it
     * must be exactly 15 characters, so 14 or 16 are rejected.
     */
    private boolean validate() {
        boolean valid = false;
        if (userNameET.getText().toString().trim().length() == 0) {
            CommonUtils.showSnackbar(ProfileNewActivity.this, "Username is required");
        } else if (emailET.getText().toString().trim().length() == 0) {
            CommonUtils.showSnackbar(ProfileNewActivity.this, "Email is required");
        }else if (!CommonUtils.isEmailValid(emailET.getText().toString().trim())) {
            CommonUtils.showSnackbar(ProfileNewActivity.this, "Enter a valid Email");
        }else if(gstET.getText().toString().length() > 0 && gstET.getText().toString().length()!=15 ){
            CommonUtils.showSnackbar(ProfileNewActivity.this, "GSTIN should be 15 characters. Please remove any spaces");
        }
        else {
            valid = true;
        }

        return valid;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    private void showProgress() {
        progressDialog.show("Updating profile...");
    }

    private void hideProgress() {
        progressDialog.cancel();
    }

    private void fbSubscribe(String userId) {
        // Subscribes to the push topic named after the user id.
        FirebaseMessaging.getInstance().subscribeToTopic(userId);
    }

    /**
     * Mirrors the server copy into the session and reuses the stored password, so
     * createUserLoginSession does not lose it. It then locks the fields again and redraws them.
     */
    private void setUserDetailsInSession(User currUser, JSONObject result) {
        mSession.setUserJSONStr(result.toString());
        mSession.setContact(currUser.getContact());
        mSession.setAltContact(currUser.getAltContact());
        mSession.setLoadAreaType(currUser.getLoadAreaType());
        mSession.setGoodsDesc(currUser.getGoodsDesc());
        mSession.setBillingPeriod(currUser.getBillingPeriod());
        final HashMap<String, String> user = mSession.getUserDetails();
        String password = user.get("password");
        mSession.createUserLoginSession(currUser.getUserName(), currUser.getEmail(),
                currUser.getDisplayname(), currUser.getUserId(), password);
        editProfileIV.setImageResource(R.drawable.ic_profile_edit);
        userNameET.setEnabled(false);
        companyNameET.setEnabled(false);
        emailET.setEnabled(false);
        gstET.setEnabled(false);
        isEditEnabled = false;
        // Reads the app user, which the callers set to currUser just before calling here.
        populateUI();
    }


    @Override
    public void onUserUpdateCompleted(String error, JSONObject result) {
        // The callback can arrive after the screen is closed, so nothing is touched then.
        if (isDestroyed()) {
            return;
        }
        hideProgress();
        if (error != null) {
            CommonUtils.showSnackbar(ProfileNewActivity.this, error);
        } else {
            SolsaVanApp app = (SolsaVanApp) getApplication();
            // The app user and session are updated only when a result body came back and the app
            // object is present.
            if (result != null) {
                User currUser = new User(result.toString());
                fbSubscribe(currUser.getUserId());
                if (app != null) {
                    app.setUser(currUser);
                    setUserDetailsInSession(currUser, result);
                }
            }
            CommonUtils.showSnackbar(ProfileNewActivity.this, getString(R.string.profile_update_success));

            // Fetches the user again so session and screen reflect the server state after the
            // update.
            getUserDetails();
        }
    }

    private void getUserDetails() {
        // Without a network only a message is shown, and the data saved from the update result
        // stays in place.
        if (CommonUtils.isNetworkAvailable()) {
            UserUpdateTask profileUpdateTask = new UserUpdateTask(getApplicationContext(), null, null, null,
                    mSession.getAuthToken());
            // initGetUserData reports back through onUserGetCompleted.
            profileUpdateTask.initGetUserData(this);
        } else {
            CommonUtils.showSnackbar(ProfileNewActivity.this, getResources().getString(R.string.no_internet_connection));
        }
    }

    @Override
    public void onUserGetCompleted(String error, JSONObject result, Constants.RequestError code) {
        // Only the result body is used; with a null result nothing changes, whatever the error or
        // code.
        SolsaVanApp app = (SolsaVanApp) getApplication();
        if (result != null) {
            User currUser = new User(result.toString());
            fbSubscribe(currUser.getUserId());
            if (app != null) {
                app.setUser(currUser);
                setUserDetailsInSession(currUser, result);
            }

        }
    }
}
