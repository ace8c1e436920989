/*
 * Keeps an audio source taken from the fragment arguments and plays it through a LenaPlayerFab
 * bound to the play button, the progress bars and the timer texts. bindViews has to run after
 * rootView is set, because it returns early otherwise. updateVisibility then picks the source by
 * audioType: "resource" goes through playFromResource, "file" through playAudioUrl, and anything
 * else hides the player. As a PlayerListener, the fragment adopts whichever player completes setup
 * and shows a message when setup fails. The player is reset when the fragment stops.
 */
package ml.lenali.lenafrica.conversation;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import ml.lenali.lenafrica.AppUtils;
import ml.lenali.lenafrica.BaseActivityListener;
import ml.lenali.lenafrica.BaseCompatActivity;
import ml.lenali.lenafrica.R;
import ml.lenali.lenafrica.preferences.UserPreference;
import ml.lenali.lenaplayer.LenaPlayerFab;
import ml.lenali.lenaplayer.PlayerInstance;
import ml.lenali.lenaplayer.PlayerListener;

/**
 * Base fragment that plays an audio clip from a raw resource or a file/URL with the player views.
 */
public class BaseCallFragment extends Fragment implements PlayerListener{

    /**
     * Compared case-insensitively with "resource" and "file" in updateVisibility; null or any
     * other value hides the player.
     */
    protected String audioType;
    protected String audioResourcePrefix;
    protected String audioFullFilepath;

    /**
     * Set by playFromResource; only a value above zero is treated as a playable resource.
     */
    protected int resourceId;
    protected View rootView;

    protected FloatingActionButton playFab;
    protected AppCompatTextView playTimerText;
    protected AppCompatTextView durationText;
    protected ProgressBar infiniteProgress;
    protected ProgressBar progressBar;
    /**
     * Package-private, unlike the other views, and replaced in onSetupCompleted by whichever
     * player finishes setup.
     */
    LenaPlayerFab playerFab;

    protected boolean playAudioUrl(String src) {

        if (playFab == null || playerFab == null) {
            return false;
        }else if(src==null){
            return false;
        }else {
            if (!AppUtils.fileExists(src) &&!src.startsWith("https://")) {
                playerFab.setVisibility(View.GONE);
                return false;
            }else{
                playerFab.bindViews(playFab, infiniteProgress, progressBar);
                playerFab.setup(src, false, playTimerText, durationText, this);
                return true;
            }

        }
    }

    /**
     * Each branch checks playerFab before showing or hiding it, because bindViews may not have run
     * or may have found no player view.
     */
    protected void updateVisibility() {
        if(audioType!=null){
            if (audioType.equalsIgnoreCase("resource")) {
                if(playFromResource()){
                    if(playerFab==null){
                        return;
                    }
                    playerFab.setVisibility(View.VISIBLE);
                }else {
                    if(playerFab==null){
                        return;
                    }
                    playerFab.setVisibility(View.GONE);
                }
            } else if (audioType.equalsIgnoreCase("file")) {
                if(playAudioUrl(audioFullFilepath)){
                    if(playerFab==null){
                        return;
                    }
                    playerFab.setVisibility(View.VISIBLE);
                }else {
                    if(playerFab==null){
                        return;
                    }
                    playerFab.setVisibility(View.GONE);
                }
            } else {
                if(playerFab==null){
                    return;
                }
                playerFab.setVisibility(View.GONE);
            }
        }else {
            if(playerFab==null){
                return;
            }
            playerFab.setVisibility(View.GONE);
        }
    }

    protected boolean playFromResource() {
        if (playFab == null || playerFab == null) {
            return false;
        }else if(audioResourcePrefix==null){
            return false;
        }else {

            // AppUtils.getRawResourceId resolves the prefix against the activity; a non-positive
            // id hides the player and the method returns false.
            resourceId = AppUtils.getRawResourceId(getActivity(), audioResourcePrefix);
            if (resourceId > 0) {
                playerFab.bindViews(playFab, infiniteProgress, progressBar);
                playerFab.setup(resourceId, false, playTimerText, durationText, this);
                return true;
            }else{
                playerFab.setVisibility(View.GONE);
            }
        }

        return false;
    }

    protected void bindViews() {
        // Returns without binding when rootView is null, which leaves every view field null and
        // makes both play methods return false.
        if (rootView == null){
            return;
        }
        playerFab = rootView.findViewById(R.id.play_progress_fab);

        playFab = rootView.findViewById(R.id.play_fab);
        infiniteProgress = rootView.findViewById(R.id.play_infinite_progress);
        progressBar = rootView.findViewById(R.id.play_progress);
        playTimerText = rootView.findViewById(R.id.input_play_timer_text);
        durationText = rootView.findViewById(R.id.main_duration_text);
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);

        // Attaching to an activity that does not implement BaseActivityListener fails at once with
        // a RuntimeException.
        if (!(context instanceof BaseActivityListener)) {
            throw new RuntimeException(context.toString()
                    + " must implement mBaseActivityListener");
        }

        BaseActivityListener mBaseActivityListener = (BaseActivityListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        UserPreference userPreference = UserPreference.getInstance();

        // Arguments are read only on first creation; after recreation from saved state, the audio
        // fields are not filled here.
        if(savedInstanceState==null){
            if(getArguments()!=null){
                audioType = getArguments().getString("audio_type");
                audioResourcePrefix = getArguments().getString("audio_resource_prefix");
                audioFullFilepath = getArguments().getString("audio_full_filepath");
            }

        }

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);

        return rootView;
    }

    @Override
    public void onSetupCompleted(PlayerInstance source, Object extra, int status) {
        // release the previous player when another one takes over
        if (playerFab != null && source instanceof LenaPlayerFab && playerFab != (LenaPlayerFab) source) {
            // Only a different LenaPlayerFab triggers the reset, so a player completing its own
            // setup is not reset.
            playerFab.onReset();
        }

        // Adopting the source makes the reset in onStop act on the newest player.
        if (source instanceof LenaPlayerFab) {
            playerFab = (LenaPlayerFab) source;
        }
    }

    @Override
    public void onSetupStarted(PlayerInstance source, Object extra) {

    }

    @Override
    public void onSetupFailed(PlayerInstance source, Object extra, String text) {
        // Only a String extra starting with "http" counts as a network source: it gets the
        // no-connection message when offline and the generic playback error otherwise, as every
        // other failure does.
        if (getActivity() instanceof BaseCompatActivity && extra instanceof String && ((String) extra).startsWith("http")) {
            if (AppUtils.isNetworkConnected(getActivity())) {
                ((BaseCompatActivity) getActivity()).showMessage(R.string.error_play_audio);
            } else {
                ((BaseCompatActivity) getActivity()).showMessage(R.string.internet_connection_not_available);
            }
        } else {
            ((BaseCompatActivity) getActivity()).showMessage(R.string.error_play_audio);
        }
    }

    /**
     * The remaining player callbacks do nothing in this class.
     */
    @Override
    public void onStart(PlayerInstance source, Object extra) {

    }

    @Override
    public void onStartCompleted(PlayerInstance source, Object extra) {

    }

    @Override
    public void onStartFailed(PlayerInstance source, Object extra, String text) {

    }

    @Override
    public void onStop(PlayerInstance source, Object extra) {

    }

    @Override
    public void onTeardown(PlayerInstance source, Object extra) {

    }

    @Override
    public void onStop() {

        // Resets the player before the framework's own stop handling; the null check covers a
        // fragment whose views were never bound.
        if(playerFab!=null){
            playerFab.onReset();
        }
        super.onStop();
    }
}
