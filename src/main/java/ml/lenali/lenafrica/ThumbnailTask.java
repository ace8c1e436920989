/*
 * Background image job that decodes a downscaled bitmap from a uri, saves it to a local file,
 * crops a square thumbnail and saves that too. It then asks the media scanner to index the saved
 * image. The constructor takes all inputs, and the uris passed to execute are ignored in favour of
 * the constructor's uri. doInBackground keeps the bitmaps and output uris in fields, which
 * onPostExecute reads on the UI thread to report all four results, or an error with the source
 * uri. Any failure to decode, save or find either file yields null, and exceptions are reported to
 * FirebaseCrash.
 */
package ml.lenali.lenafrica;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;

import com.google.firebase.crash.FirebaseCrash;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ThumbnailTask extends AsyncTask<Uri, Void, Bitmap> {
    private Context context;
    private Uri uri;

    /**
     * Bound used for both width and height when decoding the source.
     */
    private int maxSize;
    /**
     * Side length of the square thumbnail cut from the centre of the decoded bitmap.
     */
    private int thumbSize;

    private Uri outputUri;
    private Uri thumbnailUri;

    /**
     * When null, the source uri's own path is used for the saved copy.
     */
    private String sourcePath;
    private String thumbnailPath;

    private Bitmap bitmap;
    private Bitmap thumbnail;

    private ImageProcessCallback callback;

    private boolean keepRatio;

    public ThumbnailTask(Context context, Uri uri, int maxSize, String sourcePath,
                         int thumbSize, String thumbnailPath, ImageProcessCallback callback,
                         boolean keepRatio) {
        this.context = context;
        this.uri = uri;
        this.maxSize = maxSize;
        this.thumbSize = thumbSize;
        this.sourcePath = sourcePath;
        this.thumbnailPath = thumbnailPath;
        this.callback = callback;

        this.outputUri = null;
        this.thumbnailUri = null;

        this.bitmap = null;
        this.thumbnail = null;

        this.keepRatio = keepRatio;
    }

    @Override
    protected Bitmap doInBackground(Uri... uris) {
        // decode the image from the original uri
        if (uri != null) {
            try {
                bitmap = AppUtils.decodeSampledBitmap(context, this.uri, maxSize, maxSize, keepRatio);
                // use the given path, or the uri path by default
                String path;
                if (sourcePath == null)
                    path = uri.getPath();
                else
                    path = sourcePath;

                // save the source bitmap as a local file
                outputUri = AppUtils.saveBitmapToUri(context, path, bitmap);
                // The saved file must exist on disk; otherwise the thumbnail is never made and the
                // task ends with null.
                if (outputUri != null && new File(outputUri.getPath()).exists()) {
                    // compute the image thumbnail
                    thumbnail = ThumbnailUtils.extractThumbnail(bitmap, thumbSize, thumbSize);
                    // save the thumbnail bitmap as a local file
                    thumbnailUri = AppUtils.saveBitmapToUri(context, thumbnailPath, thumbnail);
                    if (thumbnailUri != null && new File(thumbnailUri.getPath()).exists()) {
                        // The saved image is scanned only after both files are known to exist.
                        AppUtils.scanMediaUri(outputUri);
                        return bitmap;
                    }
                }
            } catch (FileNotFoundException e) {
                FirebaseCrash.report(e);
            } catch (IOException e) {
                FirebaseCrash.report(e);
            } catch (Exception e) {
                FirebaseCrash.report(e);
            }

        }
        return null;
    }

    @Override
    protected void onPostExecute(Bitmap aBmp) {
        // we have finished computing the thumbnails
        if (callback != null) {
            // A non-null result means every field passed below was set in doInBackground.
            if (aBmp != null) {
                // return the results to the callback
                callback.onImagesReady(bitmap, thumbnail, outputUri, thumbnailUri);
            } else {
                // The second argument is a string resource id, not a numeric error code.
                callback.onError(uri, R.string.error_upload_file);
            }
        }
    }

    public static interface ImageProcessCallback {
        public void onImagesReady(Bitmap bitmap, Bitmap thumbnail, Uri uri, Uri thumbnailUri);
        public void onError(Uri uri, int errorCode);
    }
}
