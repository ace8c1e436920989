package ml.lenali.lenafrica.adapters;

import androidx.annotation.NonNull;

import com.google.firebase.database.DatabaseError;

/**
 * Callback the adapters use to pass Firebase list changes and listen errors on to the screen that
 * hosts them.
 */
public interface LenaChangeEventListener {

    /**
     * Called when one or more items change. Do not modify adapter contents in this method. You may
     * want to update some UI element such as an empty message view.
     */
    void onDataChanged();

    /**
     * Called if there was any error during a database listen operation.
     *
     * @param databaseError the error that caused the failure
     */
    void onError(@NonNull DatabaseError databaseError);

}
