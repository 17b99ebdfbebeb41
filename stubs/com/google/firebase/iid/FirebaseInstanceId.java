/*
 * Stand-in for firebase-iid's FirebaseInstanceId (needs Google Play services, which the host
 * under Robolectric lacks, so the served class never yields a token). One instance per default
 * FirebaseApp; the instance ID is created once per install and kept in the app's preferences,
 * and the registration token is derived from it.
 */
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public final class FirebaseInstanceId {

    private static FirebaseInstanceId sInstance;

    private final FirebaseApp app;

    private FirebaseInstanceId(FirebaseApp app) {
        this.app = app;
    }

    /** Like the real one, needs the default FirebaseApp (throws IllegalStateException without it). */
    public static synchronized FirebaseInstanceId getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (sInstance == null || sInstance.app != app)
            sInstance = new FirebaseInstanceId(app);
        return sInstance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        SharedPreferences prefs = app.getApplicationContext().getSharedPreferences("iid_standin", Context.MODE_PRIVATE);
        String id = prefs.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "").substring(0, 22);
            prefs.edit().putString("id", id).apply();
        }
        final String iid = id;
        final String token = iid + ":APA91b-standin";
        return Tasks.forResult(new InstanceIdResult() {
            @Override
            public String getId() {
                return iid;
            }

            @Override
            public String getToken() {
                return token;
            }
        });
    }
}
