/*
 * Handles a successful Firebase Storage upload. It first removes the task from the service's
 * activeUploads map, using the same hashCode key that performUpload stored it under. It then asks
 * the storage reference in the snapshot metadata for its download URL and hands the result to a
 * DownloadUrlListener. If the snapshot has no metadata, it sends an error broadcast instead, and
 * the download-URL step never runs.
 */
package ml.lenali.lenafrica.services;

import com.google.android.gms.tasks.OnSuccessListener;

import android.content.Intent;
import android.net.Uri;

import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.UploadTask;

class UploadCompleteListener implements OnSuccessListener<UploadTask.TaskSnapshot> {
    final LenaFileUploadService service;
    final String parent;
    final String action;
    final Uri uri;
    final String category;
    final String type;
    final String subtype;
    final Intent intent;

    UploadCompleteListener(LenaFileUploadService service, String parent, String action, Uri uri, String category, String type, String subtype, Intent intent) {
        this.service = service;
        this.parent = parent;
        this.action = action;
        this.uri = uri;
        this.category = category;
        this.type = type;
        this.subtype = subtype;
        this.intent = intent;
    }

    @Override
    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
        // The key is built only when parent and action are set, matching the condition under which
        // performUpload added the task.
        if (parent != null && action != null && uri.toString() != null) {
            //compute a single key to save the active upload as
            String key = "" + (action + parent + uri.toString()).hashCode();
            if (service.activeUploads.containsKey(key)) {
                service.activeUploads.remove(key);
            }
        }

        final StorageMetadata metadata = taskSnapshot.getMetadata();
        if (metadata != null) {
            // Resolving the URL is another asynchronous request. Nothing is attached here for its
            // failure, so only success continues the flow.
            metadata.getReference().getDownloadUrl().addOnSuccessListener(new DownloadUrlListener(this, metadata));
        } else {
            service.broadcastError(intent, action, parent, "Unexpected error: Upload succeed but metadata is null");
        }
    }
}
