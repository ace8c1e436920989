/*
 * Receives Firebase Cloud Messaging pushes and turns them into call logins, screen launches,
 * database writes or system notifications. The choice depends on the numeric "type" data field and
 * on the topic the push came from. onMessageReceived always runs handleDataMessage first, then
 * acts on the sender topic. For chat, comment and post types, handleDataMessage first offers the
 * push to a foreground screen through a synchronous local broadcast; if no screen claims it,
 * loadPersonAndNotify reads the sender record, PersonNotificationListener picks a name and bitmap,
 * and showNotificationForType sends them to a chat, profile or comment notification builder.
 * onCreate sets the notificationManager those builders post through, and onNewToken re-subscribes
 * the topics and stores the refreshed token.
 */
package ml.lenali.lenafrica.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import ml.lenali.lenafrica.AppUtils;
import ml.lenali.lenafrica.DatabaseRefs;
import ml.lenali.lenafrica.LenaChatActivity;
import ml.lenali.lenafrica.LenaPeopleDetailsActivity;
import ml.lenali.lenafrica.LenaliActivity;
import ml.lenali.lenafrica.LenaliCommentsActivity;
import ml.lenali.lenafrica.R;
import ml.lenali.lenafrica.core.compatibility.Compatibility;
import ml.lenali.lenafrica.core.utils.ActivityLifecycle;
import ml.lenali.lenafrica.core.utils.ResourceUtils;
import ml.lenali.lenafrica.lenacall.activities.CallActivity;
import ml.lenali.lenafrica.lenacall.activities.GPSCallActivity;
import ml.lenali.lenafrica.models.LenaMessage;
import ml.lenali.lenafrica.preferences.UserPreference;

/**
 * The platform creates this service and calls onMessageReceived and onNewToken on it, including
 * when no activity of the app is open.
 */
public class LenaFBMessagingService extends FirebaseMessagingService {

    /**
     * Set once in onCreate and used by the three notification builders to post; they rely on
     * onCreate having found the system service.
     */
    private NotificationManager notificationManager;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Copies of the push data fields; the lenalert branch below reads them again before it
        // uses them.
        String uid = remoteMessage.getData().get("uid");
        String id = remoteMessage.getData().get("id");
        String type = remoteMessage.getData().get("type");
        String username = remoteMessage.getData().get("username");
        String context_key = remoteMessage.getData().get("context");
        String message = remoteMessage.getData().get("message");
        String recipient_key = remoteMessage.getData().get("recipient");

        // Runs before the topic checks for every push. A return inside handleDataMessage, taken
        // when a foreground screen handled the push, ends only that method, so the topic handling
        // below still runs.
        handleDataMessage(remoteMessage);

        // For topic pushes getFrom() holds "/topics/" plus the topic name, so these prefix tests
        // match the per-user topics built in subscribeUserTopics. A call push re-logs the call
        // service only when a call sign-in flag is stored and hasQbUser() is true.
        if (remoteMessage.getFrom().startsWith("/topics/lenacall_uid_")) {
            if(UserPreference.getInstance().contains("lena_call_signed_in") && UserPreference.getInstance().hasQbUser()){
                CallService.requestLogin(getApplicationContext());
            }
        } else if (remoteMessage.getFrom().startsWith("/topics/lenasync_uid_")) {
            // nothing to do for sync pushes
        }  else if (remoteMessage.getFrom().startsWith("/topics/lenafollow_uid_")) {

            uid = remoteMessage.getData().get("uid");
            if(uid != null && DatabaseRefs.getLenaUid() != null){
                if(!uid.equalsIgnoreCase(DatabaseRefs.getLenaUid())){
                    //do nothing
                }
            }
        } else if (remoteMessage.getFrom().equalsIgnoreCase("/topics/lenalert")){
            uid = remoteMessage.getData().get("uid");
            id = remoteMessage.getData().get("id");
            username = remoteMessage.getData().get("username");
            context_key = remoteMessage.getData().get("context");
            message = remoteMessage.getData().get("message");
            recipient_key = remoteMessage.getData().get("recipient");
            // A service has no activity task of its own, so FLAG_ACTIVITY_NEW_TASK is needed to
            // start LenaliActivity from here. The alert fields travel as "receive_*" extras, and
            // any of them is null when the push lacks that key.
            Intent it = new Intent(this, LenaliActivity.class);
            it.putExtra("/topics/lenasync_uid_", "LenaFBMessagingService");
            it.putExtra("receive_uid", uid);
            it.putExtra("receive_id", id);
            it.putExtra("receive_username", username);
            it.putExtra("receive_message", message);
            it.putExtra("receive_recipient", recipient_key);
            it.putExtra("receive_context_key", context_key);
            startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

            // Also hands the alert to CallActivity, passing the username with a "+" prefix as the
            // fourth argument.
            CallActivity.handleAlert(uid, id, username, "+" + username, null);
        }
    }

    /**
     * Replaced by handleDataMessage for types 5, 11, 12, 21, 23 and 24 (pendingIntent only for the
     * last five). Each such push overwrites the values left by the previous one.
     */
    private Intent intent;
    private PendingIntent pendingIntent;

    /**
     * Stores the FCM token under <person uid>/<hash of device name> in the registration tokens
     * node. Each device of a user therefore keeps its own entry, and a new token on the same
     * device overwrites the old one. The child key is the decimal string of hashCode(), which may
     * be negative, such as "-1234". The write is skipped for a null token, when no person or uid
     * is stored, or when the reference is null, and the completion callback ignores the outcome.
     */
    public static void saveToken(String token) {
        if(token == null){
            return;
        }
        DatabaseReference tokenRef = DatabaseRefs.getRegistrationTokensRef();
        if(UserPreference.getInstance().hasLenaPerson() && UserPreference.getInstance().getLenaPerson() != null
                && UserPreference.getInstance().getLenaPerson().getUid() != null && tokenRef != null){
            tokenRef.child(UserPreference.getInstance().getLenaPerson().getUid()).child(""+ AppUtils.getDeviceName().hashCode())
                    .setValue(token,new DatabaseReference.CompletionListener() {
                        @Override
                        public void onComplete(final @Nullable DatabaseError databaseError, final @NonNull DatabaseReference databaseReference) {
                        }
                    });
        }
    }

    /**
     * Subscribes to the nine app-wide topics. Each call starts an asynchronous task that is not
     * awaited, so a subscription may finish after this method returns.
     */
    public static void subscribeGlobalTopics(){
        FirebaseMessaging.getInstance().subscribeToTopic("/topics/lenanews");
        FirebaseMessaging.getInstance().subscribeToTopic("/topics/lenalearn");
        FirebaseMessaging.getInstance().subscribeToTopic("/topics/lenahealth");
        FirebaseMessaging.getInstance().subscribeToTopic("/topics/lenasos");
        FirebaseMessaging.getInstance().subscribeToTopic("/topics/lenashop");
        FirebaseMessaging.getInstance().subscribeToTopic("/topics/lenapay");
        FirebaseMessaging.getInstance().subscribeToTopic("/topics/lenalert");
        FirebaseMessaging.getInstance().subscribeToTopic("/topics/lenupdate");
        FirebaseMessaging.getInstance().subscribeToTopic("/topics/lenalanguage");
    }

    /**
     * Per-user topics need a stored person with a uid; per-country topics need a stored
     * "lena_country_zip". The two blocks are independent, so a device with a country but no person
     * still gets the nine country topics. The stored zip object is cast to String, so a value of
     * any other type throws ClassCastException here.
     */
    public static void subscribeUserTopics() {
        if(UserPreference.getInstance().hasLenaPerson() && UserPreference.getInstance().getLenaPerson() != null
                && UserPreference.getInstance().getLenaPerson().getUid() != null){

            String uid = UserPreference.getInstance().getLenaPerson().getUid();

            // These five topics end with the uid so that the prefix tests in onMessageReceived
            // match them; for example, uid "u1" gives "/topics/lenacall_uid_u1".
            FirebaseMessaging.getInstance().subscribeToTopic("/topics/lenacall_uid_" + uid);
            FirebaseMessaging.getInstance().subscribeToTopic("/topics/lenachat_uid_" + uid);
            FirebaseMessaging.getInstance().subscribeToTopic("/topics/lenafollow_uid_" + uid);
            FirebaseMessaging.getInstance().subscribeToTopic("/topics/lenasync_uid_" + uid);
            FirebaseMessaging.getInstance().subscribeToTopic("/topics/lenatyping_uid_" + uid);
        }

        if(UserPreference.getInstance().contains("lena_country_zip") && UserPreference.getInstance().getObject("lena_country_zip") != null){
            String lenaCountryZip = (String) UserPreference.getInstance().getObject("lena_country_zip");
            FirebaseMessaging.getInstance().subscribeToTopic("/topics/lenanews_" + lenaCountryZip);
            FirebaseMessaging.getInstance().subscribeToTopic("/topics/lenalearn_" + lenaCountryZip);
            FirebaseMessaging.getInstance().subscribeToTopic("/topics/lenahealth_" + lenaCountryZip);
            FirebaseMessaging.getInstance().subscribeToTopic("/topics/lenasos_" + lenaCountryZip);
            FirebaseMessaging.getInstance().subscribeToTopic("/topics/lenashop_" + lenaCountryZip);
            FirebaseMessaging.getInstance().subscribeToTopic("/topics/lenapay_" + lenaCountryZip);
            FirebaseMessaging.getInstance().subscribeToTopic("/topics/lenalert_" + lenaCountryZip);
            FirebaseMessaging.getInstance().subscribeToTopic("/topics/lenupdate_" + lenaCountryZip);
            FirebaseMessaging.getInstance().subscribeToTopic("/topics/lenalanguage_" + lenaCountryZip);
        }

    }

    /**
     * Posts only when type is non-negative and uid, contextKey, text, name and bitmap are all
     * non-null; recipient may be null. Type 7 goes to the profile builder, 4 to chat and 9 to
     * comment, and any other value posts nothing. PersonNotificationListener and the two thumbnail
     * listeners call this once the name and bitmap are known.
     */
    public void  showNotificationForType(int type, String uid, String contextKey, final String text, final String name, final Bitmap bitmap, final String recipient){

        if (type >= 0 && uid != null && contextKey != null && text != null && name != null && bitmap != null) {

            switch (type) {
                case 7:
                    showProfileNotification(uid, contextKey, text, name ,bitmap, recipient);

                    break;

                case 4:
                    showChatNotification(uid, contextKey, text, name ,bitmap, recipient);
                    break;

                case 9:
                    showCommentNotification(uid, contextKey, text, name ,bitmap, recipient);
                    break;

            }

        }

    }

    /**
     * Dispatches on the "type" field, which must be a non-empty digit string; anything else is
     * ignored. Shown text is a localized label, then ": ", then the message cut to 100 characters.
     * Types 4, 9 and 7 may end in a notification, 6 may start a GPS call, 1 re-logs the call
     * service, 7 and 8 mark a feed entry, and 5, 11, 12, 21, 23 and 24 fill the intent fields.
     */
    public void handleDataMessage(RemoteMessage remoteMessage) {
        String notificationText = "";
        String user_id, user_key, push_type, username, msg, _msg, context_key, recipient_key;
        user_key = remoteMessage.getData().get("uid");
        user_id = remoteMessage.getData().get("id");
        push_type = remoteMessage.getData().get("type");
        username = remoteMessage.getData().get("username");
        _msg = remoteMessage.getData().get("message");
        context_key = remoteMessage.getData().get("context");
        recipient_key = remoteMessage.getData().get("recipient");
        // isDigitsOnly rejects signs and letters, so "-1" or "4a" are dropped. A digit string
        // beyond int range, such as "99999999999", makes parseInt throw NumberFormatException.
        if (push_type != null && !push_type.isEmpty() && TextUtils.isDigitsOnly(push_type)) {
            int type = 0;
            type = Integer.parseInt(push_type);

            // msg is the shortened text for notifications, while _msg keeps the full text for
            // intent extras. A 250-character message, for example, keeps characters 0 to 99 in
            // msg, and a null or empty message gives "".
            if (_msg != null && !_msg.isEmpty()) {
                if (_msg.length() > 100) {
                    msg = _msg.substring(0, 100);
                }else{
                    msg = _msg;
                }
            }else{
                msg = "";
            }

            // The signed-in user's uid. The cases below compare it case-insensitively with the
            // sender's uid and act only when the two differ or either is null, so pushes about the
            // user's own actions are skipped.
            String lena_uid = DatabaseRefs.getLenaUid();

            switch (type) {
                case 1:
                    // Same guard as the call-topic branch in onMessageReceived.
                    if(UserPreference.getInstance().contains("lena_call_signed_in") && UserPreference.getInstance().hasQbUser()){
                        CallService.requestLogin(getApplicationContext());
                    }
                    break;
                case 4:
                    notificationText = ResourceUtils.getString(R.string.chat_notification) + ": " + msg;
                    if(user_key == null || lena_uid == null || !user_key.equalsIgnoreCase(lena_uid)){

                        // sendBroadcastSync runs the matching local receivers on this thread
                        // before it returns and hands them this same Intent. A receiver claims the
                        // push by adding the "broadcast_present_handled" and
                        // "broadcast_chat_handled" extras, which are read back below.
                        Intent broadcastIntent = new Intent("ml.lenali.lenafrica.FOREGROUND_BROADCAST");
                        broadcastIntent.putExtra("broadcast_type", "ml.lenali.lenafrica.CHAT_BROADCAST");
                        broadcastIntent.putExtra("user_key", user_key);
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcastSync(broadcastIntent);

                        boolean broadcast_presented = broadcastIntent.getBooleanExtra("broadcast_present_handled", false);

                        // There are three outcomes. Present and handled returns with no
                        // notification. Present but not handled goes on to notify. With no
                        // receiver present, LenaliActivity is opened with "move_to_back_requested"
                        // if the app has not launched or LenaliActivity is not instantiated, and
                        // the notification still follows.
                        if(broadcast_presented){
                            boolean broadcast_chat_handled = broadcastIntent.getBooleanExtra("broadcast_chat_handled", false);
                            if(broadcast_chat_handled){
                                return;
                            }
                        }
                        else{
                            if(!ActivityLifecycle.getInstance().isLaunched() || !LenaliActivity.isInstantiated()){
                                Intent it = new Intent(this, LenaliActivity.class);
                                it.putExtra("request_parent", "move_to_back_requested");
                                startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                            }
                        }

                        // The person read and the notification happen asynchronously, after this
                        // method has returned.
                        if (user_key != null && context_key != null) {
                            loadPersonAndNotify(type, user_key, context_key, notificationText, recipient_key);
                        }
                    }
                    break;

                // Types 24, 23, 21, 12 and 11 share this pattern: a LenaliActivity intent with
                // "request_type" and each present field, wrapped in a pending intent whose request
                // code equals the type. FLAG_UPDATE_CURRENT makes a later push of the same type
                // replace the extras of the earlier pending intent rather than add a second one.
                case 24:

                    notificationText = ResourceUtils.getString(R.string.contact_new_lenaman_notification) + ": " + msg;
                    intent = new Intent(this, LenaliActivity.class);
                    intent.putExtra("request_type", type);
                    if (user_key != null)
                        intent.putExtra("user_key", user_key);
                    if (user_id != null)
                        intent.putExtra("user_id", user_id);
                    if (_msg != null)
                        intent.putExtra("message_received", _msg);
                    if (context_key != null)
                        intent.putExtra("context_key", context_key);
                    if (recipient_key != null)
                        intent.putExtra("recipient_key", recipient_key);
                    pendingIntent = PendingIntent.getActivity(this, 24 /* Request code */, intent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                    break;
                case 23:

                    notificationText = ResourceUtils.getString(R.string.new_lenaman_notification) + ": " + msg;
                    intent = new Intent(this, LenaliActivity.class);
                    intent.putExtra("request_type", type);
                    if (user_key != null)
                        intent.putExtra("user_key", user_key);
                    if (user_id != null)
                        intent.putExtra("user_id", user_id);
                    if (_msg != null)
                        intent.putExtra("message_received", _msg);
                    if (context_key != null)
                        intent.putExtra("context_key", context_key);
                    if (recipient_key != null)
                        intent.putExtra("recipient_key", recipient_key);
                    pendingIntent = PendingIntent.getActivity(this, 23 /* Request code */, intent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                    break;
                case 21:

                    notificationText = ResourceUtils.getString(R.string.alert_notification) + ": " + msg;
                    intent = new Intent(this, LenaliActivity.class);
                    intent.putExtra("request_type", type);
                    if (user_key != null)
                        intent.putExtra("user_key", user_key);
                    if (user_id != null)
                        intent.putExtra("user_id", user_id);
                    if (_msg != null)
                        intent.putExtra("message_received", _msg);
                    if (context_key != null)
                        intent.putExtra("context_key", context_key);
                    if (recipient_key != null)
                        intent.putExtra("recipient_key", recipient_key);
                    pendingIntent = PendingIntent.getActivity(this, 21 /* Request code */, intent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                    break;

                case 12:

                    notificationText = ResourceUtils.getString(R.string.like_comment_notification) + ": " + msg;
                    intent = new Intent(this, LenaliActivity.class);
                    intent.putExtra("request_type", type);
                    if (user_key != null)
                        intent.putExtra("user_key", user_key);
                    if (user_id != null)
                        intent.putExtra("user_id", user_id);
                    if (_msg != null)
                        intent.putExtra("message_received", _msg);
                    if (context_key != null)
                        intent.putExtra("context_key", context_key);
                    if (recipient_key != null)
                        intent.putExtra("recipient_key", recipient_key);
                    pendingIntent = PendingIntent.getActivity(this, 12 /* Request code */, intent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                    break;

                case 11:

                    notificationText = ResourceUtils.getString(R.string.like_post_notification) + ": " + msg;
                    intent = new Intent(this, LenaliActivity.class);
                    intent.putExtra("request_type", type);
                    if (user_key != null)
                        intent.putExtra("user_key", user_key);
                    if (user_id != null)
                        intent.putExtra("user_id", user_id);
                    if (_msg != null)
                        intent.putExtra("message_received", _msg);
                    if (context_key != null)
                        intent.putExtra("context_key", context_key);
                    if (recipient_key != null)
                        intent.putExtra("recipient_key", recipient_key);

                    pendingIntent = PendingIntent.getActivity(this, 11 /* Request code */, intent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                    break;

                case 6:
                    // Starts a GPS call screen only for a push from another user that carries uid,
                    // id, username and context. The referenced chat message must also exist with
                    // call status 1.
                    notificationText = ResourceUtils.getString(R.string.navigation_notification) + ": " + msg;
                    if(user_key == null || lena_uid == null || !user_key.equalsIgnoreCase(lena_uid)){
                        if(user_key != null && user_id != null && username != null && context_key != null && lena_uid != null){
                            String call_key = null;
                            // Both participants build the same key by putting the uid with the
                            // larger hashCode first. For example, if user_key hashes to 500 and
                            // lena_uid to 200, this device builds "<user_key>-<lena_uid>". The
                            // other device, where the roles swap, reaches the else branch and
                            // builds the same string.
                            if(user_key.hashCode() > lena_uid.hashCode()){
                                call_key = user_key + "-" + lena_uid;
                            }else{
                                call_key = lena_uid + "-" + user_key;
                            }

                            // A single read of chats/<key>/messages/<context>; a cancelled read
                            // does nothing.
                            DatabaseRefs.getRootRef().child("chats").child(call_key).child("messages").child(context_key)
                                    .addListenerForSingleValueEvent(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                            if(dataSnapshot.exists()){
                                                LenaMessage message = dataSnapshot.getValue(LenaMessage.class);
                                                if(message != null && (message.getCallStatus() == 1)){
                                                    // Uses this service as the context and passes the
                                                    // sender fields from the push.
                                                    GPSCallActivity.start(LenaFBMessagingService.this, true, user_key, user_id, username, context_key);
                                                }
                                            }
                                        }

                                        @Override
                                        public void onCancelled(@NonNull DatabaseError databaseError) { }
                                    });
                        }
                    }
                    break;

                // For a push from another user this rebuilds only the intent field; pendingIntent
                // keeps whatever value it already had.
                case 5:
                    notificationText = ResourceUtils.getString(R.string.follower_notification) + ": " + msg;
                    if(user_key == null || lena_uid == null || !user_key.equalsIgnoreCase(lena_uid)){
                        intent = new Intent(this, LenaliActivity.class);
                        intent.putExtra("request_type", type);
                        if (user_key != null)
                            intent.putExtra("user_key", user_key);
                        if (user_id != null)
                            intent.putExtra("user_id", user_id);
                        if (_msg != null)
                            intent.putExtra("message_received", _msg);
                        if (context_key != null)
                            intent.putExtra("context_key", context_key);
                        if (recipient_key != null)
                            intent.putExtra("recipient_key", recipient_key);
                    }
                    break;

                case 9:
                    notificationText = ResourceUtils.getString(R.string.comment_notification) + ": " + msg;

                    if(user_key == null || lena_uid == null || !user_key.equalsIgnoreCase(lena_uid)){
                        // Same foreground hand-off as type 4, but keyed by context_key rather than
                        // user_key and confirmed by "broadcast_comment_handled".
                        Intent broadcastIntent = new Intent("ml.lenali.lenafrica.FOREGROUND_BROADCAST");
                        broadcastIntent.putExtra("broadcast_type", "ml.lenali.lenafrica.COMMENT_BROADCAST");
                        broadcastIntent.putExtra("context_key", context_key);
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcastSync(broadcastIntent);

                        boolean broadcast_presented = broadcastIntent.getBooleanExtra("broadcast_present_handled", false);

                        if(broadcast_presented){
                            boolean broadcast_comment_handled = broadcastIntent.getBooleanExtra("broadcast_comment_handled", false);
                            if(broadcast_comment_handled){
                                return;
                            }
                        }
                        else{
                            if(!ActivityLifecycle.getInstance().isLaunched() || !LenaliActivity.isInstantiated()){
                                Intent it = new Intent(this, LenaliActivity.class);
                                it.putExtra("request_parent", "move_to_back_requested");
                                startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                            }
                        }

                        if (user_key != null && context_key != null) {
                            loadPersonAndNotify(type, user_key, context_key, notificationText, recipient_key);
                        }
                    }
                    break;

                // Marks the post in feed/<own uid>/<context> as true before the self check, so the
                // user's own posts are recorded as well.
                case 7:
                    notificationText = ResourceUtils.getString(R.string.post_notification) + ": " + msg;
                    if(lena_uid != null && user_key != null && context_key != null){
                        DatabaseRefs.getRootRef().child("feed").child(lena_uid).child(context_key).setValue(true);
                    }

                    if(user_key == null || lena_uid == null || !user_key.equalsIgnoreCase(lena_uid)){

                        // Only the truncated msg is searched, so a "Sponsored. " that does not lie
                        // fully within the first 100 characters is not found. A matching push gets
                        // neither a broadcast nor a notification.
                        if(msg.contains("Sponsored. ")){
                            //message is a sponsored post
                        }else{
                            // Post hand-off, keyed by user_key and confirmed by
                            // "broadcast_post_handled".
                            Intent broadcastIntent = new Intent("ml.lenali.lenafrica.FOREGROUND_BROADCAST");
                            broadcastIntent.putExtra("broadcast_type", "ml.lenali.lenafrica.POST_BROADCAST");
                            broadcastIntent.putExtra("user_key", user_key);
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcastSync(broadcastIntent);

                            boolean broadcast_presented = broadcastIntent.getBooleanExtra("broadcast_present_handled", false);

                            if(broadcast_presented){
                                boolean broadcast_post_handled = broadcastIntent.getBooleanExtra("broadcast_post_handled", false);
                                if(broadcast_post_handled){
                                    return;
                                }
                            }
                            else{
                                if(!ActivityLifecycle.getInstance().isLaunched() || !LenaliActivity.isInstantiated()){
                                    Intent it = new Intent(this, LenaliActivity.class);
                                    it.putExtra("request_parent", "move_to_back_requested");
                                    startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                                }
                            }

                            if (user_key != null && context_key != null) {
                                loadPersonAndNotify(type, user_key, context_key, notificationText, recipient_key);
                            }
                        }

                    }
                    break;

                    // Type 8 only records the feed entry, with no self check and no notification.
                    case 8:
                        notificationText = ResourceUtils.getString(R.string.post_notification) + ": " + msg;
                        if(lena_uid != null && user_key != null && context_key != null){
                            DatabaseRefs.getRootRef().child("feed").child(lena_uid).child(context_key).setValue(true);
                        } break;

            }
        }

    }

    /**
     * The notification id is the hash of uid + "4"; uid "abc", for example, gives
     * "abc4".hashCode(). Later messages from one sender therefore replace that sender's
     * notification. The same value serves as the pending intent request code, so each sender keeps
     * its own tap target. Nothing is posted when the local uid or the user reference is missing.
     */
    public void showChatNotification(final String uid, final String contextKey, final String text, final String name, final Bitmap bitmap, final String recipient){

        final Intent intent = new Intent(this, LenaChatActivity.class);
        intent.putExtra("user_key", uid);
        intent.putExtra("user_id", "35");
        intent.putExtra("context_key", contextKey);

        final int notificationId = (uid + "4").hashCode();

        final PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        final String lena_uid = DatabaseRefs.getLenaUid();

        if(lena_uid != null && DatabaseRefs.getUserRef() != null){
            String chat_key;
            // Uses the same hashCode ordering as the call key in handleDataMessage, so both sides
            // agree on the chat key.
            if(uid.hashCode() > lena_uid.hashCode()){
                chat_key = uid + "-" + lena_uid;
            }else{
                chat_key = lena_uid + "-" + uid;
            }

            DatabaseReference messageRef = DatabaseRefs.getUserRef().child("chats").child(chat_key);
            // Records a server timestamp under a fresh push() key in
            // chats/<key>/unreads/<notificationId> of the user reference, so each push adds a new
            // entry.
            DatabaseReference unreadRef = messageRef.child("unreads").child(""+notificationId);
            final String new_unread_key = unreadRef.push().getKey();
            if(new_unread_key != null){
                unreadRef.child(new_unread_key).setValue(ServerValue.TIMESTAMP);
            }

            // The count shown comes from a separate single read of users/<own
            // uid>/chats/<key>/unread, and the notification is posted only when that read returns.
            DatabaseRefs.getUsersRef().child(lena_uid).child("chats").child(chat_key).child("unread").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                    // A missing node gives 1, and more than 100 children resets the count to 1.
                    // Otherwise the child count is used, so 7 children show 7, while a node
                    // holding a plain value has 0 children and shows 0.
                    long new_unreads = 1;
                    if(dataSnapshot.exists()){
                        long count = dataSnapshot.getChildrenCount();
                        if(count > 100){
                            count = 1;
                        }
                        new_unreads = count;
                    }

                    final Notification notification = Compatibility.createMessageNotification(getApplicationContext(), (int) new_unreads, name,
                            text, bitmap, pendingIntent);
                    notificationManager.notify(notificationId, notification);
                }
                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                    // A failed read still posts the notification, with a count of 1.
                    final Notification notification = Compatibility.createMessageNotification(getApplicationContext(), 1, name,
                            text, bitmap, pendingIntent);
                    notificationManager.notify(notificationId, notification);
                }
            });
        }

    }

    /**
     * Keyed by uid + "7", so each person has one notification. It opens LenaPeopleDetailsActivity
     * and always shows a count of 1.
     */
    public void showProfileNotification(final String uid, final String contextKey, final String text, final String name, final Bitmap bitmap, final String recipient){

        final Intent intent = new Intent(this, LenaPeopleDetailsActivity.class);
        intent.putExtra("user_key", uid);
        intent.putExtra("user_id", "35");
        intent.putExtra("context_key", contextKey);

        final int notificationId = (uid + "7").hashCode();

        final PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        final Notification notification = Compatibility.createFollowingNotification(getApplicationContext(), 1, name,
                text, bitmap, pendingIntent);
        notificationManager.notify(notificationId, notification);

    }

    /**
     * Keyed by contextKey + "9", so all comments on one context share a notification whoever wrote
     * them. The "user_key" extra is the recipient rather than the commenter and is left out when
     * recipient is null.
     */
    public void showCommentNotification(final String uid, final String contextKey, final String text, final String name, final Bitmap bitmap, final String recipient){

        final Intent intent = new Intent(this, LenaliCommentsActivity.class);
        if(recipient != null){
            intent.putExtra("user_key", recipient);
        }

        intent.putExtra("user_id", "35");
        intent.putExtra("context_key", contextKey);

        final int notificationId = (contextKey + "9").hashCode();

        final PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        final Notification notification = Compatibility.createFollowingNotification(getApplicationContext(), 1, name,
                text, bitmap, pendingIntent);
        notificationManager.notify(notificationId, notification);

    }

    /**
     * Reads people/<uid> once. PersonNotificationListener receives the result and carries type,
     * keys, text and recipient through to showNotificationForType.
     */
    public void loadPersonAndNotify(final int type, final String uid, final String contextKey, final String text, final String recipient){
        Query query = DatabaseRefs.getPeopleRef().child(uid);
        PersonNotificationListener valueEventListener = new PersonNotificationListener(this, type, uid, contextKey, text, recipient);
        query.addListenerForSingleValueEvent(valueEventListener);
    }
    @Override
    public void onCreate() {
        super.onCreate();

        // Runs before any message callback, so the builders can post through this manager. Any
        // notification with id 2 is cleared each time the service is created.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if(notificationManager != null){
            notificationManager.cancel(2);
        }

    }

    @Override
    public void onNewToken(@NonNull String s) {
        super.onNewToken(s);
        subscribeGlobalTopics();
        subscribeUserTopics();
        UserPreference.getInstance().putValue("lena_registration_token", s);
        saveToken(s);
    }
}
