/*
 * Checks CallService's login command against QuickBlox. A new user is signed up with a password
 * stored at login/<uid> and logged in to chat. Its QuickBlox id is then copied as a string to
 * people/<uid>/id, and UserPreference marks the call sign-in. A user registered earlier is signed
 * in with the password kept at login/<uid>. Without QuickBlox keys, the service broadcasts a
 * failed result, stays logged out and writes no id.
 */
package ml.lenali.lenafrica.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quickblox.auth.session.QBSettings;
import com.quickblox.chat.QBChatService;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import ml.lenali.lenafrica.DatabaseRefs;
import ml.lenali.lenafrica.LenaliTestBase;
import ml.lenali.lenafrica.models.LenaPerson;
import ml.lenali.lenafrica.preferences.UserPreference;

public class CallServiceTest extends LenaliTestBase {

    @Test
    public void loginCommandSignsUpAtQuickBloxAndLogsInToChat() {
        LenaPerson me = setUpUser("+22370100001", "Awa");

        signInToCalls();

        // The stored password must be the one the chat user logs in with, and the login name is
        // the user's database uid.
        String password = (String) read("login/" + me.getUid()).getValue();
        assertNotNull(password);
        QBUser chatUser = QBChatService.getInstance().getUser();
        assertTrue(QBChatService.getInstance().isLoggedIn());
        assertEquals(me.getUid(), chatUser.getLogin());
        assertEquals(password, chatUser.getPassword());
        // The numeric QuickBlox id is stored as its decimal string.
        assertEquals(String.valueOf(chatUser.getId()), read("people/" + me.getUid() + "/id").getValue());
        UserPreference session = UserPreference.getInstance();
        assertTrue(session.contains("lena_call_signed_in"));
        assertTrue(session.isCallLoggedIn());
    }

    @Test
    public void loginCommandSignsInWithThePasswordKeptAtLogin() {
        LenaPerson me = setUpUser("+22370100015", "Awa");
        // Signed up from an earlier install: the QuickBlox user and its password at login/<uid>.
        QBSettings.getInstance().init(RuntimeEnvironment.getApplication(), "70001", "auth-key", "auth-secret");
        final QBUser[] registered = new QBUser[1];
        // registered[0] is read only after signInToCalls, and holds the user this first sign-up
        // created.
        QBUsers.signUp(new QBUser(me.getUid(), "kept-password")).performAsync(new QBEntityCallback<QBUser>() {
            @Override
            public void onSuccess(QBUser user, Bundle bundle) {
                registered[0] = user;
            }

            @Override
            public void onError(QBResponseException e) {
            }
        });
        DatabaseRefs.getLoginRef().child(me.getUid()).setValue("kept-password");
        idle();

        signInToCalls();

        // The same id shows the service signed in to the existing account rather than creating a
        // second one.
        assertEquals(registered[0].getId(), QBChatService.getInstance().getUser().getId());
        assertEquals(String.valueOf(registered[0].getId()), read("people/" + me.getUid() + "/id").getValue());
        assertTrue(UserPreference.getInstance().isCallLoggedIn());
    }

    @Test
    public void loginWithoutQuickBloxKeysReportsFailure() {
        LenaPerson me = setUpUser("+22370100002", "Awa");
        final List<Intent> results = new ArrayList<>();
        // The receiver is registered before the login, so the single broadcast on
        // call_service_broadcast is caught.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, new IntentFilter("call_service_broadcast"));

        // requestLogin only queues a service start; the queued intent is taken and run by hand.
        CallService.requestLogin(RuntimeEnvironment.getApplication());
        Intent login = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        runService(CallService.class, login);
        idle();

        assertEquals(1, results.size());
        // The default is true, so a missing extra would also fail; login_result must be present
        // and false.
        assertFalse(results.get(0).getBooleanExtra("login_result", true));
        assertFalse(QBChatService.getInstance().isLoggedIn());
        assertNull(read("people/" + me.getUid() + "/id").getValue());
        assertFalse(UserPreference.getInstance().isCallLoggedIn());
    }
}
