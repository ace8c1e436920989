/*
 * Hosts a message input bar whose main job is recording a voice message, naming the file and
 * handing it to the host activity. onAttach requires the host to implement InputListener. onCreate
 * then works out the audio directory, a fixed temporary file path and the username, and
 * onCreateView inflates the layout and calls bindViews to wire the widgets. Tapping the audio fab
 * shows the input card and clicks the mic fab, which runs toggleRecording: the first call starts
 * LenaRecorderFab on the temp file, and the second renames that file and reports it through
 * onAudioMessageSent. The recording flag is the shared state that toggleRecording, its delayed mic
 * re-enable, cancelRecording and onStop all read or reset, while the recorder callbacks (onStart,
 * onStartCompleted, onStop) switch the mic fab to its green send look.
 */
package ml.lenali.lenafrica;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.util.Date;

import ml.lenali.lenafrica.core.utils.ResourceUtils;
import ml.lenali.lenafrica.preferences.UserPreference;
import ml.lenali.lenaplayer.LenaRecorderFab;
import ml.lenali.lenaplayer.PlayerInstance;

public class MessageInputFragment extends BasePlayerFragment {
    /**
     * Callbacks for the host activity; onAttach casts the attaching context to this type, so the
     * activity itself is the only listener.
     */
    public interface InputListener{
        void onPlayerReady(MessageInputFragment fragment, Object fsObject);
        void onRecordingStarted(MessageInputFragment fragment, String audioFilepath);
        void onRecordingCancelled(MessageInputFragment fragment, String audioFilepath);
        void onRecordingFinished(MessageInputFragment fragment, Object fsObject);
        void onAudioMessageSent(MessageInputFragment fragment, String message, Uri audioUri);
    }

    /**
     * Set once in onAttach; every call site still checks it for null before calling it.
     */
    protected InputListener listener;
    protected String inputMode;
    protected String hintText;
    protected String username;
    protected Uri audioUri;

    /**
     * Path of the last finished recording, set only in the stop branch of toggleRecording. Until a
     * recording has finished it is null, and that value is what startRecording and cancelRecording
     * pass to the listener.
     */
    protected String renamedFilePath;
    protected String audioDirPath;
    /**
     * Fixed temporary file inside audioDirPath that the recorder writes to. Every new recording
     * reuses this path, and a finished one is moved away by renaming it.
     */
    protected String tempFilePath;

    protected View sendView;
    /**
     * audioCard and audioFab are looked up in the activity's view tree, not in rootView, so they
     * sit outside this fragment's own layout.
     */
    protected CardView audioCard;
    protected FloatingActionButton audioFab;
    protected CardView cardView;
    protected TextInputLayout textLayout;
    protected AutoCompleteTextView textInput;
    protected RelativeLayout sizeLayout;
    protected RelativeLayout recordLayout;
    LenaRecorderFab recorderFab;
    protected FloatingActionButton recFab;
    protected ProgressBar recInfiniteProgress;
    protected ProgressBar recProgress;
    protected AppCompatTextView recTimerText;
    protected AppCompatImageView cancelIcon;
    protected AppCompatImageView doneImage;
    protected FloatingActionButton micFab;

    /**
     * Kept by the text watcher: true only while the trimmed text is non-empty.
     */
    protected boolean hasText = false;
    /**
     * True between the start and stop branches of toggleRecording; cancelRecording clears it, and
     * the delayed runnable and onStop read it.
     */
    protected boolean recording;

    /**
     * Packs the four values into the argument bundle so they survive fragment recreation; of these
     * keys, the onCreate below reads only input_mode.
     */
    public static MessageInputFragment newInstance(String audioType,
                                                   String audioResourcePrefix,
                                                   String audioResourceFullpath,
                                                   String inputMode) {
        MessageInputFragment fragment = new MessageInputFragment();
        Bundle args = new Bundle();
        args.putString("audio_type", audioType);
        args.putString("audio_resource_prefix", audioResourcePrefix);
        args.putString("audio_full_filepath", audioResourceFullpath);
        args.putString("input_mode", inputMode);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Switches the controls between usable and greyed out. Enabled uses colorH for the card and
     * colorPrimary for the play and mic fabs, and shows both recording progress bars. Disabled
     * tints all three with colorG and hides the bars. Colour lookups need the activity as a
     * context, so they are skipped while the fragment is detached, but the enabled flags below are
     * applied either way and focus always leaves the text layout.
     */
    @SuppressLint("NewApi")
    public void setInputEnabled(boolean enabled){
        if(enabled) {
            if(cardView != null && getActivity() != null)
                cardView.setCardBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorH));
            if(playFab != null && getActivity() != null)
                playFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getActivity(), R.color.colorPrimary)));
            if(micFab != null && getActivity() != null)
                micFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getActivity(), R.color.colorPrimary)));
            if(recInfiniteProgress != null) recInfiniteProgress.setVisibility(View.VISIBLE);
            if(recProgress != null) recProgress.setVisibility(View.VISIBLE);
        }else{
            if(cardView != null && getActivity() != null)
                cardView.setCardBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorG));
            if(playFab != null && getActivity() != null)
                playFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getActivity(), R.color.colorG)));
            if(micFab != null && getActivity() != null)
                micFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getActivity(), R.color.colorG)));
            if(recInfiniteProgress != null) recInfiniteProgress.setVisibility(View.GONE);
            if(recProgress != null) recProgress.setVisibility(View.GONE);
        }

        if(cardView != null) cardView.setEnabled(enabled);
        if(playFab != null) playFab.setEnabled(enabled);
        if(textLayout != null) textLayout.setEnabled(enabled);
        if(textLayout != null) textLayout.clearFocus();
        if(textInput != null) textInput.setEnabled(enabled);
        if(recordLayout != null) recordLayout.setEnabled(enabled);
        if(recFab != null) recFab.setEnabled(enabled);
        if(timerText != null) timerText.setEnabled(enabled);
        if(recTimerText != null) recTimerText.setEnabled(enabled);
        if(cancelIcon != null) cancelIcon.setEnabled(enabled);
        if(micFab != null) micFab.setEnabled(enabled);
    }

    @Override
    protected void bindViews() {
        super.bindViews();

        if(rootView == null) return;

        // Hides the soft keyboard if some view in the activity has focus, since the bar starts
        // collapsed with its text field hidden.
        if(getActivity() != null) {
            View v = getActivity().getCurrentFocus();
            if (v != null) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        }

        sendView = rootView.findViewById(R.id.input_send_view);
        cardView = rootView.findViewById(R.id.input_card_view);
        if(getActivity() != null)
        	audioCard = getActivity().findViewById(R.id.input_audio_card);
        if(getActivity() != null)
        	audioFab = getActivity().findViewById(R.id.input_audio_fab);
        textLayout = rootView.findViewById(R.id.input_text_layout);
        textInput = rootView.findViewById(R.id.input_text);
        recordLayout = rootView.findViewById(R.id.input_record_layout);
        recorderFab = rootView.findViewById(R.id.rec_progress_fab);
        recFab = rootView.findViewById(R.id.rec_fab);
        recInfiniteProgress = rootView.findViewById(R.id.rec_infinite_progress);
        recProgress = rootView.findViewById(R.id.rec_progress);
        recTimerText = rootView.findViewById(R.id.input_rec_timer_text);
        cancelIcon = rootView.findViewById(R.id.input_cancel_icon);
        // micFab and doneImage are searched inside cardView rather than rootView, so cardView must
        // have been found on the line above.
        micFab = cardView.findViewById(R.id.input_mic_fab);
        doneImage = cardView.findViewById(R.id.input_done_image);
        sizeLayout = rootView.findViewById(R.id.input_size_layout);

        // Initial layout: the input card is hidden and only the audio card and its fab show. The
        // text layout, timer, record layout, done image and cancel icon start hidden, and the
        // progress bar is reset to 0.
        if(cardView != null) cardView.setVisibility(View.GONE);
        if(audioCard != null) audioCard.setVisibility(View.VISIBLE);
        if(audioFab != null) audioFab.setVisibility(View.VISIBLE);
        if(textLayout != null) textLayout.setVisibility(View.GONE);
        if(timerText != null) timerText.setVisibility(View.GONE);
        if(textLayout != null) textLayout.setHint(hintText);
        if(recordLayout != null) recordLayout.setVisibility(View.GONE);
        if(doneImage != null) doneImage.setVisibility(View.GONE);
        if(recProgress != null) recProgress.setProgress(0);
        if(cancelIcon != null) cancelIcon.setVisibility(View.GONE);

        // Binding also resets the recording state, so a freshly bound view never starts
        // mid-recording with a stale Uri.
        recording = false;
        audioUri = null;

        // Setting a listener, even an empty one, makes the card clickable, so taps on it are
        // consumed by the card itself.
        if(cardView != null) cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        if(micFab != null) micFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleRecording();
            }
        });

        // Opens the recorder: hides the audio card and fab, shows the input card, then clicks the
        // mic fab so that toggleRecording starts a recording at once.
        if(audioFab != null) audioFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(audioCard != null) audioCard.setVisibility(View.GONE);
                if(audioFab != null) audioFab.setVisibility(View.GONE);
                if(cardView != null) cardView.setVisibility(View.VISIBLE);
                if(micFab != null) micFab.performClick();
            }
        });

        if(recFab != null) recFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startRecording();
            }
        });

        if(cancelIcon != null) cancelIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelRecording();
            }
        });

        if(textInput != null) textInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @SuppressLint("NewApi")
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Resizes sizeLayout. With any text it wraps its content. With empty text it takes
                // the theme's action bar height in pixels, or 10 px when that attribute does not
                // resolve; for example, an actionBarSize of 56dp at density 3 gives 168 px.
                // Nothing changes when sizeLayout is missing.
                if(textInput != null && textInput.length() > 0){
                    if(sizeLayout != null)
                        sizeLayout.getLayoutParams().height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                    else
                        return;
                }else {
                    TypedValue tv = new TypedValue();
                    int actionBarHeight = 10;
                    if (getActivity().getTheme().resolveAttribute(R.attr.actionBarSize, tv, true))
                    {
                        actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,getActivity().getResources().getDisplayMetrics());
                    }

                    if (sizeLayout != null)
                        sizeLayout.getLayoutParams().height = actionBarHeight;
                    else return;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

                // Uses the trimmed text, so whitespace-only input counts as empty. Real text turns
                // the mic fab into a green send button, and otherwise it goes back to the mic icon
                // on colorPrimary.
                if(textInput != null && !textInput.getText().toString().trim().isEmpty()){
                    hasText = true;
                    if(micFab != null) micFab.setImageResource(R.drawable.ic_send_white_24dp);
                    if(micFab != null && getActivity() != null) micFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getActivity(), R.color.green)));
                }else
                {
                    hasText = false;
                    if(micFab != null) micFab.setImageResource(R.drawable.ic_mic_white_24dp);
                    if(micFab != null && getActivity() != null) micFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getActivity(), R.color.colorPrimary)));
                }
            }
        });
    }

    /**
     * Each call flips between starting and finishing a recording, and the recording flag picks the
     * branch. Both branches first clear audioUri and finish any playback.
     */
    public void toggleRecording(){
        //Toggle recording start/stop
        audioUri = null;
        if(playProgressFab != null) playProgressFab.onFinish();

        // Stop branch: the recorder is finished, and the temp file gets a final name only when a
        // username, the audio directory and an existing temp file are all present. Otherwise
        // audioUri stays null and the cards keep their current visibility.
        if(recording){
            recording = false;
            if(recorderFab != null) recorderFab.onFinish();
            if(username != null && audioDirPath != null && tempFilePath != null && AppUtils.fileExists(tempFilePath)) {
                // The audio string resource is a name template: String.replace swaps every
                // occurrence of hash for the username's hashCode and every occurrence of date for
                // the current epoch milliseconds. For example, username amy has hashCode 96717, so
                // hash becomes 96717.
                String realAudiofileName = ResourceUtils.getString(R.string.audio);
                realAudiofileName = realAudiofileName
                        .replace("hash", username.hashCode() + "")
                        .replace("date", (new Date().getTime() + ""));
                renamedFilePath = audioDirPath + realAudiofileName;
                File realAudio = new File(renamedFilePath);
                File tempAudio = new File(tempFilePath);

                // The outcome is judged by whether the target file exists afterwards, not by the
                // value renameTo returns.
                tempAudio.renameTo(realAudio);

                // On success, with a listener present, the whole input is hidden and the host gets
                // the typed text together with the new file's Uri.
                if (realAudio.exists()) {
                    audioUri = Uri.fromFile(realAudio);
                    if (listener != null){
                        if(cardView != null) cardView.setVisibility(View.GONE);
                        if(audioCard != null) audioCard.setVisibility(View.GONE);
                        if(audioFab != null) audioFab.setVisibility(View.GONE);
                        if(listener != null) listener.onAudioMessageSent(this, textInput.getText().toString(), audioUri);
                    }
                } else {
                    // If the renamed file is not there, the audio card and fab come back so the
                    // user can start over, and no Uri is kept.
                    if(cardView != null) cardView.setVisibility(View.GONE);
                    if(audioCard != null) audioCard.setVisibility(View.VISIBLE);
                    if(audioFab != null) audioFab.setVisibility(View.VISIBLE);

                    audioUri = null;
                }
            }

            // Whatever the outcome, the mic fab returns to its idle mic look, the recording views
            // are hidden and the controls are re-enabled.
            if(micFab != null) micFab.setVisibility(View.VISIBLE);
            if(micFab != null) micFab.setImageResource(R.drawable.ic_mic_white_24dp);
            if(micFab != null && getActivity() != null) micFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getActivity(), R.color.colorPrimary)));
            if(playProgressFab != null) playProgressFab.setVisibility(View.GONE);
            if(timerText != null) timerText.setVisibility(View.GONE);
            if(textLayout != null) textLayout.setVisibility(View.GONE);
            if(recordLayout != null) recordLayout.setVisibility(View.GONE);
            if(cancelIcon != null) cancelIcon.setVisibility(View.GONE);

            setInputEnabled(true);
        }else{
            // The flag is set first so that the delayed runnable below and onStop treat this as a
            // recording in progress.
            recording = true;

            startRecording();

            if(renamedFilePath != null) {
                File f = new File(renamedFilePath);
                if (f.exists()) {

                }
            }

            if(micFab != null) micFab.setVisibility(View.VISIBLE);
            if(playProgressFab != null) playProgressFab.setVisibility(View.GONE);
            if(timerText != null) timerText.setVisibility(View.GONE);
            if(textLayout != null) textLayout.setVisibility(View.GONE);
            if(recordLayout != null) recordLayout.setVisibility(View.VISIBLE);
            if(cancelIcon != null) cancelIcon.setVisibility(View.VISIBLE);

            // The mic fab is disabled and greyed for 1000 ms, so a tap in that second does
            // nothing. The runnable then turns it into the green send button, but only if
            // recording is still true and micFab still exists.
            if(micFab != null) micFab.setEnabled(false);
            if(micFab != null && getActivity() != null) micFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getActivity(), R.color.colorG)));

            // The no-argument Handler posts to the looper of the calling thread, so this must run
            // on a thread with a looper, normally the main thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(!recording) return;
                    
                    if(micFab == null) return;

                    if(micFab != null) micFab.setEnabled(true);
                    if(micFab != null) micFab.setImageResource(R.drawable.ic_send_white_24dp);
                    if(micFab != null && getActivity() != null) micFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getActivity(), R.color.green)));
                }
            }, 1000);
        }
    }

    /**
     * Abandons the current recording and finishes both the player and the recorder. The host is
     * given renamedFilePath, not the temp path. The temp file is deleted if it exists, and the UI
     * returns to its initial state, with only the audio card and fab showing.
     */
    public void cancelRecording() {
        recording = false;
        audioUri = null;
        if(playProgressFab != null) playProgressFab.onFinish();
        if(recorderFab != null) recorderFab.onFinish();
        if(listener != null) listener.onRecordingCancelled(this, renamedFilePath);

        if(tempFilePath != null) {
            File tempAudio = new File(tempFilePath);

            if (tempAudio.exists()) tempAudio.delete();
        }

        setInputEnabled(true);

        if(micFab != null) micFab.setVisibility(View.VISIBLE);
        if(micFab != null) micFab.setImageResource(R.drawable.ic_mic_white_24dp);
        if(micFab != null && getActivity() != null) micFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getActivity(), R.color.colorPrimary)));
        if(playProgressFab != null) playProgressFab.setVisibility(View.GONE);
        if(timerText != null) timerText.setVisibility(View.GONE);
        if(textLayout != null) textLayout.setVisibility(View.GONE);
        if(recordLayout != null) recordLayout.setVisibility(View.GONE);
        if(cancelIcon != null) cancelIcon.setVisibility(View.GONE);
        if(cardView != null) cardView.setVisibility(View.GONE);

        if(audioCard != null) audioCard.setVisibility(View.VISIBLE);
        if(audioFab != null) audioFab.setVisibility(View.VISIBLE);
    }

    /**
     * Does nothing without a temp path. Otherwise it clears the previous Uri, finishes playback
     * and any earlier recorder run, notifies the host, configures the recorder, and then clicks
     * recFab so that the click handling recFab has at that point runs.
     */
    public void startRecording() {
        if(tempFilePath == null) return;

        audioUri = null;
        if(playProgressFab != null) playProgressFab.onFinish();
        if(recorderFab != null) recorderFab.onFinish();
        if(listener != null) listener.onRecordingStarted(this, renamedFilePath);
        startRecorder();
        if(recFab != null) recFab.performClick();
    }

    public void performMicClick() {
        if(playFab != null) playFab.performClick();
    }

    public void stopPlayback() {
        if(playProgressFab != null) playProgressFab.onFinish();
    }


    //<editor-fold desc="AudioPlayer">
    protected boolean startRecorder(){
        // Both views and the temp path must exist before the recorder is touched. The cap passed
        // to setMaxRecTime is 4 * 60 * 1000 = 240000. bindViews hands the recorder its button,
        // both progress bars, and then setup gets the timer text. setup points it at tempFilePath
        // and passes this fragment as the last argument, so recorder events come back to the
        // PlayerInstance callbacks below.
        if (recFab == null || recorderFab == null) return false;

        if (tempFilePath == null) {
            return false;
        }

        //Init Plugin
        recorderFab.setMaxRecTime(4 * 60 * 1000);
        recorderFab.bindViews(recFab, recInfiniteProgress, recProgress);
        recorderFab.setup(tempFilePath, true, recTimerText, null, this);

        return true;
    }
    //</editor-fold>


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A host that does not implement InputListener fails here with a RuntimeException, so the
        // fragment can only attach to an activity that does.
        try {
            this.listener = (InputListener) context;
        }catch (Exception eClass){
            throw new RuntimeException(context.toString()
                    + " must implement LenaInputFragmentListener");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceSate) {
        super.onCreate(savedInstanceSate);

        // When restored from saved state, nothing below runs, so these fields are set only on a
        // fresh creation. While tempFilePath stays null, startRecording returns without recording.
        if(savedInstanceSate != null) return;

        if(getArguments() != null){
            inputMode = getArguments().getString("input_mode");

            hintText = ResourceUtils.getString(R.string.message_hint);

            audioDirPath = AppUtils.getAudioPath(getActivity());
            AppUtils.getImagesPath(getActivity());
            AppUtils.getVideoPath(getActivity());

            // The directory string and the audio_tmp resource are joined directly, so the
            // directory value must end with a separator for the file to land inside it;
            // renamedFilePath is built the same way.
            tempFilePath = audioDirPath + ResourceUtils.getString(R.string.audio_tmp);

            // Also stores the preference instance in the inherited userPreference field; a null
            // username later skips the rename in toggleRecording.
            username = (String) (userPreference = UserPreference.getInstance()).getObject("lena_username");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, since the container attaches the returned view; bindViews
        // reads rootView, so it must be set first.
        rootView = inflater.inflate(R.layout.fragment_lenainput_message, container, false);

        bindViews();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSetupCompleted(PlayerInstance plugin, Object params, int mode) {
        super.onSetupCompleted(plugin, params, mode);

        // Passes the setup params on to the host once setup has completed.
        if(listener != null) listener.onPlayerReady(this, params);
    }

    @Override
    public void onSetupFailed(PlayerInstance plugin, Object params, String msg) {
        super.onSetupFailed(plugin, params, msg);
    }

    @Override
    public void onSetupStarted(PlayerInstance plugin, Object params) {
        super.onSetupStarted(plugin, params);
    }

    @Override
    public void onStart(PlayerInstance plugin, Object params) {
        super.onStart(plugin, params);

        // Only for recorder events: while recording, the mic fab shows as the green send button
        // and the record layout and cancel icon stay visible, with the player controls hidden.
        if(plugin instanceof LenaRecorderFab){
            if(micFab != null) micFab.setVisibility(View.VISIBLE);
            if(micFab != null) micFab.setImageResource(R.drawable.ic_send_white_24dp);
            if(micFab != null && getActivity() != null) micFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getActivity(), R.color.green)));
            if(playProgressFab != null) playProgressFab.setVisibility(View.GONE);
            if(timerText != null) timerText.setVisibility(View.GONE);
            if(textLayout != null) textLayout.setVisibility(View.GONE);
            if(recordLayout != null) recordLayout.setVisibility(View.VISIBLE);
            if(cancelIcon != null) cancelIcon.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStartCompleted(PlayerInstance plugin, Object params) {
        super.onStartCompleted(plugin, params);

        // Same recorder-only layout as onStart.
        if(plugin instanceof LenaRecorderFab) {
            if(micFab != null) micFab.setVisibility(View.VISIBLE);
            if(micFab != null) micFab.setImageResource(R.drawable.ic_send_white_24dp);
            if(micFab != null && getActivity() != null) micFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getActivity(), R.color.green)));
            if(playProgressFab != null) playProgressFab.setVisibility(View.GONE);
            if(timerText != null) timerText.setVisibility(View.GONE);
            if(textLayout != null) textLayout.setVisibility(View.GONE);
            if(recordLayout != null) recordLayout.setVisibility(View.VISIBLE);
            if(cancelIcon != null) cancelIcon.setVisibility(View.VISIBLE);
        }

        // The host is told the recording finished, with the params, for every plugin type, not
        // only for the recorder.
        if(listener != null) listener.onRecordingFinished(this, params);
    }

    @Override
    public void onStartFailed(PlayerInstance plugin, Object params, String msg) {
        super.onStartFailed(plugin, params, msg);
    }

    @Override
    public void onStop() {
        // Finishes the recorder before the fragment stops. If a recording was in progress,
        // clicking cancelIcon runs cancelRecording, which deletes the temp file and resets the UI,
        // all before the base class stops.
        if(recorderFab != null) recorderFab.onFinish();
        if (recording) {
            if(cancelIcon != null) cancelIcon.performClick();
        }

        super.onStop();
    }

    @Override
    public void onStop(PlayerInstance plugin, Object params) {
        super.onStop(plugin, params);

        // When the recorder stops, the send look and cancel icon stay visible, playUrl loads the
        // temp file and playFab is clicked after it, so the player can act on the just-recorded
        // take.
        if(plugin instanceof LenaRecorderFab){
            if(micFab != null) micFab.setVisibility(View.VISIBLE);
            if(micFab != null) micFab.setImageResource(R.drawable.ic_send_white_24dp);
            if(micFab != null && getActivity() != null) micFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getActivity(), R.color.green)));
            if(playProgressFab != null) playProgressFab.setVisibility(View.VISIBLE);
            playUrl(tempFilePath);
            if(playFab != null) playFab.performClick();
            if(timerText != null) timerText.setVisibility(View.GONE);
            if(textLayout != null) textLayout.setVisibility(View.GONE);
            if(recordLayout != null) recordLayout.setVisibility(View.VISIBLE);
            if(cancelIcon != null) cancelIcon.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onTeardown(PlayerInstance plugin, Object params) {
        super.onTeardown(plugin, params);
    }
}
