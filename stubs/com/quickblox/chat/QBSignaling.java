// Stand-in for the QuickBlox Android SDK (com.quickblox:quickblox-android-sdk-chat).
package com.quickblox.chat;

/** A signaling channel to one peer over chat. */
public interface QBSignaling {
}
