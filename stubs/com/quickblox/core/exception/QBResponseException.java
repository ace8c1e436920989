// Stand-in for the QuickBlox Android SDK (com.quickblox:quickblox-android-sdk-core).
package com.quickblox.core.exception;

/** A failed request; the message says why. */
public class QBResponseException extends Exception {
    private static final long serialVersionUID = 1L;

    public QBResponseException(String message) {
        super(message);
    }
}
