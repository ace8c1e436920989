// Stand-in for the YouTube Android Player API (YouTubeAndroidPlayerApi.jar): the view shows
// nothing; its player only keeps what it is given.
package com.google.android.youtube.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** A view that holds a player. */
public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {
    private final Player player = new Player();

    public YouTubePlayerView(Context context) {
        // None of these constructors checks the context, unlike the player API, which throws
        // IllegalStateException unless the context is a YouTubeBaseActivity.
        super(context);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Answers later on the main thread: the player, or DEVELOPER_KEY_INVALID for an empty key. */
    @Override
    public void initialize(final String developerKey, final YouTubePlayer.OnInitializedListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (developerKey == null || developerKey.isEmpty()) {
                    listener.onInitializationFailure(YouTubePlayerView.this,
                            YouTubeInitializationResult.DEVELOPER_KEY_INVALID);
                } else {
                    listener.onInitializationSuccess(YouTubePlayerView.this, player, false);
                }
            }
        });
    }

    /** Keeps the cued video id and the flags. */
    private static final class Player implements YouTubePlayer {
        private String videoId;
        private int fullscreenControlFlags;
        private boolean fullscreen;
        private boolean showFullscreenButton = true;

        @Override
        public void cueVideo(String videoId) {
            this.videoId = videoId;
        }

        @Override
        public void setFullscreenControlFlags(int controlFlags) {
            fullscreenControlFlags = controlFlags;
        }

        @Override
        public void setFullscreen(boolean fullscreen) {
            this.fullscreen = fullscreen;
        }

        @Override
        public void setShowFullscreenButton(boolean show) {
            showFullscreenButton = show;
        }
    }
}
