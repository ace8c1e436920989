/*
 * Checks the chat connection by pinging it once a minute from an alarm. onCreate registers a
 * static receiver and a repeating alarm. Each firing pings the server through QBChatService when
 * logged in, and a failed ping calls every registered PingFailedListener. All alarm state is
 * static and shared with onDestroy, which unregisters, cancels and clears the listeners, so
 * listeners must be added after onCreate.
 */
package ml.lenali.lenafrica.call.audiovideo.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemClock;

import com.quickblox.chat.QBChatService;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;

import org.jivesoftware.smackx.ping.PingFailedListener;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Pings the chat server every minute from an alarm while CallService is logged in, and tells the
 * ping listeners when a ping fails.
 */
public class ChatPingAlarmManager {

    /**
     * 60 000 ms, used both as the first delay and as the repeat period.
     */
    private static final long PING_INTERVAL = 60 * 1000L;
    private static final String PING_ALARM_ACTION = "ml.lenali.lenafrica.PING_ALARM";

    /**
     * Created by getInstanceFor; the receiver does nothing while it is null.
     */
    private static ChatPingAlarmManager instance;
    /**
     * Non-null exactly while the receiver is registered; onDestroy uses it to decide whether to
     * unregister.
     */
    private static Context context;
    private static AlarmManager alarmManager;
    private static PendingIntent pendingIntent;

    /**
     * A set, so adding the same listener twice calls it once; copy-on-write lets the ping callback
     * iterate while listeners are being added.
     */
    private final Set<PingFailedListener> pingFailedListeners = new CopyOnWriteArraySet<>();

    private static final BroadcastReceiver ALARM_RECEIVER = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            QBChatService chatService = QBChatService.getInstance();
            // Alarms that fire while the chat is logged out are ignored, not cancelled.
            if (instance == null || chatService == null || !chatService.isLoggedIn()) {
                return;
            }
            chatService.getPingManager().pingServer(new QBEntityCallback<Void>() {
                @Override
                public void onSuccess(Void result, Bundle bundle) {
                }

                @Override
                public void onError(QBResponseException e) {
                    if (instance != null) {
                        for (PingFailedListener listener : instance.pingFailedListeners) {
                            listener.pingFailed();
                        }
                    }
                }
            });
        }
    };

    public static synchronized ChatPingAlarmManager getInstanceFor() {
        if (instance == null) {
            instance = new ChatPingAlarmManager();
        }
        return instance;
    }

    public void addPingListener(PingFailedListener listener) {
        pingFailedListeners.add(listener);
    }

    /**
     * Starts the repeating alarm. A second call replaces the first alarm and receiver.
     */
    public static synchronized void onCreate(Context ctx) {
        // Tearing down first leaves only one registration and one alarm; it also empties the
        // listener set.
        onDestroy();
        context = ctx.getApplicationContext();
        context.registerReceiver(ALARM_RECEIVER, new IntentFilter(PING_ALARM_ACTION));
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // setPackage keeps the broadcast inside this app; request code 0 with FLAG_UPDATE_CURRENT
        // reuses one PendingIntent, which cancel in onDestroy matches.
        pendingIntent = PendingIntent.getBroadcast(context, 0,
                new Intent(PING_ALARM_ACTION).setPackage(context.getPackageName()),
                PendingIntent.FLAG_UPDATE_CURRENT);
        if (alarmManager != null) {
            // Inexact and wakeup: the system may shift firings to batch them and wakes the device
            // for them; the first ping comes one interval after setup.
            alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + PING_INTERVAL, PING_INTERVAL, pendingIntent);
        }
    }

    /**
     * Stops the alarm and drops the listeners.
     */
    public static synchronized void onDestroy() {
        // unregisterReceiver is called only after onCreate has run, because unregistering a
        // receiver that is not registered throws.
        if (context != null) {
            context.unregisterReceiver(ALARM_RECEIVER);
            if (alarmManager != null && pendingIntent != null) {
                alarmManager.cancel(pendingIntent);
            }
        }
        context = null;
        alarmManager = null;
        pendingIntent = null;
        if (instance != null) {
            instance.pingFailedListeners.clear();
        }
    }
}
