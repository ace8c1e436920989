// Stand-in for the Firebase Storage SDK (com.google.firebase:firebase-storage).
package com.google.firebase.storage;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StorageReference {
    final FirebaseStorage storage;
    final String bucket;
    /** Path in the bucket without leading '/', "" for the root. */
    final String path;

    StorageReference(FirebaseStorage storage, String bucket, String path) {
        this.storage = storage;
        this.bucket = bucket;
        this.path = path;
    }

    @NonNull
    public StorageReference child(@NonNull String pathString) {
        StringBuilder joined = new StringBuilder(path);
        for (String segment : pathString.split("/")) {
            if (!segment.isEmpty()) {
                joined.append(joined.length() > 0 ? "/" : "").append(segment);
            }
        }
        return new StorageReference(storage, bucket, joined.toString());
    }

    /** Copies the file on a worker thread; listeners of the task are called on the main thread. */
    @NonNull
    public UploadTask putFile(@NonNull Uri uri, @Nullable StorageMetadata metadata) {
        UploadTask task = new UploadTask(this, uri, metadata);
        synchronized (storage.activeUploads) {
            storage.activeUploads.add(task);
        }
        task.start();
        return task;
    }

    /** Unfinished uploads to this reference or below it. */
    @NonNull
    public List<UploadTask> getActiveUploadTasks() {
        List<UploadTask> tasks = new ArrayList<>();
        synchronized (storage.activeUploads) {
            for (UploadTask task : storage.activeUploads) {
                StorageReference target = task.reference;
                if (target.bucket.equals(bucket)
                        && (path.isEmpty() || target.path.equals(path) || target.path.startsWith(path + "/"))) {
                    tasks.add(task);
                }
            }
        }
        return tasks;
    }

    /** A file: Uri of the stored copy. */
    @NonNull
    public Task<Uri> getDownloadUrl() {
        File file = storage.fileFor(this);
        // The returned task is already complete, unlike Firebase Storage, which gets the download
        // URL from the server and gives an https address.
        if (!file.isFile()) {
            return Tasks.forException(new FirebaseException("Object does not exist at location."));
        }
        return Tasks.forResult(Uri.fromFile(file));
    }
}
