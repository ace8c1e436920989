// Stand-in for the Firebase Storage SDK (com.google.firebase:firebase-storage).
package com.google.firebase.storage;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

/** Copies a local file into the storage directory on a worker thread; listeners are called on the main thread. */
public class UploadTask extends Task<UploadTask.TaskSnapshot> {
    private static final int CHUNK_SIZE = 256 * 1024;

    final StorageReference reference;
    private final Uri source;
    private final StorageMetadata metadata;
    private final TaskCompletionSource<TaskSnapshot> completion = new TaskCompletionSource<>();
    private final List<OnProgressListener<? super TaskSnapshot>> progressListeners = new CopyOnWriteArrayList<>();
    private boolean canceled;
    private boolean stored;

    public class TaskSnapshot {
        private final long bytesTransferred;
        private final long totalByteCount;
        private final StorageMetadata snapshotMetadata;

        TaskSnapshot(long bytesTransferred, long totalByteCount, StorageMetadata snapshotMetadata) {
            this.bytesTransferred = bytesTransferred;
            this.totalByteCount = totalByteCount;
            this.snapshotMetadata = snapshotMetadata;
        }

        public long getBytesTransferred() {
            return bytesTransferred;
        }

        /** -1 while the size of a non-file Uri is unknown. */
        public long getTotalByteCount() {
            return totalByteCount;
        }

        /** The stored object's metadata once the upload has succeeded, else null. */
        @Nullable
        public StorageMetadata getMetadata() {
            return snapshotMetadata;
        }
    }

    UploadTask(StorageReference reference, Uri source, StorageMetadata metadata) {
        this.reference = reference;
        this.source = source;
        this.metadata = metadata;
    }

    void start() {
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                upload();
            }
        }, "UploadTask " + reference.path);
        worker.setDaemon(true);
        worker.start();
    }

    private void upload() {
        File part = null;
        long done = 0;
        Exception error = null;
        try {
            // The bytes go to a local file that FirebaseStorage.fileFor picks for this reference,
            // whereas Firebase Storage sends them to a Cloud Storage bucket.
            File target = reference.storage.fileFor(reference);
            part = new File(target.getPath() + ".part");
            boolean isFile = "file".equals(source.getScheme());
            long total = isFile ? new File(source.getPath()).length() : -1;
            target.getParentFile().mkdirs();
            InputStream opened = isFile ? new FileInputStream(source.getPath())
                    : reference.storage.context().getContentResolver().openInputStream(source);
            try (InputStream in = opened; OutputStream out = new FileOutputStream(part)) {
                postProgress(new TaskSnapshot(0, total, null));
                byte[] buffer = new byte[CHUNK_SIZE];
                int read;
                while (!isCanceled() && (read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    done += read;
                    postProgress(new TaskSnapshot(done, total, null));
                }
            }
            synchronized (this) {
                if (!canceled) {
                    if (target.exists() && !target.delete() || !part.renameTo(target)) {
                        throw new IOException("Cannot store " + target);
                    }
                    stored = true;
                }
            }
        } catch (IOException | RuntimeException e) {
            // Every failure here, and a cancellation below, reaches the failure listeners as a
            // plain FirebaseException, whereas Firebase Storage reports a StorageException that
            // carries an error code.
            error = new FirebaseException("An unknown error occurred: " + e.getMessage(), e);
        }
        synchronized (reference.storage.activeUploads) {
            reference.storage.activeUploads.remove(this);
        }
        if (stored) {
            StorageMetadata storedMetadata = new StorageMetadata(metadata, reference, done, System.currentTimeMillis());
            completion.setResult(new TaskSnapshot(done, done, storedMetadata));
        } else {
            if (part != null) {
                part.delete();
            }
            completion.setException(isCanceled() ? new FirebaseException("The operation was cancelled.") : error);
        }
    }

    private void postProgress(final TaskSnapshot snapshot) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (OnProgressListener<? super TaskSnapshot> listener : progressListeners) {
                    listener.onProgress(snapshot);
                }
            }
        });
    }

    /** Stops the copy; the failure listeners then get "The operation was cancelled.". */
    public synchronized boolean cancel() {
        if (stored || completion.getTask().isComplete()) {
            return false;
        }
        canceled = true;
        return true;
    }

    @NonNull
    public UploadTask addOnProgressListener(@NonNull OnProgressListener<? super TaskSnapshot> listener) {
        progressListeners.add(listener);
        return this;
    }

    /** Accepted; this stand-in never pauses (nothing calls pause()). */
    @NonNull
    public UploadTask addOnPausedListener(@NonNull OnPausedListener<? super TaskSnapshot> listener) {
        return this;
    }

    @Override
    public boolean isComplete() {
        return completion.getTask().isComplete();
    }

    @Override
    public boolean isSuccessful() {
        return completion.getTask().isSuccessful();
    }

    @Override
    public synchronized boolean isCanceled() {
        return canceled;
    }

    @Override
    public TaskSnapshot getResult() {
        return completion.getTask().getResult();
    }

    @Override
    public <X extends Throwable> TaskSnapshot getResult(@NonNull Class<X> exceptionType) throws X {
        return completion.getTask().getResult(exceptionType);
    }

    @Nullable
    @Override
    public Exception getException() {
        return completion.getTask().getException();
    }

    @NonNull
    @Override
    public UploadTask addOnSuccessListener(@NonNull OnSuccessListener<? super TaskSnapshot> listener) {
        completion.getTask().addOnSuccessListener(listener);
        return this;
    }

    @NonNull
    @Override
    public UploadTask addOnSuccessListener(@NonNull Executor executor, @NonNull OnSuccessListener<? super TaskSnapshot> listener) {
        completion.getTask().addOnSuccessListener(executor, listener);
        return this;
    }

    @NonNull
    @Override
    public UploadTask addOnSuccessListener(@NonNull Activity activity, @NonNull OnSuccessListener<? super TaskSnapshot> listener) {
        completion.getTask().addOnSuccessListener(activity, listener);
        return this;
    }

    @NonNull
    @Override
    public UploadTask addOnFailureListener(@NonNull OnFailureListener listener) {
        completion.getTask().addOnFailureListener(listener);
        return this;
    }

    @NonNull
    @Override
    public UploadTask addOnFailureListener(@NonNull Executor executor, @NonNull OnFailureListener listener) {
        completion.getTask().addOnFailureListener(executor, listener);
        return this;
    }

    @NonNull
    @Override
    public UploadTask addOnFailureListener(@NonNull Activity activity, @NonNull OnFailureListener listener) {
        completion.getTask().addOnFailureListener(activity, listener);
        return this;
    }
}
