/*
 * Runs one call's screen around the session that WebRtcSessionManager holds. onCreate takes that
 * session and the peer from the intent, and registers itself for session and connection callbacks
 * and for headset events. It then either shows the answer screen or starts the call and shows the
 * running-call fragment. The fragments reach the session through the CallConnectionListener
 * methods, and their listeners, kept in three sets, receive connection, hang-up and headset
 * events. Static helpers post notifications for each person and resolve the other users of a
 * session. onDestroy undoes the registrations.
 */
package ml.lenali.lenafrica.lenacall.activities;

import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.WindowManager;

import com.quickblox.users.model.QBUser;
import com.quickblox.videochat.webrtc.QBRTCClient;
import com.quickblox.videochat.webrtc.QBRTCSession;
import com.quickblox.videochat.webrtc.callbacks.QBRTCClientSessionCallbacks;
import com.quickblox.videochat.webrtc.callbacks.QBRTCSessionConnectionCallbacks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import ml.lenali.lenafrica.AppUtils;
import ml.lenali.lenafrica.BaseCompatActivity;
import ml.lenali.lenafrica.DatabaseRefs;
import ml.lenali.lenafrica.LenaCallActivity;
import ml.lenali.lenafrica.LenaPeopleDetailsActivity;
import ml.lenali.lenafrica.LenaliApplication;
import ml.lenali.lenafrica.R;
import ml.lenali.lenafrica.call.audiovideo.db.QbUsersDbManager;
import ml.lenali.lenafrica.call.audiovideo.utils.UsersUtils;
import ml.lenali.lenafrica.call.audiovideo.utils.WebRtcSessionManager;
import ml.lenali.lenafrica.conversation.AudioCallFragment;
import ml.lenali.lenafrica.conversation.CallConnectionListener;
import ml.lenali.lenafrica.conversation.CallEventsListener;
import ml.lenali.lenafrica.conversation.CallFragmentBase;
import ml.lenali.lenafrica.conversation.IncomeCallFragment;
import ml.lenali.lenafrica.core.compatibility.Compatibility;
import ml.lenali.lenafrica.core.utils.ResourceUtils;
import ml.lenali.lenafrica.preferences.UserPreference;
import ml.lenali.lenafrica.services.CallService;

/**
 * Screen of the current QuickBlox call (WebRtcSessionManager's session). An incoming call first
 * shows IncomeCallFragment; once answered, or right away for an outgoing call, AudioCallFragment
 * shows the running call. The activity ends with the session.
 */
public class CallActivity extends BaseCompatActivity implements CallEventsListener, CallConnectionListener,
        QBRTCClientSessionCallbacks, QBRTCSessionConnectionCallbacks {

    /** The call's media connection came up, or the call is over. */
    public interface StateListener {
        void onCallStarted();

        void onCallStopped();
    }

    /**
     * Speaker route. isChecked is true while a wired headset locks the speaker off; fromUser tells
     * whether the speaker was on.
     */
    public interface MediaListener {
        void onSpeakerStateChanged(boolean isChecked, boolean fromUser);
    }

    /** The other users still on the call changed, the first one being the caller. */
    public interface CallListener {
        void onUsersUpdated(ArrayList<QBUser> users);
    }

    /** All of the call events, as the call screen takes them. */
    public interface CallStateListener extends StateListener, MediaListener, CallListener {
    }

    /**
     * Intent extra keys; the first two are the same strings that CallFragmentBase uses for its
     * arguments.
     */
    private static final String EXTRA_IS_INCOMING = "is_incoming_call";
    private static final String EXTRA_USER_UID = "user_uid";
    private static final String EXTRA_USER_ID = "user_id";
    private static final String EXTRA_USERNAME = "username";

    private QBRTCSession session;
    private boolean isIncoming;
    /**
     * Set once the user answers; onDestroy uses it to cancel the in-call notification.
     */
    private boolean accepted;
    /**
     * Makes onConnectedToUser fire onCallStarted only once for this activity.
     */
    private boolean callStarted;
    /**
     * The peer's uid, passed to both fragments and used for the notification key on exit.
     */
    private String peerUid;
    private String peerId;
    private String peerUsername;
    /**
     * Ids that have hung up so far; each hang-up event removes all of them from the other users.
     */
    private final List<Integer> leftUserIds = new ArrayList<>();
    /**
     * Taken in onCreate; the headset receiver and toggleSpeaker both use it.
     */
    private AudioManager audioManager;
    private BroadcastReceiver headsetReceiver;

    /**
     * Copy-on-write sets let a listener remove itself while events are being delivered, and they
     * ignore duplicates.
     */
    private final Set<CallListener> callListeners = new CopyOnWriteArraySet<>();
    private final Set<StateListener> stateListeners = new CopyOnWriteArraySet<>();
    private final Set<MediaListener> mediaListeners = new CopyOnWriteArraySet<>();

    /**
     * Opens the screen of the current session. userUid, userId and username are the other party's
     * uid, QuickBlox id and phone username.
     */
    public static void start(Context context, boolean isIncoming, String userUid, String userId, String username) {
        Intent intent = new Intent(context, CallActivity.class);
        intent.putExtra(EXTRA_IS_INCOMING, isIncoming);
        intent.putExtra(EXTRA_USER_UID, userUid);
        intent.putExtra(EXTRA_USER_ID, userId);
        intent.putExtra(EXTRA_USERNAME, username);
        // Needed because the context may not be an activity, e.g. a service.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * An answered call: a notification for the time of the call opens the caller's call profile.
     */
    public static void handleAcceptedCall(String uid, String id, String username, String displayName, Bitmap avatar) {
        notifyPeer(LenaCallActivity.class, "1", uid, id, username, displayName, avatar, R.string.call_in_progress);
    }

    /**
     * A call ended without being answered here: a notification opens the caller's profile.
     */
    public static void handleUnansweredCall(String uid, String id, String username, String displayName, Bitmap avatar) {
        // Uses the same type string as handleAcceptedCall, so it replaces that person's in-call
        // notification.
        notifyPeer(LenaPeopleDetailsActivity.class, "1", uid, id, username, displayName, avatar, R.string.call_unanswered_notification);
    }

    /**
     * An alert pushed by a person: a notification opens the sender's profile.
     */
    public static void handleAlert(String uid, String id, String username, String displayName, Bitmap avatar) {
        // A different type string gives a separate id, so an alert does not replace a call
        // notification.
        notifyPeer(LenaPeopleDetailsActivity.class, "21", uid, id, username, displayName, avatar, R.string.alert_notification);
    }

    /**
     * Posts the notification for a person; its id is the hash of uid + type, as
     * AppUtils.cancelNotification takes it, so a newer one for the same person replaces it.
     */
    static void notifyPeer(Class<?> screen, String type, String uid, String id, String username,
                           String displayName, Bitmap avatar, int textId) {
        // A null uid posts nothing; every later step keys on it.
        if (uid == null) {
            return;
        }
        Context context = LenaliApplication.getInstance();
        Intent intent = new Intent(context, screen);
        intent.putExtra("user_key", uid);
        intent.putExtra("user_id", id);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        String name = displayName;
        if (name == null || name.isEmpty()) {
            // A missing display name falls back to the username with a leading plus, or else to
            // the no-name string, e.g. username 123 shows as +123.
            name = username != null ? "+" + username : ResourceUtils.getString(R.string.user_info_no_name);
        }
        // The same id is the PendingIntent request code, so with FLAG_UPDATE_CURRENT a newer
        // notification for this person and type updates the old intent's extras rather than adding
        // a second intent.
        int notificationId = (uid + type).hashCode();
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // All three kinds use the message channel, with an unread count of 1.
        Notification notification = Compatibility.createMessageNotification(context, 1, name,
                ResourceUtils.getString(textId), avatar, pendingIntent);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.notify(notificationId, notification);
        }
    }

    /**
     * The details this user sends with the session, read by the other side's IncomeCallFragment.
     */
    private Map<String, String> getUserInfo() {
        // The uid is always sent, the id only when a QuickBlox user is stored, and the username as
        // the preference returns it.
        Map<String, String> userInfo = new HashMap<>();
        UserPreference preference = UserPreference.getInstance();
        userInfo.put("uid", DatabaseRefs.getLenaUid());
        QBUser qbUser = preference.getQbUser();
        if (qbUser != null) {
            userInfo.put("id", String.valueOf(qbUser.getId()));
        }
        userInfo.put("username", preference.getUsername());
        return userInfo;
    }

    private void showFragment(Fragment fragment) {
        getFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .commitAllowingStateLoss();
    }

    /**
     * The running-call fragment gets the peer uid and the call direction.
     */
    private void showCallFragment() {
        showFragment(CallFragmentBase.newInstance(new AudioCallFragment(), isIncoming, peerUid));
    }

    /**
     * A wired headset turns the speaker off and locks the speaker toggle.
     */
    private void registerHeadsetReceiver() {
        headsetReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The headset broadcast carries state 1 when plugged and 0 when unplugged.
                boolean plugged = intent.getIntExtra("state", 0) == 1;
                if (plugged) {
                    audioManager.setSpeakerphoneOn(false);
                }
                for (MediaListener listener : mediaListeners) {
                    // Unplugging does not turn the speaker back on; listeners only get the current
                    // route.
                    listener.onSpeakerStateChanged(plugged, audioManager.isSpeakerphoneOn());
                }
            }
        };
        // Registered in onCreate and unregistered in onDestroy. The broadcast is sticky, so the
        // current headset state arrives as soon as the receiver is registered.
        registerReceiver(headsetReceiver, new IntentFilter(AudioManager.ACTION_HEADSET_PLUG));
    }

    @Override
    public void addCallStateListener(CallStateListener listener) {
        // One object is put into all three sets, and removeCallStateListener takes it out of all
        // three.
        addCallListener(listener);
        addStateListener(listener);
        addMediaListener(listener);
    }

    @Override
    public void removeCallStateListener(CallStateListener listener) {
        removeCallListener(listener);
        removeStateListener(listener);
        removeMediaListener(listener);
    }

    @Override
    public void addConnectionCallbacks(QBRTCSessionConnectionCallbacks callbacks) {
        // Connection callbacks go straight to the session, not through the listener sets.
        session.addSessionCallbacksListener(callbacks);
    }

    @Override
    public void removeConnectionCallbacks(QBRTCSessionConnectionCallbacks callbacks) {
        session.removeSessionCallbacksListener(callbacks);
    }

    @Override
    public void addCallListener(CallListener callListener) {
        callListeners.add(callListener);
    }

    @Override
    public void removeCallListener(CallListener callListener) {
        callListeners.remove(callListener);
    }

    @Override
    public void addStateListener(StateListener stateListener) {
        stateListeners.add(stateListener);
    }

    @Override
    public void removeStateListener(StateListener stateListener) {
        stateListeners.remove(stateListener);
    }

    @Override
    public void addMediaListener(MediaListener mediaListener) {
        mediaListeners.add(mediaListener);
    }

    @Override
    public void removeMediaListener(MediaListener mediaListener) {
        mediaListeners.remove(mediaListener);
    }

    @Override
    public void setMicEnabled(boolean micEnabled) {
        // Either the stream manager or the track may be absent before media is set up; the toggle
        // then has no effect.
        if (session.getMediaStreamManager() != null && session.getMediaStreamManager().getLocalAudioTrack() != null) {
            session.getMediaStreamManager().getLocalAudioTrack().setEnabled(micEnabled);
        }
    }

    @Override
    public void setVideoEnabled(boolean videoEnabled) {
        if (session.getMediaStreamManager() != null && session.getMediaStreamManager().getLocalVideoTrack() != null) {
            session.getMediaStreamManager().getLocalVideoTrack().setEnabled(videoEnabled);
        }
    }

    @Override
    public void hangUp() {
        // Hanging up carries this user's info to the other side, and the screen then closes
        // without waiting for onSessionClosed.
        session.hangUp(getUserInfo());
        finish();
    }

    @Override
    public void toggleSpeaker() {
        // Flips the speaker; the new route is not sent to the media listeners here.
        audioManager.setSpeakerphoneOn(!audioManager.isSpeakerphoneOn());
    }

    @Override
    public void onAcceptCall() {
        accepted = true;
        // Accepts with user info, then swaps the answer screen for the running-call fragment.
        session.acceptCall(getUserInfo());
        showCallFragment();
    }

    @Override
    public void onRejectCall() {
        session.rejectCall(getUserInfo());
        // Rejecting sends user info and closes the screen at once.
        finish();
    }

    @Override
    public void onReceiveNewSession(QBRTCSession newSession) {
    }

    @Override
    public void onUserNoActions(QBRTCSession qbrtcSession, Integer userId) {
    }

    @Override
    public void onSessionStartClose(QBRTCSession qbrtcSession) {
    }

    @Override
    public void onUserNotAnswer(QBRTCSession qbrtcSession, Integer userId) {
    }

    @Override
    public void onCallRejectByUser(QBRTCSession qbrtcSession, Integer userId, Map<String, String> userInfo) {
    }

    @Override
    public void onCallAcceptByUser(QBRTCSession qbrtcSession, Integer userId, Map<String, String> userInfo) {
    }

    /**
     * In a call with several users, the screens are told who is left. When the last one hangs up
     * the session closes.
     */
    @Override
    public void onReceiveHangUpFromUser(QBRTCSession qbrtcSession, Integer userId, Map<String, String> userInfo) {
        // Events for any other session are ignored.
        if (qbrtcSession != session) {
            return;
        }
        leftUserIds.add(userId);
        // Recomputed from the session on each hang-up rather than kept as a list.
        List<Integer> ids = otherUserIds(session, isIncoming);
        // removeAll drops every occurrence of each id that has left, e.g. opponents [5, 7, 9] with
        // 5 and 9 gone give [7].
        ids.removeAll(leftUserIds);
        // The screens keep their last list, and closing is left to onSessionClosed.
        if (ids.isEmpty()) {
            return;
        }
        ArrayList<QBUser> users = usersOf(this, ids);
        for (CallListener listener : callListeners) {
            listener.onUsersUpdated(users);
        }
    }

    /**
     * The session's other parties: the caller of an incoming call and the opponents, without the
     * current user.
     */
    public static List<Integer> otherUserIds(QBRTCSession session, boolean isIncoming) {
        List<Integer> ids = new ArrayList<>();
        if (isIncoming) {
            // Only an incoming call adds the caller id, before the opponents, so the caller comes
            // first.
            ids.add(session.getCallerID());
        }
        ids.addAll(session.getOpponents());
        QBUser currentUser = UserPreference.getInstance().getQbUser();
        if (currentUser != null) {
            // remove(Integer) removes by value, not by index, and only the first match.
            ids.remove(currentUser.getId());
        }
        return ids;
    }

    /**
     * The users of these ids, in their order; users not seen before are named by their id.
     */
    public static ArrayList<QBUser> usersOf(Context context, List<Integer> ids) {
        ArrayList<QBUser> users = new ArrayList<>();
        QbUsersDbManager dbManager = QbUsersDbManager.getInstance(context);
        for (Integer id : ids) {
            // Resolving one id at a time keeps the result in the order of ids.
            List<Integer> oneId = Collections.singletonList(id);
            users.addAll(UsersUtils.getListAllUsersFromIds(dbManager.getUsersByIds(oneId), oneId));
        }
        return users;
    }

    @Override
    public void onSessionClosed(QBRTCSession qbrtcSession) {
        // A close of another session leaves this screen open.
        if (qbrtcSession != session) {
            return;
        }
        for (StateListener listener : stateListeners) {
            // The screens stop their timers before the activity finishes.
            listener.onCallStopped();
        }
        finish();
    }

    @Override
    public void onStartConnectToUser(QBRTCSession qbrtcSession, Integer userId) {
    }

    /**
     * The first connected user starts the call on the screens.
     */
    @Override
    public void onConnectedToUser(QBRTCSession qbrtcSession, Integer userId) {
        // Later connections, e.g. the second user of a group call, do nothing.
        if (callStarted) {
            return;
        }
        callStarted = true;
        for (StateListener listener : stateListeners) {
            listener.onCallStarted();
        }
    }

    @Override
    public void onConnectionClosedForUser(QBRTCSession qbrtcSession, Integer userId) {
    }

    @Override
    public void onDisconnectedFromUser(QBRTCSession qbrtcSession, Integer userId) {
    }

    @Override
    public void onDisconnectedTimeoutFromUser(QBRTCSession qbrtcSession, Integer userId) {
    }

    @Override
    public void onConnectionFailedWithUser(QBRTCSession qbrtcSession, Integer userId) {
    }

    @Override
    public void onError(QBRTCSession qbrtcSession, com.quickblox.videochat.webrtc.exception.QBRTCException e) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call);
        // The call screen shows over the lock screen and keeps the screen on.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        session = WebRtcSessionManager.getInstance(this).getCurrentSession();
        // There is nothing to show without a current session, and onDestroy then skips its
        // clean-up because session stays null.
        if (session == null) {
            finish();
            return;
        }
        // The extras come from start; a missing flag means the call is outgoing.
        isIncoming = getIntent().getBooleanExtra(EXTRA_IS_INCOMING, false);
        peerUid = getIntent().getStringExtra(EXTRA_USER_UID);
        peerId = getIntent().getStringExtra(EXTRA_USER_ID);
        peerUsername = getIntent().getStringExtra(EXTRA_USERNAME);

        // Set for as long as this screen holds the session; onDestroy clears it.
        CallService.sessionActive = true;
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Registered with both the client and the session; onDestroy removes both.
        QBRTCClient.getInstance(this).addSessionCallbacksListener(this);
        session.addSessionCallbacksListener(this);
        registerHeadsetReceiver();

        // On recreation the fragment manager restores the shown fragment, so none is added and the
        // call is not started again.
        if (savedInstanceState == null) {
            if (isIncoming) {
                showFragment(IncomeCallFragment.newInstance(peerUid, peerId, peerUsername));
            } else {
                // An outgoing call starts here, before its screen appears.
                session.startCall(getUserInfo());
                showCallFragment();
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (session != null) {
            QBRTCClient.getInstance(this).removeSessionsCallbacksListener(this);
            session.removeSessionCallbacksListener(this);
            // Always paired with the registration in onCreate, which ran because session was set.
            unregisterReceiver(headsetReceiver);
            CallService.sessionActive = false;
            // The in-call notification of an answered call goes with the call.
            if (accepted) {
                // The key is the uid plus the type string that handleAcceptedCall uses.
                AppUtils.cancelNotification(peerUid + "1");
            }
        }
        super.onDestroy();
    }
}
