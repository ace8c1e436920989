/*
 * Wires a floating record button to an AudioRecorder in the same way the player button drives its
 * player, but with coral styling and a mic icon. The first click creates the recorder with the
 * current maxRecTime, and later clicks step it by state. When setup completes, a countdown starts
 * that runs as long as the reported duration. When the countdown ends, onFinish stops recording
 * and fills the progress bar.
 */
package ml.lenali.lenaplayer;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

public class LenaRecorderFab extends PlayerControlsLayout implements PlayerInstance, PlayerListener, CountdownTimers.TickListener {

    protected AudioRecorder recorder;
    /**
     * Cap passed to the recorder when it is created. Both labels show it when it is above zero,
     * and a zero time otherwise.
     */
    private int maxRecTime=0;

    public LenaRecorderFab(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setup(Object source, boolean overrideHttps, AppCompatTextView timeText, AppCompatTextView titleText, PlayerListener playerListener) {
        // The click handler is bound only when the inherited setup has produced a fab.
        super.setup(source, overrideHttps, timeText, titleText, playerListener);

        if(fab!=null){
            fab.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Created once. A later setMaxRecTime does not reach an existing recorder,
                    // because the int was passed by value, but it does change what the labels
                    // show.
                    if (recorder == null) {
                        recorder = new AudioRecorder(getContext(), ColorRes.coral, ColorRes.coral, maxRecTime);
                        recorder.setup(LenaRecorderFab.this.source, true, LenaRecorderFab.this);
                    } else {
                        // State 2 calls start(false) and 1 calls stop. States -1 and 0 run setup
                        // again on the same recorder without releasing it first; other states do
                        // nothing.
                        switch (recorder.state) {
                            case 2:
                                recorder.start(false);
                                break;
                            case 1:
                                recorder.stop();
                                break;
                            case -1:
                            case 0:
                                recorder.setup(LenaRecorderFab.this.source, true, LenaRecorderFab.this);
                                break;
                        }
                    }
                }
            });
        }
    }

    /**
     * When the timer ends, a recorder in state 1 or 2 is stopped and the display is forced to
     * full: progress 100 and the cap as the time.
     */
    @Override
    public void onFinish() {
        super.onFinish();

        if (recorder != null && (recorder.state == 1
                        || recorder.state == 2)) {
            recorder.stop();
            if (progressBar != null)
                progressBar.setProgress(100);
            if (timeText != null)
                timeText.setText(CountdownTimers.formatTime(maxRecTime));
        }
    }

    /**
     * Works like the player's reset but uses coral and the mic icon; both labels show the cap when
     * it is above zero.
     */
    @Override
    protected void resetProgress() {
        super.resetProgress();

        if (fab != null)
            fab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), ColorRes.coral)));
        if (fab != null)
            fab.setImageResource(DrawableRes.ic_mic_white_24dp);
        if (timeText != null) {
            timeText.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(getContext(), ColorRes.coral)));
            if (maxRecTime > 0)
                timeText.setText(CountdownTimers.formatTime(maxRecTime));
            else
                timeText.setText(CountdownTimers.formatTime(0));
        }
        if (titleText != null) {
            titleText.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(getContext(), ColorRes.coral)));
            if (maxRecTime > 0)
                titleText.setText(CountdownTimers.formatTime(maxRecTime));
            else
                titleText.setText(CountdownTimers.formatTime(0));
        }
    }

    /**
     * Releases the recorder but keeps the reference, so the next click takes the state switch
     * instead of creating a new recorder.
     */
    @Override
    public void onReset() {
        super.onReset();

        if (recorder != null)
            recorder.release();
    }

    public AudioRecorder getLenaRecorder() {
        return recorder;
    }

    public void setMaxRecTime(int maxRecTime) {
        this.maxRecTime = maxRecTime;
    }

    /**
     * Replaces the inherited timer with one from CountdownTimers.createTimer, passing false and
     * this view as the tick listener.
     */
    @Override
    public void setupTimer(int durationMillis) {
        timer = CountdownTimers.createTimer(durationMillis, false, this);
    }

    /**
     * Unlike the player, the countdown length is the duration the recorder reports. It is stored
     * in pendingState before the timer is built.
     */
    @Override
    public void onSetupCompleted(PlayerInstance mp, Object source, int duration) {
        super.onSetupCompleted(mp, source, duration);
        pendingState=duration;
        setupTimer(duration);
        if (titleText != null) {
            titleText.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(getContext(), ColorRes.coral)));
            if (maxRecTime > 0)
                titleText.setText(CountdownTimers.formatTime(maxRecTime));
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

    @Override
    public void onStart(PlayerInstance mp, Object source) {
        super.onStart(mp, source);
        if (fab != null)
            fab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), ColorRes.coral)));
        if (fab != null)
            fab.setImageResource(DrawableRes.ic_stop_white_24dp);
        if (timeText != null)
            timeText.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(getContext(), ColorRes.coral)));
        if (titleText != null)
            titleText.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(getContext(), ColorRes.coral)));
        if (listener != null)
            listener.onStart(this, source);
    }

    /**
     * Only swaps the icon back. Unlike the player, it does not call resetProgress, so colours and
     * labels keep their recording state until the next reset.
     */
    @Override
    public void onStop(PlayerInstance player, Object source) {
        super.onStop(player, source);
        if (fab != null)
            fab.setImageResource(DrawableRes.ic_mic_white_24dp);
        if (listener != null)
            listener.onStop(this, source);
    }

    @Override
    public void onTeardown(PlayerInstance mp, Object source) {
        super.onTeardown(mp, source);
        if (listener != null)
            listener.onTeardown(this, source);
    }
}
