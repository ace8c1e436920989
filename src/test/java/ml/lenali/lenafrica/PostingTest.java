/*
 * Tests posting from the composer on the main screen. A text post is written under posts, listed
 * under the user's posts and indexed in both public feeds; an empty text starts a voice recording
 * instead. A voice note is recorded with the mic button, and its file is uploaded and linked under
 * audioUrl. A gallery photo is described in BasePostActivity, then its photo and thumbnail are
 * uploaded into per-post timestamp folders. Uploads only run when runNextUpload is called, and
 * idleUntil waits for the URLs to appear in the database.
 */
package ml.lenali.lenafrica;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import ml.lenali.lenafrica.base.BasePostActivity;

/**
 * Jobs 2 and 3: posting text, a voice note and a photo from the composer of the personal feed.
 */
public class PostingTest extends FeedTestBase {

    @Test
    public void textPostIsWrittenAndListedOnPublicTabWhileEmptyTextPostsNothing() {
        LenaliActivity main = startMain();
        TextView input = main.findViewById(R.id.input_text);
        // The same button sends text when there is some, and records a voice note when there is
        // none.
        View send = main.findViewById(R.id.input_mic_fab);

        // Whitespace alone counts as empty: nothing is written under posts.
        input.setText("   ");
        send.performClick();
        idle();
        assertNull(read("posts").getValue());
        // With no text the button records a voice note instead.
        assertEquals(View.VISIBLE, main.findViewById(R.id.input_record_layout).getVisibility());
        // Cancels the recording so the later text send starts from an idle composer.
        main.findViewById(R.id.input_cancel_icon).performClick();

        input.setText("Salut tout le monde");
        send.performClick();
        idle();
        Map<?, ?> myPosts = (Map<?, ?>) read("users/" + me.getUid() + "/posts").getValue();
        // Exactly one post exists, so its key can be taken as the first one.
        assertEquals(1, myPosts.size());
        String key = (String) myPosts.keySet().iterator().next();
        Map<?, ?> post = (Map<?, ?>) read("posts/" + key).getValue();
        assertEquals("Salut tout le monde", post.get("text"));
        assertEquals(me.getUid(), post.get("uid"));
        assertEquals(true, read("feed/" + PUBLIC_FEED + "/" + key).getValue());
        assertEquals(true, read("feed/bambara/" + PUBLIC_FEED + "/" + key).getValue());
        // The input is cleared after a successful send.
        assertEquals("", input.getText().toString());

        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(1).select();
        idle();
        assertEquals("Salut tout le monde", text(row(tab(main, 1), 0), R.id.message_text));
    }

    @Test
    public void voiceNoteIsRecordedUploadedAndLinkedInThePost() throws Exception {
        LenaliActivity main = startMain();
        SendFragment composer = (SendFragment) main.getSupportFragmentManager().findFragmentById(R.id.message_send_fragment);
        View mic = main.findViewById(R.id.input_mic_fab);

        // The first click starts recording and the second, after a one-second gap, stops it.
        mic.performClick();
        idle();
        // The microphone: the shadow recorder writes nothing, so the clip is put where it records.
        Files.write(new File(composer.tempAudioPath).toPath(), new byte[]{1, 2, 3, 4});
        // Moves the main looper clock forward one second and runs the tasks that fall due in that
        // time, before the recording is stopped.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        mic.performClick();
        idle();

        Map<?, ?> myPosts = (Map<?, ?>) read("users/" + me.getUid() + "/posts").getValue();
        String key = (String) myPosts.keySet().iterator().next();
        // One upload for the audio file; the photo test runs two, one for the photo and one for
        // the thumbnail.
        runNextUpload();
        idleUntil(() -> read("posts/" + key + "/audioUrl").getValue() != null);
        Uri url = Uri.parse((String) read("posts/" + key + "/audioUrl").getValue());
        // The file URL path must contain the user's uid followed by post/audio/audio/, and the
        // file must hold exactly the recorded bytes.
        assertTrue(url.getPath().contains("/" + me.getUid() + "/post/audio/audio/"));
        assertArrayEquals(new byte[]{1, 2, 3, 4}, Files.readAllBytes(new File(url.getPath()).toPath()));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void photoWithDescriptionIsUploadedAndLinkedInThePost() throws Exception {
        LenaliActivity main = startMain();
        // Camera permission is granted before the photo button is pressed.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        main.findViewById(R.id.input_photo_album_icon).performClick();
        Intent gallery = nextStartedActivity(main);
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        // The gallery hands back the picture the user chose.
        File picture = new File(main.getCacheDir(), "IMG_0001.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // An 800 by 600 bitmap saved as JPEG at quality 90; NATIVE graphics mode lets it be
            // encoded here and decoded again at the end.
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The gallery's answer is delivered to the main activity as the result of the pick intent.
        shadowOf(main).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // The chosen picture is handled off the main thread, so the test waits until the describe
        // screen has been started.
        idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent describe = nextStartedActivity(main);
        assertEquals(BasePostActivity.class.getName(), describe.getComponent().getClassName());

        BasePostActivity post = Robolectric.buildActivity(BasePostActivity.class, describe).setup().get();
        idle();
        ((TextView) post.findViewById(R.id.input_description_text)).setText("Mon champ");
        post.findViewById(R.id.done_fab).performClick();
        // The result BasePostActivity set is handed to main by hand, because the two activities
        // were built separately.
        shadowOf(main).receiveResult(describe, shadowOf(post).getResultCode(), shadowOf(post).getResultIntent());
        idle();

        Map<?, ?> myPosts = (Map<?, ?>) read("users/" + me.getUid() + "/posts").getValue();
        String key = (String) myPosts.keySet().iterator().next();
        // The post and its text are written before any upload runs.
        assertEquals("Mon champ", read("posts/" + key + "/text").getValue());
        runNextUpload();
        runNextUpload();
        idleUntil(() -> read("posts/" + key + "/photoUrl").getValue() != null && read("posts/" + key + "/thumbnailUrl").getValue() != null);
        File photo = new File(Uri.parse((String) read("posts/" + key + "/photoUrl").getValue()).getPath());
        File thumbnail = new File(Uri.parse((String) read("posts/" + key + "/thumbnailUrl").getValue()).getPath());
        // Each post's files go in a folder of their own, named by the upload time, so a later post
        // with files of the same name does not replace them.
        assertTrue(photo.getParentFile().getParent().endsWith("/" + me.getUid() + "/post/image/photo"));
        // The folder name must be digits only: the upload time the comment above describes.
        assertTrue(photo.getParentFile().getName().matches("[0-9]+"));
        assertTrue(thumbnail.getParentFile().getParent().endsWith("/" + me.getUid() + "/post/image/thumbnail"));
        assertTrue(thumbnail.getParentFile().getName().matches("[0-9]+"));
        // The photo keeps its 800 px (it needs no sampling down to 512 px), the thumbnail is 96 px.
        assertEquals(800, BitmapFactory.decodeFile(photo.getPath()).getWidth());
        assertEquals(96, BitmapFactory.decodeFile(thumbnail.getPath()).getWidth());
        // The picture the user chose stays in the gallery.
        assertTrue(picture.exists());
    }
}
