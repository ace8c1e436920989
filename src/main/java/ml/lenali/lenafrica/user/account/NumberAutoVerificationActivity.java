/*
 * Shows the automatic phone number verification screen. onCreate inflates its content into the
 * main form, hides the fab and reads the phone number from the session username. clickNavButton
 * starts a countdown for that number with a plus prefix. When the timer ends while the activity is
 * still alive, fallbackToSms shows the SMS hint and closes the screen. Pressing back twice within
 * 2000 ms opens manual verification instead.
 */
package ml.lenali.lenafrica.user.account;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import ml.lenali.lenafrica.ProgressActivity;
import ml.lenali.lenafrica.R;
import ml.lenali.lenaplayer.AudioPlayer;
import ml.lenali.lenaplayer.CountdownTimers;

/**
 * Automatic verification of the mobile phone number
 */
public class NumberAutoVerificationActivity extends ProgressActivity
        implements AudioPlayer.PlayerUiListener, CountdownTimers.TimerViewListener {

    /**
     * Session username used as the phone number. It is stored without the plus sign, which is
     * added when verification starts.
     */
    private String phoneNumber;

    private void startAutoVerification(String phoneNumber) {

        // Use a strong color for the hint
        hintView.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
        hintView.setText(R.string.setup_auto_number_verification_hint);
        // The 18000 ms countdown gives automatic verification its time window; onTimerFinish falls
        // back when it runs out.
        startPlayback(18000,
                R.string.auto_number_verification_failed);
    }

    @Override
    public void onTimerTick(CountDownTimer timer, long millisUntilFinished, boolean tts, int mux,
                        String uttId) {
        if (!isFinishing()) {
            if (!getSupportFragmentManager().isDestroyed()) {
            }
        }
    }

    @Override
    public void onTimerFinish() {
        // Guarded so that a timer ending after finish or after the fragment manager is torn down
        // does nothing.
        if (!isFinishing() && !getSupportFragmentManager().isDestroyed()) {
            fallbackToSms();
        }
    }

    /**
     * Creates the countdown timer shown while waiting for the verification
     * @param duration In milliseconds
     */
    @Override
    public void createTimer(int duration) {
        // The countdown drives secondaryText and progressBar2, so bindProgressBar must have bound
        // both views before this is called.
        timer = CountdownTimers.createCountdown(duration, secondaryText, progressBar2, true, this);
    }

    @Override
    protected void clickNavButton() {
        super.clickNavButton();
        // Without a stored username there is no number to verify, and the generic signup-failed
        // error is shown instead.
        if (phoneNumber != null) {
            startAutoVerification("+" + phoneNumber);
        }
        else {
            showErrorMessage(R.string.com_parse_ui_signup_failed_unknown_toast);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        secondaryContent =
                (LinearLayout) findViewById(R.id.main_form);
        LinearLayout contentView = (LinearLayout) View.inflate(this, R.layout.content_number_auto_verification, null);
        secondaryContent.addView(contentView);

        //rebind the views
        bindViews();

        phoneNumber = session.getUsername();
        String formattedPhoneNumber = "+" +phoneNumber;

        fab.setVisibility(View.GONE);
        if (hintView != null) {
            hintView.setText(R.string.setup_auto_number_verification_hint);
        }
    }

    @Override
    protected void bindProgressBar() {
        secondaryText = topCard.findViewById(R.id.progress_timer_text);
        secondaryText.setVisibility(View.VISIBLE);
        progressBar2 =
                (ProgressBar) topCard.findViewById(R.id.progress_timer);
        progressBar2.setProgress(100);

    }

    @Override
    public void onBackPressed() {
        // needsSetup serves as the back-press flag. The first press shows a hint and sets it, and
        // a Handler clears it after 2000 ms. A second press within that window hides the progress
        // and opens manual verification.
        if (!needsSetup) {
            showShortMessage(getResources().getString(R.string.press_back_again_back));
            needsSetup = true;

            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    needsSetup = false;
                }
            }, 2000);
        }
        else {
            hideProgress();
            openManualVerification();
        }

    }

    /**
     * Opens the manual phone number verification
     */
    protected void openManualVerification() {
        Intent intent = new Intent(this, NumberVerificationActivity.class);
        // The same flag-audio extras as the login profile screen are passed when a local language
        // is set.
        if ((String)session.getObject("lena_local_language") != null) {
            intent.putExtra("audio_type", "resource");
            intent.putExtra("audio_resource_prefix", "setup_country_flag_");
        }
        startActivity(intent);
        finish();
    }

    /**
     * Fall back to standard SMS verification
     */
    public synchronized void fallbackToSms() {

        // Only shows the SMS hint, hides the progress and finishes. It does not open another
        // screen itself.
        showToast(getResources().getString(R.string.setup_sms_number_verification_hint));
        hideProgress();
        finish();
    }

}
