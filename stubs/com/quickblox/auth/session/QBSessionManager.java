// Stand-in for the QuickBlox Android SDK (com.quickblox:quickblox-android-sdk-core).
package com.quickblox.auth.session;

/** The REST session of this process: set by a successful QBUsers.signIn, null before. */
public class QBSessionManager {
    private static final QBSessionManager INSTANCE = new QBSessionManager();

    private QBSessionParameters sessionParameters;

    private QBSessionManager() {
    }

    public static QBSessionManager getInstance() {
        return INSTANCE;
    }

    public synchronized QBSessionParameters getSessionParameters() {
        return sessionParameters;
    }

    public synchronized void setSessionParameters(QBSessionParameters sessionParameters) {
        this.sessionParameters = sessionParameters;
    }
}
