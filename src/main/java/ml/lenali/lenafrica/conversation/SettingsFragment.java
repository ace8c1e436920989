/*
 * Fills a preference screen from the XML preferences resource when the fragment is created.
 */
package ml.lenali.lenafrica.conversation;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import ml.lenali.lenafrica.R;

/**
 * The call quality preferences (res/xml/preferences) that SettingsActivity shows.
 */
public class SettingsFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
