// Stand-in for the Firebase Storage SDK (com.google.firebase:firebase-storage).
package com.google.firebase.storage;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.firebase.FirebaseApp;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Objects are files under <app files dir>/firebase-storage/<bucket>/<path>. The Context and the
 * default bucket come from FirebaseApp.getInstance().
 */
public class FirebaseStorage {
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    /** Uploads not yet finished. */
    final List<UploadTask> activeUploads = new ArrayList<>();

    private FirebaseStorage() {
    }

    @NonNull
    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    /** The root of the app's default bucket (FirebaseOptions storage bucket). */
    @NonNull
    public StorageReference getReference() {
        String bucket = FirebaseApp.getInstance().getOptions().getStorageBucket();
        return new StorageReference(this, bucket == null ? "" : bucket, "");
    }

    /** Takes gs://bucket/path. */
    @NonNull
    public StorageReference getReferenceFromUrl(@NonNull String fullUrl) {
        if (!fullUrl.startsWith("gs://")) {
            throw new IllegalArgumentException("The storage Uri could not be parsed.");
        }
        String rest = fullUrl.substring("gs://".length());
        int slash = rest.indexOf('/');
        StorageReference bucketRoot = new StorageReference(this, slash < 0 ? rest : rest.substring(0, slash), "");
        return slash < 0 ? bucketRoot : bucketRoot.child(rest.substring(slash + 1));
    }

    Context context() {
        return FirebaseApp.getInstance().getApplicationContext();
    }

    File fileFor(StorageReference ref) {
        File bucketDir = new File(new File(context().getFilesDir(), "firebase-storage"), ref.bucket);
        return new File(bucketDir, ref.path);
    }
}
