/*
 * Tests where the launcher sends a user. A user who finished setup goes to the main screen, which
 * then records that the user follows their own posts. A user missing either the sign-in or the
 * lena_face_signed_in preference is sent back to language selection. startLauncher builds the
 * splash screen, checks that it closed itself, and returns the class name of the screen it
 * started.
 */
package ml.lenali.lenafrica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.robolectric.Robolectric;

import ml.lenali.lenafrica.models.LenaPerson;
import ml.lenali.lenafrica.preferences.UserPreference;
import ml.lenali.lenafrica.user.account.LanguageSelectionActivity;

public class LenaliSplashActivityTest extends LenaliTestBase {

    private static String startLauncher() {
        LenaliSplashActivity launcher = Robolectric.buildActivity(LenaliSplashActivity.class).setup().get();
        // The launcher must finish itself after handing over, so it does not stay behind in the
        // back stack.
        assertTrue(launcher.isFinishing());
        return nextStartedActivity(launcher).getComponent().getClassName();
    }

    @Test
    public void secondStartAfterSetupOpensMainScreen() {
        LenaPerson awa = setUpUser("+22370123456", "Awa");

        LenaliSplashActivity launcher = Robolectric.buildActivity(LenaliSplashActivity.class).setup().get();
        Intent main = nextStartedActivity(launcher);
        assertEquals(LenaliActivity.class.getName(), main.getComponent().getClassName());

        // The main screen is built from the launcher's intent; idle then lets the writes it starts
        // reach the database before the read.
        Robolectric.buildActivity(LenaliActivity.class, main).setup();
        idle();
        // the main screen runs for this user: it follows them to their own posts
        assertTrue(read("users/" + awa.getUid() + "/following/" + awa.getUid()).exists());
    }

    @Test
    public void setupIsUnfinishedWithoutFlagOrSignIn() {
        setUpUser("+22370123456", "Awa");
        // Only the sign-in is removed here; the profile and preference flags from setUpUser stay,
        // so this case depends on the missing sign-in alone.
        FirebaseAuth.getInstance().signOut();
        assertEquals(LanguageSelectionActivity.class.getName(), startLauncher());

        // Signed in again but without the setup flag: the second case checks the preference alone.
        signIn("+22370123456");
        UserPreference.getInstance().removeValue("lena_face_signed_in");
        assertEquals(LanguageSelectionActivity.class.getName(), startLauncher());
    }
}
