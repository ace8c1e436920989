/*
 * Tracks the single active call session for the app. When the RTC client reports an incoming
 * session and none is current, onReceiveNewSession stores it, caches the caller in
 * QbUsersDbManager and starts CallActivity. onSessionClosed clears the session again, and other
 * code can read or replace it through the accessors. Only these two callbacks act; the rest are
 * empty.
 */
package ml.lenali.lenafrica.call.audiovideo.utils;

import android.content.Context;

import com.quickblox.users.model.QBUser;
import com.quickblox.videochat.webrtc.QBRTCSession;
import com.quickblox.videochat.webrtc.callbacks.QBRTCClientSessionCallbacks;

import java.util.Map;

import ml.lenali.lenafrica.call.audiovideo.db.QbUsersDbManager;
import ml.lenali.lenafrica.lenacall.activities.CallActivity;

/**
 * Holds the one call session of the app. CallService registers it with the RTC client: a new
 * incoming session, when no call is running, becomes the current one and opens CallActivity with
 * the caller details the caller sent in the session's user info ("uid", "id", "username").
 */
public class WebRtcSessionManager implements QBRTCClientSessionCallbacks {

    private static WebRtcSessionManager instance;

    /**
     * Application context, so the long-lived singleton holds no activity.
     */
    private final Context context;
    /**
     * Null when no call is running; it decides whether a new incoming session is taken.
     */
    private QBRTCSession currentSession;

    private WebRtcSessionManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized WebRtcSessionManager getInstance(Context context) {
        if (instance == null) {
            instance = new WebRtcSessionManager(context);
        }
        return instance;
    }

    public QBRTCSession getCurrentSession() {
        return currentSession;
    }

    public void setCurrentSession(QBRTCSession session) {
        currentSession = session;
    }

    /**
     * While a call is running, another incoming session is left unanswered.
     */
    @Override
    public void onReceiveNewSession(QBRTCSession session) {
        if (currentSession != null) {
            return;
        }
        setCurrentSession(session);

        String uid = null;
        String id = null;
        String username = null;
        // Missing user info leaves all three values null, and they are passed on as null.
        Map<String, String> userInfo = session.getUserInfo();
        if (userInfo != null) {
            uid = userInfo.get("uid");
            id = userInfo.get("id");
            username = userInfo.get("username");
        }

        // The caller is remembered so call screens can name it later.
        QBUser caller = new QBUser();
        caller.setId(session.getCallerID());
        caller.setLogin(uid);
        // Example: username "abc" is stored as "+abc". Without a username the full name stays
        // null, and UsersUtils.getUserNameOrId then shows the id.
        caller.setFullName(username != null ? "+" + username : null);
        // Saved before the screen opens, replacing any earlier row for this caller id.
        QbUsersDbManager.getInstance(context).saveUser(caller);

        CallActivity.start(context, true, uid, id, username);
    }

    @Override
    public void onSessionClosed(QBRTCSession session) {
        // Only the current session clears the slot, so closing an ignored second session keeps the
        // running call.
        if (session == currentSession) {
            setCurrentSession(null);
        }
    }

    @Override
    public void onUserNoActions(QBRTCSession session, Integer userId) {
    }

    @Override
    public void onSessionStartClose(QBRTCSession session) {
    }

    @Override
    public void onUserNotAnswer(QBRTCSession session, Integer userId) {
    }

    @Override
    public void onCallRejectByUser(QBRTCSession session, Integer userId, Map<String, String> userInfo) {
    }

    @Override
    public void onCallAcceptByUser(QBRTCSession session, Integer userId, Map<String, String> userInfo) {
    }

    @Override
    public void onReceiveHangUpFromUser(QBRTCSession session, Integer userId, Map<String, String> userInfo) {
    }
}
