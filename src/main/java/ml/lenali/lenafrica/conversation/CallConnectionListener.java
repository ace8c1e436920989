/*
 * Declares the call controls an activity exposes to its fragments. These are paired add and remove
 * methods for WebRTC session connection callbacks and for listener types nested in CallActivity,
 * plus direct commands for mic, video, hang-up and speaker. Each add method has a matching remove
 * method, so a listener registered during setup can be detached during teardown.
 */
package ml.lenali.lenafrica.conversation;

import com.quickblox.videochat.webrtc.callbacks.QBRTCSessionConnectionCallbacks;

import ml.lenali.lenafrica.lenacall.activities.CallActivity;

public interface CallConnectionListener {
    void addConnectionCallbacks(QBRTCSessionConnectionCallbacks qbrtcSessionConnectionCallbacks);

    void addCallListener(CallActivity.CallListener callListener);

    void addStateListener(CallActivity.StateListener stateListener);

    void addMediaListener(CallActivity.MediaListener mediaListener);

    void addCallStateListener(CallActivity.CallStateListener callStateListener);

    void setMicEnabled(boolean micEnabled);

    void removeConnectionCallbacks(QBRTCSessionConnectionCallbacks qbrtcSessionConnectionCallbacks);

    void removeCallListener(CallActivity.CallListener callListener);

    void removeStateListener(CallActivity.StateListener stateListener);

    void removeMediaListener(CallActivity.MediaListener mediaListener);

    void removeCallStateListener(CallActivity.CallStateListener callStateListener);

    void setVideoEnabled(boolean videoEnabled);

    void hangUp();

    void toggleSpeaker();
}
