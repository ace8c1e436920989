/*
 * A setup screen that shows a language notice inside the ProgressActivity frame, then moves on to
 * number verification. It advances when the user taps the button, when playback completes its
 * start, or when playback stops. The finished flag makes the hand-off happen only once, even when
 * several of these events fire. Back leads to the language selection screen instead.
 */
package ml.lenali.lenafrica.user.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import ml.lenali.lenafrica.ProgressActivity;
import ml.lenali.lenafrica.R;
import ml.lenali.lenaplayer.PlayerInstance;

public class LanguageNoticeActivity extends ProgressActivity {

    /**
     * Guards proceedToNumberVerification so only the first trigger starts the next screen.
     */
    private boolean finished = false;

    @Override
    public void onBackPressed()
    {

        // Back starts LanguageSelectionActivity explicitly and closes this screen, rather than
        // relying on the back stack.
        Intent intent = new Intent(this, LanguageSelectionActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        secondaryContent = findViewById(R.id.main_form);
        LinearLayout contentHolder = (LinearLayout) View.inflate(this, R.layout.content_language_notice, null);
        // The notice content goes into the base layout's main_form container before the views are
        // bound.
        secondaryContent.addView(contentHolder);

        bindViews();

        finished = false;

        if (fab != null) {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Disabled at once so a second tap cannot queue another transition.
                    fab.setEnabled(false);
                    proceedToNumberVerification();
                }
            });

            fab.setVisibility(View.VISIBLE);
        }

        if(hintView != null)
        {
            hintView.setText(R.string.setup_language_notice_hint);
        }
    }

    @Override
    public void onStartCompleted(PlayerInstance player, Object playable)
    {
        super.onStartCompleted(player, playable);

        // Either playback event advances the flow, so the user never has to tap.
        proceedToNumberVerification();
    }

    @Override
    public void onStop(PlayerInstance player, Object playable)
    {
        super.onStop(player, playable);

        proceedToNumberVerification();
    }

    protected void proceedToNumberVerification()
    {
        if(!finished) {
            finished = true;

            Intent intent = new Intent(this, NumberVerificationActivity.class);

            // The audio hint extras are added only when the session holds a non-null language.
            if (session.contains("lena_local_language")) {
                String language = (String) session.getObject("lena_local_language");
                if (language != null) {
                    intent.putExtra("audio_type", "resource");
                    intent.putExtra("audio_resource_prefix", "setup_country_flag_");
                }
            }

            startActivity(intent);
            // Finishing keeps this screen off the back stack once verification starts.
            finish();
        }
    }
}
