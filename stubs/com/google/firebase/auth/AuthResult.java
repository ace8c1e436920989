// Stand-in for the Firebase Auth SDK (com.google.firebase:firebase-auth).
package com.google.firebase.auth;

import androidx.annotation.Nullable;

public interface AuthResult {
    @Nullable
    FirebaseUser getUser();
}
