/*
 * Records microphone audio to a file path as AMR narrow-band in an MPEG-4 container and reports
 * each step to a PlayerListener. setup stores the path and listener, then builds and prepares a
 * fresh MediaRecorder. start, stop and release move state between -1 (unset or failed), 0 (ready
 * or stopped) and 1 (recording). A stopped MediaRecorder cannot restart, so stop clears prepared
 * and start does nothing until setup runs again. The end of a countdown also stops recording,
 * through onTimerFinish.
 */
package ml.lenali.lenaplayer;

import android.content.Context;
import android.content.res.ColorStateList;
import android.media.MediaRecorder;
import android.os.CountDownTimer;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class AudioRecorder implements CountdownTimers.TimerViewListener, PlayerInstance {

    public interface RecorderUiListener {
        void onRecordStarted(AudioRecorder recorder, int recordId, FloatingActionButton fab);
        void onRecordStopped(AudioRecorder recorder, int recordId, FloatingActionButton fab);
    }

    private Context context;
    public boolean autoStart = false;
    public int state = 0;
    private boolean prepared = false;
    /**
     * Recording limit in milliseconds. It is sent as the duration in onSetupCompleted and shown in
     * durationText, so 59000 displays as "00:59".
     */
    private int maxDurationMs = 59000;

    private MediaRecorder recorder;
    private PlayerListener listener;
    private RecorderUiListener uiListener;
    private FloatingActionButton fab;
    private CountDownTimer timer;
    private Object outputPath;
    private int recordId;
    private AppCompatTextView timeText, durationText;
    ProgressBar progressBar;
    private int activeColor;

    public AudioRecorder(Context context, int idleColor, int recordingColor, int maxDurationMs) {
        this.context = context;
        this.activeColor = recordingColor;
        this.maxDurationMs = maxDurationMs;
        this.recorder = null;
        this.outputPath = null;
        this.recordId = -1;
        this.uiListener = null;
        this.fab = null;
        this.timeText = null;
        this.durationText = null;
        this.progressBar = null;
        this.state = -1;
        this.prepared = false;
    }

    /**
     * Idle look of the bound views: a mic icon, the FAB and both texts tinted with the recording
     * color, and durationText showing the full limit.
     */
    private void resetUi() {
        if (fab != null) {
            fab.setImageResource(DrawableRes.ic_mic_white_48dp);
            fab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, activeColor)));
        }
        if (timeText != null)
            timeText.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(context, activeColor)));
        if (durationText != null) {
            durationText.setText(CountdownTimers.formatTime(maxDurationMs));
            durationText.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(context, activeColor)));
        }
    }

    /**
     * Any earlier recorder is released first so the microphone is not held twice. MediaRecorder
     * needs this order: audio source, output format, encoder and its parameters, output file, and
     * prepare last.
     */
    private void prepareRecorder() {
            if (recorder != null)
                recorder.release();
            recorder = new MediaRecorder();
            // This could also be video or voice call
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            // Output format
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            // Output encoder
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            // 8000 Hz mono at 12200 bit/s is the top bit-rate mode of AMR narrow-band.
            recorder.setAudioSamplingRate(8000);
            recorder.setAudioEncodingBitRate(12200);
            recorder.setAudioChannels(1);
            // Output to storage
            recorder.setOutputFile((String) outputPath);
        try {
            recorder.prepare();
            state = 0;
            prepared = true;
            if (listener != null)
                listener.onSetupCompleted(this, outputPath, maxDurationMs);
            // With autoStart set, recording begins right after a successful prepare, inside the
            // same setup call.
            if (autoStart) {
                start(false);
                autoStart = false;
            }
        } catch (Exception e) {
            state = -1;
            prepared = false;
            if (listener != null)
                listener.onSetupFailed(this, outputPath, e.getLocalizedMessage());
        }
    }

    /**
     * MediaRecorder.stop throws a RuntimeException when nothing usable was recorded, such as a
     * stop right after start. It is ignored, and prepared then keeps its value.
     */
    private void stopRecorder() {
        try {
            recorder.stop();
            prepared = false;
        } catch (RuntimeException ignored) {}
    }

    public void cancelTimer() {
        if (timer != null)
            timer.cancel();
    }

    @Override
    public void onTimerTick(CountDownTimer countDown, long millisUntilFinished, boolean countUp, int percent, String text) {

    }

    /**
     * The listener argument is required. Each setup clears the bound FAB, texts, progress bar and
     * UI listener.
     */
    public synchronized void setup(Object outputPath, boolean autoStart, PlayerListener listener) {
        // This is the listener from the previous setup; the new one is stored only after the null
        // checks.
        if (this.listener != null)
            this.listener.onSetupStarted(this, outputPath);
        if (context == null || outputPath == null || listener == null) {
            if (this.listener != null)
                this.listener.onSetupFailed(this, outputPath, "setup: Can't initialize, one of parameters is null!");
            return;
        }
        this.outputPath = outputPath;
        this.autoStart = autoStart;
        this.listener = listener;
        this.fab = null;
        this.timeText = null;
        this.durationText = null;
        this.progressBar = null;
        this.uiListener = null;

        prepareRecorder();
    }

    public synchronized void start(boolean loop) {
        if (context == null || recorder == null) return;
        if (!prepared) return;

        try {
            recorder.start();
        } catch (IllegalStateException e) {
            if (listener != null)
                listener.onStartFailed(this, outputPath, e.getLocalizedMessage());
            return;
        } catch (RuntimeException e) {
            if (listener != null)
                listener.onStartFailed(this, outputPath, e.getLocalizedMessage());
            return;
        }

        state = 1;

        if (fab != null) {
            fab.setImageResource(DrawableRes.ic_fiber_manual_record_white_48dp);
            fab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, activeColor)));
            timeText.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(context, activeColor)));
        }

        if (uiListener != null)
            uiListener.onRecordStarted(this, recordId, fab);
        if (listener != null)
            listener.onStart(this, outputPath);
        if (uiListener != null)
            startTimer();
        this.autoStart = false;
    }

    /**
     * When the countdown this recorder listens to runs out, recording stops just as if stop() were
     * called.
     */
    @Override
    public void onTimerFinish() {
        stop();
    }

    public void startTimer() {
        if (timer != null)
            timer.start();
    }

    /**
     * The timer is cancelled only when a UI listener is set; onStop and the UI callback fire only
     * when a recorder exists.
     */
    public synchronized void stop() {
        if (uiListener != null)
            cancelTimer();
        if (context == null) return;

        state = 0;
        resetUi();

        if (recorder != null) {
            stopRecorder();

            if (uiListener != null)
                uiListener.onRecordStopped(this, recordId, fab);
            if (listener != null)
                listener.onStop(this, outputPath);
        }
    }

    /**
     * Releases the native recorder, which frees the microphone, and repaints the idle UI.
     * onTeardown receives the output path. The listener and path stay set, while the recorder, UI
     * listener and FAB are cleared.
     */
    public synchronized void release() {
        this.autoStart = false;
        this.prepared = false;
        if (this.uiListener != null)
            cancelTimer();
        if (recorder != null) {
            stopRecorder();
            recorder.release();
        }
        this.state = -1;
        resetUi();

        if (listener != null)
            listener.onTeardown(this, outputPath);
        this.recorder = null;
        this.uiListener = null;
        this.fab = null;
    }

}
