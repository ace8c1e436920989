/*
 * Applies fixed call timers and the user's stored media quality to the QuickBlox RTC
 * configuration. configRTCTimers reads the preferences each time it runs, so changes take effect
 * on its next call.
 */
package ml.lenali.lenafrica.call.audiovideo.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.quickblox.videochat.webrtc.QBRTCConfig;
import com.quickblox.videochat.webrtc.QBRTCMediaConfig;

import ml.lenali.lenafrica.R;

/**
 * WebRTC settings applied when CallService sets up the RTC client.
 */
public class SettingsUtil {

    /** Seconds a call rings before it counts as not answered. */
    private static final long ANSWER_TIME_INTERVAL = 45;
    /** Seconds without media before a peer counts as disconnected. */
    private static final int DISCONNECT_TIME = 10;
    /** Seconds between call offers sent while dialing. */
    private static final long DIALING_TIME_INTERVAL = 5;

    public static void configRTCTimers(Context context) {
        QBRTCConfig.setAnswerTimeInterval(ANSWER_TIME_INTERVAL);
        QBRTCConfig.setDisconnectTime(DISCONNECT_TIME);
        QBRTCConfig.setDialingTimeInterval(DIALING_TIME_INTERVAL);

        // The call quality SettingsActivity stores: the bitrates as ints (kbps), the frame rate as
        // the number typed.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        QBRTCMediaConfig.setVideoStartBitrate(prefs.getInt(context.getString(R.string.pref_startbitratevalue_key),
                Integer.parseInt(context.getString(R.string.pref_startbitratevalue_default))));
        QBRTCMediaConfig.setAudioStartBitrate(prefs.getInt(context.getString(R.string.pref_startaudiobitratevalue_key),
                Integer.parseInt(context.getString(R.string.pref_startaudiobitratevalue_default))));
        String frameRate = prefs.getString(context.getString(R.string.pref_frame_rate_key),
                context.getString(R.string.pref_frame_rate_default));
        // The stored frame rate is text, so a value that is not a whole number makes parseInt
        // throw NumberFormatException.
        QBRTCMediaConfig.setVideoFps(Integer.parseInt(frameRate));
    }
}
