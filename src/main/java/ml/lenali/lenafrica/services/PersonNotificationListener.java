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

/**
 * Resolves the sender's name and avatar, then calls back into the service to show the
 * notification. If the read is cancelled or the record is missing, nothing is shown.
 */
class PersonNotificationListener implements ValueEventListener {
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
            // An unnamed or missing person is shown as "Lenalien".
            final String tempName = (lenaPerson == null || lenaPerson.getName() == null || lenaPerson.getName().isEmpty())
                            ? "Lenalien"
                            : lenaPerson.getName();

            if(lenaPerson == null || lenaPerson.getName() == null || lenaPerson.getName().isEmpty()){
                // With no name and no thumbnail, the launcher icon is used so the notification is
                // never blocked by a missing bitmap.
                if(lenaPerson == null || lenaPerson.getThumbnailUrl() == null){
                    final Bitmap tempBitmap = BitmapFactory.decodeResource(service.getResources(),
                            R.drawable.ic_launcher);
                    service.showNotificationForType(type, uid, context, text, tempName, tempBitmap, userKey);
                }else {
                    RequestBuilder<Bitmap> glideRequest = Glide.d(service.getApplicationContext()).b();
                    glideRequest.a(lenaPerson.getThumbnailUrl());
                    glideRequest.b(new ThumbnailFallbackListener(this, tempName));
                    glideRequest.S();
                }
            }
            else{
                // A named person with no thumbnail URL gets no notification at all. The letter
                // drawable is used only as the Glide placeholder and error image.
                if(lenaPerson != null && lenaPerson.getName() != null && !lenaPerson.getName().isEmpty()){
                    AvatarDrawable drawable = AppUtils.createLetterDrawable(lenaPerson.getName());
                    if(lenaPerson.getThumbnailUrl() != null){
                        RequestOptions mRequestOptions = new RequestOptions()
                                .a(DiskCacheStrategy.a)
                                .b(drawable)
                                .a(drawable);

                        RequestBuilder<Bitmap> mRequestBuilder = Glide.d(service.getApplicationContext()).b();
                        mRequestBuilder.a(lenaPerson.getThumbnailUrl());

                        RequestBuilder optionsBuilder = mRequestBuilder.a(mRequestOptions);
                        optionsBuilder.b(new ThumbnailReadyListener(this, tempName));
                        optionsBuilder.S();
                    }
                }

            }

        }
    }
}
