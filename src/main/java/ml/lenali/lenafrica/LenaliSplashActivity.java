/*
 * Routing screen with no layout: onCreate picks the next activity from isSetUp, starts it and
 * finishes itself, so Back does not return here.
 */
package ml.lenali.lenafrica;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.auth.FirebaseAuth;

import ml.lenali.lenafrica.preferences.UserPreference;
import ml.lenali.lenafrica.user.account.LanguageSelectionActivity;

/**
 * The launcher: a user who finished setup and is signed in goes to the main screen, anyone else
 * to language selection, the first setup step.
 */
public class LenaliSplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, isSetUp() ? LenaliActivity.class : LanguageSelectionActivity.class));
        finish();
    }

    static boolean isSetUp() {
        // Both must hold: the setup flag stored in UserPreference and a current Firebase user. A
        // signed-out user who still has the flag goes to language selection.
        return UserPreference.getInstance().contains("lena_face_signed_in")
                && FirebaseAuth.getInstance().getCurrentUser() != null;
    }
}
