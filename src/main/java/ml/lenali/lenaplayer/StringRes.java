/*
 * Gives the two playback error message ids short package-private names.
 */
package ml.lenali.lenaplayer;

/**
 * The player's string resources.
 */
final class StringRes {
    static final int error_play_audio = R.string.error_play_audio;
    static final int error_play_video = R.string.error_play_video;
}
