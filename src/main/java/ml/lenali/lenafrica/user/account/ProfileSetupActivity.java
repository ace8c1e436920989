/*
 * Runs the profile setup screen, where the user sets a photo and records three voice answers:
 * name, profession and city. onCreate adds the form, binds its views and builds per-user file
 * paths from the session username. It also attaches one LenaInputFragment per answer. onResume
 * then shows the thumbnail and prepares each player from a local file or a session URL. A picked
 * image goes through onActivityResult to a ThumbnailTask, which reports back through onImagesReady
 * or onError. The fragment callbacks tell the three inputs apart by their hint text, keep only one
 * playing at a time, and chain name, profession and city playback while awaitingPlayback is set.
 */
package ml.lenali.lenafrica.user.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;

import ml.lenali.lenafrica.ImageLoader;
import ml.lenali.lenafrica.LenaInputFragment;
import ml.lenali.lenafrica.AppUtils;
import ml.lenali.lenafrica.ProgressActivity;
import ml.lenali.lenafrica.R;
import ml.lenali.lenafrica.ThumbnailTask;
import ml.lenali.lenaplayer.LenaPlayerFab;
import ml.lenali.lenaplayer.PlayerInstance;

public class ProfileSetupActivity extends ProgressActivity implements ThumbnailTask.ImageProcessCallback, LenaInputFragment.LenaInputFragmentListener {
    protected CircleImageView thumbnailView;

    /**
     * Request code handed to the image picker and matched again in onActivityResult.
     */
    protected int pickImageRequest = 1;

    protected Uri photoUri;
    protected Uri thumbnailUri;

    protected String photoPath;
    protected String thumbnailPath;

    protected Bitmap photoBitmap;
    protected Bitmap thumbnailBitmap;

    protected FloatingActionButton mainFab;
    protected FloatingActionButton photoFab;

    protected String cachePath;

    /**
     * Ready flags mark that a local file was produced or confirmed during this screen's life. The
     * load and play methods prefer the local file when its flag is set and the file still exists.
     */
    protected boolean thumbnailReady;
    protected boolean nameAudioReady;
    protected boolean professionAudioReady;
    protected boolean cityAudioReady;

    protected String nameAudioPath;
    protected String professionAudioPath;
    protected String cityAudioPath;

    protected String cacheAudioPath;

    protected String userName;
    protected String userEmail;
    protected String sessionId;

    protected Uri nameUri;
    protected Uri professionUri;
    protected Uri cityUri;

    protected String syncPath;

    protected LenaInputFragment nameFragment;
    protected LenaInputFragment professionFragment;
    protected LenaInputFragment cityFragment;

    /**
     * Each has*File check only tests that a file exists at the path derived in onCreate.
     */
    public boolean hasCityAudioFile() {
        return AppUtils.fileExists(cityAudioPath);
    }

    public boolean hasNameAudioFile() {
        return AppUtils.fileExists(nameAudioPath);
    }

    public boolean hasPhotoFile() {
        return AppUtils.fileExists(photoPath);
    }

    public boolean hasProfessionAudioFile() {
        return AppUtils.fileExists(professionAudioPath);
    }

    public boolean hasThumbnailFile() {
        return AppUtils.fileExists(thumbnailPath);
    }

    protected void pickPhoto() {
        // Keeps the Uri returned by the picker helper, so onActivityResult can fall back to it
        // when the result intent carries no data.
        photoUri = AppUtils.pickImage(this, pickImageRequest, false);
    }

    /**
     * Chooses the city audio source in priority order. A ready local file comes first. Next is the
     * session URL, when the server copy is newer than the local file's timestamp or no local file
     * exists. Then comes any existing local file, which is marked ready. Otherwise there is no
     * source and the method returns false, as it also does when the fragment is absent.
     */
    public boolean playCityAudio() {
        boolean canPlayProfileAudio = cityFragment == null ? false : true;
        if (canPlayProfileAudio) {
            String url, profileAudioUrl = (String) session.getObject("lena_city_audio_url");
            if (cityAudioReady && hasCityAudioFile()) {
                url = cityAudioPath;
            } else if (profileAudioUrl != null && hasCityAudioFile() && session.getValue("lena_city_audio_updated_at", -1L) > session.getValue("lena_city_audio_file_updated_at", -1L) || (profileAudioUrl != null && !hasCityAudioFile())) {
                url = profileAudioUrl;
            } else if (hasCityAudioFile()) {
                cityAudioReady = true;
                url = cityAudioPath;
            } else {
                return false;
            }
            cityFragment.showPlayerFor(url);
        }
        return canPlayProfileAudio;
    }

    /**
     * Same source order as playCityAudio, using the name session keys and nameAudioPath.
     */
    public boolean playNameAudio() {
        boolean canPlayProfileAudio = nameFragment == null ? false : true;
        if (canPlayProfileAudio) {
            String url, profileAudioUrl = (String) session.getObject("lena_name_audio_url");
            if (nameAudioReady && hasNameAudioFile()) {
                url = nameAudioPath;
            } else if (profileAudioUrl != null && hasNameAudioFile() && session.getValue("lena_name_audio_updated_at", -1L) > session.getValue("lena_name_audio_file_updated_at", -1L) || (profileAudioUrl != null && !hasNameAudioFile())) {
                url = profileAudioUrl;
            } else if (hasNameAudioFile()) {
                nameAudioReady = true;
                url = nameAudioPath;
            } else {
                return false;
            }
            nameFragment.showPlayerFor(url);
        }
        return canPlayProfileAudio;
    }

    /**
     * Returns true whenever the thumbnail view exists, even when a remote load below is skipped.
     * It returns false only when the view is missing, or when no source is found and the
     * placeholder is shown.
     */
    public boolean loadThumbnail() {
        boolean hasProfileImage = thumbnailView == null ? false : true;
        if (hasProfileImage) {
            String thumbnail = (String) session.getObject("lena_thumbnail_url");
            if (thumbnailReady && hasThumbnailFile()) {
                thumbnailView.setImageURI(Uri.fromFile(new File(thumbnailPath)));
            } else if (thumbnail != null && hasThumbnailFile() && session.getValue("lena_thumbnail_updated_at", -1L) > session.getValue("lena_thumbnail_file_updated_at", -1L)) {
                // The remote image loads only while the view's context is an Activity that is not
                // finishing, so no request starts for a closing screen.
                if (thumbnailView.getContext() instanceof Activity || thumbnailView.getContext() instanceof AppCompatActivity) {
                    boolean canLoadProfileImage = false;
                    Activity activity = (Activity) thumbnailView.getContext();
                    canLoadProfileImage = activity != null && !activity.isFinishing();
                    if (canLoadProfileImage) {
                        ImageLoader.loadImage((String) session.getObject("lena_thumbnail_url"), thumbnailView);
                    }
                }
            } else if (thumbnail != null && !hasThumbnailFile()) {
                if (thumbnailView.getContext() instanceof Activity || thumbnailView.getContext() instanceof AppCompatActivity) {
                    boolean canLoadProfileImage = false;
                    Activity activity = (Activity) thumbnailView.getContext();
                    canLoadProfileImage = activity != null && !activity.isFinishing();
                    if (canLoadProfileImage) {
                        ImageLoader.loadImage((String) session.getObject("lena_thumbnail_url"), thumbnailView);
                    }
                }
            } else if (hasThumbnailFile()) {
                thumbnailReady = true;
                thumbnailView.setImageURI(Uri.fromFile(new File(thumbnailPath)));
            } else {
                thumbnailView.setImageResource(R.drawable.unknown_small);
                return false;
            }
        }
        return hasProfileImage;
    }

    /**
     * Same source order as playCityAudio, but the local file's timestamp is read from
     * lena_profession_file_audio_updated_at.
     */
    public boolean playProfessionAudio() {
        boolean canPlayProfileAudio = professionFragment == null ? false : true;
        if (canPlayProfileAudio) {
            String url, profileAudioUrl = (String) session.getObject("lena_profession_audio_url");
            if (professionAudioReady && hasProfessionAudioFile()) {
                url = professionAudioPath;
            } else if (profileAudioUrl != null && hasProfessionAudioFile() && session.getValue("lena_profession_audio_updated_at", -1L) > session.getValue("lena_profession_file_audio_updated_at", -1L) || (profileAudioUrl != null && !hasProfessionAudioFile())) {
                url = profileAudioUrl;
            } else if (hasProfessionAudioFile()) {
                professionAudioReady = true;
                url = professionAudioPath;
            } else {
                return false;
            }
            professionFragment.showPlayerFor(url);
        }
        return canPlayProfileAudio;
    }

    /**
     * Once initialized, Back behaves as usual. Otherwise the first press shows a hint and sets
     * needsSetup for 2000 ms, and a second press within that window leaves for number
     * verification.
     */
    @Override
    public void onBackPressed() {
        if (initialized) {
            super.onBackPressed();
        } else if (this.needsSetup) {

            hideProgress();
            goToNumberVerification();

        } else {
            showShortMessage(getResources().getString(R.string.press_back_again_back));
            this.needsSetup = true;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Clearing the flag means a later single press only shows the hint again.
                    needsSetup = false;
                }
            }, 2000);
        }
    }

    /**
     * Adds the resource-audio extras only when a local language is stored, then finishes so Back
     * cannot return to this screen.
     */
    protected void goToNumberVerification() {
        Intent intent = new Intent(this, NumberVerificationActivity.class);
        if (session.contains("lena_local_language") && session.getObject("lena_local_language") != null) {
            intent.putExtra("audio_type", "resource");
            intent.putExtra("audio_resource_prefix", "setup_country_flag_");
        }
        startActivity(intent);
        finish();
    }

    @Override
    public void bindViews() {
        super.bindViews();

        // Hides the soft keyboard for whichever view has focus.
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        photoFab = findViewById(R.id.photo_fab);
        photoFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickPhoto();
            }
        });
        photoFab.setVisibility(View.VISIBLE);
        thumbnailView = findViewById(R.id.message_author_icon);
        thumbnailView.setVisibility(View.VISIBLE);
        // The circular thumbnail stands in for the photo view here. fab is pointed at done_fab,
        // which setInputsEnabled later enables and tints.
        findViewById(R.id.photo).setVisibility(View.GONE);
        mainFab = findViewById(R.id.main_fab);
        if (mainFab != null) {
            mainFab.setVisibility(View.GONE);
        }
        fab = findViewById(R.id.done_fab);
    }

    /**
     * Any null result counts as failure and clears thumbnailReady. On success, the file behind the
     * previous photoUri is deleted before the fields are replaced.
     */
    @Override
    public void onImagesReady(Bitmap photoBitmap, Bitmap thumbnailBitmap, Uri photoUri, Uri thumbnailUri) {
        if (photoBitmap == null || thumbnailBitmap == null || photoUri == null || thumbnailUri == null) {
            thumbnailReady = false;
            showErrorMessage(R.string.photo_file_failed);
        } else {
            showProgress(false);
            if (this.photoUri != null && AppUtils.fileExists(this.photoUri.getPath())) {
                File photoFile = new File(this.photoUri.getPath());
                if (photoFile.exists()) {
                    photoFile.delete();
                }
            }
            this.thumbnailUri = thumbnailUri;
            this.thumbnailBitmap = thumbnailBitmap;
            this.photoUri = photoUri;
            this.photoBitmap = photoBitmap;
            // The full photo bitmap, not the thumbnail bitmap, is what the circular view shows.
            thumbnailView.setImageBitmap(photoBitmap);
            thumbnailReady = true;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result for this request code is handled here; everything else goes to
        // the superclass.
        if (requestCode == this.pickImageRequest && resultCode == Activity.RESULT_OK) {
            // Prefers the Uri from the result intent and otherwise falls back to the one stored by
            // pickPhoto. With neither, it returns before any progress is shown.
            if (data != null && data.getData() != null) {
                photoUri = data.getData();
                // The task writes into photoPath and thumbnailPath from onCreate and reports back
                // to this activity as its ImageProcessCallback.
                ThumbnailTask task = new ThumbnailTask(this, photoUri, 512, photoPath, 96, thumbnailPath, this, true);
                // From Honeycomb on, execute() runs AsyncTasks one at a time, so the thread pool
                // executor lets this task run alongside others.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Uri[0]);
                } else {
                    task.execute(new Uri[0]);
                }
            } else if (this.photoUri != null) {
                ThumbnailTask task = new ThumbnailTask(this, photoUri, 512, photoPath, 96, thumbnailPath, this, true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Uri[0]);
                } else {
                    task.execute(new Uri[0]);
                }
            } else {
                return;
            }
            // Progress is shown only after a task has started; the success path of onImagesReady
            // hides it again.
            showProgress(true);

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The form is added before bindViews because bindViews dereferences photo_fab and
        // message_author_icon without null checks.
        this.secondaryContent = findViewById(R.id.main_form);

        LinearLayout contentWrapper = (LinearLayout) View.inflate(this, R.layout.content_login_profile, null);
        this.secondaryContent.addView(contentWrapper);

        bindViews();

        new RandomStringGenerator(32);
        this.userName = session.getUsername();
        // The email is built from the session username and written back to the session.
        this.userEmail = userName + "@mail.example";
        session.setEmail(userEmail);

        String countryZip = (String) session.getObject("lena_country_zip");
        this.sessionId = AppUtils.getUserAgent();
        String cachePath = AppUtils.getProfileSubscriberPath(this);

        // Paths are cachePath plus a string resource with %s replaced by the username. For
        // example, cachePath "/c/" with the pattern "%s.png" and the user "user1" gives
        // "/c/user1.png".
        this.thumbnailPath = cachePath + getString(R.string.profile_thumbnail_name).replace("%s", userName);
        this.photoPath = cachePath + getString(R.string.profile_photo_name).replace("%s", userName);

        this.thumbnailReady = false;
        this.nameAudioReady = false;
        this.professionAudioReady = false;
        this.cityAudioReady = false;

        if (hintView != null) {
            hintView.setText(R.string.setup_retrieve_profile_hint);
        }

        String photo = null;
        String audio = getString(R.string.profile_name_audio_name).replace("%s", userName);
        this.nameAudioPath = cachePath + audio;
        // photo becomes "resource" once a local language is stored. Since it is never reset, the
        // same value reaches all three fragments.
        if ((String) session.getObject("lena_local_language") != null) {
            photo = "resource";
        }
        // The hint passed last is also how the callbacks below identify each input, so the three
        // hints must differ and must match the comparisons there.
        this.nameFragment = LenaInputFragment.newInstance(photo, "setup_profile_name_", nameAudioPath, "wizard", cachePath, audio, getResources().getString(R.string.setup_name_hint));
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.name_input_fragment, nameFragment).commit();

        audio = getString(R.string.profile_profession_audio_name).replace("%s", userName);
        this.professionAudioPath = cachePath + audio;
        if ((String) session.getObject("lena_local_language") != null) {
            photo = "resource";
        }
        this.professionFragment = LenaInputFragment.newInstance(photo, "setup_profile_profession_", professionAudioPath, "wizard", cachePath, audio, getResources().getString(R.string.setup_profession_hint));
        fragmentManager = getSupportFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.profession_input_fragment, professionFragment).commit();

        audio = getString(R.string.profile_city_audio_name).replace("%s", userName);
        this.cityAudioPath = cachePath + audio;
        if ((String) session.getObject("lena_local_language") != null) {
            photo = "resource";
        }
        this.cityFragment = LenaInputFragment.newInstance(photo, "setup_profile_city_", cityAudioPath, "wizard", cachePath, audio, getResources().getString(R.string.setup_city_hint));
        fragmentManager = getSupportFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.city_input_fragment, cityFragment).commit();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the thumbnail and all three players on every resume; their boolean results are
        // discarded.
        loadThumbnail();
        playNameAudio();
        playProfessionAudio();
        playCityAudio();
    }

    @Override
    public void onError(Uri uri, int errorMessage) {
        showErrorMessage(errorMessage);

        Uri photoUri = this.photoUri;
        if (uri != null && AppUtils.fileExists(uri.getPath())) {
            File photoFile = new File(uri.getPath());
            photoFile.delete();
        }
        if (photoUri != null && AppUtils.fileExists(photoUri.getPath())) {
            File photoFile = new File(photoUri.getPath());
            if (photoFile.exists()) {
                photoFile.delete();
            }
        }
        this.photoUri = null;
        this.photoBitmap = null;
        this.thumbnailReady = false;
    }

    @Override
    public void onPlaybackPrepared(LenaInputFragment fragment, String playMessage, Object file) {
        if (playerFab != null) {
            playerFab.onReset();
        }
        if (playMessage != null) {
            if (playMessage.equalsIgnoreCase(getResources().getString(R.string.setup_name_hint))) {
                if (professionFragment != null)
                    professionFragment.stopPlayer();
                if (cityFragment != null)
                    cityFragment.stopPlayer();
            } else if (playMessage.equalsIgnoreCase(getResources().getString(R.string.setup_profession_hint))) {
                if (nameFragment != null)
                    nameFragment.stopPlayer();
                if (cityFragment != null)
                    cityFragment.stopPlayer();
            } else if (playMessage.equalsIgnoreCase(getResources().getString(R.string.setup_city_hint))) {
                if (nameFragment != null)
                    nameFragment.stopPlayer();
                if (professionFragment != null)
                    professionFragment.stopPlayer();
            }
        }
    }

    @Override
    public void onRecordingStopped(LenaInputFragment fragment, String playMessage, Object file) {
        // Clearing awaitingPlayback ends any chained playback in progress.
        this.awaitingPlayback = false;
        if (playerFab != null) {
            playerFab.onReset();
        }
    }

    @Override
    public void onRecordingSaved(LenaInputFragment fragment, String playMessage, Uri file) {
        if (playMessage != null) {
            if (playMessage.equalsIgnoreCase(getResources().getString(R.string.setup_name_hint))) {
                this.nameAudioReady = true;
                nameUri = file;
            } else if (playMessage.equalsIgnoreCase(getResources().getString(R.string.setup_profession_hint))) {
                this.professionAudioReady = true;
                professionUri = file;
            } else if (playMessage.equalsIgnoreCase(getResources().getString(R.string.setup_city_hint))) {
                this.cityAudioReady = true;
                cityUri = file;
            }
        }
    }

    @Override
    public void onRecordingDeleted(LenaInputFragment fragment, String playMessage, String file) {
        if (playerFab != null) {
            playerFab.onReset();
        }
    }

    @Override
    public void onPlaybackStarted(LenaInputFragment fragment, String playMessage, String file) {
        if (awaitingPlayback && playMessage != null && nameFragment != null && professionFragment != null && cityFragment != null) {
            if (playMessage.equalsIgnoreCase(getResources().getString(R.string.setup_name_hint))) {
                professionFragment.performPlayClick();
            } else if (playMessage.equalsIgnoreCase(getResources().getString(R.string.setup_profession_hint))) {
                cityFragment.performPlayClick();
            } else if (playMessage.equalsIgnoreCase(getResources().getString(R.string.setup_city_hint))) {
                awaitingPlayback = false;
            }
        }
    }

    /**
     * Enables or disables the two inputs other than the one named by playMessage, plus all four
     * FABs, and tints three of them. Nothing happens unless every fragment and FAB is present.
     * When it does run, the player is released.
     */
    public void setInputsEnabled(String playMessage, boolean enabled) {
        if (playMessage != null && nameFragment != null && professionFragment != null && cityFragment != null && fab != null && photoFab != null && playerFab != null && playFab != null) {
            if (playMessage.equalsIgnoreCase(getResources().getString(R.string.setup_name_hint))) {
                professionFragment.setInputEnabled(enabled);
                cityFragment.setInputEnabled(enabled);
            } else if (playMessage.equalsIgnoreCase(getResources().getString(R.string.setup_profession_hint))) {
                nameFragment.setInputEnabled(enabled);
                cityFragment.setInputEnabled(enabled);
            } else if (playMessage.equalsIgnoreCase(getResources().getString(R.string.setup_city_hint))) {
                nameFragment.setInputEnabled(enabled);
                professionFragment.setInputEnabled(enabled);
            }
            fab.setEnabled(enabled);
            photoFab.setEnabled(enabled);
            playerFab.setEnabled(enabled);
            playFab.setEnabled(enabled);

            int colorResId = enabled ? R.color.colorPrimary : R.color.colorG;
            fab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, colorResId)));
            photoFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, colorResId)));
            playFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, colorResId)));
            if (player != null) {
                player.release();
            }
        }
    }

    @Override
    public void onStartCompleted(PlayerInstance playerInstance, Object file) {
        if (awaitingPlayback && playerInstance instanceof LenaPlayerFab) {
            nameFragment.performPlayClick();
        }
    }

    @Override
    public void onSetupCompleted(PlayerInstance playerInstance, Object file, int playOperation) {
        // After the base setup handling, all three fragment players are stopped.
        super.onSetupCompleted(playerInstance, file, playOperation);
        if (nameFragment != null) {
            nameFragment.stopPlayer();
        }
        if (professionFragment != null) {
            professionFragment.stopPlayer();
        }
        if (cityFragment != null) {
            cityFragment.stopPlayer();
        }
    }
}
