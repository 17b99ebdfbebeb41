/*
 * Lets a signed-in user set a new password by typing it twice, with eye icons that show or mask
 * the current and new password fields. The update button validates the input, shows a loading
 * dialog and sends the change through UserUpdateTask, using the user id from the application
 * object and the auth token from UserSessionManager. The result arrives in onPasswordChanged; on
 * success the screen logs out both on the server (LogoutTask) and locally, and onLogoutCompleted
 * opens the login screen. onCreate must assign the views before the toolbar and click listeners
 * are set up, because both use those fields.
 */
package net.solsavan.customer.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;

import com.solsavan.models.User;
import com.solsavan.tedataservices.AsyncTasks.LogoutTask;
import com.solsavan.tedataservices.AsyncTasks.UserUpdateTask;
import com.solsavan.teutilslib.UserSessionManager;

import net.solsavan.customer.R;
import net.solsavan.customer.SolsaVanApp;
import net.solsavan.customer.uiutils.CommonUtils;
import net.solsavan.customer.uiutils.LoadingDialog;

import org.json.JSONObject;

/**
 * Acts as the click listener for its own views and as the callback target for both the password
 * task and the logout task.
 */
public class ResetPasswordActivity extends AppCompatActivity implements UserUpdateTask.PasswordCallbacks,
                                   View.OnClickListener, LogoutTask.LogoutCallbacks {

    private Toolbar                 toolbar;
    private User                    mUser;
    private AppCompatTextView       titleTV;

    private AppCompatEditText       passwordET;
    private ImageView               currentPasswordIV;
    private AppCompatEditText       newPasswordET;
    private AppCompatEditText       retypePasswordET;
    private ImageView               newPasswordIV;
    /**
     * True while the current-password field shows plain text; it starts false, so the first tap on
     * its icon unmasks the field.
     */
    private boolean                 isShowPasswordSet;
    private Button                  updateBtn;
    /**
     * Same flag for the new-password field; the retype field has no toggle.
     */
    private boolean                 isNewShowPasswordSet;
    private UserSessionManager      mSession;
    private LoadingDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);
        initViews();
        initToolbar();
        setOnClickListenr();
        // The session supplies the auth token for the update and the user details and token used
        // by logout.
        mSession = new UserSessionManager(getApplicationContext(), null, getResources().getInteger(android.R.integer.config_shortAnimTime));
        SolsaVanApp app = (SolsaVanApp) getApplication();

        // updatePassword reads the user id from mUser, so the update depends on this assignment.
        if (app != null)
            mUser = app.getUser_2();

    }

    private void setOnClickListenr() {

        currentPasswordIV.setOnClickListener(this);
        newPasswordIV.setOnClickListener(this);
        updateBtn.setOnClickListener(this);

    }

    private void initViews() {
        progressDialog = new LoadingDialog(this);
        toolbar = findViewById(R.id.otpToolBar);
        titleTV = findViewById(R.id.titleTV);
        currentPasswordIV = findViewById(R.id.currentPasswordIV);
        passwordET = findViewById(R.id.passwordET);
        newPasswordET = findViewById(R.id.newPasswordET);
        retypePasswordET = findViewById(R.id.retypePasswordET);
        newPasswordIV = findViewById(R.id.newPasswordIV);
        updateBtn = findViewById(R.id.updateBtn);

    }

    private void initToolbar() {

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp);
        titleTV.setText(R.string.activity_title_reset_password);

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            CommonUtils.hideKeyBoard(this);
            finish();
            return true;
        }


        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onClick(View view) {
        int id = view.getId();

        switch (id) {

            case R.id.currentPasswordIV:
                // A PasswordTransformationMethod masks the text and a null transformation shows it
                // plainly; the flag records which one is active.
                if (isShowPasswordSet) {

                    passwordET.setTransformationMethod(new PasswordTransformationMethod());
                    isShowPasswordSet = false;
                    // Moves the caret back to the end of the text after the transformation
                    // changes.
                    passwordET.setSelection(passwordET.getText().toString().length());

                } else {

                    passwordET.setTransformationMethod(null);
                    isShowPasswordSet = true;
                    passwordET.setSelection(passwordET.getText().toString().length());
                }

                break;

            case R.id.newPasswordIV:
                if (isNewShowPasswordSet) {

                    newPasswordET.setTransformationMethod(new PasswordTransformationMethod());
                    isNewShowPasswordSet = false;
                    newPasswordET.setSelection(newPasswordET.getText().toString().length());

                } else {

                    newPasswordET.setTransformationMethod(null);
                    isNewShowPasswordSet = true;
                    newPasswordET.setSelection(newPasswordET.getText().toString().length());
                }
                break;

            case R.id.updateBtn:
                updatePassword();
                break;
        }
    }

    private boolean validate() {

        // Checks run in order: new password empty, new password shorter than 7 after trimming,
        // retype empty, retype too short, then mismatch. The first failure shows a snackbar and
        // returns false. For example, " abc12 " trims to 5 characters and is rejected.
        if (newPasswordET.getText().toString().isEmpty()) {
            CommonUtils.showSnackbar(this, getString(R.string.password_new_missing));
            return false;
        }

        if (newPasswordET.getText().toString().trim().length() < 7) {

            CommonUtils.showSnackbar(this, "Password should have atleast 7 characters");
            return false;
        }

        if (retypePasswordET.getText().toString().isEmpty()) {
            CommonUtils.showSnackbar(this, getString(R.string.password_retype_missing));
            return false;
        }

        if (retypePasswordET.getText().toString().trim().length() < 7) {

            CommonUtils.showSnackbar(this, "Password should have atleast 7 characters");
            return false;
        }


        // The comparison uses the untrimmed text, so "secret12 " and "secret12" pass the length
        // checks but fail here.
        if (!retypePasswordET.getText().toString().equals(newPasswordET.getText().toString())) {
            CommonUtils.showSnackbar(this, getString(R.string.password_match_fail));
            return false;
        }

        return true;
    }

    private void showProgress() {

        progressDialog.show("Updating password...");
    }

    private void hideProgress() {
        progressDialog.cancel();
    }

    private void updatePassword() {

        // When validation fails, only the snackbar appears and no dialog or request is started.
        if (validate()) {

            showProgress();

            // The first argument is null, and the new and retyped values are sent exactly as
            // typed, without trimming.
            JSONObject jsonObject = User.createPwdChangeJSON(null, newPasswordET.getText().toString(),
                    retypePasswordET.getText().toString());

            // changePassword(this) reports its result through onPasswordChanged on this activity.
            UserUpdateTask task = new UserUpdateTask(this, jsonObject,
                    mUser.getUserId(), null, mSession.getAuthToken());

            task.changePassword(this);

        }


    }

    @Override
    public void onPasswordChanged(JSONObject response) {

        // The result can arrive after the activity is gone; returning early keeps the dialog and
        // snackbar code from running on a destroyed screen.
        if(isDestroyed()) return;

        hideProgress();

        // Any non-null response counts as success without inspecting its contents; on null the
        // user stays here and can try again.
        if(response != null) {

            CommonUtils.showSnackbar(this, getString(R.string.password_update_success));
            // After a successful change the user is signed out and must log in again.
            logout();

        } else {

            CommonUtils.showSnackbar(this, getString(R.string.password_update_fail));
        }
    }

    private void logout() {


        // The user id and token are read before mSession.logoutUser() is called. Local logout runs
        // right after the task starts, without waiting for onLogoutCompleted.
        String uid = (String) mSession.getUserDetails().get("userid");
        new LogoutTask(getApplicationContext(), this, true, uid, mSession.getAuthToken()).initCustLogout();
        mSession.logoutUser();

    }

    /**
     * The status is not checked, so the login screen opens whether or not the server logout
     * succeeded.
     */
    @Override
    public void onLogoutCompleted(boolean status) {

        /*
         * Goto login activity.
         */
        // Staring Login Activity
        Intent i = new Intent(getApplicationContext(), LoginNewActivity.class);

        // Closing all the Activities
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Add new Flag to start new Activity
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Starting Login Activity
        startActivity(i);
        // Finishing removes this screen so that Back from the login screen does not return to it.
        finish();

    }
}
