// Stand-in for the Firebase Auth SDK (com.google.firebase:firebase-auth).
package com.google.firebase.auth;

import androidx.annotation.NonNull;

import com.google.firebase.FirebaseException;

public class FirebaseAuthException extends FirebaseException {
    public FirebaseAuthException(@NonNull String errorCode, @NonNull String detailMessage) {
        // The error code is dropped here; Firebase keeps it for getErrorCode.
        super(detailMessage);
    }
}
