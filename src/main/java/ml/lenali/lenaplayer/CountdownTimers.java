/*
 * Static helpers that build Android CountDownTimers ticking every 200 ms and turn millisecond
 * values into clock text. createCountdown writes each tick into a text view and a progress bar,
 * then notifies a TimerViewListener. createTimer only computes the percent and text and passes
 * them to a TickListener. With countUp true the values follow the remaining time and fall toward
 * zero. With countUp false they follow elapsed time and rise toward the full duration.
 */
package ml.lenali.lenaplayer;

import android.os.CountDownTimer;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatTextView;

@SuppressWarnings("WeakerAccess")
public class CountdownTimers {

    public interface TimerViewListener {
        void onTimerTick(CountDownTimer countDown, long millisUntilFinished, boolean countUp, int percent, String text);
        void onTimerFinish();
    }

    public interface TickListener {
        void onTick(CountDownTimer countDown, long millisUntilFinished, boolean countUp, int percent, String text);
        void onFinish();
    }

    /**
     * Returns null for a zero or negative duration, so callers must handle a missing timer. Before
     * returning, the views are set to the full duration and 100 percent.
     */
    public static CountDownTimer createCountdown(final int durationMs, final AppCompatTextView timeText,
                                                 final ProgressBar progressBar, final boolean countUp,
                                                 final TimerViewListener listener
    ) {

        if (durationMs <= 0) {
            return null;
        }

        if (timeText != null) {
            timeText.setText(CountdownTimers.formatTime(durationMs));
        }
        if (progressBar != null) {
            progressBar.setProgress(100);
        }

        return new CountDownTimer(durationMs, 200L) {
            @Override
            public void onTick(long millisUntilFinished) {
                int percent;
                if (countUp) {
                    if (timeText != null) {
                        timeText.setText(CountdownTimers.formatTime(millisUntilFinished));
                    }
                    // The cast applies to the product, before the int division. With durationMs
                    // 10000 and 2500 ms left, 250000 / 10000 gives 25.
                    percent = (int) (100L * millisUntilFinished) / durationMs;
                    if (progressBar != null) {
                        progressBar.setProgress(percent);
                    }
                    if (listener == null) return;
                    listener.onTimerTick(this, millisUntilFinished, countUp, percent, CountdownTimers.formatTime(millisUntilFinished));
                } else {
                    if (timeText != null) {
                        timeText.setText(CountdownTimers.formatTime(durationMs - millisUntilFinished));
                    }
                    // Elapsed share: with durationMs 10000 and 2500 ms left, 7500 × 100 / 10000
                    // gives 75.
                    percent = (int) ((durationMs - millisUntilFinished) * 100L) / durationMs;
                    if (progressBar != null) {
                        progressBar.setProgress(percent);
                    }
                    if (listener == null) return;
                    listener.onTimerTick(this, millisUntilFinished, countUp, percent, CountdownTimers.formatTime(durationMs - millisUntilFinished));
                }
            }

            // The last tick can arrive before the end, so the end values are written here.
            // Following remaining time, that is 00:00 and 0; following elapsed time, it is the
            // full duration and 100.
            @Override
            public void onFinish() {
                if (countUp) {
                    if (timeText != null) {
                        timeText.setText(CountdownTimers.formatTime(0));
                    }
                    if (progressBar != null) {
                        progressBar.setProgress(0);
                    }
                } else {
                    if (timeText != null) {
                        timeText.setText(CountdownTimers.formatTime(durationMs));
                    }
                    if (progressBar != null) {
                        progressBar.setProgress(100);
                    }
                }
                if (listener == null) return;
                listener.onTimerFinish();
            }
        };
    }

    /**
     * Same timing and percent rules as createCountdown, but with no views; with a null listener
     * the timer runs without reporting.
     */
    public static CountDownTimer createTimer(final int durationMs, final boolean countUp, final TickListener listener) {
        if (durationMs <= 0) {
            return null;
        }

        return new CountDownTimer(durationMs, 200L) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (countUp) {
                    if (listener == null) return;
                    int percent = (int) (100L * millisUntilFinished) / durationMs;
                    listener.onTick(this, millisUntilFinished, countUp, percent, CountdownTimers.formatTime(millisUntilFinished));
                } else {
                    if (listener == null) return;
                    int percent = (int) ((durationMs - millisUntilFinished) * 100L) / durationMs;
                    listener.onTick(this, millisUntilFinished, countUp, percent, CountdownTimers.formatTime(durationMs - millisUntilFinished));
                }
            }

            @Override
            public void onFinish() {
                if (listener == null) return;
                listener.onFinish();
            }
        };
    }

    /**
     * Minutes and seconds always get two digits, and hours appear only when nonzero, unpadded. For
     * example, 3725000 ms is 3725 s, which gives "1:02:05", and 59000 gives "00:59". Sub-second
     * remainders are dropped, and zero or negative input gives "00:00".
     */
    public static String formatTime(long ms) {
        if (ms <= 0) return "00:00";

        long sec = ms / 1000;
        long hours = sec / 3600;
        long minutes = (sec / 60) % 60;
        long seconds = sec % 60;

        String minutesString = (minutes == 0 ?
                "00" : ((minutes < 10 ?
                "0" : "") + minutes));
        String secondsString = (seconds == 0 ?
                "00" : ((seconds < 10 ?
                "0" : "") + seconds));
        return ((hours > 0 ?
                hours + ":" : "") + minutesString + ":" + secondsString);
    }
}
