/*
 * Activity base that supplies snackbar messages, an optional audio player button, and call-service
 * login and logout tied to visibility. onCreate reads audio extras from the launching intent.
 * bindViews must run after the layout is set; it looks up the player and footer views, then
 * updatePlayerVisibility decides whether the player button is shown. Player callbacks keep
 * playerFab pointing at the reporting LenaPlayerFab and clear awaitingPlayback once playback
 * starts or stops. onStart registers a local receiver and may request a call login, while onStop
 * unregisters it and schedules a delayed logout check when the app is in the background.
 */
package ml.lenali.lenafrica;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.lang.reflect.Field;
import java.util.List;

import ml.lenali.lenafrica.core.gcm.GooglePlayServicesHelper;
import ml.lenali.lenafrica.core.utils.ActivityLifecycle;
import ml.lenali.lenafrica.preferences.UserPreference;
import ml.lenali.lenafrica.services.CallService;
import ml.lenali.lenaplayer.LenaPlayerFab;
import ml.lenali.lenaplayer.PlayerInstance;
import ml.lenali.lenaplayer.PlayerListener;
import pub.devrel.easypermissions.EasyPermissions;

public class BaseCompatActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks,
        PlayerListener, Recorder.RecorderListener, BaseActivityListener {


    /**
     * Extra key set to true on intents that ForeGroundReceiver has received with a broadcast_type.
     */
    private static final String EXTRA_BROADCAST_PRESENT_HANDLED = "broadcast_present_handled";

    protected boolean initialized = false;
    protected UserPreference session;
    /**
     * Set true after a fresh onCreate and cleared by onStartCompleted or onStop when a
     * LenaPlayerFab reports.
     */
    protected boolean awaitingPlayback;
    protected boolean needsSetup;
    protected GooglePlayServicesHelper playServicesHelper;
    public Snackbar snackbar;
    protected ActionBar actionBar;
    protected ForeGroundReceiver foregroundReceiver;

    @Override
    public void showMessage(int textResource) {
        showMessageRes(textResource, false);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

    }

    @Override
    public void refreshLists() {

    }

    /**
     * Resolves the string resource and shows it through showSnackbar; isIndefinite keeps it up
     * until it is dismissed.
     */
    public void showMessageRes(int textResource, boolean isIndefinite) {

        String text = getResources().getString(textResource);
        showSnackbar(text, isIndefinite);


    }

    protected void onErrorMessage(String message) {

    }

    /**
     * Anchored to footerAd, so bindViews must have run first; unlike showSnackbar it does not make
     * the footer visible and adds no styling or action.
     */
    public void showPersistentMessage(String message) {

        snackbar = Snackbar.make(footerAd, message, Snackbar.LENGTH_INDEFINITE);
        snackbar.show();
    }

    public void showShortMessage(String message) {
        showSnackbar(message, false);
    }

    protected void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();

    }

    protected void markBroadcastHandled(Intent intent, String type) {
        intent.putExtra(EXTRA_BROADCAST_PRESENT_HANDLED, true);
    }

    /**
     * Makes footerAd visible before anchoring the snackbar to it, and keeps the latest snackbar in
     * the public field so the OK action can dismiss it. Styling works by finding the snackbar's
     * own action and text views: yellow action, red background, and up to five message lines.
     */
    public void showSnackbar(String message, boolean isIndefinite) {
        footerAd.setVisibility(View.VISIBLE);
        snackbar = Snackbar.make(footerAd, message, isIndefinite ? Snackbar.LENGTH_INDEFINITE : Snackbar.LENGTH_LONG);

        snackbar.setAction("OK", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snackbar.dismiss();
            }
        });

        snackbar.setDuration(isIndefinite ? Snackbar.LENGTH_INDEFINITE : Snackbar.LENGTH_LONG);
        ViewGroup view = (ViewGroup) snackbar.getView();
        TextView actionText = view.findViewById(R.id.snackbar_action);
        actionText.setTextColor(Color.YELLOW);
        view.setBackgroundColor(ContextCompat.getColor(this, R.color.red));
        TextView messageText = view.findViewById(R.id.snackbar_text);
        messageText.setMaxLines(5);
        snackbar.show();
    }

    public void hideActionBar() {
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    protected String audioType;
    protected String audioResourcePrefix;
    protected String audioFullFilepath;
    protected int resourceId;
    protected LenaPlayerFab playerFab;
    protected ProgressBar infiniteProgress;
    protected ProgressBar progressBar;
    protected FloatingActionButton playFab;
    public LinearLayout footerAd;
    protected AppCompatTextView timerText;
    protected AppCompatTextView durationText;


    /**
     * Chooses how to prepare audio from audioType, ignoring case: "resource" goes to playResource,
     * "file" goes to playUrl with audioFullFilepath, and any other value or null prepares nothing.
     * The button is shown only when preparation succeeds; every other path ends at the GONE call
     * below. When playerFab is null, it returns without touching any view.
     */
    public void updatePlayerVisibility() {


        boolean playerFabReady = false;
        if (audioType != null) {
            if (audioType.equalsIgnoreCase("resource")) {
                playerFabReady = playResource();
                if (playerFabReady)
                    if (playerFab == null) return;
                    else {
                        playerFab.setVisibility(View.VISIBLE);
                        return;
                    }
                if (playerFab == null) return;

            } else if (audioType.equalsIgnoreCase("file")) {
                playerFabReady = playUrl(audioFullFilepath);
                if (playerFabReady)
                    if (playerFab == null)
                        return;
                    else {
                        playerFab.setVisibility(View.VISIBLE);
                        return;
                    }

                if (playerFab == null)
                    return;

            } else {
                if (playerFab == null)
                    return;
            }
        } else {
            if (playerFab == null)
                return;
        }

        playerFab.setVisibility(View.GONE);
    }

    /**
     * Requires the play button, the player layout and a resource prefix. The prefix is turned into
     * a raw resource id; a value above zero means a match was found, and the player is then wired
     * to the progress and timer views. A failed lookup hides the player.
     */
    public boolean playResource() {

        if (playFab == null || playerFab == null) {
            return false;

        } else if (audioResourcePrefix == null) {
            return false;
        }

        resourceId = AppUtils.getRawResourceId(this, audioResourcePrefix);
        if (resourceId > 0) {
            playerFab.bindViews(playFab, infiniteProgress, progressBar);
            playerFab.setup(resourceId, false, timerText, durationText, this);
            return true;
        } else {
            playerFab.setVisibility(View.GONE);
        }
        return false;
    }

    public boolean playUrl(String urlPath) {
        if (playFab == null || playerFab == null) {
            return false;

        } else {
            if (urlPath == null) {
                return false;
            } else if (AppUtils.fileExists(urlPath) || urlPath.startsWith("https://")) {
                playerFab.bindViews(playFab, infiniteProgress, progressBar);
                playerFab.setup(urlPath, false, timerText, durationText, this);
                return true;
            } else {
                playerFab.setVisibility(View.GONE);
            }
        }
        return false;
    }

    /**
     * Must run after the layout is set, since the lookups return null otherwise; it ends by
     * updating player visibility so the audio extras read in onCreate take effect.
     */
    public void bindViews() {

        footerAd = findViewById(R.id.footer_ad);
        playerFab = findViewById(R.id.main_player_fab_layout);
        playFab = findViewById(R.id.play_fab);
        infiniteProgress = findViewById(R.id.play_infinite_progress);
        progressBar = findViewById(R.id.play_progress);
        timerText = findViewById(R.id.main_timer_text);
        durationText = findViewById(R.id.main_duration_text);
        updatePlayerVisibility();

    }

    @Override
    public void release() {
        if (playerFab != null) {
            playerFab.onReset();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionBar = getSupportActionBar();

        // Clears the private sHasPermanentMenuKey flag by reflection so the action bar shows an
        // overflow menu even on devices with a hardware menu key; any failure, such as the field
        // being absent, is ignored.
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ex) {
            // Ignore
        }

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        session = UserPreference.getInstance();
        LenaliApplication.getInstance().getRequestExecutor();
        playServicesHelper = new GooglePlayServicesHelper();

        // Intent extras are read only on first creation; after a recreate these fields keep their
        // defaults (null, false) because nothing here restores them from savedInstanceState.
        if (savedInstanceState == null) {
            audioType = getIntent().getStringExtra("audio_type");
            audioResourcePrefix = getIntent().getStringExtra("audio_resource_prefix");
            audioFullFilepath = getIntent().getStringExtra("audio_full_filepath");
            awaitingPlayback = true;
            needsSetup = false;
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (playerFab != null) {
            playerFab.onReset();
        }
    }

    @Override
    public void onRecordCancelled(Recorder recorder, String purpose, String tag) {

    }

    @Override
    public void onRecordDone(Recorder recorder, String purpose, Uri fileUri) {


    }

    @Override
    public void onRecordMode(Recorder recorder, String purpose, String mode) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * When a different LenaPlayerFab finishes setup, the one held before is reset first, then
     * playerFab switches to the reporting instance; other player types are ignored.
     */
    @Override
    public void onSetupCompleted(PlayerInstance playerInstance, Object tag, int duration) {
        if (playerFab != null && playerInstance instanceof LenaPlayerFab) {
            if (playerFab != ((LenaPlayerFab) playerInstance)) {
                playerFab.onReset();
            }
        }
        if (playerInstance instanceof LenaPlayerFab) {
            playerFab = (LenaPlayerFab) playerInstance;
        }
    }

    @Override
    public void onSetupDone(Recorder recorder, String purpose, Object mode) {

    }

    /**
     * Shows the generic playback error unless the tag is a string starting with "http" and the
     * device has no network, in which case the no-connection message is shown instead.
     */
    @Override
    public void onSetupFailed(PlayerInstance playerInstance, Object tag, String message) {
        int messageId = R.string.error_play_audio;
        if (tag instanceof String) {
            if (((String)tag).startsWith("http") && !AppUtils.isNetworkConnected(this)) {
                messageId = R.string.internet_connection_not_available;
            }
        }
        showMessage(messageId);
    }

    @Override
    public void onSetupStarted(PlayerInstance playerInstance, Object tag) {
    }


    @Override
    protected void onStart() {
        super.onStart();

        // A new receiver is created on each start and unregistered in onStop, so registration
        // stays paired with that lifecycle. Login is requested only when the session holds the
        // lena_call_signed_in key and hasQbUser reports true.
        foregroundReceiver = new ForeGroundReceiver();
        IntentFilter intentFilter = new IntentFilter("ml.lenali.lenafrica.FOREGROUND_BROADCAST");
        LocalBroadcastManager.getInstance(this).registerReceiver(foregroundReceiver, intentFilter);
        if (session != null && session.contains("lena_call_signed_in")
                && session.hasQbUser()) {
            CallService.requestLogin(getApplicationContext());
        }

    }

    @Override
    public void onStart(PlayerInstance playerInstance, Object tag) {

    }

    @Override
    public void onStartCompleted(PlayerInstance playerInstance, Object tag) {
        // Only LenaPlayerFab instances end the wait for playback; onStop below does the same when
        // playback stops.
        if (playerInstance instanceof LenaPlayerFab) {
            awaitingPlayback = false;
        }
    }

    @Override
    public void onStartDone(Recorder recorder, String purpose, Object mode) {

    }

    @Override
    public void onStartFailed(PlayerInstance playerInstance, Object tag, String message) {

    }

    @Override
    protected void onStop() {

        // Unregisters before super.onStop and clears the field, so a later onStop does not
        // unregister the same receiver twice.
        if (foregroundReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(foregroundReceiver);
        }
        foregroundReceiver = null;

        super.onStop();
        ActivityLifecycle lifecycle = ActivityLifecycle.getInstance();
        // If the app is in the background, logout is delayed and the condition is checked again
        // when the task runs. Returning to the foreground, or an active call session, within that
        // time prevents the logout. The Handler uses this thread's looper, so run executes on this
        // thread.
        if (lifecycle.isBackground()) {
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Do something after 150s = 150000ms
                    ActivityLifecycle lifecycle = ActivityLifecycle.getInstance();
                    if (lifecycle.isBackground() && !CallService.sessionActive) {
                        CallService.requestLogout(getApplicationContext());
                    }
                }
            }, 150000);

        }
    }

    @Override
    public void onStop(PlayerInstance playerInstance, Object tag) {
        if (playerInstance instanceof LenaPlayerFab) {
            awaitingPlayback = false;
        }
    }

    @Override
    public void onTeardown(PlayerInstance playerInstance, Object tag) {

    }

    /**
     * Builds, but does not show, a full-screen dialog without a title whose background is colorC
     * at alpha 200 of 255, so the activity stays partly visible behind the msg text.
     */
    public Dialog createMessageDialog(String msg) {

        Dialog customDialog = new Dialog(this);
        customDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Drawable colorDrawable = new ColorDrawable(ContextCompat.getColor(this, R.color.colorC));
        colorDrawable.setAlpha(200);
        customDialog.setContentView(R.layout.dialog);
        customDialog.getWindow()
                .setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        customDialog.getWindow().setBackgroundDrawable(colorDrawable);
        TextView txt = customDialog.findViewById(R.id.customText);
        txt.setText(msg);

        return customDialog;
    }

    /**
     * Receives the local FOREGROUND_BROADCAST action registered in onStart; intents without a
     * broadcast_type extra are ignored, and the rest get the handled flag on the received Intent
     * object.
     */
    protected class ForeGroundReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String broadcastType = intent.getStringExtra("broadcast_type");
            if (broadcastType == null) {
                return;
            }
            markBroadcastHandled(intent, broadcastType);
        }
    }
}
