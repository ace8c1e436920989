/*
 * Shows an outgoing-call screen that can appear over the lock screen, turns the display on and
 * keeps it on, and plays a beep tone while the activity is visible. Window flags are set both when
 * the window attaches and at the end of onCreate. onStart builds the tone player if needed,
 * disables the keyguard and acquires a wake lock, and onStop undoes each of these and nulls the
 * fields so the next onStart builds them again. onResume releases and drops any wake lock taken in
 * onStart.
 */
package ml.lenali.lenafrica.lenacall.activities;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import ml.lenali.lenafrica.BaseCompatActivity;
import ml.lenali.lenafrica.R;
import ml.lenali.lenafrica.call.audiovideo.utils.RingtonePlayer;

public class GPSOutgoingCallActivity extends BaseCompatActivity {
    private RingtonePlayer ringtonePlayer;
    protected KeyguardManager keyguardManager;
    protected KeyguardManager.KeyguardLock keyguardLock;
    protected PowerManager powerManager;
    protected PowerManager.WakeLock wakeLock;

    @Override
    public void onAttachedToWindow() {
        // show the call screen over the lock screen and wake the device
        int flags = WindowManager.LayoutParams.FLAG_FULLSCREEN |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
        // Passing the same value as both flags and mask changes only these four bits and leaves
        // every other window flag as it was.
        this.getWindow().setFlags(flags, flags);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gps_outgoing_call);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        hideActionBar();
        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });
        // The player is made here rather than only in onStart, so the first onStart after onCreate
        // finds it non-null and does not start a second one.
        ringtonePlayer = new RingtonePlayer(this, R.raw.beep);
        ringtonePlayer.play(true);
        // Adds the lock-screen and wake flags again, with keep-screen-on, after the layout and
        // tone are set up.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN |
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        );
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume runs right after onStart, so the lock acquired there is released here and the
        // field is nulled; onStop then finds nothing to release.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        wakeLock = null;
        powerManager = null;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Null only after onStop has stopped and cleared the player, so the tone restarts when the
        // activity comes back to the foreground.
        if (ringtonePlayer == null) {
            ringtonePlayer = new RingtonePlayer(this, R.raw.beep);
            ringtonePlayer.play(true);
        }
        keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        if (keyguardManager != null) {
            // be sure to hold a reference on the lock!
            keyguardLock = keyguardManager.newKeyguardLock("keyguard");
        }

        if (keyguardLock != null) {
            keyguardLock.disableKeyguard();
        }

        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            // The full wake lock with ACQUIRE_CAUSES_WAKEUP turns the screen on at the moment it
            // is acquired; the package name serves as the lock's tag.
            wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK
                    | PowerManager.ACQUIRE_CAUSES_WAKEUP, getPackageName());
        }

        if (wakeLock != null) {
            wakeLock.acquire();
        }
    }

    @Override
    protected void onStop() {
        // Undoes onStart step by step: keyguard back on, wake lock released if still held, tone
        // stopped, then the framework's own onStop.
        if (keyguardLock != null) {
            keyguardLock.reenableKeyguard();
        }
        keyguardLock = null;
        keyguardManager = null;

        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        wakeLock = null;
        powerManager = null;

        if (ringtonePlayer != null) {
            ringtonePlayer.stop();
            ringtonePlayer = null;
        }
        super.onStop();
    }
}
