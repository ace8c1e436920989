package ml.lenali.lenafrica.lenatube;

import android.os.Bundle;

import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;

import ml.lenali.lenafrica.R;
import ml.lenali.lenafrica.services.CallService;

/**
 * Subclasses supply the player view. The extras are read into the fields after initialize() is
 * called, and the callback relies on contextKey and forcePortrait being set by the time it runs.
 */
public class LenaTubePlayerViewActivity extends LenaTubeBaseActivity {

    @Override
    protected YouTubePlayer.Provider getPlayerView() {
        return (YouTubePlayerView) findViewById(R.id.youtube_view);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lenatube_playerview);
        YouTubePlayer.Provider playerView = getPlayerView();
        playerView.initialize(CallService.androidGoogleKey, this);

        // A missing extra leaves the field null. With no context_key, a successful initialization
        // does nothing.
        userKey = getIntent().getStringExtra( "user_key");
        userId = getIntent().getStringExtra( "user_id");
        contextKey = getIntent().getStringExtra( "context_key");
        forcePortrait = getIntent().getBooleanExtra("force_portrait", false);

    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
        // Setup runs only on a fresh player. A restored player keeps its own state, so the
        // configuration is not applied again.
        if (!wasRestored) {
            if (contextKey != null) {
                player.a(contextKey);
                this.invalidateOptionsMenu();

                // The two branches pass different numeric arguments and flags to the player's
                // single-letter methods. They are kept as they stand, and their meaning is not
                // shown here.
                if (forcePortrait) {
                    player.a(2);
                    player.a(true);
                    player.b(false);
                } else {
                    player.a(1);
                    player.b(true);
                }

            }
        }
    }

}
