// Stand-in for the Firebase Realtime Database SDK (com.google.firebase:firebase-database).
package com.google.firebase.database;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** An unchanging copy of the data at a reference or query; children come in the query's order. */
public class DataSnapshot {
    private final DatabaseReference ref;
    private final Object node;
    private final List<String> order;

    DataSnapshot(DatabaseReference ref, Object node, List<String> order) {
        this.ref = ref;
        this.node = node;
        this.order = order;
    }

    @Nullable
    public String getKey() {
        return ref.getKey();
    }

    @NonNull
    public DatabaseReference getRef() {
        return ref;
    }

    public boolean exists() {
        return node != null;
    }

    public boolean hasChildren() {
        return node instanceof Map;
    }

    /**
     * Firebase's hasChild throws a DatabaseException for a path with characters such as '.', '#',
     * '$', '[' or ']'; this stub does not check the path.
     */
    public boolean hasChild(@NonNull String path) {
        return LocalDatabase.nodeAt(node, LocalDatabase.join("", path)) != null;
    }

    @NonNull
    public DataSnapshot child(@NonNull String path) {
        DatabaseReference childRef = ref.child(path);
        return new DataSnapshot(childRef, LocalDatabase.nodeAt(node, LocalDatabase.join("", path)), null);
    }

    public long getChildrenCount() {
        return node instanceof Map ? ((Map<?, ?>) node).size() : 0;
    }

    @NonNull
    public Iterable<DataSnapshot> getChildren() {
        if (!(node instanceof Map)) {
            return Collections.emptyList();
        }
        Map<?, ?> children = (Map<?, ?>) node;
        List<DataSnapshot> list = new ArrayList<>();
        for (String key : LocalDatabase.keys(node, order)) {
            list.add(new DataSnapshot(ref.child(key), children.get(key), null));
        }
        return list;
    }

    /** Map, List, Long, Double, String, Boolean or null, as Firebase gives them. */
    @Nullable
    public Object getValue() {
        return LocalDatabase.toJava(node, order);
    }

    @Nullable
    public <T> T getValue(@NonNull Class<T> valueType) {
        return LocalDatabase.convert(getValue(), valueType);
    }

    @Nullable
    public <T> T getValue(@NonNull GenericTypeIndicator<T> t) {
        Type type = ((ParameterizedType) t.getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        return LocalDatabase.convert(getValue(), type);
    }
}
