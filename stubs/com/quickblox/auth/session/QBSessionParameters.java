// Stand-in for the QuickBlox Android SDK (com.quickblox:quickblox-android-sdk-core).
package com.quickblox.auth.session;

/** The user a REST session was opened for by QBUsers.signIn. */
public class QBSessionParameters {
    private final Integer userId;
    private final String userPassword;

    public QBSessionParameters(Integer userId, String userPassword) {
        this.userId = userId;
        this.userPassword = userPassword;
    }

    public Integer getUserId() {
        return userId;
    }

    public String getUserPassword() {
        return userPassword;
    }
}
