// Stand-in for the QuickBlox Android SDK (com.quickblox:quickblox-android-sdk-core): holds the
// application id the app sets; nothing is sent anywhere.
package com.quickblox.auth.session;

import android.content.Context;

/** The QuickBlox application id and keys of this process. */
public class QBSettings {
    private static final QBSettings INSTANCE = new QBSettings();

    private String applicationId;

    private QBSettings() {
    }

    public static QBSettings getInstance() {
        return INSTANCE;
    }

    /**
     * Only the application id is kept; the context, authorization key and secret are dropped,
     * whereas the SDK keeps them to authenticate its requests.
     */
    public synchronized QBSettings init(Context context, String applicationId, String authorizationKey,
                                        String authorizationSecret) {
        this.applicationId = applicationId;
        return this;
    }

    public synchronized QBSettings setAccountKey(String accountKey) {
        return this;
    }

    /** Null until init is called; the users requests fail while it is null. */
    public synchronized String getApplicationId() {
        return applicationId;
    }
}
