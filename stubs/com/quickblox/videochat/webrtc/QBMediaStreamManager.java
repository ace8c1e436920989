// Stand-in for the QuickBlox Android SDK (com.quickblox:quickblox-android-sdk-videochat-webrtc).
package com.quickblox.videochat.webrtc;

import com.quickblox.videochat.webrtc.view.QBRTCVideoTrack;

/** The local media of a started or accepted call: a microphone track, and a camera track for video calls. */
public class QBMediaStreamManager {
    private final QBRTCAudioTrack localAudioTrack = new QBRTCAudioTrack();
    private final QBRTCVideoTrack localVideoTrack;

    QBMediaStreamManager(QBRTCTypes.QBConferenceType conferenceType) {
        localVideoTrack = conferenceType == QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_VIDEO
                ? new QBRTCVideoTrack() : null;
    }

    public QBRTCAudioTrack getLocalAudioTrack() {
        return localAudioTrack;
    }

    /** Null for an audio call. */
    public QBRTCVideoTrack getLocalVideoTrack() {
        return localVideoTrack;
    }
}
