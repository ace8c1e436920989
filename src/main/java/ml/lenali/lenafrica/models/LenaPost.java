/*
 * Marks every post as MessageType.POST (ordinal 2) by passing that type into each parent
 * constructor, which then fills the empty, text, audio or photo variant.
 */
package ml.lenali.lenafrica.models;

public class LenaPost extends LenaMessage{
    public LenaPost() {
    }

    public LenaPost(String key, String uid, Object timestamp) {
        super(key, uid, MessageType.POST.ordinal(), timestamp);
    }

    public LenaPost(String key, String uid, String text, Object timestamp) {
        super(key, uid, MessageType.POST.ordinal(), text, timestamp);
    }

    public LenaPost(String key, String uid, String audioUrl, String storageUri, Object timestamp) {
        super(key, uid, MessageType.POST.ordinal(), audioUrl, storageUri,timestamp);
    }

    /**
     * The four String arguments are handed on in the same order, so a call that mixes them up
     * still compiles.
     */
    public LenaPost(String key, String uid, String photoUrl, String photoStorageUri, String thumbnailUrl, String thumbnailStorageUri, Object timestamp) {
        super(key, uid, MessageType.POST.ordinal(), photoUrl, photoStorageUri, thumbnailUrl, thumbnailStorageUri, timestamp);
    }

}
