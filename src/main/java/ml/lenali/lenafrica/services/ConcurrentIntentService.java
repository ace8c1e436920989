package ml.lenali.lenafrica.services;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.annotation.Nullable;

import java.util.concurrent.ExecutorService;

/**
 * A service that works like an IntentService, but hands every started Intent to handleIntent on
 * the executor given to the constructor, so several Intents are handled at once. It stops itself
 * once no handleIntent call is running.
 */
public abstract class ConcurrentIntentService extends Service {

    private final ExecutorService executor;
    private final Handler mainHandler;
    private int runningTasks;
    private int lastStartId;

    public ConcurrentIntentService(ExecutorService executor) {
        this.executor = executor;
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Runs on a worker thread of the executor, once per started Intent (null when the system
     * restarts the service).
     */
    protected abstract void handleIntent(Intent intent);

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        lastStartId = startId;
        runningTasks++;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    handleIntent(intent);
                } finally {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onTaskDone();
                        }
                    });
                }
            }
        });
        return START_NOT_STICKY;
    }

    /**
     * Counted on the main thread, where onStartCommand runs too. stopSelf(lastStartId) does not
     * stop the service if an Intent was started after the last one counted.
     */
    private void onTaskDone() {
        runningTasks--;
        if (runningTasks == 0) {
            stopSelf(lastStartId);
        }
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
