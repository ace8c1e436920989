/*
 * Shows a long toast using the application context, so any caller can post text without an
 * activity.
 */
package ml.lenali.lenafrica.core.utils;

import android.widget.Toast;

import ml.lenali.lenafrica.LenaliApplication;

/**
 * Toasts shown through the application context.
 */
public class Toaster {

    public static void longToast(String text) {
        Toast.makeText(LenaliApplication.getInstance(), text, Toast.LENGTH_LONG).show();
    }
}
