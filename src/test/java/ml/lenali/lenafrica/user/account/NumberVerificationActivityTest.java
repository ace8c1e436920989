/*
 * Tests the phone-number screen as language selection opens it, on a device that grants
 * READ_PHONE_STATE and whose SIM reports +22370123456. Country detection fills the country name,
 * dialing code and national number in the background, so the helper waits for the code field
 * before returning. One test switches the country through CountryActivity, then checks the number
 * saved as username and the SMS screen started. The other checks the errors for an empty number
 * and a too-short one.
 */
package ml.lenali.lenafrica.user.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import ml.lenali.lenafrica.LenaliTestBase;
import ml.lenali.lenafrica.R;
import ml.lenali.lenafrica.preferences.UserPreference;

public class NumberVerificationActivityTest extends LenaliTestBase {

    /** The number screen as language selection opens it, on a phone whose SIM gives its number. */
    private NumberVerificationActivity openNumberScreen() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // This SIM number is the only input to detection, and it is split into dialing code 223
        // and the remaining eight digits, 70123456.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setLine1Number("+22370123456");
        UserPreference.getInstance().putValue("lena_local_language", "bambara");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NumberVerificationActivity.class)
                .putExtra("audio_type", "resource")
                .putExtra("audio_resource_prefix", "setup_country_flag_");
        final NumberVerificationActivity screen = Robolectric.buildActivity(NumberVerificationActivity.class, intent).setup().get();
        // country detection runs in the background
        idleUntil(() -> ((TextView) screen.findViewById(R.id.country_code)).length() > 0);
        return screen;
    }

    @Test
    public void picksCountryStoresE164NumberAndOpensSmsScreen() throws Exception {
        NumberVerificationActivity screen = openNumberScreen();
        TextView country = screen.findViewById(R.id.country);
        TextView countryCode = screen.findViewById(R.id.country_code);
        assertEquals("Mali", country.getText().toString());
        assertEquals("223", countryCode.getText().toString());
        assertEquals("70123456", ((TextView) screen.findViewById(R.id.phone_number)).getText().toString());

        // Tapping the country name starts the picker, and its intent is reused to build
        // CountryActivity so the result can be routed back.
        country.performClick();
        Intent pickerIntent = nextStartedActivity(screen);
        Activity picker = Robolectric.buildActivity(CountryActivity.class, pickerIntent).setup().get();
        ((SearchView) picker.findViewById(R.id.action_search)).setQuery("seneg", false);
        RecyclerView list = picker.findViewById(R.id.list);
        // RecyclerView creates child views only during layout, so it is measured and laid out by
        // hand at 480x800 before getChildAt reads a row.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.getChildAt(0).performClick();
        // The picker's own result code and intent are handed to the number screen as if the system
        // had returned them.
        shadowOf(screen).receiveResult(pickerIntent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();
        assertEquals("Senegal", country.getText().toString());
        assertEquals("221", countryCode.getText().toString());

        ((TextView) screen.findViewById(R.id.phone_number)).setText("77 123 45 67");
        screen.findViewById(R.id.main_fab).performClick();

        // No idle() comes first, so the username must already be stored when the click returns.
        assertEquals("221771234567", UserPreference.getInstance().getUsername());
        Intent next = nextStartedActivity(screen);
        assertEquals(NumberPhoneVerificationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("setup_enter_sms_code_", next.getStringExtra("audio_resource_prefix"));
    }

    @Test
    public void emptyOrInvalidNumberShowsError() throws Exception {
        NumberVerificationActivity screen = openNumberScreen();
        TextView phone = screen.findViewById(R.id.phone_number);

        phone.setText("");
        screen.findViewById(R.id.main_fab).performClick();
        assertEquals(screen.getString(R.string.error_field_required), phone.getError().toString());

        // With Mali detected, 1234 is too short to be a number, and it gets a different message
        // from the empty case.
        phone.setText("1234");
        screen.findViewById(R.id.main_fab).performClick();
        assertEquals(screen.getString(R.string.wizard_username_incorrect), phone.getError().toString());

        // Neither failure stores a username or leaves the screen.
        assertNull(UserPreference.getInstance().getUsername());
        assertNull(nextStartedActivity(screen));
    }
}
