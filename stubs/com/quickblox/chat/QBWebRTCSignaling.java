// Stand-in for the QuickBlox Android SDK (com.quickblox:quickblox-android-sdk-chat).
package com.quickblox.chat;

/** The signaling that carries WebRTC call offers and answers. */
public class QBWebRTCSignaling implements QBSignaling {
}
