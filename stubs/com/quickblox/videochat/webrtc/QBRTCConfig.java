// Stand-in for the QuickBlox Android SDK (com.quickblox:quickblox-android-sdk-videochat-webrtc).
package com.quickblox.videochat.webrtc;

/** Process-wide WebRTC settings. */
public class QBRTCConfig {
    private static boolean debugEnabled;
    private static long answerTimeInterval = 60;
    private static int disconnectTime;
    private static long dialingTimeInterval;

    private QBRTCConfig() {
    }

    /**
     * This stub only stores the flag; in the SDK it turns on the library's debug logging.
     */
    public static synchronized void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    /** Seconds a started call waits for the opponents to answer. */
    public static synchronized void setAnswerTimeInterval(long seconds) {
        answerTimeInterval = seconds;
    }

    public static synchronized long getAnswerTimeInterval() {
        return answerTimeInterval;
    }

    /** Seconds without media before a peer counts as disconnected (no media flows here). */
    public static synchronized void setDisconnectTime(int seconds) {
        disconnectTime = seconds;
    }

    /** Seconds between call offers while dialing (no offers are sent here). */
    public static synchronized void setDialingTimeInterval(long seconds) {
        dialingTimeInterval = seconds;
    }
}
