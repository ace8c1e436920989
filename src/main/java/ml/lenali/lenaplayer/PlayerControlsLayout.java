/*
 * A FrameLayout that mirrors a player's lifecycle on three child views: a FAB, an indeterminate
 * spinner and a determinate progress bar. As a PlayerListener it shows the spinner during setup
 * and swaps to the bar once setup finishes. It starts its timer on onStart and fills the bar on
 * completion. As a TickListener it copies each tick's percent and text into the bar and timeText.
 * cancelTimer discards the timer, so setupTimer must run again before the next start.
 */
package ml.lenali.lenaplayer;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatTextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

@SuppressWarnings({"FieldCanBeLocal", "unused", "WeakerAccess"})
public class PlayerControlsLayout extends FrameLayout implements PlayerListener, CountdownTimers.TickListener {

    protected FloatingActionButton fab;
    protected ProgressBar infiniteProgressBar;
    protected ProgressBar progressBar;
    protected CountDownTimer timer;
    protected PlayerListener listener;
    protected int pendingState;
    protected AppCompatTextView timeText;
    protected AppCompatTextView titleText;
    protected Object source;
    // The bar's maximum; it matches the 0 to 100 percent values from CountdownTimers, so each tick
    // maps straight onto the bar.
    protected int maxProgress = 100;

    public PlayerControlsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // The field is nulled after cancelling, so a later startTimer does nothing until setupTimer
    // creates a new timer.
    public void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public void onTick(CountDownTimer countDown, long millisUntilFinished, boolean countUp, int percent, String text) {
        if (progressBar != null) {
            progressBar.setProgress(percent);
        }
        if (timeText != null) {
            timeText.setText(text);
        }
    }

    // Views bound here are replaced by the children read in the next onLayout.
    public void bindViews(FloatingActionButton fab, ProgressBar infiniteProgressBar, ProgressBar progressBar) {
        this.fab = fab;
        this.infiniteProgressBar = infiniteProgressBar;
        this.progressBar = progressBar;
        resetProgress();
    }

    // Only stores the source, text views and listener; no timer is created here.
    public void setup(Object source, boolean autoStart, AppCompatTextView timeText, AppCompatTextView titleText, PlayerListener listener) {
        setupFields(source, autoStart, timeText, titleText, listener);
    }

    @Override
    public void onFinish() {

    }

    protected void setupFields(Object source, boolean autoStart, AppCompatTextView timeText, AppCompatTextView titleText, PlayerListener listener) {
        this.source = source;
        this.timeText = timeText;
        this.titleText = titleText;
        this.listener = listener;
    }

    protected void resetProgress() {
        if (infiniteProgressBar != null) {
            infiniteProgressBar.setVisibility(View.GONE);
        }
        if (progressBar != null) {
            progressBar.setMax(maxProgress);
            progressBar.setProgress(0);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    public void startTimer() {
        if (timer != null) timer.start();
    }

    public void onReset() { }

    public FloatingActionButton getFab() {
        return fab;
    }

    public ProgressBar getInfiniteProgressBar() {
        return infiniteProgressBar;
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    public PlayerListener getStartableListener() {
        return listener;
    }

    // Runs on every layout pass and throws IllegalStateException unless the first three children
    // are LinearLayouts. Their first children must be, in order, a FAB, the indeterminate
    // ProgressBar and the determinate ProgressBar. Any further children are ignored.
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (getChildCount() < 3) {
            throw new IllegalStateException("Specify at least 3 views.");
        }

        View first = getChildAt(0);
        if (first instanceof LinearLayout && ((LinearLayout) first).getChildCount() > 0) {
            LinearLayout firstGroup = (LinearLayout) first;

            View firstChild = firstGroup.getChildAt(0);
            if (firstChild instanceof FloatingActionButton) {
                fab = (FloatingActionButton) firstChild;
            } else {
                throw new IllegalStateException("1st view must be a FAB");
            }
        } else {
            throw new IllegalStateException("1st view must be a LinearLayout and have a FAB child");
        }

        View second = getChildAt(1);
        if (second instanceof LinearLayout && ((LinearLayout) second).getChildCount() > 0) {
            LinearLayout secondGroup = (LinearLayout) second;
            View secondChild = secondGroup.getChildAt(0);

            if (secondChild instanceof ProgressBar) {
                infiniteProgressBar = (ProgressBar) secondChild;
            } else {
                throw new IllegalStateException("1st view must be a ProgressBar");
            }
        } else {
            throw new IllegalStateException("2nd view must be a LinearLayout and have a ProgressBar child");
        }

        View third = getChildAt(2);
        if (third instanceof LinearLayout && ((LinearLayout) third).getChildCount() > 0) {
            LinearLayout thirdGroup = (LinearLayout) third;
            View thirdChild = thirdGroup.getChildAt(0);

            if (thirdChild instanceof ProgressBar) {
                progressBar = (ProgressBar) thirdChild;
            } else {
                throw new IllegalStateException("1st view must be a ProgressBar");
            }
        } else {
            throw new IllegalStateException("3rd view must be a LinearLayout and have a ProgressBar child");
        }

        if (fab == null) {
            throw new IllegalStateException("Floating Action Button not specified");
        }
        if (infiniteProgressBar == null || progressBar == null) {
            throw new IllegalStateException("2 Progress Bars must be specified");
        }
    }

    @Override
    public void onSetupCompleted(PlayerInstance instance, Object source, int duration) {
        if (infiniteProgressBar != null) {
            infiniteProgressBar.setVisibility(View.GONE);
        }
        if (progressBar != null) {
            progressBar.setProgress(0);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    // A failed setup returns to the idle bar at zero with the spinner hidden.
    @Override
    public void onSetupFailed(PlayerInstance instance, Object source, String error) {
        resetProgress();
    }

    // resetProgress first restores the bar's maximum and zeroes it; then only the spinner stays
    // visible while the player prepares.
    @Override
    public void onSetupStarted(PlayerInstance instance, Object source) {
        resetProgress();
        if (infiniteProgressBar != null) {
            infiniteProgressBar.setVisibility(View.VISIBLE);
        }
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    // Zeroes the bar and starts the timer, if setupTimer created one, when playback or recording
    // begins.
    @Override
    public void onStart(PlayerInstance instance, Object source) {
        if (infiniteProgressBar != null) {
            infiniteProgressBar.setVisibility(View.GONE);
        }
        if (progressBar != null) {
            progressBar.setMax(maxProgress);
            progressBar.setProgress(0);
            progressBar.setVisibility(View.VISIBLE);
        }
        startTimer();
    }

    // Shows a full bar at completion and drops the timer, which may still be running.
    @Override
    public void onStartCompleted(PlayerInstance instance, Object source) {
        if (infiniteProgressBar != null) {
            infiniteProgressBar.setVisibility(View.GONE);
        }
        if (progressBar != null) {
            progressBar.setProgress(maxProgress);
            progressBar.setVisibility(View.VISIBLE);
        }
        cancelTimer();
    }

    @Override
    public void onStartFailed(PlayerInstance instance, Object source, String error) {
        resetProgress();
    }

    // Only the timer stops; the bar keeps the value from the last tick.
    @Override
    public void onStop(PlayerInstance instance, Object source) {
        cancelTimer();
    }

    @Override
    public void onTeardown(PlayerInstance instance, Object source) {
        cancelTimer();
        resetProgress();
    }

    // With countUp false, each tick reports elapsed time and a rising percent. A duration of zero
    // or less gives no timer, and startTimer then does nothing.
    public void setupTimer(int duration) {
        timer = CountdownTimers.createTimer(duration, false, this);
    }
}
