// Stand-in for the QuickBlox Android SDK (com.quickblox:quickblox-android-sdk-chat).
package com.quickblox.chat.listeners;

import com.quickblox.chat.QBSignaling;

/** Told when a signaling channel is created, by this device or by a remote caller. */
public interface QBVideoChatSignalingManagerListener {
    void signalingCreated(QBSignaling signaling, boolean createdLocally);
}
