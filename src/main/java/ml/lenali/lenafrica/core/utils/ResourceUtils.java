/*
 * Static helpers that read strings, booleans and drawables through the application singleton, so
 * callers need no Context of their own.
 */
package ml.lenali.lenafrica.core.utils;

import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import ml.lenali.lenafrica.LenaliApplication;

/**
 * Resources read through the application context.
 */
public class ResourceUtils {

    public static String getString(int stringId) {
        return LenaliApplication.getInstance().getString(stringId);
    }

    public static boolean getBool(int boolId) {
        return LenaliApplication.getInstance().getResources().getBoolean(boolId);
    }

    public static Drawable getDrawable(int drawableId) {
        // ContextCompat picks the right drawable call for the running API level.
        return ContextCompat.getDrawable(LenaliApplication.getInstance(), drawableId);
    }
}
