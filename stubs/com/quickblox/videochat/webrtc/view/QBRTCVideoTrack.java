// Stand-in for the QuickBlox Android SDK (com.quickblox:quickblox-android-sdk-videochat-webrtc):
// no video is captured; the track only keeps whether it is enabled.
package com.quickblox.videochat.webrtc.view;

/** The local camera track of a video call. */
public class QBRTCVideoTrack {
    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
