/*
 * Registers this device's Firebase token with the backend for the signed-in user. Callers either
 * pass a token they already have, or use the four-argument `init`, which first fetches the token
 * asynchronously from `FirebaseInstanceId`. Both paths end in `sendRegistrationToServer`. That
 * method reads the user id from the `UserSessionManager` given at construction and builds a
 * registration JSON through `User`. It hands the JSON, the token and the session's auth token to a
 * `UserUpdateTask`. If the session has no user id, nothing is sent.
 */
package com.solsavan.loginlibrary;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.solsavan.models.User;
import com.solsavan.tedataservices.AsyncTasks.UserUpdateTask;
import com.solsavan.teutilslib.UserSessionManager;

import org.json.JSONObject;

import java.util.HashMap;

public class FCMRegistration {
    private final String TAG = "FCMRegistration";
    private Context mContext;
    private UserSessionManager mSession;
    private String mToken;

    public FCMRegistration(Context context, UserSessionManager session) {
        mContext = context;
        mSession = session;

    }

    /**
     * Skips the token lookup and registers the given token at once, on the calling thread.
     */
    public void init(String token, String locale, int appversion, String gadid, String fbuid) {
        sendRegistrationToServer(token, locale, appversion, gadid, fbuid);

    }

    // fetches the instance id token first, then registers it
    public void init(final String locale, final int appversion, final String gadid, final String fbuid) {
        // The result arrives later in the listener, so this method returns before any registration
        // is sent.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        // On failure the error is only logged and no registration happens; nothing
                        // here retries.
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "getInstanceId failed", task.getException());
                            return;
                        }

                        // Get new Instance ID token
                        if(task.getResult() != null) {
                            String token = task.getResult().getToken();
                            sendRegistrationToServer(token, locale, appversion, gadid, fbuid);
                        }
                    }
                });

    }

    /**
     * The user id comes from the key "userid" in the session's detail map. A null or empty id
     * means no user is signed in, so the token is dropped rather than sent unattached.
     */
    private void sendRegistrationToServer(String token, String locale, int appversion, String gadid, String fbuid) {
        HashMap<String, String> user = mSession.getUserDetails();
        String userid = user.get("userid");

        //register the firebase token id for the user
        if(userid != null && !userid.isEmpty()) {
            JSONObject userJSON = User.createRegistrationUserJSON(userid, token, locale,appversion, gadid, fbuid);
            // The context, the same token and the session's current auth token go to the task
            // along with the JSON body.
            UserUpdateTask userUpdateTask = new UserUpdateTask(mContext, userJSON, userid, token, mSession.getAuthToken());
            userUpdateTask.sendFirebaseIdToBackend();
        }

    }
}
