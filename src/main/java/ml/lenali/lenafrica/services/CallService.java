/*
 * Runs a background service that, once a Firebase user is signed in, gets or creates QuickBlox
 * credentials for that user, logs into QuickBlox chat, passes incoming WebRTC call signaling to
 * the RTC client and can place an outgoing call. Callers use the static helpers, which start the
 * service with an int command extra. onStartCommand copies the extras into fields, then
 * dispatchCommand routes 1 to login (plus a call when opponent ids are present), 2 to logout and 3
 * to RTC re-initialization. Login is a chain of asynchronous callbacks: doQBSignIn picks a path,
 * signUpQB or signInWithCredentials lead to chatLogin, and a successful chat login is posted to
 * the handler to set up ping and RTC. Login success and failure are reported through
 * broadcastResult, and the loginInProgress flag keeps a second chain from starting while one runs.
 * onCreate also caches remote configuration values in public static fields.
 */
package ml.lenali.lenafrica.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.quickblox.auth.session.QBSessionManager;
import com.quickblox.auth.session.QBSettings;
import com.quickblox.chat.QBChatService;
import com.quickblox.chat.QBSignaling;
import com.quickblox.chat.QBVideoChatWebRTCSignalingManager;
import com.quickblox.chat.QBWebRTCSignaling;
import com.quickblox.chat.listeners.QBVideoChatSignalingManagerListener;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;
import com.quickblox.videochat.webrtc.QBRTCClient;
import com.quickblox.videochat.webrtc.QBRTCConfig;
import com.quickblox.videochat.webrtc.QBRTCSession;
import com.quickblox.videochat.webrtc.QBRTCTypes;

import java.util.ArrayList;

import ml.lenali.lenafrica.AppUtils;
import ml.lenali.lenafrica.DatabaseRefs;
import ml.lenali.lenafrica.R;
import ml.lenali.lenafrica.call.audiovideo.util.ChatPingAlarmManager;
import ml.lenali.lenafrica.call.audiovideo.utils.PushNotificationSender;
import ml.lenali.lenafrica.call.audiovideo.utils.SettingsUtil;
import ml.lenali.lenafrica.call.audiovideo.utils.WebRtcSessionManager;
import ml.lenali.lenafrica.core.utils.ResourceUtils;
import ml.lenali.lenafrica.lenacall.activities.CallActivity;
import ml.lenali.lenafrica.models.LenaPerson;
import ml.lenali.lenafrica.models.QBCreds;
import ml.lenali.lenafrica.preferences.UserPreference;

import org.jivesoftware.smackx.ping.PingFailedListener;

/** Service that logs the user into QuickBlox chat, listens for incoming call signaling
 * and starts outgoing calls. It also caches a few remote configuration values. */
public class CallService extends Service {

    /**
     * Filled from the keys/qb database node in onCreate; QBSettings is initialised from it only
     * when the app id is positive and the other three values are non-null.
     */
    public static QBCreds qbCredentials = null;
    /**
     * QuickBlox password for the current uid, read from the login node in onCreate or doQBSignIn;
     * it is static, so it stays set across service instances, and when it is set doQBSignIn can
     * skip the database read.
     */
    public static String qbPassword = null;
    /**
     * Raw string form of keys/bac/admins, kept current by adminListener while the service runs.
     */
    public static String adminList = null;
    /**
     * Kept current by playVersionListener and stays 0 until a value arrives; Integer.parseInt
     * throws if the stored value is not an integer.
     */
    public static int playVersionCode = 0;
    /**
     * Read once from keys/google/android in onCreate.
     */
    public static String androidGoogleKey = null;
    /**
     * Set when doQBSignIn is entered from startLoginToChat, and cleared on each failure path and
     * in startActionsOnSuccessLogin; while it is true, a new login command gets a failed result
     * with the message trying instead of starting a second sign-in.
     */
    private boolean loginInProgress;

    public static boolean sessionActive = false;

    // INTENT EXTRAS
    private int command;
    /**
     * Optional reply target of the caller that sent the current command; each command with extras
     * overwrites it, so results go to the latest caller.
     */
    private PendingIntent pendingResult;
    /**
     * Cleared by onStartCommand before each command; when it is non-empty after login, an outgoing
     * call is created with these ids.
     */
    private ArrayList<Integer> opponentIds;
    /**
     * Receivers of the call push notifications; its first element is handed to CallActivity.
     */
    private ArrayList<String> opponentUids;
    private boolean isVideo;
    /**
     * Passed unchanged into both push notifications of an outgoing call.
     */
    private String contextKey;

    // NECESARY CLASSES
    private UserPreference sessionManager;
    /**
     * Forwards remote signaling to rtcClient; it is kept so it can be removed from
     * signalingManager before being replaced or destroyed.
     */
    private QBVideoChatSignalingManagerListener signalingListener;
    QBVideoChatWebRTCSignalingManager signalingManager;
    private QBChatService chatService;
    /**
     * Set up by initQBRTCClient and destroyed in destroyRtcClientAndChat or reInitRtcClient.
     */
    private QBRTCClient rtcClient;
    /**
     * The two continuous listeners are stored so onDestroy can detach them from the same database
     * paths.
     */
    private ValueEventListener playVersionListener;
    private ValueEventListener adminListener;
    /**
     * Created in onCreate; login callbacks post their follow-up work here.
     */
    private Handler handler;

    /**
     * Command 2 destroys the RTC client and logs out of chat; no result is broadcast for it.
     */
    public static void requestLogout(Context context) {
        Intent intent = new Intent(context, CallService.class);
        intent.putExtra("command_for_service", 2);
        AppUtils.startServiceCompat(context, intent);
    }

    /**
     * Command 1 logs in; pendingResult may be null, in which case only the local broadcast carries
     * the result.
     */
    public static void requestLoginWithResult(Context context, PendingIntent pendingResult) {
        Intent intent = new Intent(context, CallService.class);
        intent.putExtra("command_for_service", 1);
        intent.putExtra("pending_Intent", pendingResult);
        AppUtils.startServiceCompat(context, intent);
    }

    public static void requestLogin(Context context) {
        requestLoginWithResult(context, null);
    }

    /**
     * Uses the same command 1 as login: the service logs in if needed, and because the opponent id
     * list is present it then creates the call session. Lists that are null or empty are left out
     * of the intent, so the service reads null for them and performs only the login.
     */
    public static void startCall(Context context, QBUser currentQBUser,
                                 ArrayList<Integer> opponents, boolean isVideo,
                                 ArrayList<String> opponentUids,
                                 ArrayList<String> opponentNames,
                                 ArrayList<String> opponentThumbnails,
                                 String message, String contextKey,
                                 PendingIntent pendingResult) {

        Intent intent = new Intent(context, CallService.class);
        intent.putExtra("command_for_service", 1);
        intent.putExtra("qb_user", currentQBUser);
        intent.putExtra("pending_Intent", pendingResult);
        if (opponents != null && !opponents.isEmpty()) {
            intent.putIntegerArrayListExtra("opponents_id_list", opponents);
        }
        if (opponentUids != null && !opponentUids.isEmpty()) {
            intent.putStringArrayListExtra("opponents_uid_list", opponentUids);
        }
        if (opponentNames != null && !opponentNames.isEmpty()) {
            intent.putStringArrayListExtra("opponents_name_list", opponentNames);
        }
        if (opponentThumbnails != null && !opponentThumbnails.isEmpty()) {
            intent.putStringArrayListExtra("opponents_thumbnail_list", opponentThumbnails);
        }
        intent.putExtra("is_video", isVideo);
        if (message != null) {
            intent.putExtra("message", message);
        }
        if (contextKey != null) {
            intent.putExtra("context_key", contextKey);
        }
        AppUtils.startServiceCompat(context, intent);
    }

    /**
     * Runs the runnable on the thread that created handler in onCreate, instead of inside the
     * QuickBlox callback.
     */
    private void postToHandler(Runnable runnable) {
        handler.post(runnable);
    }

    /**
     * A null intent, or one without extras, leaves command and the other fields as they were, so
     * dispatchCommand repeats the previous command with opponents already cleared. An intent that
     * has extras but no command gets 0, which dispatchCommand ignores.
     */
    private void readIntentExtras(Intent intent) {
        if (intent != null && intent.getExtras() != null) {
            command = intent.getIntExtra("command_for_service", 0);
            pendingResult = intent.getParcelableExtra("pending_Intent");
            opponentIds = intent.getIntegerArrayListExtra("opponents_id_list");
            opponentUids = intent.getStringArrayListExtra("opponents_uid_list");
            ArrayList<String> opponentProfileNames = intent.getStringArrayListExtra("opponents_name_list");
            ArrayList<String> opponentProfileThumbnails = intent.getStringArrayListExtra("opponents_thumbnail_list");
            isVideo = intent.getBooleanExtra("is_video", false);
            String mMessage = intent.getStringExtra("message");
            contextKey = intent.getStringExtra("context_key");

            // received
            String receiveUid = intent.getStringExtra("receive_uid");
            String receiveId = intent.getStringExtra("receive_id");
            String receiveUsername = intent.getStringExtra("receive_username");
            String receivePhoto = intent.getStringExtra("receive_photo");
            String receiveThumbnail = intent.getStringExtra("receive_thumbnail");
            String receiveNameAudio = intent.getStringExtra("receive_name_audio");
            String receiveName = intent.getStringExtra("receive_name");
            String receiveProfession = intent.getStringExtra("receive_profession");
            String receiveCity = intent.getStringExtra("receive_city");
        }
    }

    /**
     * Reports a result in two ways: to the caller's PendingIntent if one was given, and as the
     * local broadcast call_service_broadcast for receivers inside this app.
     */
    private void broadcastResult(boolean success, String errorMessage) {
        logDebug("broadcastResult");
        sendResultToActivity(success, errorMessage);
        Intent intent = new Intent("call_service_broadcast");
        intent.putExtra("login_result", success);
        intent.putExtra("login_error_message", errorMessage);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * A cancelled PendingIntent is only logged; the local broadcast in broadcastResult is still
     * sent afterwards.
     */
    private void sendResultToActivity(boolean success, String errorMessage) {
        logDebug("sendResultToActivity");
        if (pendingResult != null) {
            logDebug("sendResultToActivity(), sending result via pendingIntent..");
            try {
                Intent resultIntent = new Intent();
                resultIntent.putExtra("login_result", success);
                resultIntent.putExtra("login_error_message", errorMessage);
                pendingResult.send(this, 1002, resultIntent);
            } catch (PendingIntent.CanceledException e) {
                String errorMsg = e.getMessage();
                if (errorMsg == null) {
                    errorMsg = "Error sending result to activity";
                }
                logDebug(errorMsg);
            }
        }
    }

    /**
     * Static chat settings are applied once, before the first getInstance call; later calls reuse
     * the field.
     */
    private void initChatService() {
        if (chatService == null) {
            QBChatService.setDebugEnabled(true);
            QBChatService.setDefaultAutoSendPresenceInterval(60);
            chatService = QBChatService.getInstance();
        }
    }

    /**
     * Removes the signaling listener first, so no new incoming signaling reaches the client while
     * it is being destroyed; then it destroys the RTC client and the ping manager, and logs out of
     * chat if logged in. It is synchronized with reInitRtcClient so the two do not interleave on
     * these fields.
     */
    private synchronized void destroyRtcClientAndChat() {
        logDebug("destroyRtcClientAndChat");
        if (signalingManager != null && signalingListener != null) {
            signalingManager.removeSignalingManagerListener(signalingListener);
        }
        signalingManager = null;
        signalingListener = null;
        if (rtcClient != null) {
            rtcClient.removeSessionsCallbacksListener(WebRtcSessionManager.getInstance(this));
            rtcClient.destroy();
            rtcClient = null;
        }
        ChatPingAlarmManager.onDestroy();

        if (chatService != null && chatService.isLoggedIn()) {
            // the field is cleared below before the logout callback runs
            final QBChatService loggedInService = chatService;
            // Both the success and the error callback destroy the chat instance, so it is released
            // even when logout fails.
            chatService.logout(new QBEntityCallback<Void>() {
                @Override
                public void onSuccess(Void aVoid, Bundle bundle) {
                    loggedInService.destroy();
                    chatService = null;
                }

                @Override
                public void onError(QBResponseException e) {
                    loggedInService.destroy();
                    chatService = null;
                }
            });
        }
        // Cleared right away, so a login that starts before the logout callback runs has
        // initChatService fetch and configure the instance again.
        chatService = null;
    }

    protected void logDebug(String message) {
    }

    /**
     * Starts the chat ping alarm for this service; ChatPingAlarmManager.onDestroy in
     * destroyRtcClientAndChat is its counterpart.
     */
    private void initPingListener() {
        logDebug("initPingListener");
        ChatPingAlarmManager.onCreate(this);
        ChatPingAlarmManager.getInstanceFor().addPingListener(new PingFailedListener() {
            @Override
            public void pingFailed() {
            }
        });
    }

    /**
     * Removes any earlier signaling listener, then registers a new one so incoming calls reach the
     * RTC client, and wires WebRtcSessionManager in as the session callback. It returns early,
     * with no listener and no callbacks, if either singleton is null.
     */
    private void initQBRTCClient() {
        logDebug("initQBRTCClient");
        if (signalingManager != null && signalingListener != null) {
            signalingManager.removeSignalingManagerListener(signalingListener);
        }
        signalingListener = null;
        rtcClient = QBRTCClient.getInstance(getApplicationContext());
        chatService = QBChatService.getInstance();
        if (rtcClient == null || chatService == null) {
            return;
        }
        signalingManager = chatService.getVideoChatWebRTCSignalingManager();
        if (signalingManager != null) {

            signalingListener = new QBVideoChatSignalingManagerListener() {
                @Override
                public void signalingCreated(QBSignaling qbSignaling, boolean createdLocally) {
                    // Signaling created locally belongs to calls this side starts, so only remote
                    // signaling is added to the client.
                    if (!createdLocally && qbSignaling != null && rtcClient != null) {
                        rtcClient.addSignaling((QBWebRTCSignaling) qbSignaling);
                    }
                }
            };

            // Add signalling manager listener to perform action when other user start video call with current user
            signalingManager.addSignalingManagerListener(signalingListener);
        }

        // Configure
        QBRTCConfig.setDebugEnabled(true);
        // Call timing settings are applied before prepareToProcessCalls lets the client start
        // handling sessions.
        SettingsUtil.configRTCTimers(this);

        // Add service as callback to RTCClient
        rtcClient.removeSessionsCallbacksListener(WebRtcSessionManager.getInstance(this));
        // Removing before adding keeps a single registration of the session manager when this
        // method runs again, as it does on reInitRTC or a repeated login.
        rtcClient.addSessionCallbacksListener(WebRtcSessionManager.getInstance(this));

        // Start mange QBRTCSessions according to VideoCall parser's callbacks
        rtcClient.prepareToProcessCalls();
    }

    /**
     * Shares its teardown with onDestroy and onTaskRemoved; the static configuration caches are
     * kept.
     */
    private void logout() {
        logDebug("logout");
        // dellocate memory by removing null references to session and chat classes
        destroyRtcClientAndChat();
    }

    private void reInitRTC() {
        logDebug("reInitRTC");
        reInitRtcClient();
    }

    /**
     * Destroys only the RTC client and keeps the chat login, then rebuilds the client and reports
     * success unconditionally.
     */
    private synchronized void reInitRtcClient() {
        logDebug("reInitRtcClient");
        if (rtcClient != null) {
            rtcClient.destroy();
            rtcClient = null;
        }
        initQBRTCClient();
        broadcastResult(true, null);
    }

    /**
     * Builds a new audio or video session with every opponent id, stores it as the current
     * session, sends both push notifications to the opponent uids, and opens CallActivity for the
     * first opponent only. It reads index 0 of both opponentUids and opponentIds, so both must be
     * non-empty.
     */
    private void sendNotificationAndStartCall() {
        logDebug("sendNotificationAndStartCall");
        QBRTCTypes.QBConferenceType conferenceType;
        if (isVideo) {
            conferenceType = QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_VIDEO;
        } else {
            conferenceType = QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_AUDIO;
        }
        logDebug("conferenceType = " + conferenceType);
        QBRTCSession newQbRtcSession = QBRTCClient
                .getInstance(getApplicationContext())
                .createNewSessionWithOpponents(opponentIds, conferenceType);
        WebRtcSessionManager.getInstance(getApplicationContext()).setCurrentSession(newQbRtcSession);
        PushNotificationSender.sendLenaCallNotification(null, opponentUids, "Lenacall", contextKey);
        PushNotificationSender.sendCallPushNotification(null, opponentUids, "Lenacall", contextKey);
        CallActivity.start(this, false, opponentUids.get(0), String.valueOf(opponentIds.get(0)), null);
    }

    /**
     * Ping and RTC setup run before success is broadcast and before any outgoing call, so the call
     * session is created only after prepareToProcessCalls has run.
     */
    private void startActionsOnSuccessLogin() {
        logDebug("startActionsOnSuccessLogin");

        initPingListener();

        initQBRTCClient();

        loginInProgress = false;
        broadcastResult(true, null);
        if (opponentIds != null && !opponentIds.isEmpty()) {
            sendNotificationAndStartCall();
        }
    }

    /**
     * If chat is already logged in, it reports success and starts the call directly. Otherwise it
     * starts one sign-in chain, or reports failure with the message trying when a chain is already
     * running.
     */
    private void startLoginToChat() {
        logDebug("startLoginToChat");
        if (chatService != null && chatService.isLoggedIn()) {
            logDebug("startLoginToChat isLoggedIn!");
            broadcastResult(true, null);
            if (opponentIds != null && !opponentIds.isEmpty()) {
                sendNotificationAndStartCall();
            }
        } else {
            logDebug("startLoginToChat NOT loggedIn, trying to login...");
            if (!loginInProgress) {
                loginInProgress = true;
                doQBSignIn();
            } else {
                logDebug("startLoginToChat is TRYING to login...");
                broadcastResult(false, "trying");
            }
        }
    }

    /**
     * 1 logs in (and calls when opponents are set), 2 logs out, 3 rebuilds the RTC client; any
     * other value does nothing.
     */
    private void dispatchCommand() {
        if (command == 1) {
            startLoginToChat();
        } else if (command == 2) {
            logout();
        } else if (command == 3) {
            reInitRTC();
        }
    }

    /** Logs the given user into QuickBlox chat and starts call handling on success. */
    public void chatLogin(final QBUser qbUser) {
        logDebug("chatLogin");
        initChatService();

        // qbUser must carry the password; every caller sets it just before this call.
        chatService.login(qbUser, new QBEntityCallback<QBUser>() {
            @Override
            public void onSuccess(QBUser qbUser, Bundle bundle) {
                postToHandler(new Runnable() {
                    @Override
                    public void run() {
                        startActionsOnSuccessLogin();
                    }
                });
            }

            @Override
            public void onError(QBResponseException e) {
                // An already-logged-in error is treated as success, so setup still completes when
                // chat was logged in by an earlier attempt.
                if (e.getMessage().contains("already logged in chat")) {
                    postToHandler(new Runnable() {
                        @Override
                        public void run() {
                            startActionsOnSuccessLogin();
                        }
                    });
                } else {
                    // Clearing the flag lets a later login command try again.
                    loginInProgress = false;
                    broadcastResult(false, ResourceUtils.getString(R.string.dlg_signal_error));
                }
            }
        });
    }

    /**
     * Performs the REST sign-in with the uid as login. On success it sets the logged-in flag,
     * saves the user and, when the stored person's id differs, writes the QuickBlox id to
     * people/<uid>/id; it goes on to chatLogin without waiting for that write. An exception thrown
     * while starting the request fails the login like a callback error.
     */
    public void signInWithCredentials(final String unifiedId, final String password) {
        try {
            QBUsers.signIn(unifiedId, password).performAsync(new QBEntityCallback<QBUser>() {
                @Override
                public void onSuccess(QBUser qbUser, Bundle bundle) {
                    sessionManager.putValue("lena_call_logged_in", true);
                    sessionManager.saveQbUser(qbUser);
                    LenaPerson lenaPerson = sessionManager.getLenaPerson();
                    // The numeric id is turned into a string, e.g. 12345 becomes "12345", and
                    // compared with the stored id ignoring case.
                    String qbUserId = qbUser.getId() + "";
                    if (lenaPerson != null && lenaPerson.getUid() != null &&
                    (lenaPerson.getId() == null || !lenaPerson.getId().equalsIgnoreCase(qbUserId))) {
                        DatabaseRefs.getRootRef()
                                    .child("people")
                                    .child(lenaPerson.getUid())
                                    .child("id")
                                    .setValue(qbUserId, new DatabaseReference.CompletionListener() {
                                @Override
                                public void onComplete(@Nullable DatabaseError error, @NonNull DatabaseReference databaseReference) {
                                    // The local copy changes only after the database write
                                    // succeeds, so it does not hold an id the database lacks.
                                    if (error == null) {
                                        lenaPerson.setId(qbUserId);
                                        sessionManager.saveLenaPerson(lenaPerson);
                                    }
                                }
                            });
                    }
                    // The password is set on the returned user before chatLogin, which logs in
                    // with this object.
                    qbUser.setPassword(password);
                    chatLogin(qbUser);
                }

                @Override
                public void onError(QBResponseException e) {
                    loginInProgress = false;
                    broadcastResult(false, ResourceUtils.getString(R.string.dlg_signal_error));
                }
            });
        } catch (Exception e) {
            loginInProgress = false;
            broadcastResult(false, ResourceUtils.getString(R.string.dlg_signal_error));
        }
    }

    // check if a Quickblox session is active
    public boolean isQBSessionActive() {
        return QBSessionManager.getInstance().getSessionParameters() != null;
    }

    /**
     * Takes the shortest path available. With no uid, it clears the stored QuickBlox state and
     * fails. With an active REST session, a known password, both flags and a saved user, it goes
     * straight to chat login. With a known password and the signed-in flag, it signs in first.
     * Otherwise it reads the stored password from the login node, or signs up with a new one if
     * none exists.
     */
    public void doQBSignIn() {
        logDebug("doQBSignIn");
        final String uid = DatabaseRefs.getLenaUid();
        if (uid == null) {
            logDebug("doQBSignIn, uid is null");
            sessionManager.removeValue("lena_call_signed_in");
            sessionManager.removeValue("lena_call_logged_in");
            sessionManager.clearQbUser();
            loginInProgress = false;
            broadcastResult(false, ResourceUtils.getString(R.string.dlg_signal_error));
        } else if (isQBSessionActive() && qbPassword != null &&
                sessionManager.contains("lena_call_signed_in")  &&
                sessionManager.contains("lena_call_logged_in") && sessionManager.hasQbUser()) {
            // qbPassword exists, a quickblox session is active (!= quickblox chat login)
            logDebug("doQBSignIn, checkSignIn ok");

            QBUser qbUser = sessionManager.getQbUser();
            qbUser.setPassword(qbPassword);
            chatLogin(qbUser);
        } else if (qbPassword != null && sessionManager.contains("lena_call_signed_in")) {
            // qbPassword exists but no quickblox session is active
            logDebug("doQBSignIn, token ok");

            signInWithCredentials(uid, qbPassword);
        } else {
            logDebug("doQBSignIn, all process");
            // load the stored password, or sign up with a new one if none exists
            sessionManager.removeValue("lena_call_signed_in");
            sessionManager.removeValue("lena_call_logged_in");
            sessionManager.clearQbUser();
            final DatabaseReference loginRef = DatabaseRefs.getLoginRef();
            loginRef.child(uid).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onCancelled(@NonNull DatabaseError error) {
                    loginInProgress = false;
                    broadcastResult(false, ResourceUtils.getString(R.string.dlg_signal_error));
                }

                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    if (snapshot.exists() && snapshot.getValue() != null) {
                        // Any stored value is turned into a string, so a non-string value still
                        // becomes the password.
                        final String password = snapshot.getValue() + "";
                        sessionManager.putValue("lena_call_signed_in", true);
                        qbPassword = password;
                        signInWithCredentials(uid, qbPassword);
                    } else {
                        // A new push key from the login node serves as the password; it is written
                        // to the database only after sign-up succeeds.
                        String password = loginRef.push().getKey();
                        signUpQB(uid, password);
                    }
                }
            });
        }
    }

    /**
     * Username is the uid, and the phone number is "+" followed by the stored username. The
     * sign-in that follows waits for the password to be written to the database.
     */
    public void signUpQB(final String unifiedId, final String password) {
        try {
            QBUser qbUser = new QBUser(unifiedId, password);

            qbUser.setPhone("+" +  sessionManager.getUsername());

            // custom data
            qbUser.setCustomData(unifiedId);

            QBUsers.signUp(qbUser).performAsync(new QBEntityCallback<QBUser>() {
                @Override
                public void onSuccess(QBUser qbUser, Bundle bundle) {
                    // The password is saved only after QuickBlox accepts the account. If this
                    // write fails, the login fails, and because the login node stays empty and the
                    // signed-in flag unset, the next attempt takes the sign-up path again.
                    DatabaseRefs.getLoginRef()
                            .child(unifiedId)
                            .setValue(password, new DatabaseReference.CompletionListener() {
                        @Override
                        public void onComplete(@Nullable DatabaseError error, @NonNull DatabaseReference databaseReference) {
                            if (error != null) {
                                loginInProgress = false;
                                broadcastResult(false, ResourceUtils.getString(R.string.dlg_signal_error));
                                return;
                            }
                            sessionManager.putValue("lena_call_signed_in", true);
                            signInWithCredentials(unifiedId, password);
                        }
                    });
                }

                @Override
                public void onError(QBResponseException e) {
                    loginInProgress = false;
                    broadcastResult(false, ResourceUtils.getString(R.string.dlg_signal_error));
                }
            });

        } catch (Exception e) {
            loginInProgress = false;
            broadcastResult(false, ResourceUtils.getString(R.string.dlg_signal_error));
        }
    }

    /**
     * Only started, never bound; binding yields null.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        logDebug("Service onBind)");
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // On API 26 and later the service enters the foreground with an ongoing notification on
        // the channel with id service; the notification id comes from
        // AppUtils.generateRequestCode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "service";
            Notification notification = new Notification.Builder(getApplicationContext(), CHANNEL_ID)
                    .setAutoCancel(false)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setOngoing(true)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .build();
            startForeground(AppUtils.generateRequestCode(), notification);
        }

        // Created on the thread that runs onCreate, which is where posted login work runs.
        handler = new Handler();

        logDebug("Service onCreate()");

        sessionManager = UserPreference.getInstance();

        logDebug("Service onCreate(), " + FirebaseAuth.getInstance().getCurrentUser());
        logDebug("Service onCreate(), " + sessionManager.getUsername());

        loginInProgress = false;

        // If we're signed in
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {

            DatabaseRefs.getRootRef()
                    .child("keys")
                    .child("qb")
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onCancelled(@NonNull DatabaseError error) {}
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    if (snapshot.exists() && snapshot.getKey() != null &&
                            snapshot.getKey().equalsIgnoreCase("qb")
                            && snapshot.getValue() != null) {
                        qbCredentials = snapshot.getValue(QBCreds.class);
                        // The app id is passed to QBSettings as a string, e.g. 42 becomes "42".
                        if (qbCredentials != null && qbCredentials.getAppId() > 0 && qbCredentials.getAuthKey() != null
                                && qbCredentials.getAuthSecret() != null && qbCredentials.getAccountKey() != null) {
                            QBSettings.getInstance().init(getApplicationContext(), qbCredentials.getAppId()+"",
                                    qbCredentials.getAuthKey(), qbCredentials.getAuthSecret());
                            QBSettings.getInstance().setAccountKey(qbCredentials.getAccountKey());
                        }
                    }
                }
            });

            final DatabaseReference loginRef = DatabaseRefs.getLoginRef();

            final String uid = DatabaseRefs.getLenaUid();
            if (uid != null) {
                loginRef.child(uid).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }

                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        if (snapshot.exists() && snapshot.getValue() != null) {
                            // Filling qbPassword in early lets doQBSignIn skip the database read.
                            qbPassword = snapshot.getValue() + "";
                        }
                    }
                });
            }

            playVersionListener = new ValueEventListener() {
                @Override
                public void onCancelled(@NonNull DatabaseError error) {

                }

                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    if (snapshot.exists() && snapshot.getValue() != null) {
                        playVersionCode = Integer.parseInt(snapshot.getValue() + "");
                    }
                }
            };
            // Unlike the one-time reads, this listener stays attached and keeps playVersionCode
            // current until it is removed.
            DatabaseRefs.getRootRef().child("keys").child("app").child("playVersionCode").addValueEventListener(playVersionListener);

            adminListener = new ValueEventListener() {
                @Override
                public void onCancelled(@NonNull DatabaseError error) {

                }

                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    if (snapshot.exists() && snapshot.getValue() != null) {
                        adminList = snapshot.getValue() + "";
                    }
                }
            };
            DatabaseRefs.getRootRef().child("keys").child("bac").child("admins").addValueEventListener(adminListener);

            DatabaseRefs.getRootRef()
                    .child("keys")
                    .child("google")
                    .child("android")
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onCancelled(@NonNull DatabaseError error) {}
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    if (snapshot.exists() && snapshot.getValue() != null) {
                        androidGoogleKey = snapshot.getValue() + "";
                    }
                }
            });
        }
    }

    /**
     * Tears down RTC and chat, then detaches both continuous listeners, so their callbacks stop
     * updating the static fields.
     */
    @Override
    public void onDestroy() {
        logDebug("Service onDestroy()");

        // dellocate memory by removing null references to session and chat classes
        destroyRtcClientAndChat();

        if (playVersionListener != null) {
            DatabaseRefs.getRootRef().child("keys").child("app").child("playVersionCode").removeEventListener(playVersionListener);
            playVersionListener = null;
        }

        if (adminListener != null) {
            DatabaseRefs.getRootRef().child("keys").child("bac").child("admins").removeEventListener(adminListener);
            adminListener = null;
        }

        super.onDestroy();
    }

    /**
     * Stops itself without acting when there is no Firebase user or no saved username. Otherwise
     * it clears the opponents of the previous command, so a plain login never restarts an old
     * call. START_NOT_STICKY means the system does not recreate the service with a null intent
     * after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        logDebug("Service started");

        // if not loggedIn in Firebase, we do not do anything here, so exit
        if (FirebaseAuth.getInstance().getCurrentUser() == null || sessionManager.getUsername() == null) {
            logDebug("onStartCommand, not signed in or username is null, stopping...");
            // stop service
            stopSelf();
            return Service.START_NOT_STICKY;
        }

        opponentIds = null;
        opponentUids = null;

        readIntentExtras(intent);
        // then
        dispatchCommand();

        return Service.START_NOT_STICKY;
    }

    /**
     * When the app's task is removed, it tears down RTC and chat and detaches the version
     * listener.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        logDebug("Service onTaskRemoved()");
        // dellocate memory by removing null references to session and chat classes
        destroyRtcClientAndChat();

        if (playVersionListener != null) {
            DatabaseRefs.getRootRef().child("keys").child("app").child("playVersionCode").removeEventListener(playVersionListener);
            playVersionListener = null;
        }

        super.onTaskRemoved(rootIntent);
    }
}
