/*
 * Hosts a YouTube player for subclasses and recovers from failed player setup. A failure the user
 * can fix shows the library's error dialog under request code 1. When that dialog's activity
 * returns with code 1, the player is initialized again through getPlayerView and the shared API
 * key, with this activity as the listener.
 */
package ml.lenali.lenafrica.lenatube;

import android.content.Intent;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;

import ml.lenali.lenafrica.R;
import ml.lenali.lenafrica.services.CallService;

public abstract class LenaTubeBaseActivity extends YouTubeBaseActivity implements YouTubePlayer.OnInitializedListener {

    /**
     * Subclasses fill these four fields from launch data; this class only declares them.
     */
    protected String userKey;
    protected String userId;
    protected String contextKey;
    protected boolean forcePortrait;

    //implement in subclass to return the video player view to initialize
    protected abstract YouTubePlayer.Provider getPlayerView();

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
        if (result.isUserRecoverableError()) {
            result.getErrorDialog(this, 1).show();
        } else {
            // The string resource serves as a format template, with the result's text put in its
            // placeholder.
            Toast.makeText(this, String.format(getString(R.string.error_youtube_player), result.toString()), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int request, int response, Intent data) {
        // Matches the request code passed to getErrorDialog above, so only a return from that
        // dialog retries initialization.
        if (request == 1) {
            YouTubePlayer.Provider playerView = getPlayerView();
            playerView.initialize(CallService.androidGoogleKey, this);
        }
    }

}
