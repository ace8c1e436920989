/*
 * Finds the app's launcher activity, builds it, lets its start work settle, draws its window to a
 * 480 by 800 PNG, then builds whatever activity it started next. The chain stops when a screen
 * starts nothing or after ten screens.
 */
package ml.lenali.lenafrica;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Starts the app as a launcher does (mvn -B test -Dtest=AppStart) and follows the screens it opens,
 * writing a PNG of each to target/screens/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends LenaliTestBase {

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launch, 0);
        // The first resolved launcher activity is used, and naming its class makes the intent
        // explicit so it can be built directly.
        Intent next = launch.setClassName(launchers.get(0).activityInfo.packageName, launchers.get(0).activityInfo.name);
        File dir = new File("target/screens");
        dir.mkdirs();
        // The limit of ten stops screens that start each other from looping forever.
        for (int screen = 1; next != null && screen <= 10; screen++) {
            // The next intent must name a component; its class must be an Activity, or asSubclass
            // throws.
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, next).setup().get();
            // The screen's start work runs as for a user: its background tasks end, then the main
            // looper runs through 5 s of posted delays, a second at a time.
            ThreadPoolExecutor background = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
            for (int second = 0; second < 5; second++) {
                idleUntil(() -> background.getActiveCount() == 0 && background.getQueue().isEmpty());
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            }
            // Measuring and laying out the decor view explicitly at exactly 480 by 800 gives the
            // drawing the same size as the bitmap.
            View root = activity.getWindow().getDecorView();
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // For example, screen 3 showing GPSCallActivity is written as 03-GPSCallActivity.png.
            File png = new File(dir, String.format("%02d-%s.png", screen, type.getSimpleName()));
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality value of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen " + screen + ": " + type.getName() + " -> " + png);
            // Returns the intent this screen started, or null, which ends the loop.
            next = shadowOf(activity).getNextStartedActivity();
        }
    }
}
