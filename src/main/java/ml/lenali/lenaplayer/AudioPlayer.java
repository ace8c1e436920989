/*
 * Plays one source through one Android MediaPlayer and reports each step to a PlayerListener. The
 * source is a raw resource id, a path or http(s) URL string, or, through setupVideo, a URL drawn
 * onto a VideoView's surface. Setup prepares the player, synchronously for resources and
 * asynchronously otherwise. onPrepared then stores the duration, marks the player prepared and
 * starts playback if autoPlay is set. The fields state (-1 unset or failed, 0 ready or stopped, 1
 * playing) and prepared gate play(). After a stop or a completion the player must be set up again
 * before play() does anything.
 */
package ml.lenali.lenaplayer;

import android.content.Context;
import android.content.res.ColorStateList;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.CountDownTimer;
import android.view.SurfaceHolder;
import android.widget.ProgressBar;
import android.widget.VideoView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class AudioPlayer
        implements
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener,
        PlayerInstance, SurfaceHolder.Callback {

    /**
     * Optional callbacks that receive the bound views so a caller can style them; play() and
     * stop() call them only when a uiListener is set.
     */
    public interface PlayerUiListener {
        void onPlayerStarted(AudioPlayer recorder, Object source,
                             FloatingActionButton fab,
                             AppCompatTextView timeText,
                             AppCompatTextView durationText,
                             ProgressBar progressBar);
        void onPlayerStopped(AudioPlayer recorder, Object source,
                             FloatingActionButton fab,
                             AppCompatTextView timeText,
                             AppCompatTextView durationText,
                             ProgressBar progressBar);
    }

    private Context context;
    /**
     * -1 before setup, after a failure and after release; 0 once prepared, stopped or completed; 1
     * while playing.
     */
    public int state = 0;
    public boolean autoPlay = false;
    /**
     * Length in milliseconds taken from MediaPlayer in onPrepared; it stays -1 until then.
     */
    private int duration = -1;

    private MediaPlayer player;
    private PlayerListener listener;
    private PlayerUiListener uiListener;
    private FloatingActionButton fab;
    ProgressBar progressBar;
    private CountDownTimer timer;
    private VideoView videoView;
    private SurfaceHolder surfaceHolder;


    private Object source;
    private String url;
    private int resId;

    private AppCompatTextView positionText, durationText;
    private int activeColor, idleColor;

    /**
     * True only between a finished prepare and the next stop, because a stopped MediaPlayer must
     * be prepared again before it can start.
     */
    private boolean prepared = false;

    public AudioPlayer(Context context, int idleColor, int activeColor) {
        this.context = context;
        this.idleColor = idleColor;
        this.activeColor = activeColor;

        this.player = null;
        this.fab = null;
        this.source = null;
        this.resId = -1;
        this.url = null;
        this.uiListener = null;
        this.positionText = null;
        this.durationText = null;
        this.duration = -1;
        this.progressBar = null;
        this.state = -1;
        this.prepared = false;
    }

    /**
     * Puts every bound view in its idle look: idle tint and play icon on the FAB, and progress 0.
     * Both texts show the known duration, so 59000 ms shows "00:59". They show 00:00 when there is
     * no player, state is -1 or the duration is not positive.
     */
    private void updateViews() {
        if (fab != null) {
            fab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, idleColor)));
            fab.setImageResource(DrawableRes.ic_play_arrow_white_48dp);
        }

        if (positionText != null) {
            positionText.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(context, idleColor)));

            if (player == null || state == -1) {
                positionText.setText(CountdownTimers.formatTime(0));
            } else {
                if (duration > 0) {
                    positionText.setText(CountdownTimers.formatTime(duration));
                } else {
                    positionText.setText(CountdownTimers.formatTime(0));
                }
            }
        }

        if (durationText != null) {
            durationText.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(context, idleColor)));

            if (player == null || state == -1) {
                durationText.setText(CountdownTimers.formatTime(0));
            } else {
                if (duration > 0) {
                    durationText.setText(CountdownTimers.formatTime(duration));
                } else {
                    durationText.setText(CountdownTimers.formatTime(0));
                }
            }
        }

        if (progressBar != null) {
            progressBar.setProgress(0);
        }
    }

    /**
     * MediaPlayer.stop throws IllegalStateException when the player cannot be stopped, such as
     * after an error; that exception is ignored and prepared then keeps its value.
     */
    private void stopPlayer() {
        try {
            player.stop();
            prepared = false;
        } catch (IllegalStateException ignored) {}
    }

    public void cancelTimer() {
        if (timer != null)
            timer.cancel();
    }

    /**
     * The runtime type of source picks the path: an Integer is a raw resource id and a String is a
     * path or URL. For any other type the source is stored, but no player is created and no
     * callback follows onSetupStarted.
     */
    public synchronized void setup(Object source, boolean autoPlay, PlayerListener listener) {
        this.listener = listener;
        if (this.listener != null)
            this.listener.onSetupStarted(this, source);
        if (context == null || source == null) {
            if (this.listener != null)
                this.listener.onSetupFailed(this, source, "setup: Can't initialize, one of parameters is null!");
            return;
        }
        this.source = source;
        this.autoPlay = autoPlay;

        if (source instanceof Integer) {
            this.resId = (int) source;
            this.url = null;

            try {
                // MediaPlayer.create prepares synchronously and returns the player already
                // prepared, so the player never fires onPrepared on this path; it is called
                // directly below. A null return lands in the catch below as a
                // NullPointerException.
                player = MediaPlayer.create(context, this.resId);
                player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                player.setScreenOnWhilePlaying(true);
                player.setOnPreparedListener(this);
                onPrepared(player);
            } catch (Exception e) {
                state = -1;
                prepared = false;
                if (this.listener != null) {
                    this.listener.onSetupFailed(this, this.source, e.getLocalizedMessage());
                }
                return;
            }
        } else if (source instanceof String) {
            this.resId = -1;
            this.url = ((String) source);
            player = new MediaPlayer();

            try {
                // The "http" prefix also matches https; such strings are parsed as a Uri with the
                // context, and anything else is passed as a plain file path.
                if (url.startsWith("http"))
                    player.setDataSource(context, Uri.parse(url));
                else
                    player.setDataSource(url);
                player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                player.setScreenOnWhilePlaying(true);
                player.setOnPreparedListener(this);
                player.setOnErrorListener(this);
                // This returns at once, and onPrepared or onError arrives later; until then
                // prepared stays false, so play() has no effect.
                player.prepareAsync();
            } catch (Exception e) {
                state = -1;
                prepared = false;
                if (this.listener != null) {
                    this.listener.onSetupFailed(this, this.source, e.getLocalizedMessage());
                }
                return;
            }
        }
    }

    public synchronized void setupVideo(Object source, boolean autoPlay, PlayerListener listener, VideoView videoView) {
        this.listener = listener;
        if (!(source instanceof String) && this.listener != null)
            this.listener.onSetupFailed(this, source, "resource NOT instanceof String");
        if (this.listener != null)
            this.listener.onSetupStarted(this, source);
        if (context == null || source == null || videoView == null) {
            if (this.listener != null)
                this.listener.onSetupFailed(this, source, "setup: Can't initialize, one of parameters is null!");
            return;
        }
        this.source = source;
        this.autoPlay = autoPlay;
        this.videoView = videoView;

        this.resId = -1;
        this.url = ((String) source);


        surfaceHolder = videoView.getHolder();
        player = new MediaPlayer();

        try {
            if (url.startsWith("http"))
                player.setDataSource(context, Uri.parse(url));
            else
                player.setDataSource(url);

            // The VideoView's surface holder is attached before prepareAsync so that decoded
            // frames draw into that view.
            player.setDisplay(surfaceHolder);
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setScreenOnWhilePlaying(true);
            player.setOnPreparedListener(this);
            player.prepareAsync();
        } catch (Exception e) {
            state = -1;
            prepared = false;
            if (this.listener != null) {
                this.listener.onSetupFailed(this, this.source, e.getLocalizedMessage());
            }
            return;
        }
    }

    /**
     * Each call applies loop through setLooping. A call made before prepare has finished is
     * dropped, not queued; autoPlay handles the start-when-ready case instead.
     */
    public synchronized void play(boolean loop) {
        if (context == null || player == null) return;
        if (!prepared) return;

        player.setLooping(loop);
        player.start();
        state = 1;

        if (fab != null) {
            fab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, activeColor)));
            fab.setImageResource(DrawableRes.ic_stop_white_48dp);
        }

        if (positionText != null) {
            positionText.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(context, activeColor)));
        }

        if (uiListener != null)
            uiListener.onPlayerStarted(this, source, fab, positionText, durationText, progressBar);
        if (uiListener != null)
            startTimer();
        if (listener != null)
            listener.onStart(this, source);
        // Cleared so that a later onPrepared does not start playback a second time.
        this.autoPlay = false;

    }

    /**
     * Returns the position in milliseconds only while playing; a paused, stopped, unset or
     * released player gives -1.
     */
    public int getPosition() {
        if (player != null && player.isPlaying())
            return player.getCurrentPosition();
        return -1;
    }

    @SuppressWarnings("WeakerAccess")
    public String getUrl() {
        return url;
    }

    public Object getSource() {
        return source;
    }

    public int getResId() {
        return resId;
    }

    /**
     * Runs from the completion listener set in onPrepared. stopPlayer clears prepared, so a
     * finished track needs a new setup before it can play again. The listener receives
     * onStartCompleted rather than onStop.
     */
    public synchronized void onPlaybackCompleted() {
        if (context == null) return;

        state = 0;
        updateViews();

        if (player != null) {
            stopPlayer();
            if (listener != null)
                listener.onStartCompleted(this, source);
        }
    }

    public void startTimer() {
        if (timer != null)
            timer.start();
    }

    /**
     * The timer is cancelled only when a uiListener is set. Before any setup, stop only repaints
     * the idle views, because the listener calls need a player.
     */
    public synchronized void stop() {
        if (uiListener != null)
            cancelTimer();
        if (context == null) return;

        state = 0;
        updateViews();


        if (player != null) {
            stopPlayer();

            if (uiListener != null)
                uiListener.onPlayerStopped(this, source, fab, positionText, durationText, progressBar);
            if (listener != null)
                listener.onStop(this, source);
        }
    }

    /**
     * The order is fixed: timer, then native player (stopped, then released), then a repaint with
     * state -1 so the texts read 00:00. Then onTeardown runs while source still holds its value,
     * and only after that are the source, URL, resource id and listeners cleared.
     */
    public synchronized void release() {
        this.autoPlay = false;
        this.prepared = false;
        if (this.uiListener != null)
            cancelTimer();
        if (this.player != null) {
            stopPlayer();
            this.player.release();
            this.player = null;
        }

        this.state = -1;
        updateViews();

        if (listener != null)
            listener.onTeardown(this, source);
        this.player = null;
        this.source = null;
        this.resId = -1;
        this.url = null;
        this.uiListener = null;
        this.listener = null;
    }

    /**
     * Reports any player error, during preparation or during playback, through onSetupFailed.
     * Returning false leaves the error unhandled, so MediaPlayer goes on to call the completion
     * listener if onPrepared has set one.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        state = -1;
        prepared = false;
        if (listener != null) {
            listener.onSetupFailed(
                    AudioPlayer.this,
                    source,
                    "onError: MediaPlayer file prepare failed!");
        }
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // MediaPlayer gives -1 when the length is unknown, and updateViews then shows 00:00.
        duration = mp.getDuration();
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                onPlaybackCompleted();
            }
        });
        // These must be set before onSetupCompleted and the autoPlay branch, because play()
        // returns early unless prepared is true.
        state = 0;
        prepared = true;

        if (listener != null)
            listener.onSetupCompleted(this, source, duration);
        if (autoPlay) {
            play(false);
            autoPlay = false;
        }

    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {

    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

    }

    /**
     * Losing the video surface releases the whole player, so playback needs a new setupVideo call.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        release();
    }
}
