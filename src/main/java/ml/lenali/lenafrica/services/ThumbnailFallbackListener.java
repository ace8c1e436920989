/*
 * Glide callback for an unnamed person's thumbnail. On success it posts the notification with the
 * fallback name and the loaded bitmap, using the request fields held by
 * PersonNotificationListener.
 */
package ml.lenali.lenafrica.services;

import android.graphics.Bitmap;

import androidx.annotation.Nullable;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

class ThumbnailFallbackListener implements RequestListener<Bitmap> {
    final PersonNotificationListener listener;
    final String name;

    ThumbnailFallbackListener(final PersonNotificationListener listener, final String name) {
        this.listener = listener;
        this.name = name;
    }

    @Override
    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target,
                                boolean isFirstResource) {
        // Returning false leaves failure handling to Glide, and nothing is posted.
        return false;
    }

    @Override
    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
        listener.service.showNotificationForType(listener.type, listener.uid, listener.context, listener.text, name, resource, listener.userKey);
        // Returning false also lets Glide deliver the bitmap to the submitted target.
        return false;
    }
}
