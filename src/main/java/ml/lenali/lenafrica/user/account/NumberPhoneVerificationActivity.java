/*
 * Runs the SMS step of phone sign-up with Firebase phone authentication. On creation it reads the
 * stored number and adds a plus. If no Firebase user exists it asks the provider to send a code;
 * otherwise it goes straight to the signed-in state. Provider callbacks, the countdown timer and
 * sign-in results all pass through applyStateWithCredential, which enables or disables the code
 * field and buttons, updates the hint and timer views, and clears two session flags whenever no
 * user is passed. A typed code becomes a credential using the verificationId from onCodeSent; a
 * successful sign-in opens the profile screen and finishes this one.
 */
package ml.lenali.lenafrica.user.account;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.FirebaseTooManyRequestsException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;

import java.util.concurrent.TimeUnit;

import ml.lenali.lenafrica.LenaliApplication;
import ml.lenali.lenafrica.ProgressActivity;
import ml.lenali.lenafrica.R;
import ml.lenali.lenafrica.core.utils.ResourceUtils;
import ml.lenali.lenaplayer.AudioPlayer;
import ml.lenali.lenaplayer.CountdownTimers;

/**
 * Acts as its own click listener for the submit and resend buttons, and is passed as the listener
 * when the countdown is created, so expiry arrives in onTimerFinish.
 */
public class NumberPhoneVerificationActivity extends ProgressActivity implements
  AudioPlayer.PlayerUiListener, CountdownTimers.TimerViewListener, View.OnClickListener{

  /**
   * Screen states handled by applyStateWithCredential. STATE_VERIFY_SUCCESS is entered only from
   * onVerificationCompleted, and STATE_CODE_AUTO_RETRIEVAL_TIMEOUT only from onTimerFinish.
   */
  private static final int STATE_INITIALIZED = 1;
  private static final int STATE_CODE_SENT = 2;
  private static final int STATE_VERIFY_FAILED = 3;
  private static final int STATE_VERIFY_SUCCESS = 4;
  private static final int STATE_VERIFY_FAILED_INVALID = 5;
  private static final int STATE_SIGNIN_SUCCESS = 6;
  private static final int STATE_CODE_AUTO_RETRIEVAL_TIMEOUT = 7;

  /**
   * Bundle key under which verifyInProgress is saved and restored across recreation; a missing key
   * reads back as false.
   */
  private static final String KEY_VERIFY_IN_PROGRESS = "key_verify_in_progress";

  private FirebaseAuth firebaseAuth;
  private PhoneAuthProvider.ForceResendingToken resendToken;
  private PhoneAuthProvider.OnVerificationStateChangedCallbacks verificationCallbacks;
  /**
   * Filled only by onCodeSent, together with resendToken. Both stay null until the provider
   * reports a sent code, and submitCode refuses to build a credential while this is null.
   */
  private String verificationId;
  private AppCompatEditText codeInput;

  private AppCompatButton resendButton;
  private AppCompatButton callButton;

  /**
   * Set true near the end of onCreate so the onStart that follows at once skips its resend check.
   * onStart then clears it, so later restarts do run the check.
   */
  protected boolean skipStart;

  /**
   * Digits read from the session username in onCreate. formattedPhone is the same value with a
   * leading plus, and every send and resend uses it.
   */
  private String phoneDigits;
  private String formattedPhone;

  //Alpha constant values
  private AlphaAnimation buttonAnimation = new AlphaAnimation(1F,0.8F);

  // Track whether the verification process is in progress
  private boolean verifyInProgress = false;

  /**
   * Besides the base cancellation, hides the countdown text and empties and hides the secondary
   * progress bar. Each view is null-checked, so the call does nothing to views that were not
   * found.
   */
  @Override public void cancelTimer() {
    super.cancelTimer();
    if (this.secondaryText != null) {
      this.secondaryText.setVisibility(View.GONE);
    }
    if (progressBar2 != null) {
      progressBar2.setProgress(0);
    }
    if (progressBar2 != null) {
      progressBar2.setVisibility(View.GONE);
    }
  }

  /**
   * After the base handling, reports a sign-up failure when no phone digits were read from the
   * session.
   */
  @Override protected void clickNavButton() {
    super.clickNavButton();
    if (phoneDigits == null) {
      showErrorMessage(R.string.com_parse_ui_signup_failed_unknown_toast);
    }
  }

  /**
   * Hands the countdown text, the bar and this activity as listener to the helper; the result
   * replaces the inherited timer field.
   */
  @Override public void createTimer(int duration) {
    timer = CountdownTimers.createCountdown(duration, secondaryText,
      progressBar2, true, this);
  }

  /**
   * Finds the timer views inside topCard rather than the activity layout and starts them visible
   * with a full bar, matching what startTimer sets.
   */
  @Override protected void bindProgressBar() {
    // Starting view setttings of progress and timer
    secondaryText = topCard.findViewById(R.id.progress_timer_text);
    secondaryText.setVisibility(View.VISIBLE);
    progressBar2 = topCard.findViewById(R.id.progress_timer);
    progressBar2.setProgress(100);
    progressBar2.setVisibility(View.VISIBLE);
  }

  /**
   * Counterpart of cancelTimer: shows the countdown text and shows the bar filled to 100.
   */
  @Override public void startTimer() {
    super.startTimer();
    if (this.secondaryText != null) {
      this.secondaryText.setVisibility(View.VISIBLE);
    }
    if (progressBar2 != null) {
      progressBar2.setProgress(100);
    }
    if (progressBar2 != null) {
      progressBar2.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Left empty, so any call to show progress has no visible effect on this screen; hideProgress
   * below is empty as well.
   */
  @Override protected void showProgress(boolean save) {
  }

  @Override public void bindViews() {
    super.bindViews();
    codeInput = findViewById(R.id.verification_code);
    if (codeInput != null){
      codeInput
        .setOnEditorActionListener(new TextView.OnEditorActionListener() {
          @Override
          public boolean onEditorAction(TextView textView, int id,
            KeyEvent keyEvent) {
            // Submits on either a hardware Enter key event or the keyboard's Done action.
            // Returning false leaves the action unconsumed, so the framework's default handling
            // still runs.
            if ((keyEvent != null && (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER))
              || (id == EditorInfo.IME_ACTION_DONE)) {
              // Done performing action, submit the entered code
              submitCode();
            }
            return false;
          }
        });
    }
    resendButton = findViewById(R.id.button_resend);
    callButton = findViewById(R.id.button_call);

    if (fab != null) {
      fab.setOnClickListener(this);
    }
    if (resendButton != null) {
      resendButton.setOnClickListener(this);
    }
    if (resendButton != null) {
      callButton.setOnClickListener(this);
    }

    // Chat and phone icons are drawn on the right-hand side of the resend and call buttons at
    // their intrinsic size.
    Drawable iconChat;
    iconChat =  ContextCompat.getDrawable(this,
        R.drawable.ic_chat_white_18dp);
    if (resendButton != null) {
      resendButton.setCompoundDrawablesWithIntrinsicBounds(null,
      null, iconChat, null);
    }

    Drawable iconPhone;
    iconPhone = ContextCompat.getDrawable(this,
      R.drawable.ic_call_white_18dp);
    if (callButton != null) {
      callButton.setCompoundDrawablesWithIntrinsicBounds(null,
      null, iconPhone, null);
    }

  }

  /**
   * Back needs two presses within 2000 ms. The first press only shows a hint and sets needsSetup,
   * and a Handler clears it after the delay; a press while it is still set returns to number
   * entry. For example, presses 1.5 s apart go back, while presses 2.5 s apart each just show the
   * hint.
   */
  @Override public void onBackPressed() {
    if (needsSetup) {
      hideProgress();
      openNumberVerification();
    } else {
      showShortMessage(getResources()
        .getString(R.string.press_back_again_back));
      needsSetup = true;
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          needsSetup = false;
        }
      }, 2000);
    }
  }

  /**
   * Resend reuses the stored number and the latest token from onCodeSent; the floating action
   * button submits the typed code. Ids without a case are ignored.
   */
  @Override public void onClick(View v) {
    switch (v.getId()) {
      case R.id.button_resend:
        v.startAnimation(buttonAnimation);
        resendVerificationCode(formattedPhone, resendToken);
        break;
      case R.id.main_fab:
        submitCode();
        break;
    }
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Restores verifyInProgress before the send check at the end of this method reads it.
    if (savedInstanceState != null) {
      onRestoreInstanceState(savedInstanceState);
    }

    // The code form is inflated into main_form first, and bindViews must run after that so the
    // code field and buttons can be found. Several states in applyStateWithCredential dereference
    // codeInput without a check.
    secondaryContent = findViewById(R.id.main_form);

    LinearLayout container = (LinearLayout) View
      .inflate(this, R.layout.content_number_phone_verification, null);
    secondaryContent.addView(container);

    bindViews();

    phoneDigits = session.getUsername();
    // Adding a plus to the stored digits gives the international form that is passed to the
    // provider.
    formattedPhone = "+" + phoneDigits;

    fab.setVisibility(View.VISIBLE);
    if (hintView !=null){
      hintView.setText(R.string.setup_sms_code_verification_hint);
    }

    firebaseAuth = FirebaseAuth.getInstance();

    // Built once and passed to both sendVerificationCode and resendVerificationCode, so every
    // provider event for either call lands in these methods.
    verificationCallbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
      @Override
      public void onCodeSent(String verificationIdVal,
        PhoneAuthProvider.ForceResendingToken token) {
        // Keeps the id needed to turn a typed code into a credential, and the token that lets
        // resend force a new SMS.
        verificationId = verificationIdVal;
        resendToken = token;
        applyStateForCurrentUser(STATE_CODE_SENT);
      }

      @Override
      public void onVerificationCompleted(PhoneAuthCredential credential) {
        // Automatic retrieval or instant validation produced a credential without any typing. The
        // success state fills the code field, then the credential is signed in the same way as a
        // typed one.
        verifyInProgress = false;
        applyCredentialState(STATE_VERIFY_SUCCESS, credential);
        signInWithCredential(credential);
      }

      @Override public void onVerificationFailed(FirebaseException e) {
        verifyInProgress = false;
        // Only a quota error sends the user back to number entry. Every failure, including one of
        // neither listed type, which gets no extra toast, still ends in STATE_VERIFY_FAILED.
        if (e instanceof FirebaseAuthInvalidCredentialsException) {
          showShortMessage(LenaliApplication.getInstance()
            .getApplicationContext().getResources()
            .getString(R.string.setup_sms_code_invalid_number));
        } else if (e instanceof FirebaseTooManyRequestsException) {
          showShortMessage(LenaliApplication.getInstance()
            .getApplicationContext().getResources().getString(
              R.string.setup_sms_code_quota_exceeded));
          openNumberVerification();
        }
        applyStateForCurrentUser(STATE_VERIFY_FAILED);
      }
    };

    skipStart = true;
    // An existing Firebase user skips sending entirely and goes to the signed-in state, which
    // opens the profile screen. Otherwise a code is sent only if no verification was restored as
    // in progress.
    FirebaseUser currentUser = firebaseAuth.getCurrentUser();

    if (currentUser == null) {
      applyStateForCurrentUser(STATE_INITIALIZED);
      if (!verifyInProgress && hasPhoneNumber()) {
        sendVerificationCode(formattedPhone);
      }
    } else {
      applyState(STATE_SIGNIN_SUCCESS, currentUser);
    }
  }

  @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    verifyInProgress = savedInstanceState.getBoolean(KEY_VERIFY_IN_PROGRESS);
  }

  @Override protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putBoolean(KEY_VERIFY_IN_PROGRESS, verifyInProgress);
  }

  /**
   * On restarts after the first, a verification still marked in progress with no signed-in user is
   * started again with a fresh send. A user who is already signed in moves on to the profile
   * screen.
   */
  @Override public void onStart() {
    super.onStart();
    if (!skipStart) {
      FirebaseUser currentUser = firebaseAuth.getCurrentUser();
      if (currentUser == null) {
        if (verifyInProgress && hasPhoneNumber()) {
          sendVerificationCode(formattedPhone);
        }
      } else {
        applyState(STATE_SIGNIN_SUCCESS, currentUser);
      }
    }
    skipStart = false;
  }

  @Override public void hideProgress() {
  }

  @Override
  public void onTimerTick(CountDownTimer countdownTimer, long millis,
    boolean starting, int countdownStatus, String progressText) {
    if (!isFinishing()) {
      if (getSupportFragmentManager().isDestroyed()) {
        return;
      }
    }
  }

  /**
   * When a local language is stored in the session, adds extras naming resource audio and a prefix
   * for the next screen. In either case this activity finishes, so Back does not return to it.
   */
  public void openLoginProfile() {

    Intent callingIntent = new Intent(this, LoginProfileActivity.class);
    String playlistType = (String) session
      .getObject("lena_local_language");
    if (playlistType != null){
      callingIntent.putExtra("audio_type", "resource");
      callingIntent.putExtra("audio_resource_prefix","setup_profile_title_");
    }
    this.startActivity(callingIntent);
    finish();
  }

  /**
   * Same pattern as openLoginProfile, but targets number entry with a different audio prefix and
   * builds the intent from the application context.
   */
  protected  void openNumberVerification() {

    Intent callingIntent = new Intent(LenaliApplication
      .getInstance().getApplicationContext(),
      NumberVerificationActivity.class);
    String playlistType = (String) session
      .getObject("lena_local_language");
    if (playlistType != null){
      callingIntent.putExtra("audio_type", "resource");
      callingIntent.putExtra("audio_resource_prefix","setup_country_flag_");
    }
    this.startActivity(callingIntent);
    finish();
  }

  /**
   * When the visible countdown expires, marks verification as no longer in progress, hides the
   * timer views, and enables resend and the code field through the timeout state. Nothing runs
   * while the activity is finishing or once the fragment manager is destroyed.
   */
  @Override
  public void onTimerFinish() {
    if (!isFinishing()){
      if (getSupportFragmentManager().isDestroyed()) {
        return;
      }
      verifyInProgress = false;
      if (this.secondaryText != null) {
        this.secondaryText.setVisibility(View.GONE);
      }
      if (progressBar2 != null) {
        progressBar2.setProgress(0);
      }
      if (progressBar2 != null) {
        progressBar2.setVisibility(View.GONE);
      }
      applyStateForCurrentUser(STATE_CODE_AUTO_RETRIEVAL_TIMEOUT);
    }
  }

  /**
   * Passes no credential, which only matters in STATE_VERIFY_SUCCESS; in practice it is used for
   * sign-in success with a known user.
   */
  private void applyState(int state, FirebaseUser firebaseUser) {
    applyStateWithCredential(state, firebaseUser, null);
  }

  /**
   * Each case sets which of the submit button, resend, call and code field are enabled, sets the
   * hint text, and in most cases cancels the timer. Every view handed to enableViews or
   * disableViews must be non-null. After the switch, a null firebaseUser clears the two session
   * flags, so applyCredentialState, which always passes null, always clears them.
   */
  private void applyStateWithCredential(int state, FirebaseUser firebaseUser,
    PhoneAuthCredential credential) {

    switch (state) {
      case STATE_INITIALIZED: // Reset views
        // Disable input views
        disableViews(fab, resendButton, callButton, codeInput);
        // Reset fields
        codeInput.setText(null);
        codeInput.setError(null);
        // Reset TextView fields
        if (hintView != null){
          hintView.setText(R.string.setup_sms_code_verification_hint);
        }
        cancelTimer();
        session.removeValue("lena_face_signed_in");
        session.removeValue("lena_face_logged_in");
        break;

      // Resend stays disabled while a code is pending. It is enabled again by a failure, an
      // invalid code or timer expiry.
      case STATE_CODE_SENT:
        // Enable verify button and code input
        enableViews(fab, codeInput);
        // Disable resend buttons
        disableViews(resendButton, callButton);
        showToast(ResourceUtils
          .getString(R.string.setup_sms_code_sent));
        break;

      case STATE_VERIFY_FAILED:
        // Re-enable resend button and code input
        enableViews(fab, resendButton, codeInput);
        // Disable call button
        disableViews(callButton);
        // Show Message
        if (hintView != null) {
          hintView.setText(R.string.number_verification_failed);
        }
        showMessage(R.string.number_verification_failed);
        // Cancel timer
        cancelTimer();
        break;
      // The code field shows the SMS code when the credential carries one. Otherwise it shows a
      // notice, since an instantly validated credential has no SMS code.
      case STATE_VERIFY_SUCCESS:
        enableViews(fab);
        disableViews(resendButton, callButton, codeInput);
        // Show the verified number
        if (hintView != null) {
          hintView.setText(getResources()
            .getString(R.string.number_verification_ok)
            .replace("%s", formattedPhone));
        }
        cancelTimer();
        if (credential != null) {
          if (credential.getSmsCode() != null) {
            codeInput.setText(credential.getSmsCode());
          } else {
            codeInput.setText(R.string.setup_sms_instant_validation);
          }
        }
        break;
      case STATE_VERIFY_FAILED_INVALID:
        // Show Message
        enableViews(fab, resendButton, codeInput);
        disableViews(callButton);
        showMessage(R.string.setup_sms_code_invalid_code);
        cancelTimer();
        if (playerFab != null) {
          playerFab.onReset();
        }
        session.removeValue("lena_face_signed_in");
        session.removeValue("lena_face_logged_in");
        break;
      // Shows the verified number both in the hint and as a toast, with formattedPhone replacing
      // the %s placeholder.
      case STATE_SIGNIN_SUCCESS:
        // Disable all input views
        disableViews(fab, resendButton, callButton, codeInput);
        codeInput.setError(null);
        if (hintView != null) {
          hintView.setText(
            getResources().getString(R.string.number_verification_ok)
              .replace("%s", formattedPhone));
        }
        // Show forward verification message
        showToast(
          getResources().getString(R.string.number_verification_ok)
            .replace("%s", formattedPhone));
        cancelTimer();
        // Release player
        if (playerFab != null) {
          playerFab.onReset();
        }
        // With the number verified, the profile screen opens at once.
        openLoginProfile();
        break;
        // Timer expiry enables resend and the code field but cancels nothing, because
        // onTimerFinish has already hidden the timer views.
        case STATE_CODE_AUTO_RETRIEVAL_TIMEOUT:
          enableViews(fab, resendButton, codeInput);
          disableViews(callButton);
          break;
      }
    if (firebaseUser == null) {
      session.removeValue("lena_face_signed_in");
      session.removeValue("lena_face_logged_in");
    }
  }

  private void applyCredentialState(int state, PhoneAuthCredential credential) {
    applyStateWithCredential(state, null, credential);
  }

  /**
   * Disabled buttons also get the light primary background, while enableViews gives enabled ones
   * the primary background; other views only change their enabled state.
   */
  private void disableViews(View... views) {
    for (View view : views) {
      view.setEnabled(false);
      if (view instanceof AppCompatButton) {
        view.setBackgroundResource(R.color.colorPrimaryLight);
      }
    }
  }

  private void enableViews(View... views) {
    for (View view : views) {
      view.setEnabled(true);
      if (view instanceof AppCompatButton) {
        view.setBackgroundResource(R.color.colorPrimary);
      }
    }
  }

  private boolean hasPhoneNumber() {
    return formattedPhone != null && !formattedPhone.isEmpty();
  }

  /**
   * Uses whichever user Firebase holds at call time, so the session flags are cleared here only
   * when nobody is signed in.
   */
  private void applyStateForCurrentUser(int state) {
    applyStateWithCredential(state, firebaseAuth.getCurrentUser(), null);
  }

  /**
   * Sends the number to the provider with a 60 second timeout and this activity for callback
   * binding. It then marks verification in progress, so onSaveInstanceState and a later onStart
   * see a send that has not completed, clears any error on the code field and restarts the
   * countdown.
   */
  private void sendVerificationCode(String phoneNumber) {
    PhoneAuthProvider.getInstance().verifyPhoneNumber(
      phoneNumber // Phone number to verify
      , 60L
      // Timeout duration
      , TimeUnit.SECONDS // Unit of timeout
      , this
      // Activity (for callback binding)
      , verificationCallbacks);
    verifyInProgress = true;
    if (codeInput != null) {
      codeInput.setError(null);
    }
    cancelTimer();
    // The visible countdown runs 33000 ms, which is shorter than the 60 s given to the provider.
    // When it ends, onTimerFinish moves to the timeout state and enables resend, even though the
    // provider may still deliver a result later.
    createTimer(33000);
    startTimer();
  }

  /**
   * Same as sendVerificationCode, except that it passes the resend token, which asks the provider
   * to send a new SMS instead of reusing the pending one.
   */
  private void resendVerificationCode(String phoneNumber,
    PhoneAuthProvider.ForceResendingToken token) {
    PhoneAuthProvider.getInstance().verifyPhoneNumber(phoneNumber // Phone number to verify
      , 60L
      // Timeout duration
      , TimeUnit.SECONDS // Unit of timeout
      , this
      // Activity (for callback binding)
      , verificationCallbacks, token); // ForceResendingToken from callbacks
    verifyInProgress = true;
    if (codeInput != null) {
      codeInput.setError(null);
    }
    // Resets the text and bar before createTimer replaces the timer field with a fresh 33000 ms
    // countdown.
    cancelTimer();
    createTimer(33000);
    startTimer();
  }

  private void submitCode() {
    if (codeInput == null) {
      return;
    }

    String code = codeInput.getText().toString();
    // An empty field sets an inline error and stops, so nothing reaches the provider.
    if (TextUtils.isEmpty(code)) {
      codeInput.setError(ResourceUtils.getString(R.string.error_empty));
      return;
    }
    // verificationId is only filled in by onCodeSent. Until that callback runs, no credential is
    // built.
    if (verificationId == null) {
      showMessage(R.string.number_verification_failed);
      return;
    }
    verifyCode(verificationId, code);
  }

  /**
   * getCredential only pairs the id with the code; whether the code is right is decided when
   * signInWithCredential completes.
   */
  private void verifyCode(String verificationId, String code) {
    PhoneAuthCredential credential = PhoneAuthProvider.getCredential(verificationId, code);
    signInWithCredential(credential);
  }

  /**
   * The listener is bound to this activity, so the Task API removes it when the activity stops. On
   * success the returned user moves to the signed-in state. On failure, a wrong code sets an
   * inline error, and every failure moves to STATE_VERIFY_FAILED_INVALID, which enables resend and
   * the code field again.
   */
  private void signInWithCredential(PhoneAuthCredential credential) {
    firebaseAuth.signInWithCredential(credential)
      .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
        @Override public void onComplete(@NonNull Task<AuthResult> task) {
          if (task.isSuccessful()) {
            FirebaseUser user = task.getResult().getUser();
            applyState(STATE_SIGNIN_SUCCESS, user);
          } else {
            if (task.getException() instanceof FirebaseAuthInvalidCredentialsException) {
              codeInput.setError(
                ResourceUtils.getString(R.string.setup_sms_code_invalid_code));
            }
            applyStateForCurrentUser(STATE_VERIFY_FAILED_INVALID);
          }
        }
      });
  }
}
