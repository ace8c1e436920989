/*
 * Carries one message of any kind, such as chat text, media, a file, a call, a notification or a
 * location, with each kind using its own subset of fields. Kind, content, delivery status, call
 * status and file type are stored as ints that hold ordinals of the nested enums. Four
 * constructors set the shared identity fields and fill one content shape: combo, text, audio or
 * photo. All other fields are reachable only through setters.
 */
package ml.lenali.lenafrica.models;

import com.fasterxml.jackson.annotation.JsonProperty;

public class LenaMessage {

    /**
     * Stored in content. The ordinals run AUDIO_ONLY 0, PHOTO_ONLY 1, VIDEO_ONLY 2, TEXT_ONLY 3,
     * FILE_ONLY 4 and COMBO 5; because values are stored as ordinals, new constants belong at the
     * end.
     */
    public enum MessageContent {AUDIO_ONLY, PHOTO_ONLY, VIDEO_ONLY, TEXT_ONLY, FILE_ONLY, COMBO};

    /**
     * Stored in status, with NOT_SENT 0 up to VIEWED 4. Every constructor starts at SENDING, 1,
     * and only setStatus changes it.
     */
    public enum MessageStatus {NOT_SENT, SENDING, SENT, DELIVERED, VIEWED};

    /**
     * Stored in type, which every constructor takes as a raw int without a range check; CHAT is 0
     * and GPS_CALL_NOTIFICATION is 11.
     */
    public enum MessageType {CHAT, GROUP_CHAT, POST, COMMENT, CALL_NOTIFICATION, CHAT_NOTIFICATION,
                        NEW_CONTACT_NOTIFICATION, SHOPPING, JOB, MONEY, ALERT_NOTIFICATION, GPS_CALL_NOTIFICATION}

    /**
     * Stored in callStatus; every constructor sets NOT_CALL, ordinal 0, so call states come only
     * through setCallStatus.
     */
    public enum CallStatus {NOT_CALL, CALLING, RINGING, ACCEPTED, HANG_UP, REJECTED, NO_ANSWER, NO_ACTION, CANCELLED, ERROR}

    /**
     * Stored in fileType; UNKNOWN, 0, is the constructors' value and TXT is 14.
     */
    public enum FileContentType {UNKNOWN, JPEG, PNG, GIF, THREE_GPP, MPG_AUDIO, MP3, WMA, WAV,
                                    MPG_VIDEO, PDF, DOC, XLS, PPT, TXT};

    /**
     * Fields are protected, so subclasses can read and write them directly without the setters.
     */
    protected String action;
    protected String audioUrl;
    /**
     * Media fields come in Url and StorageUri pairs; the audio and photo constructors take both
     * halves of their pairs together.
     */
    protected String audioStorageUri;
    protected int callStatus;
    /**
     * All four timestamp fields are untyped Objects. Constructors set only timestamp and leave the
     * client and modified ones null.
     */
    protected Object clientModifiedTimestamp;
    protected Object clientTimestamp;
    protected int content;
    /**
     * context and contextUid are never set by a constructor and stay null until their setters run.
     */
    protected String context;
    protected String contextUid;
    protected String fileUrl;
    protected String fileStorageUri;
    protected int fileType;
    protected String key;
    /**
     * Location is held as three strings, with no parsing and no check that geoHash agrees with
     * latitude and longitude.
     */
    protected String latitude;
    protected String longitude;
    protected String geoHash;
    protected Object modifiedTimestamp;
    protected String photoUrl;
    protected String photoStorageUri;
    protected String reference;
    protected int status;
    protected String text;
    protected String thumbnailUrl;
    protected String thumbnailStorageUri;
    protected Object timestamp;
    protected int type;
    protected String uid;
    protected String username;
    protected String versionCode;
    protected String videoUrl;
    protected String videoStorageUri;
    /**
     * Like the video and file fields, these are filled only through setters.
     */
    protected String lenaTubeUrl;
    protected String lenaTubeThumbnailUrl;
    /**
     * 0 after any of the four constructors; only setViewed changes it.
     */
    protected long viewed;

    /**
     * Leaves every int at 0, so content reads AUDIO_ONLY, status NOT_SENT, type CHAT, callStatus
     * NOT_CALL and fileType UNKNOWN, unlike the SENDING status set by the other constructors. The
     * setters have to fill in the rest afterwards.
     */
    public LenaMessage() {
    }

    /**
     * Form with no payload: content is COMBO, 5, so readers should not expect a single media field
     * here; username starts null in every constructor.
     */
    public LenaMessage(String key, String uid, int type, Object timestamp)  {
        this.key = key;
        this.username = null;
        this.uid = uid;
        this.timestamp = timestamp;
        this.type = type;

        this.status = MessageStatus.SENDING.ordinal();
        this.callStatus = CallStatus.NOT_CALL.ordinal();
        this.viewed = 0;
        this.modifiedTimestamp = null;
        this.clientTimestamp = null;
        this.clientModifiedTimestamp = null;
        this.photoUrl = null;
        this.photoStorageUri = null;
        this.thumbnailStorageUri = null;
        this.thumbnailUrl = null;
        this.videoUrl = null;
        this.videoStorageUri = null;
        this.lenaTubeUrl = null;
        this.lenaTubeThumbnailUrl = null;
        this.versionCode = null;
        this.text = null;
        this.action = null;
        this.reference = null;
        this.audioUrl = null;
        this.audioStorageUri = null;
        this.content = MessageContent.COMBO.ordinal();
        this.context = null;
        this.contextUid = null;
        this.fileUrl = null;
        this.fileStorageUri = null;
        this.fileType = FileContentType.UNKNOWN.ordinal();
        this.latitude = null;
        this.longitude = null;
        this.geoHash = null;
    }

    /**
     * Text form, with content TEXT_ONLY, 3. Its five parameters set it apart from the six of the
     * audio form, so a call with one string before the timestamp selects this constructor.
     */
    public LenaMessage(String key, String uid, int type, String text, Object timestamp)  {
        this.key = key;
        this.username = null;
        this.uid = uid;
        this.timestamp = timestamp;
        this.type = type;

        this.status = MessageStatus.SENDING.ordinal();
        this.callStatus = CallStatus.NOT_CALL.ordinal();
        this.viewed = 0;
        this.modifiedTimestamp = null;
        this.clientTimestamp = null;
        this.clientModifiedTimestamp = null;
        this.photoUrl = null;
        this.photoStorageUri = null;
        this.thumbnailStorageUri = null;
        this.thumbnailUrl = null;
        this.videoUrl = null;
        this.videoStorageUri = null;
        this.lenaTubeUrl = null;
        this.lenaTubeThumbnailUrl = null;
        this.versionCode = null;
        this.text = text;
        this.action = null;
        this.reference = null;
        this.audioUrl = null;
        this.audioStorageUri = null;
        this.content = MessageContent.TEXT_ONLY.ordinal();
        this.context = null;
        this.contextUid = null;
        this.fileUrl = null;
        this.fileStorageUri = null;
        this.fileType = FileContentType.UNKNOWN.ordinal();
        this.latitude = null;
        this.longitude = null;
        this.geoHash = null;
    }

    /**
     * Audio form: stores both halves of the audio pair and sets content to AUDIO_ONLY, 0.
     */
    public LenaMessage(String key, String uid, int type, String audioUrl, String audioStorageUri,
                        Object timestamp)  {
        this.key = key;
        this.username = null;
        this.uid = uid;
        this.timestamp = timestamp;
        this.type = type;

        this.status = MessageStatus.SENDING.ordinal();
        this.callStatus = CallStatus.NOT_CALL.ordinal();
        this.viewed = 0;
        this.modifiedTimestamp = null;
        this.clientTimestamp = null;
        this.clientModifiedTimestamp = null;
        this.photoUrl = null;
        this.photoStorageUri = null;
        this.thumbnailStorageUri = null;
        this.thumbnailUrl = null;
        this.videoUrl = null;
        this.videoStorageUri = null;
        this.lenaTubeUrl = null;
        this.lenaTubeThumbnailUrl = null;
        this.versionCode = null;
        this.text = null;
        this.action = null;
        this.reference = null;
        this.audioUrl = audioUrl;
        this.audioStorageUri = audioStorageUri;
        this.content = MessageContent.AUDIO_ONLY.ordinal();
        this.context = null;
        this.contextUid = null;
        this.fileUrl = null;
        this.fileStorageUri = null;
        this.fileType = FileContentType.UNKNOWN.ordinal();
        this.latitude = null;
        this.longitude = null;
        this.geoHash = null;
    }

    /**
     * Photo form: stores the photo and thumbnail pairs and sets content to PHOTO_ONLY, 1. In each
     * pair the Url argument comes before the StorageUri argument.
     */
    public LenaMessage(String key, String uid, int type, String photoUrl, String photoStorageUri,
                        String thumbnailUrl, String thumbnailStorageUri, Object timestamp)  {
        this.key = key;
        this.username = null;
        this.uid = uid;
        this.timestamp = timestamp;
        this.type = type;

        this.status = MessageStatus.SENDING.ordinal();
        this.callStatus = CallStatus.NOT_CALL.ordinal();
        this.viewed = 0;
        this.modifiedTimestamp = null;
        this.clientTimestamp = null;
        this.clientModifiedTimestamp = null;
        this.photoUrl = photoUrl;
        this.photoStorageUri = photoStorageUri;
        this.thumbnailStorageUri = thumbnailStorageUri;
        this.thumbnailUrl = thumbnailUrl;
        this.videoUrl = null;
        this.videoStorageUri = null;
        this.lenaTubeUrl = null;
        this.lenaTubeThumbnailUrl = null;
        this.versionCode = null;
        this.text = null;
        this.action = null;
        this.reference = null;
        this.audioUrl = null;
        this.audioStorageUri = null;
        this.content = MessageContent.PHOTO_ONLY.ordinal();
        this.context = null;
        this.contextUid = null;
        this.fileUrl = null;
        this.fileStorageUri = null;
        this.fileType = FileContentType.UNKNOWN.ordinal();
        this.latitude = null;
        this.longitude = null;
        this.geoHash = null;
    }

    public String getAction() {
        return action;
    }

    public String getAudioStorageUri() {
        return audioStorageUri;
    }

    public String getAudioUrl() {
        return audioUrl;
    }

    /**
     * Returns the raw int; CallStatus.values()[n] maps it back and throws for any value outside 0
     * to 9.
     */
    public int getCallStatus() {
        return callStatus;
    }

    public Object getClientModifiedTimestamp() {
        return clientModifiedTimestamp;
    }

    public Object getClientTimestamp() {
        return clientTimestamp;
    }

    /**
     * Returns the raw ordinal; for example, 3 means TEXT_ONLY.
     */
    public int getContent() {
        return content;
    }

    public String getContext() {
        return context;
    }

    public String getContextUid() {
        return contextUid;
    }

    public String getFileStorageUri() {
        return fileStorageUri;
    }

    public int getFileType() {
        return fileType;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public String getGeoHash() {
        return geoHash;
    }

    public String getKey() {
        return key;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLenaTubeThumbnailUrl() {
        return lenaTubeThumbnailUrl;
    }

    public String getLenaTubeUrl() {
        return lenaTubeUrl;
    }

    public String getLongitude() {
        return longitude;
    }

    public Object getModifiedTimestamp() {
        return modifiedTimestamp;
    }

    public String getPhotoStorageUri() {
        return photoStorageUri;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public String getReference() {
        return reference;
    }

    public int getStatus() {
        return status;
    }

    public String getText() {
        return text;
    }

    public String getThumbnailStorageUri() {
        return thumbnailStorageUri;
    }

    /**
     * Fixes the JSON property name as thumbnailUrl, so renaming this getter keeps the key; every
     * other property takes its name from its getter and setter.
     */
    @JsonProperty("thumbnailUrl")
    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public Object getTimestamp() {
        return timestamp;
    }

    public int getType() {
        return type;
    }

    public String getUid() {
        return uid;
    }

    public String getUsername() {
        return username;
    }

    public String getVersionCode() {
        return versionCode;
    }

    public String getVideoStorageUri() {
        return videoStorageUri;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public long getViewed() {
        return viewed;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setAudioStorageUri(String audioStorageUri) {
        this.audioStorageUri = audioStorageUri;
    }

    public void setAudioUrl(String audioUrl) {
        this.audioUrl = audioUrl;
    }

    public void setCallStatus(int callStatus) {
        this.callStatus = callStatus;
    }

    public void setClientModifiedTimestamp(Object clientModifiedTimestamp) {
        this.clientModifiedTimestamp = clientModifiedTimestamp;
    }

    public void setClientTimestamp(Object clientTimestamp) {
        this.clientTimestamp = clientTimestamp;
    }

    /**
     * Writes any int. No constructor chooses VIDEO_ONLY, 2, or FILE_ONLY, 4, so those values
     * arrive only through this setter.
     */
    public void setContent(int content) {
        this.content = content;
    }

    public void setContext(String context) {
        this.context = context;
    }

    public void setContextUid(String contextUid) {
        this.contextUid = contextUid;
    }

    public void setFileStorageUri(String fileStorageUri) {
        this.fileStorageUri = fileStorageUri;
    }

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public void setGeoHash(String geoHash) {
        this.geoHash = geoHash;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setLenaTubeThumbnailUrl(String lenaTubeThumbnailUrl) {
        this.lenaTubeThumbnailUrl = lenaTubeThumbnailUrl;
    }

    public void setLenaTubeUrl(String lenaTubeUrl) {
        this.lenaTubeUrl = lenaTubeUrl;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public void setModifiedTimestamp(Object modifiedTimestamp) {
        this.modifiedTimestamp = modifiedTimestamp;
    }

    public void setPhotoStorageUri(String photoStorageUri) {
        this.photoStorageUri = photoStorageUri;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    /**
     * Accepts any int, so the order of status changes, for example from SENT, 2, to DELIVERED, 3,
     * is left to callers.
     */
    public void setStatus(int status) {
        this.status = status;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setThumbnailStorageUri(String thumbnailStorageUri) {
        this.thumbnailStorageUri = thumbnailStorageUri;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public void setTimestamp(Object timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Replaces the type given at construction; the value is not checked against MessageType's
     * range 0 to 11.
     */
    public void setType(int type) {
        this.type = type;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setVersionCode(String versionCode) {
        this.versionCode = versionCode;
    }

    public void setVideoStorageUri(String videoStorageUri) {
        this.videoStorageUri = videoStorageUri;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    /**
     * Replaces the value outright; this class has no increment helper.
     */
    public void setViewed(long viewed) {
        this.viewed = viewed;
    }

}
