// Stand-in for the Firebase Auth SDK (com.google.firebase:firebase-auth).
package com.google.firebase.auth;

import androidx.annotation.NonNull;

public class FirebaseUser {
    private final String uid;

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    @NonNull
    public String getUid() {
        return uid;
    }

    /** Users of this stand-in always signed in with a phone number. */
    public boolean isAnonymous() {
        return false;
    }
}
