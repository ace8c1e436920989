/*
 * Two public factories build notifications for chat messages and for followed people. Each first
 * makes sure its channel exists, then uses one shared builder for the icon, texts, unread number,
 * auto-cancel, default sound, vibration and lights, and the tap intent. The message kind adds high
 * priority. Callers post the result themselves.
 */
package ml.lenali.lenafrica.core.compatibility;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import ml.lenali.lenafrica.R;

/**
 * Builds the notifications the messaging service posts. On O and above each kind has its own
 * channel, created on first use.
 */
public class Compatibility {

    /**
     * Channel ids; changing one makes a new channel on devices that already have the old one.
     */
    private static final String MESSAGES_CHANNEL = "messages";
    private static final String FOLLOWING_CHANNEL = "following";

    /**
     * A chat message from one person; count is the number of unread messages shown on it.
     */
    public static Notification createMessageNotification(Context context, int count, String title,
                                                         String text, Bitmap largeIcon,
                                                         PendingIntent pendingIntent) {
        createChannel(context, MESSAGES_CHANNEL, R.string.notification_channel_messages);
        return builder(context, MESSAGES_CHANNEL, R.drawable.ic_chat_white_24dp, count, title, text, largeIcon, pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .build();
    }

    /**
     * A post, comment or alert from someone followed.
     */
    public static Notification createFollowingNotification(Context context, int count, String title,
                                                           String text, Bitmap largeIcon,
                                                           PendingIntent pendingIntent) {
        createChannel(context, FOLLOWING_CHANNEL, R.string.notification_channel_following);
        // No priority is set, so on versions before O this kind shows at default priority.
        return builder(context, FOLLOWING_CHANNEL, R.drawable.ic_launcher, count, title, text, largeIcon, pendingIntent)
                .build();
    }

    private static NotificationCompat.Builder builder(Context context, String channelId, int smallIcon, int count,
                                                      String title, String text, Bitmap largeIcon,
                                                      PendingIntent pendingIntent) {
        return new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(smallIcon)
                .setLargeIcon(largeIcon)
                .setContentTitle(title)
                .setContentText(text)
                .setNumber(count)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setContentIntent(pendingIntent);
    }

    private static void createChannel(Context context, String channelId, int nameId) {
        // Channels exist only from O on. Below it this does nothing, and priority is set on each
        // notification instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // A channel is created only when absent, so repeat posts cost only a lookup, and its
            // high importance is fixed at first creation. A null manager skips creation.
            if (manager != null && manager.getNotificationChannel(channelId) == null) {
                manager.createNotificationChannel(new NotificationChannel(channelId,
                        context.getString(nameId), NotificationManager.IMPORTANCE_HIGH));
            }
        }
    }
}
