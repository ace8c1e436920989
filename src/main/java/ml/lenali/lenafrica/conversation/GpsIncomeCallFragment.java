/*
 * Shows the incoming-call screen for a GPS call, rings and vibrates while it is visible, and
 * passes the user's accept or reject to the host activity. onCreateView reads the caller's uid, id
 * and username from the arguments, hides the call toolbar and binds the views. bindViews then
 * fills in the caller's name, avatar and recorded name audio from a single Firebase read of the
 * people record. Taps go through a debounced onClick to the host's CallEventsListener, and accept
 * also sets accepted. When the retained fragment is finally destroyed, onDestroy hands the caller
 * details and any loaded avatar bitmap to GPSCallActivity.
 */
package ml.lenali.lenafrica.conversation;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.quickblox.videochat.webrtc.QBRTCTypes;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

import avatar.letter.drawable.AvatarDrawable;
import ml.lenali.lenafrica.DatabaseRefs;
import ml.lenali.lenafrica.ImageLoader;
import ml.lenali.lenafrica.AppUtils;
import ml.lenali.lenafrica.R;
import ml.lenali.lenafrica.call.audiovideo.db.QbUsersDbManager;
import ml.lenali.lenafrica.call.audiovideo.utils.RingtonePlayer;
import ml.lenali.lenafrica.core.utils.ResourceUtils;
import ml.lenali.lenafrica.lenacall.activities.GPSCallActivity;
import ml.lenali.lenafrica.models.LenaPerson;

public class GpsIncomeCallFragment extends BaseCallFragment implements Serializable, View.OnClickListener {
    /**
     * Minimum gap between handled clicks, here 2,000 ms; a tap that comes sooner after the last
     * handled one is ignored.
     */
    private static final long clickDelayMs = TimeUnit.SECONDS.toMillis(2);
    /**
     * Key of the caller under the Firebase people reference; when null, no lookup runs and only
     * the default avatar is set.
     */
    protected String userUid;
    /**
     * These three start from the arguments and are replaced by the people record's id, username
     * and name once it loads; onDestroy passes them on together with displayName.
     */
    protected String userId;
    protected String username;
    protected String displayName;
    /**
     * Caller thumbnail decoded by a separate Glide request; stays null when there is no thumbnail
     * URL or the load has not finished by onDestroy.
     */
    protected Bitmap avatarBitmap;
    protected LenaPerson person;
    /**
     * True only after accept() has run since the latest onStart; onDestroy uses it to report the
     * call as accepted or unanswered.
     */
    protected boolean accepted;
    private TextView callTypeView;
    private ImageButton rejectButton;
    private ImageButton acceptButton;
    private Vibrator vibrator;
    /**
     * readArguments always sets this to audio, so updateCallType shows the GPS wording.
     */
    private QBRTCTypes.QBConferenceType conferenceType;
    private RingtonePlayer ringtonePlayer;
    /**
     * Host activity, cast in onAttach; it receives the accept and reject events.
     */
    private CallEventsListener listener;
    private TextView alsoOnCallView;
    /**
     * Uptime of the last handled click; a start value of 0 lets the first tap through once the
     * device has been up for more than two seconds.
     */
    private long lastClickTime = 0;

    public GpsIncomeCallFragment() {
    }

    /**
     * Stores the three caller identifiers in the arguments bundle, which the framework keeps
     * across recreation; readArguments reads them back under the same keys.
     */
    public static GpsIncomeCallFragment newInstance(String userUid, String userId, String username) {
        Bundle args = new Bundle();

        args.putString("user_uid", userUid);
        args.putString("user_id", userId);
        args.putString("username", username);

        GpsIncomeCallFragment fragment = new GpsIncomeCallFragment();

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Must run after readArguments, because it branches on userUid, and before updateCallType and
     * setListeners, which use the buttons and label it finds. The caller details fill in later,
     * when the asynchronous read returns.
     */
    private void bindViews(View view) {
        // Lets the base class bind its own views before this class binds the call-screen views.
        super.bindViews();
        callTypeView = view.findViewById(R.id.call_type);

        final CircleImageView avatar = view.findViewById(R.id.image_caller_avatar);
        final TextView callerNameView = view.findViewById(R.id.text_caller_name);
        ValueEventListener peopleListener;

        if(userUid != null){
            peopleListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // A missing record leaves the name, the avatar and the identifiers from the
                    // arguments unchanged.
                    if (dataSnapshot.exists()) {
                        person = dataSnapshot.getValue(LenaPerson.class);

                        if (person != null) {
                            userId = person.getId();
                            username = person.getUsername();
                            displayName = person.getName();

                            // Name order: a non-empty name wins, then the username with a plus
                            // sign in front (username 123 shows +123), then a fixed no-name
                            // string.
                            if (person.getName() != null && !person.getName().isEmpty()) {
                                callerNameView.setText(person.getName());
                            } else if (person.getUsername() != null) {
                                String str = "+" + person.getUsername();
                                callerNameView.setText(str);
                            } else {
                                callerNameView.setText(R.string.user_info_no_name);
                            }
                            if (avatar != null) {
                                // With a name, a letter avatar is drawn first and serves as the
                                // placeholder while the thumbnail loads; without one, the generic
                                // unknown image plays that role.
                                if (person.getName() != null && !person.getName().isEmpty()) {
                                    AvatarDrawable foregroundDrawable = AppUtils.showLetterAvatar(person.getName(),
                                            avatar);
                                    if (person.getThumbnailUrl() != null) {
                                        ImageLoader.loadImageWithPlaceholder(person.getThumbnailUrl(),
                                                avatar, foregroundDrawable);

                                        // A second bitmap request on the application context keeps
                                        // a copy of the thumbnail in avatarBitmap. Returning false
                                        // from both callbacks leaves Glide's normal handling of
                                        // success and failure in place.
                                        if (getActivity() != null && getActivity().getApplicationContext() != null) {
                                            RequestBuilder<Bitmap> newSource = Glide.with(getActivity().getApplicationContext()).asBitmap();
                                            newSource.load(person.getThumbnailUrl());
                                            RequestListener<Bitmap> requestListener = new RequestListener<Bitmap>() {
                                                @Override
                                                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                                    return false;
                                                }

                                                @Override
                                                public boolean onResourceReady(Bitmap resource,
                                                                               Object model,
                                                                               Target<Bitmap> target,
                                                                               DataSource dataSource,
                                                                               boolean isFirstResource) {
                                                    avatarBitmap = resource;
                                                    return false;
                                                }
                                            };
                                            newSource.listener(requestListener).submit();

                                        }
                                    }
                                } else {
                                    // With neither a name nor a thumbnail, the fixed unknown image
                                    // is shown and avatarBitmap stays null.
                                    if (person.getThumbnailUrl() == null) {
                                        avatar.setImageResource(R.drawable.unknown_small);
                                    } else {
                                        ImageLoader.loadImageWithPlaceholder(person.getThumbnailUrl(),
                                                avatar, ResourceUtils.getDrawable(R.drawable.unknown_small));

                                        if (getActivity() != null && getActivity().getApplicationContext() != null) {
                                            RequestBuilder<Bitmap> newSource = Glide.with(getActivity().getApplicationContext()).asBitmap();
                                            newSource.load(person.getThumbnailUrl());
                                            RequestListener<Bitmap> requestListener = new RequestListener<Bitmap>() {
                                                @Override
                                                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                                    return false;
                                                }

                                                @Override
                                                public boolean onResourceReady(Bitmap resource,
                                                                               Object model,
                                                                               Target<Bitmap> target,
                                                                               DataSource dataSource,
                                                                               boolean isFirstResource) {
                                                    avatarBitmap = resource;
                                                    return false;
                                                }
                                            };
                                            newSource.listener(requestListener).submit();

                                        }
                                    }
                                }
                            }

                            // Only a non-empty URL replaces the inherited audio settings; a null
                            // or empty one leaves them as they were.
                            if (person.getNameAudioUrl() != null && !person.getNameAudioUrl().isEmpty()) {
                                audioType = "file";
                                audioFullFilepath = person.getNameAudioUrl();
                                updateVisibility();
                            }

                        }
                    }
                }

                // A failed or denied read is ignored, and the views keep whatever they already
                // show.
                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            };
            // Reads the record once; later edits to the record during the call are not picked up.
            DatabaseRefs.getPeopleRef().child(userUid).addListenerForSingleValueEvent(peopleListener);
        }else {
            // Without a uid, the name view keeps its layout text and only the avatar is set.
            avatar.setImageResource(R.drawable.unknown_small);
        }

        TextView otherIncUsersView = view.findViewById(R.id.text_other_inc_users);
        // getOtherUsersNames returns an empty string here, so this clears the view's text.
        otherIncUsersView.setText(getOtherUsersNames());

        alsoOnCallView = view.findViewById(R.id.text_also_on_call);
        // Always hidden in this fragment.
        hideAlsoOnCall();
        rejectButton = view.findViewById(R.id.image_button_reject_call);
        acceptButton = view.findViewById(R.id.image_button_accept_call);
    }

    /**
     * Only a video type changes the label and icon; because readArguments fixes the type to audio,
     * the incoming-GPS text and the navigation icon appear.
     */
    private void updateCallType(QBRTCTypes.QBConferenceType conferenceType) {
        boolean isVideo = conferenceType == QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_VIDEO;
        callTypeView.setText(isVideo ? R.string.text_incoming_video_call : R.string.text_incoming_gps_call);
        acceptButton.setImageResource(isVideo ? R.drawable.ic_video_white : R.drawable.ic_navigation_white_48dp);
    }

    /**
     * Disabling both buttons after the first choice stops a later tap, past the debounce window,
     * from sending a second event.
     */
    private void setButtonsEnabled(boolean enabled) {
        acceptButton.setEnabled(enabled);
        rejectButton.setEnabled(enabled);
    }

    /**
     * Buttons are disabled and ringing stops before the host hears of the accept; accepted is set
     * last so that onDestroy reports the outcome.
     */
    private void accept() {
        setButtonsEnabled(false);

        stopRingingAndVibration();
        listener.onAcceptCall();
        accepted = true;
    }

    private String getOtherUsersNames() {
        return "";
    }

    private void setListeners() {
        rejectButton.setOnClickListener(this);
        acceptButton.setOnClickListener(this);
    }

    /**
     * Needs an attached activity, since it dereferences getActivity(); missing arguments leave the
     * three identifiers null.
     */
    private void readArguments() {
        if(getArguments() != null){
            userUid = getArguments().getString("user_uid");
            userId = getArguments().getString("user_id");
            username = getArguments().getString("username");
        }

        QbUsersDbManager.getInstance(getActivity().getApplicationContext());

        conferenceType = QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_AUDIO;
    }

    /**
     * Unlike accept, this leaves accepted false, so onDestroy reports a rejected call to
     * GPSCallActivity as unanswered.
     */
    private void reject() {
        setButtonsEnabled(false);
        stopRingingAndVibration();

        listener.onRejectCall();

    }

    private void hideAlsoOnCall() {
        alsoOnCallView.setVisibility(View.INVISIBLE);
    }

    /**
     * The null checks cover an onStop that comes before onCreateView created the player, or before
     * startRingingAndVibration fetched the vibrator.
     */
    private void stopRingingAndVibration() {
        if (ringtonePlayer != null)
            ringtonePlayer.stop();

        if (vibrator != null)
            vibrator.cancel();
    }

    /**
     * Requires an attached host whose layout contains toolbar_call.
     */
    public void hideToolbar(){
        Toolbar toolbar = getActivity().findViewById(R.id.toolbar_call);
        toolbar.setVisibility(View.GONE);
    }

    /**
     * Acts on the current ringer mode: normal gets ringtone and vibration, vibrate gets vibration
     * only, and silent or any other mode gets neither.
     */
    public void startRingingAndVibration() {
        if(getActivity() != null){
            vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
            // With vibrate(pattern, 1): wait 0 ms, vibrate 1,000 ms, pause 1,000 ms, then repeat
            // from index 1, giving one second on and one second off until cancel().
            long[] pattern = { 0, 1000, 1000 };

            AudioManager manager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
            if(manager != null){
                int ringerMode = manager.getRingerMode();
                switch (ringerMode) {
                    case AudioManager.RINGER_MODE_VIBRATE:
                        if (vibrator.hasVibrator()) {
                            vibrator.vibrate(pattern, 1);
                        }
                        break;
                    case AudioManager.RINGER_MODE_NORMAL:
                        // The player is created in onCreateView, which runs before onStart, so it
                        // is normally set by the time this runs.
                        if (ringtonePlayer != null)
                            ringtonePlayer.play(true);
                        if (vibrator.hasVibrator()) {
                            vibrator.vibrate(pattern, 1);
                        }
                        break;
                }
            }
        }
    }

    /**
     * The host must implement CallEventsListener; any other host fails here with a
     * ClassCastException that names it.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (CallEventsListener) activity;

        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement IncomeCallFragmentCallbackListener");
        }
    }

    /**
     * Worked example: a tap at uptime 10,000 ms is handled; one at 11,500 ms gives 1,500 < 2,000
     * and is dropped; one at 12,100 ms gives 2,100 and is handled.
     */
    @Override
    public void onClick(View v) {
        // preventing double clicks
        if (SystemClock.uptimeMillis() - lastClickTime < clickDelayMs) return;
        lastClickTime = SystemClock.uptimeMillis();

        // Clicks from any other view id do nothing here, but they have already reset the debounce
        // window.
        switch (v.getId()) {
            case R.id.image_button_reject_call:
                reject();
                break;
            case R.id.image_button_accept_call:
                accept();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Retaining the instance keeps accepted, the caller details and avatarBitmap across a
        // configuration change. onCreate then runs only once, so accepted is cleared here only at
        // first creation.
        setRetainInstance(true);
        super.onCreate(savedInstanceState);
        accepted = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Steps run in dependency order: arguments, toolbar, views, then the type label and
        // listeners that need those views. The ringtone player is rebuilt each time a new view is
        // made.
        rootView = inflater.inflate(R.layout.fragment_income_call, container, false);
        readArguments();
        hideToolbar();
        bindViews(rootView);
        updateCallType(conferenceType);
        setListeners();
        ringtonePlayer = new RingtonePlayer(getActivity());
        return rootView;
    }

    @Override
    public void onDestroy() {
        // hand the call outcome and caller details over to the call activity once the call screen
        // goes; the retained fragment outlives a rotation or a stop while it still rings
        if(accepted){
            GPSCallActivity.handleAcceptedCall(userUid, userId, username, displayName, avatarBitmap);
        }else {
            GPSCallActivity.handleUnansweredCall(userUid, userId, username, displayName, avatarBitmap);
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Ringing restarts on every start and stops in onStop. accepted is cleared afterwards, so
        // an accept from before a stop does not carry over.
        startRingingAndVibration();
        accepted = false;
    }

    @Override
    public void onStop() {
        // Stopping before the base onStop means neither the ringtone nor the vibration continues
        // once the screen is no longer visible.
        stopRingingAndVibration();
        super.onStop();
    }
}
