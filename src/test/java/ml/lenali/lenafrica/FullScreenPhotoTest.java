/*
 * Seeds a post with a photo URL and records Glide's network requests offline. It then checks that
 * tapping the photo opens MyFullScreenActivity with that URL, which asks for the image again.
 */
package ml.lenali.lenafrica;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

/**
 * Tapping the photo of a post opens it full screen.
 */
public class FullScreenPhotoTest extends FeedTestBase {

    @Test
    public void tapOnPostPhotoOpensItFullScreen() throws Exception {
        String url = "https://firebasestorage.googleapis.com/v0/b/lenali/o/news%2Fphoto.jpg?alt=media";
        addPerson(NEWS_UID, "22300000001", "Lenali news");
        String news = addPost(NEWS_UID, "Le marché de Bamako");
        // With both photo fields set on the post, the row's photo view is expected to be visible.
        DatabaseRefs.getRootRef().child("posts/" + news + "/photoStorageUri").setValue("photo.jpg");
        DatabaseRefs.getRootRef().child("posts/" + news + "/photoUrl").setValue(url);
        // Registered before startMain(), so the feed's first image load is already caught.
        List<String> images = imageRequests();
        LenaliActivity main = startMain();
        View photo = row(tab(main, 0), 0).findViewById(R.id.message_photo);
        assertEquals(View.VISIBLE, photo.getVisibility());
        // Waits until the feed row has asked for the URL.
        idleUntil(() -> images.contains(url));

        photo.performClick();
        Intent open = nextStartedActivity(main);
        assertEquals(MyFullScreenActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(url, open.getStringExtra("image_url"));
        // Cleared so that the next wait only passes on a request made by the full-screen activity.
        images.clear();
        MyFullScreenActivity screen = Robolectric.buildActivity(MyFullScreenActivity.class, open).setup().get();
        idleUntil(() -> images.contains(url));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.full_screen_photo).getVisibility());
    }
}
