/*
 * Stand-in for Firebase Realtime Database (not served): one in-memory tree for the process,
 * with the calls the app makes (getReference, child, addListenerForSingleValueEvent, setValue).
 */
package com.google.firebase.database;

import java.util.HashMap;
import java.util.Map;

public class FirebaseDatabase {

    private static FirebaseDatabase sInstance;
    final Map<String, Object> mRoot = new HashMap<>();

    public static synchronized FirebaseDatabase getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseDatabase();
        }
        return sInstance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }
}
