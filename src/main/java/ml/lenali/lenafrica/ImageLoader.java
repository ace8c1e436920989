/*
 * Wraps Glide to load a URL into an ImageView with disk caching of both source and transformed
 * images. Each method builds RequestOptions and starts the load with the application context, so
 * the request follows the app rather than an activity lifecycle. On any exception thrown while
 * setting up the request, the method shows a fallback drawable directly. loadImageWithProgress
 * also listens to the request so it can hide a ProgressBar once the load ends, either way.
 */
package ml.lenali.lenafrica;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

public class ImageLoader {

    /**
     * Center-crops into the view with the unknown_small placeholder and no animation. A null view
     * makes getContext throw; the catch absorbs it and skips the fallback because the view is
     * null.
     */
    public static void loadImage(String imageUrl, ImageView dynamicImageView) {
        try {
            Context context = dynamicImageView.getContext().getApplicationContext();
            RequestOptions options = new RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.unknown_small)
                    .centerCrop()
                    .dontAnimate();
                Glide.with(context).load(imageUrl).apply(options).into(dynamicImageView);

        } catch (Exception ex) {
            if (dynamicImageView != null) {
                dynamicImageView.setImageResource(R.drawable.unknown_small);
            }
        }
    }

    /**
     * Same as loadImage, but the caller supplies the placeholder; the catch sets it only when both
     * the view and the drawable are non-null.
     */
    public static void loadImageWithPlaceholder(String imageUrl, ImageView dynamicImageView,
                                                Drawable drawable) {
        try {
            Context context = dynamicImageView.getContext().getApplicationContext();
            RequestOptions options = new RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(drawable)
                    .centerCrop()
                    .dontAnimate();

            Glide.with(context).load(imageUrl).apply(options).into(dynamicImageView);

        } catch (Exception ex) {
            if (dynamicImageView != null && drawable != null) {
                dynamicImageView.setImageDrawable(drawable);
            }
        }
    }

    public static void loadImageWithProgress(String imageUrl, final ImageView dynamicImageView,
                                             final ProgressBar progressBar) {
        // Declared outside the try so the catch can reuse it; it stays null if the failure happens
        // before it is built, and then no fallback image is set.
        ColorDrawable drawable = null;
        try {
            // Takes the context from LenaliApplication rather than from the view, so a null view
            // only fails later, at into().
            Context context = LenaliApplication.getInstance().getApplicationContext();
            // The same blue-grey color drawable serves as both placeholder and error image, so a
            // failed load leaves the view filled with that color.
            drawable = new ColorDrawable(ContextCompat.getColor(context, R.color.blue_grey_500));
            RequestOptions options = new RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(drawable)
                    .error(drawable)
                    .dontAnimate();

            RequestBuilder<Drawable> requestBuilder = Glide.with(context)
                    .load(imageUrl)
                    .apply(options);
                    // Returning false from both callbacks lets Glide still put the result or error
                    // drawable into the view; the listener only adjusts visibility.
                    requestBuilder.listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onResourceReady(Drawable resource, Object model,
                                       Target<Drawable> target, DataSource dataSource,
                                 boolean isFirstResource) {
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                // On success the view is made visible; on failure its visibility is left as it
                // was.
                dynamicImageView.setVisibility(View.VISIBLE);
                return false;
            }

                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model,
                                         Target<Drawable> target, boolean isFirstResource) {
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                return false;
            }
                    });
            // The cross-fade and the listener are set on the builder before into(), which starts
            // the request.
            requestBuilder.transition(DrawableTransitionOptions.withCrossFade());
            requestBuilder.into(dynamicImageView);

        } catch (Exception ex) {
            if (dynamicImageView != null && drawable != null) {
                dynamicImageView.setImageDrawable(drawable);
            }
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        }
    }
}
