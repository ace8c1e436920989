/*
 * Holds the state of a message being composed in an activity and reacts to Recorder events.
 * setupUI prepares a fresh compose session: it hides the keyboard, clears any recorded audio and
 * loads the user preference, sending unregistered users to language selection. The Recorder
 * callbacks then reset the shared player fab on setup, record mode and cancel, while onRecordDone
 * keeps the recorded audio URI for sending.
 */
package ml.lenali.lenafrica.adapters;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import ml.lenali.lenafrica.Recorder;
import ml.lenali.lenafrica.user.account.LanguageSelectionActivity;
import ml.lenali.lenafrica.preferences.UserPreference;
import ml.lenali.lenaplayer.LenaPlayerFab;

public class LenaSendViewHolder implements Recorder.RecorderListener {

    public static final String TAG = "LenaSendViewHolder";

    public Activity mActivity;
    public UserPreference mLenaliUserPreference;
    public String mUsername;

    // Posting messages infos :
    public String mContextKey;
    protected Recorder mLenaSendFragment;
    protected LenaPlayerFab mLenaPlayerFab;
    protected FloatingActionButton mPlayerFab;
    protected ProgressBar mPlayProgressBar, mPlayInfiniteProgressBar;
    protected String mMessage;
    /**
     * Set only by onRecordDone and cleared by setupUI, so it tells whether mMessageRecAudioUri
     * holds a usable recording.
     */
    protected boolean mIsMessageAudioRecorded;
    protected Uri mMessageRecAudioUri;
    protected String mMessageRecAudioFileName;

    public LenaSendViewHolder(Activity activity) {
        this.mActivity = activity;
    }

    /**
     * Call this before recording starts: it resets mIsMessageAudioRecorded and
     * mMessageRecAudioUri, so a later call drops a finished recording. With no activity it returns
     * at once and every field keeps its Java default.
     */
    protected void setupUI() {

        View v;

        if (mActivity == null)
            return;

        // Remove keyboard service
        if ((v = mActivity.getCurrentFocus()) != null) {

            InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

        }

        // Set Default message values
        mIsMessageAudioRecorded = false;
        mMessageRecAudioUri = null;

        // Check lenali user
        mLenaliUserPreference = UserPreference.getInstance();
        mUsername = mLenaliUserPreference.getUsername();

        // A null username means no stored registration; the host activity is finished so the user
        // cannot post without one.
        if (mUsername == null) {
            // Force registration if the user is not registered
            Intent languageSelectionActivityIntent = new Intent(mActivity, LanguageSelectionActivity.class);
            mActivity.startActivity(languageSelectionActivityIntent);
            mActivity.finish();
        }
    }

    @Override
    public void onSetupDone(Recorder recorder, String mIntentAction, Object payload) {

        // Reset send fab button
        if (mLenaPlayerFab != null)
            mLenaPlayerFab.onReset();
    }

    @Override
    public void onRecordMode(Recorder recorder, String mIntentAction, String payload) {

        // Reset send fab button
        if (mLenaPlayerFab != null)
            mLenaPlayerFab.onReset();
    }

    @Override
    public void onRecordCancelled(Recorder recorder, String mIntentAction, String payload) {
        // Reset send fab button
        if (mLenaPlayerFab != null)
            mLenaPlayerFab.onReset();
    }

    /**
     * Only this callback marks audio as recorded; cancel and record-mode events leave the flag as
     * it was.
     */
    @Override
    public void onRecordDone(Recorder recorder, String mIntentAction, Uri messageAudioUri) {

        // Show audio has been recorded
        mIsMessageAudioRecorded = true;
        mMessageRecAudioUri = messageAudioUri;
    }

    @Override
    public void onStartDone(Recorder recorder, String mIntentAction, Object payload) {
    }
}
