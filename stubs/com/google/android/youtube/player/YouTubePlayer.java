// Stand-in for the YouTube Android Player API (YouTubeAndroidPlayerApi.jar): no video is played.
package com.google.android.youtube.player;

/** Controls a player; only the members the app uses. */
public interface YouTubePlayer {
    /** Shows the video's thumbnail, ready to play. */
    void cueVideo(String videoId);

    void setFullscreenControlFlags(int controlFlags);

    void setFullscreen(boolean fullscreen);

    void setShowFullscreenButton(boolean show);

    /** Something that can give a player, such as a YouTubePlayerView. */
    interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }
}
