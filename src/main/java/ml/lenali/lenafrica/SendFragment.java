/*
 * Runs the compose bar for a screen and sends what the user enters (text, a voice recording, a
 * photo with its thumbnail, or a video) as one multi-path write to the Firebase Realtime Database,
 * with the write's layout chosen by the input mode: chat, feed, profile or comment. onCreate
 * copies the arguments into fields and derives the hint and the temporary recording path.
 * onCreateView then calls bindViews, which wires the mic, record, cancel and picker controls and a
 * text watcher. Picker results come back through onActivityResult; photos pass through a
 * ThumbnailTask and BasePostActivity before sendMessage runs, while recordings go through
 * toggleRecording and the LenaRecorderFab player callbacks. The attachment URIs and flags are
 * shared state: they must be set before sendMessage reads them, and resetInput clears them after
 * every write attempt.
 */
package ml.lenali.lenafrica;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ServerValue;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ml.lenali.lenafrica.base.BasePostActivity;
import ml.lenali.lenafrica.call.audiovideo.utils.PushNotificationSender;
import ml.lenali.lenafrica.core.utils.ResourceUtils;
import ml.lenali.lenafrica.models.LenaMessage;
import ml.lenali.lenafrica.services.LenaFileUploadService;
import ml.lenali.lenaplayer.LenaRecorderFab;
import ml.lenali.lenaplayer.PlayerInstance;

/**
 * Implements ThumbnailTask.ImageProcessCallback, so processed photo results come back through
 * onImagesReady on success or onError on failure.
 */
public class SendFragment extends BasePlayerFragment implements
        ThumbnailTask.ImageProcessCallback
{
    /**
     * The host context, cast in onAttach. It is told when setup and start complete, when recording
     * mode starts, when a recording is cancelled and when a finished recording has been sent.
     */
    protected InputListener recordListener;
    /**
     * The same host context as recordListener, held under its second interface. It is used for
     * showMessage after failures and for release before the mic toggles.
     */
    protected BaseActivityListener baseListener;
    /**
     * Recorder widget found in bindViews; configureRecorder sets its maximum time, binds it to the
     * record controls and points it at tempAudioPath before each recording.
     */
    LenaRecorderFab recorderFab;
    /**
     * True from the moment toggleRecording starts a recording until toggleRecording stops it or
     * cancelRecording runs. It decides which branch the next mic press takes, and onStop cancels
     * while it is set.
     */
    protected boolean recording = false;
    /**
     * Set by the text watcher when the trimmed text is non-empty; while set, the mic button sends
     * the text instead of starting a recording.
     */
    protected boolean hasText = false;

    /**
     * Mode string compared without case ("chat", "feed", "profile", "comment" or anything else).
     * It selects the hint, the maximum recording time and the database paths; sendMessage calls
     * equalsIgnoreCase on it directly, so it must be non-null by send time.
     */
    protected String inputMode;
    /**
     * Read from the "peer_user_id" argument; in chat mode it is the second member and the push
     * target, and in comment mode the notification recipient.
     */
    protected String peerUserId;
    /**
     * Read from "context_key"; it is passed along with comment push notifications.
     */
    protected String contextKey;
    /**
     * When non-null, it is written into the message as its context uid.
     */
    protected String contextUserKey;
    /**
     * Read from "send_type". "audio", "photo", "gallery" or "video" makes onActivityCreated click
     * the matching control at once; "audio", "photo" and "video" also make a cancel or a failed
     * result finish the host activity.
     */
    protected String sendType;
    /**
     * Database path prefix that message keys are appended to directly, so it is expected to end
     * with a separator; chat mode also derives the chat id from it.
     */
    protected String rootNode;
    /**
     * Set on any click, picker action or text change, and reset only in onCreate, so hasUserInput
     * stays true for the rest of the fragment's life once the user has interacted.
     */
    protected boolean userTyped;

    /**
     * Read from the "peer_id" argument, which newInstance fills with the peer display name; it is
     * only checked for null before a chat notification is sent.
     */
    protected String peerId;
    /**
     * Chosen in onCreate from the input mode, shown in the text layout and handed back in every
     * InputListener callback.
     */
    protected String hint;
    /**
     * Filled by initStorage from DatabaseRefs.
     */
    protected String userId;

    /**
     * View references assigned in bindViews from the inflated layout; most uses check them for
     * null, because bindViews stops early when the root or card view is missing.
     */
    protected RelativeLayout recordLayout;
    protected CardView cardView;
    protected TextInputLayout inputLayout;
    protected AutoCompleteTextView inputText;
    protected View inputView;

    /**
     * recordFab is handed to the recorder as its trigger, while micFab is the visible button that
     * switches among record, stop-and-send and send-text.
     */
    protected FloatingActionButton recordFab;
    protected FloatingActionButton micFab;

    protected ProgressBar recInfiniteProgress;
    protected ProgressBar recProgress;

    protected AppCompatTextView recTimerText;
    protected AppCompatImageView cancelIcon;
    protected AppCompatImageView doneImage;

    /**
     * Attachment controls, hidden while text is present or a recording is in progress and shown
     * again when the bar returns to its idle state.
     */
    protected AppCompatImageView photoIcon;
    protected AppCompatImageView albumIcon;
    protected AppCompatImageView videoIcon;

    /**
     * Height wrapper that the text watcher switches between wrap-content, when text exists, and
     * the action-bar height, when it is empty.
     */
    protected RelativeLayout sizeLayout;

    /**
     * Attachment flags; sendMessage includes a URI only when the URI is non-null and its flag is
     * set, so a leftover URI without its flag is never sent.
     */
    protected boolean videoAttached;
    protected boolean audioAttached;
    protected boolean photoAttached;
    /**
     * True when photoUri came from a picker result (request 20 or 60) and false for the request-10
     * path; when false, onImagesReady and onError delete and rescan the stored photoUri file.
     */
    private boolean photoPicked;
    /**
     * Set by initStorage; storageRef points at the bucket named by the google_storage_bucket
     * string resource.
     */
    protected FirebaseStorage storage;
    protected StorageReference storageRef;
    /**
     * URIs of the pending attachments. photoUri and thumbnailUri are replaced by the processed
     * copies in onImagesReady, and all four are nulled by resetInput.
     */
    protected Uri audioUri;
    protected Uri photoUri;
    protected Uri videoUri;
    protected Uri thumbnailUri;
    /**
     * Directories obtained from AppUtils in onCreate; audioDir is the prefix both for the
     * temporary recording and for the renamed final file.
     */
    protected String audioDir;
    protected String photoDir;
    protected String videoDir;

    /**
     * audioPath is the final name a stopped recording is renamed to; tempAudioPath is where the
     * recorder writes, and startRecording and configureRecorder do nothing without it.
     */
    protected String audioPath;
    protected String tempAudioPath;
    /**
     * Loaded from the "lena_username" preference; its hashCode is inserted into every generated
     * audio and photo file name, and recordings are sent only when it is non-null.
     */
    protected String username;

    /**
     * Host callbacks, each given this fragment and the current hint: onSetupDone and onStartDone
     * come from the player callbacks, onRecordMode from startRecording, onRecordCancelled from
     * cancelRecording, and onRecordDone from toggleRecording after the renamed file has been sent.
     */
    public interface InputListener
    {
        void onSetupDone(SendFragment f, String hint, Object context);
        void onRecordMode(SendFragment f, String hint, String context);
        void onRecordCancelled(SendFragment f, String hint, String context);
        void onRecordDone(SendFragment f, String hint, Uri context);
        void onStartDone(SendFragment f, String hint, Object context);
    }

    /**
     * Packs the parameters into the arguments Bundle that onCreate reads back. The keys cross
     * over: peerId is stored as "peer_user_id" (read into peerUserId) and peerDisplayName as
     * "peer_id" (read into peerId).
     */
    public static SendFragment newInstance(String playerId,
                                               String resourceId,
                                               String resUrl,
                                               String inputMode,
                                               String rootNode,
                                               String peerId,
                                           String peerDisplayName,
                                           String contextKey,
                                           String sendType,
                                           String contextUserKey)
    {
        SendFragment fragment = new SendFragment();
        Bundle args = new Bundle();
        args.putString("audio_type", playerId);
        args.putString("audio_resource_prefix", resourceId);
        args.putString("audio_full_filepath", resUrl);
        args.putString("input_mode", inputMode);
        args.putString("root_node", rootNode);
        args.putString("peer_user_id", peerId);
        args.putString("peer_id", peerDisplayName);
        args.putString("context_key", contextKey);
        args.putString("send_type", sendType);
        args.putString("context_user_key", contextUserKey);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Resolves the uid and the storage bucket reference; it returns true only when the uid, the
     * storage instance and the bucket reference are all non-null.
     */
    private boolean initStorage() {
        userId = DatabaseRefs.getLenaUid();
        storage = FirebaseStorage.getInstance();
        if (storage!=null) {
            storageRef = storage.getReferenceFromUrl("gs://"
                    +ResourceUtils.getString(R.string.google_storage_bucket));
        }
        if (userId!=null && storage!=null && storageRef!=null)return true;
        return false;
    }

    /**
     * Lets the host show or hide the whole compose bar; before bindViews has run inputView is null
     * and the call does nothing.
     */
    public void setInputVisibility(int visibility)
    {
        if (inputView !=null) inputView.setVisibility(visibility);
    }

    /**
     * If any of the four results is null the photo is marked unattached, a failure message is
     * shown and nothing is sent. Otherwise the processed URIs replace the stored ones and
     * BasePostActivity is opened with the photo.
     */
    @Override
    public void onImagesReady(Bitmap photo, Bitmap thumbnail,
                              Uri photoUri, Uri thumbnailUri)
    {
        if (photo ==null || thumbnail ==null || photoUri ==null || thumbnailUri ==null) {
            photoAttached=false;
            if (baseListener !=null) baseListener.showMessage(R.string.photo_file_failed);
            return;
        }

        // When the previous photoUri is a camera capture, its file is deleted and the media store
        // rescanned before the processed copies replace it.
        if (!photoPicked) {
            AppUtils.deleteFileUri(this.photoUri);
            AppUtils.scanMediaUri(this.photoUri);
        }

        this.thumbnailUri=thumbnailUri;
        this.photoUri=photoUri;

        // Request code 80 sends the result to case 80 of onActivityResult, which marks the photo
        // attached, takes an optional audio URI and description, and calls sendMessage.
        Intent intent = new Intent(getContext(), BasePostActivity.class);
        intent.putExtra("photoURI", this.photoUri.toString());
        startActivityForResult(intent,80);
    }

    @Override
    public void onError(Uri photoUri, int messageId) {

        // The new photo uri is deleted, and so is the stored one unless it was picked from the
        // gallery, so no partial image files remain after a failure.
        if (baseListener !=null) baseListener.showMessage(messageId);
        AppUtils.deleteFileUri(photoUri);
        AppUtils.scanMediaUri(photoUri);

        if (!photoPicked) {
            AppUtils.deleteFileUri(this.photoUri);
            AppUtils.scanMediaUri(this.photoUri);
        }

        // Clears every attachment flag and the text, so a later send cannot carry a half-processed
        // photo.
        resetInput();
    }

    /**
     * Switches the bar between its active and greyed states. Enabled uses colorH for the card and
     * colorPrimary for both buttons and shows the progress bars; disabled paints all three colorG
     * and removes the progress bars from layout.
     */
    public void setControlsEnabled(boolean e)
    {
        if (e) {
            if (cardView !=null && getActivity()!=null) {
                cardView.setCardBackgroundColor(ContextCompat.
                        getColor(getActivity(), R.color.colorH));
            }

            if (playFab !=null && getActivity()!=null) {
                playFab.setBackgroundTintList(ColorStateList.
                        valueOf(ContextCompat.getColor(getActivity(),
                                R.color.colorPrimary)));
            }

            if (micFab !=null && getActivity()!=null) {
                micFab.setBackgroundTintList(ColorStateList.
                        valueOf(ContextCompat.getColor(getActivity(),
                                R.color.colorPrimary)));
            }

            if (recInfiniteProgress !=null) recInfiniteProgress.setVisibility(View.VISIBLE);
            if (recProgress !=null) recProgress.setVisibility(View.VISIBLE);
        }
        else {
            if (cardView !=null && getActivity()!=null) {
                cardView.setCardBackgroundColor(ContextCompat.
                        getColor(getActivity(),R.color.colorG));
            }
            if (playFab !=null && getActivity()!=null) {
                playFab.setBackgroundTintList(ColorStateList.
                        valueOf(ContextCompat.getColor(getActivity(),R.color.colorG)));
            }

            if (micFab !=null && getActivity()!=null) {
                micFab.setBackgroundTintList(ColorStateList.
                        valueOf(ContextCompat.getColor(getActivity(),R.color.colorG)));
            }

            if (recInfiniteProgress !=null) recInfiniteProgress.setVisibility(View.GONE);
            if (recProgress !=null) recProgress.setVisibility(View.GONE);
        }

        // The enabled state is applied to every control after the colors, whichever branch ran;
        // the text layout loses focus in both cases.
        if (cardView !=null) cardView.setEnabled(e);
        if (playFab !=null) playFab.setEnabled(e);
        if (inputLayout !=null) inputLayout.setEnabled(e);
        if (inputLayout !=null) inputLayout.clearFocus();
        if (inputText !=null) inputText.setEnabled(e);
        if (recordLayout !=null) recordLayout.setEnabled(e);
        if (recordFab !=null) recordFab.setEnabled(e);
        if (timerText !=null) timerText.setEnabled(e);
        if (recTimerText !=null) recTimerText.setEnabled(e);
        if (cancelIcon !=null) cancelIcon.setEnabled(e);

        if (micFab !=null) micFab.setEnabled(e);
        if (photoIcon !=null) photoIcon.setEnabled(e);
        if (albumIcon !=null) albumIcon.setEnabled(e);
        if (videoIcon !=null) videoIcon.setEnabled(e);
    }

    /**
     * Hides the soft keyboard first, then returns early if rootView or the card is missing,
     * leaving the remaining view fields null. It puts the bar into idle text mode and clears the
     * audio, text and URI state, so each newly inflated view starts with no attachment.
     */
    @Override
    protected void bindViews()
    {
        super.bindViews();

        if (getActivity()!=null) {
            View view = getActivity().getCurrentFocus();
            if (view!=null) {
                InputMethodManager imm = (InputMethodManager)
                        getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                if (imm!=null)imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }

        if (rootView ==null) return;

        inputView=rootView.findViewById(R.id.input_send_view);

        cardView= rootView.findViewById(R.id.input_card_view);
        if (cardView ==null) return;

        photoIcon=rootView.findViewById(R.id.input_photo_icon);
        albumIcon=rootView.findViewById(R.id.input_photo_album_icon);

        inputLayout= rootView.findViewById(R.id.input_text_layout);
        inputText= rootView.findViewById(R.id.input_text);

        recordLayout= rootView.findViewById(R.id.input_record_layout);
        recorderFab = rootView.findViewById(R.id.rec_progress_fab);
        recordFab= rootView.findViewById(R.id.rec_fab);
        recInfiniteProgress= rootView.findViewById(R.id.rec_infinite_progress);
        recProgress= rootView.findViewById(R.id.rec_progress);
        recTimerText= rootView.findViewById(R.id.input_rec_timer_text);
        cancelIcon= rootView.findViewById(R.id.input_cancel_icon);

        micFab= cardView.findViewById(R.id.input_mic_fab);
        doneImage= cardView.findViewById(R.id.input_done_image);

        sizeLayout= rootView.findViewById(R.id.input_size_layout);

        InputFilter.LengthFilter filter = null;
        if (inputText !=null) {
            if (inputMode !=null) {
                if (inputMode.equalsIgnoreCase("chat")) {
                    filter = new InputFilter.LengthFilter(8000);
                } else if (inputMode.equalsIgnoreCase("feed")) {
                    filter = new InputFilter.LengthFilter(8000);
                } else if (inputMode.equalsIgnoreCase("profile")) {
                    filter = new InputFilter.LengthFilter(8000);
                } else if (inputMode.equalsIgnoreCase("comment")) {
                    filter = new InputFilter.LengthFilter(8000);
                } else {
                    filter = new InputFilter.LengthFilter(4096);
                }
            }
            else {
                filter = new InputFilter.LengthFilter(4096);
            }
        }

        // Initial state: text entry visible, record layout and cancel icon hidden, the done image
        // hidden and the recording progress at 0.
        if (inputLayout!=null) inputLayout.setVisibility(View.VISIBLE);
        if (timerText !=null) timerText.setVisibility(View.GONE);
        if (hint !=null && inputLayout!=null) inputLayout.setHint(hint);
        if (recordLayout!=null) recordLayout.setVisibility(View.GONE);
        doneImage.setVisibility(View.GONE);
        recProgress.setProgress(0);

        if (cancelIcon !=null) cancelIcon.setVisibility(View.GONE);
        if (photoIcon !=null) photoIcon.setVisibility(View.VISIBLE);
        if (albumIcon !=null) albumIcon.setVisibility(View.VISIBLE);
        if (videoIcon !=null) videoIcon.setVisibility(View.VISIBLE);

        audioAttached=false;
        recording=false;
        hasText=false;

        audioUri=null;
        photoUri=null;
        thumbnailUri=null;
        videoUri=null;

        // An empty listener makes the card clickable, so taps on it are consumed by the card and
        // do not reach views beneath it.
        cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //do nothing
            }
        });

        // The mic button's action depends on state; toggleRecording sends text when hasText is
        // set, otherwise it stops or starts a recording.
        if (micFab !=null) {
            micFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    userTyped = true;
                    toggleRecording();
                }
            });
        }

        // startRecording hands recordFab to the recorder through configureRecorder before it
        // performs a click on recordFab.
        recordFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userTyped = true;
                startRecording();
            }
        });

        // Cancel discards the temporary recording and, for an "audio" send type, finishes the host
        // activity.
        if (cancelIcon !=null)  {
            cancelIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    userTyped = true;
                    cancelRecording();
                }
            });
        }

        if (videoIcon !=null) {
            videoIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    userTyped = true;
                    pickVideo();
                }
            });
        }

        if (photoIcon !=null) {
            photoIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    userTyped = true;
                    pickPhoto();
                }
            });
        }

        if (albumIcon !=null) {
            albumIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    userTyped = true;
                    pickGallery();
                }
            });
        }

        // onTextChanged resizes sizeLayout and afterTextChanged switches the mic button between
        // send and record, so both run on every edit, including the programmatic setText("") in
        // resetInput.
        inputText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                userTyped = true;
                if (inputText!=null && inputText.length()>0) {

                    if (sizeLayout!=null && sizeLayout.getLayoutParams()!=null) {
                        sizeLayout.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    }
                }
                else {

                    // Fallback of 10 pixels when the theme does not resolve actionBarSize.
                    // Otherwise the attribute is converted to pixels; for example, a 56dp value on
                    // a density-3 screen gives 168.
                    int minHeight = 10;
                    TypedValue tv = new TypedValue();
                    if (getActivity()!=null && getActivity().getTheme() !=null
                            && getActivity().getTheme().
                            resolveAttribute(R.attr.actionBarSize, tv, true))
                    {
                        int actionBarHeight =
                                TypedValue.complexToDimensionPixelSize
                                        (tv.data,getActivity().getResources().getDisplayMetrics());
                        minHeight=actionBarHeight;
                    }

                    if (sizeLayout!=null && sizeLayout.getLayoutParams()!=null) {

                        sizeLayout.getLayoutParams().height = minHeight;
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Trimming means whitespace-only input such as "   " leaves hasText false and the
                // button in record mode, although sendMessage checks the untrimmed text.
                if (inputText!=null &&
                    !inputText.getText().toString().trim().isEmpty())
                {
                    hasText=true;

                    if (micFab !=null) {
                        micFab.setImageResource(R.drawable.ic_send_white_24dp);
                    }

                    if (micFab !=null && getActivity()!=null) {
                        micFab.setBackgroundTintList(ColorStateList.
                                valueOf(ContextCompat.getColor(getActivity(),R.color.green)));
                    }

                    if (photoIcon !=null) photoIcon.setVisibility(View.GONE);
                    if (albumIcon !=null) albumIcon.setVisibility(View.GONE);
                    if (videoIcon !=null) videoIcon.setVisibility(View.GONE);
                }
                else {
                    hasText=false;

                    if (micFab !=null) {
                        micFab.setImageResource(R.drawable.ic_mic_white_24dp);
                    }

                    if (micFab !=null && getActivity()!=null) {
                        micFab.setBackgroundTintList(ColorStateList.
                                valueOf(ContextCompat.getColor(getActivity(),R.color.colorPrimary)));
                    }

                    if (photoIcon !=null) photoIcon.setVisibility(View.VISIBLE);
                    if (albumIcon !=null) albumIcon.setVisibility(View.VISIBLE);
                    if (videoIcon !=null) videoIcon.setVisibility(View.VISIBLE);
                }
            }

        });
    }

    /**
     * Starts request 10. The returned URI is kept in photoUri because case 10 of onActivityResult
     * reads photoUri, not the result intent; photoPicked is cleared so processing later deletes
     * this file.
     */
    protected void pickPhoto() {
        photoPicked=false;
        photoUri= AppUtils.pickImage(this,10,10);
    }

    /**
     * Starts request 30. Case 30 sends as soon as videoUri is non-null, with no processing step.
     */
    protected void pickVideo() {
        videoUri= AppUtils.pickImage(this,30,30);
    }

    /**
     * Clears every attachment URI, flag and the picked marker, then empties the text; that setText
     * also fires the watcher, which restores the mic icon and the attachment icons.
     */
    protected void resetInput() {

        audioUri=null;
        audioAttached=false;

        photoUri=null;
        thumbnailUri=null;
        photoAttached=false;
        photoPicked=false;

        videoUri=null;
        videoAttached=false;

        if (inputText !=null) inputText.setText("");
    }

    /**
     * Reports whether the user has clicked a control or edited the text since onCreate.
     */
    public boolean hasUserInput() {
        return userTyped;
    }

    /**
     * A three-way toggle: pending text is sent, a running recording is stopped and sent, otherwise
     * a new recording starts. Audio state is cleared first, so a text send never carries a
     * previous recording.
     */
    public void toggleRecording()
    {
        if (baseListener!=null) baseListener.release();

        if (getActivity()!=null) {
            View view = getActivity().getCurrentFocus();
            if (view!=null) {
                InputMethodManager imm = (InputMethodManager)
                        getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                if (imm!=null)imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }

        audioUri=null;
        audioAttached=false;

        if (playProgressFab !=null) playProgressFab.onFinish();

        //first check if texting mode, condition for sending a text message etc.
        if (hasText) {
            hasText=false;
            sendMessage();
            // The text is cleared right after sendMessage has copied it into the message; the
            // completion callback's resetInput clears it again later.
            if (inputText!=null) inputText.setText("");
            return;
        }

        if (recording) {
            recording=false;

            if (getActivity()!=null) {
                // Removes the keep-screen-on flag that the start branch below adds.
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }

            if (recorderFab !=null) recorderFab.onFinish();

            // A recording is sent only when the username, the audio directory and the temporary
            // file all exist; otherwise nothing is sent, but the UI below is still restored.
            if (username !=null && audioDir !=null  && tempAudioPath !=null
                    && AppUtils.fileExists(tempAudioPath))
            {
                // Every "hash" in the audio name template becomes username.hashCode() in decimal,
                // which can be negative such as "-42", and every "date" becomes the current epoch
                // milliseconds, so names differ per user and per millisecond.
                String tpl = ResourceUtils.getString(R.string.audio);
                tpl=tpl.replace("hash",""+username.hashCode());
                tpl=tpl.replace("date", ""+(new Date().getTime()));
                audioPath =audioDir+tpl;

                File f = new File(audioPath);
                File t = new File(tempAudioPath);

                // The rename's boolean result is not used; success is judged by whether the target
                // file exists afterwards.
                t.renameTo(f);
                if (f.exists()) {
                    audioUri= Uri.fromFile(f);
                    audioAttached=true;
                    // The message is written before the host hears onRecordDone, so audioUri and
                    // audioAttached are already set when sendMessage reads them.
                    sendMessage();

                    if (recordListener !=null)
                        recordListener.onRecordDone(this, hint, audioUri);
                }
                else {
                    audioUri=null;
                    audioAttached=false;
                }
            }

            if (micFab !=null) micFab.show();

            if (micFab !=null) {
                micFab.setImageResource(R.drawable.ic_mic_white_24dp);
            }

            if (micFab !=null && getActivity()!=null) {
                micFab.setBackgroundTintList(ColorStateList.
                        valueOf(ContextCompat.getColor(getActivity(),R.color.colorPrimary)));
            }

            if (playProgressFab !=null) playProgressFab.setVisibility(View.GONE);
            if (timerText !=null) timerText.setVisibility(View.GONE);
            if (inputLayout!=null) inputLayout.setVisibility(View.VISIBLE);
            if (recordLayout!=null) recordLayout.setVisibility(View.GONE);

            if (cancelIcon !=null) cancelIcon.setVisibility(View.GONE);
            if (photoIcon !=null) photoIcon.setVisibility(View.VISIBLE);
            if (albumIcon !=null) albumIcon.setVisibility(View.VISIBLE);
            if (videoIcon !=null) videoIcon.setVisibility(View.VISIBLE);

            // Re-enables and recolors all controls after the record layout is replaced by the text
            // layout.
            setControlsEnabled(true);
        }
        else {
            // The flag is set before startRecording, so player callbacks fired during setup
            // already see a recording in progress.
            recording=true;

            if (getActivity()!=null) {
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }

            // If tempAudioPath is null, startRecording returns without recording, but the UI below
            // still switches to the record layout.
            startRecording();

            if (audioPath !=null) {
                File f = new File(audioPath);
                if (f.exists()) {
                }
            }

            if (micFab !=null) micFab.show();
            if (playProgressFab !=null) playProgressFab.setVisibility(View.GONE);
            if (timerText !=null) timerText.setVisibility(View.GONE);

            if (inputLayout!=null) inputLayout.setVisibility(View.GONE);
            if (recordLayout!=null) recordLayout.setVisibility(View.VISIBLE);
            if (cancelIcon !=null) cancelIcon.setVisibility(View.VISIBLE);

            if (photoIcon !=null) photoIcon.setVisibility(View.GONE);
            if (albumIcon !=null) albumIcon.setVisibility(View.GONE);
            if (videoIcon !=null) videoIcon.setVisibility(View.GONE);

            // The button is disabled and greyed at once; after 1000 ms the handler turns it into a
            // green send button only if recording is still true, so a stop cannot happen in the
            // first second or after a cancel.
            if (micFab !=null) micFab.setEnabled(false);
            if (micFab !=null && getActivity()!=null) {
                micFab.setBackgroundTintList(ColorStateList.
                        valueOf(ContextCompat.getColor(getActivity(), R.color.colorG)));
            }

            // The Handler is created on the thread running this click handler, the UI thread, so
            // the delayed Runnable runs there too.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (recording) {
                        if (micFab !=null) {
                            micFab.setEnabled(true);
                            micFab.setImageResource(R.drawable.ic_send_white_24dp);
                            micFab.setBackgroundTintList(ColorStateList.
                                    valueOf(ContextCompat.getColor(getActivity(), R.color.green)));
                        }
                    }
                }
            }, 1000);
        }
    }

    /**
     * Abandons a recording: clears audio state, stops both player widgets, notifies the host with
     * the last final audioPath (null if none yet) and deletes the temporary file.
     */
    public void cancelRecording()
    {
        recording=false;

        if (getActivity()!=null) {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        audioUri=null;
        audioAttached=false;

        if (playProgressFab !=null) playProgressFab.onFinish();
        if (recorderFab !=null) recorderFab.onFinish();
        if (recordListener !=null)
            recordListener.onRecordCancelled(this, hint, audioPath);

        if (tempAudioPath!=null) {
            File f = new File(tempAudioPath);
            if (f.exists()) {
                f.delete();
            }
        }

        // With an "audio" send type the whole activity closes and the UI restore below is skipped;
        // any other type re-enables the controls and returns the bar to text mode.
        if (getActivity()!=null && sendType!=null
                && sendType.equalsIgnoreCase("audio")) {
            getActivity().finish();
            return;
        }
        else setControlsEnabled(true);

        if (micFab !=null) micFab.show();
        if (micFab !=null) {
            micFab.setImageResource(R.drawable.ic_mic_white_24dp);
        }

        if (micFab !=null && getActivity()!=null) {
            micFab.setBackgroundTintList(ColorStateList.
                    valueOf(ContextCompat.getColor(getActivity(), R.color.colorPrimary)));
        }

        if (playProgressFab !=null) playProgressFab.setVisibility(View.GONE);
        if (timerText !=null) timerText.setVisibility(View.GONE);

        if (inputLayout!=null) inputLayout.setVisibility(View.VISIBLE);
        if (recordLayout!=null) recordLayout.setVisibility(View.GONE);
        if (cancelIcon !=null) cancelIcon.setVisibility(View.GONE);

        if (photoIcon !=null) photoIcon.setVisibility(View.VISIBLE);
        if (albumIcon !=null) albumIcon.setVisibility(View.VISIBLE);
        if (videoIcon !=null) videoIcon.setVisibility(View.VISIBLE);
    }

    /**
     * Requires tempAudioPath. It tells the host that recording mode has started, configures the
     * recorder and then clicks recordFab.
     */
    public void startRecording()
    {
        if (tempAudioPath ==null) return;

        audioUri=null;
        audioAttached=false;

        if (playProgressFab !=null) playProgressFab.onFinish();
        if (recorderFab !=null) recorderFab.onFinish();
        if (recordListener !=null)
            recordListener.onRecordMode(this, hint, audioPath);

        configureRecorder();
        if (recordFab !=null) {
            recordFab.performClick();
        }
    }

    /**
     * Starts request 20; case 20 takes the URI from the result intent and marks the photo as
     * picked, so the source file is not deleted.
     */
    protected void pickGallery()
    {
        AppUtils.pickImage(this,20,20);
    }

    /**
     * Returns false without configuring anything when either record view or the temp path is
     * missing. Limits by mode: chat 240000 ms (4 minutes), feed and profile 300000 (5), comment
     * 180000 (3), and any other or null mode 120000 (2).
     */
    protected boolean configureRecorder()
    {
        if (recordFab==null || recorderFab==null || tempAudioPath==null) return false;

        // maximum recording time in milliseconds, depending on the input mode
        int time=120000;
        if (inputMode!=null &&
            inputMode.equalsIgnoreCase("chat"))
        {
            time=240000;
            recorderFab.setMaxRecTime(time);
        }
        else if (inputMode!=null &&
                inputMode.equalsIgnoreCase("feed"))
        {
            time=300000;
            recorderFab.setMaxRecTime(time);
        }
        else if (inputMode!=null &&
                inputMode.equalsIgnoreCase("profile"))
        {
            time=300000;
            recorderFab.setMaxRecTime(time);
        }
        else if (inputMode!=null &&
                inputMode.equalsIgnoreCase("comment"))
        {
            time=180000;
            recorderFab.setMaxRecTime(time);
        }
        else {
            time=120000;
            recorderFab.setMaxRecTime(time);
        }

        recorderFab.bindViews(recordFab, recInfiniteProgress,
                recProgress);

        // This fragment is passed to the recorder in the final argument; the onStart,
        // onStartCompleted and onStop overrides below check for LenaRecorderFab players.
        recorderFab.setup(tempAudioPath,
                true, recTimerText, null, SendFragment.this);

        return true;
    }

    /**
     * Builds a LenaMessage and a map of database paths, then writes them all in one updateChildren
     * call, so the message and its index entries either all land or none do.
     */
    protected void sendMessage()
    {
        String msgId;
        DatabaseReference dbRef=DatabaseRefs.getRootRef();

        // push().getKey() produces a unique time-ordered key on the client without writing
        // anything; the same key names the message at every path written below.
        msgId=DatabaseRefs.getPostsRef().push().getKey();

        String lenaUid = DatabaseRefs.getLenaUid();
        if (lenaUid ==null) {
            if (baseListener !=null)
                baseListener.showMessage(R.string.com_parse_ui_signup_failed_unknown_toast);
            return;
        }

        // The type starts as POST and is changed for comment and chat modes; ServerValue.TIMESTAMP
        // is a placeholder that the server replaces with its own time.
        LenaMessage m = new LenaMessage(msgId, lenaUid,
                LenaMessage.MessageType.POST.ordinal(), ServerValue.TIMESTAMP);
        m.setUsername(username);

        long length = System.currentTimeMillis();
        // Only the last path segment of each attached URI is stored; for example, a URI ending in
        // "/Pictures/p1.jpg" is stored as "p1.jpg".
        if (videoUri!=null && videoAttached) {
            m.setVideoStorageUri(videoUri.getLastPathSegment());
        }

        if (photoUri!=null && photoAttached) {
            m.setPhotoStorageUri(photoUri.getLastPathSegment());
        }

        if (thumbnailUri!=null && photoAttached) {
            m.setThumbnailStorageUri(thumbnailUri.getLastPathSegment());
        }

        if (audioUri!=null && audioAttached) {
            m.setAudioStorageUri(audioUri.getLastPathSegment());
        }

        if (contextUserKey!=null) {
            m.setContextUid(contextUserKey);
        }

        // The raw text is stored, and the first URL containing youtube.com or youtu.be that yields
        // a non-empty id becomes the LenaTube URL; any exception here is caught, so the message is
        // still sent.
        if (inputText!=null && !inputText.getText().toString().isEmpty())
        {
            try {
                m.setText(inputText.getText().toString());
                List<String> urlList = Arrays.asList(
                        AppUtils.extractUrls(inputText.getText().toString()));
                for (String u : urlList) {
                    if (u==null || u.isEmpty()) continue;
                    if (u.contains("youtube.com") || u.contains("youtu.be")) {

                        String videoId = AppUtils.extractYoutubeId(u);
                        if (videoId!=null&&!videoId.isEmpty()) {
                            m.setLenaTubeUrl(videoId);
                            break;
                        }
                    }
                }
            } catch (Exception ex) {
            }
        }

        Map postValues = new HashMap();
        // Feed, profile and comment messages are stored directly at rootNode plus the key, for
        // example "posts/" with "-Nabc" giving "posts/-Nabc".
        if (inputMode.equalsIgnoreCase("feed") ||
            inputMode.equalsIgnoreCase("profile") ||
            inputMode.equalsIgnoreCase("comment"))
        {
            if (inputMode.equalsIgnoreCase("comment"))
            {
                m.setType(LenaMessage.MessageType.COMMENT.ordinal());
            }

            postValues.put(rootNode+msgId,
                    new ObjectMapper().convertValue(m, Map.class));

            if (inputMode.equalsIgnoreCase("feed"))
            {
                // A feed post is also indexed as true under the author's posts, under a fixed feed
                // node and, unless the stored language preference is "tout", under the same node
                // prefixed by that language.
                postValues.put(DatabaseRefs.getUsersPrefix()+lenaUid+"/posts/"+msgId,true);
                postValues.put("feed/-KiS5yJej-poFBQDFbNy/"+msgId, true);

                if (userPreference.contains("lena_local_language")
                        && (String) userPreference.getObject("lena_local_language") != null) {

                    String lang=(String)userPreference.getObject("lena_local_language");
                    if (!lang.equalsIgnoreCase("tout"))
                    {
                        postValues.put("feed/"+lang+"/-KiS5yJej-poFBQDFbNy/"+msgId, true);
                    }
                }
            }

            // A profile post is indexed under a fixed user node; when the language is "tout", the
            // else branch puts the same key again with the same value, which leaves the map
            // unchanged.
            if (inputMode.equalsIgnoreCase("profile"))
            {
                postValues.put(DatabaseRefs.getUsersPrefix()+"-KmZY7mhidtHGYFVm5ev/posts/"+msgId,true);

                if (userPreference.contains("lena_local_language")
                        && (String) userPreference.getObject("lena_local_language") != null) {

                    String lang=(String)userPreference.getObject("lena_local_language");
                    if (!lang.equalsIgnoreCase("tout"))
                    {
                        postValues.put(DatabaseRefs.getUsersPrefix()+"-KmZY7mhidtHGYFVm5ev/"+lang+
                                "/posts/"+msgId,true);
                    }
                    else {
                        postValues.put(DatabaseRefs.getUsersPrefix()+"-KmZY7mhidtHGYFVm5ev/posts/"+msgId,true);
                    }
                }
            }

        }

        // Chat messages live under rootNode "messages/", and both users are written as "owner"
        // members so each can read the chat.
        if (inputMode.equalsIgnoreCase("chat")) {
            m.setType(LenaMessage.MessageType.CHAT.ordinal());
            postValues.put(rootNode+"messages/"+msgId,
                    new ObjectMapper().convertValue(m, Map.class));

            postValues.put(rootNode+"members/"+lenaUid, "owner");

            postValues.put(rootNode+"members/"+peerUserId, "owner");

            // The chat id is taken from rootNode after the chats prefix with every slash removed;
            // for example, with a prefix of length 6 and rootNode "chats/abc/", substring(5) gives
            // "/abc/", which becomes "abc".
            String chatId = rootNode.substring(DatabaseRefs.getChatsPrefix().length()-1)
                    .replaceAll("/","");

            // Each user's chat summary is written in the same update with its own peerUid,
            // pointing at the other user; only the peer also gets an unread entry for this
            // message.
            postValues.put(DatabaseRefs.getUsersPrefix()+lenaUid+
                    "/chats/"+chatId+"/key", chatId);

            postValues.put(DatabaseRefs.getUsersPrefix()+lenaUid+
                    "/chats/"+chatId+"/peerUid", peerUserId);

            postValues.put(DatabaseRefs.getUsersPrefix()+lenaUid+
                    "/chats/"+chatId+"/detail", "Lenachat");

            postValues.put(DatabaseRefs.getUsersPrefix()+lenaUid+
                    "/chats/"+chatId+"/lastMessage", msgId);

            postValues.put(DatabaseRefs.getUsersPrefix()+lenaUid+
                    "/chats/"+chatId+"/timestamp", ServerValue.TIMESTAMP);

            postValues.put(DatabaseRefs.getUsersPrefix()+peerUserId+
                    "/chats/"+chatId+"/key", chatId);

            postValues.put(DatabaseRefs.getUsersPrefix()+peerUserId+
                    "/chats/"+chatId+"/peerUid", lenaUid);

            postValues.put(DatabaseRefs.getUsersPrefix()+peerUserId+
                    "/chats/"+chatId+"/detail", "Lenachat");

            postValues.put(DatabaseRefs.getUsersPrefix()+peerUserId+
                    "/chats/"+chatId+"/lastMessage", msgId);

            postValues.put(DatabaseRefs.getUsersPrefix()+peerUserId+
                    "/chats/"+chatId+"/timestamp", ServerValue.TIMESTAMP);

            postValues.put(DatabaseRefs.getUsersPrefix()+peerUserId+
                    "/chats/"+chatId+"/unread/"+msgId, ServerValue.TIMESTAMP);
        }

        // On failure a message is shown; on success notifications and uploads follow. resetInput
        // runs after both, so the bar is cleared even when the write fails.
        dbRef.updateChildren(postValues, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError,
                                   DatabaseReference databaseReference)
            {
                if (databaseError!=null) {
                    if (baseListener !=null)
                        baseListener.showMessage(R.string.com_parse_ui_signup_failed_unknown_toast);
                }
                else {
                    // A chat push goes to the peer only when both peer fields are set and the peer
                    // is not the current user.
                    if (inputMode.equalsIgnoreCase("chat")) {
                        if (peerUserId!=null && peerId!=null)
                        {
                            if (!peerUserId.equalsIgnoreCase(DatabaseRefs.getLenaUid()))
                                PushNotificationSender.sendChatPushNotification(getContext(),
                                        new ArrayList<>(Arrays.asList(peerUserId)), m.getText(), msgId);
                        }
                    }

                    // The condition holds exactly when the mode is neither feed nor profile;
                    // inside it only comment mode sends a notification, to peerUserId with
                    // contextKey.
                    if ((!inputMode.equalsIgnoreCase("feed") ||
                            DatabaseRefs.getLenaUid()==null ||
                            !DatabaseRefs.getLenaUid().equalsIgnoreCase("733650678393016322"))
                            && !inputMode.equalsIgnoreCase("feed")
                            && !inputMode.equalsIgnoreCase("profile"))
                    {
                        if (inputMode.equalsIgnoreCase("comment"))
                            PushNotificationSender.sendCommentPushNotification(getContext(),
                                    new ArrayList<>(Arrays.asList(peerUserId)), m.getText(), contextKey);
                    }

                    // Each Runnable reads the URI fields when it runs. When this callback is on
                    // the UI thread, as Firebase database callbacks are by default, runOnUiThread
                    // runs the Runnable at once, before the resetInput below clears those fields.
                    if (videoUri!=null && videoAttached && getActivity()!=null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Every upload is given the database path of the URL field next to
                                // the message, under "messages/" in chat mode and directly under
                                // rootNode otherwise.
                                if (inputMode.equalsIgnoreCase("chat")) {
                                LenaFileUploadService.uploadPostVideo(getContext(), "LenaSendFragment",
                                        rootNode+"messages/"+msgId+"/videoUrl",
                                    videoUri.getPath(),null);
                                }
                                else {
                                    LenaFileUploadService.uploadPostVideo(getContext(),"LenaSendFragment",
                                        rootNode+msgId+"/videoUrl", videoUri.getPath(),null);
                                }
                            }
                        });
                    }

                    if (photoUri!=null && photoAttached && getActivity()!=null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (inputMode.equalsIgnoreCase("chat")) {
                                    LenaFileUploadService.uploadPostPhoto(getContext(), "LenaSendFragment",
                                        rootNode+"messages/"+msgId+"/photoUrl",
                                        photoUri.getPath(),null);
                                }
                                else {
                                    LenaFileUploadService.uploadPostPhoto(getContext(),"LenaSendFragment",
                                        rootNode+msgId+"/photoUrl", photoUri.getPath(),null);
                                }
                            }
                        });
                    }

                    if (thumbnailUri!=null && photoAttached && getActivity()!=null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (inputMode.equalsIgnoreCase("chat")) {
                                    LenaFileUploadService.uploadPostThumbnail(getContext(), "LenaSendFragment",
                                        rootNode+"messages/"+msgId+"/thumbnailUrl",
                                            thumbnailUri.getPath(),null);
                                }
                                else {
                                    LenaFileUploadService.uploadPostThumbnail(getContext(),"LenaSendFragment",
                                        rootNode+msgId+"/thumbnailUrl", thumbnailUri.getPath(),null);
                                }
                            }
                        });
                    }

                    if (audioUri!=null && audioAttached && getActivity()!=null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (inputMode.equalsIgnoreCase("chat")) {
                                    LenaFileUploadService.uploadPostAudio(getContext(), "LenaSendFragment",
                                        rootNode+"messages/"+msgId+"/audioUrl",
                                            audioUri.getPath(),null);
                                }
                                else {
                                    LenaFileUploadService.uploadPostAudio(getContext(),"LenaSendFragment",
                                        rootNode+msgId+"/audioUrl", audioUri.getPath(),null);
                                }
                            }
                        });
                    }
                }

                resetInput();
            }
        });
    }

    /**
     * Lets a host open the fragment straight into one action: "audio" clicks the mic, which starts
     * a recording, and "photo", "gallery" and "video" open the matching picker.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        if (sendType!=null) {
            if (sendType.equalsIgnoreCase("audio")) {
                if (micFab !=null) micFab.performClick();
            }
            else if (sendType.equalsIgnoreCase("photo")) {
                if (photoIcon !=null) photoIcon.performClick();
            }
            else if (sendType.equalsIgnoreCase("gallery")) {
                if (albumIcon !=null) albumIcon.performClick();
            }
            else if (sendType.equalsIgnoreCase("video")) {
                if (videoIcon !=null) videoIcon.performClick();
            }
        }
    }

    /**
     * Successful cases that send or start processing return early; a successful case that breaks,
     * and any code not listed, fall through to resetInput. A non-OK result deletes the pending
     * photo file, resets and may close the activity.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {

                // Reads the photoUri stored by pickPhoto, because this result carries no data; it
                // gives up when the username or images directory is missing.
                case 10:
                    if (photoUri ==null || username ==null || AppUtils.getImagesPath(getContext())==null)
                    {
                        break;
                    }

                    // The photo name is built like the audio name, by replacing "hash" and "date".
                    // The thumbnail path swaps "LenaPhoto" for "LenaThumbnail", so a template
                    // without that text gives both outputs the same path.
                    String tpl = ResourceUtils.getString(R.string.photo);
                    tpl=tpl.replace("hash",""+username.hashCode());
                    tpl=tpl.replace("date", ""+(new Date().getTime()));
                    String path = AppUtils.getImagesPath(getContext())+tpl;

                    // The task reports back through onImagesReady or onError on this fragment; 512
                    // and 96 are passed alongside the photo and thumbnail paths.
                    AsyncTask<Uri, Void, Bitmap> task = new ThumbnailTask(getContext(), this.photoUri,
                            512, path,
                            96,
                            path.replace("LenaPhoto","LenaThumbnail"), this,true);
                    // From HONEYCOMB on, the task uses the thread-pool executor, so it runs in
                    // parallel with other AsyncTasks instead of on the serial default.
                    if (Build.VERSION.SDK_INT >=
                            Build.VERSION_CODES.HONEYCOMB) {
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Uri[0]);
                    } else {
                        task.execute(new Uri[0]);
                    }
                    return;
                // The intent data, when present, replaces photoUri and marks it picked; without
                // data the earlier photoUri is processed instead.
                case 20:

                    if (data != null && data.getData() != null) {
                        photoUri = data.getData();
                        photoPicked = true;
                    }

                    if (photoUri == null || username == null
                            || AppUtils.getImagesPath(getContext()) == null)
                    {
                        break;
                    }

                    tpl = ResourceUtils.getString(R.string.photo);
                    tpl = tpl.replace("hash", "" + username.hashCode());
                    tpl = tpl.replace("date", "" + (new Date().getTime()));
                    path = AppUtils.getImagesPath(getContext()) + tpl;

                    task = new ThumbnailTask(getContext(), this.photoUri,
                            512, path,
                            96,
                            path.replace("LenaPhoto", "LenaThumbnail"), this, true);
                    if (Build.VERSION.SDK_INT >=
                            Build.VERSION_CODES.HONEYCOMB) {
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Uri[0]);
                    } else {
                        task.execute(new Uri[0]);
                    }
                    return;
                // The video goes out unprocessed and at once; with no stored videoUri the case
                // breaks and the input is reset.
                case 30:

                    if (videoUri != null) {
                        videoAttached = true;
                        sendMessage();
                        return;
                    }
                    break;
                // Turns the returned content URI into a file path and sends it as a video; if the
                // path cannot be resolved, nothing is sent and the input is reset.
                case 40:

                    if (data != null && data.getData() != null) {

                        Uri uri = data.getData();
                        path = AppUtils.getRealPathFromUri(getContext(), uri);
                        if (path != null) {
                            videoUri = Uri.fromFile(new File(path));
                            videoAttached = true;
                            sendMessage();
                            return;
                        }
                    }
                    break;

                case 60:
                    if (data != null && data.getData() != null) {

                        Uri uri = data.getData();
                        String uriString = uri.toString();
                        if (uriString.contains("images")) {

                            photoUri = uri;
                            photoPicked = true;
                            if (photoUri == null || username == null
                                    || AppUtils.getImagesPath(getContext()) == null)
                            {
                                break;
                            }

                            tpl = ResourceUtils.getString(R.string.photo);
                            tpl = tpl.replace("hash", "" + username.hashCode());
                            tpl = tpl.replace("date", "" + (new Date().getTime()));
                            path = AppUtils.getImagesPath(getContext()) + tpl;
                            task = new ThumbnailTask(getContext(), this.photoUri,
                                    512, path,
                                    96,
                                    path.replace("LenaPhoto", "LenaThumbnail"), this, true);

                            if (Build.VERSION.SDK_INT >=
                                    Build.VERSION_CODES.HONEYCOMB) {
                                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Uri[0]);
                            } else {
                                task.execute(new Uri[0]);
                            }
                            return;
                        } else if (uriString.contains("video")) {
                            path = AppUtils.getRealPathFromUri(getContext(), uri);
                            if (path != null) {
                                videoUri = Uri.fromFile(new File(path));
                                videoAttached = true;
                                sendMessage();
                                return;
                            }
                        }
                    }
                    break;
                // Result of BasePostActivity from onImagesReady. The photo is always marked
                // attached; an "AudioUri" extra adds audio, and a "Description" extra replaces the
                // text before sendMessage reads it.
                case 80:

                    if (data ==null || data.getStringExtra("AudioUri")==null) {
                        this.audioUri=null;
                        this.audioAttached=false;
                        this.photoAttached=true;
                        if (data!=null && data.getStringExtra("Description")!=null) {
                            this.inputText.setText(data.getStringExtra("Description"));
                        }
                        sendMessage();
                    }
                    else {
                        this.audioUri= Uri.parse(data.getStringExtra("AudioUri"));
                        this.audioAttached= this.audioUri !=null;
                        this.photoAttached=true;
                        if (data.getStringExtra("Description")!=null) {
                            this.inputText.setText(data.getStringExtra("Description"));
                        }
                        sendMessage();
                    }
                    return;
            }

            // Reached by every successful case that breaks, so an incomplete selection leaves no
            // attachment behind.
            resetInput();
        }
        else {
            // On cancel or failure the pending photoUri file is deleted and rescanned before the
            // state is cleared.
            AppUtils.deleteFileUri(photoUri);
            AppUtils.scanMediaUri(photoUri);

            resetInput();

            super.onActivityResult(requestCode, resultCode, data);
            // For these request codes, a "photo" or "video" send type closes the host, since the
            // activity was opened only for that capture.
            if (requestCode == 10 ||
                requestCode == 20 ||
                requestCode == 70 ||
                requestCode == 30 ||
                requestCode == 60 ||
                requestCode == 40 ||
                requestCode == 80)
            {
                if (sendType!=null &&  getActivity()!=null
                        && (sendType.equalsIgnoreCase("photo") ||
                            sendType.equalsIgnoreCase("video")))
                {
                    getActivity().finish();
                }
            }
        }
    }

    /**
     * The host must implement both InputListener and BaseActivityListener; otherwise attaching
     * throws a RuntimeException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof InputListener &&
                context instanceof BaseActivityListener)
        {
            recordListener = (InputListener) context;
            baseListener = (BaseActivityListener) context;
        } else {
            throw new RuntimeException(context.toString() +
                    " must implement LenaInputFragmentListener and mBaseActivityListener");
        }
    }

    /**
     * Without arguments no field is set, including tempAudioPath, so recording stays disabled;
     * initStorage runs either way.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        userTyped = false;
        if (getArguments()!=null) {
            inputMode = getArguments().getString("input_mode");
            rootNode = getArguments().getString("root_node");
            peerUserId = getArguments().getString("peer_user_id");
            peerId = getArguments().getString("peer_id");
            contextKey = getArguments().getString("context_key");
            contextUserKey = getArguments().getString("context_user_key");
            sendType = getArguments().getString("send_type");

            if (inputMode!=null) {
                if (inputMode.equalsIgnoreCase("chat")) {
                    hint = ResourceUtils.getString(R.string.chat_hint);
                }
                else if (inputMode.equalsIgnoreCase("feed") ||
                         inputMode.equalsIgnoreCase("profile")) {
                    hint = ResourceUtils.getString(R.string.post_hint);
                } else {
                    // Any mode other than chat, feed or profile gets the comment hint when it is
                    // "comment" and the generic message hint otherwise.
                    int hintId=inputMode.equalsIgnoreCase("comment") ?
                            R.string.comment_hint : R.string.message_hint;
                    hint = ResourceUtils.getString(hintId);
                }
            }

            audioDir = AppUtils.getAudioPath(getActivity());
            photoDir = AppUtils.getImagesPath(getActivity());
            videoDir = AppUtils.getVideoPath(getActivity());

            // The temporary recording sits in the audio directory under a fixed name, so each new
            // recording overwrites the previous one until the rename in toggleRecording.
            tempAudioPath = audioDir + ResourceUtils.getString(R.string.audio_tmp);
            username = (String) userPreference.getObject("lena_username");
        }

        initStorage();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // rootView must be assigned before bindViews, which reads it and returns early when it is
        // null.
        rootView = inflater.inflate(R.layout.fragment_lenasend,container,false);
        bindViews();
        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * After the base class handles setup, the host is told, with the context object passed through
     * unchanged.
     */
    @Override
    public void onSetupCompleted(PlayerInstance player, Object context, int totalTime)
    {
        super.onSetupCompleted(player, context, totalTime);

        if (recordListener !=null)
            recordListener.onSetupDone(this, hint, context);
    }

    @Override
    public void onSetupFailed(PlayerInstance player, Object context, String reason)
    {
        super.onSetupFailed(player, context, reason);
    }

    @Override
    public void onSetupStarted(PlayerInstance player, Object context) {
        super.onSetupStarted(player, context);
    }

    /**
     * For the recorder only, the bar switches to record mode with a green send button, hiding text
     * entry and the attachment icons.
     */
    @Override
    public void onStart(PlayerInstance player, Object context)
    {
        super.onStart(player, context);

        if (player instanceof LenaRecorderFab) {
            if (micFab !=null) micFab.show();
            if (micFab !=null) micFab.setImageResource(R.drawable.ic_send_white_24dp);

            if (micFab !=null && getActivity()!=null) {
                micFab.setBackgroundTintList(ColorStateList.
                        valueOf(ContextCompat.getColor(getActivity(),R.color.green)));
            }

            if (playProgressFab !=null) playProgressFab.setVisibility(View.GONE);
            if (timerText !=null) timerText.setVisibility(View.GONE);
            if (inputLayout!=null) inputLayout.setVisibility(View.GONE);
            if (recordLayout!=null) recordLayout.setVisibility(View.VISIBLE);

            if (cancelIcon !=null) cancelIcon.setVisibility(View.VISIBLE);
            if (photoIcon !=null) photoIcon.setVisibility(View.GONE);
            if (albumIcon !=null) albumIcon.setVisibility(View.GONE);
            if (videoIcon !=null) videoIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Same UI switch as onStart for the recorder; the host is then notified for any player, not
     * only the recorder.
     */
    @Override
    public void onStartCompleted(PlayerInstance player, Object context)
    {
        super.onStartCompleted(player, context);

        if (player instanceof LenaRecorderFab) {
            if (micFab !=null) micFab.show();
            if (micFab !=null) micFab.setImageResource(R.drawable.ic_send_white_24dp);

            if (micFab !=null && getActivity()!=null) {
                micFab.setBackgroundTintList(ColorStateList.
                        valueOf(ContextCompat.getColor(getActivity(),R.color.green)));
            }

            if (playProgressFab !=null) playProgressFab.setVisibility(View.GONE);
            if (timerText !=null) timerText.setVisibility(View.GONE);
            if (inputLayout!=null) inputLayout.setVisibility(View.GONE);
            if (recordLayout!=null) recordLayout.setVisibility(View.VISIBLE);

            if (cancelIcon !=null) cancelIcon.setVisibility(View.VISIBLE);
            if (photoIcon !=null) photoIcon.setVisibility(View.GONE);
            if (albumIcon !=null) albumIcon.setVisibility(View.GONE);
            if (videoIcon !=null) videoIcon.setVisibility(View.GONE);
        }

        if (recordListener !=null)
            recordListener.onStartDone(this, hint, context);
    }

    @Override
    public void onStartFailed(PlayerInstance player, Object context, String reason) {
        super.onStartFailed(player, context, reason);
    }

    /**
     * Stops the recorder, and if a recording is still marked as running, clicks cancel so
     * cancelRecording deletes the temp file (and may finish the activity) before the base onStop
     * runs.
     */
    @Override
    public void onStop() {
        if (recorderFab !=null) recorderFab.onFinish();
        if (recording) {
            if (cancelIcon !=null) cancelIcon.performClick();
        }
        super.onStop();
    }

    /**
     * When the recorder stops by itself, the recording is loaded from tempAudioPath and played
     * back while the record layout stays open. recording stays true, so the next mic press takes
     * the stop-and-send branch of toggleRecording.
     */
    @Override
    public void onStop(PlayerInstance player, Object context)
    {
        super.onStop(player, context);

        if (player instanceof LenaRecorderFab) {
            if (micFab !=null) micFab.show();
            if (micFab !=null) micFab.setImageResource(R.drawable.ic_send_white_24dp);

            if (micFab !=null && getActivity()!=null) {
                micFab.setBackgroundTintList(ColorStateList.
                        valueOf(ContextCompat.getColor(getActivity(),R.color.green)));
            }

            if (playProgressFab !=null) playProgressFab.setVisibility(View.VISIBLE);
            playUrl(tempAudioPath);

            // Clicking playFab starts playback of the loaded recording right after playUrl has
            // pointed the player at it.
            if (playFab!=null) playFab.performClick();

            if (timerText !=null) timerText.setVisibility(View.GONE);
            if (inputLayout!=null) inputLayout.setVisibility(View.GONE);
            if (recordLayout!=null) recordLayout.setVisibility(View.VISIBLE);

            if (cancelIcon !=null) cancelIcon.setVisibility(View.VISIBLE);
            if (photoIcon !=null) photoIcon.setVisibility(View.GONE);
            if (albumIcon !=null) albumIcon.setVisibility(View.GONE);
            if (videoIcon !=null) videoIcon.setVisibility(View.GONE);
        }
    }

    @Override
    public void onTeardown(PlayerInstance player, Object context)
    {
        super.onTeardown(player, context);
    }
}
