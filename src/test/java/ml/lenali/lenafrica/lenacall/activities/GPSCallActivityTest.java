/*
 * Exercises GPS calls under Robolectric. The first test places an outgoing call from a feed row's
 * GPS icon. It grants the location permission, answers the location settings dialog, feeds a
 * simulated fix, and then checks the location and call request written to the database. The second
 * test opens an incoming GPS call screen for a call message in the shared chat. It waits until the
 * ringing fragment has loaded the caller's photo, leaves the screen, then ends the call by setting
 * the message's call status. A missed-call notification with a large icon must follow only then.
 */
package ml.lenali.lenafrica.lenacall.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.widget.TextView;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;

import ml.lenali.lenafrica.DatabaseRefs;
import ml.lenali.lenafrica.LenaliActivity;
import ml.lenali.lenafrica.LenaliTestBase;
import ml.lenali.lenafrica.R;
import ml.lenali.lenafrica.conversation.GpsIncomeCallFragment;
import ml.lenali.lenafrica.models.LenaMessage;
import ml.lenali.lenafrica.models.LenaPerson;

public class GPSCallActivityTest extends LenaliTestBase {

    /**
     * Uid of the other person, whose QuickBlox id is set to "7".
     */
    private static final String PEER = "c1c2c3c4c5c6c7c8c9c0c1c2c3c4";

    @Test
    public void gpsCallIconAsksForLocationAndSharesIt() throws Exception {
        LenaPerson me = setUpUser("+22370100007", "Awa");
        LenaPerson peer = new LenaPerson(PEER, "22370100008");
        peer.setName("Binta");
        peer.setId("7");
        DatabaseRefs.getRootRef().child("people").child(PEER).setValue(peer);
        LenaMessage post = new LenaMessage("post1", PEER, LenaMessage.MessageType.POST.ordinal(), "Hello", 1L);
        DatabaseRefs.getRootRef().child("posts").child("post1").setValue(new ObjectMapper().convertValue(post, Map.class));
        DatabaseRefs.getRootRef().child("feed").child(me.getUid()).child("post1").setValue(true);
        LenaliActivity main = Robolectric.buildActivity(LenaliActivity.class).setup().get();
        idle();

        main.findViewById(R.id.author_gps_call_icon).performClick();
        // The permissions the icon asked for are granted on the application, and the result is
        // replayed to the activity with request code 115. Two grant values are passed, matching
        // the two permissions the call expects.
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        main.onRequestPermissionsResult(115, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        idle();
        assertEquals(main.getString(R.string.location_permission_granted), ShadowToast.getTextOfLatestToast());
        // The settings check needs Google Play services, which the host lacks; the user's answer to
        // the location settings dialog (request 63) goes on from there.
        shadowOf(main).callOnActivityResult(63, Activity.RESULT_OK, null);
        Intent screen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(GPSCallActivity.class.getName(), screen.getComponent().getClassName());

        // The fix is simulated before GPSCallActivity is built, so it is already present when the
        // screen starts.
        Location bamako = new Location(LocationManager.GPS_PROVIDER);
        bamako.setLatitude(12.6392);
        bamako.setLongitude(-8.0029);
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).simulateLocation(bamako);
        GPSCallActivity call = Robolectric.buildActivity(GPSCallActivity.class, screen).setup().get();
        idle();

        assertEquals("Binta", ((TextView) call.findViewById(R.id.text_outgoing_opponents_names)).getText().toString());
        // The location is stored under this user's uid, with a hash string under g and the
        // latitude and longitude list under l.
        Map<?, ?> geofire = (Map<?, ?>) read("geofire/" + me.getUid()).getValue();
        assertEquals("ef4rcuukwv", geofire.get("g"));
        assertEquals(Arrays.asList(12.6392, -8.0029), geofire.get("l"));
        Map<?, ?> request = (Map<?, ?>) ((Map<?, ?>) read("notificationRequests/call").getValue()).values().iterator().next();
        // Type "6" marks a GPS call, where an audio call request carries "1".
        assertEquals("6", request.get("type"));
        assertEquals(PEER, request.get("recipient"));
    }

    /**
     * An incoming GPS call that the user leaves while it rings is not reported until it ends; the
     * missed-call notification then carries the caller's photo.
     */
    @Test
    public void incomingGpsCallIsReportedMissedWhenTheCallerHangsUp() throws Exception {
        LenaPerson me = setUpUser("+22370100007", "Awa");
        // A real 64 by 64 PNG is written to the cache directory so the caller's thumbnail URL
        // points at a loadable file.
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "binta.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        LenaPerson peer = new LenaPerson(PEER, "22370100008");
        peer.setName("Binta");
        peer.setId("7");
        peer.setThumbnailUrl(Uri.fromFile(photo).toString());
        DatabaseRefs.getRootRef().child("people").child(PEER).setValue(peer);
        // Same pairing rule as the chat ids elsewhere: the uid with the larger hash comes first.
        String pair = PEER.hashCode() > me.getUid().hashCode() ? PEER + "-" + me.getUid() : me.getUid() + "-" + PEER;
        LenaMessage gpsCall = new LenaMessage("gps1", PEER, LenaMessage.MessageType.GPS_CALL_NOTIFICATION.ordinal(), 1L);
        // The call message starts in the calling state, which later changes to hang up in the
        // database.
        gpsCall.setCallStatus(LenaMessage.CallStatus.CALLING.ordinal());
        DatabaseRefs.getRootRef().child("chats").child(pair).child("messages").child("gps1").setValue(gpsCall);
        idle();

        // Opens the GPS call screen for message gps1 from PEER, QuickBlox id 7.
        GPSCallActivity.start(RuntimeEnvironment.getApplication(), true, PEER, "7", "22370100008", "gps1");
        Intent screen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<GPSCallActivity> call = Robolectric.buildActivity(GPSCallActivity.class, screen).setup();
        // avatarBitmap is private in the fragment, so it is read by reflection. The test idles
        // until the photo has loaded, which lets the later notification carry it.
        Field avatar = GpsIncomeCallFragment.class.getDeclaredField("avatarBitmap");
        avatar.setAccessible(true);
        Fragment ringing = call.get().getFragmentManager().findFragmentById(R.id.fragment_container);
        idleUntil(() -> avatar.get(ringing) != null);

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Missed-call notification id: the hash of the caller's uid followed by "6", the GPS call
        // type.
        int missed = (PEER + "6").hashCode();
        call.pause().stop();
        assertNull(shadowOf(manager).getNotification(missed));

        // Writing HANG_UP to the message's callStatus is how the caller's hang-up reaches this
        // screen.
        DatabaseRefs.getRootRef().child("chats").child(pair).child("messages").child("gps1").child("callStatus")
                .setValue(LenaMessage.CallStatus.HANG_UP.ordinal());
        idle();
        assertTrue(call.get().isFinishing());
        // The notification with the caller's photo is checked only after the activity is
        // destroyed.
        call.destroy();
        assertNotNull(shadowOf(manager).getNotification(missed).getLargeIcon());
    }
}
