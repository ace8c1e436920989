// Stand-in for the Firebase Auth SDK (com.google.firebase:firebase-auth).
package com.google.firebase.auth;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Phone sign-in checked against the codes PhoneAuthProvider sent; the uid is fixed by the phone number. */
public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    /**
     * The user is held only in memory, so a restart signs the user out; Firebase Auth keeps the
     * signed-in user across restarts.
     */
    private volatile FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    @NonNull
    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    @Nullable
    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** Succeeds when the code is the one sent for the verification id; listeners run on the main thread. */
    @NonNull
    public Task<AuthResult> signInWithCredential(@NonNull PhoneAuthCredential credential) {
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        // A sent code stays valid here with no expiry, even after a sign-in has used it, whereas
        // Firebase phone codes expire.
        String[] sent = credential.verificationId == null ? null : PhoneAuthProvider.SENT.get(credential.verificationId);
        if (sent == null) {
            source.setException(new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_VERIFICATION_ID",
                    "The verification ID used to create the phone auth credential is invalid."));
        } else if (!sent[1].equals(credential.getSmsCode())) {
            source.setException(new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_VERIFICATION_CODE",
                    "The sms verification code used to create the phone auth credential is invalid."));
        } else {
            final FirebaseUser user = new FirebaseUser(uidFor(sent[0]));
            currentUser = user;
            source.setResult(new AuthResult() {
                @Override
                public FirebaseUser getUser() {
                    return user;
                }
            });
        }
        return source.getTask();
    }

    public void signOut() {
        currentUser = null;
    }

    /** 28 hex characters of the SHA-256 of the number's digits: same number, same uid. */
    private static String uidFor(String phoneNumber) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(phoneNumber.replaceAll("[^0-9]", "").getBytes(StandardCharsets.UTF_8));
            StringBuilder uid = new StringBuilder();
            for (int i = 0; i < 14; i++) {
                uid.append(String.format("%02x", hash[i]));
            }
            return uid.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
