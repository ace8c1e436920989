/*
 * Wires a floating play button to an AudioPlayer and mirrors the player's lifecycle in the
 * inherited progress bars and time labels. A click either creates the player, rebuilds it when the
 * bound source has changed, or steps it by its numeric state. The player calls back into the
 * PlayerListener methods here, which restyle the controls, start the timeout timer and forward
 * each event to the outer listener. Ticks from the inherited countdown timer drive the progress
 * display and stall detection, using the duration that onSetupCompleted saves in pendingState.
 */
package ml.lenali.lenaplayer;

import android.content.Context;
import android.content.res.ColorStateList;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.VideoView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

public class LenaPlayerFab extends PlayerControlsLayout implements PlayerInstance, PlayerListener, CountdownTimers.TickListener {

    /**
     * Created lazily on the first click and reused afterwards; when the source changes it is
     * released and set up again rather than replaced.
     */
    protected AudioPlayer lenaPlayer;

    /**
     * Position seen on the previous tick, and how many ticks in a row it has stayed the same;
     * onStart zeroes both.
     */
    protected int lastPosition, stallCount;

    public LenaPlayerFab(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Does nothing until the player reports a position above zero. Each tick compares the position
     * with the last one. After more than four unchanged ticks in a row, the indeterminate bar
     * replaces the determinate one, and any change swaps them back and clears the count. For
     * example, ticks at 3000, 3000, 3000, 3000, 3000 and 3000 ms first store 3000, then raise
     * stallCount to 5 on the sixth tick and show the indeterminate bar.
     */
    @Override
    public void onTick(CountDownTimer timer, long millis, boolean mp, int actionId, String msg) {

        if (lenaPlayer != null && lenaPlayer.getPosition() > 0) {
            // Position unchanged for several ticks: show the indeterminate bar instead
            if (lenaPlayer.getPosition() == lastPosition) {
                stallCount++;
                if (stallCount > 4) {
                    if (infiniteProgressBar != null)
                        infiniteProgressBar.setVisibility(View.VISIBLE);
                    if (progressBar != null)
                        progressBar.setVisibility(View.GONE);
                }
            } else {
                if (infiniteProgressBar != null)
                    infiniteProgressBar.setVisibility(View.GONE);
                if (progressBar != null)
                    progressBar.setVisibility(View.VISIBLE);
                stallCount = 0;
            }
            lastPosition = lenaPlayer.getPosition();
            if (timeText != null)
                timeText.setText(CountdownTimers.formatTime(lenaPlayer.getPosition()));
            // Percent played is based on the duration from onSetupCompleted: 45000 ms of 180000
            // gives 45000*100/180000 = 25. The product stays in int range only for positions up to
            // 21,474,836 ms. The step is skipped while no positive duration is known, which also
            // keeps it from dividing by zero.
            if (progressBar != null && pendingState > 0) {
                progressBar.setProgress(lenaPlayer.getPosition() * 100 / pendingState);
            }
        }
    }

    /**
     * Audio-only setup; it behaves like setupWithVideo with no VideoView.
     */
    @Override
    public void setup(Object source, boolean overrideHttps, AppCompatTextView timeText, AppCompatTextView titleText, PlayerListener playerListener) {
        bindClickListener(source, overrideHttps, timeText, titleText, playerListener, null);
    }

    public void setupWithVideo(Object source, boolean overrideHttps, AppCompatTextView timeText, AppCompatTextView titleText, PlayerListener playerListener, VideoView videoView) {
        bindClickListener(source, overrideHttps, timeText, titleText, playerListener, videoView);
    }

    /**
     * When the timeout timer ends, stops the player only if it still holds this view's source,
     * compared by reference, and its state is 1 or 2.
     */
    @Override
    public void onFinish() {
        super.onFinish();

        if (lenaPlayer != null && source == lenaPlayer.getSource() &&
                (lenaPlayer.state == 1
                        || lenaPlayer.state == 2))
            lenaPlayer.stop();
    }

    /**
     * Runs the inherited setup first, so source, listener and labels are set before the click
     * handler reads them; with no fab, no handler is bound. The handler captures videoView, which
     * decides between setupVideo and setup each time the player is built or rebuilt.
     */
    public void bindClickListener(Object source, boolean overrideHttps, AppCompatTextView timeText, AppCompatTextView titleText, PlayerListener playerListener, VideoView videoView) {
        super.setup(source, overrideHttps, timeText, titleText, playerListener);

        if(fab!=null) {
            fab.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // An http source with no connected network fails at once through the outer
                    // listener, with the audio or video error text, and the player is not touched.
                    if ((LenaPlayerFab.this.source instanceof String && ((String) LenaPlayerFab.this.source).startsWith("http")) && !isNetworkAvailable()) {
                        if (listener != null)
                            listener.onSetupFailed(LenaPlayerFab.this, LenaPlayerFab.this.source, videoView == null ?
                                    getContext().getResources().getString(StringRes.error_play_audio) :
                                    getContext().getResources().getString(StringRes.error_play_video));
                        return;
                    }
                    if (lenaPlayer == null) {
                        lenaPlayer = new AudioPlayer(getContext(), ColorRes.colorPrimary, ColorRes.colorPrimary);
                        if (videoView == null)
                            lenaPlayer.setup(LenaPlayerFab.this.source, true, LenaPlayerFab.this);
                        else
                            lenaPlayer.setupVideo(LenaPlayerFab.this.source, true, LenaPlayerFab.this, videoView);
                    } else if (lenaPlayer.getResId() != -1 && !Integer.valueOf(lenaPlayer.getResId()).equals(LenaPlayerFab.this.source)) {
                        // Reached when the player was built from a resource id that differs from
                        // the current source. Integer.valueOf(...).equals matches only an Integer
                        // source with the same value, so a String source always causes a rebuild
                        // on the same player object.
                        lenaPlayer.release();
                        if (videoView == null)
                            lenaPlayer.setup(LenaPlayerFab.this.source, true, LenaPlayerFab.this);
                        else lenaPlayer.setupVideo(LenaPlayerFab.this.source, true, LenaPlayerFab.this, videoView);
                    }
                    else if (lenaPlayer.getUrl() != null && !(LenaPlayerFab.this.source instanceof String && lenaPlayer.getUrl().equalsIgnoreCase((String) LenaPlayerFab.this.source))) {
                        // Rebuilds in the same way when the player holds a URL and the source is
                        // not a String equal to that URL ignoring case, such as a different http
                        // link or a resource id.
                        lenaPlayer.release();
                        if (videoView == null)
                            lenaPlayer.setup(LenaPlayerFab.this.source, true, LenaPlayerFab.this);
                        else
                            lenaPlayer.setupVideo(LenaPlayerFab.this.source, true, LenaPlayerFab.this, videoView);
                    }
                    else {
                        // Same source as before: states -1 and 0 rebuild the player, 2 calls
                        // play(false) and 1 calls stop; any other state does nothing.
                        switch (lenaPlayer.state) {
                            case -1:
                                lenaPlayer.release();
                                if (videoView == null)
                                    lenaPlayer.setup(LenaPlayerFab.this.source, true, LenaPlayerFab.this);
                                else
                                    lenaPlayer.setupVideo(LenaPlayerFab.this.source, true, LenaPlayerFab.this, videoView);
                                break;
                            case 2:
                                lenaPlayer.play(false);
                                break;
                            case 1:
                                lenaPlayer.stop();
                                break;
                            case 0:
                                lenaPlayer.release();
                                if (videoView == null)
                                    lenaPlayer.setup(LenaPlayerFab.this.source, true, LenaPlayerFab.this);
                                else
                                    lenaPlayer.setupVideo(LenaPlayerFab.this.source, true, LenaPlayerFab.this, videoView);
                                break;
                        }

                    }
                }
            });
        }
    }

    /**
     * Puts the fab back to the play icon and primary tint. The time label shows the known duration
     * only when there is no title label, because the title label then carries it; with no positive
     * duration, both show zero.
     */
    @Override
    protected void resetProgress() {
        super.resetProgress();

        if (fab != null)
            fab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), ColorRes.colorPrimary)));
        if (fab != null)
            fab.setImageResource(DrawableRes.ic_play_arrow_white_24dp);
        if (timeText != null) {
            timeText.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(getContext(), ColorRes.colorPrimary)));
            if (pendingState > 0 && titleText == null)
                timeText.setText(CountdownTimers.formatTime(pendingState));
            else
                timeText.setText(CountdownTimers.formatTime(0));
        }
        if (titleText != null) {
            titleText.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(getContext(), ColorRes.colorPrimary)));
            if (pendingState > 0)
                titleText.setText(CountdownTimers.formatTime(pendingState));
            else
                titleText.setText(CountdownTimers.formatTime(0));
        }
    }

    /**
     * Releases the player but keeps the reference, so the next click goes through the rebuild or
     * state branches instead of creating a new player.
     */
    @Override
    public void onReset() {
        super.onReset();

        if (lenaPlayer != null)
            lenaPlayer.release();
    }

    /**
     * Returns false when the connectivity service is unavailable or no active network is
     * connected; the click handler calls this only for http sources.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null)
            return false;
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public AudioPlayer getLenaPlayer() {
        return lenaPlayer;
    }

    /**
     * Starts the timeout timer before storing the duration: 600000 ms for http sources and 300000
     * ms otherwise, whatever the media length.
     */
    @Override
    public void onSetupCompleted(PlayerInstance mp, Object source, int duration) {
        super.onSetupCompleted(mp, source, duration);
        setupTimer((source instanceof String && ((String) source).startsWith("http")) ? 600000 : 300000);
        // The duration is stored here; onTick and resetProgress use it when it is above zero.
        pendingState = duration;
        if (titleText != null) {
            titleText.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(getContext(), ColorRes.colorPrimary)));
            if (pendingState > 0)
                titleText.setText(CountdownTimers.formatTime(pendingState));
            else
                titleText.setText(CountdownTimers.formatTime(0));
        }
        if (listener != null)
            listener.onSetupCompleted(this, source, duration);
    }

    @Override
    public void onSetupFailed(PlayerInstance mp, Object source, String errorMsg) {
        super.onSetupFailed(mp, source, errorMsg);
        if (listener != null)
            listener.onSetupFailed(this, source, errorMsg);
    }

    @Override
    public void onSetupStarted(PlayerInstance mp, Object source) {
        super.onSetupStarted(mp, source);
        if (listener != null)
            listener.onSetupStarted(this, source);
    }

    /**
     * Zeroing the counters keeps the first tick from comparing against a position left over from
     * earlier playback.
     */
    @Override
    public void onStart(PlayerInstance mp, Object source) {
        super.onStart(mp, source);

        lastPosition = stallCount = 0;
        if (fab != null)
            fab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), ColorRes.colorPrimary)));
        if (fab != null)
            fab.setImageResource(DrawableRes.ic_stop_white_24dp);
        if (timeText != null)
            timeText.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(getContext(), ColorRes.colorPrimary)));
        if (titleText != null)
            titleText.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(getContext(), ColorRes.colorPrimary)));
        if (listener != null)
            listener.onStart(this, source);
    }

    /**
     * The reset and forwarding wait 200 ms on a Handler tied to the calling thread's Looper, and
     * until then the controls keep their playing look.
     */
    @Override
    public void onStartCompleted(PlayerInstance mp, final Object source) {
        super.onStartCompleted(mp, source);
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                resetProgress();
                if (listener != null)
                    listener.onStartCompleted(LenaPlayerFab.this, source);
            }
        }, 200);
    }

    /**
     * Restores the idle look before telling the outer listener.
     */
    @Override
    public void onStop(PlayerInstance player, Object source) {
        super.onStop(player, source);
        resetProgress();
        if (listener != null)
            listener.onStop(this, source);
    }

    @Override
    public void onTeardown(PlayerInstance mp, Object source) {
        super.onTeardown(mp, source);
        if (listener != null)
            listener.onTeardown(this, source);
    }

    /**
     * Replaces the player without releasing the one held before.
     */
    public void setLenaPlayer(AudioPlayer lenaPlayer) {
        this.lenaPlayer = lenaPlayer;
    }
}
