/*
 * Empty QuickBlox callback, so callers can override only the outcome they care about and get a
 * no-op for the other.
 */
package ml.lenali.lenafrica.call.audiovideo.utils;

import android.os.Bundle;

import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;

public class QBEntityCallbackImpl<T> implements QBEntityCallback<T> {

    @Override
    public void onSuccess(T result, Bundle params) {

    }

    @Override
    public void onError(QBResponseException responseException) {

    }
}
