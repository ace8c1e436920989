/*
 * Central place that builds Firebase Realtime Database references and path prefixes for the app's
 * top-level nodes, all hanging off getRootRef. Locations scoped to one user (user node, chats,
 * call-notif, feed, people entry) are keyed on the id from getLenaUid. That id is returned only
 * while a Firebase user is signed in and the user preference store holds a "lena_uid" entry;
 * otherwise those getters return null and callers must check for it. The string prefixes are the
 * same top-level child names with a trailing slash, for callers that join paths by hand.
 */
package ml.lenali.lenafrica;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import ml.lenali.lenafrica.preferences.UserPreference;

public class DatabaseRefs {
    public static DatabaseReference getAlertRequestsRef(){
        // The slash in the child path addresses notificationRequests then alert, the same node
        // that getNotificationRequestsRef().child("alert") would give; the call, chat, follow,
        // sync and typing getters work the same way.
        return getRootRef().child("notificationRequests/alert");
    }

    public static DatabaseReference getCallRequestsRef(){
        return getRootRef().child("notificationRequests/call");
    }

    public static DatabaseReference getChatRequestsRef(){
        return getRootRef().child("notificationRequests/chat");
    }

    public static DatabaseReference getCommentsRef(){
        return getRootRef().child("comments");
    }

    public static DatabaseReference getContactsRef(){
        return getRootRef().child("contacts");
    }

    public static DatabaseReference getCallNotifRef() {
        String lenaUid = getLenaUid();
        if(lenaUid != null) {
            DatabaseReference callNotifRef = getRootRef().child("users").child(lenaUid).child("call-notif");
            // keepSynced(true) asks the Firebase client to keep this user's call-notif data synced
            // locally even when nothing is listening; the reference returned below is a new one
            // built for the same path.
            callNotifRef.keepSynced(true);
            return getRootRef().child("users").child(lenaUid).child("call-notif");
        } else {
            return null;
        }
    }

    public static DatabaseReference getUserChatsRef() {
        String lenaUid = getLenaUid();
        if(lenaUid != null) {
            return getRootRef().child("users").child(lenaUid).child("chats");
        } else {
            return null;
        }
    }

    public static DatabaseReference getFeedRef() {
        String lenaUid = getLenaUid();
        if(lenaUid != null) {
            // Unlike chats and call-notif, the feed is keyed as feed/<id> at the root rather than
            // under the user node.
            return getRootRef().child("feed").child(lenaUid);
        } else {
            return null;
        }
    }

    public static DatabaseReference getFollowRequestsRef() {
        return getRootRef().child("notificationRequests/follow");
    }

    public static DatabaseReference getChatsRef(){
        return getRootRef().child("chats");
    }

    public static DatabaseReference getUsersRef(){
        return getRootRef().child("users");
    }

    public static DatabaseReference getUserRef(){
        String lenaUid = getLenaUid();
        if(lenaUid != null) {
            return getRootRef().child("users").child(lenaUid);
        } else {
            return null;
        }
    }

    public static DatabaseReference getGeofireRef(){
        return getRootRef().child("geofire");
    }

    /**
     * Returns the Firebase Auth uid of the signed-in user, or null when no one is signed in; both
     * branches return the same local, which stays null in the else case.
     */
    public static String getCurrentUid(){
        String uid = null;
        FirebaseUser me = FirebaseAuth.getInstance().getCurrentUser();
        if(me != null){
            uid = me.getUid();
            return uid;
        } else {
            return uid;
        }
    }

    public static DatabaseReference getLikesRef() {
        return getRootRef().child("likes");
    }

    public static DatabaseReference getLoginRef(){
        return getRootRef().child("login");
    }

    public static DatabaseReference getNotificationRequestsRef(){
        return getRootRef().child("notificationRequests");
    }

    public static DatabaseReference getPeopleRef() {
        return getRootRef().child("people");
    }

    public static DatabaseReference getPersonRef() {
        String lenaUid = getLenaUid();
        if(lenaUid != null) {
            return getRootRef().child("people").child(lenaUid);
        } else {
            return null;
        }
    }

    public static DatabaseReference getPostsRef(){
        return getRootRef().child("posts");
    }

    public static DatabaseReference getRegistrationTokensRef(){
        return getRootRef().child("registrationTokens");
    }

    public static DatabaseReference getRootRef(){
        // Every getter goes through here, so all references come from the root of the default
        // FirebaseDatabase instance.
        return FirebaseDatabase.getInstance().getReference();
    }

    public static DatabaseReference getSharesRef(){
        return getRootRef().child("shares");
    }

    public static DatabaseReference getSyncRequestsRef(){
        return getRootRef().child("notificationRequests/sync");
    }

    public static DatabaseReference getTypingRequestsRef(){
        return getRootRef().child("notificationRequests/typing");
    }

    public static DatabaseReference getUsernameRef(){
        return getRootRef().child("username");
    }

    public static DatabaseReference getViewedRef(){
        return getRootRef().child("viewed");
    }

    public static DatabaseReference getFollowersRef(){
        return getRootRef().child("followers");
    }

    /**
     * The prefixes end in a slash so an id can be appended directly, e.g. getUsersPrefix() + "abc"
     * gives "users/abc".
     */
    public static String getUsersPrefix(){
        return "users/";
    }

    public static String getUsernamePrefix(){
        return "username/";
    }

    public static String getCommentsPrefix(){
        return "comments/";
    }

    public static String getPostsPrefix(){
        return "posts/";
    }

    public static String getPeoplePrefix(){
        return "people/";
    }

    public static String getChatsPrefix(){
        return "chats/";
    }

    public static String getContactsPrefix(){
        return "contacts/";
    }

    /**
     * The lena_uid preference is read only while a Firebase user is signed in, so after sign-out
     * every user-scoped getter returns null even if the preference still holds a value. The stored
     * object is cast to String, so a value of another type would throw ClassCastException.
     */
    public static String getLenaUid(){
        if(getCurrentUid() != null && UserPreference.getInstance().contains("lena_uid")) {
            return (String) UserPreference.getInstance().getObject("lena_uid");
        }
        return null;
    }
}
