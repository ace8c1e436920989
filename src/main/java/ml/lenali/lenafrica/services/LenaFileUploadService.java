/*
 * Uploads local files to Firebase Storage as a started Android service and records the resulting
 * download URLs. Static helpers pack a request into intent extras and start the service. The
 * extras carry a command code, broadcast action, parent key, file path, category, type, subtype,
 * timestamp flag and metadata fields. handleIntent passes each intent to dispatchCommand, which
 * routes command 15 to queueUpload; queueUpload rebuilds StorageMetadata and calls performUpload.
 * performUpload stores the task in activeUploads and reports progress and errors as local
 * broadcasts on the caller's action. On success it chains UploadCompleteListener and
 * DownloadUrlListener, which call back into broadcastSuccess and the save methods here to write
 * URLs to the Realtime Database and UserPreference. handleIntent, performUpload and the save
 * methods rely on storageRoot, prefs and localBroadcast, which are set in onCreate and partly
 * nulled in onDestroy.
 */
package ml.lenali.lenafrica.services;

import com.google.android.gms.tasks.OnFailureListener;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnPausedListener;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import ml.lenali.lenafrica.AppUtils;
import ml.lenali.lenafrica.DatabaseRefs;
import ml.lenali.lenafrica.R;
import ml.lenali.lenafrica.models.LenaMessage;
import ml.lenali.lenafrica.preferences.UserPreference;

/**
 * The superclass receives the executor built in the constructor. Upload work continues in Firebase
 * task callbacks after performUpload returns, not on the executor thread that called it.
 */
public class LenaFileUploadService extends ConcurrentIntentService implements Loader.OnLoadCompleteListener<Cursor> {
    /**
     * Size of the fixed thread pool given to the superclass. It bounds worker threads, not the
     * number of UploadTasks in flight, because putFile returns before the transfer finishes.
     */
    public static final int MAX_CONCURRENT_UPLOADS = 5;
    /**
     * The category, type and subtype strings become storage path segments
     * (uid/category/type/subtype) in performUpload. DownloadUrlListener also matches them ignoring
     * case to choose the save handler.
     */
    public static final String categoryProfile = "profile";
    public static final String categoryPost = "post";
    public static final String categoryChat = "chat";
    public static final String typeAudio = "audio";
    public static final String typeImage = "image";
    public static final String typeVideo = "video";
    public static final String typeDocument = "document";
    public static final String subtypeName = "name";
    public static final String subtypeProfession = "profession";
    public static final String subtypeCity = "city";
    public static final String subtypeMusic = "music";
    public static final String subtypePhoto = "photo";
    public static final String subtypeThumbnail = "thumbnail";
    /**
     * subtypeVideo and subtypeAudio have the same values as typeVideo and typeAudio.
     * DownloadUrlListener never tests them, so they only shape the storage path.
     */
    public static final String subtypeVideo = "video";
    public static final String subtypeAudio = "audio";

    protected FirebaseStorage storage;
    /**
     * Root reference of the default bucket, set in onCreate and nulled in onDestroy.
     * performUpload, handleIntent and onTaskRemoved dereference it directly, so they need onCreate
     * to have run.
     */
    protected StorageReference storageRoot;
    /**
     * Cached uid for the storage path. performUpload asks DatabaseRefs again while it is null and
     * drops the upload if it is still null.
     */
    protected String userId;
    protected CursorLoader cursorLoader;
    /**
     * Node that childListener is attached to. It is non-null only after attachListeners has
     * attached, and detachListeners resets it.
     */
    DatabaseReference databaseRef;
    protected ChildEventListener childListener;
    /**
     * Assigned from UserPreference.getInstance() in onCreate. The profile save methods write to it
     * before checking the uid, and attachListeners reads it to decide whether to listen.
     */
    UserPreference prefs;
    /**
     * Upload tasks in flight, keyed by the decimal text of a String hashCode; performUpload shows
     * how the key is built. Entries are removed by the failure listener, UploadCompleteListener
     * and cancelUpload.
     */
    HashMap<String, UploadTask> activeUploads;
    /**
     * Null before onCreate and after onDestroy. Every broadcast helper checks it, so events in
     * those periods are dropped without error.
     */
    private LocalBroadcastManager localBroadcast;
    private NotificationManager notificationManager;
    /**
     * Command code of the latest intent seen by dispatchCommand; 0 when the extra is absent.
     */
    private int lastCommand;
    /**
     * Registered for the "new-push-event" action in handleIntent. For each event it reads the
     * message and from extras.
     */
    private BroadcastReceiver pushEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("message");
            String from = intent.getStringExtra("from");

        }
    };



    /**
     * Gives the superclass a fixed pool of MAX_CONCURRENT_UPLOADS threads. Each thread gets
     * minimum priority and the same name.
     */
    public LenaFileUploadService() {
        super(Executors.newFixedThreadPool(MAX_CONCURRENT_UPLOADS, new java.util.concurrent.ThreadFactory() {
            @Override
            public Thread newThread(@NonNull Runnable r) {
                Thread t = new Thread(r);
                t.setPriority(Thread.MIN_PRIORITY);
                t.setName("LenaConcurrentService-thread");
                return t;
            }
        }));
    }

    /**
     * The intent carries no extras, so dispatchCommand returns at once for it. The call only
     * ensures the service is running.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, LenaFileUploadService.class);
        AppUtils.startServiceCompat(context, intent);
    }

    /**
     * Sends command 2, which dispatchCommand routes to attachListeners. The PendingIntent is
     * attached only when non-null.
     */
    public static void startListening(Context context, PendingIntent pi) {
        final Intent intent = new Intent(context, LenaFileUploadService.class);
        intent.putExtra("command_to_service", 2);
        if (pi != null) {
            intent.putExtra("pending_result", pi);
        }
        AppUtils.startServiceCompat(context, intent);
    }

    public static void uploadCityAudio(Context context, String broadcastAction, String childKey, PendingIntent pi) {
        StorageMetadata.Builder builder = new StorageMetadata.Builder();
        builder.setContentType("audio/m4a");
        // The stored value is cast to String, so a preference holding another type throws
        // ClassCastException here.
        builder.setCustomMetadata("lena_language", (String) UserPreference.getInstance().getObject("lena_language"));
        builder.setCustomMetadata("content_description", "User profile city");
        builder.setCustomMetadata("content_title", "City");
        builder.setCustomMetadata("copyright", "Examplesoft");
        LenaFileUploadService.enqueueUpload(context, broadcastAction, LenaFileUploadService.categoryProfile, childKey, builder.build(), LenaFileUploadService.categoryProfile, LenaFileUploadService.typeAudio, LenaFileUploadService.subtypeCity, false, pi);
    }

    /**
     * Stamped, so performUpload inserts a millisecond folder and two uploads of a same-named file
     * get different storage paths. Type audio with subtype audio is routed to saveChatAudioUrl on
     * success.
     */
    public static void uploadPostAudio(Context context, String broadcastAction, String uploadId, String filepath, PendingIntent pi) {
        StorageMetadata.Builder builder = new StorageMetadata.Builder();
        builder.setContentType("audio/m4a");
        builder.setCustomMetadata("lena_language", (String) UserPreference.getInstance().getObject("lena_language"));
        builder.setCustomMetadata("content_description", "Post audio file");
        builder.setCustomMetadata("content_title", "Audio");
        builder.setCustomMetadata("copyright", "Examplesoft");
        LenaFileUploadService.enqueueUpload(context, broadcastAction, uploadId, filepath, builder.build(), LenaFileUploadService.categoryPost, LenaFileUploadService.typeAudio, LenaFileUploadService.subtypeAudio, true, pi);
    }

    /**
     * Packs an upload request under command 15. Each nullable argument is put only when non-null,
     * so queueUpload reads missing ones back as null. timestamped is always written.
     */
    public static void enqueueUpload(Context context, String broadcastAction, String uploadId, String filepath,
                                     @Nullable StorageMetadata metadata,
                                     @NonNull String cat, @NonNull String type, @NonNull String subtype, boolean stamped, PendingIntent pi) {
        Intent intent = new Intent(context, LenaFileUploadService.class);
        intent.putExtra("command_to_service", 15);
        if (broadcastAction != null) {
            intent.putExtra("sender", broadcastAction);
        }
        if (uploadId != null) {
            intent.putExtra("parent", uploadId);
        }
        if (filepath != null) {
            intent.putExtra("uri", filepath);
        }
        if (cat != null) {
            intent.putExtra("category", cat);
        }
        if (type != null) {
            intent.putExtra("type", type);
        }
        if (subtype != null) {
            intent.putExtra("subtype", subtype);
        }
        // Always present, so queueUpload never falls back to its default of false when the caller
        // passed true.
        intent.putExtra("timestamped", stamped);
        // Only the four standard content fields and the content_description and content_title
        // custom entries are copied into extras. Any other custom entry on the metadata stays
        // behind, and queueUpload rebuilds the metadata only from these extras.
        if (metadata != null) {
            if (metadata.getContentType() != null) {
                intent.putExtra("content_type", metadata.getContentType());
            }
            if (metadata.getContentLanguage() != null) {
                intent.putExtra("content_language", metadata.getContentLanguage());
            }
            if (metadata.getContentDisposition() != null) {
                intent.putExtra("content_disposition", metadata.getContentDisposition());
            }
            if (metadata.getContentEncoding() != null) {
                intent.putExtra("content_encoding", metadata.getContentEncoding());
            }
            if (metadata.getCustomMetadata("content_description") != null) {
                intent.putExtra("content_description", metadata.getCustomMetadata("content_description"));
            }
            if (metadata.getCustomMetadata("content_title") != null) {
                intent.putExtra("content_title", metadata.getCustomMetadata("content_title"));
            }
        }
        if (pi != null) {
            intent.putExtra("pending_result", pi);
        }
        // The service sees only the extras, so every value needed later must be put above this
        // call.
        AppUtils.startServiceCompat(context, intent);
    }

    /**
     * Writes one entry at the database root whose key is the parent string and whose value is the
     * download URL. updateChildren treats the key as a path, so parent can name a nested node. The
     * method returns without writing when parent, the metadata reference or the URL is null.
     */
    void saveUploadUrl(final Intent intent, String action, String parent, final StorageMetadata metadata,
                               @Nullable final Uri downloadUri /* can be null */) {
        if (parent == null || metadata.getReference() == null || downloadUri == null) {
            return;
        }
        Map<String, Object> messageMap = new HashMap<>();
        messageMap.put(parent, downloadUri.toString());
        DatabaseRefs.getRootRef().updateChildren(messageMap, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                // Runs whether or not the write failed, and only resets command_to_service on the
                // intent that started the upload.
                intent.putExtra("command_to_service", 0);
            }
        });
    }

    /**
     * Builds the storage path uid/category/type/subtype, adds a timestamp folder when stamped,
     * appends the file name, then starts putFile and attaches listeners. Example: uid u1, post,
     * image, photo, stamped at time 12345, file /x/a.jpg gives u1/post/image/photo/12345/a.jpg.
     * The method returns once the listeners are attached; results arrive later through them.
     */
    private void performUpload(Intent intent, final String action, final String parent, String filepath,
                               @Nullable StorageMetadata metadata, @NonNull String cat,
                               @NonNull String type, @NonNull String subtype, boolean stamped) {
        // filepath must be non-null, because new File(null) throws NullPointerException.
        // Uri.fromFile yields a file: URI whose last segment is the file name.
        Uri file = Uri.fromFile(new File(filepath));

        // onCreate may have read a null uid, so it is fetched again here. If it is still null the
        // method returns without any broadcast, and the caller receives neither progress nor
        // error.
        if (userId == null) {
            userId = DatabaseRefs.getLenaUid();
            if (userId == null) {
                return; // not authenticated
            }
        }

        StorageReference currentUserRef = storageRoot.child(userId);
        currentUserRef = currentUserRef.child(cat);
        currentUserRef = currentUserRef.child(type).child(subtype);
        // System.currentTimeMillis() at upload start becomes an extra path segment, so repeated
        // uploads of the same file name do not overwrite each other.
        if (stamped) {
            Long tsLong = System.currentTimeMillis();
            currentUserRef = currentUserRef.child(tsLong.toString());
        }
        // The object name is the local file's last path segment. For unstamped uploads, a later
        // file with the same name in the same category, type and subtype targets the same object.
        final StorageReference fileRef = currentUserRef.child(file.getLastPathSegment());

        final Uri localUri = file;
        final UploadTask uploadTask = fileRef.putFile(file, metadata);

        // Lazily created in case the field is unset when an upload starts.
        if (activeUploads == null) {
            activeUploads = new LinkedHashMap<>();
        }

        if (parent != null && action != null && localUri.toString() != null) {
            //compute a single key to save the active upload as
            String uploadId = "" + (action + parent + localUri.toString()).hashCode();
            // When a key is already present, the earlier task stays in the map and this one is not
            // stored.
            if (!activeUploads.containsKey(uploadId)) {
                //keep the upload task in a map so that it can be cancelled later
                activeUploads.put(uploadId, uploadTask);
            }
        }

        uploadTask.addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                // Computed as 100 × transferred / total in floating point. For example, 512 of
                // 2048 bytes gives 25.0, and a zero total yields NaN or infinity instead of an
                // exception.
                double percentage = (100.0 * (double) taskSnapshot.getBytesTransferred()) / (double) ((taskSnapshot.getTotalByteCount()));
                broadcastProgress(action, parent, percentage);
            }
        }).addOnPausedListener(new OnPausedListener<UploadTask.TaskSnapshot>() {

            @Override
            public void onPaused(UploadTask.TaskSnapshot taskSnapshot) {
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
                // Rebuilds the same key as above so the failed task leaves activeUploads.
                if (parent != null && action != null && localUri.toString() != null) {
                    //compute a single key to save the active upload as
                    String uploadId = "" + (action + parent + localUri.toString()).hashCode();
                    if (activeUploads.containsKey(uploadId)) {
                        activeUploads.remove(uploadId);
                    }
                }
                // The exception's localized message is sent as-is and may be null.
                broadcastError(intent, action, parent, exception.getLocalizedMessage());
            }
        }).addOnSuccessListener(new UploadCompleteListener(this, parent, action, localUri, cat, type, subtype, intent));
    }

    /**
     * Sends a local broadcast on the caller's action with result "error", the parent when present,
     * and the message. It then sets command_to_service to 0 on the originating intent. It returns
     * the intent_handled flag read from the broadcast intent, defaulting to false.
     */
    boolean broadcastError(Intent intent, String action, String parent, String error_message) {
        Intent broadcast = new Intent(action);
        broadcast.putExtra("result", "error");
        if (parent != null) {
            broadcast.putExtra("parent", parent);
        }
        broadcast.putExtra("error_message", error_message);

        if (localBroadcast != null) {
            localBroadcast.sendBroadcast(broadcast);
        }
        intent.putExtra("command_to_service", 0);

        return broadcast.getBooleanExtra("intent_handled", false);
    }

    /**
     * Emits one broadcast per Firebase progress callback with result "progress" and the percentage
     * as a double.
     */
    private boolean broadcastProgress(final String action, String parent, double percentage) {
        Intent progressIntent = new Intent(action);
        progressIntent.putExtra("result", "progress");
        if (parent != null) {
            progressIntent.putExtra("parent", parent);
        }
        progressIntent.putExtra("progress", percentage);

        if (localBroadcast != null) {
            localBroadcast.sendBroadcast(progressIntent);
        }

        return progressIntent.getBooleanExtra("intent_handled", false);
    }

    /**
     * download_url is added only when the metadata has a storage reference and the URL is
     * non-null. Path, name, size and the creation and update times are copied from the metadata.
     * metadata must be non-null because its getters are called without a check.
     */
    boolean broadcastSuccess(String action, String parent, final StorageMetadata metadata,
                             @Nullable final Uri downloadUri) {
        Intent broadcast = new Intent(action);
        broadcast.putExtra("result", "success");
        if (parent != null) {
            broadcast.putExtra("parent", parent);
        }
        if (metadata.getReference() != null && downloadUri != null) {
            broadcast.putExtra("download_url", downloadUri.toString());
        }
        if (metadata.getPath() != null) {
            broadcast.putExtra("path", metadata.getPath());
        }
        if (metadata.getName() != null) {
            broadcast.putExtra("name", metadata.getName());
        }
        broadcast.putExtra("size_bytes", metadata.getSizeBytes());
        broadcast.putExtra("creation_time_ms", metadata.getCreationTimeMillis());
        broadcast.putExtra("updated_time_ms", metadata.getUpdatedTimeMillis());

        if (localBroadcast != null) {
            localBroadcast.sendBroadcast(broadcast);
        }

        return broadcast.getBooleanExtra("intent_handled", false);
    }

    /**
     * Sends command 5, which dispatchCommand routes to onClearUploads.
     */
    public static void clearUploads(Context context, PendingIntent pi) {
        Intent intent = new Intent(context, LenaFileUploadService.class);
        intent.putExtra("command_to_service", 5);
        if (pi != null) {
            intent.putExtra("pending_result", pi);
        }
        AppUtils.startServiceCompat(context, intent);
    }

    private void onClearUploads(Intent intent) {
    }

    public static void uploadNameAudio(Context context, String broadcastAction, String uploadId, PendingIntent pi) {
        StorageMetadata.Builder builder = new StorageMetadata.Builder();
        builder.setContentType("audio/m4a");
        builder.setCustomMetadata("lena_language", (String) UserPreference.getInstance().getObject("lena_language"));
        builder.setCustomMetadata("content_description", "User profile name");
        builder.setCustomMetadata("content_title", "Name");
        builder.setCustomMetadata("copyright", "Examplesoft");
        LenaFileUploadService.enqueueUpload(context, broadcastAction, LenaFileUploadService.categoryProfile, uploadId, builder.build(), LenaFileUploadService.categoryProfile, LenaFileUploadService.typeAudio, LenaFileUploadService.subtypeName, false, pi);
    }

    /**
     * JPEG metadata, stamped, category post with type image and subtype photo. On success
     * DownloadUrlListener routes it to savePostPhotoUrl under the given parent key.
     */
    public static void uploadPostPhoto(Context context, String broadcastAction, String uploadId, String filepath, PendingIntent pi) {
        StorageMetadata.Builder builder = new StorageMetadata.Builder();
        builder.setContentType("image/jpg");
        builder.setCustomMetadata("lena_language", (String) UserPreference.getInstance().getObject("lena_language"));
        builder.setCustomMetadata("content_description", "Post photo file");
        builder.setCustomMetadata("content_title", "Photo");
        builder.setCustomMetadata("copyright", "Examplesoft");
        LenaFileUploadService.enqueueUpload(context, broadcastAction, uploadId, filepath, builder.build(), LenaFileUploadService.categoryPost, LenaFileUploadService.typeImage, LenaFileUploadService.subtypePhoto, true, pi);
    }

    void onChatDocumentUploaded(Intent intent, String action, String parent, final StorageMetadata metadata, @Nullable final Uri downloadUri) {
    }

    /**
     * Sends command 10, which dispatchCommand routes to onCancelAll.
     */
    public static void cancelAllUploads(Context context, PendingIntent pi) {
        Intent intent = new Intent(context, LenaFileUploadService.class);
        intent.putExtra("command_to_service", 10);
        if (pi != null) {
            intent.putExtra("pending_result", pi);
        }
        AppUtils.startServiceCompat(context, intent);
    }

    /**
     * Same argument layout as uploadNameAudio: uploadId is the local file path and categoryProfile
     * is the parent. Unstamped profile/image/photo, routed to saveProfilePhotoUrl on success.
     */
    public static void uploadProfilePhoto(Context context, String broadcastAction, String uploadId, PendingIntent pi) {
        StorageMetadata.Builder builder = new StorageMetadata.Builder();
        builder.setContentType("image/jpg");
        builder.setCustomMetadata("lena_language", (String) UserPreference.getInstance().getObject("lena_language"));
        builder.setCustomMetadata("content_description", "User profile photo");
        builder.setCustomMetadata("content_title", "Photo");
        builder.setCustomMetadata("copyright", "Examplesoft");
        LenaFileUploadService.enqueueUpload(context, broadcastAction, LenaFileUploadService.categoryProfile, uploadId, builder.build(), LenaFileUploadService.categoryProfile, LenaFileUploadService.typeImage, LenaFileUploadService.subtypePhoto, false, pi);
    }

    /**
     * Stamped post/image/thumbnail upload. On success it is routed to savePostThumbnailUrl, which
     * writes the URL under the parent key.
     */
    public static void uploadPostThumbnail(Context context, String broadcastAction, String uploadId, String filepath, PendingIntent pi) {
        StorageMetadata.Builder builder = new StorageMetadata.Builder();
        builder.setContentType("image/jpg");
        builder.setCustomMetadata("lena_language", (String) UserPreference.getInstance().getObject("lena_language"));
        builder.setCustomMetadata("content_description", "Post thumbnail file");
        builder.setCustomMetadata("content_title", "Thumbnail");
        builder.setCustomMetadata("copyright", "Examplesoft");
        LenaFileUploadService.enqueueUpload(context, broadcastAction, uploadId, filepath, builder.build(), LenaFileUploadService.categoryPost, LenaFileUploadService.typeImage, LenaFileUploadService.subtypeThumbnail, true, pi);
    }

    void onChatOtherUploaded(Intent intent, String action, String parent, final StorageMetadata metadata, @Nullable final Uri downloadUri) {
    }

    /**
     * Unstamped profile/audio/profession upload with uploadId in the file-path position. On
     * success it is routed to saveProfessionAudioUrl.
     */
    public static void uploadProfessionAudio(Context context, String broadcastAction, String uploadId, PendingIntent pi) {
        StorageMetadata.Builder builder = new StorageMetadata.Builder();
        builder.setContentType("audio/m4a");
        builder.setCustomMetadata("lena_language", (String) UserPreference.getInstance().getObject("lena_language"));
        builder.setCustomMetadata("content_description", "User profile profession");
        builder.setCustomMetadata("content_title", "Profession");
        builder.setCustomMetadata("copyright", "Examplesoft");
        LenaFileUploadService.enqueueUpload(context, broadcastAction, LenaFileUploadService.categoryProfile, uploadId, builder.build(), LenaFileUploadService.categoryProfile, LenaFileUploadService.typeAudio, LenaFileUploadService.subtypeProfession, false, pi);
    }

    /**
     * MP4 metadata, stamped. DownloadUrlListener routes post video on type alone, so the video
     * subtype reaches savePostVideoUrl.
     */
    public static void uploadPostVideo(Context context, String broadcastAction, String uploadId, String filepath, PendingIntent pi) {
        StorageMetadata.Builder builder = new StorageMetadata.Builder();
        builder.setContentType("video/mp4");
        builder.setCustomMetadata("lena_language", (String) UserPreference.getInstance().getObject("lena_language"));
        builder.setCustomMetadata("content_description", "Post video file");
        builder.setCustomMetadata("content_title", "Video");
        builder.setCustomMetadata("copyright", "Examplesoft");
        LenaFileUploadService.enqueueUpload(context, broadcastAction, uploadId, filepath, builder.build(), LenaFileUploadService.categoryPost, LenaFileUploadService.typeVideo, LenaFileUploadService.subtypeVideo, true, pi);
    }

    void onChatMusicUploaded(Intent intent, String action, String parent, final StorageMetadata metadata, @Nullable final Uri downloadUri) {
    }

    /**
     * Unstamped profile/image/thumbnail upload with uploadId in the file-path position. On success
     * it is routed to saveProfileThumbnailUrl.
     */
    public static void uploadProfileThumbnail(Context context, String broadcastAction, String uploadId, PendingIntent pi) {
        StorageMetadata.Builder builder = new StorageMetadata.Builder();
        builder.setContentType("image/jpg");
        builder.setCustomMetadata("lena_language", (String) UserPreference.getInstance().getObject("lena_language"));
        builder.setCustomMetadata("content_description", "User profile thumbnail");
        builder.setCustomMetadata("content_title", "Thumbnail");
        builder.setCustomMetadata("copyright", "Examplesoft");
        LenaFileUploadService.enqueueUpload(context, broadcastAction, LenaFileUploadService.categoryProfile, uploadId, builder.build(), LenaFileUploadService.categoryProfile, LenaFileUploadService.typeImage, LenaFileUploadService.subtypeThumbnail, false, pi);
    }

    /**
     * Builds the child listener once, then attaches it to the call-notification node. It attaches
     * only while none is attached and prefs holds lena_face_signed_in, so repeated command 2
     * intents do not add duplicate listeners.
     */
    private void attachListeners(@Nullable Intent intent) {
        if (childListener == null) {
            childListener = new ChildEventListener() {
                @Override
                public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                    if (!dataSnapshot.exists()) {
                        return;
                    }

                    // Each child is deleted as soon as it is seen, so every notification is
                    // consumed once. The snapshot keeps its data after the delete call, so it can
                    // still be read below.
                    if (dataSnapshot.getKey() != null) {
                        databaseRef.child(dataSnapshot.getKey()).setValue(null);
                    }
                    LenaMessage message = dataSnapshot.getValue(LenaMessage.class);
                    // Login is requested only when both the singleton from getInstance() and the
                    // prefs field report a call sign-in and a user. prefs is assigned from
                    // getInstance() in onCreate.
                    if (UserPreference.getInstance().contains("lena_call_signed_in")
                            && UserPreference.getInstance().hasQbUser()) {
                        if (prefs != null && prefs.contains("lena_call_signed_in")
                                && prefs.hasQbUser()) {
                            CallService.requestLogin(getApplicationContext());
                        }
                    }
                }

                @Override
                public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                    if (!dataSnapshot.exists()) {
                        return;
                    }
                }

                @Override
                public void onChildRemoved(DataSnapshot dataSnapshot) {

                    if (!dataSnapshot.exists()) {
                        return;
                    }
                }

                @Override
                public void onChildMoved(DataSnapshot dataSnapshot, String s) {
                    if (!dataSnapshot.exists()) {
                        return;
                    }
                }

                @Override
                public void onCancelled(DatabaseError firebaseError) {
                }
            };
        }
        // If getCallNotifRef() returns null, the listener stays built but unattached, and a later
        // command 2 tries again.
        if (databaseRef == null && prefs != null && prefs.contains("lena_face_signed_in")) {
            if (DatabaseRefs.getCallNotifRef() != null && childListener != null) {
                databaseRef = DatabaseRefs.getCallNotifRef();
                databaseRef.addChildEventListener(childListener);
            }
        }
    }

    /**
     * Same single-entry write as saveUploadUrl: parent is the root-relative path, and the URL
     * string is the value. It returns early on a null parent, reference or URL.
     */
    final void saveChatPhotoUrl(final Intent intent, String action, String parent, final StorageMetadata metadata,
                                     @Nullable final Uri downloadUri /* can be null */) {
        if (parent == null || metadata.getReference() == null || downloadUri == null) {
            return;
        }
        Map<String, Object> messageMap = new HashMap<>();
        messageMap.put(parent, downloadUri.toString());
        DatabaseRefs.getRootRef().updateChildren(messageMap, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                intent.putExtra("command_to_service", 0);
            }
        });
    }

    /**
     * Intents without extras are ignored. A missing command extra reads as 0, which matches no
     * case, and unknown codes are ignored too.
     */
    private void dispatchCommand(@Nullable Intent intent) {
        if (intent == null || intent.getExtras() == null) {
            return;
        }

        lastCommand = intent.getIntExtra("command_to_service", 0);
        switch (lastCommand) {
            case 2:
                attachListeners(intent);
                break;
            case 15:
                queueUpload(intent);
                break;
            case 10:
                onCancelAll();
                break;
            case 5:
                onClearUploads(intent);
                break;
            case 20:
                cancelUpload(intent);
                break;
        }
    }

    /**
     * Chat thumbnail variant of the parent-to-URL write, with the same null checks and command
     * reset.
     */
    final void saveChatThumbnailUrl(final Intent intent, String action, String parent, final StorageMetadata metadata,
                                     @Nullable final Uri downloadUri /* can be null */) {
        if (parent == null || metadata.getReference() == null || downloadUri == null) {
            return;
        }
        Map<String, Object> messageMap = new HashMap<>();
        messageMap.put(parent, downloadUri.toString());
        DatabaseRefs.getRootRef().updateChildren(messageMap, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                intent.putExtra("command_to_service", 0);
            }
        });
    }

    /**
     * Chat video variant of the parent-to-URL write. The reset of command_to_service happens even
     * when the write fails.
     */
    final void saveChatVideoUrl(final Intent intent, String action, String parent, final StorageMetadata metadata,
                                         @Nullable final Uri downloadUri /* can be null */) {
        if (parent == null || metadata.getReference() == null || downloadUri == null) {
            return;
        }
        Map<String, Object> messageMap = new HashMap<>();
        messageMap.put(parent, downloadUri.toString());
        DatabaseRefs.getRootRef().updateChildren(messageMap, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                intent.putExtra("command_to_service", 0);
            }
        });
    }

    /**
     * Receives post audio and chat-free audio routing from DownloadUrlListener. It writes the URL
     * at the root path named by parent.
     */
    final void saveChatAudioUrl(final Intent intent, String action, String parent, final StorageMetadata metadata,
                                           @Nullable final Uri downloadUri /* can be null */) {
        if (parent == null || metadata.getReference() == null || downloadUri == null) {
            return;
        }
        Map<String, Object> messageMap = new HashMap<>();
        messageMap.put(parent, downloadUri.toString());
        DatabaseRefs.getRootRef().updateChildren(messageMap, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                intent.putExtra("command_to_service", 0);
            }
        });
    }

    final void onPostDocumentUploaded(Intent intent, String action, String parent, final StorageMetadata metadata, @Nullable final Uri downloadUri) {
    }

    final void onPostOtherUploaded(Intent intent, String action, String parent, final StorageMetadata metadata, @Nullable final Uri downloadUri) {
    }

    final void onPostMusicUploaded(Intent intent, String action, String parent, final StorageMetadata metadata, @Nullable final Uri downloadUri) {
    }

    /**
     * Post photo variant of the parent-to-URL write. The caller's uploadId, sent as the parent,
     * must be the database path to fill.
     */
    final void savePostPhotoUrl(final Intent intent, String action, String parent, final StorageMetadata metadata,
                                           @Nullable final Uri downloadUri /* can be null */) {
        if (parent == null || metadata.getReference() == null || downloadUri == null) {
            return;
        }
        Map<String, Object> messageMap = new HashMap<>();
        messageMap.put(parent, downloadUri.toString());
        DatabaseRefs.getRootRef().updateChildren(messageMap, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                intent.putExtra("command_to_service", 0);
            }
        });
    }

    /**
     * Post thumbnail variant of the parent-to-URL write, with the same early return on missing
     * data.
     */
    final void savePostThumbnailUrl(final Intent intent, String action, String parent, final StorageMetadata metadata,
                                         @Nullable final Uri downloadUri /* can be null */) {
        if (parent == null || metadata.getReference() == null || downloadUri == null) {
            return;
        }
        Map<String, Object> messageMap = new HashMap<>();
        messageMap.put(parent, downloadUri.toString());
        DatabaseRefs.getRootRef().updateChildren(messageMap, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                intent.putExtra("command_to_service", 0);
            }
        });
    }

    /**
     * Post video variant of the parent-to-URL write.
     */
    final void savePostVideoUrl(final Intent intent, String action, String parent, final StorageMetadata metadata,
                                           @Nullable final Uri downloadUri /* can be null */) {
        if (parent == null || metadata.getReference() == null || downloadUri == null) {
            return;
        }
        Map<String, Object> messageMap = new HashMap<>();
        messageMap.put(parent, downloadUri.toString());
        DatabaseRefs.getRootRef().updateChildren(messageMap, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                intent.putExtra("command_to_service", 0);
            }
        });
    }

    /**
     * Stores the update time in prefs first, then writes URL, storage path and update time under
     * peoplePrefix + uid in one multi-path update, for example prefix + "u1/cityAudioUrl". prefs
     * and downloadUri must be non-null.
     */
    final void saveCityAudioUrl(final Intent intent, String action, String parent, final StorageMetadata metadata,
                                   final Uri downloadUri) {
        // Written before the uid check, so it is stored even when no database write happens. It is
        // written again after a successful write.
        prefs.putValue("lena_city_audio_file_updated_at", metadata.getUpdatedTimeMillis());

        String userId = DatabaseRefs.getLenaUid();
        if (userId != null) {
            Map<String, Object> updateChildren = new HashMap<>();
            updateChildren.put(DatabaseRefs.getPeoplePrefix() + userId + "/cityAudioUrl", downloadUri.toString());
            updateChildren.put(DatabaseRefs.getPeoplePrefix() + userId + "/cityAudioStorageUri", metadata.getPath());
            updateChildren.put(DatabaseRefs.getPeoplePrefix() + userId + "/cityAudioUpdatedAt", metadata.getUpdatedTimeMillis());

            // A multi-path updateChildren applies all three values together or not at all.
            DatabaseRefs.getRootRef().updateChildren(updateChildren, new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                    // The URL is cached in preferences only after the database write succeeds.
                    if (databaseError == null) {
                        UserPreference.getInstance().putValue("lena_city_audio_url", downloadUri.toString());
                        UserPreference.getInstance().putValue("lena_city_audio_file_updated_at", metadata.getUpdatedTimeMillis());
                    }
                    intent.putExtra("command_to_service", 0);
                }
            });
        }
    }

    final void onProfileDocumentUploaded(Intent intent, String action, String parent, final StorageMetadata metadata, @Nullable final Uri downloadUri) {
    }

    final void onProfileOtherUploaded(Intent intent, String action, String parent, final StorageMetadata metadata, @Nullable final Uri downloadUri) {
    }

    final void onProfileMusicUploaded(Intent intent, String action, String parent, final StorageMetadata metadata, @Nullable final Uri downloadUri) {
    }

    /**
     * Same flow as saveCityAudioUrl for the name recording. It writes nameAudioUrl,
     * nameAudioStorageUri and nameAudioUpdatedAt under the user's node, and caches the URL only
     * after success.
     */
    final void saveNameAudioUrl(final Intent intent, String action, String parent, final StorageMetadata metadata,
                                   final Uri downloadUri) {
        prefs.putValue("lena_name_audio_file_updated_at", metadata.getUpdatedTimeMillis());

        // With no signed-in uid the method stops after the pref timestamp. No database write
        // happens and the intent is not reset.
        String userId = DatabaseRefs.getLenaUid();
        if (userId != null) {
            Map<String, Object> updateChildren = new HashMap<>();
            updateChildren.put(DatabaseRefs.getPeoplePrefix() + userId + "/nameAudioUrl", downloadUri.toString());
            updateChildren.put(DatabaseRefs.getPeoplePrefix() + userId + "/nameAudioStorageUri", metadata.getPath());
            updateChildren.put(DatabaseRefs.getPeoplePrefix() + userId + "/nameAudioUpdatedAt", metadata.getUpdatedTimeMillis());

            DatabaseRefs.getRootRef().updateChildren(updateChildren, new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                    if (databaseError == null) {
                        UserPreference.getInstance().putValue("lena_name_audio_url", downloadUri.toString());
                        UserPreference.getInstance().putValue("lena_name_audio_file_updated_at", metadata.getUpdatedTimeMillis());
                    }
                    intent.putExtra("command_to_service", 0);
                }
            });
        }
    }

    /**
     * Profile photo version of the same flow. It writes photoUrl, photoStorageUri and
     * photoUpdatedAt, and caches lena_photo_url on success.
     */
    final void saveProfilePhotoUrl(final Intent intent, String action, String parent, final StorageMetadata metadata,
                                  final Uri downloadUri) {
        prefs.putValue("lena_photo_file_updated_at", metadata.getUpdatedTimeMillis());

        String userId = DatabaseRefs.getLenaUid();
        if (userId != null) {
            Map<String, Object> updateChildren = new HashMap<>();
            updateChildren.put(DatabaseRefs.getPeoplePrefix() + userId + "/photoUrl", downloadUri.toString());
            updateChildren.put(DatabaseRefs.getPeoplePrefix() + userId + "/photoStorageUri", metadata.getPath());
            updateChildren.put(DatabaseRefs.getPeoplePrefix() + userId + "/photoUpdatedAt", metadata.getUpdatedTimeMillis());

            DatabaseRefs.getRootRef().updateChildren(updateChildren, new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                    if (databaseError == null) {
                        UserPreference.getInstance().putValue("lena_photo_url", downloadUri.toString());
                        UserPreference.getInstance().putValue("lena_photo_file_updated_at", metadata.getUpdatedTimeMillis());
                    }
                    intent.putExtra("command_to_service", 0);
                }
            });
        }
    }

    /**
     * Profession recording version of the same flow. Its update-time preference key is
     * lena_profession_file_audio_updated_at, both before and after the write.
     */
    final void saveProfessionAudioUrl(final Intent intent, String action, String parent, final StorageMetadata metadata,
                                                 final Uri downloadUri) {
        prefs.putValue("lena_profession_file_audio_updated_at", metadata.getUpdatedTimeMillis());

        String userId = DatabaseRefs.getLenaUid();
        if (userId != null) {
            Map<String, Object> updateChildren = new HashMap<>();
            updateChildren.put(DatabaseRefs.getPeoplePrefix() + userId + "/professionAudioUrl", downloadUri.toString());
            updateChildren.put(DatabaseRefs.getPeoplePrefix() + userId + "/professionAudioStorageUri", metadata.getPath());
            updateChildren.put(DatabaseRefs.getPeoplePrefix() + userId + "/professionAudioUpdatedAt", metadata.getUpdatedTimeMillis());

            DatabaseRefs.getRootRef().updateChildren(updateChildren, new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                    if (databaseError == null) {
                        UserPreference.getInstance().putValue("lena_profession_audio_url", downloadUri.toString());
                        UserPreference.getInstance().putValue("lena_profession_file_audio_updated_at", metadata.getUpdatedTimeMillis());
                    }
                    intent.putExtra("command_to_service", 0);
                }
            });
        }
    }

    /**
     * Thumbnail version of the same flow. It writes thumbnailUrl, thumbnailStorageUri and
     * thumbnailUpdatedAt, and caches lena_thumbnail_url on success.
     */
    final void saveProfileThumbnailUrl(final Intent intent, String action, String parent, final StorageMetadata metadata,
                                                final Uri downloadUri) {
        prefs.putValue("lena_thumbnail_file_updated_at", metadata.getUpdatedTimeMillis());

        String userId = DatabaseRefs.getLenaUid();
        if (userId != null) {
            Map<String, Object> updateChildren = new HashMap<>();
            updateChildren.put(DatabaseRefs.getPeoplePrefix() + userId + "/thumbnailUrl", downloadUri.toString());
            updateChildren.put(DatabaseRefs.getPeoplePrefix() + userId + "/thumbnailStorageUri", metadata.getPath());
            updateChildren.put(DatabaseRefs.getPeoplePrefix() + userId + "/thumbnailUpdatedAt", metadata.getUpdatedTimeMillis());

            DatabaseRefs.getRootRef().updateChildren(updateChildren, new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                    if (databaseError == null) {
                        UserPreference.getInstance().putValue("lena_thumbnail_url", downloadUri.toString());
                        UserPreference.getInstance().putValue("lena_thumbnail_file_updated_at", metadata.getUpdatedTimeMillis());
                    }
                    intent.putExtra("command_to_service", 0);
                }
            });
        }
    }

    final void onProfileVideoUploaded(Intent intent, String action, String parent, final StorageMetadata metadata, @Nullable final Uri downloadUri) {
    }

    protected void onCancelAll() {
    }

    /**
     * Registers pushEventReceiver each time it handles an intent, then dispatches. It needs
     * storageRoot from onCreate; a null root throws before the command runs.
     */
    @Override
    protected void handleIntent(Intent intent) {

        //attach receiver
        LocalBroadcastManager.getInstance(this).registerReceiver(pushEventReceiver,
                new IntentFilter("new-push-event"));

        storageRoot.getActiveUploadTasks();
        dispatchCommand(intent);
    }

    /**
     * Called by CallServiceReceiver for any intent that has a broadcast_type extra. It only marks
     * the intent with broadcast_present_handled.
     */
    protected void handleBroadcastType(@NonNull Intent intent, String type) {
        intent.putExtra("broadcast_present_handled", true);
    }

    /**
     * Removes the listener when both fields are set, then clears both. A later attachListeners
     * therefore builds a new listener and attaches again.
     */
    protected void detachListeners() {
        if (databaseRef != null && childListener != null) {
            databaseRef.removeEventListener(childListener);
        }
        databaseRef = null;
        childListener = null;
    }

    /**
     * Rebuilds the activeUploads key from the sender, parent and uri extras. For the key to match,
     * uri must equal the Uri text that performUpload hashed.
     */
    protected void cancelUpload(Intent intent) {
        String broadcastAction = intent.getStringExtra("sender");
        String uploadId = intent.getStringExtra("parent");
        String filepath = intent.getStringExtra("uri");
        if (uploadId != null && broadcastAction != null && filepath != null) {
            //same key the upload was saved under
            String key = "" + (broadcastAction + uploadId + filepath).hashCode();
            // Unknown keys are ignored, so cancelling a finished or untracked upload does nothing.
            // activeUploads must be non-null, as onCreate sets it.
            if (activeUploads.containsKey(key)) {
                activeUploads.get(key).cancel();
                activeUploads.remove(key);
            }
        }
    }

    /**
     * Reverses enqueueUpload by reading the extras back and rebuilding StorageMetadata. A
     * content_language extra is stored as the lena_language custom field, not as the standard
     * content language.
     */
    protected void queueUpload(Intent intent) {
        String broadcastAction = intent.getStringExtra("sender");
        String uploadId = intent.getStringExtra("parent");
        String filepath = intent.getStringExtra("uri");
        String cat = intent.getStringExtra("category");
        String type = intent.getStringExtra("type");
        String subtype = intent.getStringExtra("subtype");
        boolean stamped = intent.getBooleanExtra("timestamped", false);
        String contentType = intent.getStringExtra("content_type");
        String contentLanguage = intent.getStringExtra("content_language");
        String contentDisposition = intent.getStringExtra("content_disposition");
        String contentEncoding = intent.getStringExtra("content_encoding");
        String description = intent.getStringExtra("content_description");
        String contentTitle = intent.getStringExtra("content_title");

        StorageMetadata.Builder builder = new StorageMetadata.Builder();
        if (contentType != null) {
            builder.setContentType(contentType);
        }
        if (contentLanguage != null) {
            builder.setCustomMetadata("lena_language", contentLanguage);
        }
        if (contentDisposition != null) {
            builder.setContentDisposition(contentDisposition);
        }
        if (contentEncoding != null) {
            builder.setContentEncoding(contentEncoding);
        }
        if (description != null) {
            builder.setCustomMetadata("content_description", description);
        }
        if (contentTitle != null) {
            builder.setCustomMetadata("content_title", contentTitle);
        }
        // Set for every upload, whatever the caller sent.
        builder.setCustomMetadata("copyright", "Examplesoft");

        // The intent is passed along so the result handlers can reset its command_to_service
        // extra.
        performUpload(intent, broadcastAction, uploadId, filepath, builder.build(),
                cat, type, subtype, stamped);
    }

    @Override
    public void onLoadComplete(Loader<Cursor> loader, Cursor cursor) {

    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Null means no client can bind, so the service is used only through startService-style
        // intents.
        return null;
    }

    /**
     * On Android O and later it enters the foreground with an ongoing notification on the
     * "service" channel, using an id from AppUtils.generateRequestCode(). It then sets the fields
     * that later intents depend on: prefs, broadcaster, uid, storage root and upload map.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification = new Notification.Builder(getApplicationContext(),
                    "service")
                    .setAutoCancel(false)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setOngoing(true)
                    .setContentTitle("App is running in background")
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .build();
            startForeground(AppUtils.generateRequestCode(), notification);
        }

        prefs = UserPreference.getInstance();
        localBroadcast = LocalBroadcastManager.getInstance(this);

        userId = DatabaseRefs.getLenaUid();
        storage = FirebaseStorage.getInstance();
        storageRoot = storage.getReference();
        activeUploads = new LinkedHashMap<>();

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(2);
        }

        onClearUploads(null);
    }

    /**
     * Requests a call-service logout and drops the broadcaster, so late upload callbacks send no
     * broadcasts. It then clears the storage fields, detaches the database listener and tears down
     * cursorLoader if one exists.
     */
    @Override
    public void onDestroy() {
        CallService.requestLogout(getApplicationContext());

        localBroadcast = null;

        userId = null;
        storage = null;
        storageRoot = null;
        onCancelAll();
        detachListeners();
        if (cursorLoader != null) {
            cursorLoader.unregisterListener(this);
            cursorLoader.cancelLoad();
            cursorLoader.stopLoading();
            cursorLoader.reset();
        }
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        storageRoot.getActiveUploadTasks();

        super.onTaskRemoved(rootIntent);
    }

    /**
     * Forwards any intent that has a broadcast_type extra to the service's handleBroadcastType and
     * ignores all others. The service field must be assigned before a broadcast arrives.
     */
    protected class CallServiceReceiver extends BroadcastReceiver {
        LenaFileUploadService service;

        @Override
        public void onReceive(Context context, Intent intent) {
            String type = intent.getStringExtra("broadcast_type");
            if (type == null) {
                return;
            }

            service.handleBroadcastType(intent, type);
        }

    }
}
