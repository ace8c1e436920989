/*
 * Represents one message-like record, such as a chat, post, comment or notification. Its kind,
 * delivery status, content kind and file type are kept as int ordinals of the nested enums,
 * alongside text, a timestamp object of any type, and URL/storage-URI pairs for photo, thumbnail,
 * video, audio and file payloads. The argument constructors all start a record at status SENDING,
 * viewed 0 and file type UNKNOWN, and differ only in which payload they fill and which content
 * code they pick. The no-argument constructor and the setters let a mapper fill the fields.
 * isSameModelAs matches records by key, while isContentTheSameAs compares uid, username and text.
 */
package ml.lenali.lenafrica.models;

import androidx.annotation.NonNull;

import com.fasterxml.jackson.annotation.JsonProperty;

public class LenaMessageModel {
    /**
     * Stored in the type field by ordinal, for example CHAT is 0 and POST is 2, so reordering or
     * inserting constants changes the meaning of ints already stored.
     */
    public enum MessageType{
        CHAT, GROUP_CHAT, POST, COMMENT, CALL_NOTIFICATION, CHAT_NOTIFICATION, NEW_CONTACT_NOTIFICATION, SHOPPING, JOB, MONEY, ALERT_NOTIFICATION
    }
    /**
     * Stored in status by ordinal: NOT_SENT 0, SENDING 1, SENT 2, DELIVERED 3, VIEWED 4, so the
     * order of these constants is part of the stored data.
     */
    public enum MessageStatus {
        NOT_SENT, SENDING ,SENT, DELIVERED, VIEWED
    }

    /**
     * Stored in content by ordinal, for example AUDIO_ONLY 0, PHOTO_ONLY 1, TEXT_ONLY 3, COMBO 5;
     * each argument constructor picks one of these.
     */
    public enum MessageContent{
        AUDIO_ONLY, PHOTO_ONLY, VIDEO_ONLY, TEXT_ONLY, FILE_ONLY, COMBO
    }

    /**
     * Stored in fileType by ordinal; UNKNOWN is 0, and every argument constructor sets it.
     */
    public enum FileContentType{
        UNKNOWN,JPEG, PNG, GIF, THREE_GPP, MPG_AUDIO, MP3, WMA, WAV, MPG_VIDEO, PDF, DOC, XLS, PPT, TXT
    }

    //attributes
    protected String key, uid, username;
    /**
     * Kept as whatever object the caller supplies, with no type check, so readers must cast it
     * themselves.
     */
    protected Object timestamp;
    /**
     * Starts at 0 in the argument constructors, and only setViewed changes it afterwards.
     */
    protected long viewed;
    /**
     * Plain ints holding enum ordinals; nothing here checks that a value is in range for its enum.
     */
    protected int type, status, content,fileType;
    protected String photoUrl, photoStorageUri, thumbnailStorageUri, thumbnailUrl, videoUrl, videoStorageUri, lenaTubeUrl, lenaTubeThumbnailUrl, versionCode;
    protected String audioUrl, audioStorageUri, text, context;
    protected String fileUrl, fileStorageUri;

    /**
     * Leaves every field at its Java default, so all four ints are 0. By ordinal that reads as
     * type CHAT, status NOT_SENT, content AUDIO_ONLY and file type UNKNOWN, unlike the argument
     * constructors, which start at SENDING.
     */
    public LenaMessageModel() {
    }

    /**
     * Builds a record with no payload at all yet marks content as COMBO (ordinal 5); text and
     * media fields stay null until set through the setters.
     */
    public LenaMessageModel(String key, String uid, int type, Object timestamp) {
        this.key = key;
        this.username = null;
        this.uid = uid;
        this.timestamp = timestamp;
        this.type = type;
        this.status = MessageStatus.SENDING.ordinal();
        this.viewed = 0;
        this.photoUrl = null;
        this.photoStorageUri = null;
        this.thumbnailStorageUri = null;
        this.thumbnailUrl = null;
        this.videoUrl = null;
        this.videoStorageUri = null;
        this.lenaTubeUrl = null;
        this.lenaTubeThumbnailUrl = null;
        this.versionCode = null;
        this.audioUrl = null;
        this.audioStorageUri = null;
        this.text = null;
        this.content=MessageContent.COMBO.ordinal();
        this.context=null;
        this.fileType=FileContentType.UNKNOWN.ordinal();
        this.fileUrl=null;
        this.fileStorageUri=null;
    }

    /**
     * Text record with content TEXT_ONLY (ordinal 3); the text is stored exactly as given, null
     * included.
     */
    public LenaMessageModel(String key, String uid,int type, String text, Object timestamp) {
        this.key = key;
        this.username = null;
        this.uid = uid;
        this.timestamp = timestamp;
        this.type = type;
        this.status = MessageStatus.SENDING.ordinal();
        this.viewed = 0;
        this.photoUrl = null;
        this.photoStorageUri = null;
        this.thumbnailStorageUri = null;
        this.thumbnailUrl = null;
        this.videoUrl = null;
        this.videoStorageUri = null;
        this.lenaTubeUrl = null;
        this.lenaTubeThumbnailUrl = null;
        this.versionCode = null;
        this.audioUrl = null;
        this.audioStorageUri = null;
        this.text = text;
        this.content=MessageContent.TEXT_ONLY.ordinal();
        this.context=null;
        this.fileType=FileContentType.UNKNOWN.ordinal();
        this.fileUrl=null;
        this.fileStorageUri=null;
    }

    /**
     * Audio record: the storageUri argument goes into audioStorageUri, and content becomes
     * AUDIO_ONLY (ordinal 0).
     */
    public LenaMessageModel(String key, String uid, int type, String audioUrl, String storageUri, Object timestamp) {
        this.key = key;
        this.username = null;
        this.uid = uid;
        this.timestamp = timestamp;
        this.type = type;
        this.status = MessageStatus.SENDING.ordinal();
        this.viewed = 0;
        this.photoUrl = null;
        this.photoStorageUri = null;
        this.thumbnailStorageUri = null;
        this.thumbnailUrl = null;
        this.videoUrl = null;
        this.videoStorageUri = null;
        this.lenaTubeUrl = null;
        this.lenaTubeThumbnailUrl = null;
        this.versionCode = null;
        this.audioUrl = audioUrl;
        this.audioStorageUri = storageUri;
        this.text = null;
        this.content=MessageContent.AUDIO_ONLY.ordinal();
        this.context=null;
        this.fileType=FileContentType.UNKNOWN.ordinal();
        this.fileUrl=null;
        this.fileStorageUri=null;
    }

    /**
     * Photo record with content PHOTO_ONLY (ordinal 1). The arguments come in the order photo URL,
     * photo storage URI, thumbnail URL, thumbnail storage URI; all four are Strings, so a call
     * that swaps two of them still compiles.
     */
    public LenaMessageModel(String key, String uid, int type, String photoUrl, String photoStorageUri, String thumbnailUrl, String thumbnailStorageUri, Object timestamp) {
        this.key = key;
        this.username = null;
        this.uid = uid;
        this.timestamp = timestamp;
        this.type = type;
        this.status = MessageStatus.SENDING.ordinal();
        this.viewed = 0;
        this.photoUrl = photoUrl;
        this.photoStorageUri = photoStorageUri;
        this.thumbnailStorageUri = thumbnailStorageUri;
        this.thumbnailUrl = thumbnailUrl;
        this.videoUrl = null;
        this.videoStorageUri = null;
        this.lenaTubeUrl = null;
        this.lenaTubeThumbnailUrl = null;
        this.versionCode = null;
        this.audioUrl = null;
        this.audioStorageUri = null;
        this.text = null;
        this.content=MessageContent.PHOTO_ONLY.ordinal();
        this.context=null;
        this.fileType=FileContentType.UNKNOWN.ordinal();
        this.fileUrl=null;
        this.fileStorageUri=null;
    }


    public String getAudioStorageUri() {
        return audioStorageUri;
    }

    public String getAudioUrl() {
        return audioUrl;
    }

    public int getContent() {
        return content;
    }

    public String getContext() {
        return context;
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

    public String getKey() {
        return key;
    }

    public String getLenaTubeThumbnailUrl() {
        return lenaTubeThumbnailUrl;
    }

    public String getLenaTubeUrl() {
        return lenaTubeUrl;
    }

    public String getPhotoStorageUri() {
        return photoStorageUri;
    }

    public String getPhotoUrl() {
        return photoUrl;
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
     * Fixes the Jackson property name for this getter as thumbnailUrl.
     */
    @JsonProperty("thumbnailUrl")
    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    /**
     * Returns the stored object untouched; its concrete type is whatever was passed in.
     */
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

    /**
     * Returns false for anything that is not a LenaMessageModel. uid and username are each
     * compared ignoring case, but only when both sides are non-null, so a null on either side
     * skips that check. Text then decides: null matches only null, and otherwise equals is
     * case-sensitive. For example, uids "ab" and "AB" with texts "Hi" and "Hi" give true, while
     * texts "Hi" and "hi" give false. Media fields, status and type are not compared.
     */
    public <T> boolean isContentTheSameAs(@NonNull final T other) {
        if (other instanceof LenaMessageModel) {
            boolean theSame=true;
            //check each of the comparable attributes
            if(uid!=null && ((LenaMessageModel) other).uid!=null){
                theSame = uid.equalsIgnoreCase(((LenaMessageModel) other).uid);
                if(!theSame){
                    return false;
                }
            }
            if(username!=null && ((LenaMessageModel) other).username!=null){
                theSame = username.equalsIgnoreCase(((LenaMessageModel) other).username);
                if(!theSame){
                    return false;
                }
            }
            // This record's text is null here, so the == test is true only when the other text is
            // null as well.
            if(text==null){
               return (text==((LenaMessageModel) other).text);
            }else{
                return text.equals(((LenaMessageModel) other).text);
            }
        }
        return false;
    }

    /**
     * True only when both keys are non-null and equal ignoring case, so two records whose keys are
     * both null never count as the same model.
     */
    public <T> boolean isSameModelAs(@NonNull T other) {
        if (other instanceof LenaMessageModel && ((LenaMessageModel) other).key != null && key != null) {
            return ((LenaMessageModel) other).key.equalsIgnoreCase(key);
        }
        return false;
    }

    public void setAudioStorageUri(String audioStorageUri) {
        this.audioStorageUri = audioStorageUri;
    }

    public void setAudioUrl(String audioUrl) {
        this.audioUrl = audioUrl;
    }

    /**
     * Accepts any int without checking it against the MessageContent ordinals.
     */
    public void setContent(int content) {
        this.content = content;
    }

    public void setContext(String context) {
        this.context = context;
    }

    public void setFileStorageUri(String fileStorageUri) {
        this.fileStorageUri = fileStorageUri;
    }

    /**
     * Accepts any int without checking it against the FileContentType ordinals.
     */
    public void setFileType(int fileType) {
        this.fileType = fileType;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setLenaTubeThumbnailUrl(String lenaTubeThumbnailUrl) {
        this.lenaTubeThumbnailUrl = lenaTubeThumbnailUrl;
    }

    public void setLenaTubeUrl(String lenaTubeUrl) {
        this.lenaTubeUrl = lenaTubeUrl;
    }

    public void setPhotoStorageUri(String photoStorageUri) {
        this.photoStorageUri = photoStorageUri;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    /**
     * Accepts any int, including values outside MessageStatus's range of 0 to 4.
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

    /**
     * Stores the object as given, with no conversion.
     */
    public void setTimestamp(Object timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Takes any int, and getType returns it unchanged, so a value outside the MessageType ordinals
     * passes through.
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
     * The value is not checked.
     */
    public void setViewed(long viewed) {
        this.viewed = viewed;
    }
}
