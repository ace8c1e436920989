/*
 * Serves ContentResolver calls on the contacts authority from an in-memory SQLite database, so
 * code under test reads the address book through the usual contact URIs. addContact and insertData
 * write through the resolver as an app would. insert and update notify observers of the whole
 * authority. query maps /contacts, /data and /raw_contacts to a view or a table and builds plain
 * SQL from the caller's projection, selection and sort order.
 */
package ml.lenali.lenafrica;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

/**
 * The device address book for tests: a small contacts provider under the real authority, in
 * SQLite, with raw contacts, data rows, the contacts and data views and the
 * aggregation exceptions that join a raw contact to a contact. Columns of a view that the real
 * provider lacks are missing here too.
 */
public class AddressBookProvider extends ContentProvider {

    /**
     * Created empty in onCreate; SQLiteDatabase.create(null) keeps it in memory only, so nothing
     * outlives the provider instance.
     */
    private SQLiteDatabase db;

    /** Registers a new, empty address book. */
    public static void install() {
        // Registering under ContactsContract.AUTHORITY routes the app's contact URIs here; each
        // call builds a new provider, so it starts empty.
        Robolectric.buildContentProvider(AddressBookProvider.class).create(ContactsContract.AUTHORITY);
    }

    /** Adds a contact as the phone's own address book app does: a name and one number. */
    public static long addContact(String name, String number) {
        ContentValues account = new ContentValues();
        account.put("account_type", "com.google");
        account.put("account_name", "owner@example.com");
        // The returned URI ends in the new row id; for example, .../raw_contacts/3 gives 3. That
        // id is also the contact id until an aggregation exception merges it.
        Uri raw = LenaliApplication.getInstance().getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, account);
        long rawId = Long.parseLong(raw.getLastPathSegment());
        insertData(rawId, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, name);
        insertData(rawId, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, number);
        return rawId;
    }

    /**
     * Fills only data1, which holds the name for a name row and the number for a phone row.
     */
    private static void insertData(long rawId, String mimetype, String data1) {
        ContentValues values = new ContentValues();
        values.put("raw_contact_id", rawId);
        values.put("mimetype", mimetype);
        values.put("data1", data1);
        LenaliApplication.getInstance().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                + " account_type TEXT, account_name TEXT, aggregation_mode INTEGER)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER,"
                + " mimetype TEXT, data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT)");
        // One row per contact_id. display_name comes from the name row of the lowest-id raw
        // contact that has one, lookup is the contact id as text, and has_phone_number is 1 if any
        // of its raw contacts has a phone row, otherwise 0. The photo is always NULL and the
        // contact is always visible.
        db.execSQL("CREATE VIEW view_contacts AS SELECT r.contact_id AS _id, CAST(r.contact_id AS TEXT) AS lookup,"
                + " (SELECT d.data1 FROM data d JOIN raw_contacts n ON d.raw_contact_id = n._id"
                + "  WHERE n.contact_id = r.contact_id AND d.mimetype = '" + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
                + "' ORDER BY n._id LIMIT 1) AS display_name,"
                + " NULL AS photo_thumb_uri, 1 AS in_visible_group,"
                + " EXISTS (SELECT 1 FROM data d JOIN raw_contacts n ON d.raw_contact_id = n._id"
                + "  WHERE n.contact_id = r.contact_id AND d.mimetype = '" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
                + "') AS has_phone_number FROM raw_contacts r GROUP BY r.contact_id");
        // sort_key is the display name, so sorting by it orders contacts by name.
        db.execSQL("CREATE VIEW view_contacts_sorted AS SELECT *, display_name AS sort_key FROM view_contacts");
        // Inner joins attach each data row to its contact. This always matches because insert
        // gives every raw contact a contact_id.
        db.execSQL("CREATE VIEW view_data AS SELECT d.*, r.contact_id AS contact_id, r.account_type AS account_type,"
                + " r.account_name AS account_name, c.display_name AS display_name, c.lookup AS lookup,"
                + " c.photo_thumb_uri AS photo_thumb_uri FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id"
                + " JOIN view_contacts c ON c._id = r.contact_id");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String path = uri.getPath();
        String table;
        if (path.equals("/contacts")) {
            table = "view_contacts_sorted";
        } else if (path.equals("/data")) {
            table = "view_data";
        } else if (path.equals("/raw_contacts")) {
            table = "raw_contacts";
        } else {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        StringBuilder sql = new StringBuilder("SELECT ");
        // Projection, selection and sort order are pasted in as text, so each column they name
        // must exist in the chosen view; only selectionArgs are bound as values.
        sql.append(projection == null ? "*" : String.join(", ", projection)).append(" FROM ").append(table);
        if (selection != null) {
            sql.append(" WHERE ").append(selection);
        }
        if (sortOrder != null) {
            sql.append(" ORDER BY ").append(sortOrder);
        }
        Cursor cursor = db.rawQuery(sql.toString(), selectionArgs);
        // Watching the whole authority lets observers of this cursor see the changes that insert
        // and update announce.
        cursor.setNotificationUri(getContext().getContentResolver(), ContactsContract.AUTHORITY_URI);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String path = uri.getPath();
        long id;
        if (path.equals("/raw_contacts")) {
            id = db.insert("raw_contacts", null, values);
            // A new raw contact is a contact of its own until an aggregation exception joins it.
            db.execSQL("UPDATE raw_contacts SET contact_id = _id WHERE _id = ? AND contact_id IS NULL", new Object[]{id});
        } else if (path.equals("/data")) {
            id = db.insert("data", null, values);
        } else {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
        // Appends the new id to the request URI, which is the form addContact parses.
        return Uri.withAppendedPath(uri, String.valueOf(id));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String path = uri.getPath();
        int count;
        if (path.equals("/data")) {
            count = db.update("data", values, selection, selectionArgs);
        } else if (path.equals("/aggregation_exceptions")) {
            // TYPE_KEEP_TOGETHER: the second raw contact joins the first one's contact.
            db.execSQL("UPDATE raw_contacts SET contact_id = (SELECT contact_id FROM raw_contacts WHERE _id = ?) WHERE _id = ?",
                    new Object[]{values.getAsLong("raw_contact_id1"), values.getAsLong("raw_contact_id2")});
            // Always reports 1, whatever number of rows the statement changed.
            count = 1;
        } else {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
