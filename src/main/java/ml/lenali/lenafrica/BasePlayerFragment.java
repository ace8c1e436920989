/*
 * Base fragment holding one player button that plays either a raw resource prompt or a recorded
 * file. onCreate reads the three audio arguments and the shared UserPreference. A subclass sets
 * rootView, calls bindViews, then calls updateVisibility, which picks playResource or playUrl from
 * audioType and shows the button only when that setup succeeded. As the button's PlayerListener,
 * the fragment adopts whichever LenaPlayerFab finishes setup, shows a message when setup fails and
 * resets the player when the fragment stops.
 */
package ml.lenali.lenafrica;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import ml.lenali.lenafrica.preferences.UserPreference;
import ml.lenali.lenaplayer.LenaPlayerFab;
import ml.lenali.lenaplayer.PlayerInstance;
import ml.lenali.lenaplayer.PlayerListener;

/**
 * Base of the input and list fragments: the shared player button that plays a raw resource
 * prompt or a recorded file, as the "audio_type", "audio_resource_prefix" and
 * "audio_full_filepath" arguments say.
 */
public class BasePlayerFragment extends Fragment implements PlayerListener {

    /**
     * Compared ignoring case with "resource" and "file" in updateVisibility; any other value, or
     * null, leaves the player hidden.
     */
    protected String audioType;
    /**
     * Name prefix passed to AppUtils.getRawResourceId to find the raw prompt.
     */
    protected String audioResourcePrefix;
    protected String audioFullFilepath;

    protected View rootView;
    protected FloatingActionButton playFab;
    protected LenaPlayerFab playProgressFab;
    protected ProgressBar infiniteProgress;
    protected ProgressBar progressBar;
    protected AppCompatTextView timerText;
    protected AppCompatTextView durationText;
    protected UserPreference userPreference;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userPreference = UserPreference.getInstance();
        // Without arguments all three audio fields stay null, so updateVisibility hides the
        // player.
        if (getArguments() != null) {
            audioType = getArguments().getString("audio_type");
            audioResourcePrefix = getArguments().getString("audio_resource_prefix");
            audioFullFilepath = getArguments().getString("audio_full_filepath");
        }
    }

    /**
     * Must run after rootView is set; with no rootView the player views stay null.
     */
    protected void bindViews() {
        if (rootView == null) {
            return;
        }
        playProgressFab = rootView.findViewById(R.id.play_progress_fab);
        playFab = rootView.findViewById(R.id.play_fab);
        infiniteProgress = rootView.findViewById(R.id.play_infinite_progress);
        progressBar = rootView.findViewById(R.id.play_progress);
        timerText = rootView.findViewById(R.id.input_play_timer_text);
        durationText = rootView.findViewById(R.id.main_duration_text);
    }

    /**
     * Sets the player up on a local file or an https URL; anything else hides it.
     */
    protected boolean playUrl(String url) {
        if (playFab == null || playProgressFab == null || url == null) {
            return false;
        }
        // A path that exists locally or any https address is accepted; a plain http address or a
        // missing path fails both tests and hides the button.
        if (!AppUtils.fileExists(url) && !url.startsWith("https://")) {
            playProgressFab.setVisibility(View.GONE);
            return false;
        }
        // The button gets its progress views before setup, and this fragment is passed as listener
        // so onSetupCompleted and onSetupFailed below hear the outcome.
        playProgressFab.bindViews(playFab, infiniteProgress, progressBar);
        playProgressFab.setup(url, false, timerText, durationText, this);
        return true;
    }

    protected boolean playResource() {
        if (playFab == null || playProgressFab == null || audioResourcePrefix == null) {
            return false;
        }
        int resourceId = AppUtils.getRawResourceId(getActivity(), audioResourcePrefix);
        // A result of zero or below means no raw resource matched the prefix, so the button is
        // hidden.
        if (resourceId <= 0) {
            playProgressFab.setVisibility(View.GONE);
            return false;
        }
        playProgressFab.bindViews(playFab, infiniteProgress, progressBar);
        playProgressFab.setup(resourceId, false, timerText, durationText, this);
        return true;
    }

    /**
     * Shows the player when the arguments name a playable resource or file, hides it otherwise.
     */
    protected void updateVisibility() {
        if (playProgressFab == null) {
            return;
        }
        boolean ready = false;
        if ("resource".equalsIgnoreCase(audioType)) {
            // Example: audioType "Resource" with a prefix that resolves gives ready true and a
            // visible button; a null audioType matches neither branch and leaves ready false.
            ready = playResource();
        } else if ("file".equalsIgnoreCase(audioType)) {
            ready = playUrl(audioFullFilepath);
        }
        // Runs after the setup calls, so this line sets the final visibility even where they
        // already hid the button.
        playProgressFab.setVisibility(ready ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onSetupStarted(PlayerInstance player, Object source) {
    }

    @Override
    public void onSetupCompleted(PlayerInstance player, Object source, int duration) {
        // Another player taking over releases the one bound before.
        if (playProgressFab != null && player instanceof LenaPlayerFab && playProgressFab != player) {
            playProgressFab.onReset();
        }
        // From here on playProgressFab refers to the reporting button, so onStop resets that one.
        if (player instanceof LenaPlayerFab) {
            playProgressFab = (LenaPlayerFab) player;
        }
    }

    @Override
    public void onSetupFailed(PlayerInstance player, Object source, String message) {
        if (getActivity() instanceof BaseCompatActivity) {
            // The offline message is chosen only for a String source starting with "http" while
            // AppUtils reports no network; any other source, or a working network, gets
            // error_play_audio. Nothing is shown unless the host is a BaseCompatActivity.
            boolean offline = source instanceof String && ((String) source).startsWith("http")
                    && !AppUtils.isNetworkConnected(getActivity());
            ((BaseCompatActivity) getActivity()).showMessage(offline
                    ? R.string.internet_connection_not_available : R.string.error_play_audio);
        }
    }

    @Override
    public void onStart(PlayerInstance player, Object source) {
    }

    @Override
    public void onStartCompleted(PlayerInstance player, Object source) {
    }

    @Override
    public void onStartFailed(PlayerInstance player, Object source, String message) {
    }

    @Override
    public void onStop(PlayerInstance player, Object source) {
    }

    @Override
    public void onTeardown(PlayerInstance player, Object source) {
    }

    @Override
    public void onStop() {
        // Playback does not go on in the background.
        if (playProgressFab != null) {
            playProgressFab.onReset();
        }
        super.onStop();
    }
}
