// Stand-in for the QuickBlox Android SDK (com.quickblox:quickblox-android-sdk-core): holds the
// application credentials the app sets; nothing is sent anywhere.
package com.quickblox.auth.session;

import android.content.Context;

/** The QuickBlox application id and keys of this process. */
public class QBSettings {
    private static final QBSettings INSTANCE = new QBSettings();

    private String applicationId;
    private String authorizationKey;
    private String authorizationSecret;
    private String accountKey;

    private QBSettings() {
    }

    public static QBSettings getInstance() {
        return INSTANCE;
    }

    public synchronized QBSettings init(Context context, String applicationId, String authorizationKey,
                                        String authorizationSecret) {
        this.applicationId = applicationId;
        this.authorizationKey = authorizationKey;
        this.authorizationSecret = authorizationSecret;
        return this;
    }

    public synchronized QBSettings setAccountKey(String accountKey) {
        this.accountKey = accountKey;
        return this;
    }

    /** Null until init is called; the users requests fail while it is null. */
    public synchronized String getApplicationId() {
        return applicationId;
    }

    public synchronized String getAuthorizationKey() {
        return authorizationKey;
    }

    public synchronized String getAuthorizationSecret() {
        return authorizationSecret;
    }

    public synchronized String getAccountKey() {
        return accountKey;
    }
}
