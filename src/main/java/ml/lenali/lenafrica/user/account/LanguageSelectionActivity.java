/*
 * Lets the user pick a language from a spinner, in one of two modes. Setup mode applies when no
 * "settings" extra is given. Settings mode applies when one is given. Each row plays a clip found
 * as a raw resource named after the language. Picking a row stores the lowercase name in the
 * session under "lena_local_language". In settings mode it also refreshes the main screen's
 * message list and updates its title. selectSpinnerForLanguage maps the stored name back to a
 * spinner position. The button continues to number verification in setup mode and just closes the
 * screen in settings mode.
 */
package ml.lenali.lenafrica.user.account;

import android.Manifest;
import android.app.Instrumentation;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.math.BigInteger;
import java.util.List;

import ml.lenali.lenafrica.LenaliActivity;
import ml.lenali.lenafrica.ProgressActivity;
import ml.lenali.lenafrica.R;
import ml.lenali.lenafrica.services.LenaConcurrentIntentService;
import ml.lenali.lenaplayer.LenaPlayerFab;
import ml.lenali.lenaplayer.PlayerInstance;
import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class LanguageSelectionActivity extends ProgressActivity {

    private static class ResultReceiver extends BroadcastReceiver {

        private TextView resultView;

        @Override
        public void onReceive(Context context, Intent intent) {
            // Copies the broadcast's "result" string into resultView when one is attached, and
            // flags the received intent as handled.
            String result = intent.getStringExtra("result");

            intent.putExtra("intent_handled", true);

            if(resultView != null)
            {
                resultView.setText(result);
            }
        }
    }

    public LanguageSelectionActivity()
    {
        new ResultReceiver();
    }

    /**
     * Checked and requested together by hasPermissions.
     */
    protected static final String[] PERMISSIONS = {
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    /**
     * In setup mode, the index in this array is the spinner position. The settings array puts
     * "Tout" first, which shifts every language by one. For example, Wolof is position 4 here and
     * position 5 in settings mode.
     */
    static final String[] SETUP_LANGUAGES = new String[] {
            "Bambara", "Soninke", "Sonrai", "Peulh", "Wolof", "Moore", "Francais"
    };

    static final String[] SETTINGS_LANGUAGES = new String[] {
            "Tout", "Bambara", "Soninke", "Sonrai", "Peulh", "Wolof", "Moore", "Francais"
    };

    /**
     * Parallel to SETUP_LANGUAGES by index. It supplies row subtitles in setup mode only.
     */
    static final String[] LANGUAGE_SPEAKERS = new String[] {
            "Awa", "Bakary Sidi", "Oumou", "Kadi", "Rama", "Sali", "Nadine"
    };

    protected AppCompatTextView termsText;

    /**
     * The "settings" extra. When non-null it selects settings mode, and it also becomes the audio
     * resource prefix.
     */
    protected String settings;

    AppCompatSpinner languageSpinner;

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms)
    {
        super.onPermissionsGranted(requestCode, perms);

        showShortMessage("onPermissionsDenied: " + perms);
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms)
    {
        super.onPermissionsDenied(requestCode, perms);

        showPersistentMessage("onPermissionsGranted: " + perms);
    }

    /**
     * Checks if the application has all the required permissions and, if not,
     * requests them with an explanatory rationale.
     */
    @AfterPermissionGranted(105)
    public boolean hasPermissions() {

        if (!EasyPermissions.hasPermissions(this, PERMISSIONS)) {
            // Uses the same request code as the annotation, so the library can call this method
            // again once every permission is granted.
            EasyPermissions.requestPermissions(this, getString(R.string
                    .permissions_audio_rationale), 105, PERMISSIONS);

            // false means a permission request is now pending.
            return false;
        }
        else {
            return true; // Already have permission
        }
    }

    @Override
    protected void clickNavButton()
    {
        // selectSpinnerForLanguage clears awaitingPlayback, so the button is shown after this
        // call.
        selectSpinnerForLanguage();

        if(!awaitingPlayback)
        {
            fab.show();
        }
    }

    @Override
    public void startLoadTask()
    {
        // Settings mode skips the delay and restores the stored selection straight away. Setup
        // mode shows progress and runs a DelayTask first.
        if(settings != null)
        {
            selectSpinnerForLanguage();

            if(fab != null) {
                fab.show();
            }
        } else {
            showProgress(true);

            loadTask = new DelayTask(this);
            loadTask.execute((Void)null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if (requestCode == 0) {
            if (resultCode == LenaConcurrentIntentService.resultCode) {
                BigInteger result = (BigInteger) intent.getSerializableExtra("result");
            }
        }

        // Every request code is still passed to the superclass.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        if(settings != null)
        {
            // In settings mode back simply closes the screen. Setup mode keeps the base back
            // behaviour.
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        secondaryContent = findViewById(R.id.main_form);
        LinearLayout contentHolder = (LinearLayout) View.inflate(this, R.layout.content_language_selection, null);
        secondaryContent.addView(contentHolder);

        // Views are bound only after the language content has been added to main_form.
        bindViews();

        Intent intent = getIntent();
        settings = intent.getStringExtra("settings");
        audioResourcePrefix = settings;

        if(settings != null)
        {
            // Settings mode has no intro playback to wait for.
            awaitingPlayback = false;
        }

        if (fab != null) {
            if (settings != null) {
                fab.setImageResource(R.drawable.ic_done_white_24dp);
                fab.show();
            }

            fab.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Disabled immediately to block repeat taps while the screen closes.
                    fab.setEnabled(false);

                    final Intent intent = new Intent(LanguageSelectionActivity.this, NumberVerificationActivity.class);

                    if (session.contains("lena_local_language"))
                    {
                        String language = (String) session.getObject("lena_local_language");
                        if (language != null)
                        {
                            intent.putExtra("audio_type", "resource");
                            intent.putExtra("audio_resource_prefix", "setup_country_flag_");
                        }
                    }

                    // The verification intent is built in both modes but started only in setup
                    // mode.
                    if(settings != null)
                    {
                        finish();
                    } else {
                        startActivity(intent);
                        finish();
                    }
                }
            });

            // The button ends up hidden here in both modes. startLoadTask, clickNavButton or
            // onStartCompleted show it again.
            fab.hide();
        }

        if (hintView != null) {
            hintView.setText(R.string.setup_language_selection_hint);
        }

        languageSpinner = findViewById(R.id.language_spinner);

        termsText = findViewById(R.id.terms);
        // LinkMovementMethod makes the links in the HTML terms text tappable.
        termsText.setMovementMethod(LinkMovementMethod.getInstance());
        termsText.setText(Html.fromHtml(getResources().getString(R.string.usage_terms)));

        ArrayAdapter<String> adapter;

        // The chosen array must match the one used by selectSpinnerForLanguage and the adapter.
        // Positions are interpreted against it.
        if(settings != null)
        {
            adapter = new LanguageAdapter(this ,R.layout.language_item, SETTINGS_LANGUAGES);
        } else {
            adapter = new LanguageAdapter(this ,R.layout.language_item, SETUP_LANGUAGES);
        }

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        languageSpinner.setAdapter(adapter);

        languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // Stays "tout" unless a row with a playable clip is picked.
                String language = "tout";

                if(view != null) {
                    FloatingActionButton languageButton =
                            view.findViewById(R.id.play_fab);

                    if (position >= 0) {
                        // The tag holds the raw resource id set in getLanguageView. getIdentifier
                        // yields 0 when no clip exists, so only rows with audio store their
                        // language and play it.
                        if (languageButton != null && ((Integer) languageButton.getTag()).intValue() > 0) {
                            languageButton.show();

                            if(settings != null)
                            {
                                language = SETTINGS_LANGUAGES[position].toLowerCase();
                            } else {
                                language = SETUP_LANGUAGES[position].toLowerCase();
                            }

                            session.putValue("lena_local_language", language);
                            // The simulated click starts the row's clip through its player button.
                            languageButton.performClick();
                        } else {
                            session.putValue("lena_local_language", "tout");
                        }
                    } else {
                        session.putValue("lena_local_language", "tout");
                    }

                    // Only in settings mode, and only while the main activity instance exists.
                    if (settings != null && LenaliActivity.isInstantiated()) {
                        LenaliActivity.getInstance().refreshMessagesList();

                        if(language.equalsIgnoreCase("francais"))
                        {
                            // The cedilla affects only the displayed title. The session keeps
                            // "francais".
                            language = "fran\u00e7ais";
                        }

                        ActionBar actionBar = LenaliActivity.getInstance().getSupportActionBar();
                        if (actionBar != null) {
                            actionBar.setTitle("Lenali - " + language);
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView)
            {
            }

        });
    }

    @Override
    public void onStart(PlayerInstance player, Object playable)
    {
        super.onStart(player, playable);

        if(fab != null)
        {
            // Hidden while a clip plays. onStartCompleted shows it again.
            fab.hide();
        }
    }

    @Override
    public void onStartCompleted(PlayerInstance player, Object playable)
    {
        super.onStartCompleted(player, playable);

        if(fab != null)
        {
            fab.show();
        }
    }

    /**
     * Maps the stored language to its spinner position, following the active array's order. A
     * missing key, a null value or an unknown name all select position 0. That is "Tout" in
     * settings mode and Bambara in setup mode. For example, "wolof" selects 5 in settings mode and
     * 4 in setup mode.
     */
    protected void selectSpinnerForLanguage()
    {
        if (awaitingPlayback) {
            awaitingPlayback = false;
        }

        if (session.contains("lena_local_language")) {
            String language = (String) session.getObject("lena_local_language");
            if (language != null) {

                if (settings != null) {
                    if (language.equalsIgnoreCase("tout")) {
                        languageSpinner.setSelection(0, true);
                    } else if (language.equalsIgnoreCase("bambara")) {
                        languageSpinner.setSelection(1, true);
                    } else if (language.equalsIgnoreCase("soninke")) {
                        languageSpinner.setSelection(2, true);
                    } else if (language.equalsIgnoreCase("sonrai")) {
                        languageSpinner.setSelection(3, true);
                    } else if (language.equalsIgnoreCase("peulh")) {
                        languageSpinner.setSelection(4, true);
                    } else if (language.equalsIgnoreCase("wolof")) {
                        languageSpinner.setSelection(5, true);
                    } else if (language.equalsIgnoreCase("moore")) {
                        languageSpinner.setSelection(6, true);
                    } else if (language.equalsIgnoreCase("francais")) {
                        languageSpinner.setSelection(7, true);
                    } else {
                        languageSpinner.setSelection(0, true);
                    }
                } else {
                    if (language.equalsIgnoreCase("bambara")) {
                        languageSpinner.setSelection(0, true);
                    } else if (language.equalsIgnoreCase("soninke")) {
                        languageSpinner.setSelection(1, true);
                    } else if (language.equalsIgnoreCase("sonrai")) {
                        languageSpinner.setSelection(2, true);
                    } else if (language.equalsIgnoreCase("peulh")) {
                        languageSpinner.setSelection(3, true);
                    } else if (language.equalsIgnoreCase("wolof")) {
                        languageSpinner.setSelection(4, true);
                    } else if (language.equalsIgnoreCase("moore")) {
                        languageSpinner.setSelection(5, true);
                    } else if (language.equalsIgnoreCase("francais")) {
                        languageSpinner.setSelection(6, true);
                    } else {
                        languageSpinner.setSelection(0, true);
                    }
                }
            } else {
                languageSpinner.setSelection(0, true);
            }
        } else {
            languageSpinner.setSelection(0, true);
        }
    }

    /**
     * Builds both the closed spinner view and the dropdown rows from the same method. It inflates
     * a fresh row on every call and ignores convertView.
     */
    public class LanguageAdapter extends ArrayAdapter<String> {

        private Context context;

        public LanguageAdapter(@NonNull Context context, int layout, String[] languages)
        {

            super(context, layout, languages);

            this.context = context;
        }

        /**
         * Fills the title from the active array, and the subtitle with the speaker in setup mode
         * only. It then binds the row's play button to the language's clip.
         */
        public View getLanguageView(final int position, View convertView, @NonNull final ViewGroup parent)
        {
            final View v = getLayoutInflater().inflate(R.layout.language_item, parent, false);

            FloatingActionButton languageButton =
                    v.findViewById(R.id.play_fab);

            ProgressBar infiniteProgressBar = v.findViewById(R.id.play_infinite_progress);
            ProgressBar progressBar = v.findViewById(R.id.play_progress);
            LenaPlayerFab fabLayout = v.findViewById(R.id.player_fab_layout);

            TextView titleText = v.findViewById(R.id.title);
            if(settings == null)
            {
                if(titleText != null)
                {
                    titleText.setText(SETUP_LANGUAGES[position]);
                }
            } else if(titleText != null)
            {
                titleText.setText(SETTINGS_LANGUAGES[position]);
            }

            TextView subtitleText = v.findViewById(R.id.subtitle);
            if(settings == null) {
                if (subtitleText != null) {
                    subtitleText.setText(LANGUAGE_SPEAKERS[position]);
                }
            } else if(subtitleText != null) {
                subtitleText.setVisibility(View.GONE);
            }

            if(position >= 0) {
                String resourceName = "";
                if(settings == null) {
                    // French uses the "_fr" suffix. Every other language uses its lowercase name,
                    // so "Peulh" gives setup_language_choice_peulh.
                    if (SETUP_LANGUAGES[position].equalsIgnoreCase("francais")) {
                        resourceName = "setup_language_choice_fr";
                    } else {
                        resourceName = "setup_language_choice_" + SETUP_LANGUAGES[position].toLowerCase();
                    }
                } else {
                    if (SETTINGS_LANGUAGES[position].equalsIgnoreCase("francais")) {
                        resourceName = "setup_language_choice_fr";
                    } else {
                        resourceName = "setup_language_choice_" + SETTINGS_LANGUAGES[position].toLowerCase();
                    }
                }

                // Returns 0 when no raw resource has that name. onItemSelected checks for that 0
                // through the tag.
                int resource = context.getResources().getIdentifier(resourceName, "raw", context.getPackageName());

                if (languageButton != null && fabLayout != null) {
                    languageButton.setTag(resource);

                    fabLayout.bindViews(languageButton, infiniteProgressBar, progressBar);

                    // Hooks the button and both progress bars up to the row's clip, passing this
                    // activity.
                    fabLayout.setup(resource, false, null, null, LanguageSelectionActivity.this);
                }
            }

            // The settings-only "Tout" row has no clip to play, so its button is greyed and
            // disabled and its progress bars are removed.
            if(position == 0 && settings != null)
            {
                if(languageButton != null)
                {
                    languageButton.setBackgroundTintList(ColorStateList.valueOf(Color.GRAY));
                    languageButton.setEnabled(false);
                }
                if(infiniteProgressBar != null) {
                    infiniteProgressBar.setVisibility(View.GONE);
                }
                if(progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
            }

            Toolbar toolbar = v.findViewById(R.id.toolbar);
            // Tapping a row's toolbar opens the spinner and selects that row's position.
            toolbar.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    languageSpinner.performClick();
                    languageSpinner.setSelection(position);

                    // Close the opened dropdown again by simulating a back key press
                    if(languageSpinner.isInTouchMode()) {
                        // Instrumentation's synchronous key injection cannot run on the main
                        // thread, so a new thread sends the key. This happens only in touch mode.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Instrumentation inst= new Instrumentation();
                                inst.sendKeyDownUpSync(KeyEvent.KEYCODE_BACK);
                            }
                        }).start();
                    }
                }
            });

            return v;
        }

        @Override
        public View getDropDownView(final int position, View convertView, @NonNull final ViewGroup parent)
        {
            return getLanguageView(position, convertView, parent);
        }

        @NonNull
        @Override
        public View getView(final int position, View convertView, @NonNull final ViewGroup parent)
        {
            return getLanguageView(position, convertView, parent);
        }
    }
}
