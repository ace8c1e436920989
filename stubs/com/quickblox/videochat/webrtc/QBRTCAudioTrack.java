// Stand-in for the QuickBlox Android SDK (com.quickblox:quickblox-android-sdk-videochat-webrtc):
// no audio is captured; the track only keeps whether it is enabled.
package com.quickblox.videochat.webrtc;

/** The local microphone track of a call. */
public class QBRTCAudioTrack {
    private boolean enabled = true;

    QBRTCAudioTrack() {
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
