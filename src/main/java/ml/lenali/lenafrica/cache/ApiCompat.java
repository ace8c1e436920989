package ml.lenali.lenafrica.cache;

import android.os.Build;

/**
 * Compatibility methods for Android versions
 */
public class ApiCompat {

    /**
     * Indicates whether we are running on Android 3.1 (API Level 12) or later.
     *
     * @return true if we are running on Android 3.1 or later
     */
    public static boolean isHoneycombMr1() {
        // Used by ImageCache.getBitmapSize to choose between getByteCount and rowBytes times
        // height.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;
    }

}
