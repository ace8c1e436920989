// Stand-in for the Firebase Auth SDK (com.google.firebase:firebase-auth).
package com.google.firebase.auth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.FirebaseException;

import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/** No SMS is sent: the 6-digit code is written to the Android log (tag FirebaseAuthStandIn), once per request. */
public class PhoneAuthProvider {
    private static final String TAG = "FirebaseAuthStandIn";
    private static final PhoneAuthProvider INSTANCE = new PhoneAuthProvider();
    private static final Random RANDOM = new Random();
    /** verification id -> {phone number, code} of every code sent. */
    static final Map<String, String[]> SENT = new ConcurrentHashMap<>();

    public abstract static class OnVerificationStateChangedCallbacks {
        /**
         * This is never called here, unlike Firebase, which calls it on instant verification or
         * when the SMS code is retrieved automatically.
         */
        public abstract void onVerificationCompleted(@NonNull PhoneAuthCredential credential);

        public abstract void onVerificationFailed(@NonNull FirebaseException e);

        public void onCodeSent(@NonNull String verificationId, @NonNull ForceResendingToken token) {
        }
    }

    public static class ForceResendingToken {
        ForceResendingToken() {
        }
    }

    private PhoneAuthProvider() {
    }

    @NonNull
    public static PhoneAuthProvider getInstance() {
        return INSTANCE;
    }

    public void verifyPhoneNumber(@NonNull String phoneNumber, long timeout, @NonNull TimeUnit unit,
                                  @NonNull Activity activity, @NonNull OnVerificationStateChangedCallbacks callbacks) {
        verifyPhoneNumber(phoneNumber, timeout, unit, activity, callbacks, null);
    }

    /** Answers onCodeSent on the main thread; a number not in +digits form gets onVerificationFailed. */
    public void verifyPhoneNumber(@NonNull String phoneNumber, long timeout, @NonNull TimeUnit unit,
                                  @NonNull Activity activity, @NonNull final OnVerificationStateChangedCallbacks callbacks,
                                  @Nullable ForceResendingToken token) {
        // The timeout, activity and resending token are not used here; Firebase uses the timeout
        // to wait for automatic SMS retrieval.
        Handler main = new Handler(Looper.getMainLooper());
        final String number = phoneNumber == null ? "" : phoneNumber.replaceAll("[\\s()-]", "");
        if (!number.matches("\\+[1-9][0-9]{5,14}")) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    callbacks.onVerificationFailed(new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_PHONE_NUMBER",
                            "The format of the phone number provided is incorrect."));
                }
            });
            return;
        }
        final String verificationId = UUID.randomUUID().toString();
        String code = String.format(Locale.US, "%06d", RANDOM.nextInt(1000000));
        SENT.put(verificationId, new String[] {number, code});
        Log.i(TAG, "SMS code for " + number + ": " + code);
        main.post(new Runnable() {
            @Override
            public void run() {
                callbacks.onCodeSent(verificationId, new ForceResendingToken());
            }
        });
    }

    @NonNull
    public static PhoneAuthCredential getCredential(@Nullable String verificationId, @NonNull String code) {
        return new PhoneAuthCredential(verificationId, code);
    }
}
