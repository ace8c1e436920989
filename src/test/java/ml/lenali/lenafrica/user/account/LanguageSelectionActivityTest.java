/*
 * Walks the first-run flow from the splash screen through language selection to the number screen.
 * The intent the splash screen starts is reused to build LanguageSelectionActivity. The test then
 * waits for a default language to be stored, picks the fourth spinner row, and checks the stored
 * language and the prompt player. It also checks that the continue button hides while that prompt
 * plays and comes back after it. Clicking the button must start NumberVerificationActivity with
 * the flag audio prefix and finish the language screen.
 */
package ml.lenali.lenafrica.user.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

import ml.lenali.lenafrica.LenaliSplashActivity;
import ml.lenali.lenafrica.LenaliTestBase;
import ml.lenali.lenafrica.R;
import ml.lenali.lenafrica.preferences.UserPreference;
import ml.lenali.lenaplayer.AudioPlayer;
import ml.lenali.lenaplayer.LenaPlayerFab;

public class LanguageSelectionActivityTest extends LenaliTestBase {

    @Test
    public void firstStartPicksLanguageHearsItAndOpensNumberScreen() throws Exception {
        LenaliSplashActivity launcher = Robolectric.buildActivity(LenaliSplashActivity.class).setup().get();
        Intent languageIntent = nextStartedActivity(launcher);
        assertEquals(LanguageSelectionActivity.class.getName(), languageIntent.getComponent().getClassName());

        LanguageSelectionActivity screen = Robolectric.buildActivity(LanguageSelectionActivity.class, languageIntent).setup().get();
        View button = screen.findViewById(R.id.main_fab);
        // after the opening delay the first row's sample plays; the button shows when it ends
        idleUntil(() -> UserPreference.getInstance().contains("lena_local_language"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(View.VISIBLE, button.getVisibility());

        Spinner spinner = screen.findViewById(R.id.language_spinner);
        // Index 3 is the row stored as peulh; idle() lets the selection callbacks and the prompt's
        // start run before anything is checked.
        spinner.setSelection(3);
        idle();

        assertEquals("peulh", UserPreference.getInstance().getObject("lena_local_language"));
        AudioPlayer prompt = ((LenaPlayerFab) spinner.getSelectedView().findViewById(R.id.player_fab_layout)).getLenaPlayer();
        assertEquals(R.raw.setup_language_choice_peulh, prompt.getResId());
        assertTrue(prompt.getPosition() >= 0);
        // While the new prompt plays the button is GONE, and the next four seconds of looper time
        // are what bring it back.
        assertEquals(View.GONE, button.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(View.VISIBLE, button.getVisibility());

        button.performClick();
        Intent next = nextStartedActivity(screen);
        assertEquals(NumberVerificationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("setup_country_flag_", next.getStringExtra("audio_resource_prefix"));
        // isFinishing shows the language screen called finish() itself, so it does not stay behind
        // the number screen.
        assertTrue(screen.isFinishing());
    }
}
