// Stand-in for the QuickBlox Android SDK (com.quickblox:quickblox-android-sdk-videochat-webrtc).
package com.quickblox.videochat.webrtc;

/** Process-wide media settings for the calls' audio and video (no media flows here). */
public class QBRTCMediaConfig {
    private static int videoStartBitrate;
    private static int audioStartBitrate;
    private static int videoFps;

    private QBRTCMediaConfig() {
    }

    /** Kbps a call's video starts at. */
    public static synchronized void setVideoStartBitrate(int kbps) {
        videoStartBitrate = kbps;
    }

    /** Kbps a call's audio starts at. */
    public static synchronized void setAudioStartBitrate(int kbps) {
        audioStartBitrate = kbps;
    }

    /** Frames per second of a call's video. */
    public static synchronized void setVideoFps(int fps) {
        videoFps = fps;
    }
}
