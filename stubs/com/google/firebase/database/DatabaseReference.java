// Stand-in for the Firebase Realtime Database SDK (com.google.firebase:firebase-database).
package com.google.firebase.database;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class DatabaseReference extends Query {

    public interface CompletionListener {
        void onComplete(@Nullable DatabaseError error, @NonNull DatabaseReference ref);
    }

    DatabaseReference(LocalDatabase db, String path) {
        super(db, path, null, false, null, 0);
    }

    @NonNull
    public DatabaseReference child(@NonNull String pathString) {
        return new DatabaseReference(db, LocalDatabase.join(path, pathString));
    }

    /** A child with a new key; keys sort in creation order. */
    @NonNull
    public DatabaseReference push() {
        return child(db.pushId());
    }

    /** The last path segment, null for the root. */
    @Nullable
    public String getKey() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    /** The reference one level up, null for the root. */
    @Nullable
    public DatabaseReference getParent() {
        return path.isEmpty() ? null : new DatabaseReference(db, path.substring(0, Math.max(path.lastIndexOf('/'), 0)));
    }

    @NonNull
    public Task<Void> setValue(@Nullable Object value) {
        db.write(Collections.singletonMap(path, value));
        // The task is already complete when returned, unlike Firebase's, which completes only once
        // the server has accepted the write.
        return Tasks.forResult(null);
    }

    /** The priority is accepted and not kept (nothing orders by priority). */
    @NonNull
    public Task<Void> setValue(@Nullable Object value, @Nullable Object priority) {
        return setValue(value);
    }

    public void setValue(@Nullable Object value, @Nullable CompletionListener listener) {
        setValue(value);
        db.complete(listener, this);
    }

    public void setValue(@Nullable Object value, @Nullable Object priority, @Nullable CompletionListener listener) {
        setValue(value, listener);
    }

    /** Keys are paths relative to this reference; all are written together, null deletes. */
    public void updateChildren(@NonNull Map<String, Object> update, @Nullable CompletionListener listener) {
        // Overlapping paths are written one after another in map order, unlike Firebase, which
        // rejects an update where one key is an ancestor of another.
        Map<String, Object> absolute = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : update.entrySet()) {
            absolute.put(LocalDatabase.join(path, entry.getKey()), entry.getValue());
        }
        db.write(absolute);
        db.complete(listener, this);
    }

    @NonNull
    public Task<Void> removeValue() {
        return setValue(null);
    }
}
