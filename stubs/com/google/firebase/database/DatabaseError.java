/*
 * Stand-in for Firebase Realtime Database's error (see FirebaseDatabase); the in-memory tree
 * never cancels a read, so none is made.
 */
package com.google.firebase.database;

public class DatabaseError {

    private final String mMessage;

    DatabaseError(String message) {
        mMessage = message;
    }

    public DatabaseException toException() {
        return new DatabaseException(mMessage);
    }
}
