/*
 * Feeds FCM data messages straight to LenaFBMessagingService.handleIntent and checks what each
 * message type does. Chat, post and comment pushes post notifications whose ids are the hash code
 * of the sender or context followed by the type. A call push starts CallService with a login
 * command, and a GPS call push opens GPSCallActivity. Feed pushes write feed/<me>/<post>, and an
 * alert opens the main screen. Topic subscriptions are caught by a shadow of FirebaseMessaging,
 * added through @Config, whose static list is shared. setUp must run first in each test, because
 * push uses the service and me fields it fills.
 */
package ml.lenali.lenafrica.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import ml.lenali.lenafrica.DatabaseRefs;
import ml.lenali.lenafrica.LenaChatActivity;
import ml.lenali.lenafrica.LenaPeopleDetailsActivity;
import ml.lenali.lenafrica.LenaliActivity;
import ml.lenali.lenafrica.LenaliCommentsActivity;
import ml.lenali.lenafrica.LenaliTestBase;
import ml.lenali.lenafrica.lenacall.activities.GPSCallActivity;
import ml.lenali.lenafrica.models.LenaMessage;
import ml.lenali.lenafrica.models.LenaPerson;

/**
 * The peer is stored with a name but no QuickBlox id; me is the signed-in user and service a
 * freshly created messaging service, both replaced by each setUp.
 */
@Config(shadows = LenaFBMessagingServiceTest.SubscribedTopics.class)
public class LenaFBMessagingServiceTest extends LenaliTestBase {

    private static final String PEER = "d1d2d3d4d5d6d7d8d9d0d1d2d3d4";

    private LenaFBMessagingService service;
    private LenaPerson me;

    @Test
    public void chatPushNotifiesWithTheSendersName() {
        setUp("+22370100010");

        push("/topics/lenachat_uid_" + me.getUid(), "4", PEER, "msg1", "Ini sogoma");

        // The chat notification id is the hash code of the sender uid plus the type, e.g. PEER +
        // "4", so a later chat from the same sender reuses that id.
        Notification notification = notification((PEER + "4").hashCode());
        assertEquals("Binta", notification.extras.getString(Notification.EXTRA_TITLE));
        // Only the end is checked: the text must finish with a colon, a space and the message.
        assertTrue(notification.extras.getString(Notification.EXTRA_TEXT).endsWith(": Ini sogoma"));
        assertEquals(LenaChatActivity.class.getName(), opened(notification));
    }

    @Test
    public void newTokenIsStoredAndTopicsSubscribed() {
        setUp("+22370100012");
        // The list is static and outlives each test, so it is emptied before checking what this
        // token subscribes to.
        SubscribedTopics.topics.clear();

        service.handleIntent(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "token-1"));
        idle();

        // Tokens are kept as map values under the user, so only the value's presence is checked,
        // not its key.
        assertTrue(((Map<?, ?>) read("registrationTokens/" + me.getUid()).getValue()).containsValue("token-1"));
        assertTrue(SubscribedTopics.topics.contains("/topics/lenacall_uid_" + me.getUid()));
        assertTrue(SubscribedTopics.topics.contains("/topics/lenalert"));
    }

    @Test
    public void eachPushTypeDoesItsOwnThing() {
        setUp("+22370100014");
        signInToCalls();
        // The chat key joins both uids with a dash, with the uid whose hashCode is larger first;
        // the GPS call message must sit under that key for the type 6 push to find it still
        // calling.
        String pair = PEER.hashCode() > me.getUid().hashCode() ? PEER + "-" + me.getUid() : me.getUid() + "-" + PEER;
        LenaMessage gpsCall = new LenaMessage("gps1", PEER, LenaMessage.MessageType.GPS_CALL_NOTIFICATION.ordinal(), 1L);
        gpsCall.setCallStatus(LenaMessage.CallStatus.CALLING.ordinal());
        DatabaseRefs.getRootRef().child("chats").child(pair).child("messages").child("gps1").setValue(gpsCall);
        idle();

        // 1: a call is coming, CallService logs in to take it.
        push("/topics/lenacall_uid_" + me.getUid(), "1", PEER, null, "Lenacall");
        Intent login = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(CallService.class.getName(), login.getComponent().getClassName());
        // Command 1 is the login; the default 0 makes a missing extra fail.
        assertEquals(1, login.getIntExtra("command_for_service", 0));
        // 6: a GPS call rings when its chat message is still calling.
        push("/topics/lenacall_uid_" + me.getUid(), "6", PEER, "gps1", "Lenagps");
        // startedActivity drains the queue up to the first matching screen, dropping any others
        // started before it.
        Intent gps = startedActivity(GPSCallActivity.class);
        assertTrue(gps.getBooleanExtra("is_incoming_call", false));
        assertEquals("gps1", gps.getStringExtra("context_key"));
        // 7: a post goes into the feed and is notified; the user's own post is not notified.
        push("/topics/lenafollow_uid_" + PEER, "7", PEER, "post7", "Kibaru");
        assertEquals(true, read("feed/" + me.getUid() + "/post7").getValue());
        assertEquals(LenaPeopleDetailsActivity.class.getName(), opened(notification((PEER + "7").hashCode())));
        // My own post is still added to my feed, but no notification may exist under my uid plus
        // "7".
        push("/topics/lenafollow_uid_" + me.getUid(), "7", me.getUid(), "own7", "Kibaru");
        assertEquals(true, read("feed/" + me.getUid() + "/own7").getValue());
        assertNull(notification((me.getUid() + "7").hashCode()));
        // 8: only into the feed.
        int posted = notificationManager().getActiveNotifications().length;
        push("/topics/lenafollow_uid_" + PEER, "8", PEER, "post8", "Kibaru");
        assertEquals(true, read("feed/" + me.getUid() + "/post8").getValue());
        assertEquals(posted, notificationManager().getActiveNotifications().length);
        // 9: a comment is notified and opens the comments.
        push("/topics/lenafollow_uid_" + PEER, "9", PEER, "post9", "I ni ce");
        // A comment's notification id is built from the context, post9 plus "9", not from the
        // sender.
        assertEquals(LenaliCommentsActivity.class.getName(), opened(notification(("post9" + "9").hashCode())));
        // An alert on the alert topic opens the main screen and is notified.
        push("/topics/lenalert", null, PEER, null, "Sanji");
        assertEquals(PEER, startedActivity(LenaliActivity.class).getStringExtra("receive_uid"));
        assertEquals(LenaPeopleDetailsActivity.class.getName(), opened(notification((PEER + "21").hashCode())));
    }

    private void setUp(String e164) {
        me = setUpUser(e164, "Awa");
        LenaPerson peer = new LenaPerson(PEER, "22370100011");
        peer.setName("Binta");
        DatabaseRefs.getRootRef().child("people").child(PEER).setValue(peer);
        idle();
        service = Robolectric.buildService(LenaFBMessagingService.class).create().get();
    }

    /**
     * A data message as FCM hands it to the service.
     */
    private void push(String from, String type, String uid, String context, String message) {
        // Every push carries id 7 and the peer's username; type and context are added only when
        // given, so null leaves those extras out rather than empty.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", from)
                .putExtra("uid", uid).putExtra("id", "7").putExtra("username", "22370100011")
                .putExtra("message", message);
        if (type != null) {
            intent.putExtra("type", type);
        }
        if (context != null) {
            intent.putExtra("context", context);
        }
        service.handleIntent(intent);
        // idle runs the database writes and posted work the handler queued, so the checks that
        // follow see them.
        idle();
    }

    private static NotificationManager notificationManager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static Notification notification(int id) {
        // Returns null when no notification with that id is active, which the own-post check
        // relies on.
        return shadowOf(notificationManager()).getNotification(id);
    }

    private static String opened(Notification notification) {
        // The saved intent inside the content PendingIntent names the screen a tap would open.
        return shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName();
    }

    private static Intent startedActivity(Class<?> type) {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (intent.getComponent().getClassName().equals(type.getName())) {
                return intent;
            }
        }
        throw new AssertionError(type.getSimpleName() + " not started");
    }

    /**
     * FirebaseMessaging hands subscriptions to Play services, which the host lacks: the topics the
     * app asks for are kept here.
     */
    @Implements(FirebaseMessaging.class)
    public static class SubscribedTopics {
        /**
         * The list is static, so it keeps topics across tests until it is cleared.
         */
        static final List<String> topics = new CopyOnWriteArrayList<>();

        @Implementation
        protected Task<Void> subscribeToTopic(String topic) {
            topics.add(topic);
            // An already completed task, so anything waiting on the subscription continues at
            // once.
            return Tasks.forResult(null);
        }
    }
}
