/*
 * Helpers for turning picked image URIs into local files and for reading their EXIF rotation.
 * getFileFromUri maps file: URIs straight to a File, and content: URIs to the path in the
 * MediaStore DATA column (DISPLAY_NAME for gallery3d URIs). When the provider rejects that query
 * with IllegalArgumentException, it falls back to copyUriToFile, which streams the content into a
 * temp file in the app cache dir. Failures are swallowed and reported as null, or as 0 degrees for
 * rotation.
 */
package ml.lenali.lenafrica;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import java.io.Closeable;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {

    /**
     * Maps the EXIF orientation tag to degrees: ROTATE_90 gives 90, ROTATE_180 gives 180 and
     * ROTATE_270 gives 270. Flipped or transposed orientations, a missing tag, a null file and an
     * unreadable file all give 0.
     */
    public static int getExifRotation(File imageFile) {
        if (imageFile == null) return 0;
        try {
            ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
            // We only recognize a subset of orientation tag values
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_UNDEFINED)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    @Nullable
    public static File getFileFromUri(Context context, ContentResolver resolver, Uri uri) {
        if (resolver == null || uri == null) {
            return null;
        }
        // Only the file and content schemes are handled; any other scheme, such as http, falls
        // through to return null.
        if ("file".equals(uri.getScheme())) {
            return new File(uri.getPath());
        } else if ("content".equals(uri.getScheme())) {
            File file = null;
            Cursor cursor = null;

            final String[] projection = new String[]{
                    MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.DISPLAY_NAME
            };

            try {
                cursor = resolver.query(uri, projection, null, null, null);

                if (cursor != null && cursor.moveToFirst()) {

                    int columnIndex;

                    // URIs from this gallery provider are looked up by DISPLAY_NAME instead of
                    // DATA, so the File below is built from whatever that column holds.
                    if (uri.toString().startsWith("content://com.google.android.gallery3d")) {
                        columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
                    } else {
                        columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    }

                    // File Path
                    if (columnIndex != -1) {
                        String filePath = cursor.getString(columnIndex);
                        if (!TextUtils.isEmpty(filePath)) {
                            file = new File(filePath);
                        }
                    }
                }
            } catch (IllegalArgumentException ignored) {
                // Fall back to copying the content into a temporary file
                return copyUriToFile(context, resolver, uri);
            } catch (SecurityException ignored) {
            } finally {
                // The finally block also runs after the fallback copy, closing the cursor before
                // that result is returned.
                if (cursor != null) {
                    cursor.close();
                }
            }
            // Also reached after a SecurityException, which leaves file null.
            return file;
        }
        return null;
    }

    private static String createTempImagePath(Context context) throws IOException {
        final File componentDir = context.getCacheDir();
        // createTempFile makes a uniquely named empty file (prefix image, suffix tmp) in the cache
        // dir, so each copy gets its own file and copies do not overwrite each other.
        File imageFile = File.createTempFile("image", "tmp", componentDir);
        return imageFile.getAbsolutePath();
    }

    /**
     * Catches Throwable, not only IOException, so a failing close never escapes; a null argument
     * is allowed.
     */
    public static void closeQuietly(@Nullable Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Throwable ignored) {
        }
    }

    @Nullable
    private static File copyUriToFile(Context context, ContentResolver resolver, Uri uri) {
        // context is needed for the cache dir, so all three arguments must be non-null.
        if (context == null || resolver == null || uri == null) {
            return null;
        }

        File file = null;
        FileOutputStream output = null;
        FileInputStream input = null;

        try {
            ParcelFileDescriptor parcelFileDescriptor;
            parcelFileDescriptor = resolver.openFileDescriptor(uri, "r");

            // openFileDescriptor may return null; then no temp file is made and null is returned.
            if (parcelFileDescriptor != null) {
                FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                input = new FileInputStream(fileDescriptor);

                final String randomFileName = createTempImagePath(context);
                output = new FileOutputStream(randomFileName);

                // Copies in 4 KB chunks until read returns -1, writing only the count read each
                // time, e.g. 10,000 bytes are written as 4096, 4096 and 1808.
                byte[] buffer = new byte[4 * 1024]; // use 4k buffer
                int read;
                while ((read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                }
                // file is set only after the full copy, so any exception during the copy leaves
                // the result null.
                file = new File(randomFileName);
            }
        } catch (Exception ignored) {
        } finally {
            // Both streams are closed in every case; closeQuietly skips whichever is still null
            // when an early step failed.
            FileUtils.closeQuietly(input);
            FileUtils.closeQuietly(output);
        }

        return file;
    }
}
