/*
 * Process-wide setup that runs once before any activity. It records the instance for getInstance,
 * notes whether storage is mounted, hooks in the ActivityLifecycle tracker, starts Firebase and
 * creates the notification channel for foreground services. It also lazily owns one executor that
 * background requests share.
 */
package ml.lenali.lenafrica;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;
import android.os.Environment;

import com.google.firebase.FirebaseApp;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ml.lenali.lenafrica.core.utils.ActivityLifecycle;

/**
 * The app's Application: the process-wide context, the activity lifecycle tracker and the
 * executor for background requests.
 */
public class LenaliApplication extends Application {

    /**
     * Null until onCreate runs, so getInstance returns null before the Application has started.
     */
    private static LenaliApplication instance;

    /**
     * Whether external storage was mounted when the process started.
     */
    public static boolean storageMounted;

    private ExecutorService requestExecutor;

    public static LenaliApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        storageMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        registerActivityLifecycleCallbacks(ActivityLifecycle.getInstance());
        // Firebase options come from the google_app_id and related string resources.
        if (FirebaseApp.getApps(this).isEmpty()) {
            FirebaseApp.initializeApp(this);
        }
        // CallService and LenaFileUploadService run in the foreground on the "service" channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel("service", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
    }

    /**
     * Synchronized so two first callers share one pool; a cached pool adds threads on demand and
     * reuses idle ones.
     */
    public synchronized ExecutorService getRequestExecutor() {
        if (requestExecutor == null) {
            requestExecutor = Executors.newCachedThreadPool();
        }
        return requestExecutor;
    }
}
