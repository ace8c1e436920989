/*
 * Resets the process-wide state that outlives each test's Application: singleton fields through
 * reflection, CallService's static login data, the QuickBlox users, session and chat, the
 * signed-in user, and the LocalDatabase tree. After each test, the services a test started through
 * runService are destroyed, and the FirebaseApps are deleted. The helpers build state the way the
 * app's own screens do: signIn goes through phone verification with the code read from the log,
 * setUpUser adds the profile and preference flags, read does one single-value read, and
 * signInToCalls and setUpCallUser add the QuickBlox login on top. Every helper idles the main
 * looper, because callbacks and writes only land when it runs.
 */
package ml.lenali.lenafrica;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.quickblox.auth.session.QBSessionManager;
import com.quickblox.users.QBUsers;
import com.quickblox.auth.session.QBSettings;
import com.quickblox.chat.QBChatService;
import com.quickblox.videochat.webrtc.QBRTCClient;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import ml.lenali.lenafrica.call.audiovideo.db.QbUsersDbManager;
import ml.lenali.lenafrica.call.audiovideo.util.ChatPingAlarmManager;
import ml.lenali.lenafrica.call.audiovideo.utils.WebRtcSessionManager;
import ml.lenali.lenafrica.core.utils.ActivityLifecycle;
import ml.lenali.lenafrica.models.LenaPerson;
import ml.lenali.lenafrica.models.QBCreds;
import ml.lenali.lenafrica.preferences.UserPreference;
import ml.lenali.lenafrica.services.CallService;

/**
 * Each Robolectric test gets a new Application, but the app's singletons and the stand-ins'
 * process state stay: they are reset here so every test starts from an empty install.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LenaliTestBase {

    /**
     * Static and shared by all tests; endProcessState destroys and empties it after each one, and
     * setUpCallUser removes the service it destroys itself so it is not destroyed a second time.
     */
    private static final List<ServiceController<?>> SERVICES = new ArrayList<>();

    @Before
    public void resetProcessState() throws Exception {
        // By reflection: if a field is renamed or removed, getDeclaredField throws
        // NoSuchFieldException and every test fails in setup before its body runs.
        clearStatic(UserPreference.class, "instance");
        clearStatic(LenaliActivity.class, "instance");
        clearStatic(ContactSyncManager.class, "instance");
        clearStatic(QbUsersDbManager.class, "instance");
        clearStatic(WebRtcSessionManager.class, "instance");
        clearStatic(ChatPingAlarmManager.class, "instance");
        // Its receiver was registered on an earlier test's Application.
        clearStatic(ChatPingAlarmManager.class, "context");
        // CallService keeps its login data in public static fields; they are cleared so a test
        // that never logs in to calls sees nothing an earlier test stored there.
        CallService.qbCredentials = null;
        CallService.qbPassword = null;
        CallService.adminList = null;
        CallService.androidGoogleKey = null;
        CallService.sessionActive = false;
        // The new Application registered the same tracker again: only its counts are reset.
        setField(ActivityLifecycle.getInstance(), "created", 0);
        setField(ActivityLifecycle.getInstance(), "started", 0);
        // The QuickBlox stand-ins' users, keys, session and chat login.
        QBSettings.getInstance().init(null, null, null, null);
        QBSessionManager.getInstance().setSessionParameters(null);
        QBChatService.getInstance().destroy();
        QBRTCClient.getInstance(null).destroy();
        ((Map<?, ?>) field(QBUsers.class, "USERS").get(null)).clear();
        // lastId is set back to 0 with setInt, so the user ids QBUsers hands out follow the same
        // sequence in every test.
        field(QBUsers.class, "lastId").setInt(null, 0);
        // No user is signed in when a test body starts; signIn and setUpUser sign one in again.
        FirebaseAuth.getInstance().signOut();
        // The database stand-in's tree and listeners, dropped without telling the listeners that
        // earlier tests' screens left behind.
        Object database = field(Class.forName("com.google.firebase.database.LocalDatabase"), "INSTANCE").get(null);
        // Setting root to null drops the whole tree; clearing registrations next drops every
        // listener along with it.
        field(database.getClass(), "root").set(database, null);
        ((List<?>) field(database.getClass(), "registrations").get(database)).clear();
        // Every prompt and recording plays as a 3 s clip.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                // The second argument is the preparation delay, set to 0 so preparing a player
                // needs no extra looper time beyond the 3000 ms duration.
                return new ShadowMediaPlayer.MediaInfo(3000, 0);
            }
        });
        // Runs any main-looper work the resets queued before the test body starts.
        idle();
    }

    @After
    public void endProcessState() {
        // Services a test ran end as at the end of the process, so their threads and listeners
        // don't reach into the next test.
        for (ServiceController<?> service : SERVICES) {
            // destroy runs each service's onDestroy through its controller, the step the system
            // would take.
            service.destroy();
        }
        SERVICES.clear();
        // Lets the work queued by those onDestroy calls run while this test's Application is still
        // the current one.
        idle();
        // The next test's Application initialises FirebaseApp on its own context again.
        for (FirebaseApp firebaseApp : new ArrayList<>(FirebaseApp.getApps(RuntimeEnvironment.getApplication()))) {
            firebaseApp.delete();
        }
    }

    /**
     * Runs the service on the intent, as the system starts it; it is destroyed after the test.
     */
    protected static <T extends Service> ServiceController<T> runService(Class<T> type, Intent intent) {
        // create and then startCommand with flags 0 and start id 1, in the order the system uses;
        // the controller is remembered so the test does not have to stop the service.
        ServiceController<T> service = Robolectric.buildService(type, intent).create().startCommand(0, 1);
        SERVICES.add(service);
        return service;
    }

    protected static void idle() {
        // Runs only the tasks already due on the main looper; delayed tasks wait until the clock
        // is moved forward, as PostingTest does with idleMainLooper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds, for work that ends on a background thread.
     */
    protected static void idleUntil(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // At most 800 rounds with a 25 ms sleep between them, about 20 s of real time in all; each
        // round idles first, so results posted back to the main thread are in before the condition
        // is checked.
        for (int i = 0; i < 800; i++) {
            idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("condition not reached");
    }

    protected static Intent nextStartedActivity(Activity activity) {
        // Takes the intent off the queue: the next call returns the following one, or null when
        // none is left.
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * The SMS code the Auth stand-in logged for the number.
     */
    protected static String loggedSmsCode(String e164) {
        // Keeps the last matching line, so after several requests for the same number the newest
        // code wins; returns null if none was logged, and the code is the text after the line's
        // final space.
        String code = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAuthStandIn")) {
            if (item.msg.startsWith("SMS code for " + e164 + ": ")) {
                code = item.msg.substring(item.msg.lastIndexOf(' ') + 1);
            }
        }
        return code;
    }

    /**
     * Signs the number in at the Auth stand-in, as the SMS screen does, and returns the uid.
     */
    protected static String signIn(String e164) {
        // A one-element array lets the anonymous callback hand the verification id back to this
        // method.
        final String[] verificationId = new String[1];
        // A built but not set-up Activity is enough to pass as the activity argument.
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        PhoneAuthProvider.getInstance().verifyPhoneNumber(e164, 60, TimeUnit.SECONDS, activity,
                new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                    @Override
                    public void onVerificationCompleted(@NonNull PhoneAuthCredential credential) {
                    }

                    @Override
                    public void onVerificationFailed(@NonNull FirebaseException e) {
                    }

                    @Override
                    public void onCodeSent(@NonNull String id, @NonNull PhoneAuthProvider.ForceResendingToken token) {
                        verificationId[0] = id;
                    }
                });
        // The code-sent callback arrives through the main looper; without this idle,
        // verificationId[0] would still be null on the next line.
        idle();
        FirebaseAuth.getInstance().signInWithCredential(
                PhoneAuthProvider.getCredential(verificationId[0], loggedSmsCode(e164)));
        // Lets the sign-in's queued work run; if no user ends up signed in, getCurrentUser returns
        // null and getUid throws.
        idle();
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    /**
     * A user who finished setup: signed in, profile in people/<uid> and in the preferences.
     */
    protected static LenaPerson setUpUser(String e164, String name) {
        String uid = signIn(e164);
        // substring(1) drops the leading '+': "+22370123456" is passed as "22370123456".
        LenaPerson person = new LenaPerson(uid, e164.substring(1));
        person.setName(name);
        person.setPhoneNumber(e164);
        person.setProfileCreatedAt(System.currentTimeMillis());
        DatabaseRefs.getRootRef().child("people").child(uid).setValue(person);
        UserPreference session = UserPreference.getInstance();
        session.saveLenaPerson(person);
        session.setUsername(person.getUsername());
        // Both flags are set as a finished setup leaves them; LenaliSplashActivityTest shows that
        // removing lena_face_signed_in sends the launcher back to language selection.
        session.putValue("lena_face_signed_in", true);
        session.putValue("lena_face_logged_in", true);
        // Lets the profile write land before the caller writes more data or starts screens.
        idle();
        return person;
    }

    /**
     * getDeclaredField only sees fields declared on that exact class, not on its superclasses;
     * setAccessible lets private fields be read and written.
     */
    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static void clearStatic(Class<?> type, String name) throws Exception {
        // The target is null because the field is static.
        field(type, name).set(null, null);
    }

    private static void setField(Object target, String name, Object value) throws Exception {
        // Looks the field up on target's runtime class, so it must be declared there and not on a
        // superclass.
        field(target.getClass(), name).set(target, value);
    }

    /**
     * Reads a path of the database stand-in once, as the app's single-value listeners do.
     */
    protected static DataSnapshot read(String path) {
        // A one-element array carries the snapshot out of the callback.
        final DataSnapshot[] snapshot = new DataSnapshot[1];
        FirebaseDatabase.getInstance().getReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot data) {
                snapshot[0] = data;
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        });
        // Returns null if onDataChange has not run by the end of the idle, or if the read was
        // cancelled.
        idle();
        return snapshot[0];
    }

    /**
     * The QuickBlox keys in keys/qb, as the server keeps them, and CallService run with the login
     * command the app sends (CallService.requestLogin).
     */
    protected static ServiceController<CallService> signInToCalls() {
        // Fixed keys are written before the login command, so the service finds keys/qb already in
        // place when it starts.
        QBCreds creds = new QBCreds();
        creds.setAppId(70001);
        creds.setAuthKey("auth-key");
        creds.setAuthSecret("auth-secret");
        creds.setAccountKey("account-key");
        DatabaseRefs.getRootRef().child("keys").child("qb").setValue(creds);
        idle();
        // requestLogin only asks for the service to start; the intent is taken from the
        // Application's started services, and the test runs the service itself.
        CallService.requestLogin(RuntimeEnvironment.getApplication());
        Intent login;
        // Skips any other started services until the CallService intent comes up; if the queue
        // runs out first, getNextStartedService returns null and the loop ends with a
        // NullPointerException.
        do {
            login = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!login.getComponent().getClassName().equals(CallService.class.getName()));
        ServiceController<CallService> service = runService(CallService.class, login);
        idle();
        return service;
    }

    /**
     * setUpUser, then the call sign-in, which signs the user up at the QuickBlox stand-in.
     */
    protected static LenaPerson setUpCallUser(String e164, String name) throws Exception {
        final LenaPerson person = setUpUser(e164, name);
        ServiceController<CallService> service = signInToCalls();
        // The QuickBlox sign-up finishes on a background thread, so the test waits until
        // login/<uid> exists in the database.
        idleUntil(() -> read("login/" + person.getUid()).exists());
        // The service is destroyed here and removed from SERVICES, so endProcessState does not
        // destroy it a second time.
        service.destroy();
        SERVICES.remove(service);
        idle();
        return person;
    }
}
