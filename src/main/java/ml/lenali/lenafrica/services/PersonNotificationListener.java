/*
 * Turns one read of a person record into a display name and an avatar bitmap, then calls
 * LenaFBMessagingService.showNotificationForType with them. The name falls back to "Lenalien" when
 * it is missing or empty. Without a thumbnail URL the launcher icon is decoded synchronously. With
 * a URL, Glide loads it asynchronously and a thumbnail listener posts from its callback, reading
 * the request fields kept here. A missing record or a cancelled read posts nothing.
 */
package ml.lenali.lenafrica.services;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import avatar.letter.drawable.AvatarDrawable;
import ml.lenali.lenafrica.AppUtils;
import ml.lenali.lenafrica.R;
import ml.lenali.lenafrica.models.LenaPerson;

class PersonNotificationListener implements ValueEventListener {
    /**
     * Request data from loadPersonAndNotify. userKey holds the recipient and is passed on as the
     * last argument of showNotificationForType.
     */
    final LenaFBMessagingService service;
    final int type;
    final String uid;
    final String context;
    final String text;
    final String userKey;

    PersonNotificationListener(final LenaFBMessagingService service, final int type, final String uid, final String context, final String text, final String userKey) {
        this.service = service;
        this.type = type;
        this.uid = uid;
        this.context = context;
        this.text = text;
        this.userKey = userKey;
    }

    @Override
    public void onCancelled(@NonNull DatabaseError databaseError) {
    }

    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
        if(dataSnapshot.exists()) {
            LenaPerson lenaPerson = dataSnapshot.getValue(LenaPerson.class);
            final String tempName = (lenaPerson == null || lenaPerson.getName() == null || lenaPerson.getName().isEmpty())
                            ? "Lenalien"
                            : lenaPerson.getName();

            // Unnamed person: tempName is "Lenalien" on both paths below.
            if(lenaPerson == null || lenaPerson.getName() == null || lenaPerson.getName().isEmpty()){
                if(lenaPerson == null || lenaPerson.getThumbnailUrl() == null){
                    final Bitmap tempBitmap = BitmapFactory.decodeResource(service.getResources(),
                            R.drawable.ic_launcher);
                    service.showNotificationForType(type, uid, context, text, tempName, tempBitmap, userKey);
                }else {
                    // submit() starts the load without a view. Only a successful load reaches the
                    // notification, through ThumbnailFallbackListener.
                    RequestBuilder<Bitmap> glideRequest = Glide.with(service.getApplicationContext()).asBitmap();
                    glideRequest.load(lenaPerson.getThumbnailUrl());
                    glideRequest.listener(new ThumbnailFallbackListener(this, tempName));
                    glideRequest.submit();
                }
            }
            else{
                // A named person with no thumbnail URL gets the launcher icon, as an unnamed one
                // does. The letter drawable is used only as the Glide placeholder and error image.
                if(lenaPerson != null && lenaPerson.getName() != null && !lenaPerson.getName().isEmpty()){
                    AvatarDrawable drawable = AppUtils.createLetterDrawable(lenaPerson.getName());
                    if(lenaPerson.getThumbnailUrl() != null){
                        // DiskCacheStrategy.ALL keeps both the source and the decoded bitmap on
                        // disk for later loads of the same URL.
                        RequestOptions mRequestOptions = new RequestOptions()
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .placeholder(drawable)
                                .error(drawable);

                        RequestBuilder<Bitmap> mRequestBuilder = Glide.with(service.getApplicationContext()).asBitmap();
                        mRequestBuilder.load(lenaPerson.getThumbnailUrl());

                        RequestBuilder optionsBuilder = mRequestBuilder.apply(mRequestOptions);
                        // The listener is attached to the builder returned by apply, which is the
                        // one submitted.
                        optionsBuilder.listener(new ThumbnailReadyListener(this, tempName));
                        optionsBuilder.submit();
                    } else {
                        final Bitmap tempBitmap = BitmapFactory.decodeResource(service.getResources(),
                                R.drawable.ic_launcher);
                        service.showNotificationForType(type, uid, context, text, tempName, tempBitmap, userKey);
                    }
                }

            }

        }
    }
}
