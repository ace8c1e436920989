/*
 * Exercises the voice and video call flow under Robolectric: placing a call from a feed row's call
 * icons, and receiving an incoming call offer. The outgoing tests drive the app's CallService by
 * hand. The app's queued service intents are replayed through the ServiceController returned by
 * signInToCalls, via deliverCommands. The tests then check the QuickBlox session held by
 * WebRtcSessionManager, the database nodes written for the callee, and the CallActivity screen
 * that opens. receiveCall plays the QuickBlox side of an incoming offer through reflection on
 * QBRTCSession and QBRTCClient. addPeer and addPeerPost seed the database with the other person,
 * user 7, and a post of theirs in this user's feed.
 */
package ml.lenali.lenafrica.lenacall.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.quickblox.chat.QBChatService;
import com.quickblox.videochat.webrtc.QBRTCClient;
import com.quickblox.videochat.webrtc.QBRTCSession;
import com.quickblox.videochat.webrtc.QBRTCTypes;
import com.quickblox.videochat.webrtc.callbacks.QBRTCClientSessionCallbacks;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ml.lenali.lenafrica.DatabaseRefs;
import ml.lenali.lenafrica.LenaliActivity;
import ml.lenali.lenafrica.LenaliTestBase;
import ml.lenali.lenafrica.R;
import ml.lenali.lenafrica.call.audiovideo.utils.WebRtcSessionManager;
import ml.lenali.lenafrica.conversation.AudioCallFragment;
import ml.lenali.lenafrica.conversation.IncomeCallFragment;
import ml.lenali.lenafrica.models.LenaMessage;
import ml.lenali.lenafrica.models.LenaPerson;
import ml.lenali.lenafrica.services.CallService;

public class CallActivityTest extends LenaliTestBase {

    /**
     * Uid of the other person; their QuickBlox id is set to "7" in addPeer.
     */
    private static final String PEER = "b1b2b3b4b5b6b7b8b9b0b1b2b3b4";

    @Test
    public void callIconOfAFeedRowCallsItsAuthor() {
        LenaPerson me = setUpUser("+22370100003", "Awa");
        // The controller is kept so that commands the app sends to CallService can be delivered to
        // the running service by hand.
        ServiceController<CallService> service = signInToCalls();
        addPeerPost(me);
        LenaliActivity main = Robolectric.buildActivity(LenaliActivity.class).setup().get();
        idle();

        // The first feed row is the peer's post, so this icon calls the peer.
        main.findViewById(R.id.author_audio_call_icon).performClick();
        deliverCommands(service);

        QBRTCSession session = WebRtcSessionManager.getInstance(main).getCurrentSession();
        // The single opponent is 7, the QuickBlox id stored for PEER in people/.
        assertEquals(Collections.singletonList(7), session.getOpponents());
        assertEquals(QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_AUDIO, session.getConferenceType());
        // A call-notif entry is written under the callee and keyed by the caller's uid.
        assertNotNull(read("users/" + PEER + "/call-notif/" + me.getUid()).getValue());
        Map<?, ?> requests = (Map<?, ?>) read("notificationRequests/call").getValue();
        // Only one call request is expected, so the first value of the map is taken; its type "1"
        // marks an audio call.
        Map<?, ?> request = (Map<?, ?>) requests.values().iterator().next();
        assertEquals(PEER, request.get("recipient"));
        assertEquals("1", request.get("type"));
        Intent screen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), screen.getComponent().getClassName());
        CallActivity calling = Robolectric.buildActivity(CallActivity.class, screen).setup().get();
        idle();
        // The session stays pending because nobody has answered yet.
        assertEquals(QBRTCSession.QBRTCSessionState.QB_RTC_SESSION_PENDING, session.getState());
        assertEquals(View.VISIBLE, calling.findViewById(R.id.layout_background_outgoing_screen).getVisibility());
        assertEquals("Binta", ((TextView) calling.findViewById(R.id.text_outgoing_opponents_names)).getText().toString());

        calling.findViewById(R.id.button_hangup_call).performClick();
        idle();
        assertTrue(calling.isFinishing());
        // The same flow starting from the video icon must yield a video conference and open
        // CallActivity again.
        main.findViewById(R.id.author_video_call_icon).performClick();
        deliverCommands(service);

        assertEquals(QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_VIDEO,
                WebRtcSessionManager.getInstance(main).getCurrentSession().getConferenceType());
        assertEquals(CallActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void callIconPlacesNoCallBeforeTheCallSignIn() {
        // No signInToCalls here, so the call icons are tapped before the call sign-in.
        LenaPerson me = setUpUser("+22370100013", "Awa");
        addPeerPost(me);
        LenaliActivity main = Robolectric.buildActivity(LenaliActivity.class).setup().get();
        idle();

        main.findViewById(R.id.author_audio_call_icon).performClick();
        main.findViewById(R.id.author_video_call_icon).performClick();
        idle();

        Intent started;
        // Every service the app started is drained, and none may carry an opponent list, so no
        // call command was sent.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            assertFalse(started.hasExtra("opponents_id_list"));
        }
        // No call-notif node exists for the peer, and no call screen was started.
        assertNull(read("users/" + PEER + "/call-notif").getValue());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void incomingCallShowsTheCallerAndIsAcceptedOrRejected() throws Exception {
        setUpUser("+22370100005", "Awa");
        signInToCalls();
        addPeer();

        // receiveCall returns only after the screen has rung for three seconds.
        ActivityController<CallActivity> ringingScreen = receiveCall();
        CallActivity ringing = ringingScreen.get();
        assertTrue(ringing.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof IncomeCallFragment);
        assertEquals("Binta", ((TextView) ringing.findViewById(R.id.text_caller_name)).getText().toString());
        // Leaving the screen while it rings reports no unanswered call.
        NotificationManager manager = (NotificationManager) ringing.getSystemService(Context.NOTIFICATION_SERVICE);
        ringingScreen.pause().stop();
        // The expected notification id is the hash of the caller's uid followed by "1", the same
        // digit as an audio call request's type.
        assertNull(shadowOf(manager).getNotification((PEER + "1").hashCode()));
        // The screen is brought back to the foreground before answering, since accepting is done
        // by a click on its view.
        ringingScreen.restart().resume();
        ringing.findViewById(R.id.image_button_accept_call).performClick();
        idle();
        // Accepting swaps the ringing fragment for the audio call fragment and moves the session
        // to connecting.
        assertTrue(ringing.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof AudioCallFragment);
        assertEquals(QBRTCSession.QBRTCSessionState.QB_RTC_SESSION_CONNECTING,
                WebRtcSessionManager.getInstance(ringing).getCurrentSession().getState());
        ringing.findViewById(R.id.button_hangup_call).performClick();
        idle();

        CallActivity second = receiveCall().get();
        // The session is held before the reject so its state can still be read after the screen
        // finishes.
        QBRTCSession session = WebRtcSessionManager.getInstance(second).getCurrentSession();
        second.findViewById(R.id.image_button_reject_call).performClick();
        idle();
        assertTrue(second.isFinishing());
        assertEquals(QBRTCSession.QBRTCSessionState.QB_RTC_SESSION_CLOSED, session.getState());
    }

    /**
     * The other person, QuickBlox user 7, in people/.
     */
    private static void addPeer() {
        LenaPerson peer = new LenaPerson(PEER, "22370100009");
        peer.setName("Binta");
        peer.setId("7");
        DatabaseRefs.getRootRef().child("people").child(PEER).setValue(peer);
        idle();
    }

    /**
     * A post of the other person in my feed, so the main screen's first row shows its call icons.
     */
    private static void addPeerPost(LenaPerson me) {
        addPeer();
        // The post is written as a Jackson-converted map rather than as the object itself.
        LenaMessage post = new LenaMessage("post1", PEER, LenaMessage.MessageType.POST.ordinal(), "Hello", 1L);
        DatabaseRefs.getRootRef().child("posts").child("post1").setValue(new ObjectMapper().convertValue(post, Map.class));
        DatabaseRefs.getRootRef().child("feed").child(me.getUid()).child("post1").setValue(true);
    }

    /**
     * The running CallService gets the commands the app sent it since, in order.
     */
    private static void deliverCommands(ServiceController<CallService> service) {
        Intent command;
        // Intents for other services are taken off the queue and dropped. CallService intents are
        // passed in order as start commands with flags 0 and start id 2.
        while ((command = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (command.getComponent().getClassName().equals(CallService.class.getName())) {
                service.withIntent(command).startCommand(0, 2);
            }
        }
        idle();
    }

    /**
     * The host's part: an audio call offer from QuickBlox user 7 (PEER) to this user, handed to
     * the RTC client's session callbacks as QBRTCClient does; then the screen the app opens.
     */
    @SuppressWarnings("unchecked")
    private static ActivityController<CallActivity> receiveCall() throws Exception {
        // The session's constructor is not public, so it is opened by reflection. The caller is 7
        // and the only opponent is the user signed in to QuickBlox chat.
        QBRTCClient client = QBRTCClient.getInstance(RuntimeEnvironment.getApplication());
        Constructor<QBRTCSession> constructor = QBRTCSession.class.getDeclaredConstructor(QBRTCClient.class,
                Integer.class, List.class, QBRTCTypes.QBConferenceType.class);
        constructor.setAccessible(true);
        QBRTCSession session = constructor.newInstance(client, 7,
                Collections.singletonList(QBChatService.getInstance().getUser().getId()),
                QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_AUDIO);
        // The caller's uid, QuickBlox id and username go with the offer as user info.
        Map<String, String> userInfo = new HashMap<>();
        userInfo.put("uid", PEER);
        userInfo.put("id", "7");
        userInfo.put("username", "22370100009");
        session.startCall(userInfo);
        // getSessionCallbacks is private in QBRTCClient. Every listener it returns gets the new
        // session, just as an arriving offer would deliver it.
        Method callbacks = QBRTCClient.class.getDeclaredMethod("getSessionCallbacks");
        callbacks.setAccessible(true);
        for (QBRTCClientSessionCallbacks callback : (List<QBRTCClientSessionCallbacks>) callbacks.invoke(client)) {
            callback.onReceiveNewSession(session);
        }
        // The app must react by opening CallActivity, which is then built from that intent.
        Intent screen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), screen.getComponent().getClassName());
        ActivityController<CallActivity> activity = Robolectric.buildActivity(CallActivity.class, screen).setup();
        // It rings for a few seconds before the user answers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return activity;
    }
}
