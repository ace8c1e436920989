/*
 * Drives the profile screen that follows SMS sign-in, using LenaliTestBase helpers to sign in,
 * read database paths, idle the looper and collect started activities. Each test builds the screen
 * with bambara and the profile-title audio prefix, fills the name, profession and city inputs,
 * presses done, and reads the saved profile back. The full test also records a name take and picks
 * a photo. It then feeds the started upload intents to LenaFileUploadService and checks the stored
 * files. The other tests cover a returning user with a partial profile and a missing name.
 */
package ml.lenali.lenafrica.user.account;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import ml.lenali.lenafrica.LenaliActivity;
import ml.lenali.lenafrica.LenaliApplication;
import ml.lenali.lenafrica.LenaliTestBase;
import ml.lenali.lenafrica.R;
import ml.lenali.lenafrica.preferences.UserPreference;
import ml.lenali.lenafrica.services.LenaFileUploadService;
import ml.lenali.lenaplayer.AudioPlayer;
import ml.lenali.lenaplayer.LenaPlayerFab;

/**
 * Registering the shadow on the whole class makes every test here decode images through
 * FileImageDecoder.
 */
@Config(shadows = LoginProfileActivityTest.FileImageDecoder.class)
public class LoginProfileActivityTest extends LenaliTestBase {

    /** Robolectric's legacy image decoder lacks the SDK 35 form that ImageView.setImageURI(file) reaches. */
    @Implements(value = ImageDecoder.class, isInAndroidSdk = false)
    public static class FileImageDecoder extends ShadowImageDecoder {
        @Implementation
        protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation,
                ImageDecoder.Source source) throws IOException {
            // Wraps the descriptor in a stream and a 16 KiB buffer, so the decoding goes through
            // the stream-based nCreate of the parent shadow.
            return nCreate(new FileInputStream(fd), new byte[16 * 1024], preferAnimation, source);
        }
    }

    /**
     * Uid of the account under test, set by openProfileScreen or by setUpUser, and used to build
     * the people/<uid> paths read back.
     */
    private String uid;

    /** The profile screen as the SMS screen opens it after signing in +221771234567. */
    private LoginProfileActivity openProfileScreen() {
        // The username is stored as the number's digits without the plus, the form the number
        // screen saves, before signIn creates the account.
        UserPreference.getInstance().setUsername("221771234567");
        uid = signIn("+221771234567");
        return startProfileScreen();
    }

    /** The profile screen as the SMS screen opens it for the user already signed in. */
    private LoginProfileActivity startProfileScreen() {
        // The language and the two audio extras are set before setup(), which runs onCreate, so
        // the screen starts with what the SMS screen would hand it.
        UserPreference.getInstance().putValue("lena_local_language", "bambara");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginProfileActivity.class)
                .putExtra("audio_type", "resource")
                .putExtra("audio_resource_prefix", "setup_profile_title_");
        LoginProfileActivity screen = Robolectric.buildActivity(LoginProfileActivity.class, intent).setup().get();
        idle();
        return screen;
    }

    /**
     * Every input fragment shares the same inner layout, so the field is found by narrowing first
     * to the fragment's view and then to its input_text child.
     */
    private static TextView input(Activity screen, int fragmentId) {
        return screen.findViewById(fragmentId).findViewById(R.id.input_text);
    }

    @Test
    public void savedProfileIsStoredWithUploadsAndOpensMainScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The photo step below expects the picker to start directly when the button is pressed,
        // with CAMERA already granted.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // a phone whose storage is mounted (Robolectric's is not)
        LenaliApplication.storageMounted = true;
        LoginProfileActivity screen = openProfileScreen();

        input(screen, R.id.name_input_fragment).setText("Awa Diop");
        // The name's spoken prompt plays, then the name is recorded by voice; the test device's
        // recorder writes nothing, so the test fills the take.
        View name = screen.findViewById(R.id.name_input_fragment);
        name.findViewById(R.id.play_fab).performClick();
        // Four seconds of looper time let the spoken name prompt finish before the mic is pressed.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        name.findViewById(R.id.input_mic_fab).performClick();
        // The take path is nameAudioPath with _tmp before the extension, e.g. name.m4a becomes
        // name_tmp.m4a; the same four bytes are later expected in the uploaded name audio.
        Files.write(new File(screen.nameAudioPath.replace(".m4a", "_tmp.m4a")).toPath(), new byte[]{1, 2, 3, 4});
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The second mic press stops the recording one second after it began.
        name.findViewById(R.id.input_mic_fab).performClick();
        idle();
        // The take plays back in its field.
        name.findViewById(R.id.play_fab).performClick();
        idle();
        AudioPlayer take = ((LenaPlayerFab) name.findViewById(R.id.play_progress_fab)).getLenaPlayer();
        // After the play press, the field's progress player must hold nameAudioPath as its URL and
        // be in state 1.
        assertTrue(take.state == 1 && screen.nameAudioPath.equals(take.getUrl()));
        input(screen, R.id.profession_input_fragment).setText("Couturière");
        input(screen, R.id.city_input_fragment).setText("Dakar");

        screen.findViewById(R.id.photo_fab).performClick();
        // The picker intent is taken from the started activities so the result can be delivered
        // back against it.
        Intent picker = nextStartedActivity(screen);
        File picked = new File(app.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            // An 800x600 PNG in the cache directory is the picked image, and its file URI goes
            // back as the picker's data.
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // Done is pressed only after thumbnailReady turns true, so the save finds a finished
        // thumbnail.
        idleUntil(() -> screen.thumbnailReady);

        screen.findViewById(R.id.done_fab).performClick();
        idle();

        // The save writes the three fields under people/<uid>, an index from the plus-less number
        // to the uid, and a users/<uid> node.
        assertEquals("Awa Diop", read("people/" + uid + "/name").getValue());
        assertEquals("Couturière", read("people/" + uid + "/profession").getValue());
        assertEquals("Dakar", read("people/" + uid + "/city").getValue());
        assertEquals(uid, read("username/221771234567").getValue());
        assertTrue(read("users/" + uid).exists());
        assertEquals(LenaliActivity.class.getName(), nextStartedActivity(screen).getComponent().getClassName());

        // the system runs the upload service with the intents the screen started
        ServiceController<LenaFileUploadService> service = null;
        // startId counts the start commands: runService handles the first upload intent, and later
        // ones are delivered with 2, 3 and so on.
        int startId = 1;
        // Started services are drained in order and intents for other services are skipped, so one
        // controller gets every upload intent on a single service instance.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (started.getComponent().getClassName().equals(LenaFileUploadService.class.getName())) {
                if (service == null) {
                    service = runService(LenaFileUploadService.class, started);
                } else {
                    service.withIntent(started).startCommand(0, ++startId);
                }
            }
        }
        // The uploads finish asynchronously, so the test waits until all three URLs are written to
        // the profile.
        idleUntil(() -> read("people/" + uid + "/photoUrl").exists() && read("people/" + uid + "/thumbnailUrl").exists()
                && read("people/" + uid + "/nameAudioUrl").exists());
        for (String url : new String[] {"photoUrl", "thumbnailUrl"}) {
            // Each stored URL is parsed as a URI, and its path must exist on disk under
            // <uid>/profile/image/.
            File stored = new File(Uri.parse((String) read("people/" + uid + "/" + url).getValue()).getPath());
            assertTrue(stored.getPath(), stored.exists() && stored.getPath().contains("/" + uid + "/profile/image/"));
        }
        // The name audio upload must carry exactly the four bytes written into the take file.
        assertArrayEquals(new byte[]{1, 2, 3, 4}, Files.readAllBytes(new File(Uri.parse((String) read("people/" + uid + "/nameAudioUrl").getValue()).getPath()).toPath()));
    }

    /**
     * A returning user whose stored profile has only a name fills in the profession and the city;
     * both are saved to the profile.
     */
    @Test
    public void returningUserSavesMissingProfessionAndCity() {
        // No signIn happens in this test: setUpUser supplies the uid, and the name shown comes
        // from the stored profile rather than from typing.
        uid = setUpUser("+221771234567", "Awa Diop").getUid();
        LoginProfileActivity screen = startProfileScreen();
        assertEquals("Awa Diop", input(screen, R.id.name_input_fragment).getText().toString());

        input(screen, R.id.profession_input_fragment).setText("Couturière");
        input(screen, R.id.city_input_fragment).setText("Dakar");
        screen.findViewById(R.id.done_fab).performClick();
        idle();

        assertEquals("Couturière", read("people/" + uid + "/profession").getValue());
        assertEquals("Dakar", read("people/" + uid + "/city").getValue());
        // The pre-filled name is still stored after the save that adds the other two fields.
        assertEquals("Awa Diop", read("people/" + uid + "/name").getValue());
        assertEquals(LenaliActivity.class.getName(), nextStartedActivity(screen).getComponent().getClassName());
    }

    @Test
    public void emptyNameIsRequired() {
        LoginProfileActivity screen = openProfileScreen();
        // The name is left empty while the city is filled, so done must mark the name field and
        // write nothing.
        input(screen, R.id.city_input_fragment).setText("Dakar");

        screen.findViewById(R.id.done_fab).performClick();
        idle();

        assertEquals(screen.getString(R.string.error_field_required),
                input(screen, R.id.name_input_fragment).getError().toString());
        // No people/<uid> node and no started activity show that validation stops the save before
        // any write or navigation.
        assertFalse(read("people/" + uid).exists());
        assertNull(nextStartedActivity(screen));
    }
}
