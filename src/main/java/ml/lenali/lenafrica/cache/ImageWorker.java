package ml.lenali.lenafrica.cache;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.fragment.app.FragmentManager;

/*
 * Base class for loading bitmaps: decodes bitmaps from resources, sets up
 * the shared ImageCache and holds a pause flag guarded by a lock.
 */
public abstract class ImageWorker {

    private Resources mResources;
    private Bitmap mBitmap;

    /**
     * Read and written only while holding mPauseWorkLock.
     */
    private boolean mPauseWork = false;
    private final Object mPauseWorkLock = new Object();

    /**
     * The width parameter is not used.
     */
    protected ImageWorker(Context context, int width) {
        mResources = context.getResources();
    }

    /**
     * Load a bitmap from the resources
     *
     * @param resId The resources identifier to load
     */
    public void loadBitmapResource(int resId) {
        // Replaces any bitmap loaded before.
        mBitmap = BitmapFactory.decodeResource(mResources, resId);
    }

    /**
     * Create or restore the shared ImageCache.
     *
     * @param fragmentManager Hold the RetainFragment share between screen
     *                        orientations
     * @param percent         Percent of available app memory to use to cache
     *                        decoded image data. Must be between 0.05 and
     *                        0.8 (inclusive).
     */
    public void setupCache(FragmentManager fragmentManager, float percent) {
        // The returned cache is not kept; the call only makes sure one exists in the retained
        // fragment.
        ImageCache.getInstance(fragmentManager, percent);
    }

    /**
     * @param pausework New value of the pause flag; clearing it wakes all
     *                  threads waiting on the pause lock.
     */
    public void setPauseWork(boolean pausework) {
        synchronized (mPauseWorkLock) {
            mPauseWork = pausework;
            // Waiters are woken only when the flag is cleared; setting it to true leaves them
            // waiting.
            if (!mPauseWork) {
                mPauseWorkLock.notifyAll();
            }
        }
    }
}
