/*
 * Turns each onStartCommand into a task on the subclass's executor and returns at once, so the
 * main thread never waits on handleIntent.
 */
package ml.lenali.lenafrica.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.Nullable;

import java.util.concurrent.ExecutorService;

/**
 * A started service that hands every Intent to handleIntent on the executor given to the
 * constructor, so several Intents are handled at once. It keeps running between Intents, for the
 * listeners and uploads its subclass keeps.
 */
public abstract class ConcurrentIntentService extends Service {

    private final ExecutorService executor;

    public ConcurrentIntentService(ExecutorService executor) {
        this.executor = executor;
    }

    /**
     * Runs on a worker thread of the executor, once per started Intent.
     */
    protected abstract void handleIntent(Intent intent);

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                handleIntent(intent);
            }
        });
        // NOT_STICKY: if the system kills the process, the service is not recreated for Intents it
        // had already received.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // shutdown lets queued and running tasks end without waiting for them, and rejects new
        // tasks.
        executor.shutdown();
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
