/*
 * Base activity for wizard-style screens that swap a content form for a spinner while something
 * waits. showProgress(true) hides the floating action button, starts the countdown if one was
 * created, and fades the form out while showing progressBar2; showProgress(false) reverses this
 * and cancels the timer. On resume, when awaitingPlayback is set, DelayTask keeps the spinner up
 * for one second, then hides it and clicks playFab. startPlayback creates a countdown whose end
 * reports messageRes as an error. bindViews must run before showProgress, since contentForm and
 * topCard are used without null checks.
 */
package ml.lenali.lenafrica;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import ml.lenali.lenafrica.user.account.LanguageSelectionActivity;
import ml.lenali.lenafrica.user.account.NumberAutoVerificationActivity;
import ml.lenali.lenaplayer.AudioPlayer;
import ml.lenali.lenaplayer.CountdownTimers;

public abstract class ProgressActivity extends BaseCompatActivity implements
        CountdownTimers.TimerViewListener, AudioPlayer.PlayerUiListener {
    /**
     * String resource shown by onTimerFinish; set by startPlayback, with a default set in
     * onCreate.
     */
    protected int messageRes;
    protected CountDownTimer timer;
    protected LinearLayout contentForm;
    protected AudioPlayer player;
    /**
     * The pending DelayTask, set back to null when it finishes or is cancelled.
     */
    protected DelayTask loadTask;
    protected AppCompatTextView hintView;
    protected AppCompatImageView pinIcon;
    protected ProgressBar progressBar2;
    protected FloatingActionButton fab;
    protected AudioPlayer.PlayerUiListener playerCallback;
    protected CardView topCard;
    protected LinearLayout secondaryContent;
    protected AppCompatTextView secondaryText;

    /**
     * Stores the message first so that onTimerFinish reports the text for this call; the view changes
     * are posted to the UI thread so this may be called from any thread.
     */
    public void startPlayback(final int millis, int res ) {
        messageRes = res;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				createTimer(millis);
				showProgress(true);
			}
		});
	}
	
	@Override
	public void onTimerTick(CountDownTimer timer, long timePassed, boolean isPreloading, int count, String hint) {
	}

	@Override
	public void onTimerFinish() {
		// Runs when the countdown ends without hideProgress having cancelled it, turning the wait
		// into an error with the current messageRes.
		showErrorMessage(messageRes);
	}

	/**
	 * The parameter shadows the field, so any message can be shown here without changing the
	 * field.
	 */
	public void showErrorMessage(final int messageRes) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showProgress(false);
				showMessage(messageRes);
			}
		});
	}

	@Override
	public void onPlayerStarted(AudioPlayer player, Object soundUri, FloatingActionButton fab, AppCompatTextView timerText, AppCompatTextView maxText, ProgressBar scrubber) {
	}

	@Override
	public void onPlayerStopped(AudioPlayer player, Object o, FloatingActionButton fab, AppCompatTextView timerText, AppCompatTextView maxText, ProgressBar scrubber) {
	}

	public void createTimer(int time) {
		// Passes this activity, which implements the timer listener, and stores the timer in the
		// field that startTimer and cancelTimer act on.
		timer = CountdownTimers.createCountdown(time, null, null,true,this);
	}

	protected void showProgress(final boolean show) {
		FloatingActionButton button = fab;

		if (show) {
			if (button != null) button.hide();
			startTimer();
		} else {
			// The two account screens, NumberAutoVerificationActivity and
			// LanguageSelectionActivity, keep the button hidden after progress ends.
			if (button != null)
				if (!(this instanceof NumberAutoVerificationActivity ||
						this instanceof LanguageSelectionActivity)) button.show();
			cancelTimer();
		}

		// The hint color is reapplied on every toggle from getTextColorRes, which subclasses can
		// override.
		if(hintView != null){
			hintView.setTextColor(ContextCompat.getColor(this,getTextColorRes()));
		}

		// API 13 and up fade the views over the platform short animation time; older versions only
		// switch visibility.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
			int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
			// The pin icon is hidden in both the show and hide cases.
			if (pinIcon != null) pinIcon.setVisibility(View.GONE);
			contentForm.setVisibility(show ? View.GONE : View.VISIBLE);
			contentForm.animate().setDuration(shortAnimTime).alpha(
					show ? 0.0f : 1.0f).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					// Reapplies the visibility for this call's show value once the fade completes.
					contentForm.setVisibility(show ? View.GONE : View.VISIBLE);
					if (pinIcon != null)  pinIcon.setVisibility(View.GONE);
				}
			});

			if (progressBar2 != null) {
				progressBar2.setVisibility(show ? View.VISIBLE : View.GONE);
				progressBar2.animate().setDuration(shortAnimTime).alpha(
						show ? 1.0f : 0.0f).setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						progressBar2.setVisibility(show ? View.VISIBLE : View.GONE);
					}
				});
			}


		} else {
			if (progressBar2 != null) {
				progressBar2.setVisibility(show ? View.VISIBLE : View.GONE);
			}
			contentForm.setVisibility(show ? View.GONE : View.VISIBLE);
			if (pinIcon != null) pinIcon.setVisibility(View.GONE);
		}

	}
	@Override
	public void bindViews() {
		super.bindViews();
        // playerCallback points at this activity, which implements PlayerUiListener with empty
        // callbacks for subclasses to override.
        playerCallback = this;
        topCard = findViewById(R.id.top_card);
        if (topCard != null) {
            hintView = topCard.findViewById(R.id.hint);
            pinIcon = topCard.findViewById(R.id.pin);
        }

		// bindProgressBar reads topCard, so it must follow the topCard lookup; a layout without
		// top_card makes it throw NullPointerException.
		bindProgressBar();
		contentForm = findViewById(R.id.content_form);
		fab = findViewById(R.id.main_fab);
	}

	protected void clickNavButton(){
		// playFab can be null, and the click is then skipped.
		if(playFab != null){
			playFab.performClick();
		}
	}

	public void cancelTimer(){
		if(timer != null){
			timer.cancel();
		}
	}

	public int getTextColorRes(){
		return R.color.colorPrimary;
	}

	public void startLoadTask(){
		// Does nothing unless awaitingPlayback is set.
		if(awaitingPlayback){
			showProgress(true);
			loadTask = new DelayTask(this);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				// THREAD_POOL_EXECUTOR lets the one-second sleep run alongside other AsyncTasks
				// instead of queuing behind them on the default serial executor.
				loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				loadTask.execute();
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Until initialized is set, back needs a second press within 2000 ms to finish, with
		// needsSetup marking that window, e.g. a press at 0 ms shows the hint, a press at 1500 ms
		// finishes, and a press at 2500 ms would show the hint again.
		if(initialized){
			super.onBackPressed();
		} else {
			if(needsSetup){
				finish();
			} else {
				showShortMessage(getResources().getString(R.string.press_back_again_exit));
				needsSetup = true;
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						needsSetup = false;
					}
				}, 2000);
			}
		}
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // setLayout runs right after super.onCreate, and subclasses can override it to supply
        // another layout.
        setLayout();
		// Default failure text used when onTimerFinish fires before any startPlayback call.
		messageRes = R.string.com_parse_ui_signup_failed_unknown_toast;
	}

	@Override
	protected void onResume() {
		super.onResume();
		startLoadTask();
		// The network check only shows a notice; the load task has already started regardless.
		if(!AppUtils.isNetworkConnected(this)){
			showMessage(R.string.internet_connection_not_available);
		}
	}

    public void setLayout() {
        setContentView(R.layout.activity_base_wizard);
    }

	protected void bindProgressBar() {
		// Relies on bindViews having found topCard.
		progressBar2 = topCard.findViewById(R.id.progress_infinite);
	}

	public void startTimer(){
		if(timer != null){
			timer.start();
		}
	}

    public void hideProgress(){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showProgress(false);
			}
		});
    }
	
	/**
	 * An inner class so it can reach the activity's fields and methods; the constructor ignores
	 * its context argument.
	 */
	public class DelayTask extends AsyncTask<Void, Void, Boolean> {

		public DelayTask(Context context){
			
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// The result is true even when the sleep is interrupted, and onPostExecute does
				// not read it.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				return true;
			}

			return true;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			// Runs on the UI thread; hideProgress posts showProgress(false), which also cancels
			// the timer, before playFab is clicked.
			loadTask = null;
			hideProgress();
            clickNavButton();
        }

		@Override
		protected void onCancelled() {
			// Cancellation hides progress but does not click playFab.
			loadTask = null;
			hideProgress();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}
}
