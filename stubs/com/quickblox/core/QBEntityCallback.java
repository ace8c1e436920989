// Stand-in for the QuickBlox Android SDK (com.quickblox:quickblox-android-sdk-core).
package com.quickblox.core;

import android.os.Bundle;

import com.quickblox.core.exception.QBResponseException;

/** Result of an asynchronous request; called on the main thread. */
public interface QBEntityCallback<T> {
    void onSuccess(T result, Bundle params);

    void onError(QBResponseException e);
}
