// Stand-in for the Firebase Auth SDK (com.google.firebase:firebase-auth).
package com.google.firebase.auth;

import androidx.annotation.NonNull;

public class FirebaseAuthInvalidCredentialsException extends FirebaseAuthException {
    public FirebaseAuthInvalidCredentialsException(@NonNull String code, @NonNull String message) {
        super(code, message);
    }
}
