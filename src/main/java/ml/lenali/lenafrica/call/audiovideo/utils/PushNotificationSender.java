/*
 * Queues notifications by writing records into the Firebase Realtime Database rather than
 * delivering them itself. The typed send*PushNotification wrappers choose a request node and a
 * numeric code and hand off to sendPushNotification, which pushes one flat string map. The
 * sendLena* methods build a LenaMessage from the signed-in user's cached LenaPerson and write it
 * in one updateChildren call, either under each recipient's user node or under a shared
 * alert-notif node. sendNotificationToTopic pushes a bare topic request. Apart from that topic
 * path, every sender first needs a signed-in uid and a cached LenaPerson; on that failure or a
 * later database error it shows a toast when the Context is a BaseActivityListener.
 */
package ml.lenali.lenafrica.call.audiovideo.utils;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ServerValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import ml.lenali.lenafrica.BaseActivityListener;
import ml.lenali.lenafrica.DatabaseRefs;
import ml.lenali.lenafrica.R;
import ml.lenali.lenafrica.models.LenaMessage;
import ml.lenali.lenafrica.models.LenaPerson;
import ml.lenali.lenafrica.preferences.UserPreference;

/**
 * All members are static and no state is kept between calls; the Context is used only to show
 * error toasts.
 */
public class PushNotificationSender {

    private static final String TAG = "PushNotificationSender";

    /**
     * Numeric notification codes that sendPushNotification writes as decimal text in the payload's
     * type field, so CHAT_NOTIFICATION is sent as "4"; changing a value changes what gets stored.
     */
    public static final int DEFAULT_NOTIFICATION = 999;
    public static final int CALL_NOTIFICATION = 1;
    public static final int SYNC_NOTIFICATION = 2;
    public static final int TYPING_NOTIFICATION = 3;
    public static final int CHAT_NOTIFICATION = 4;
    public static final int FOLLOWER_NOTIFICATION = 5;
    public static final int NAVIGATION_NOTIFICATION = 6;
    public static final int POST_NOTIFICATION = 7;
    public static final int BOOST_NOTIFICATION = 8;
    public static final int COMMENT_NOTIFICATION = 9;
    public static final int LIKE_POST_NOTIFICATION = 11;
    public static final int LIKE_COMMENT_NOTIFICATION = 12;
    public static final int SHARE_NOTIFICATION = 13;
    public static final int MODIFICATION_NOTIFICATION = 15;
    public static final int CHANNEL_NOTIFICATION = 17;
    public static final int TOPIC_NOTIFICATION = 19;
    public static final int ALERT_NOTIFICATION = 21;
    public static final int NEW_LENAMAN_NOTIFICATION = 23;
    public static final int CONTACT_NEW_LENAMAN_NOTIFICATION = 24;
    public static final int INVITE_NOTIFICATION = 25;
    public static final int NEWS_NOTIFICATION = 27;
    public static final int LENALI_NEWS_NOTIFICATION = 29;
    public static final int LENALI_HELP_NOTIFICATION = 31;
    public static final int GROUP_CHAT_NOTIFICATION = 33;
    public static final int AUDIO_RECORDING_NOTIFICATION = 35;
    public static final int VIDEO_RECORDING_NOTIFICATION = 37;
    public static final int SHOOTING_NOTIFICATION = 39;
    public static final int BAC_2017_NOTIFICATION = 41;

    public static final int IN_CALL_NOTIFICATION = 111;

    /**
     * Needs no signed-in user or Context, and the write is fire-and-forget.
     */
    public static void sendAlertNotification(String username, String message) {
        sendNotificationToTopic("/topics/lenalert", username, message);
    }

    /**
     * Alert and BAC notifications share the alert request node, so records there differ only by
     * type, 21 or 41.
     */
    public static void sendAlertPushNotification(Context context, @NonNull ArrayList<String> recipients, @NonNull String message, String id) {
        sendPushNotification(context, DatabaseRefs.getAlertRequestsRef(), recipients, ALERT_NOTIFICATION, message, id);
    }

    public static void sendBacPushNotification(Context context, @NonNull ArrayList<String> recipients, @NonNull String message, String id) {
        sendPushNotification(context, DatabaseRefs.getAlertRequestsRef(), recipients, BAC_2017_NOTIFICATION, message, id);
    }

    public static void sendCallPushNotification(Context context, @NonNull ArrayList<String> recipients, @NonNull String message, String id) {
        sendPushNotification(context, DatabaseRefs.getCallRequestsRef(), recipients, CALL_NOTIFICATION, message, id);
    }

    public static void sendChatPushNotification(Context context, @NonNull ArrayList<String> recipients, @NonNull String message, String id) {
        sendPushNotification(context, DatabaseRefs.getChatRequestsRef(), recipients, CHAT_NOTIFICATION, message, id);
    }

    /**
     * Comment, post and follow notifications all go to the follow request node and differ only by
     * type: 9, 7 or 5.
     */
    public static void sendCommentPushNotification(Context context, @NonNull ArrayList<String> recipients, @NonNull String message, String id) {
        sendPushNotification(context, DatabaseRefs.getFollowRequestsRef(), recipients, COMMENT_NOTIFICATION, message, id);
    }

    public static void sendFollowPushNotification(Context context, @NonNull ArrayList<String> recipients, @NonNull String message, String id) {
        sendPushNotification(context, DatabaseRefs.getFollowRequestsRef(), recipients, FOLLOWER_NOTIFICATION, message, id);
    }

    public static void sendLenaAlertNotification(Context context, @NonNull String message, String id) {
        sendLenaAlertNotificationImpl(context, LenaMessage.MessageType.ALERT_NOTIFICATION, message, id);
    }

    /**
     * Writes a single record to a shared alert-notif node instead of per-recipient paths, so it
     * takes no recipient list. The message is built exactly as in sendLenaNotification.
     */
    public static void sendLenaAlertNotificationImpl(final Context context, final LenaMessage.MessageType messageType, @NonNull final String message, String id) {

        final DatabaseReference databaseReference = DatabaseRefs.getRootRef();
        // push().getKey() only generates a unique, time-ordered key on the client; nothing is
        // written under "alert", and the key names the alert-notif entry below.
        final String key = databaseReference.child("alert").push().getKey();

        final String uid = DatabaseRefs.getLenaUid();

        if (uid == null) {

            FirebaseCrash.logcat(Log.ERROR, TAG, "sendLenaNotification, Couldn't send LenaNotification: Couldn't get signed in user.");

            if (context instanceof BaseActivityListener)
                ((BaseActivityListener) context).showMessage(R.string.com_parse_ui_signup_failed_unknown_toast);

            return;
        }

        // Catches both a missing flag and a stored person that is null, so lenaP below is never
        // null.
        if (!UserPreference.getInstance().hasLenaPerson() || UserPreference.getInstance().getLenaPerson() == null) {

            FirebaseCrash.logcat(Log.ERROR, TAG, "sendLenaNotification, Couldn't send LenaNotification: Couldn't get LenaPerson.");

            if (context instanceof BaseActivityListener)
                ((BaseActivityListener) context).showMessage(R.string.com_parse_ui_signup_failed_unknown_toast);

            return;
        }

        final LenaPerson lenaP = UserPreference.getInstance().getLenaPerson();

        // The sender and recipient fields both hold the caller's uid. The type is stored as the
        // enum ordinal, so reordering MessageType changes the stored numbers.
        // ServerValue.TIMESTAMP is replaced by the server's clock when the write lands.
        LenaMessage lenaMessage = new LenaMessage(uid, uid, messageType.ordinal(), ServerValue.TIMESTAMP);

        lenaMessage.setContext(id);
        lenaMessage.setUsername(lenaP.getUsername());
        lenaMessage.setText(message);
        lenaMessage.setPhotoUrl(lenaP.getPhotoUrl());
        lenaMessage.setThumbnailUrl(lenaP.getThumbnailUrl());
        lenaMessage.setAudioUrl(lenaP.getNameAudioUrl());

        // These storage-URI fields carry the sender's name, profession, city and id.
        lenaMessage.setAudioStorageUri(lenaP.getName());
        lenaMessage.setPhotoStorageUri(lenaP.getProfession());
        lenaMessage.setThumbnailStorageUri(lenaP.getCity());
        lenaMessage.setFileStorageUri(lenaP.getId());

        Map<String, Object> updates = new HashMap<>();
        ObjectMapper oMapper = new ObjectMapper();

        // Jackson converts the bean through its getters into a map of property names to values,
        // which updateChildren can store.
        Map<String, Object> casnderValue = oMapper.convertValue(lenaMessage, Map.class);

        updates.put("alert-notif/" + key, casnderValue);

        // updates always holds exactly one entry at this point, so the write is never skipped.
        if (!updates.isEmpty())
            databaseReference.updateChildren(updates, new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                    // A null error means the write succeeded; success gives no feedback.
                    if (databaseError != null) {

                        FirebaseCrash.logcat(Log.ERROR, TAG, "sendLenaNotification, Couldn't send LenaNotification: FB error!");

                        if (context instanceof BaseActivityListener)
                            ((BaseActivityListener) context).showMessage(R.string.com_parse_ui_signup_failed_unknown_toast);

                        FirebaseCrash.report(databaseError.toException());
                    }
                }
            });
    }

    public static void sendLenaCallNotification(Context context, @NonNull ArrayList<String> recipients, @NonNull String message, String id) {
        sendLenaNotification(context, recipients, LenaMessage.MessageType.CALL_NOTIFICATION, message, id);
    }

    public static void sendLenaChatNotification(Context context, @NonNull ArrayList<String> recipients, @NonNull String message, String id) {
        sendLenaNotification(context, recipients, LenaMessage.MessageType.CHAT_NOTIFICATION, message, id);
    }

    public static void sendLenaNewContactNotification(Context context, @NonNull ArrayList<String> recipients, @NonNull String message, String id) {
        sendLenaNotification(context, recipients, LenaMessage.MessageType.NEW_CONTACT_NOTIFICATION, message, id);
    }

    /**
     * Fans one message out to every recipient under their own user node. The path segment depends
     * on messageType, and only call, chat and new-contact types are handled.
     */
    public static void sendLenaNotification(final Context context, @NonNull ArrayList<String> recipients, LenaMessage.MessageType messageType, @NonNull final String message, String id) {

        final DatabaseReference databaseReference = DatabaseRefs.getRootRef();

        // The empty-list check comes before the uid lookup, so an empty list gives the toast even
        // when signed out, with nothing logged.
        if (recipients == null || recipients.isEmpty()) {

            if (context instanceof BaseActivityListener)
                ((BaseActivityListener) context).showMessage(R.string.com_parse_ui_signup_failed_unknown_toast);

            return;
        }

        final String uid = DatabaseRefs.getLenaUid();

        if (uid == null) {

            if (context instanceof BaseActivityListener)
                ((BaseActivityListener) context).showMessage(R.string.com_parse_ui_signup_failed_unknown_toast);

            return;
        }

        if (!UserPreference.getInstance().hasLenaPerson() || UserPreference.getInstance().getLenaPerson() == null) {

            FirebaseCrash.logcat(Log.ERROR, TAG, "sendLenaNotification, Couldn't send LenaNotification: Couldn't get LenaPerson.");

            if (context instanceof BaseActivityListener)
                ((BaseActivityListener) context).showMessage(R.string.com_parse_ui_signup_failed_unknown_toast);

            return;
        }

        final LenaPerson lenaP = UserPreference.getInstance().getLenaPerson();

        // Built once and shared by all recipients; only the map conversion is repeated per
        // recipient.
        LenaMessage lenaMessage = new LenaMessage(uid, uid, messageType.ordinal(), ServerValue.TIMESTAMP);

        lenaMessage.setContext(id);
        lenaMessage.setUsername(lenaP.getUsername());
        lenaMessage.setText(message);
        lenaMessage.setPhotoUrl(lenaP.getPhotoUrl());
        lenaMessage.setThumbnailUrl(lenaP.getThumbnailUrl());
        lenaMessage.setAudioUrl(lenaP.getNameAudioUrl());

        lenaMessage.setAudioStorageUri(lenaP.getName());
        lenaMessage.setPhotoStorageUri(lenaP.getProfession());
        lenaMessage.setThumbnailStorageUri(lenaP.getCity());
        lenaMessage.setFileStorageUri(lenaP.getId());

        Map<String, Object> updates = new HashMap<>();
        ObjectMapper oMapper = new ObjectMapper();
        Map<String, Object> casnderValue;

        // Example: recipients ["a","b"] with CHAT_NOTIFICATION produce two keys, prefix +
        // "a/chat-notif/" + uid and prefix + "b/chat-notif/" + uid.
        for (String lenaId : recipients) {

            if (messageType == LenaMessage.MessageType.CALL_NOTIFICATION) {

                casnderValue = oMapper.convertValue(lenaMessage, Map.class);
                // Keying the entry by the sender's uid means a new notification from the same
                // sender replaces the earlier one at that recipient instead of adding another.
                updates.put(DatabaseRefs.getUsersPrefix() + lenaId + "/call-notif/" + uid, casnderValue);

            } else if (messageType == LenaMessage.MessageType.CHAT_NOTIFICATION) {

                casnderValue = oMapper.convertValue(lenaMessage, Map.class);
                updates.put(DatabaseRefs.getUsersPrefix() + lenaId + "/chat-notif/" + uid, casnderValue);

            } else if (messageType == LenaMessage.MessageType.NEW_CONTACT_NOTIFICATION) {

                casnderValue = oMapper.convertValue(lenaMessage, Map.class);
                updates.put(DatabaseRefs.getUsersPrefix() + lenaId + "/new-contact-notif/" + uid, casnderValue);
            }

        }

        // updates stays empty when messageType is none of the three handled types; then nothing is
        // written and no error is shown. Otherwise updateChildren applies all recipients' paths as
        // one atomic write.
        if (!updates.isEmpty())
            databaseReference.updateChildren(updates, new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                    if (databaseError != null) {

                        FirebaseCrash.logcat(Log.ERROR, TAG, "sendLenaNotification, Couldn't send LenaNotification: FB error!");

                        if (context instanceof BaseActivityListener)
                            ((BaseActivityListener) context).showMessage(R.string.com_parse_ui_signup_failed_unknown_toast);

                        FirebaseCrash.report(databaseError.toException());
                    }
                }
            });

    }

    /**
     * Pushes a {topic, username, message} map under the notification request node with a
     * generated, time-ordered key.
     */
    public static void sendNotificationToTopic(String topic, String username, String message) {

        DatabaseReference databaseReference = DatabaseRefs.getNotificationRequestsRef();

        Map<String, String> payload = new HashMap<>();

        payload.put("topic", topic);
        payload.put("username", username);
        payload.put("message", message);

        // There is no completion listener, so a failed write is neither logged nor shown.
        databaseReference.push().setValue(payload);
    }

    public static void sendPostPushNotification(Context context, @NonNull ArrayList<String> recipients, @NonNull String message, String id) {
        sendPushNotification(context, DatabaseRefs.getFollowRequestsRef(), recipients, POST_NOTIFICATION, message, id);
    }

    /**
     * Pushes one record per call to the given request node. The payload holds only strings: the
     * type code, the recipient, the sender's identity from the cached LenaPerson, the context id
     * and the message text.
     */
    public static void sendPushNotification(final Context context, DatabaseReference databaseReference, @NonNull ArrayList<String> recipients, int notificationType, @NonNull String message, String id) {

        if (recipients == null || recipients.isEmpty()) {

            FirebaseCrash.logcat(Log.ERROR, TAG, "sendPushNotification, Couldn't send LenaNotification: recipient is null or empty!");

            if (context instanceof BaseActivityListener)
                ((BaseActivityListener) context).showMessage(R.string.com_parse_ui_signup_failed_unknown_toast);

            return;
        }

        final String uid = DatabaseRefs.getLenaUid();

        if (uid == null) {

            FirebaseCrash.logcat(Log.ERROR, TAG, "sendPushNotification, Couldn't send LenaNotification: Couldn't get signed in user.");

            if (context instanceof BaseActivityListener)
                ((BaseActivityListener) context).showMessage(R.string.com_parse_ui_signup_failed_unknown_toast);

            return;
        }

		// Same guard as the sendLena methods, so lenaP below is non-null.
		if (!UserPreference.getInstance().hasLenaPerson() || UserPreference.getInstance().getLenaPerson() == null) {

            FirebaseCrash.logcat(Log.ERROR, TAG, "sendPushNotification, Couldn't send LenaNotification: Couldn't get LenaPerson.");

            if (context instanceof BaseActivityListener)
                ((BaseActivityListener) context).showMessage(R.string.com_parse_ui_signup_failed_unknown_toast);

            return;
        }

        final LenaPerson lenaP = UserPreference.getInstance().getLenaPerson();

        Map<String, String> payload = new HashMap<>();

        // Example: CALL_NOTIFICATION is sent as the string "1".
        payload.put("type", "" + notificationType);
        // Only the first recipient is written. For ["a","b"] the payload names "a", and this call
        // creates nothing for "b".
        payload.put("recipient", recipients.get(0));
        // This uid comes from the cached LenaPerson, not from the getLenaUid value checked above.
        payload.put("uid", lenaP.getUid());
        payload.put("id", lenaP.getId());
        payload.put("username", lenaP.getUsername());
        payload.put("context", id);
        payload.put("message", message);

        // With a null reference, nothing is sent and nothing is reported, even though every check
        // above passed.
        if (databaseReference != null)
            databaseReference.push().setValue(payload, new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                    if (databaseError != null) {

                        FirebaseCrash.logcat(Log.ERROR, TAG, "sendPushNotification, Couldn't send LenaNotification: FB error!");

                        if (context instanceof BaseActivityListener)
                            ((BaseActivityListener) context).showMessage(R.string.com_parse_ui_signup_failed_unknown_toast);

                        FirebaseCrash.report(databaseError.toException());
                    }
                }
            });
    }

    /**
     * Sync and typing notifications each have their own request node, with codes 2 and 3.
     */
    public static void sendSyncPushNotification(Context context, @NonNull ArrayList<String> recipients, @NonNull String message, String id) {
        sendPushNotification(context, DatabaseRefs.getSyncRequestsRef(), recipients, SYNC_NOTIFICATION, message, id);
    }

    public static void sendTypingPushNotification(Context context, @NonNull ArrayList<String> recipients, @NonNull String message, String id) {
        sendPushNotification(context, DatabaseRefs.getTypingRequestsRef(), recipients, TYPING_NOTIFICATION, message, id);
    }

}
