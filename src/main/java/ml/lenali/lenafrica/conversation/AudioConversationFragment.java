/*
 * Builds the audio-call screen on top of the shared conversation fragment. After the base class
 * binds the common views, it fills the in-call name and avatar from a one-time Firebase read of
 * the opponent's record, and it manages a speaker toggle. The toggle's visibility and enabled
 * state follow setMicEnabled. The hosting activity reports speaker routing through setSpeakerState
 * while this fragment is registered as its audio-route listener, between onStart and onStop. The
 * inherited isReady flag keeps those reports from touching views that are not bound yet.
 */
package ml.lenali.lenafrica.conversation;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import avatar.letter.drawable.AvatarDrawable;
import ml.lenali.lenafrica.AppUtils;
import ml.lenali.lenafrica.DatabaseRefs;
import ml.lenali.lenafrica.ImageLoader;
import ml.lenali.lenafrica.R;
import ml.lenali.lenafrica.core.utils.ResourceUtils;
import ml.lenali.lenafrica.core.utils.UiUtils;
import ml.lenali.lenafrica.lenacall.activities.GPSCallActivity;
import ml.lenali.lenafrica.models.LenaPerson;

public class AudioConversationFragment extends ConversationFragment implements GPSCallActivity.AudioRouteListener {

    private ToggleButton speakerToggle;
    private TextView otherUsersText;
    /**
     * Last lock flag from setSpeakerState; while true, setMicEnabled leaves the toggle's enabled
     * state alone, so a locked speaker stays non-clickable.
     */
    private boolean speakerLocked;
    private TextView alsoOnCallText;
    private TextView callerNameText;

    private String getOtherUsersText() {
        return "";
    }

    /**
     * INVISIBLE rather than GONE keeps the view's space in the layout, so the views around it do
     * not shift.
     */
    private void hideAlsoOnCallText() {
        alsoOnCallText.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void initViews(View view) {
        // The base initViews must run first: it binds opponentNameText, incallAvatar and
        // outgoingAvatar, which the listener below writes to.
        super.initViews(view);

        callTimer = view.findViewById(R.id.chronometer_timer_audio_call);
        alsoOnCallText = view.findViewById(R.id.text_also_on_call);
        hideAlsoOnCallText();

        callerNameText = view.findViewById(R.id.text_caller_name);
        // opponentUid comes from readArguments, which onCreateView calls before initViews; the
        // base loadOpponent issues its own read of the same record for the outgoing views.
        if (opponentUid != null) {

            ValueEventListener eventListener = new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    if (dataSnapshot.exists()) {
                        // Writes the shared opponentPerson field, which the base class's read of
                        // the same record also writes, so whichever callback arrives last leaves
                        // its value.
                        opponentPerson = dataSnapshot.getValue(LenaPerson.class);

                        //set receiver name
                        if (opponentPerson != null) {
                            //set IncallView
                            if (opponentPerson.getName() != null && !opponentPerson.getName().isEmpty()) {
                                callerNameText.setText(opponentPerson.getName());
                                opponentNameText.setText(opponentPerson.getName());
                            } else {
                                // With the name missing or empty, the username is shown with a "+"
                                // prefix, e.g. username "abc" shows "+abc"; with no username only
                                // callerNameText gets the no-name string, and opponentNameText
                                // keeps what the base class set.
                                if (opponentPerson.getUsername() == null)
                                    callerNameText.setText(R.string.user_info_no_name);
                                else {
                                    String userName = "+" + opponentPerson.getUsername();
                                    callerNameText.setText(userName);
                                    opponentNameText.setText(userName);
                                }
                            }

                            //set incall avatar
                            if (outgoingAvatar != null && incallAvatar != null) {
                                if (opponentPerson.getName() != null && !opponentPerson.getName().isEmpty()) {
                                    // The letter avatar is drawn first and reused as the
                                    // placeholder, so it stays visible while the thumbnail loads
                                    // or when there is none.
                                    AvatarDrawable avatarDrawable = AppUtils
                                            .showLetterAvatar(opponentPerson.getName(), incallAvatar);
                                    if (opponentPerson.getThumbnailUrl() != null)
                                        ImageLoader.loadImageWithPlaceholder(opponentPerson.getThumbnailUrl(),
                                                incallAvatar, avatarDrawable);
                                } else {
                                    // Without a name, the generic unknown_small drawable is the
                                    // placeholder, or the final image when there is no thumbnail
                                    // URL.
                                    if (opponentPerson.getThumbnailUrl() != null)
                                        ImageLoader.loadImageWithPlaceholder(opponentPerson.getThumbnailUrl(),
                                                incallAvatar, ResourceUtils.getDrawable(R.drawable.unknown_small));
                                    else
                                        incallAvatar.setImageResource(R.drawable.unknown_small);
                                }
                            }

                        }
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            };
            // Single-value read: the listener fires once and does not follow later changes to the
            // record.
            DatabaseRefs.getPeopleRef().child(opponentUid).addListenerForSingleValueEvent(eventListener);
        } else {
            // With no uid there is nothing to load, so the in-call avatar only gets a random
            // coloured circle as background.
            incallAvatar.setBackgroundDrawable(UiUtils.getRandomColorCircleDrawable());
        }

        otherUsersText = view.findViewById(R.id.text_other_inc_users);
        otherUsersText.setText(getOtherUsersText());

        speakerToggle = view.findViewById(R.id.toggle_speaker);
        speakerToggle.setVisibility(View.GONE);

        // Dispatches to the override below, so this hides the speaker toggle as well as the mic
        // toggle.
        setMicEnabled(false);
    }

    @Override
    protected void setMicEnabled(boolean enable) {
        super.setMicEnabled(enable);
        // When the activity has locked the speaker, enabling the mic must not make the toggle
        // clickable again.
        if (!speakerLocked) {
            speakerToggle.setEnabled(enable);
        }
        speakerToggle.setActivated(enable);
        speakerToggle.setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setSpeakerState(boolean speakerLocked, boolean speakerState) {
        this.speakerLocked = speakerLocked;
        // Before onCreateView finishes, the toggle may not be bound, so only the lock flag is
        // stored and the checked state is not applied.
        if (isReady) {
            speakerToggle.setEnabled(!speakerLocked);
            // A locked speaker always shows as on, whatever speakerState says; e.g. (true, false)
            // checks the toggle and disables it.
            if (speakerLocked || speakerState) {
                speakerToggle.setChecked(true);
            } else {
                speakerToggle.setChecked(false);
            }
        }
    }

    @Override
    protected void applyColors() {
        backgroundView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
        opponentNameText.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_color_outgoing_opponents_names_audio_call));
        ringingText.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_color_call_type));
    }

    @Override
    int getLayoutId() {
        return R.layout.fragment_gps_conversation;
    }

    @Override
    protected void setupListeners() {
        super.setupListeners();

        // Clicks are only forwarded to the activity; the toggle's enabled and checked state are
        // set through setMicEnabled and setSpeakerState.
        speakerToggle.setOnClickListener(v -> callbackListener.toggleSpeaker());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only while started; onStop removes it, so route updates reach this fragment
        // only between the two.
        callbackListener.addActivityListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        callbackListener.removeActivityListener(this);
    }
}
