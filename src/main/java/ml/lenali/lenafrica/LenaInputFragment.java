/*
 * Lets the user answer one prompt either by typing up to 32 characters or by recording audio, and
 * reports recording events to the host activity. onCreate builds a final file path and a temp path
 * from the arguments, and bindViews looks up the views, shows the text field and wires the mic,
 * record and cancel buttons. The mic button toggles the recording flag: starting hands the temp
 * path to the recorder, and finishing renames the temp file to the final path and reports its Uri.
 * Recorder callbacks switch the layout between text mode and recorder mode, and cancel deletes the
 * temp file.
 */
package ml.lenali.lenafrica;

import android.content.Context;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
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

import ml.lenali.lenafrica.user.account.ProfileSetupActivity;
import ml.lenali.lenaplayer.LenaRecorderFab;
import ml.lenali.lenaplayer.PlayerInstance;

/**
 * The host must implement LenaInputFragmentListener, which onAttach checks. Several paths also
 * cast it to ProfileSetupActivity, so it must be that activity too.
 */
public class LenaInputFragment extends BasePlayerFragment {
    // The fragment input mode.
    protected String inputMode;
    
    // Input views.
    protected TextInputLayout inputLayout;
    protected AutoCompleteTextView inputText;
    protected ProgressBar recInfiniteProgress;
    protected ProgressBar progress;
    protected AppCompatTextView recTimerText;
    protected AppCompatImageView doneImage;
    /**
     * Recorder control that writes a take into tempFilePath once setupRecorder has run; its start
     * and stop reach this fragment through the PlayerInstance callbacks below, which check for a
     * LenaRecorderFab source.
     */
    LenaRecorderFab recorderFab;
    
    // Recorder views.
    protected RelativeLayout recordLayout;
    
    // Audio input.
    protected FloatingActionButton recordFab;
    protected FloatingActionButton cancelFab;
    protected FloatingActionButton micFab;
    protected String textHint;
    protected LenaInputFragmentListener listener;
    
    protected CardView inputCard;
    
    /**
     * fileDirectory and fileName are joined with no separator added, so the directory argument
     * must already end in one; filePath holds the kept recording and tempFilePath the take in
     * progress.
     */
    protected String fileDirectory;
    protected String fileName;
    protected String filePath;
    protected String tempFilePath;
    
    /**
     * Uri of filePath after a save found the file there; bindViews resets it to null, and so does
     * a save that finds no file.
     */
    protected Uri recordedUri;
    
    /**
     * True from a mic press that starts a take until that take is finished or cancelled; onStop
     * uses it to cancel an unfinished take.
     */
    protected boolean recording = false;
    
    public LenaInputFragment() {
        // Required empty public constructor
    }
    
    /**
     * The directory is stored under "file_path" and the file name under "file_name", the keys
     * onCreate reads back. Both must be non-null for any file path to be built.
     */
    public static LenaInputFragment newInstance(String resourceType, String resourcePrefix, String outputFilePath,
                                                String inputMode, String fileDirectory, String prefix,
                                                String textHint) {
        LenaInputFragment fragment = new LenaInputFragment();
        Bundle args = new Bundle();
        args.putString("audio_type", resourceType);
        args.putString("audio_resource_prefix", resourcePrefix);
        args.putString("audio_full_filepath", outputFilePath);
        args.putString("input_mode", inputMode);
        args.putString("file_path", fileDirectory);
        args.putString("file_name", prefix);
        args.putString("text_hint", textHint);
        fragment.setArguments(args);
        return fragment;
    }
    
    // This updates the state of the inputs.
    public void setInputEnabled(boolean enabled) {
        //
        // Handle the input colours.
        //
        if (enabled) {
            // When enabled, the card, play and mic buttons get their enabled colours and both
            // progress bars show; when disabled, they turn grey and the bars are GONE. Colours
            // need an activity to resolve, so each tint is skipped while the fragment is detached.
            if ((inputCard != null) && (getActivity() != null)) {
                inputCard.setCardBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorH));
            }
            if ((playFab != null) && (getActivity() != null)) {
                playFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getActivity(),
                        R.color.colorPrimary)));
            }
            if ((micFab != null) && (getActivity() != null)) {
                micFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getActivity(), R.color
                                                                                                 .colorPrimary)));
            }
            if (recInfiniteProgress != null) {
                recInfiniteProgress.setVisibility(View.VISIBLE);
            }
            if (progress != null) {
                progress.setVisibility(View.VISIBLE);
            }
        } else {
            if ((inputCard != null) && (getActivity() != null)) {
                inputCard.setCardBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorG));
            }
            if ((playFab != null) && (getActivity() != null)) {
                playFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getActivity(), R.color
                                                                                                     .colorG)));
            }
            if ((micFab != null) && (getActivity() != null)) {
                micFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getActivity(), R.color
                                                                                                    .colorG)));
            }
            if (recInfiniteProgress != null) {
                recInfiniteProgress.setVisibility(View.GONE);
            }
            if (progress != null) {
                progress.setVisibility(View.GONE);
            }
        }
        
        if (inputCard != null) {
            inputCard.setEnabled(enabled);
        }
        if (playFab != null) {
            playFab.setEnabled(enabled);
        }
        if (inputLayout != null) {
            inputLayout.setEnabled(enabled);
        }
        // Focus is cleared both when enabling and when disabling, so the text field does not keep
        // focus across a state change.
        if (inputLayout != null) {
            inputLayout.clearFocus();
        }
        if (inputText != null) {
            inputText.setEnabled(enabled);
        }
        if (recordLayout != null) {
            recordLayout.setEnabled(enabled);
        }
        if (recordFab != null) {
            recordFab.setEnabled(enabled);
        }
        if (timerText != null) {
            timerText.setEnabled(enabled);
        }
        if (recTimerText != null) {
            recTimerText.setEnabled(enabled);
        }
        if (cancelFab != null) {
            cancelFab.setEnabled(enabled);
        }
        if (micFab != null) {
            micFab.setEnabled(enabled);
        }
    }
    
    /**
     * A null path counts as no file. Only existence is checked, so an empty file still counts as
     * present.
     */
    public boolean hasFile(String filePath) {
        boolean hasFile = false;
        
        if (filePath != null) {
            File file = new File(filePath);
            if (file.exists()) {
                hasFile = true;
            }
        }
        
        return hasFile;
    }
    
    public void setInputText(String text) {
        if (inputText != null) {
            inputText.setText(text);
        }
    }
    
    /**
     * Runs from onCreateView each time the view is built, so every rebuilt view starts in text
     * mode with the recording state reset.
     */
    @Override
    protected void bindViews() {
        super.bindViews();
        
        //
        // Dismiss the soft keyboard.
        //
        if (getActivity() != null) {
            // Hides the soft keyboard of whichever view has focus in the activity, if any view has
            // focus.
            View view = getActivity().getCurrentFocus();
            if (view != null) {
                InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
        
        inputCard = rootView.findViewById(R.id.input_card_view);
        inputLayout = rootView.findViewById(R.id.input_text_layout);
        inputText = rootView.findViewById(R.id.input_text);
        recordLayout = rootView.findViewById(R.id.input_record_layout);
        recorderFab = rootView.findViewById(R.id.rec_progress_fab);
        recordFab = rootView.findViewById(R.id.rec_fab);
        recInfiniteProgress = rootView.findViewById(R.id.rec_infinite_progress);
        progress = rootView.findViewById(R.id.rec_progress);
        recTimerText = rootView.findViewById(R.id.input_rec_timer_text);
        // These three are looked up inside inputCard rather than rootView, so the layout must
        // contain input_card_view or these lines throw.
        cancelFab = inputCard.findViewById(R.id.input_cancel_fab);
        micFab = inputCard.findViewById(R.id.input_mic_fab);
        doneImage = inputCard.findViewById(R.id.input_done_image);
        
        // Limit the length of the entered text.
        if (inputText != null) {
            // A single 32-character length filter; setFilters replaces any filters the layout
            // already set.
            InputFilter[] filterArray = new InputFilter[1];
            filterArray[0] = new InputFilter.LengthFilter(32);
            inputText.setFilters(filterArray);
        }
        
        // Show the text input and hide the recorder controls.
        if (inputLayout != null) {
            inputLayout.setVisibility(View.VISIBLE);
        }
        if (inputLayout != null) {
            inputLayout.setHint(textHint);
        }
        if (timerText != null) {
            timerText.setVisibility(View.GONE);
        }
        if (recordLayout != null) {
            recordLayout.setVisibility(View.GONE);
        }
        if (doneImage != null) {
            doneImage.setVisibility(View.GONE);
        }
        if (cancelFab != null) {
            cancelFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getActivity(),
                    R.color.colorPrimary)));
        }
        if (progress != null) {
            progress.setProgress(0);
        }
        if (cancelFab != null) {
            cancelFab.setVisibility(View.GONE);
        }
        
        // A fresh view never starts mid-take. refreshState then shows the done mark and the player
        // if a file from an earlier save already exists at filePath.
        recording = false;
        
        recordedUri = null;
        
        refreshState();
        
        if (micFab != null) {
            micFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onMicClicked();
                }
            });
        }
        
        if (recordFab != null) {
            recordFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startRecording();
                }
            });
        }
        
        if (cancelFab != null) {
            cancelFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCancelClicked();
                }
            });
        }
    }
    
    // Show the play button.
    public void showPlayerFor(String fileUrl) {
        // The play progress button is shown only when playUrl reports success; on failure its
        // visibility is left unchanged.
        boolean status = playUrl(fileUrl);
        if (status) {
            if (playProgressFab != null) {
                playProgressFab.setVisibility(View.VISIBLE);
            }
        }
    }
    
    public AutoCompleteTextView getInputText() {
        return inputText;
    }
    
    public void onMicClicked() {
        if (playProgressFab != null) {
            playProgressFab.onReset();
        }
        
        // A second press finishes the take and moves the temp file to filePath. The rename's
        // result is not checked: whether a file exists at filePath afterwards decides if
        // recordedUri is set and onRecordingSaved fires.
        if (recording) {
            recording = false;
            
            if (recorderFab != null) {
                recorderFab.onFinish();
            }
            
            if (filePath != null) {
                File outFile = new File(filePath);
                if (tempFilePath != null) {
                    File tempFile = new File(tempFilePath);
                    if (tempFile.exists()) {
                        tempFile.renameTo(outFile);
                    }
                }
                
                if (outFile.exists()) {
                    recordedUri = Uri.fromFile(outFile);
                    if (listener != null) {
                        listener.onRecordingSaved(this, textHint, recordedUri);
                    }
                } else {
                    recordedUri = null;
                }
            }
            
            // refreshState now sees the renamed file, so it shows the done mark and loads that
            // file into the player.
            refreshState();
            
            if (micFab != null) {
                micFab.setVisibility(View.VISIBLE);
            }
            if (micFab != null) {
                micFab.setImageResource(R.drawable.ic_mic_white_24dp);
            }
            if ((micFab != null) && (getActivity() != null)) {
                micFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getActivity(), R.color
                                                                                                     .colorPrimary)));
            }
            
            if (playProgressFab != null) {
                playProgressFab.setVisibility(View.VISIBLE);
            }
            if (timerText != null) {
                timerText.setVisibility(View.GONE);
            }
            if (inputLayout != null) {
                inputLayout.setVisibility(View.VISIBLE);
            }
            if (recordLayout != null) {
                recordLayout.setVisibility(View.GONE);
            }
            if (cancelFab != null) {
                cancelFab.setVisibility(View.GONE);
            }
            
            setInputEnabled(true);
            // Reports true for this hint to the host; the cast needs the host to be
            // ProfileSetupActivity.
            if (getActivity() != null) {
                ((ProfileSetupActivity) getActivity()).setInputsEnabled(textHint, true);
            }
        }
        // Start the recording.
        else {
            // The flag is set before startRecording, which returns early when tempFilePath is
            // null, so the flag stays true even when no recorder was started.
            recording = true;
            
            startRecording();
            
            // While the new take records, doneImage shows whether a file from an earlier save
            // already exists at filePath.
            if (filePath != null) {
                File file = new File(filePath);
                if (file.exists()) {
                    doneImage.setVisibility(View.VISIBLE);
                } else {
                    doneImage.setVisibility(View.GONE);
                }
            }
            
            setInputEnabled(true);
            // Reports false for this hint to the host while the take runs.
            if (getActivity() != null) {
                ((ProfileSetupActivity) getActivity()).setInputsEnabled(textHint, false);
            }
            
            if (micFab != null) {
                micFab.setVisibility(View.VISIBLE);
            }
            if (micFab != null) {
                micFab.setImageResource(R.drawable.ic_done_white_24dp);
            }
            if ((micFab != null) && (getActivity() != null)) {
                micFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getActivity(), R.color
                                                                                                     .green)));
            }
            if (playProgressFab != null) {
                playProgressFab.setVisibility(View.GONE);
            }
            if (timerText != null) {
                timerText.setVisibility(View.GONE);
            }
            if (inputLayout != null) {
                inputLayout.setVisibility(View.GONE);
            }
            if (recordLayout != null) {
                recordLayout.setVisibility(View.VISIBLE);
            }
            if (cancelFab != null) {
                cancelFab.setVisibility(View.VISIBLE);
            }
        }
    }
    
    /**
     * Discards the current take. Only the temp file is deleted, while the listener receives
     * filePath, the final path, so a file from an earlier save at filePath stays and refreshState
     * shows it again.
     */
    public void onCancelClicked() {
        recording = false;
        
        if (playProgressFab != null) {
            playProgressFab.onReset();
        }
        
        if (recorderFab != null) {
            recorderFab.onReset();
        }
        
        if (listener != null) {
            listener.onRecordingDeleted(this, textHint, filePath);
        }
        
        if (tempFilePath != null) {
            File file = new File(tempFilePath);
            if (file.exists()) {
                file.delete();
            }
        }
        
        refreshState();
        
        setInputEnabled(true);
        if (getActivity() != null) {
            ((ProfileSetupActivity) getActivity()).setInputsEnabled(textHint, true);
        }
        
        if (micFab != null) {
            micFab.setVisibility(View.VISIBLE);
        }
        if (micFab != null) {
            micFab.setImageResource(R.drawable.ic_mic_white_24dp);
        }
        if ((micFab != null) && (getActivity() != null)) {
            micFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getActivity(), R.color
                                                                                                 .colorPrimary)));
        }
        
        if (timerText != null) {
            timerText.setVisibility(View.GONE);
        }
        if (inputLayout != null) {
            inputLayout.setVisibility(View.VISIBLE);
        }
        if (recordLayout != null) {
            recordLayout.setVisibility(View.GONE);
        }
        if (cancelFab != null) {
            cancelFab.setVisibility(View.GONE);
        }
    }
    
    /**
     * Does nothing without a temp path. Otherwise it resets the playback and recorder progress,
     * reports onPlaybackStarted with the final path, configures the recorder and then clicks
     * recordFab.
     */
    public void startRecording() {
        if (tempFilePath == null) {
            return;
        }
        
        if (playProgressFab != null) {
            playProgressFab.onReset();
        }
        
        if (recorderFab != null) {
            recorderFab.onReset();
        }
        
        if (listener != null) {
            listener.onPlaybackStarted(this, textHint, filePath);
        }
        
        setupRecorder();
        
        // performClick runs whatever listener recordFab holds at this moment. bindViews installed
        // one that calls startRecording, and setupRecorder has just passed this same button to
        // recorderFab.bindViews.
        if (recordFab != null) {
            recordFab.performClick();
        }
    }
    
    public void performPlayClick() {
        if (playFab != null) {
            playFab.performClick();
        }
    }
    
    public void stopPlayer() {
        if (playProgressFab != null) {
            playProgressFab.onFinish();
        }
    }
    
    /**
     * If a saved file exists, shows the done mark and loads filePath into the player, showing play
     * progress only when that load succeeds. If no file exists, it hides the mark and calls
     * updateVisibility.
     */
    protected void refreshState() {
        if (hasFile(filePath)) {
            if (doneImage != null) {
                doneImage.setVisibility(View.VISIBLE);
            }
            
            boolean status = playUrl(filePath);
            if (status) {
                if (playProgressFab != null) {
                    playProgressFab.setVisibility(View.VISIBLE);
                }
            }
        } else {
            if (doneImage != null) {
                doneImage.setVisibility(View.GONE);
            }
            
            updateVisibility();
        }
    }
    
    protected boolean setupRecorder() {
        // Returns false without touching the recorder when either button or the temp path is
        // missing; startRecording ignores this result.
        if ((recordFab == null) || (recorderFab == null)) {
            return false;
        }
        
        if (tempFilePath == null) {
            return false;
        }
        
        // Setup the recorder.
        recorderFab.setMaxRecTime(15000);
        // The record button and both progress bars are handed to the recorder, and recTimerText is
        // passed as its timer. Recording output always goes to the temp file, never straight to
        // filePath.
        recorderFab.bindViews(recordFab, recInfiniteProgress, progress);
        recorderFab.setup(tempFilePath, true, recTimerText, null, this);
        
        return true;
    }
    
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        
        // The host activity becomes the listener, so a host that does not implement the interface
        // fails at attach time.
        if (context instanceof LenaInputFragmentListener) {
            listener = (LenaInputFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement LenaInputFragmentListener");
        }
    }
    
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Arguments are read on every creation, including when the fragment is restored from
        // saved state.
        if (getArguments() != null) {
            inputMode = getArguments().getString("input_mode");
            
            textHint = getArguments().getString("text_hint");
            
            fileDirectory = getArguments().getString("file_path");
            fileName = getArguments().getString("file_name");
            // Suppose the extension resource were ".aac": file_name "voice.aac" gives temp
            // "voice_tmp.aac", while "voice" gives filePath dir+"voice" and temp
            // dir+"voice_tmp.aac". replace acts on every occurrence of the extension text in the
            // name.
            if ((fileDirectory != null) && (fileName != null)) {
                filePath = fileDirectory + fileName;
                String fileExtension = getString(R.string.audio_file_extension);
                if (fileName.endsWith(fileExtension)) {
                    tempFilePath = fileDirectory + fileName.replace(fileExtension, "_tmp" + fileExtension);
                } else {
                    tempFilePath = fileDirectory + fileName + "_tmp" + fileExtension;
                }
            }
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_lenainput, container, false);
        
        bindViews();
        return rootView;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        // Checks filePath again so that the done mark and the player match what is on disk when
        // the fragment resumes.
        refreshState();
    }
    
    @Override
    public void onSetupCompleted(PlayerInstance source, Object target, int duration) {
        super.onSetupCompleted(source, target, duration);
        
        // Forwards each completed setup with its target to the listener, whatever the source.
        if (listener != null) {
            listener.onPlaybackPrepared(this, textHint, target);
        }
    }
    
    @Override
    public void onSetupFailed(PlayerInstance source, Object target, String errMsg) {
        super.onSetupFailed(source, target, errMsg);
    }
    
    @Override
    public void onSetupStarted(PlayerInstance source, Object target) {
        super.onSetupStarted(source, target);
    }
    
    @Override
    public void onStart(PlayerInstance source, Object target) {
        super.onStart(source, target);
        
        // Only a start from the recorder switches to the recording layout with the green done
        // icon; a start from any other source gets only the base handling.
        if (source instanceof LenaRecorderFab) {
            if (micFab != null) {
                micFab.setVisibility(View.VISIBLE);
            }
            if (micFab != null) {
                micFab.setImageResource(R.drawable.ic_done_white_24dp);
            }
            if ((micFab != null) && (getActivity() != null)) {
                micFab.setBackgroundTintList(
                        ColorStateList.valueOf(ContextCompat.getColor(getActivity(), R.color.green)));
            }
            
            if (playProgressFab != null) {
                playProgressFab.setVisibility(View.GONE);
            }
            if (timerText != null) {
                timerText.setVisibility(View.GONE);
            }
            if (inputLayout != null) {
                inputLayout.setVisibility(View.GONE);
            }
            if (recordLayout != null) {
                recordLayout.setVisibility(View.VISIBLE);
            }
            if (cancelFab != null) {
                cancelFab.setVisibility(View.VISIBLE);
            }
        }
    }
    
    @Override
    public void onStartCompleted(PlayerInstance source, Object target) {
        super.onStartCompleted(source, target);
        
        // Applies the same recording layout as onStart when the source is the recorder.
        if (source instanceof LenaRecorderFab) {
            if (micFab != null) {
                micFab.setVisibility(View.VISIBLE);
            }
            if (micFab != null) {
                micFab.setImageResource(R.drawable.ic_done_white_24dp);
            }
            if ((micFab != null) && (getActivity() != null)) {
                micFab.setBackgroundTintList(
                        ColorStateList.valueOf(ContextCompat.getColor(getActivity(), R.color.green)));
            }
            
            if (playProgressFab != null) {
                playProgressFab.setVisibility(View.GONE);
            }
            if (timerText != null) {
                timerText.setVisibility(View.GONE);
            }
            if (inputLayout != null) {
                inputLayout.setVisibility(View.GONE);
            }
            if (recordLayout != null) {
                recordLayout.setVisibility(View.VISIBLE);
            }
            if (cancelFab != null) {
                cancelFab.setVisibility(View.VISIBLE);
            }
        }
        
        // This call sits outside the source check, so onRecordingStopped is sent on completion
        // from any source, not only the recorder.
        if (listener != null) {
            listener.onRecordingStopped(this, textHint, target);
        }
    }
    
    @Override
    public void onStartFailed(PlayerInstance source, Object target, String errMsg) {
        super.onStartFailed(source, target, errMsg);
    }
    
    @Override
    public void onStop() {
        // Resets the recorder first. If a take was in progress, it then clicks cancel, which runs
        // onCancelClicked and deletes the temp file, and only after that does the base class stop.
        if (recorderFab != null) {
            recorderFab.onReset();
        }
        
        if (recording) {
            if (cancelFab != null) {
                cancelFab.performClick();
            }
        }
        
        super.onStop();
    }
    
    @Override
    public void onStop(PlayerInstance source, Object target) {
        super.onStop(source, target);
        
        // When the recorder stops, the take in tempFilePath is loaded and played back at once. The
        // recording layout and cancel button stay up, so the take can be kept with the mic button
        // or dropped with cancel.
        if (source instanceof LenaRecorderFab) {
            if (micFab != null) {
                micFab.setVisibility(View.VISIBLE);
            }
            if (micFab != null) {
                micFab.setImageResource(R.drawable.ic_done_white_24dp);
            }
            if ((micFab != null) && (getActivity() != null)) {
                micFab.setBackgroundTintList(
                        ColorStateList.valueOf(ContextCompat.getColor(getActivity(), R.color.green)));
            }
            
            if (playProgressFab != null) {
                playProgressFab.setVisibility(View.VISIBLE);
            }
            
            playUrl(tempFilePath);
            if (playFab != null) {
                playFab.performClick();
            }
            
            if (timerText != null) {
                timerText.setVisibility(View.GONE);
            }
            if (inputLayout != null) {
                inputLayout.setVisibility(View.GONE);
            }
            if (recordLayout != null) {
                recordLayout.setVisibility(View.VISIBLE);
            }
            if (cancelFab != null) {
                cancelFab.setVisibility(View.VISIBLE);
            }
        }
    }
    
    @Override
    public void onTeardown(PlayerInstance source, Object target) {
        super.onTeardown(source, target);
    }
    
    /**
     * Each callback receives the fragment and its textHint, which together identify which input
     * the event came from.
     */
    public interface LenaInputFragmentListener {
        void onPlaybackPrepared(LenaInputFragment fragment, String hint, Object data);
        
        void onPlaybackStarted(LenaInputFragment fragment, String hint, String filepath);
        
        void onRecordingDeleted(LenaInputFragment fragment, String hint, String filepath);
        
        void onRecordingSaved(LenaInputFragment fragment, String hint, Uri uri);
        
        void onRecordingStopped(LenaInputFragment fragment, String hint, Object data);
    }
}
