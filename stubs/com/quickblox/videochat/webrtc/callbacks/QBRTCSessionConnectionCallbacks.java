// Stand-in for the QuickBlox Android SDK (com.quickblox:quickblox-android-sdk-videochat-webrtc).
package com.quickblox.videochat.webrtc.callbacks;

import com.quickblox.videochat.webrtc.QBRTCSession;
import com.quickblox.videochat.webrtc.exception.QBRTCException;

/**
 * Peer connection events of one session, called on the main thread. With no peer to reach, the
 * stand-in reports only onStartConnectToUser (on accepting) and onConnectionClosedForUser (on
 * closing a connection that was started).
 */
public interface QBRTCSessionConnectionCallbacks {
    void onStartConnectToUser(QBRTCSession session, Integer userId);

    void onDisconnectedTimeoutFromUser(QBRTCSession session, Integer userId);

    void onConnectionFailedWithUser(QBRTCSession session, Integer userId);

    void onConnectedToUser(QBRTCSession session, Integer userId);

    void onDisconnectedFromUser(QBRTCSession session, Integer userId);

    void onConnectionClosedForUser(QBRTCSession session, Integer userId);

    void onError(QBRTCSession session, QBRTCException exception);
}
