package ml.lenali.lenafrica;

import android.os.Build;

public class VersionUtils {

    // true on Android 6.0 (API 23) and newer
    public static boolean isAtLeastMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }
}
