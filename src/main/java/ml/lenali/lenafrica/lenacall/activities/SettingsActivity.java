/*
 * Hosts a SettingsFragment and checks the video and audio bitrate values whenever a shared
 * preference changes. A value of zero, or one above the cap (2000 for video, 128 for audio), is
 * replaced with the default from string resources, and the preference's shown value is refreshed.
 * The change listener is only registered between onResume and onPause.
 */
package ml.lenali.lenafrica.lenacall.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;

import ml.lenali.lenafrica.R;
import ml.lenali.lenafrica.call.audiovideo.view.SeekBarPreference;
import ml.lenali.lenafrica.core.utils.Toaster;
import ml.lenali.lenafrica.conversation.SettingsFragment;

public class SettingsActivity extends ServicesBaseActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private String bitrateKey;
    private String audioBitrateKey;
    private SettingsFragment settingsFragment;

    /**
     * The default is stored as a string resource and parsed to an int; apply writes
     * asynchronously, and the write fires onSharedPreferenceChanged again, where a default between
     * 1 and 128 passes the check and nothing more happens.
     */
    private void resetAudioBitrate(final SharedPreferences sharedPref) {
        SharedPreferences.Editor editPref = sharedPref.edit();
        int defaultBitrate = Integer.parseInt(this.getString(R.string.pref_startaudiobitratevalue_default));
        editPref.putInt(audioBitrateKey, defaultBitrate);
        editPref.apply();
        updatePreferenceSummary(sharedPref, audioBitrateKey);
    }

    /**
     * Edit-text preferences get their text replaced and return at once; seek-bar preferences show
     * the int as their summary, and any other preference shows the stored string.
     */
    private void updatePreferenceSummary(SharedPreferences sharedPreferences, String preferenceKey) {
        Preference pref = settingsFragment.findPreference(preferenceKey);
        if (pref instanceof EditTextPreference) {
            EditTextPreference editPre = (EditTextPreference) pref;
            editPre.setText(sharedPreferences.getString(preferenceKey, ""));
            return;
        }
        if (pref instanceof SeekBarPreference) {
            int value = sharedPreferences.getInt(preferenceKey, 0);
            pref.setSummary(String.valueOf(value));
        } else {
            pref.setSummary(sharedPreferences.getString(preferenceKey, ""));
        }
    }

    /**
     * Same pattern as resetAudioBitrate, but for the video bitrate key and its own default.
     */
    private void resetBitrate(final SharedPreferences sharedPref) {
        SharedPreferences.Editor editPref = sharedPref.edit();
        int defaultBitrate = Integer.parseInt(this.getString(R.string.pref_startbitratevalue_default));
        editPref.putInt(bitrateKey, defaultBitrate);
        editPref.apply();
        updatePreferenceSummary(sharedPref, bitrateKey);
    }

    private void setActionBarTitle() {
        actionBar.setTitle(R.string.actionbar_title_settings);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarTitle();
        settingsFragment = new SettingsFragment();
        // The fragment fills the activity's content root; later summary updates find preferences
        // through this same fragment instance.
        getFragmentManager().beginTransaction().replace(
                android.R.id.content, settingsFragment).commit();
        // this is the key of this preference in preferences.xml
        this.bitrateKey = this.getString(R.string.pref_startbitratevalue_key);
        this.audioBitrateKey = this.getString(R.string.pref_startaudiobitratevalue_key);
        this.getString(R.string.pref_frame_rate_key);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering here pairs with the register call in onResume, so edits are only checked
        // while the screen is in the foreground.
        SharedPreferences sharedPref = settingsFragment.getPreferenceScreen().getSharedPreferences();
        sharedPref.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences sharedPref = settingsFragment.getPreferenceScreen().getSharedPreferences();
        sharedPref.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPref, String key) {

        // Example: entering 2500 shows the "Maximum :2000" toast and resets to the default, 0
        // resets without a toast, and 1500 is kept; the default is read back only if the key has
        // no value.
        if (key.equals(bitrateKey)) {
            String defaultBitrateStr = this.getString(R.string.pref_startbitratevalue_default);
            int defaultBitrate = Integer.parseInt(defaultBitrateStr);
            int value = sharedPref.getInt(bitrateKey, defaultBitrate);
            if (value == 0) {
                resetBitrate(sharedPref);
            } else {
                if (value > 2000) {
                    Toaster.longToast("Maximum :2000");
                    resetBitrate(sharedPref);
                }
            }
        } else if (key.equals(audioBitrateKey)) {
            String defaultAudioBitrateStr = this.getString(R.string.pref_startaudiobitratevalue_default);
            int defaultAudioBitrate = Integer.parseInt(defaultAudioBitrateStr);
            int audioValue = sharedPref.getInt(audioBitrateKey, defaultAudioBitrate);
            if (audioValue == 0) {
                resetAudioBitrate(sharedPref);
            } else {
                // Example: 200 is above 128, so the toast is shown and the default is written; 64
                // is kept as entered.
                if (audioValue > 128) {
                    Toaster.longToast("Maximum :128");
                    resetAudioBitrate(sharedPref);
                }
            }
        }
    }
}
