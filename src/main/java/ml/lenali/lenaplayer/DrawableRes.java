/*
 * Re-exposes the player's drawable resource ids as package-private constants: the white mic, play
 * and stop icons at 24dp and 48dp, and the record icon at 48dp.
 */
package ml.lenali.lenaplayer;

/**
 * The player's drawable resources.
 */
final class DrawableRes {
    static final int ic_fiber_manual_record_white_48dp = R.drawable.ic_fiber_manual_record_white_48dp;
    static final int ic_mic_white_24dp = R.drawable.ic_mic_white_24dp;
    static final int ic_mic_white_48dp = R.drawable.ic_mic_white_48dp;
    static final int ic_play_arrow_white_24dp = R.drawable.ic_play_arrow_white_24dp;
    static final int ic_play_arrow_white_48dp = R.drawable.ic_play_arrow_white_48dp;
    static final int ic_stop_white_24dp = R.drawable.ic_stop_white_24dp;
    static final int ic_stop_white_48dp = R.drawable.ic_stop_white_48dp;
}
