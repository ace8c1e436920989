// Stand-in for the QuickBlox Android SDK (com.quickblox:quickblox-android-sdk-chat): there is no
// chat server, so no remote signaling is ever created and the listeners are only kept.
package com.quickblox.chat;

import com.quickblox.chat.listeners.QBVideoChatSignalingManagerListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Holds the listeners for new WebRTC signaling channels of the chat connection. */
public class QBVideoChatWebRTCSignalingManager {
    private final List<QBVideoChatSignalingManagerListener> listeners = new CopyOnWriteArrayList<>();

    QBVideoChatWebRTCSignalingManager() {
    }

    public void addSignalingManagerListener(QBVideoChatSignalingManagerListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeSignalingManagerListener(QBVideoChatSignalingManagerListener listener) {
        listeners.remove(listener);
    }
}
