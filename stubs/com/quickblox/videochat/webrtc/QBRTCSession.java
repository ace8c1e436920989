// Stand-in for the QuickBlox Android SDK (com.quickblox:quickblox-android-sdk-videochat-webrtc):
// there is no server and no media, so no opponent ever hears a call or answers it.
package com.quickblox.videochat.webrtc;

import android.os.Handler;
import android.os.Looper;

import com.quickblox.videochat.webrtc.callbacks.QBRTCClientSessionCallbacks;
import com.quickblox.videochat.webrtc.callbacks.QBRTCSessionConnectionCallbacks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One call: caller, opponents, audio or video, and the user info sent with it. Its methods are
 * meant for the main thread; callbacks are posted to the main thread.
 */
public class QBRTCSession {
    public enum QBRTCSessionState {
        QB_RTC_SESSION_NEW,
        QB_RTC_SESSION_PENDING,
        QB_RTC_SESSION_CONNECTING,
        QB_RTC_SESSION_CONNECTED,
        QB_RTC_SESSION_GOING_TO_CLOSE,
        QB_RTC_SESSION_CLOSED
    }

    private final QBRTCClient client;
    private final Integer callerId;
    private final List<Integer> opponents;
    private final QBRTCTypes.QBConferenceType conferenceType;
    private final List<QBRTCSessionConnectionCallbacks> connectionCallbacks = new CopyOnWriteArrayList<>();
    // Users a connection was started to and not yet closed.
    private final Set<Integer> connectingUsers = new LinkedHashSet<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Map<String, String> userInfo;
    private QBMediaStreamManager mediaStreamManager;
    private QBRTCSessionState state = QBRTCSessionState.QB_RTC_SESSION_NEW;

    // Nobody answers a started call: once the answer time is over, each opponent is reported as
    // not answering and the session closes.
    private final Runnable answerTimeout = new Runnable() {
        @Override
        public void run() {
            for (Integer opponent : opponents) {
                for (QBRTCClientSessionCallbacks callbacks : client.getSessionCallbacks()) {
                    callbacks.onUserNotAnswer(QBRTCSession.this, opponent);
                }
            }
            close();
        }
    };

    QBRTCSession(QBRTCClient client, Integer callerId, List<Integer> opponents,
                 QBRTCTypes.QBConferenceType conferenceType) {
        this.client = client;
        this.callerId = callerId;
        this.opponents = Collections.unmodifiableList(new ArrayList<>(opponents));
        this.conferenceType = conferenceType;
    }

    public Integer getCallerID() {
        return callerId;
    }

    public List<Integer> getOpponents() {
        return opponents;
    }

    public QBRTCTypes.QBConferenceType getConferenceType() {
        return conferenceType;
    }

    /** The user info the call was started with, or null. */
    public Map<String, String> getUserInfo() {
        return userInfo;
    }

    public QBRTCSessionState getState() {
        return state;
    }

    /** Null until the call is started or accepted. */
    public QBMediaStreamManager getMediaStreamManager() {
        return mediaStreamManager;
    }

    public void addSessionCallbacksListener(QBRTCSessionConnectionCallbacks callbacks) {
        if (callbacks != null && !connectionCallbacks.contains(callbacks)) {
            connectionCallbacks.add(callbacks);
        }
    }

    public void removeSessionCallbacksListener(QBRTCSessionConnectionCallbacks callbacks) {
        connectionCallbacks.remove(callbacks);
    }

    /** Calls the opponents; they get nothing, and after QBRTCConfig's answer time the call ends. */
    public void startCall(Map<String, String> userInfo) {
        if (state != QBRTCSessionState.QB_RTC_SESSION_NEW) {
            return;
        }
        this.userInfo = userInfo;
        state = QBRTCSessionState.QB_RTC_SESSION_PENDING;
        mediaStreamManager = new QBMediaStreamManager(conferenceType);
        handler.postDelayed(answerTimeout, QBRTCConfig.getAnswerTimeInterval() * 1000L);
    }

    /** Starts connecting to the caller; the connection never completes. */
    public void acceptCall(Map<String, String> userInfo) {
        // The user info is ignored in this stub; the SDK sends it to the caller with the accept.
        if (state != QBRTCSessionState.QB_RTC_SESSION_NEW && state != QBRTCSessionState.QB_RTC_SESSION_PENDING) {
            return;
        }
        state = QBRTCSessionState.QB_RTC_SESSION_CONNECTING;
        mediaStreamManager = new QBMediaStreamManager(conferenceType);
        final Integer caller = callerId;
        connectingUsers.add(caller);
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (QBRTCSessionConnectionCallbacks callbacks : connectionCallbacks) {
                    callbacks.onStartConnectToUser(QBRTCSession.this, caller);
                }
            }
        });
    }

    /**
     * The user info is ignored in this stub; the SDK sends it to the opponents with the rejection.
     */
    public void rejectCall(Map<String, String> userInfo) {
        close();
    }

    /**
     * The user info is ignored in this stub; the SDK sends it to the other users with the hang-up.
     */
    public void hangUp(Map<String, String> userInfo) {
        close();
    }

    /** onSessionStartClose, then each started connection closed, then onSessionClosed. */
    private void close() {
        if (state == QBRTCSessionState.QB_RTC_SESSION_GOING_TO_CLOSE
                || state == QBRTCSessionState.QB_RTC_SESSION_CLOSED) {
            return;
        }
        handler.removeCallbacks(answerTimeout);
        state = QBRTCSessionState.QB_RTC_SESSION_GOING_TO_CLOSE;
        final List<Integer> closedUsers = new ArrayList<>(connectingUsers);
        connectingUsers.clear();
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (QBRTCClientSessionCallbacks callbacks : client.getSessionCallbacks()) {
                    callbacks.onSessionStartClose(QBRTCSession.this);
                }
                for (Integer user : closedUsers) {
                    for (QBRTCSessionConnectionCallbacks callbacks : connectionCallbacks) {
                        callbacks.onConnectionClosedForUser(QBRTCSession.this, user);
                    }
                }
                state = QBRTCSessionState.QB_RTC_SESSION_CLOSED;
                for (QBRTCClientSessionCallbacks callbacks : client.getSessionCallbacks()) {
                    callbacks.onSessionClosed(QBRTCSession.this);
                }
            }
        });
    }
}
