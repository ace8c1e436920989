// Stand-in for the YouTube Android Player API (YouTubeAndroidPlayerApi.jar).
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/** Why a player could not be initialized. */
public enum YouTubeInitializationResult {
    /**
     * This is the only value here; the player API's enum has many more, such as SUCCESS and
     * SERVICE_MISSING.
     */
    DEVELOPER_KEY_INVALID;

    /** False for every result of the stand-in: none can be fixed by the user. */
    public boolean isUserRecoverableError() {
        return false;
    }

    /** A dialog naming the error; the request code is kept for the caller's onActivityResult. */
    public Dialog getErrorDialog(Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage(name())
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
