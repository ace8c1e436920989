package ml.lenali.lenafrica.user.account;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.Locale;

import ml.lenali.lenafrica.AppUtils;
import ml.lenali.lenafrica.ProgressActivity;
import ml.lenali.lenafrica.R;
import ml.lenali.lenaplayer.AudioPlayer;

/**
 * A login screen that offers login via phone number.
 */
public class NumberVerificationActivity extends ProgressActivity implements AudioPlayer.PlayerUiListener {

    // UI references.
    private AutoCompleteTextView phoneField;
    private EditText countryCodeField;
    private AutoCompleteTextView countryField;
    private String[] countryCodes;
    private CountryRegistry.Country selectedCountry;
    private String phoneNumber; // A numeric phone number
    private String devicePhoneNumber; // The phone number in international format
    private CountryDetectionTask detectionTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        secondaryContent = findViewById(R.id.main_form);

        LinearLayout content = (LinearLayout) View.inflate(this, R.layout.content_number_verification, null);
        secondaryContent.addView(content);

        bindViews();

        // Request focus on phone field
        phoneField = findViewById(R.id.phone_number);

        if (phoneField != null) {
            phoneField.requestFocus();

            phoneField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                    if ((keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                            || id == EditorInfo.IME_ACTION_DONE) {
                        submitPhoneNumber();
                    }
                    return false;
                }
            });
        }

        // Country code text
        countryCodeField = findViewById(R.id.country_code);

        // Country text
        countryField = findViewById(R.id.country);

        if (countryField != null) {
            countryField.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openCountryPicker();
                }
            });
        }

        countryCodes = getResources().getStringArray(R.array.country_codes_array);

        CountryRegistry.loadCountries(this, countryCodes);

        if (fab != null) {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    submitPhoneNumber();
                }
            });
        }

        if (this.hintView != null) {
            // Replace hint text
            this.hintView.setText(R.string.setup_number_detection_hint);
        }
    }

    /**
     * Validates the entered phone number and proceeds to verification.
     */
    private void submitPhoneNumber() {

        // A submit is ignored while country detection is still running, or before any country is
        // set, so a number is never checked against a country that is missing or about to be
        // replaced.
        if (detectionTask != null || selectedCountry == null) {
            return;
        }

        // Reset errors.
        phoneField.setError(null);
        countryCodeField.setError(null);

        // Store values at the time of the login attempt.
        String phoneValue = phoneField.getText().toString().toLowerCase(Locale.getDefault());
        String countryCodeValue = countryCodeField.getText().toString();

        // Check for a valid phone number.
        if (TextUtils.isEmpty(phoneValue)) {

            phoneField.setError(getString(R.string.error_field_required));
            phoneField.requestFocus();
            return;

        } else {
            // selectedCountry is set by the detection task or the picker. A submit before either
            // has run returns above, so the country is non-null here.
            devicePhoneNumber = AppUtils.toE164Number(phoneValue, selectedCountry.code.toUpperCase());

            if (devicePhoneNumber == null) {
                phoneField.setError(getString(R.string.wizard_username_incorrect));
                phoneField.requestFocus();
            }
            else {
                // The number is stored as typed, so updateCountryViews can refill the field when
                // no device number is known.
                session.putValue("lena_phone_number", phoneValue);

                // Get a numeric phone number
                phoneNumber = devicePhoneNumber.replace("+", "");

                session.setUsername(phoneNumber);

                // With no connection the inputs are saved, but the button stays enabled so the
                // user can try again.
                if (!AppUtils.isNetworkConnected(this)) {
                    showMessage(R.string.internet_connection_not_available);

                } else {
                    // Disable button to prevent user from clicking twice
                    fab.setEnabled(false);

                    // Proceed to phone number verification
                    proceedToVerification();
                }

            }
        }
    }

    /**
     * Open the country picker
     */
    private void openCountryPicker() {

        if (selectedCountry == null) {
            return;
        }

        Intent intent = new Intent(NumberVerificationActivity.this, CountryActivity.class);
        intent.putExtra("name", selectedCountry.name);
        intent.putExtra("zip", selectedCountry.code);
        intent.putExtra("code", selectedCountry.countryId);

        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // check if the request code is same as what is passed  here it is 1
        if(requestCode == 1 && resultCode == Activity.RESULT_OK) {
            String name = data.getStringExtra("name");
            String zip = data.getStringExtra("zip");
            // selectedCountry is the fallback for a missing code extra. The picker is only opened
            // once a country is selected, so it is non-null here.
            int code = data.getIntExtra("code", selectedCountry.countryId);
            // Flag drawables are looked up by the country code as a resource name. getIdentifier
            // returns 0 when no drawable has that name.
            int countryFlagId = getResources().getIdentifier("drawable/" + zip, "drawable", getPackageName());
            selectedCountry = new CountryRegistry.Country(code, zip, name, countryFlagId);
            saveCountrySelection();
            updateCountryViews();
            // Clearing awaitingPlayback stops startLoadTask from playing the hint and detecting
            // again after returning from the picker.
            awaitingPlayback = false;
        }
    }

    /**
     * Update country selection views
     */
    private void updateCountryViews() {
        // Show the selected country's flag, name and code
        countryField.setFocusable(false);
        countryField.setBackgroundResource(selectedCountry.flagResId);
        countryField.setText(selectedCountry.name);
        countryCodeField.setText(String.valueOf(selectedCountry.countryId));
        if (devicePhoneNumber != null) {
            String countryCodeValue = String.valueOf(selectedCountry.countryId);
            // devicePhoneNumber is "+" then the country calling code then the national number, so
            // skipping the calling code's digit count plus one for the "+" leaves the national
            // part. For example "+22370123456" with calling code 223 gives "70123456". This holds
            // only while the selected country's calling code matches the number's prefix.
            String value = devicePhoneNumber.substring(countryCodeValue.length() + 1);
            phoneField.setText(value);
        }
        else if (session != null && session.getObject("lena_phone_number") != null) {
            phoneField.setText((String) session.getObject("lena_phone_number"));
        }
        else phoneField.setText("");
    }

    /**
     * Save country new selection
     */
    private void saveCountrySelection() {
        if (session != null && selectedCountry != null) {
            // Persist the selected country details
            session.putValue("lena_country_zip", selectedCountry.code);
            session.putValue("lena_country_code", selectedCountry.countryId);
            session.putValue("lena_country_name", selectedCountry.name);
        }
    }

    public class CountryDetectionTask extends AsyncTask<Void, Void, Boolean> {

        CountryDetectionTask(Context context) {
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            // Attempt to get preserved values
            int prevCountryCode = session.contains("lena_country_code") && session.getObject("lena_country_code") != null
                    ? session.getValue("lena_country_code", -1) : -1;

            // Attempt to get preserved country name
            String prevCountryName = session.contains("lena_country_code")
                    ? (String) session.getObject("lena_country_name") : null;

            String prevCountryZip = (String) session.getObject("lena_country_zip");
            String prevPhoneNumber = (String) session.getObject("lena_phone_number");
            phoneNumber = session.getUsername();

            // Restoring from the session skips reading the device number and matching the country
            // list.
            if (phoneNumber != null && prevPhoneNumber != null && prevCountryName != null
                    && prevCountryZip != null && prevCountryCode > 0) {
                // This reads and writes activity fields and resources on the background thread.
                // The views are only touched later, in onPostExecute, on the UI thread.
                devicePhoneNumber = "+" + phoneNumber;
                // Select and show country flag
                int countryFlagId = getResources()
                        .getIdentifier("drawable/" + prevCountryZip, "drawable", getPackageName());
                selectedCountry = new CountryRegistry.Country(prevCountryCode, prevCountryZip, prevCountryName, countryFlagId);
            }
            else {
                devicePhoneNumber = readDevicePhoneNumber();

                // If number is obtained from the device
                String country;
                if (devicePhoneNumber != null) {
                    PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                    try {
                        // The trailing comma makes the match below need the whole region code
                        // followed by a comma inside a country_codes_array entry, rather than a
                        // looser substring match.
                        country = phoneUtil.parse(devicePhoneNumber, "").getCountryCode() + ",";
                    } catch (NumberParseException e) {
                        devicePhoneNumber = null;

                        // If number is not detected try, to use the preferred language
                        country = AppUtils.getCountryCodeOrDefault(NumberVerificationActivity.this)
                                .toUpperCase();
                    }
                }
                else {
                    // If number is not detected try, to use the preferred language
                    country = AppUtils.getCountryCodeOrDefault(NumberVerificationActivity.this).toUpperCase();
                }

                // Index 135 in country_codes_array is used as the country when no entry contains
                // the detected code.
                int position = 135; // Default position when no country matches

                for (int i = 0; i < countryCodes.length; i++) {
                    if (countryCodes[i].contains(country)) {
                        position = i;
                        break;
                    }
                }

                // The loop indexes countryCodes, but the country is read from
                // CountryRegistry.countries. The two are expected to share an order, which holds
                // because the registry was loaded from this same array in onCreate.
                selectedCountry = CountryRegistry.countries.get(position);

                // Save selected country details
                saveCountrySelection();
            }

            try {
                // The pause keeps the progress state on screen for at least 1.25 seconds, even
                // when the values come straight from the session. An interrupt still counts as
                // success.
                Thread.sleep(1250);
            } catch (InterruptedException e) {
                return true;
            }

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {

            // Clearing the task reference re-enables submitPhoneNumber.
            detectionTask = null;

            hideProgress();

            // Prompt user to enter phone number
            hintView.setText(R.string.setup_country_number_hint);

            if (success) {
                // Update country views
                updateCountryViews();

                // Views are updated before clickNavButton so the next step sees the detected
                // country and number.
                clickNavButton();
            }
        }

        @Override
        protected void onCancelled() {
            detectionTask = null;
            hideProgress();
        }
    }

    private String readDevicePhoneNumber() {

        if (checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED) {

            TelephonyManager phoneMgr = (TelephonyManager) this
                    .getSystemService(Context.TELEPHONY_SERVICE);

            // getLine1Number may return null or an empty string. Only null avoids the parse above.
            return phoneMgr.getLine1Number();

        } else {
            // Permission is requested without waiting for the result, so this run falls back to
            // the locale-based country. A grant only helps a later detection.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 0);
            return null;
        }

    }

    @Override
    public void startLoadTask() {
        // Detection starts only while playback is still awaited, so it runs once per entry to this
        // screen.
        if (awaitingPlayback) {
            // Play the country number hint
            startPlayback(10000, R.string.setup_country_number_hint);

            // Start the country detection task here
            detectionTask = new CountryDetectionTask(this);
            detectionTask.execute((Void) null);
        }
    }

    @Override
    public void onBackPressed() {
        // Back always returns to language selection and closes this screen, rather than popping
        // the back stack.
        startActivity(new Intent(this, LanguageSelectionActivity.class));
        finish();
    }

    public void proceedToVerification() {
        // Proceed to next step.
        Intent intent = new Intent(this, NumberPhoneVerificationActivity.class);
        // The SMS code prompt audio is passed on only when a local language has been chosen.
        if (session.contains("lena_local_language")
                && session.getObject("lena_local_language") != null) {
            // Start next activity
            intent.putExtra("audio_type", "resource");
            intent.putExtra("audio_resource_prefix", "setup_enter_sms_code_");
        }
        Bundle extras = new Bundle();

        extras.putString("username", phoneNumber);

        intent.putExtras(extras);

        startActivity(intent);
        // Finishing means this screen is not kept on the back stack behind verification.
        finish();
    }

}
