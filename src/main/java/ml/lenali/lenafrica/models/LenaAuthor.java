/*
 * Holds one author's profile, an identifier plus text fields and media references, read and
 * written only through getter and setter pairs with no checks or derived values. Each media item,
 * and the spoken form of the name, profession and city, is stored as two strings: a Url and a
 * StorageUri. Nothing links the two halves of a pair, so callers must set and clear both together.
 */
package ml.lenali.lenafrica.models;

public class LenaAuthor {

    /**
     * uid is the only value a constructor takes; setUid replaces it without touching any other
     * field.
     */
    private String uid;
    private String username;
    /**
     * Each Url field has a StorageUri sibling; a getter returns null for whichever half was never
     * set.
     */
    private String photoUrl;
    private String photoStorageUri;
    private String thumbnailUrl;
    private String thumbnailStorageUri;
    private String videoUrl;
    private String videoStorageUri;
    private String name;
    /**
     * The name, profession and city each carry an audio pair beside the text, so changing the text
     * does not clear or update its recording.
     */
    private String nameAudioUrl;
    private String nameAudioStorageUri;
    private String profession;
    private String professionAudioUrl;
    private String professionAudioStorageUri;
    private String city;
    private String cityAudioUrl;
    private String cityAudioStorageUri;
    /**
     * A free-form string; no format or allowed values are enforced.
     */
    private String language;

    /**
     * Leaves every field null, so an object built this way has to be filled through the setters
     * before use.
     */
    public LenaAuthor() {
    }

    /**
     * Gives the same result as the empty constructor followed by setUid(uid): every other field
     * starts null.
     */
    public LenaAuthor(String uid)
    {
        this.uid = uid;
        username = null;

        photoUrl = null;
        photoStorageUri = null;

        thumbnailUrl = null;
        thumbnailStorageUri = null;

        videoUrl = null;
        videoStorageUri = null;

        name = null;
        nameAudioUrl = null;
        nameAudioStorageUri = null;

        profession = null;
        professionAudioUrl = null;
        professionAudioStorageUri = null;

        city = null;
        cityAudioUrl = null;
        cityAudioStorageUri = null;

        language = null;
    }

    /**
     * Getters return the stored reference as is, null when it was never set; no defaults are
     * filled in.
     */
    public String getCity() {
        return city;
    }

    public String getCityAudioStorageUri() {
        return cityAudioStorageUri;
    }

    public String getCityAudioUrl() {
        return cityAudioUrl;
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

    public String getNameAudioUrl() {
        return nameAudioUrl;
    }

    public String getPhotoStorageUri() {
        return photoStorageUri;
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

    public String getProfessionAudioUrl() {
        return professionAudioUrl;
    }

    public String getThumbnailStorageUri() {
        return thumbnailStorageUri;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getUid() {
        return uid;
    }

    public String getUsername() {
        return username;
    }

    public String getVideoStorageUri() {
        return videoStorageUri;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    /**
     * Setters store whatever they receive, including null or empty strings, with no validation.
     */
    public void setCity(String city) {
        this.city = city;
    }

    public void setCityAudioStorageUri(String cityAudioStorageUri) {
        this.cityAudioStorageUri = cityAudioStorageUri;
    }

    public void setCityAudioUrl(String cityAudioUrl) {
        this.cityAudioUrl = cityAudioUrl;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNameAudioStorageUri(String nameAudioStorageUri) {
        this.nameAudioStorageUri = nameAudioStorageUri;
    }

    public void setNameAudioUrl(String nameAudioUrl) {
        this.nameAudioUrl = nameAudioUrl;
    }

    public void setPhotoStorageUri(String photoStorageUri) {
        this.photoStorageUri = photoStorageUri;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public void setProfession(String profession) {
        this.profession = profession;
    }

    public void setProfessionAudioStorageUri(String professionAudioStorageUri) {
        this.professionAudioStorageUri = professionAudioStorageUri;
    }

    public void setProfessionAudioUrl(String professionAudioUrl) {
        this.professionAudioUrl = professionAudioUrl;
    }

    public void setThumbnailStorageUri(String thumbnailStorageUri) {
        this.thumbnailStorageUri = thumbnailStorageUri;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setVideoStorageUri(String videoStorageUri) {
        this.videoStorageUri = videoStorageUri;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

}
