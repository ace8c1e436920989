/*
 * Abstract message list base that also serves as cursor loader callbacks, holding a shared static
 * context key and database root.
 */
package ml.lenali.lenafrica;

import android.database.Cursor;

import androidx.loader.app.LoaderManager;

import com.google.firebase.database.DatabaseReference;

public abstract class LenaLoaderListFragment extends LenaMessagesListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    public static String contextKey;
    public static DatabaseReference rootReference;
}
