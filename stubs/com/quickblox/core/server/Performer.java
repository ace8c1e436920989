// Stand-in for the QuickBlox Android SDK (com.quickblox:quickblox-android-sdk-core).
package com.quickblox.core.server;

import com.quickblox.core.QBEntityCallback;

/** A prepared request. */
public interface Performer<T> {
    /** Runs the request; the callback is called on the main thread. */
    void performAsync(QBEntityCallback<T> callback);
}
