/*
 * Activity that shows a photo with a language spinner and an audio input fragment, then returns
 * the chosen audio and description to its caller. onCreate inflates the post form, binds the
 * views, attaches a MessageInputFragment and builds the spinner, whose rows each carry a
 * LenaPlayerFab for a spoken language sample; onResume reselects the stored language. A new photo
 * goes through AppUtils.pickImage, onActivityResult and an async ThumbnailTask that reports to
 * onImagesReady or onError. Finishing through the done fab or a sent audio message stores the
 * selected language in the session, refreshes LenaliActivity when it exists and sets RESULT_OK.
 */
package ml.lenali.lenafrica.base;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;

import ml.lenali.lenafrica.AppUtils;
import ml.lenali.lenafrica.LenaliActivity;
import ml.lenali.lenafrica.MessageInputFragment;
import ml.lenali.lenafrica.ProgressActivity;
import ml.lenali.lenafrica.R;
import ml.lenali.lenafrica.ThumbnailTask;
import ml.lenali.lenaplayer.LenaPlayerFab;
import ml.lenali.lenaplayer.PlayerInstance;

public class BasePostActivity extends ProgressActivity
        implements ThumbnailTask.ImageProcessCallback,
        MessageInputFragment.InputListener {

    /**
     * The order here is the spinner order: selectLanguage hard-codes indices 0 to 6 against it, so
     * adding or moving an entry means updating both.
     */
    static final String[] LANGUAGES = { "Bambara", "Soninke", "Sonrai", "Peulh", "Wolof", "Moore",
            "Francais" };

    /**
     * Request code passed to the image picker and matched in onActivityResult to recognise its
     * result.
     */
    protected int mRequestCode = 1;

    /**
     * Before processing this is the picked file; after onImagesReady it points to the resized
     * upload image instead.
     */
    protected Uri imageUri;

    protected AppCompatImageView photoView;

    protected Bitmap imageBitmap;

    protected FloatingActionButton photoFab;

    protected FloatingActionButton mainFab;

    protected String fileNamePrefix, fileNameSuffix;

    protected MessageInputFragment inputFragment;

    protected AutoCompleteTextView descriptionView;

    protected AppCompatSpinner languageSpinner;

    /**
     * Thumbnail output of ThumbnailTask, paired with croppedBitmap; imageUri and imageBitmap hold
     * the larger output.
     */
    protected Uri croppedUri;

    protected Bitmap croppedBitmap;

    protected String audioFileName;

    protected Uri recordedAudioUri;

    /**
     * Lower-case spinner language, or "tout" when no language with an audio sample is chosen;
     * finishWithResult stores it in the session.
     */
    protected String selectedLanguage;

    /**
     * Recording and preview cannot overlap, so a pending resume is dropped and the player is reset
     * before the done fab is greyed out.
     */
    @Override
    public void onRecordingStarted(MessageInputFragment source, String audioFileName) {

        // Cancel current playing
        awaitingPlayback = false;

        if (playerFab != null) {
            playerFab.onReset();
        }

        // Disable done until audio recording has ended
        if (fab != null) {
            fab.setEnabled(false);
            fab.setBackgroundTintList(ColorStateList.valueOf(
                    ContextCompat.getColor(this, R.color.colorG)));
        }
    }

    /**
     * Restores the done fab to its enabled green state set in bindViews.
     */
    @Override
    public void onRecordingCancelled(MessageInputFragment source, String audioFileName) {

        if (playerFab != null) {
            playerFab.onReset();
        }

        // Re-enable done when audio recording has ended
        if (fab != null) {
            fab.setEnabled(true);
            fab.setBackgroundTintList(ColorStateList.valueOf(
                    ContextCompat.getColor(this, R.color.green)));
        }
    }

    /**
     * Only clears the pending-playback flag; the done fab state is left as it is.
     */
    @Override
    public void onRecordingFinished(MessageInputFragment source, Object payLoad) {

        awaitingPlayback = false;
    }

    @Override
    public void onPlayerReady(MessageInputFragment source, Object payLoad) {

        if (playerFab != null) {
            playerFab.onReset();
        }
    }

    /**
     * After the parent handles player setup, the input fragment's playback is stopped so two
     * sources do not play together.
     */
    @Override
    public void onSetupCompleted(PlayerInstance playerInstance, Object payLoad, int desiredPlayerState) {

        super.onSetupCompleted(playerInstance, payLoad, desiredPlayerState);

        // Cancel any playback
        if (this.inputFragment != null) {
            this.inputFragment.stopPlayback();
        }
    }

    /**
     * The instanceof check limits the mic resume to the spinner's sample players, which are
     * LenaPlayerFab instances.
     */
    @Override
    public void onStartCompleted(PlayerInstance playerInstance, Object payLoad) {
        // Resume the audio input once the player has started, if awaiting playback
        if (awaitingPlayback && (playerInstance instanceof LenaPlayerFab)) {
            this.inputFragment.performMicClick();
        }
    }

    /**
     * The audio URI becomes the "AudioUri" extra of the result intent, so this callback ends the
     * activity.
     */
    @Override
    public void onAudioMessageSent(MessageInputFragment source, String selectedLanguage,
                                   Uri audioUri) {

        // Done choosing an audio sample or recorded message
        this.recordedAudioUri = audioUri;

        // Finish the activity with the output parameters ...
        finishWithResult(audioUri);
    }

    /**
     * Runs from onCreate after the post form has been inflated into secondaryContent, since the
     * views looked up here live in that form.
     */
    @Override
    public void bindViews() {

        super.bindViews();

        View v;

        if ((v = this.getCurrentFocus()) != null) {
            ((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
        }

        photoFab = findViewById(R.id.photo_fab);
        photoFab.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                pickImage();
            }
        });

        photoFab.hide();

        // Show the photo given by its URI
        photoView = findViewById(R.id.photo);
        photoView.setVisibility(View.VISIBLE);
        photoView.setImageURI(Uri.parse(getIntent().getStringExtra("photoURI")));

        mainFab = findViewById(R.id.main_fab);
        if (mainFab != null) mainFab.hide();
        // The done fab finishes without audio, so the result carries at most a description.
        fab = findViewById(R.id.done_fab);
        fab.setBackgroundTintList(ColorStateList.valueOf(
                ContextCompat.getColor(this, R.color.green)));
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithResult((Uri) null);
            }
        });

    }

    /**
     * The language is saved before "francais" is rewritten to "français" for the title, so the
     * session keeps the plain form that selectLanguage matches. Example: selectedLanguage "tout"
     * is saved as is, shown as "Lenali - tout", and maps back to index 0 on the next resume. The
     * result is always RESULT_OK; "AudioUri" is added only for a non-null URI and "Description"
     * only for non-empty text.
     */
    protected void finishWithResult(Uri audioUri) {

        if (selectedLanguage != null) {

            // Save the language locally
            session.putValue("lena_local_language", selectedLanguage);
            if (LenaliActivity.isInstantiated()) {
                LenaliActivity.getInstance().refreshMessagesList();

                // Update actionbar title
                if (selectedLanguage.equalsIgnoreCase("francais")) selectedLanguage = "français";
                ActionBar actionBar = LenaliActivity.getInstance().getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setTitle("Lenali" + " - " + selectedLanguage);
                }
            }
        }

        // Build the result intent
        Intent resultIntent = new Intent();
        if (audioUri != null)
            resultIntent.putExtra("AudioUri", audioUri.toString());
        if (descriptionView != null && !descriptionView.getText().toString().isEmpty())
            resultIntent.putExtra("Description", descriptionView.getText().toString());

        // Set the result and finish the activity
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    @Override
    protected void onResume() {

        super.onResume();

        // The base hook returns false; subclasses can override it, and its result is not used
        // here.
        isAudioRequired();

        // Reselects the stored language each time the activity comes back to the front, which also
        // fires the spinner listener.
        selectLanguage();
    }

    public boolean isAudioRequired() {
        return false;
    }

    /**
     * Order matters: the post layout must be in secondaryContent before bindViews and the
     * findViewById calls below can see its views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Load the post form layout
        secondaryContent = findViewById(R.id.main_form);
        LinearLayout postLayout = (LinearLayout) View.inflate(this, R.layout.content_base_post, null);
        secondaryContent.addView(postLayout);

        // Initialize layout views
        bindViews();

        String username = (String) session.getObject("lena_username");

        // Use the resource input mode when a language is stored
        String locale = (String) session.getObject("lena_local_language");
        String inputMode;
        if (locale == null) {
            inputMode = null;
        } else {
            inputMode = "resource";
        }

        inputFragment = MessageInputFragment.newInstance(inputMode, "setup_profile_name_",
                audioFileName, "wizard");
        getSupportFragmentManager().beginTransaction().replace(R.id.audio_input_fragment,
                inputFragment).commit();

        // Load other views
        descriptionView = findViewById(R.id.input_description_text);
        languageSpinner = findViewById(R.id.language_spinner);
        // A missing key and a stored null both start the selection as "tout".
        if (!session.contains("lena_local_language") ||
                (String) session.getObject("lena_local_language") == null) {
            selectedLanguage = "tout";
        } else {
            selectedLanguage = (String) session.getObject("lena_local_language");
        }

        ArrayAdapter<String> adapter = new LanguageAdapter(this, R.layout.language_item,
                LANGUAGES);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        languageSpinner.setAdapter(adapter);
        languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            // The tag of a row's play fab holds the raw audio resource id set by LanguageAdapter;
            // 0 means no sample exists, which keeps the selection at "tout". Example: choosing
            // "Wolof" with a sample shows the fab, sets "wolof" and taps the fab to play the
            // sample.
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                if (view != null) {

                    final FloatingActionButton playFab = view.findViewById(R.id.play_fab);

                    if (position >= 0) {

                        if (playFab == null || (int) playFab.getTag() <= 0) {

                            selectedLanguage = "tout";
                        } else {
                            playFab.show();
                            selectedLanguage = LANGUAGES[position].toLowerCase();
                            playFab.performClick();
                        }
                    } else {

                        // A negative position clears the choice back to "tout" and hides the
                        // sample button.
                        selectedLanguage = "tout";
                        if (playFab != null)
                            playFab.hide();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

        });

    }

    /**
     * Select the stored language in the spinner, the first one by default
     */
    protected void selectLanguage() {

        // A stored "bambara", any unlisted value such as "tout", and no stored value all fall
        // through to index 0.
        if (session.contains("lena_local_language") &&
                (String) session.getObject("lena_local_language") != null) {

            String language = (String) session.getObject("lena_local_language");
            if (!language.equalsIgnoreCase("bambara")) {
                if (language.equalsIgnoreCase("soninke")) {
                    languageSpinner.setSelection(1, true);
                    return;
                }
                if (language.equalsIgnoreCase("sonrai")) {
                    languageSpinner.setSelection(2, true);
                    return;
                }
                if (language.equalsIgnoreCase("peulh")) {
                    languageSpinner.setSelection(3, true);
                    return;
                }
                if (language.equalsIgnoreCase("wolof")) {
                    languageSpinner.setSelection(4, true);
                    return;
                }
                if (language.equalsIgnoreCase("moore")) {
                    languageSpinner.setSelection(5, true);
                    return;
                }
                if (language.equalsIgnoreCase("francais")) {
                    languageSpinner.setSelection(6, true);
                    return;
                }
            }
        }

        languageSpinner.setSelection(0, true);
    }

    /**
     * Pick an image
     */
    protected void pickImage() {
        // The picker may return a target URI up front; onActivityResult keeps it unless the result
        // intent brings its own.
        imageUri = AppUtils.pickImage(this, mRequestCode, false);
    }

    /**
     * Results for other request codes, or a cancelled pick, go to the parent activity.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Image has been picked & is being processed
        if (requestCode == mRequestCode && resultCode == RESULT_OK) {
            // Result from picker is OK,

            // Retrieve image URI if not already saved from a previous request
            if (data != null && data.getData() != null) {
                imageUri = data.getData();
            }

            if (imageUri != null) {
                // Resize the picked image and create its thumbnail
                AsyncTask<Uri, Void, Bitmap> thumbnailTask = new ThumbnailTask(this, imageUri,
                        512, fileNamePrefix, 96, fileNameSuffix, this, true);

                // The thread pool executor lets this task run alongside other AsyncTasks rather
                // than queue behind them.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    thumbnailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                else
                    thumbnailTask.execute();

                showProgress(true);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * All four outputs must be present; any null is treated as a failed image.
     */
    @Override
    public void onImagesReady(Bitmap uploadedImageBmp, Bitmap thumbnailImageBmp, Uri uploadedImageUri,
                              Uri thumbnailImageUri) {

        // If any output is missing an error is shown; showErrorMessage also hides the progress
        // indicator.
        if (uploadedImageBmp == null || thumbnailImageBmp == null
                || uploadedImageUri == null || thumbnailImageUri == null) {

            showErrorMessage(R.string.photo_file_failed);
            return;
        }

        showProgress(false);

        // Delete the original picked image and update vars
        if (imageUri != null && AppUtils.fileExists(imageUri.getPath())) {
            File img = new File(imageUri.getPath());
            if (img.exists()) {
                img.delete();
            }
        }

        // Show cropped photo & load thumbnail
        croppedUri = thumbnailImageUri;
        croppedBitmap = thumbnailImageBmp;

        imageUri = uploadedImageUri;
        imageBitmap = uploadedImageBmp;

        if (photoView != null) {
            photoView.setImageBitmap(uploadedImageBmp);
        }
    }

    /**
     * Deletes both the file named by the failed task and the picked file, then clears the current
     * image so a later result starts clean.
     */
    @Override
    public void onError(Uri imageUri, int msgId) {

        // Show error & delete the both URI and Bitmaps, if required
        showErrorMessage(msgId);

        if (imageUri != null && AppUtils.fileExists(imageUri.getPath())) {
            new File(imageUri.getPath()).delete();
        }

        if (this.imageUri != null && AppUtils.fileExists(this.imageUri.getPath())) {

            File img = new File(this.imageUri.getPath());
            if (img.exists()) {
                img.delete();
            }
        }

        this.imageUri = null;
        this.imageBitmap = null;
    }

    /**
     * Finishing without setResult returns the default cancelled result to the caller.
     */
    @Override
    public void onBackPressed() {

        finish();
    }

    @Override
    public void setLayout() { setContentView(R.layout.activity_base_post); }

    @Override
    public void startLoadTask() { }

    /**
     * Serves both the closed spinner and its dropdown with the same row, each row carrying its own
     * sample player.
     */
    public class LanguageAdapter extends ArrayAdapter {

        private Context context;

        public LanguageAdapter(Context context, int viewId, String[] items) {
            super(context, viewId, items);
            this.context = context;
        }

        /**
         * A new row is inflated on every call and convertView is not reused, so each row binds a
         * fresh player. The sample name is "setup_language_choice_" plus the language, with "fr"
         * for Francais; for example "Wolof" looks up raw resource "setup_language_choice_wolof".
         * getIdentifier returns 0 when no such resource exists.
         */
        public View getLanguageItemView(final int position, View convertView, ViewGroup parent) {
            //The child views in each row.
            TextView textView;
            TextView subTextView;
            Toolbar toolBar;
            final FloatingActionButton playFab;
            ProgressBar playInfiniteProgressFab, playProgressFab;
            LenaPlayerFab lenaPlayerFab;

            convertView = getLayoutInflater().inflate(R.layout.language_item, parent, false);

            // Initialize the views in the layout.
            playFab = convertView.findViewById(R.id.play_fab);
            playInfiniteProgressFab = convertView.findViewById(R.id.play_infinite_progress);
            playProgressFab = convertView.findViewById(R.id.play_progress);
            lenaPlayerFab = convertView.findViewById(R.id.player_fab_layout);
            textView = convertView.findViewById(R.id.title);
            if (textView != null) textView.setText(LANGUAGES[position]);
            subTextView = convertView.findViewById(R.id.subtitle);
            if (subTextView != null) subTextView.setVisibility(View.GONE);

            // Initialize the playerFab by id and set the audio file associated with it.
            String languageFileName;
            if (position >= 0) {

                // Specific exception (french)
                if (LANGUAGES[position].equalsIgnoreCase("francais")) {
                    languageFileName = "setup_language_choice_fr";
                } else
                    languageFileName = "setup_language_choice_" + LANGUAGES[position].toLowerCase();

                int languageRawResourceAudioId = this.context.getResources().getIdentifier(
                        languageFileName, "raw", this.context.getPackageName());
                if (playFab != null && lenaPlayerFab != null) {

                    // The tag carries the resource id to the spinner listener, which reads a
                    // non-positive value as no sample.
                    playFab.setTag(languageRawResourceAudioId);

                    // Fill up recorder's player fab with player
                    lenaPlayerFab.bindViews(playFab, playInfiniteProgressFab, playProgressFab);
                    lenaPlayerFab.setup(languageRawResourceAudioId, false, null, null,
                            BasePostActivity.this);
                }
            }

            // Disable the player of the first language
            if (position == 0) {
                if (playFab != null) {
                    playFab.setBackgroundTintList(ColorStateList.valueOf(Color.GRAY));
                    playFab.setEnabled(false);
                }

                if (playInfiniteProgressFab != null) {
                    playInfiniteProgressFab.setVisibility(View.GONE);
                }

                if (playProgressFab != null) {
                    playProgressFab.setVisibility(View.GONE);
                }
            }

            toolBar = convertView.findViewById(R.id.toolbar);
            // Tapping a row opens the spinner, selects that row, then sends a back key to close
            // the dropdown again.
            toolBar.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    languageSpinner.performClick();
                    languageSpinner.setSelection(position);

                    if (languageSpinner.isInTouchMode()) {

                        // Simulates a onBackPress(), to close the spinner dropdown
                        new Thread(new Runnable() {
                            // Instrumentation's synchronous key injection may not run on the main
                            // thread, hence the separate thread.
                            @Override
                            public void run() {
                                new Instrumentation().sendKeyDownUpSync(KeyEvent.KEYCODE_BACK);
                            }
                        }).start();
                    }
                }
            });

            return convertView;
        }

        @Override
        public View getDropDownView(int position, View convertView,
                                    @NonNull ViewGroup parent) {
            return getLanguageItemView(position, convertView, parent);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            return getLanguageItemView(position, convertView, parent);
        }
    }
}
