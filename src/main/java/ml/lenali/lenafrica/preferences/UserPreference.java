/*
 * Keeps the app's persisted user state in one SharedPreferences file named after the package: the
 * stored call-service (QB) user, the cached LenaPerson profile, and a few string fields. Callers
 * share one instance obtained through getInstance, which needs LenaliApplication to be running.
 * Writes go through putValue or an editor and commit synchronously per key, while reads use getAll
 * or typed getters. The has* checks decide whether getQbUser and getLenaPerson rebuild an object
 * or return null, so they must stay in step with the keys the save methods write.
 */
package ml.lenali.lenafrica.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.quickblox.core.helper.StringifyArrayList;
import com.quickblox.users.model.QBUser;

import ml.lenali.lenafrica.LenaliApplication;
import ml.lenali.lenafrica.models.LenaPerson;

/**
 * Controlador de acceso a las preferencias compartidas
 */

public class UserPreference {

    /**
     * Assigned both by the constructor and by getInstance; getInstance is synchronized, so
     * concurrent first calls create only one object.
     */
    private static UserPreference instance;
    private SharedPreferences preferences;
    // Lenali Prefs
    private static String deviceKeyKey      = "device_key_string";
    /**
     * These keys, with the device key above, name where the string getters and setters read and
     * write; renaming one leaves values saved under the old name unreachable.
     */
    private static String usernameKey       = "username";
    private static String emailKey          = "email";
    private static String phoneNumberKey    = "phone_number_key";

    private UserPreference() {
        instance = this;
        // Uses the application context, so the file is not tied to any activity; MODE_PRIVATE
        // limits access to this app.
        preferences = LenaliApplication.getInstance().getSharedPreferences(LenaliApplication.getInstance().getPackageName(), Context.MODE_PRIVATE);
    }

    /**
     * Each call returns a fresh Editor, so edits made on one are not seen through another until
     * committed.
     */
    private Editor editor(){
        return preferences.edit();
    }

    public static synchronized UserPreference getInstance(){
        if(instance == null){
            instance = new UserPreference();
        }
        return instance;
    }

    /**
     * Reads from the getAll map rather than a typed getter, so a value of any stored type comes
     * back. The cast is unchecked, and a type mismatch surfaces as ClassCastException where the
     * caller uses the result. A stored value always wins; only a missing key yields defaultValue.
     */
    @SuppressWarnings("unchecked")
    public <T> T getValue(String key, T defaultValue) {
        Object value;
        value = preferences.getAll().get(key);
        return value != null ? (T) value : defaultValue;
    }

    public void clear(){
        // Removes every key, including the stored QB user and LenaPerson, so hasQbUser and
        // hasLenaPerson both become false.
        editor().clear().commit();
    }

    /**
     * Guarda el usuario QB en las preferencias
     */
    public void saveQbUser(QBUser user){
        // qb_user_id and qb_user_login are the two keys hasQbUser requires; if getId returns null,
        // putValue removes qb_user_id and the user no longer counts as stored.
        putValue("qb_user_id", user.getId());
        putValue("qb_user_login", user.getLogin());
        putValue("qb_user_full_name", user.getFullName());
        // Tags are flattened to one string, and getQbUser splits it back on commas. When the user
        // has no tags, any earlier qb_user_tags entry is left as it was.
        if (user.getTags() != null) {
            putValue("qb_user_tags", user.getTags().getItemsAsString());
        }
    }

    public void removeValue(String key) {
        // Checking first avoids a disk commit when the key is absent.
        if(preferences.contains(key)) {
            editor().remove(key).commit();
        }
    }

    /**
     * Guarda los datos de la LenaPerson en las preferencias
     */
     public void saveLenaPerson(LenaPerson lenaPerson){
         // Each putValue commits on its own, so this performs one synchronous write per field. A
         // null getter result removes that key instead of storing null; if getUid, getUsername or
         // getProfileCreatedAt gives null, hasLenaPerson becomes false and getLenaPerson returns
         // null.
         putValue("lena_name", lenaPerson.getName());
         putValue("lena_name_audio_url", lenaPerson.getNameAudioUrl());
         putValue("lena_name_audio_storage_uri", lenaPerson.getNameAudioStorageUri());
         putValue("lena_name_audio_updated_at", lenaPerson.getNameAudioUpdatedAt());
         putValue("lena_profession", lenaPerson.getProfession());
         putValue("lena_profession_audio_url", lenaPerson.getProfessionAudioUrl());
         putValue("lena_profession_audio_storage_uri", lenaPerson.getProfessionAudioStorageUri());
         putValue("lena_profession_audio_updated_at", lenaPerson.getProfessionAudioUpdatedAt());
         putValue("lena_city", lenaPerson.getCity());
         putValue("lena_city_audio_url", lenaPerson.getCityAudioUrl());
         putValue("lena_city_audio_storage_uri", lenaPerson.getCityAudioStorageUri());
         putValue("lena_city_audio_updated_at", lenaPerson.getCityAudioUpdatedAt());
         putValue("lena_photo_url", lenaPerson.getPhotoUrl());
         // The photo storage URI is kept under lena_audio_storage_uri, and getLenaPerson reads it
         // back from that same key, so both sides must change together.
         putValue("lena_audio_storage_uri", lenaPerson.getPhotoStorageUri());
         putValue("lena_photo_updated_at", lenaPerson.getPhotoUpdatedAt());
         putValue("lena_thumbnail_url", lenaPerson.getThumbnailUrl());
         putValue("lena_thumbnail_storage_uri", lenaPerson.getThumbnailStorageUri());
         putValue("lena_thumbnail_updated_at", lenaPerson.getThumbnailUpdatedAt());
         putValue("lena_video_url", lenaPerson.getVideoUrl());
         putValue("lena_video_storage_uri", lenaPerson.getVideoStorageUri());
         putValue("lena_video_updated_at", lenaPerson.getVideoUpdatedAt());
         putValue("lena_id", lenaPerson.getId());
         putValue("lena_uid", lenaPerson.getUid());
         putValue("lena_username", lenaPerson.getUsername());
         putValue("lena_phone_name", lenaPerson.getPhoneName());
         putValue("lena_phone_number", lenaPerson.getPhoneNumber());
         putValue("lena_language", lenaPerson.getLanguage());
         putValue("lena_useragent", lenaPerson.getUseragent());
         putValue("lena_chat_enabled", lenaPerson.isChatEnabled());
         putValue("lena_call_enabled", lenaPerson.isCallEnabled());
         putValue("lena_page_public", lenaPerson.isPagePublic());
         putValue("lena_phone_number_visible", lenaPerson.isPhoneNumberVisible());
         putValue("lena_audio_enabled", lenaPerson.isAudioEnabled());
         putValue("lena_low_bitrate_mode_enabled", lenaPerson.isLowBitrateModeEnabled());
         putValue("lena_user", lenaPerson.isLenaUser());
         putValue("lena_profile_created_at", lenaPerson.getProfileCreatedAt());
         putValue("lena_profile_updated_at", lenaPerson.getProfileUpdatedAt());
    }


    /**
     * Like getValue without a default: a missing key gives null, and the unchecked cast is only
     * checked at the caller's assignment.
     */
    @SuppressWarnings("unchecked")
    public <T> T getObject (String key){
        return (T) preferences.getAll().get(key);
    }

    public String getPhoneNumber(){
        return preferences.getString(phoneNumberKey,null);
    }

    /**
     * Stores Boolean, Integer, Float, Long, String and Enum values; any other type, such as
     * Double, throws RuntimeException before anything is committed. Enums are saved through
     * toString, so they read back as String. A null value removes the key, which is how the save
     * methods clear absent fields.
     */
    public void putValue(String key, Object value) {

        Editor editor = editor();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Enum) {
            editor.putString(key, value.toString());
        } else if (value == null) {
            editor.remove(key);
        } else {
            throw new RuntimeException("Attempting to save non-supported preference");
        }

        // commit writes synchronously on the calling thread.
        editor.commit();
    }

    public String getDeviceKey(){
        return preferences.getString(deviceKeyKey,null);
    }

    public boolean contains(String key) {
        return preferences.contains(key);
    }

    /**
     * Each getObject result is inferred to the matching setter's parameter type, so every key must
     * hold the type saveLenaPerson stored for it; a missing key passes null to the setter.
     */
    public LenaPerson getLenaPerson(){
        if(hasLenaPerson()){
            LenaPerson lenaPerson = new LenaPerson(getObject("lena_uid"), getObject("lena_username"));
            lenaPerson.setName(getObject("lena_name"));
            lenaPerson.setNameAudioUrl(getObject("lena_name_audio_url"));
            lenaPerson.setNameAudioStorageUri(getObject("lena_name_audio_storage_uri"));
            lenaPerson.setNameAudioUpdatedAt(getObject("lena_name_audio_updated_at"));
            lenaPerson.setProfession(getObject("lena_profession"));
            lenaPerson.setProfessionAudioUrl(getObject("lena_profession_audio_url"));
            lenaPerson.setProfessionAudioStorageUri(getObject("lena_profession_audio_storage_uri"));
            lenaPerson.setProfessionAudioUpdatedAt(getObject("lena_profession_audio_updated_at"));
            lenaPerson.setCity(getObject("lena_city"));
            lenaPerson.setCityAudioUrl(getObject("lena_city_audio_url"));
            lenaPerson.setCityAudioStorageUri(getObject("lena_city_audio_storage_uri"));
            lenaPerson.setCityAudioUpdatedAt(getObject("lena_city_audio_updated_at"));
            lenaPerson.setPhotoUrl(getObject("lena_photo_url"));
            lenaPerson.setPhotoStorageUri(getObject("lena_audio_storage_uri"));
            lenaPerson.setPhotoUpdatedAt(getObject("lena_photo_updated_at"));
            lenaPerson.setThumbnailUrl(getObject("lena_thumbnail_url"));
            lenaPerson.setThumbnailStorageUri(getObject("lena_thumbnail_storage_uri"));
            lenaPerson.setThumbnailUpdatedAt(getObject("lena_thumbnail_updated_at"));
            lenaPerson.setVideoUrl(getObject("lena_video_url"));
            lenaPerson.setVideoStorageUri(getObject("lena_video_storage_uri"));
            lenaPerson.setVideoUpdatedAt(getObject("lena_video_updated_at"));
            lenaPerson.setId(getObject("lena_id"));
            lenaPerson.setPhoneName(getObject("lena_phone_name"));
            lenaPerson.setPhoneNumber(getObject("lena_phone_number"));
            lenaPerson.setLanguage(getObject("lena_language"));
            lenaPerson.setUseragent(getObject("lena_useragent"));
            lenaPerson.setChatEnabled(getObject("lena_chat_enabled"));
            lenaPerson.setCallEnabled(getObject("lena_call_enabled"));
            lenaPerson.setPagePublic(getObject("lena_page_public"));
            lenaPerson.setPhoneNumberVisible(getObject("lena_phone_number_visible"));
            lenaPerson.setAudioEnabled(getObject("lena_audio_enabled"));
            lenaPerson.setLowBitrateModeEnabled(getObject("lena_low_bitrate_mode_enabled"));
            lenaPerson.setLenaUser(getObject("lena_user"));
            lenaPerson.setProfileCreatedAt(getObject("lena_profile_created_at"));
            lenaPerson.setProfileUpdatedAt(getObject("lena_profile_updated_at"));
            return lenaPerson;
        }
        return null;
    }

    public void setEmail(String email){
        preferences.edit().putString(emailKey,email).commit();
    }


    public QBUser getQbUser(){
        if(hasQbUser()){

            // Read as Integer, which matches the putInt branch that putValue takes for an Integer
            // id.
            Integer userId          = getObject("qb_user_id");
            String userLogin        = getObject("qb_user_login");
            String userFullName     = getObject("qb_user_full_name");
            String qbUserTags       = getObject("qb_user_tags");
            StringifyArrayList<String> tagList = null;

            // Without stored tags the user gets a null tag list rather than an empty one.
            if (qbUserTags != null) {
                tagList = new StringifyArrayList<>();
                tagList.add(qbUserTags.split(","));
            }


            // Only login, id, full name and tags are restored; the second constructor argument is
            // null.
            QBUser qbUser           = new QBUser(userLogin, null);
            qbUser.setId(userId);
            qbUser.setFullName(userFullName);
            qbUser.setTags(tagList);

            return qbUser;
        }
        return null;
    }

    public void setUsername(String username){
        preferences.edit().putString(usernameKey,username).commit();
    }

    public String getUsername(){
        return preferences.getString(usernameKey,null);
    }

    public boolean hasLenaPerson(){
        // All three keys must be present; only presence is tested, so a stored empty string still
        // counts.
        return contains("lena_uid") && contains("lena_username") && contains("lena_profile_created_at");
    }

    public boolean getBoolean(String key) {
        // A missing key reads as false; a key that holds a non-boolean value makes
        // SharedPreferences throw ClassCastException.
        return preferences.getBoolean(key, false);
    }

    /**
     * The call service is logged in when it recorded the login and a QB user is stored.
     */
    public boolean isCallLoggedIn() {
        // Only the presence of lena_call_logged_in is tested, not its value, so a stored false
        // still counts as logged in.
        return contains("lena_call_logged_in") && hasQbUser();
    }

    public boolean hasQbUser(){
        // These are the two keys saveQbUser writes unconditionally.
        return contains("qb_user_login") && contains("qb_user_id");
    }

    public void clearQbUser(){
        // Each removal commits separately.
        removeValue("qb_user_id");
        removeValue("qb_user_login");
        removeValue("qb_user_full_name");
        removeValue("qb_user_tags");
    }

    @Override
    public String toString() {
        // The result includes the stored device key and phone number.
        return "LenaUserPreference{" +
                "context=" + LenaliApplication.getInstance() +
                ", deviceKeyString=" + getDeviceKey() +
                ", contactNumber=" + getPhoneNumber() +
                '}';
    }
}
