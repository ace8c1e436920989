package ml.lenali.lenafrica.cache;

import android.graphics.Bitmap;
import android.os.Bundle;

import androidx.collection.LruCache;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * An in-memory bitmap cache sized from a share of
 * Runtime.getRuntime().maxMemory().
 * <p>
 * The first call to getInstance(FragmentManager, float) creates a new
 * cache instance and stores it in a retained, non-UI fragment. Later calls
 * with the same fragment manager, including after a screen rotation, return
 * the stored instance.
 */
public class ImageCache {

    private LruCache<String, Bitmap> mMemoryCache;

    /**
     * Runs initCache, so an out-of-range percent throws here and no instance is built.
     */
    private ImageCache(float memCacheSizePercent) {
        initCache(memCacheSizePercent);
    }

    /**
     * Given memCacheSizePercent determine the amount of RAM to allot for the
     * in-memory caching and return it.
     *
     * @param cachePercent Percent of available app memory to use to cache
     *                     decoded image data. Must be between 0.05 and 0.8
     *                     (inclusive).
     * @return memCacheSize in kilobytes
     */
    public static int getMemCacheSize(float cachePercent) {
        // Both bounds are inclusive, so 0.05 and 0.8 pass while 0.04 or 0.81 throw.
        if (cachePercent < 0.05f || cachePercent > 0.8f) {
            throw new IllegalArgumentException(
                    "setMemCacheSizePercent - percent must be "
                            + "between 0.05 and 0.8 (inclusive)");
        }

        // The product is a float, rounded to kilobytes; with 0.25 and a maxMemory of 256 MiB the
        // result is 65536 KB.
        return Math.round(cachePercent * Runtime.getRuntime().maxMemory()
                / 1024);
    }

    /**
     * @param value Bitmap
     * @return bitmap size in bytes
     */
    public static int getBitmapSize(Bitmap value) {
        // Before API 12 the size is estimated as row bytes times height; both branches return
        // bytes, not kilobytes.
        return ApiCompat.isHoneycombMr1() ? value.getByteCount()
                : value.getRowBytes() * value.getHeight();
    }

    /**
     * @param fragmentManager Hold the RetainFragment share between screen
     *                        orientations
     * @return RetainFragment
     */
    public static RetainFragment getRetainFragment(FragmentManager fragmentManager) {
        // This tag is how an existing fragment is found again; another fragment added under the
        // same tag would break the cast below.
        String tag = "ImageCache2";

        RetainFragment retainFragment = (RetainFragment) fragmentManager.findFragmentByTag(tag);

        // If there's not yet an instance of the RetainFragment, initialize it
        if (retainFragment == null) {
            retainFragment = new RetainFragment();
            // The add is committed asynchronously, so a second call before the commit runs finds
            // no fragment and creates another one. commitAllowingStateLoss avoids an exception
            // when called after the state has been saved.
            fragmentManager.beginTransaction().add(retainFragment, tag).commitAllowingStateLoss();
        }

        return retainFragment;
    }

    public static ImageCache getInstance(FragmentManager fragmentManager, float memCacheSizePercent) {
        // Search for, or create an instance of the non-UI RetainFragment
        RetainFragment retainFragment = getRetainFragment(fragmentManager);

        // See if we already have an ImageCache stored in RetainFragment
        ImageCache imageCache = (ImageCache) retainFragment.getRetained();

        // No existing ImageCache, create one and store it in RetainFragment
        if (imageCache == null) {
            // The percent is read only here, on first creation; later calls with a different
            // percent get the stored instance unchanged.
            imageCache = new ImageCache(memCacheSizePercent);
            retainFragment.setRetained(imageCache);
        }
        return imageCache;
    }

    /**
     * Set up the memory cache.
     *
     * @param memCacheSizePercent Percent of available app memory to use to
     *                            cache decoded image data. Must be between
     *                            0.05 and 0.8 (inclusive).
     */
    private void initCache(float memCacheSizePercent) {

        final int memCacheSize = getMemCacheSize(memCacheSizePercent);
        // The cache is held in a field, so it lives as long as this instance.
        mMemoryCache = new LruCache<String, Bitmap>(memCacheSize) {
            /**
             * Measure item size in kilobytes rather than units which is more
             * practical for a bitmap cache
             */
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Kilobytes match the unit of the max size from getMemCacheSize.
                final int bitmapSize = getBitmapSize(bitmap) / 1024;
                // Bitmaps under 1 KB still count as 1, so every entry takes up room in the limit.
                return bitmapSize == 0 ? 1 : bitmapSize;
            }
        };
    }

    /**
     * This non-UI fragment stores my ImageCache across rotations. Fragment
     * docs: "Retain an instance across activity re-creation (such as from a
     * configuration change). This can only be used with fragments not in the
     * back stack. If set, the fragment lifecycle will be slightly different
     * when an activity is recreated".
     */
    public static class RetainFragment extends Fragment {
        /**
         * Stored as Object; getInstance casts it back to ImageCache, so putting any other type in
         * it makes that cast fail.
         */
        private Object retained;

        public RetainFragment() {
            super();
        }

        public void setRetained(Object retained) {
            this.retained = retained;
        }

        public Object getRetained() {
            return retained;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            // setRetainInstance keeps this fragment and its retained field alive when the activity
            // is recreated, which is what lets the cache survive rotation.
            super.onCreate(savedInstanceState);

            // Retain this fragment across configuration changes
            setRetainInstance(true);
        }
    }

}
