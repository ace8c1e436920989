/*
 * Local cache of call users, one row per user id with login and full name. A process-wide instance
 * opened on the application context is written by saveUser, for example when a call arrives.
 * getUserById and getUsersByIds read it when a screen needs names for ids.
 */
package ml.lenali.lenafrica.call.audiovideo.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quickblox.users.model.QBUser;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the QuickBlox users the app has seen (id, login, full name) in a local database, so call
 * screens can name a caller known only by id.
 */
public class QbUsersDbManager extends SQLiteOpenHelper {

    private static final String DB_NAME = "qb_users.db";
    private static final String TABLE = "users";
    private static final String COLUMN_ID = "id";
    private static final String COLUMN_LOGIN = "login";
    private static final String COLUMN_FULL_NAME = "full_name";

    /**
     * Shared by all callers and built on the application context, so no activity is held.
     */
    private static QbUsersDbManager instance;

    private QbUsersDbManager(Context context) {
        // Schema version 1; onCreate builds the table the first time the database is opened.
        super(context, DB_NAME, null, 1);
    }

    public static synchronized QbUsersDbManager getInstance(Context context) {
        if (instance == null) {
            instance = new QbUsersDbManager(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // id is the INTEGER PRIMARY KEY, so two rows can never share an id.
        db.execSQL("CREATE TABLE " + TABLE + " (" + COLUMN_ID + " INTEGER PRIMARY KEY, "
                + COLUMN_LOGIN + " TEXT, " + COLUMN_FULL_NAME + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * A user seen again replaces the stored row.
     */
    public void saveUser(QBUser user) {
        // A user without an id has no row key and is ignored.
        if (user == null || user.getId() == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(COLUMN_ID, user.getId());
        values.put(COLUMN_LOGIN, user.getLogin());
        values.put(COLUMN_FULL_NAME, user.getFullName());
        // CONFLICT_REPLACE deletes the old row with the same id and inserts the new one, so a
        // later save with a null full name overwrites a stored name.
        getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public QBUser getUserById(Integer id) {
        if (id == null) {
            return null;
        }
        QBUser user = null;
        Cursor cursor = getReadableDatabase().query(TABLE, null, COLUMN_ID + " = ?",
                new String[]{String.valueOf(id)}, null, null, null);
        // No match leaves user null; the cursor is closed on both paths.
        if (cursor.moveToFirst()) {
            user = readUser(cursor);
        }
        cursor.close();
        return user;
    }

    /**
     * The stored users among the given ids; ids never seen are left out.
     */
    public ArrayList<QBUser> getUsersByIds(List<Integer> ids) {
        ArrayList<QBUser> users = new ArrayList<>();
        if (ids == null) {
            return users;
        }
        // One query per id, with results in the order of ids; a repeated id appears twice and a
        // null id is skipped.
        for (Integer id : ids) {
            QBUser user = getUserById(id);
            if (user != null) {
                users.add(user);
            }
        }
        return users;
    }

    private QBUser readUser(Cursor cursor) {
        QBUser user = new QBUser();
        // The query selects all columns, so every index lookup succeeds.
        user.setId(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_ID)));
        user.setLogin(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_LOGIN)));
        user.setFullName(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_FULL_NAME)));
        return user;
    }
}
