/*
 * Drives the shared parts of a running-call screen. onAttach takes the host as the
 * CallConnectionListener, and onCreate reads the arguments and loads the other users of the
 * current session. onCreateView then builds the views, wires the mic and hang-up controls and lets
 * the subclass colour them, in that order. The host pushes call state through onCallStarted,
 * onCallStopped and onUsersUpdated, which touch views only while viewsCreated is true.
 */
package ml.lenali.lenafrica.conversation;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.quickblox.users.model.QBUser;
import com.quickblox.videochat.webrtc.QBRTCSession;

import java.util.ArrayList;

import ml.lenali.lenafrica.R;
import ml.lenali.lenafrica.call.audiovideo.utils.CollectionsUtils;
import ml.lenali.lenafrica.call.audiovideo.utils.WebRtcSessionManager;
import ml.lenali.lenafrica.lenacall.activities.CallActivity;
import ml.lenali.lenafrica.models.LenaPerson;

/**
 * Base of the running-call screens hosted by CallActivity. It holds the users of the current
 * session, the other party first, and the views every call screen has: the outgoing background
 * with names and ringing text, the caller avatar, the timer, the mic toggle and the hang-up button.
 * Subclasses supply the layout and colours.
 */
public abstract class CallFragmentBase extends Fragment {

    /**
     * Keys of the arguments bundle; newInstance writes them and onCreate reads them.
     */
    private static final String INCOMING_ARG = "is_incoming_call";
    private static final String CALLER_KEY_ARG = "user_uid";

    protected ArrayList<QBUser> users = new ArrayList<>();
    protected String callerKey;
    protected LenaPerson callerPerson;
    protected boolean isIncoming;
    /**
     * The host activity, set in onAttach; the mic toggle and hang-up button call into it.
     */
    protected CallConnectionListener callManager;

    protected View backgroundView;
    protected TextView opponentsNamesText;
    protected TextView callTypeText;
    protected View avatarContainer;
    protected ImageView avatarView;
    protected Chronometer timerChronometer;
    protected ToggleButton micToggle;
    protected ImageButton hangupButton;
    /**
     * True only between the end of onCreateView and onDestroyView, so call events that arrive with
     * no view are dropped.
     */
    protected boolean viewsCreated;

    /**
     * Package-private, so only subclasses in this package can supply the layout.
     */
    abstract int getLayoutId();

    protected abstract void applyColors();

    /**
     * Fills the given fragment's arguments and returns it. callerKey is the uid of the other party.
     */
    public static CallFragmentBase newInstance(CallFragmentBase fragment, boolean isIncoming, String callerKey) {
        Bundle args = new Bundle();
        args.putBoolean(INCOMING_ARG, isIncoming);
        args.putString(CALLER_KEY_ARG, callerKey);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The caller (incoming) or the opponents (outgoing), without the current user. Users not seen
     * before are named by their id.
     */
    private void loadUsers() {
        QBRTCSession session = WebRtcSessionManager.getInstance(getActivity()).getCurrentSession();
        // With no current session the list stays as it was, which is empty on first creation.
        if (session == null) {
            return;
        }
        users = CallActivity.usersOf(getActivity(), CallActivity.otherUserIds(session, isIncoming));
    }

    protected void setupViews(View view) {
        backgroundView = view.findViewById(R.id.layout_background_outgoing_screen);
        opponentsNamesText = view.findViewById(R.id.text_outgoing_opponents_names);
        callTypeText = view.findViewById(R.id.text_ringing);
        avatarView = view.findViewById(R.id.image_caller_avatar);
        // The avatar's parent view is kept so the whole container can be shown or hidden; it is
        // null when the layout has no avatar.
        avatarContainer = avatarView != null ? (View) avatarView.getParent() : null;
        micToggle = view.findViewById(R.id.toggle_mic);
        hangupButton = view.findViewById(R.id.button_hangup_call);

        // Relies on onCreate having loaded users already. timerChronometer is not looked up here,
        // so a subclass must assign it before onCallStarted or onCallStopped run.
        opponentsNamesText.setText(CollectionsUtils.makeStringFromUsersFullNames(users));
        // An answered incoming call has no ringing stage, so the outgoing background is not shown.
        if (isIncoming) {
            backgroundView.setVisibility(View.GONE);
        }
        // setupListeners runs after this, so starting checked does not reach callManager.
        micToggle.setChecked(true);
    }

    protected void setupListeners() {
        micToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                callManager.setMicEnabled(isChecked);
            }
        });
        // The controls are disabled before the activity is told, so a second tap sends nothing.
        hangupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setControlsVisible(false);
                hangupButton.setEnabled(false);
                callManager.hangUp();
            }
        });
    }

    /**
     * Only the mic toggle is affected; the hang-up button stays as it is.
     */
    protected void setControlsVisible(boolean flag) {
        micToggle.setEnabled(flag);
        micToggle.setActivated(flag);
        micToggle.setVisibility(flag ? View.VISIBLE : View.GONE);
    }

    public void onUsersUpdated(ArrayList<QBUser> usersList) {
        // Only the list is replaced here; the names text keeps its old value unless a subclass
        // redraws it.
        users = usersList;
    }

    /**
     * The media connection is up: the ringing background goes, the timer starts from zero and the
     * controls are shown.
     */
    public void onCallStarted() {
        if (!viewsCreated) {
            return;
        }
        backgroundView.setVisibility(View.GONE);
        // A base of now makes the timer read zero when it starts.
        timerChronometer.setBase(SystemClock.elapsedRealtime());
        timerChronometer.start();
        setControlsVisible(true);
    }

    public void onCallStopped() {
        if (!viewsCreated) {
            return;
        }
        timerChronometer.stop();
        setControlsVisible(false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails fast when the host cannot take the call commands.
        if (!(activity instanceof CallConnectionListener)) {
            throw new RuntimeException(activity.toString() + " must implement CallConnectionListener");
        }
        callManager = (CallConnectionListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the call counts as outgoing and callerKey stays null.
        if (getArguments() != null) {
            isIncoming = getArguments().getBoolean(INCOMING_ARG);
            callerKey = getArguments().getString(CALLER_KEY_ARG);
        }
        loadUsers();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);
        setupViews(view);
        setupListeners();
        applyColors();
        viewsCreated = true;
        return view;
    }

    @Override
    public void onDestroyView() {
        // Cleared first, so events that arrive during teardown leave the views alone.
        viewsCreated = false;
        super.onDestroyView();
    }
}
