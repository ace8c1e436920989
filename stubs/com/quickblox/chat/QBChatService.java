// Stand-in for the QuickBlox Android SDK (com.quickblox:quickblox-android-sdk-chat): there is no
// chat server; login checks the user against the REST session QBUsers.signIn opened.
package com.quickblox.chat;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.quickblox.auth.session.QBSessionManager;
import com.quickblox.auth.session.QBSessionParameters;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.users.model.QBUser;

/** The chat connection of this process. Callbacks are called on the main thread. */
public class QBChatService {
    private static QBChatService instance;
    private static boolean debugEnabled;
    private static int defaultAutoSendPresenceInterval;

    private QBUser user;
    private boolean loggedIn;
    private QBVideoChatWebRTCSignalingManager signalingManager;
    private QBPingManager pingManager;

    private QBChatService() {
    }

    /** The same service until destroy() is called; a new one after that. */
    public static synchronized QBChatService getInstance() {
        if (instance == null) {
            instance = new QBChatService();
        }
        return instance;
    }

    public static synchronized void setDebugEnabled(boolean enabled) {
        // The flag is stored but never read in this stub, whereas the SDK uses it to turn on
        // logging of chat traffic.
        debugEnabled = enabled;
    }

    /** Seconds between presences while logged in (no presence is sent: there is no server). */
    public static synchronized void setDefaultAutoSendPresenceInterval(int seconds) {
        defaultAutoSendPresenceInterval = seconds;
    }

    public synchronized boolean isLoggedIn() {
        return loggedIn;
    }

    /** The user logged in with, or null. */
    public synchronized QBUser getUser() {
        return user;
    }

    /**
     * Succeeds for the user id and password of the session QBUsers.signIn opened; fails with
     * "You have already logged in chat" when logged in already, and "Unauthorized" otherwise.
     */
    public void login(final QBUser user, final QBEntityCallback<QBUser> callback) {
        QBResponseException error = null;
        synchronized (this) {
            QBSessionParameters session = QBSessionManager.getInstance().getSessionParameters();
            if (loggedIn) {
                error = new QBResponseException("You have already logged in chat");
            } else if (user == null || user.getId() == null || user.getPassword() == null || session == null
                    || !user.getId().equals(session.getUserId())
                    || !user.getPassword().equals(session.getUserPassword())) {
                error = new QBResponseException("Unauthorized");
            } else {
                this.user = user;
                loggedIn = true;
            }
        }
        answer(callback, user, error);
    }

    public void logout(final QBEntityCallback<Void> callback) {
        QBResponseException error = null;
        synchronized (this) {
            if (!loggedIn) {
                error = new QBResponseException("You have not logged in");
            } else {
                loggedIn = false;
                user = null;
            }
        }
        answer(callback, null, error);
    }

    /** Drops the connection state; getInstance() answers a new service afterwards. */
    public void destroy() {
        synchronized (this) {
            loggedIn = false;
            user = null;
            signalingManager = null;
        }
        synchronized (QBChatService.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }

    public synchronized QBPingManager getPingManager() {
        if (pingManager == null) {
            pingManager = new QBPingManager(this);
        }
        return pingManager;
    }

    public synchronized QBVideoChatWebRTCSignalingManager getVideoChatWebRTCSignalingManager() {
        if (signalingManager == null) {
            signalingManager = new QBVideoChatWebRTCSignalingManager();
        }
        return signalingManager;
    }

    static <T> void answer(final QBEntityCallback<T> callback, final T result,
                                   final QBResponseException error) {
        if (callback == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    callback.onError(error);
                } else {
                    callback.onSuccess(result, new Bundle());
                }
            }
        });
    }
}
