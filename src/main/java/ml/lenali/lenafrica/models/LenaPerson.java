/*
 * Holds a person's profile: identifiers and phone details, photo, thumbnail and video media as
 * URL/storage-URI pairs, and spoken audio for name, profession and city. It also keeps a
 * user-agent string and privacy and feature flags. Each media item has a long update time that the
 * class never sets on its own, so setting a URL leaves its time untouched. The two-argument
 * constructor sets uid and username and turns call, chat and public page on, while the no-argument
 * constructor leaves every flag false and every reference null. Fields are reached only through
 * plain getters and setters.
 */
package ml.lenali.lenafrica.models;

public class LenaPerson {

    //attributes
    private String uid, name, username;
    /**
     * These fields are private, so subclasses must go through the accessors for them; the fields
     * declared after them are protected.
     */
    private String id, phoneNumber, photoUrl, photoStorageUri, thumbnailUrl, thumbnailStorageUri, videoUrl, videoStorageUri,
            phoneName, nameAudioUrl,nameAudioStorageUri, profession, professionAudioUrl, professionAudioStorageUri,
            city, cityAudioUrl, cityAudioStorageUri, language;
    protected String useragent;
    /**
     * Stay 0 under both constructors; each one is written only by its own setter.
     */
    protected long photoUpdatedAt, thumbnailUpdatedAt, videoUpdatedAt, nameAudioUpdatedAt, professionAudioUpdatedAt, cityAudioUpdatedAt;
    //user settings
    protected boolean isAudioEnabled, isCallEnabled, isChatEnabled, isPagePublic, isPhoneNumberVisible, isLenaUser, isLowBitrateModeEnabled;
    /**
     * Typed Object, so any timestamp representation passes through uncast; the two-argument
     * constructor sets profileCreatedAt to null and leaves profileUpdatedAt at its default null.
     */
    protected Object profileCreatedAt, profileUpdatedAt;

    /**
     * Leaves all fields at their defaults, so isCallEnabled, isChatEnabled and isPagePublic are
     * false here even though the two-argument constructor sets them true.
     */
    public LenaPerson() {
    }

    /**
     * Sets uid and username and nulls every other string. It sets call, chat and public page true,
     * isPhoneNumberVisible false and isLenaUser false; isAudioEnabled and isLowBitrateModeEnabled
     * are not assigned and stay false.
     */
    public LenaPerson(String uid, String username) {
        this.uid = uid;
        this.username = username;
        this.id=null;
        this.phoneNumber=null;
        this.photoUrl=null;
        this.photoStorageUri=null;
        this.thumbnailUrl=null;
        this.thumbnailStorageUri=null;
        this.videoUrl=null;
        this.videoStorageUri=null;
        this.name=null;
        this.phoneName=null;
        this.nameAudioUrl=null;
        this.nameAudioStorageUri=null;
        this.profession=null;
        this.professionAudioUrl=null;
        this.professionAudioStorageUri=null;
        this.city=null;
        this.cityAudioUrl=null;
        this.cityAudioStorageUri=null;
        this.language=null;
        this.useragent=null;
        this.isCallEnabled=true;
        this.isChatEnabled=true;
        this.isPagePublic=true;
        this.isPhoneNumberVisible=false;
        this.profileCreatedAt=null;
        this.isLenaUser=false;
    }

    public String getCity() {
        return city;
    }

    public String getCityAudioStorageUri() {
        return cityAudioStorageUri;
    }

    public long getCityAudioUpdatedAt() {
        return cityAudioUpdatedAt;
    }

    public String getCityAudioUrl() {
        return cityAudioUrl;
    }

    public String getId() {
        return id;
    }

    public String getLanguage() {
        return language;
    }

    public String getName() {
        return name;
    }

    public String getNameAudioStorageUri() {
        return nameAudioStorageUri;
    }

    public long getNameAudioUpdatedAt() {
        return nameAudioUpdatedAt;
    }

    public String getNameAudioUrl() {
        return nameAudioUrl;
    }

    public String getPhoneName() {
        return phoneName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getPhotoStorageUri() {
        return photoStorageUri;
    }

    public long getPhotoUpdatedAt() {
        return photoUpdatedAt;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public String getProfession() {
        return profession;
    }

    public String getProfessionAudioStorageUri() {
        return professionAudioStorageUri;
    }

    public long getProfessionAudioUpdatedAt() {
        return professionAudioUpdatedAt;
    }

    public String getProfessionAudioUrl() {
        return professionAudioUrl;
    }

    /**
     * Returns the raw object; callers cast it to whatever type was stored.
     */
    public Object getProfileCreatedAt() {
        return profileCreatedAt;
    }

    public Object getProfileUpdatedAt() {
        return profileUpdatedAt;
    }

    public String getThumbnailStorageUri() {
        return thumbnailStorageUri;
    }

    public long getThumbnailUpdatedAt() {
        return thumbnailUpdatedAt;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getUid() {
        return uid;
    }

    public String getUseragent() {
        return useragent;
    }

    public String getUsername() {
        return username;
    }

    public String getVideoStorageUri() {
        return videoStorageUri;
    }

    public long getVideoUpdatedAt() {
        return videoUpdatedAt;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    /**
     * False after either constructor; only setAudioEnabled turns it on.
     */
    public boolean isAudioEnabled() {
        return isAudioEnabled;
    }

    public boolean isCallEnabled() {
        return isCallEnabled;
    }

    public boolean isChatEnabled() {
        return isChatEnabled;
    }

    public boolean isLenaUser() {
        return isLenaUser;
    }

    /**
     * False after either constructor; only setLowBitrateModeEnabled changes it.
     */
    public boolean isLowBitrateModeEnabled() {
        return isLowBitrateModeEnabled;
    }

    public boolean isPagePublic() {
        return isPagePublic;
    }

    /**
     * False after either constructor until setPhoneNumberVisible changes it.
     */
    public boolean isPhoneNumberVisible() {
        return isPhoneNumberVisible;
    }

    public void setAudioEnabled(boolean audioEnabled) {
        isAudioEnabled = audioEnabled;
    }

    public void setCallEnabled(boolean callEnabled) {
        isCallEnabled = callEnabled;
    }

    public void setChatEnabled(boolean chatEnabled) {
        isChatEnabled = chatEnabled;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCityAudioStorageUri(String cityAudioStorageUri) {
        this.cityAudioStorageUri = cityAudioStorageUri;
    }

    public void setCityAudioUpdatedAt(long cityAudioUpdatedAt) {
        this.cityAudioUpdatedAt = cityAudioUpdatedAt;
    }

    public void setCityAudioUrl(String cityAudioUrl) {
        this.cityAudioUrl = cityAudioUrl;
    }

    /**
     * id is stored separately from uid, and neither setter touches the other.
     */
    public void setId(String id) {
        this.id = id;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    /**
     * The only writer of isLenaUser after construction; the two-argument constructor starts it at
     * false.
     */
    public void setLenaUser(boolean lenaUser) {
        isLenaUser = lenaUser;
    }

    public void setLowBitrateModeEnabled(boolean lowBitrateModeEnabled) {
        isLowBitrateModeEnabled = lowBitrateModeEnabled;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNameAudioStorageUri(String nameAudioStorageUri) {
        this.nameAudioStorageUri = nameAudioStorageUri;
    }

    /**
     * Independent of setNameAudioUrl, so replacing the name audio without calling this leaves the
     * old time in place.
     */
    public void setNameAudioUpdatedAt(long nameAudioUpdatedAt) {
        this.nameAudioUpdatedAt = nameAudioUpdatedAt;
    }

    public void setNameAudioUrl(String nameAudioUrl) {
        this.nameAudioUrl = nameAudioUrl;
    }

    public void setPagePublic(boolean pagePublic) {
        isPagePublic = pagePublic;
    }

    public void setPhoneName(String phoneName) {
        this.phoneName = phoneName;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setPhoneNumberVisible(boolean phoneNumberVisible) {
        isPhoneNumberVisible = phoneNumberVisible;
    }

    public void setPhotoStorageUri(String photoStorageUri) {
        this.photoStorageUri = photoStorageUri;
    }

    /**
     * Independent of setPhotoUrl, so when the photo is replaced this time has to be updated
     * separately for the two to agree.
     */
    public void setPhotoUpdatedAt(long photoUpdatedAt) {
        this.photoUpdatedAt = photoUpdatedAt;
    }

    /**
     * Changes only the URL; photoStorageUri and photoUpdatedAt keep their previous values.
     */
    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public void setProfession(String profession) {
        this.profession = profession;
    }

    public void setProfessionAudioStorageUri(String professionAudioStorageUri) {
        this.professionAudioStorageUri = professionAudioStorageUri;
    }

    public void setProfessionAudioUpdatedAt(long professionAudioUpdatedAt) {
        this.professionAudioUpdatedAt = professionAudioUpdatedAt;
    }

    public void setProfessionAudioUrl(String professionAudioUrl) {
        this.professionAudioUrl = professionAudioUrl;
    }

    /**
     * Stores any object, with no check against profileUpdatedAt.
     */
    public void setProfileCreatedAt(Object profileCreatedAt) {
        this.profileCreatedAt = profileCreatedAt;
    }

    public void setProfileUpdatedAt(Object profileUpdatedAt) {
        this.profileUpdatedAt = profileUpdatedAt;
    }

    public void setThumbnailStorageUri(String thumbnailStorageUri) {
        this.thumbnailStorageUri = thumbnailStorageUri;
    }

    public void setThumbnailUpdatedAt(long thumbnailUpdatedAt) {
        this.thumbnailUpdatedAt = thumbnailUpdatedAt;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    /**
     * Replaces uid without touching username or id.
     */
    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setUseragent(String useragent) {
        this.useragent = useragent;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setVideoStorageUri(String videoStorageUri) {
        this.videoStorageUri = videoStorageUri;
    }

    public void setVideoUpdatedAt(long videoUpdatedAt) {
        this.videoUpdatedAt = videoUpdatedAt;
    }

    /**
     * Changes only the URL; videoStorageUri and videoUpdatedAt are left as they were.
     */
    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }
}
