/*
 * Takes the download URL that Firebase Storage resolves for a finished upload, reports success
 * through the owning service, then passes the URL to a single service handler chosen by the
 * upload's category, type and subtype. All routing data is read from the UploadCompleteListener
 * that created this object. That listener holds the service, the starting intent, the broadcast
 * action, the parent key and the local file Uri captured when the upload began. After routing, the
 * local Uri is handed to AppUtils to be deleted and then media-scanned, whichever branch ran.
 */
package ml.lenali.lenafrica.services;

import com.google.android.gms.tasks.OnSuccessListener;

import android.net.Uri;

import com.google.firebase.storage.StorageMetadata;

import ml.lenali.lenafrica.AppUtils;

/**
 * Built by UploadCompleteListener only after the upload task succeeds with non-null metadata, so
 * one instance handles one download-URL result.
 */
class DownloadUrlListener implements OnSuccessListener<Uri> {
    /**
     * Single source for the service, intent, action, parent, local Uri and routing strings that
     * every branch below reads.
     */
    final UploadCompleteListener uploadListener;
    /**
     * Metadata of the stored object from the upload snapshot, passed unchanged to broadcastSuccess
     * and to whichever handler is chosen.
     */
    final StorageMetadata metadata;

    DownloadUrlListener(UploadCompleteListener listener, StorageMetadata metadata) {
        this.uploadListener = listener;
        this.metadata = metadata;
    }

    @Override
    public void onSuccess(Uri downloadUri) {
        // Success is broadcast before any database write is started, so listeners receive the URL
        // even when the chosen save method returns early or its write fails.
        uploadListener.service.broadcastSuccess(uploadListener.action, uploadListener.parent, metadata, downloadUri);
        // Every comparison ignores case, so "Profile" matches categoryProfile. A category equal to
        // none of the three constants calls no handler, but the file clean-up at the end still
        // runs.
        if (uploadListener.category.equalsIgnoreCase(LenaFileUploadService.categoryProfile)) {
            if (uploadListener.type.equalsIgnoreCase(LenaFileUploadService.typeAudio)) {
                // A profile audio upload whose subtype is none of these four gets no handler call,
                // because this chain has no final else.
                if (uploadListener.subtype.equalsIgnoreCase(LenaFileUploadService.subtypeName)) {
                    uploadListener.service.saveNameAudioUrl(uploadListener.intent, uploadListener.action, uploadListener.parent, metadata, downloadUri);
                } else if (uploadListener.subtype.equalsIgnoreCase(LenaFileUploadService.subtypeProfession)) {
                    uploadListener.service.saveProfessionAudioUrl(uploadListener.intent, uploadListener.action, uploadListener.parent, metadata, downloadUri);
                } else if (uploadListener.subtype.equalsIgnoreCase(LenaFileUploadService.subtypeCity)) {
                    uploadListener.service.saveCityAudioUrl(uploadListener.intent, uploadListener.action, uploadListener.parent, metadata, downloadUri);
                }else if (uploadListener.subtype.equalsIgnoreCase(LenaFileUploadService.subtypeMusic)) {
                    uploadListener.service.onProfileMusicUploaded(uploadListener.intent, uploadListener.action, uploadListener.parent, metadata, downloadUri);
                }
            } else if (uploadListener.type.equalsIgnoreCase(LenaFileUploadService.typeImage)) {
                // Profile images with a subtype other than photo or thumbnail likewise reach no
                // handler.
                if (uploadListener.subtype.equalsIgnoreCase(LenaFileUploadService.subtypePhoto)) {
                    uploadListener.service.saveProfilePhotoUrl(uploadListener.intent, uploadListener.action, uploadListener.parent, metadata, downloadUri);
                } else if (uploadListener.subtype.equalsIgnoreCase(LenaFileUploadService.subtypeThumbnail)) {
                    uploadListener.service.saveProfileThumbnailUrl(uploadListener.intent, uploadListener.action, uploadListener.parent, metadata, downloadUri);
                }
            } else if (uploadListener.type.equalsIgnoreCase(LenaFileUploadService.typeVideo)) {
                uploadListener.service.onProfileVideoUploaded(uploadListener.intent, uploadListener.action, uploadListener.parent, metadata, downloadUri);
            } else if (uploadListener.type.equalsIgnoreCase(LenaFileUploadService.typeDocument)) {
                uploadListener.service.onProfileDocumentUploaded(uploadListener.intent, uploadListener.action, uploadListener.parent, metadata, downloadUri);
            } else {
                // Any profile type other than audio, image, video or document lands here, whatever
                // its subtype.
                uploadListener.service.onProfileOtherUploaded(uploadListener.intent, uploadListener.action, uploadListener.parent, metadata, downloadUri);
            }
        } else if (uploadListener.category.equalsIgnoreCase(LenaFileUploadService.categoryPost)) {
            // The music test must come before the plain audio test, or music posts would be taken
            // by the general audio branch.
            if (uploadListener.type.equalsIgnoreCase(LenaFileUploadService.typeAudio) && uploadListener.subtype.equalsIgnoreCase(LenaFileUploadService.subtypeMusic)) {
                uploadListener.service.onPostMusicUploaded(uploadListener.intent, uploadListener.action, uploadListener.parent, metadata, downloadUri);
            } else if (uploadListener.type.equalsIgnoreCase(LenaFileUploadService.typeAudio)) {
                // All other post audio, including the audio subtype sent by uploadPostAudio, is
                // saved by saveChatAudioUrl. That method writes the URL under the parent key as a
                // root path.
                uploadListener.service.saveChatAudioUrl(uploadListener.intent, uploadListener.action, uploadListener.parent, metadata, downloadUri);
            } else if (uploadListener.type.equalsIgnoreCase(LenaFileUploadService.typeVideo)) {
                uploadListener.service.savePostVideoUrl(uploadListener.intent, uploadListener.action, uploadListener.parent, metadata, downloadUri);
            } else if (uploadListener.type.equalsIgnoreCase(LenaFileUploadService.typeDocument)) {
                uploadListener.service.onPostDocumentUploaded(uploadListener.intent, uploadListener.action, uploadListener.parent, metadata, downloadUri);
            } else if (uploadListener.type.equalsIgnoreCase(LenaFileUploadService.typeImage) && uploadListener.subtype.equalsIgnoreCase(LenaFileUploadService.subtypePhoto)) {
                uploadListener.service.savePostPhotoUrl(uploadListener.intent, uploadListener.action, uploadListener.parent, metadata, downloadUri);
            } else if (uploadListener.type.equalsIgnoreCase(LenaFileUploadService.typeImage) && uploadListener.subtype.equalsIgnoreCase(LenaFileUploadService.subtypeThumbnail)) {
                uploadListener.service.savePostThumbnailUrl(uploadListener.intent, uploadListener.action, uploadListener.parent, metadata, downloadUri);
            } else {
                uploadListener.service.onPostOtherUploaded(uploadListener.intent, uploadListener.action, uploadListener.parent, metadata, downloadUri);
            }
        } else if (uploadListener.category.equalsIgnoreCase(LenaFileUploadService.categoryChat)) {
            // As with posts, the music test comes first. Chat audio with any other subtype goes to
            // saveUploadUrl.
            if (uploadListener.type.equalsIgnoreCase(LenaFileUploadService.typeAudio) && uploadListener.subtype.equalsIgnoreCase(LenaFileUploadService.subtypeMusic)) {
                uploadListener.service.onChatMusicUploaded(uploadListener.intent, uploadListener.action, uploadListener.parent, metadata, downloadUri);
            } else if (uploadListener.type.equalsIgnoreCase(LenaFileUploadService.typeAudio)) {
                uploadListener.service.saveUploadUrl(uploadListener.intent, uploadListener.action, uploadListener.parent, metadata, downloadUri);
            } else if (uploadListener.type.equalsIgnoreCase(LenaFileUploadService.typeVideo)) {
                uploadListener.service.saveChatVideoUrl(uploadListener.intent, uploadListener.action, uploadListener.parent, metadata, downloadUri);
            } else if (uploadListener.type.equalsIgnoreCase(LenaFileUploadService.typeDocument)) {
                uploadListener.service.onChatDocumentUploaded(uploadListener.intent, uploadListener.action, uploadListener.parent, metadata, downloadUri);
            }
            else if (uploadListener.type.equalsIgnoreCase(LenaFileUploadService.typeImage) && uploadListener.subtype.equalsIgnoreCase(LenaFileUploadService.subtypePhoto)) {
                uploadListener.service.saveChatPhotoUrl(uploadListener.intent, uploadListener.action, uploadListener.parent, metadata, downloadUri);
            }
            else if (uploadListener.type.equalsIgnoreCase(LenaFileUploadService.typeImage) && uploadListener.subtype.equalsIgnoreCase(LenaFileUploadService.subtypeThumbnail)) {
                uploadListener.service.saveChatThumbnailUrl(uploadListener.intent, uploadListener.action, uploadListener.parent, metadata, downloadUri);
            }
            else {
                uploadListener.service.onChatOtherUploaded(uploadListener.intent, uploadListener.action, uploadListener.parent, metadata, downloadUri);
            }
        }
        // Both calls get the local source Uri recorded when the upload started, not the remote
        // download URL. They run after routing for every category, including unmatched ones.
        AppUtils.deleteFileUri(uploadListener.uri);
        AppUtils.scanMediaUri(uploadListener.uri);
    }

}
