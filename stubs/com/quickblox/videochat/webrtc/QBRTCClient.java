// Stand-in for the QuickBlox Android SDK (com.quickblox:quickblox-android-sdk-videochat-webrtc):
// no media and no server; it keeps the sessions' data and reports their local state changes.
package com.quickblox.videochat.webrtc;

import android.content.Context;

import com.quickblox.chat.QBChatService;
import com.quickblox.chat.QBWebRTCSignaling;
import com.quickblox.users.model.QBUser;
import com.quickblox.videochat.webrtc.callbacks.QBRTCClientSessionCallbacks;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Creates call sessions and tells its session callbacks what happens to them. */
public class QBRTCClient {
    private static QBRTCClient instance;

    private final List<QBRTCClientSessionCallbacks> sessionCallbacks = new CopyOnWriteArrayList<>();
    // Incoming calls would arrive through these; with no server none do.
    private final List<QBWebRTCSignaling> signalings = new CopyOnWriteArrayList<>();
    private boolean processingCalls;

    private QBRTCClient() {
    }

    /** The same client until destroy() is called; a new one after that. */
    public static synchronized QBRTCClient getInstance(Context context) {
        if (instance == null) {
            instance = new QBRTCClient();
        }
        return instance;
    }

    public void addSessionCallbacksListener(QBRTCClientSessionCallbacks callbacks) {
        if (callbacks != null && !sessionCallbacks.contains(callbacks)) {
            sessionCallbacks.add(callbacks);
        }
    }

    public void removeSessionsCallbacksListener(QBRTCClientSessionCallbacks callbacks) {
        sessionCallbacks.remove(callbacks);
    }

    /** A new session with the logged-in chat user (if any) as caller. */
    public QBRTCSession createNewSessionWithOpponents(List<Integer> opponents,
                                                      QBRTCTypes.QBConferenceType conferenceType) {
        QBUser user = QBChatService.getInstance().getUser();
        return new QBRTCSession(this, user != null ? user.getId() : null, opponents, conferenceType);
    }

    public void addSignaling(QBWebRTCSignaling signaling) {
        if (signaling != null) {
            signalings.add(signaling);
        }
    }

    /**
     * Only sets a flag in this stub; in the SDK this starts handling incoming call signals, and
     * none ever reach this stub.
     */
    public synchronized void prepareToProcessCalls() {
        processingCalls = true;
    }

    /** Forgets the callbacks and signalings; getInstance() answers a new client afterwards. */
    public void destroy() {
        sessionCallbacks.clear();
        signalings.clear();
        synchronized (this) {
            processingCalls = false;
        }
        synchronized (QBRTCClient.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }

    List<QBRTCClientSessionCallbacks> getSessionCallbacks() {
        return sessionCallbacks;
    }
}
