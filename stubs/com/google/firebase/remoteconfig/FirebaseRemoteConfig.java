/*
 * Stand-in for Firebase Remote Config (the served version lacks isDeveloperModeEnabled() and its
 * fetch needs Google's servers). It keeps in-app defaults, fetches the published values from the
 * data file remoteconfig/published.json (plus values published at run time with publish(), the
 * console's part), and makes fetched values active on activate(), as the real service does.
 */
package com.google.firebase.remoteconfig;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FirebaseRemoteConfig {

    private static FirebaseRemoteConfig sInstance;
    private static final Map<String, String> sPublished = new HashMap<>();

    private final Map<String, String> mDefaults = new HashMap<>();
    private final Map<String, String> mActive = new HashMap<>();
    private Map<String, String> mFetched;
    private final FirebaseRemoteConfigInfo mInfo = new FirebaseRemoteConfigInfo();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseRemoteConfig();
        }
        return sInstance;
    }

    /** The console's part: publishes a value that the next fetch brings to the app. */
    public static synchronized void publish(String key, String value) {
        sPublished.put(key, value);
    }

    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        mInfo.mSettings = settings;
    }

    public void setDefaults(Map<String, Object> defaults) {
        mDefaults.clear();
        for (Map.Entry<String, Object> e : defaults.entrySet())
            mDefaults.put(e.getKey(), String.valueOf(e.getValue()));
    }

    public FirebaseRemoteConfigInfo getInfo() {
        return mInfo;
    }

    /** Completes on the main looper, as a network reply would, with the published values. */
    public Task<Void> fetch(long cacheExpirationSeconds) {
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    mFetched = readPublished();
                    source.setResult(null);
                } catch (Exception e) {
                    source.setException(e);
                }
            }
        });
        return source.getTask();
    }

    public Task<Boolean> activate() {
        if (mFetched == null)
            return Tasks.forResult(false);
        mActive.clear();
        mActive.putAll(mFetched);
        mFetched = null;
        return Tasks.forResult(true);
    }

    public String getString(String key) {
        String v = mActive.containsKey(key) ? mActive.get(key) : mDefaults.get(key);
        return v == null ? "" : v;
    }

    public long getLong(String key) {
        try {
            return (long) Double.parseDouble(getString(key));
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public double getDouble(String key) {
        try {
            return Double.parseDouble(getString(key));
        } catch (NumberFormatException e) {
            return 0d;
        }
    }

    public boolean getBoolean(String key) {
        return "true".equalsIgnoreCase(getString(key));
    }

    private static synchronized Map<String, String> readPublished() throws Exception {
        Map<String, String> values = new HashMap<>();
        try (InputStream in = FirebaseRemoteConfig.class.getResourceAsStream("/remoteconfig/published.json")) {
            if (in != null) {
                JSONObject json = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                    String key = it.next();
                    values.put(key, String.valueOf(json.get(key)));
                }
            }
        }
        values.putAll(sPublished);
        return values;
    }
}
