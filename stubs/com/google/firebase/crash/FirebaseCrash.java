// Stand-in for Firebase Crash Reporting (com.google.firebase:firebase-crash): writes to the Android log.
package com.google.firebase.crash;

import android.util.Log;

import androidx.annotation.NonNull;

public class FirebaseCrash {
    private static final String TAG = "FirebaseCrash";

    public static void report(@NonNull Throwable throwable) {
        Log.e(TAG, String.valueOf(throwable), throwable);
    }

    public static void logcat(int level, String tag, @NonNull String message) {
        Log.println(level, tag, message);
    }
}
