// Stand-in for the QuickBlox Android SDK (com.quickblox:quickblox-android-sdk-videochat-webrtc).
package com.quickblox.videochat.webrtc.exception;

/** A failure inside a call session (never raised by the stand-in). */
public class QBRTCException extends Exception {
    private static final long serialVersionUID = 1L;

    public QBRTCException(String message) {
        super(message);
    }
}
