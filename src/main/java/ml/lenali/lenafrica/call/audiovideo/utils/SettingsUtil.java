package ml.lenali.lenafrica.call.audiovideo.utils;

import android.content.Context;

import com.quickblox.videochat.webrtc.QBRTCConfig;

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
    }
}
