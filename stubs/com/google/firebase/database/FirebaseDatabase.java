// Stand-in for the Firebase Realtime Database SDK (com.google.firebase:firebase-database).
package com.google.firebase.database;

import androidx.annotation.NonNull;

/** Every reference reads and writes the one in-process tree of LocalDatabase. */
public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    private FirebaseDatabase() {
    }

    @NonNull
    public static FirebaseDatabase getInstance() {
        // Nothing checks that a FirebaseApp was initialized, unlike Firebase, whose getInstance
        // throws IllegalStateException without one.
        return INSTANCE;
    }

    @NonNull
    public DatabaseReference getReference() {
        return new DatabaseReference(LocalDatabase.INSTANCE, "");
    }

    @NonNull
    public DatabaseReference getReference(@NonNull String path) {
        return getReference().child(path);
    }
}
