/*
 * Stand-in for a Firebase Realtime Database reference (see FirebaseDatabase): a path into the
 * in-memory tree. Values are stored as the maps and scalars that bean getters give.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

public class DatabaseReference {

    private final FirebaseDatabase mDb;
    private final String mPath;

    DatabaseReference(FirebaseDatabase db, String path) {
        mDb = db;
        mPath = path;
    }

    public DatabaseReference child(String name) {
        return new DatabaseReference(mDb, mPath.isEmpty() ? name : mPath + "/" + name);
    }

    public String getPath() {
        return "/" + mPath;
    }

    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        final DataSnapshot snapshot = new DataSnapshot(this, read());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(snapshot);
            }
        });
    }

    public Task<Void> setValue(Object value) {
        synchronized (mDb) {
            Map<String, Object> node = mDb.mRoot;
            String[] parts = mPath.split("/");
            for (int i = 0; i < parts.length - 1; i++) {
                Object next = node.get(parts[i]);
                if (!(next instanceof Map)) {
                    next = new HashMap<String, Object>();
                    node.put(parts[i], next);
                }
                node = (Map<String, Object>) next;
            }
            node.put(parts[parts.length - 1], toTree(value));
        }
        // The task is already complete when returned; the SDK's completes only once the write is
        // confirmed.
        return Tasks.forResult(null);
    }

    Object read() {
        synchronized (mDb) {
            Object node = mDb.mRoot;
            for (String part : mPath.split("/")) {
                if (part.isEmpty())
                    continue;
                if (!(node instanceof Map))
                    return null;
                node = ((Map<?, ?>) node).get(part);
            }
            return node;
        }
    }

    /** A bean becomes a map of its getters' values, as the real client serialises it. */
    private static Object toTree(Object value) {
        // Unlike the SDK, only get-prefixed getters are read, not is-getters or public fields, and
        // an ArrayList or array, having no such getter, becomes an empty map.
        if (value == null || value instanceof String || value instanceof Number
                || value instanceof Boolean || value instanceof Map)
            return value;
        Map<String, Object> map = new HashMap<>();
        for (Method m : value.getClass().getMethods()) {
            String n = m.getName();
            if (m.getParameterCount() == 0 && !Modifier.isStatic(m.getModifiers())
                    && n.startsWith("get") && n.length() > 3 && !n.equals("getClass")) {
                try {
                    map.put(Character.toLowerCase(n.charAt(3)) + n.substring(4), toTree(m.invoke(value)));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return map;
    }
}
