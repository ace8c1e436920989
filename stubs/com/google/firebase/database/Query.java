// Stand-in for the Firebase Realtime Database SDK (com.google.firebase:firebase-database).
package com.google.firebase.database;

import androidx.annotation.NonNull;

/** A path plus an order (by key unless orderByChild), an optional equalTo and limitToLast. */
public class Query {
    final LocalDatabase db;
    final String path;
    final String orderByChild;
    final boolean hasEqualTo;
    final Object equalTo;
    final int limitToLast;

    Query(LocalDatabase db, String path, String orderByChild, boolean hasEqualTo, Object equalTo, int limitToLast) {
        this.db = db;
        this.path = path;
        this.orderByChild = orderByChild;
        this.hasEqualTo = hasEqualTo;
        this.equalTo = equalTo;
        this.limitToLast = limitToLast;
    }

    @NonNull
    public ValueEventListener addValueEventListener(@NonNull ValueEventListener listener) {
        db.addListener(this, listener, null, false);
        return listener;
    }

    @NonNull
    public ChildEventListener addChildEventListener(@NonNull ChildEventListener listener) {
        db.addListener(this, null, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(@NonNull ValueEventListener listener) {
        db.addListener(this, listener, null, true);
    }

    public void removeEventListener(@NonNull ValueEventListener listener) {
        db.removeListener(path, listener);
    }

    public void removeEventListener(@NonNull ChildEventListener listener) {
        db.removeListener(path, listener);
    }

    /** Nothing to do: all data is local. */
    public void keepSynced(boolean keepSynced) {
    }

    @NonNull
    public Query orderByChild(@NonNull String path) {
        // Any earlier orderByChild or orderByKey is replaced without a check, unlike Firebase,
        // which throws IllegalArgumentException when orderBy calls are combined.
        return new Query(db, this.path, LocalDatabase.join("", path), hasEqualTo, equalTo, limitToLast);
    }

    @NonNull
    public Query orderByKey() {
        return new Query(db, path, null, hasEqualTo, equalTo, limitToLast);
    }

    @NonNull
    public Query equalTo(String value) {
        return new Query(db, path, orderByChild, true, value, limitToLast);
    }

    @NonNull
    public Query limitToLast(int limit) {
        if (limit <= 0) {
            throw new IllegalArgumentException("Limit must be a positive integer!");
        }
        // A second limitToLast replaces the first here, while Firebase throws
        // IllegalArgumentException when a limit is already set.
        return new Query(db, path, orderByChild, hasEqualTo, equalTo, limit);
    }

    @NonNull
    public DatabaseReference getRef() {
        return new DatabaseReference(db, path);
    }
}
