/*
 * Runs one GPS call screen in one of two modes chosen by start's extras and ties it to a single
 * callStatus value in the database. The outgoing path runs onCreate, then locate, sendLocation and
 * listenToCallStatus; the incoming path runs onCreate, listens on the message named by contextKey,
 * then waits for onAcceptCall or onRejectCall from the ringing fragment. callStatusRef is the
 * shared state: once set, it marks that the call message exists and is the node every status write
 * goes to, it survives recreation through the saved state, and onDestroy detaches its listener.
 * Fragments register in the two listener sets to hear the ringing text and the speaker state.
 */
package ml.lenali.lenafrica.lenacall.activities;

import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import ml.lenali.lenafrica.AppUtils;
import ml.lenali.lenafrica.BaseCompatActivity;
import ml.lenali.lenafrica.DatabaseRefs;
import ml.lenali.lenafrica.LenaPeopleDetailsActivity;
import ml.lenali.lenafrica.R;
import ml.lenali.lenafrica.call.audiovideo.utils.PushNotificationSender;
import ml.lenali.lenafrica.conversation.AudioConversationFragment;
import ml.lenali.lenafrica.conversation.CallEventsListener;
import ml.lenali.lenafrica.conversation.ConversationCallbacks;
import ml.lenali.lenafrica.conversation.ConversationFragment;
import ml.lenali.lenafrica.conversation.GpsIncomeCallFragment;
import ml.lenali.lenafrica.geo.GeoFire;
import ml.lenali.lenafrica.geo.GeoLocation;
import ml.lenali.lenafrica.geo.GeoQueryEventListener;
import ml.lenali.lenafrica.geo.util.GeoHash;
import ml.lenali.lenafrica.models.LenaMessage;

/**
 * The GPS call: the caller shares where they are so the other person can navigate to them.
 * Outgoing, the caller's location goes to geofire/<caller uid> and into a chat message with
 * callStatus CALLING, and a navigation push (type 6) names that message. Incoming (from that
 * push), GpsIncomeCallFragment rings; accepting opens navigation to the caller's location. Both
 * sides follow the message's callStatus.
 */
public class GPSCallActivity extends BaseCompatActivity implements ConversationCallbacks, CallEventsListener {

    /** The conversation screen, told how the call stands. */
    public interface SessionListener {
        /**
         * Called on every registered listener when callStatus turns ACCEPTED, with the accepted
         * text.
         */
        void setRingingText(String text);
    }

    /** Speaker route changes, shown on the speaker toggle. */
    public interface AudioRouteListener {
        /**
         * toggleSpeaker always passes speakerLocked as false; speakerState is the route read after
         * the toggle.
         */
        void setSpeakerState(boolean speakerLocked, boolean speakerState);
    }

    /**
     * Intent extra keys; start writes them and onCreate reads them back, so both must use these
     * same names.
     */
    private static final String EXTRA_IS_INCOMING = "is_incoming_call";
    private static final String EXTRA_USER_UID = "user_uid";
    private static final String EXTRA_USER_ID = "user_id";
    private static final String EXTRA_USERNAME = "username";
    private static final String EXTRA_CONTEXT_KEY = "context_key";
    /**
     * Saved-state key for the call message's key, so a recreated screen can reattach to the same
     * callStatus node.
     */
    private static final String STATE_MESSAGE_KEY = "message_key";

    /**
     * Chooses between showing the ringing fragment and listening to an existing message, or
     * locating and creating a new message.
     */
    private boolean isIncoming;
    private String peerUid;
    private String peerId;
    private String peerUsername;
    private String contextKey;
    /**
     * Null until the call message is known; once it is set, sendLocation returns early, so one
     * screen sends at most one message and one push.
     */
    private DatabaseReference callStatusRef;
    /**
     * Kept so that onDestroy detaches exactly the listener that was added.
     */
    private ValueEventListener callStatusListener;
    private LocationManager locationManager;
    private AudioManager audioManager;

    /**
     * Iteration runs over a snapshot, so a listener that removes itself during a callback does not
     * disturb the loop; adding the same listener twice keeps only one.
     */
    private final Set<SessionListener> sessionListeners = new CopyOnWriteArraySet<>();
    private final Set<AudioRouteListener> audioRouteListeners = new CopyOnWriteArraySet<>();

    /**
     * Forwards each fix to sendLocation, whose guard ignores any fix after the first one that was
     * sent.
     */
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(@NonNull Location location) {
            sendLocation(location);
        }
    };

    /**
     * contextKey is the chat message of an incoming GPS call; it is null for an outgoing one.
     */
    public static void start(Context context, boolean isIncoming, String userUid, String userId,
                             String username, String contextKey) {
        Intent intent = new Intent(context, GPSCallActivity.class);
        intent.putExtra(EXTRA_IS_INCOMING, isIncoming);
        intent.putExtra(EXTRA_USER_UID, userUid);
        intent.putExtra(EXTRA_USER_ID, userId);
        intent.putExtra(EXTRA_USERNAME, username);
        intent.putExtra(EXTRA_CONTEXT_KEY, contextKey);
        // NEW_TASK lets the screen be started from a context that is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * An answered GPS call clears the notification of an earlier unanswered one from that person.
     */
    public static void handleAcceptedCall(String uid, String id, String username, String displayName, Bitmap avatar) {
        if (uid != null) {
            // The notification key is the uid followed by "6"; for example, uid "u1" gives "u16".
            AppUtils.cancelNotification(uid + "6");
        }
    }

    /**
     * A GPS call not answered here: a notification opens the caller's profile.
     */
    public static void handleUnansweredCall(String uid, String id, String username, String displayName, Bitmap avatar) {
        CallActivity.notifyPeer(LenaPeopleDetailsActivity.class, "6", uid, id, username, displayName, avatar,
                R.string.navigation_notification);
    }

    /**
     * The chat of two users is keyed by both uids, the one with the larger hash first, as the
     * messaging service builds it.
     */
    private String getChatKey(String lenaUid) {
        // Both sides get the same key because each passes its own uid and the other's uid. For
        // example, if peerUid hashes to 10 and lenaUid to 5, the key is peerUid-lenaUid. On equal
        // hashes, lenaUid comes first.
        if (peerUid.hashCode() > lenaUid.hashCode()) {
            return peerUid + "-" + lenaUid;
        }
        return lenaUid + "-" + peerUid;
    }

    private void showFragment(Fragment fragment) {
        // replace keeps a single fragment in the container. commitAllowingStateLoss does not throw
        // after the state has been saved, but that change can then be lost on recreation.
        getFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .commitAllowingStateLoss();
    }

    private void showConversation() {
        // The same conversation screen serves an outgoing call and an accepted incoming one.
        showFragment(ConversationFragment.newInstance(new AudioConversationFragment(), isIncoming,
                peerUid, peerId, peerUsername));
    }

    /**
     * The last known position is used when there is one; otherwise the next GPS fix. The location
     * permission was granted before the call was started.
     */
    private void locate() {
        // Kept in a field so that onDestroy can cancel a pending update.
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null) {
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        if (location != null) {
            sendLocation(location);
        } else {
            // Only GPS is asked for a fresh fix. Passing the main looper runs the callback, and so
            // sendLocation's database writes, on the main thread.
            locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, locationListener, Looper.getMainLooper());
        }
    }

    /**
     * Writes the caller's location to GeoFire and the GPS call message to the chat, then asks for
     * the navigation push to the other person.
     */
    private void sendLocation(Location location) {
        String lenaUid = DatabaseRefs.getLenaUid();
        // Needs a signed-in user and a peer; a non-null callStatusRef means the message has
        // already gone out.
        if (lenaUid == null || peerUid == null || callStatusRef != null) {
            return;
        }
        GeoLocation geoLocation = new GeoLocation(location.getLatitude(), location.getLongitude());
        // The null completion listener means this write is not awaited; navigateToPeer on the
        // other side reads this same node later.
        new GeoFire(DatabaseRefs.getGeofireRef()).setLocation(lenaUid, geoLocation, null);

        DatabaseReference messagesRef = DatabaseRefs.getChatsRef().child(getChatKey(lenaUid)).child("messages");
        // push() creates a new unique key locally, so the key is known before any write and can go
        // into both the message and the push.
        String messageKey = messagesRef.push().getKey();
        LenaMessage message = new LenaMessage(messageKey, lenaUid,
                LenaMessage.MessageType.GPS_CALL_NOTIFICATION.ordinal(), ServerValue.TIMESTAMP);
        message.setCallStatus(LenaMessage.CallStatus.CALLING.ordinal());
        message.setLatitude(String.valueOf(geoLocation.latitude));
        message.setLongitude(String.valueOf(geoLocation.longitude));
        message.setGeoHash(new GeoHash(geoLocation).getHash());
        // Jackson turns the message's properties into a map, which is the form setValue writes.
        Map<String, Object> messageValue = new ObjectMapper().convertValue(message, Map.class);
        messagesRef.child(messageKey).setValue(messageValue);

        ArrayList<String> recipients = new ArrayList<>();
        recipients.add(peerUid);
        // The messageKey payload is how the receiving side finds the message to watch and answer.
        PushNotificationSender.sendPushNotification(this, DatabaseRefs.getCallRequestsRef(), recipients,
                PushNotificationSender.NAVIGATION_NOTIFICATION, "Lenagps", messageKey);

        // The caller watches its own message. The first event is CALLING, which matches neither
        // branch of the listener.
        listenToCallStatus(messagesRef.child(messageKey).child("callStatus"));
    }

    /**
     * The call ends when the other side rejects or hangs up; an accepted call is shown as such.
     */
    private void listenToCallStatus(DatabaseReference ref) {
        // The ref is stored before the listener attaches, so setCallStatus and onSaveInstanceState
        // can already use it.
        callStatusRef = ref;
        callStatusListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // An absent node, for example one not yet written, is ignored rather than parsed.
                if (!snapshot.exists() || snapshot.getValue() == null) {
                    return;
                }
                // The value is parsed through its string form, so a stored Long such as 2L becomes
                // "2" and then 2.
                int status = Integer.parseInt(snapshot.getValue() + "");
                if (status == LenaMessage.CallStatus.ACCEPTED.ordinal()) {
                    for (SessionListener listener : sessionListeners) {
                        // The callee's own ACCEPTED write reaches this branch too, so both screens
                        // show the accepted text.
                        listener.setRingingText(getString(R.string.gps_call_accepted));
                    }
                } else if (status == LenaMessage.CallStatus.REJECTED.ordinal()
                        || status == LenaMessage.CallStatus.HANG_UP.ordinal()) {
                    // finish leads to onDestroy, which removes this listener.
                    finish();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        };
        // addValueEventListener fires once with the current value and then again on each change.
        callStatusRef.addValueEventListener(callStatusListener);
    }

    private void setCallStatus(LenaMessage.CallStatus status) {
        if (callStatusRef != null) {
            // The ordinal written here is the number the listener compares against, so both phones
            // need the same CallStatus order.
            callStatusRef.setValue(status.ordinal());
        }
    }

    /**
     * Opens a map app with directions to the caller's location from GeoFire.
     */
    private void navigateToPeer() {
        // Reads the node that the caller's sendLocation wrote under its own uid.
        new GeoFire(DatabaseRefs.getGeofireRef()).getLocation(peerUid, new GeoQueryEventListener() {
            @Override
            public void onLocationChanged(String key, GeoLocation location) {
                if (location == null) {
                    showMessage(R.string.error_unknown);
                    return;
                }
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("google.navigation:q=" + location.latitude + "," + location.longitude));
                try {
                    // With no app that handles the URI, a message is shown instead of the screen
                    // crashing.
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    showMessage(R.string.error_unknown);
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                showMessage(R.string.error_unknown);
            }
        });
    }

    @Override
    public void addFragmentListener(SessionListener sessionListener) {
        sessionListeners.add(sessionListener);
    }

    @Override
    public void removeFragmentListener(SessionListener sessionListener) {
        sessionListeners.remove(sessionListener);
    }

    @Override
    public void addActivityListener(AudioRouteListener audioRouteListener) {
        audioRouteListeners.add(audioRouteListener);
    }

    @Override
    public void removeActivityListener(AudioRouteListener audioRouteListener) {
        audioRouteListeners.remove(audioRouteListener);
    }

    @Override
    public void setMicEnabled(boolean micEnabled) {
        // The parameter is inverted because the audio manager takes a mute flag.
        audioManager.setMicrophoneMute(!micEnabled);
    }

    @Override
    public void hangUp() {
        // The status is written before finish so that the other side's listener ends its screen
        // too; the write is not awaited.
        setCallStatus(LenaMessage.CallStatus.HANG_UP);
        finish();
    }

    @Override
    public void toggleSpeaker() {
        // Flips the current route, then reports the route as read again afterwards.
        audioManager.setSpeakerphoneOn(!audioManager.isSpeakerphoneOn());
        for (AudioRouteListener listener : audioRouteListeners) {
            listener.setSpeakerState(false, audioManager.isSpeakerphoneOn());
        }
    }

    @Override
    public void onAcceptCall() {
        // ACCEPTED is written first, so the caller learns of it even if navigation fails. The
        // conversation then replaces the ringing fragment, and the map app opens.
        setCallStatus(LenaMessage.CallStatus.ACCEPTED);
        showConversation();
        navigateToPeer();
    }

    @Override
    public void onRejectCall() {
        // The caller's listener sees REJECTED and closes its screen.
        setCallStatus(LenaMessage.CallStatus.REJECTED);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call);
        // Missing extras give false, which means outgoing, and null strings.
        isIncoming = getIntent().getBooleanExtra(EXTRA_IS_INCOMING, false);
        peerUid = getIntent().getStringExtra(EXTRA_USER_UID);
        peerId = getIntent().getStringExtra(EXTRA_USER_ID);
        peerUsername = getIntent().getStringExtra(EXTRA_USERNAME);
        contextKey = getIntent().getStringExtra(EXTRA_CONTEXT_KEY);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // On recreation, the fragment manager restores the fragments, so only the status listener
        // is reattached. locate is not run again, so no second message is sent.
        if (savedInstanceState == null) {
            String lenaUid = DatabaseRefs.getLenaUid();
            if (isIncoming) {
                showFragment(GpsIncomeCallFragment.newInstance(peerUid, peerId, peerUsername));
                // Without a contextKey, the ringing fragment still shows, but setCallStatus drops
                // accept and reject writes because no ref is set.
                if (contextKey != null && lenaUid != null && peerUid != null) {
                    listenToCallStatus(DatabaseRefs.getChatsRef().child(getChatKey(lenaUid))
                            .child("messages").child(contextKey).child("callStatus"));
                }
            } else {
                showConversation();
                locate();
            }
        } else {
            String messageKey = savedInstanceState.getString(STATE_MESSAGE_KEY);
            String lenaUid = DatabaseRefs.getLenaUid();
            if (messageKey != null && lenaUid != null && peerUid != null) {
                listenToCallStatus(DatabaseRefs.getChatsRef().child(getChatKey(lenaUid))
                        .child("messages").child(messageKey).child("callStatus"));
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (callStatusRef != null && callStatusRef.getParent() != null) {
            // The parent of the callStatus node is the message, so its key is the message key.
            outState.putString(STATE_MESSAGE_KEY, callStatusRef.getParent().getKey());
        }
    }

    @Override
    protected void onDestroy() {
        if (locationManager != null) {
            // Cancels a pending single update, so a late fix cannot call sendLocation after
            // destroy.
            locationManager.removeUpdates(locationListener);
        }
        if (callStatusRef != null && callStatusListener != null) {
            // Without this, a later status change could call finish or setRingingText on a
            // destroyed activity.
            callStatusRef.removeEventListener(callStatusListener);
        }
        super.onDestroy();
    }
}
