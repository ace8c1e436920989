/*
 * Sends the boot-completed broadcast to the app's own package and checks that the app responds by
 * starting the splash activity in a new task, which a start from outside an activity needs.
 */
package ml.lenali.lenafrica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class BootReceiverTest extends LenaliTestBase {

    @Test
    public void bootStartsTheLauncher() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        // idle() lets the looper deliver the broadcast; before it, no activity has been started
        // yet.
        idle();

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(LenaliSplashActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
