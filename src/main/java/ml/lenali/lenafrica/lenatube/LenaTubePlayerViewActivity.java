/*
 * Shows one YouTube video chosen by the launching intent. onCreate inflates the layout, starts
 * player initialization and copies the intent extras into the inherited fields. The success
 * callback then cues the video named by contextKey and sets full-screen behaviour from
 * forcePortrait.
 */
package ml.lenali.lenafrica.lenatube;

import android.os.Bundle;

import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;

import ml.lenali.lenafrica.R;
import ml.lenali.lenafrica.services.CallService;

public class LenaTubePlayerViewActivity extends LenaTubeBaseActivity {

    @Override
    protected YouTubePlayer.Provider getPlayerView() {
        return (YouTubePlayerView) findViewById(R.id.youtube_view);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before getPlayerView, because findViewById looks the player view
        // up in it.
        setContentView(R.layout.lenatube_playerview);
        YouTubePlayer.Provider playerView = getPlayerView();
        playerView.initialize(CallService.androidGoogleKey, this);

        // onInitializationSuccess reads contextKey and forcePortrait, so these must be set before
        // that callback runs; a missing force_portrait extra reads as false.
        userKey = getIntent().getStringExtra( "user_key");
        userId = getIntent().getStringExtra( "user_id");
        contextKey = getIntent().getStringExtra( "context_key");
        forcePortrait = getIntent().getBooleanExtra("force_portrait", false);

    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
        // A restored player keeps its earlier state, so a video is cued only on a fresh start;
        // with no context_key extra nothing is cued.
        if (!wasRestored) {
            if (contextKey != null) {
                // contextKey serves as the video id; cueVideo prepares the video without starting
                // playback.
                player.cueVideo(contextKey);
                this.invalidateOptionsMenu();

                // Forced portrait opens the video full screen without the full-screen button;
                // otherwise the button is shown.
                if (forcePortrait) {
                    player.setFullscreenControlFlags(2);
                    player.setFullscreen(true);
                    player.setShowFullscreenButton(false);
                } else {
                    player.setFullscreenControlFlags(1);
                    player.setShowFullscreenButton(true);
                }

            }
        }
    }

}
