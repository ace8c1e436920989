// Stand-in for the Firebase Realtime Database SDK (com.google.firebase:firebase-database).
package com.google.firebase.database;

import androidx.annotation.NonNull;

public class DatabaseError {
    private final String message;

    private DatabaseError(String message) {
        this.message = message;
    }

    @NonNull
    public static DatabaseError fromException(Throwable e) {
        // No error code is kept here, unlike Firebase, where getCode gives USER_CODE_EXCEPTION for
        // this error.
        return new DatabaseError("User code called from the Firebase Database runloop threw an exception:\n"
                + e.getMessage());
    }

    @NonNull
    public String getMessage() {
        return message;
    }

    @NonNull
    public DatabaseException toException() {
        return new DatabaseException("Firebase Database error: " + message);
    }
}
