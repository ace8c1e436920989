/*
 * Turns a picked image's EXIF orientation into a clockwise angle. fromUri reads the tag through
 * the content resolver, and getRotationAngle maps the tag to degrees for the caller to rotate by.
 */
package ml.lenali.lenafrica;

import android.content.ContentResolver;
import android.content.Context;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/**
 * The EXIF orientation of a picked image and the rotation that puts it upright.
 */
public class OrientationUtils {

    /**
     * Reads the EXIF orientation tag of the image at uri; ORIENTATION_UNDEFINED when it can't be
     * read.
     */
    public static int fromUri(final Context context, final ContentResolver resolver, final Uri uri) {
        InputStream inputStream = null;
        try {
            inputStream = resolver.openInputStream(uri);
            if (inputStream == null) {
                return ExifInterface.ORIENTATION_UNDEFINED;
            }
            // A readable image with no orientation tag yields ORIENTATION_NORMAL, which differs
            // from the UNDEFINED returned on failure.
            return new ExifInterface(inputStream).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            return ExifInterface.ORIENTATION_UNDEFINED;
        } finally {
            // Closed on every path, including after an IOException; a failure while closing does
            // not change the result.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    // Ignore
                }
            }
        }
    }

    /**
     * Clockwise degrees for an EXIF orientation; 0 for upright, mirrored or unknown values.
     */
    public static int getRotationAngle(final int orientation) {
        // Example: ORIENTATION_ROTATE_270 gives 270; a horizontal flip or ORIENTATION_UNDEFINED
        // falls to default and gives 0.
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }
}
