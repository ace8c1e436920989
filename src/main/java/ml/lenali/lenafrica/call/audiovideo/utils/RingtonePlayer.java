/*
 * Plays a call tone through one MediaPlayer. The sound comes from a given raw resource or from the
 * device's default ringtone, falling back to the notification and then the alarm sound. play may
 * loop it, and stop releases the player for good.
 */
package ml.lenali.lenafrica.call.audiovideo.utils;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;

public class RingtonePlayer {

    private static final String TAG = "RingtonePlayer";
    private Context context;
    private MediaPlayer mediaPlayer;

    public RingtonePlayer(Context context) {
        this.context = context;

        Uri alert = getNotification();
        if(alert != null) {
            mediaPlayer = MediaPlayer.create(context, alert);
        }
    }

    /**
     * MediaPlayer.create returns null when loading fails, and then play does nothing.
     */
    public RingtonePlayer(Context context, int resourseId) {
        this.context = context;
        mediaPlayer = MediaPlayer.create(context, resourseId);
    }

    private Uri getNotification() {

        Uri defaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);

        // Returns null only when all three defaults are missing; the constructor then leaves
        // mediaPlayer null.
        if(defaultUri == null) {
            defaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            if(defaultUri == null) {
                defaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            }
        }

        return defaultUri;
    }

    public void play(boolean shouldLoop) {
        if(mediaPlayer == null) {
            return;
        }

        mediaPlayer.setLooping(shouldLoop);
        mediaPlayer.start();
    }

    /**
     * stop's IllegalStateException, raised when the player is in an invalid state, is swallowed so
     * that release still runs. Nulling the player makes a later play or stop a no-op; a new
     * instance is needed to ring again.
     */
    public synchronized void stop() {
        if(mediaPlayer != null) {
            try {
                mediaPlayer.stop();
            } catch (IllegalStateException ignored) {
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
