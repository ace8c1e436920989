/*
 * Tests the SMS-code screen that follows the number screen. It is built with the preferences and
 * extras the number screen leaves: bambara, the stored username and the SMS-code audio prefix. The
 * code sent for +221771234567 is read back through loggedSmsCode. Typing that code and pressing
 * the main button must sign in and start LoginProfileActivity with the profile-title prefix. A
 * different code must show the invalid-code error on the field and in a snackbar, and leave no
 * user signed in.
 */
package ml.lenali.lenafrica.user.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import ml.lenali.lenafrica.LenaliTestBase;
import ml.lenali.lenafrica.R;
import ml.lenali.lenafrica.preferences.UserPreference;

public class NumberPhoneVerificationActivityTest extends LenaliTestBase {

    /** The SMS screen as the number screen opens it once +221771234567 was entered. */
    private NumberPhoneVerificationActivity openSmsScreen() {
        UserPreference.getInstance().putValue("lena_local_language", "bambara");
        UserPreference.getInstance().setUsername("221771234567");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NumberPhoneVerificationActivity.class)
                .putExtra("audio_type", "resource")
                .putExtra("audio_resource_prefix", "setup_enter_sms_code_")
                .putExtra("username", "221771234567");
        NumberPhoneVerificationActivity screen = Robolectric.buildActivity(NumberPhoneVerificationActivity.class, intent).setup().get();
        // idle() runs the work queued during setup, after which the tests expect a code to have
        // been logged for the number.
        idle();
        return screen;
    }

    @Test
    public void typedSmsCodeSignsInAndOpensProfileScreen() {
        NumberPhoneVerificationActivity screen = openSmsScreen();
        String code = loggedSmsCode("+221771234567");
        assertNotNull(code);

        ((TextView) screen.findViewById(R.id.verification_code)).setText(code);
        screen.findViewById(R.id.main_fab).performClick();
        idle();

        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
        Intent next = nextStartedActivity(screen);
        assertEquals(LoginProfileActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("setup_profile_title_", next.getStringExtra("audio_resource_prefix"));
    }

    @Test
    public void wrongSmsCodeShowsInvalidCode() {
        NumberPhoneVerificationActivity screen = openSmsScreen();
        // The wrong code is picked against the real one: 000000, or 111111 if 000000 was the code
        // sent, so it can never match.
        String wrong = loggedSmsCode("+221771234567").equals("000000") ? "111111" : "000000";
        TextView codeInput = screen.findViewById(R.id.verification_code);

        codeInput.setText(wrong);
        screen.findViewById(R.id.main_fab).performClick();
        idle();

        assertEquals(screen.getString(R.string.setup_sms_code_invalid_code), codeInput.getError().toString());
        // The snackbar text is read from the TextView that the Material library's snackbar_text id
        // names inside the snackbar's view.
        assertEquals(screen.getString(R.string.setup_sms_code_invalid_code), screen.snackbar.getView()
                .<TextView>findViewById(com.google.android.material.R.id.snackbar_text).getText().toString());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(nextStartedActivity(screen));
    }
}
