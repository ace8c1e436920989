// Stand-in for FirebaseUI's database module (com.firebaseui:firebase-ui-database).
package com.firebase.ui.database;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

/** A RecyclerView adapter mirroring a query's children between startListening() and stopListening(). */
public abstract class FirebaseRecyclerAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    private static final String TAG = "FirebaseRecyclerAdapter";

    private final Query query;
    private final Class<T> modelClass;
    private final List<DataSnapshot> snapshots = new ArrayList<>();
    private boolean listening;

    private final ChildEventListener childListener = new ChildEventListener() {
        @Override
        public void onChildAdded(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {
            int index = indexAfter(previousChildName);
            snapshots.add(index, snapshot);
            notifyItemInserted(index);
        }

        @Override
        public void onChildChanged(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {
            int index = indexOf(snapshot.getKey());
            snapshots.set(index, snapshot);
            notifyItemChanged(index);
        }

        @Override
        public void onChildRemoved(@NonNull DataSnapshot snapshot) {
            int index = indexOf(snapshot.getKey());
            snapshots.remove(index);
            notifyItemRemoved(index);
        }

        @Override
        public void onChildMoved(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {
            int from = indexOf(snapshot.getKey());
            snapshots.remove(from);
            int to = indexAfter(previousChildName);
            snapshots.add(to, snapshot);
            notifyItemMoved(from, to);
        }

        @Override
        public void onCancelled(@NonNull DatabaseError error) {
            onError(error);
        }
    };

    // The query's value event comes after the child events of the same change.
    private final ValueEventListener valueListener = new ValueEventListener() {
        @Override
        public void onDataChange(@NonNull DataSnapshot snapshot) {
            onDataChanged();
        }

        @Override
        public void onCancelled(@NonNull DatabaseError error) {
            onError(error);
        }
    };

    /**
     * Listening never follows a lifecycle here, unlike FirebaseUI, which starts and stops the
     * adapter with a lifecycle owner given in the options.
     */
    public FirebaseRecyclerAdapter(@NonNull FirebaseRecyclerOptions<T> options) {
        query = options.query;
        modelClass = options.modelClass;
    }

    public void startListening() {
        if (!listening) {
            listening = true;
            query.addChildEventListener(childListener);
            query.addValueEventListener(valueListener);
        }
    }

    public void stopListening() {
        if (listening) {
            listening = false;
            query.removeEventListener(childListener);
            query.removeEventListener(valueListener);
            snapshots.clear();
        }
        notifyDataSetChanged();
    }

    @NonNull
    public T getItem(int position) {
        // Each call converts the snapshot again; FirebaseUI instead caches each parsed model until
        // that child's snapshot changes.
        return snapshots.get(position).getValue(modelClass);
    }

    @NonNull
    public DatabaseReference getRef(int position) {
        return snapshots.get(position).getRef();
    }

    @Override
    public int getItemCount() {
        return listening ? snapshots.size() : 0;
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        onBindViewHolder(holder, position, getItem(position));
    }

    protected abstract void onBindViewHolder(@NonNull VH holder, int position, @NonNull T model);

    /** Called after each batch of child events. */
    public void onDataChanged() {
    }

    public void onError(@NonNull DatabaseError error) {
        Log.w(TAG, error.toException());
    }

    private int indexOf(String key) {
        for (int i = 0; i < snapshots.size(); i++) {
            if (snapshots.get(i).getKey().equals(key)) {
                return i;
            }
        }
        throw new IllegalArgumentException("Key not found: " + key);
    }

    private int indexAfter(String previousChildName) {
        return previousChildName == null ? 0 : indexOf(previousChildName) + 1;
    }
}
