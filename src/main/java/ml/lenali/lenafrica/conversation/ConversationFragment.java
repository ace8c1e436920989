/*
 * Provides the shared base for call screens. A factory stores the conversation flag and opponent
 * ids in the fragment's arguments. onCreateView then reads them, binds the common views, attaches
 * click handlers and starts a one-time Firebase read of the opponent's person record to fill the
 * outgoing name, avatar and name audio. Subclasses supply the layout and colours and may extend
 * initViews, setMicEnabled and setupListeners. The hosting activity must implement
 * ConversationCallbacks: onAttach captures it as callbackListener, which receives mic, hang-up and
 * speaker requests and holds this fragment as a session listener from onCreate to onDestroy.
 */
package ml.lenali.lenafrica.conversation;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;
import java.util.Map;

import avatar.letter.drawable.AvatarDrawable;
import ml.lenali.lenafrica.AppUtils;
import ml.lenali.lenafrica.DatabaseRefs;
import ml.lenali.lenafrica.ImageLoader;
import ml.lenali.lenafrica.R;
import ml.lenali.lenafrica.core.utils.ResourceUtils;
import ml.lenali.lenafrica.core.utils.UiUtils;
import ml.lenali.lenafrica.lenacall.activities.GPSCallActivity;
import ml.lenali.lenafrica.models.LenaPerson;
import ml.lenali.lenafrica.preferences.UserPreference;

public abstract class ConversationFragment extends BaseCallFragment implements GPSCallActivity.SessionListener {

    /**
     * Bundle keys shared by newInstance and readArguments; both sides must use the same strings or
     * the arguments read back as null or false.
     */
    private static final String CONVERSATION_REASON = "conversation_reason";
    private static final String USER_UID_ARG = "user_uid";
    private static final String QB_USER_ID_ARG = "user_id";
    private static final String USER_NAME_ARG = "username";


    protected TextView opponentNameText;
    protected TextView ringingText;
    private ToggleButton micToggle;
    private ImageButton hangupButton;
    protected View backgroundView;
    /**
     * When true, initViews hides the outgoing background and onStart skips its inner block.
     */
    private boolean conversationReason;
    protected Chronometer callTimer;
    protected ConversationCallbacks callbackListener;
    protected CircleImageView outgoingAvatar;
    protected CircleImageView incallAvatar;
    /**
     * Set only at the end of onCreateView; subclasses check it before touching views from activity
     * callbacks that may arrive earlier.
     */
    protected boolean isReady;
    protected String opponentUid;
    protected LenaPerson opponentPerson;

    /**
     * Makes the onStart block run once per instance rather than on every restart.
     */
    private boolean hasStarted;

    abstract int getLayoutId();


    /**
     * Fills the arguments of a fragment the caller already built, so any subclass is configured
     * the same way, and returns that same instance; call it before the fragment is added, since
     * onCreateView reads the arguments.
     */
    public static ConversationFragment newInstance(ConversationFragment fragment,
                                                   boolean conversationReason, String userUid, String userId,
                                                   String userName) {
        Bundle args = new Bundle();
        args.putBoolean(CONVERSATION_REASON, conversationReason);
        args.putString(USER_UID_ARG, userUid);
        args.putString(QB_USER_ID_ARG, userId);
        args.putString(USER_NAME_ARG, userName);
        fragment.setArguments(args);
        return fragment;
    }

    private void hideBackground() {
        backgroundView.setVisibility(View.GONE);
    }

    private void loadOpponent() {
        // Colours are applied before the asynchronous read, so the screen is styled while the
        // record loads.
        applyColors();

        if (opponentUid != null) {
            ValueEventListener eventListener = new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    if (dataSnapshot.exists()) {
                        // Writes the shared opponentPerson field, which subclasses may also set
                        // from their own reads.
                        opponentPerson = dataSnapshot.getValue(LenaPerson.class);

                        //set receiver name
                        if (opponentPerson != null) {
                            //set outgoing name view
                            if (opponentPerson.getName() != null && !opponentPerson.getName().isEmpty()) {
                                opponentNameText.setText(opponentPerson.getName());
                            } else {
                                // Name missing or empty: the username with a "+" prefix is used,
                                // or the no-name string when there is no username.
                                if (opponentPerson.getUsername() == null)
                                    opponentNameText.setText(R.string.user_info_no_name);
                                else {
                                    String userName = "+" + opponentPerson.getUsername();
                                    opponentNameText.setText(userName);
                                }
                            }

                            //set outgoing avatar
                            if (outgoingAvatar != null) {
                                // A name yields a letter avatar that also serves as the thumbnail
                                // placeholder; otherwise unknown_small is the placeholder or the
                                // final image.
                                if (opponentPerson.getName() != null && !opponentPerson.getName().isEmpty()) {
                                    AvatarDrawable avatarDrawable = AppUtils
                                            .showLetterAvatar(opponentPerson.getName(), outgoingAvatar);
                                    if (opponentPerson.getThumbnailUrl() != null)
                                        ImageLoader.loadImageWithPlaceholder(opponentPerson.getThumbnailUrl(),
                                                outgoingAvatar, avatarDrawable);
                                } else {
                                    if (opponentPerson.getThumbnailUrl() != null)
                                        ImageLoader.loadImageWithPlaceholder(opponentPerson.getThumbnailUrl(),
                                                outgoingAvatar, ResourceUtils.getDrawable(R.drawable.unknown_small));
                                    else
                                        outgoingAvatar.setImageResource(R.drawable.unknown_small);
                                }
                            }

                            //play audio if available
                            if (opponentPerson.getNameAudioUrl() != null && !opponentPerson.getNameAudioUrl().isEmpty()) {
                                // Only a non-empty URL hands audio over to the inherited player
                                // fields; updateVisibility then refreshes the views that depend on
                                // them.
                                audioType = "file";
                                audioFullFilepath = opponentPerson.getNameAudioUrl();
                                updateVisibility();
                            }
                        }

                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            };

            // Reads once; later edits to the record are not reflected on this screen.
            DatabaseRefs.getPeopleRef().child(opponentUid).addListenerForSingleValueEvent(eventListener);

        } else {
            // Without a uid, the no-name text and a random coloured circle stand in for the
            // opponent.
            opponentNameText.setText(R.string.user_info_no_name);
            outgoingAvatar.setBackgroundDrawable(UiUtils.getRandomColorCircleDrawable());
        }
    }

    /**
     * bindViews runs before any lookup can reach updateVisibility. The mic toggle always starts hidden
     * until setMicEnabled(true) shows it.
     */
    protected void initViews(View view) {
        bindViews();

        micToggle = view.findViewById(R.id.toggle_mic);
        hangupButton = view.findViewById(R.id.button_hangup_call);
        backgroundView = view.findViewById(R.id.layout_background_outgoing_screen);

        opponentNameText = view.findViewById(R.id.text_outgoing_opponents_names);
        ringingText = view.findViewById(R.id.text_ringing);

        incallAvatar = view.findViewById(R.id.incall_image_caller_avatar);
        outgoingAvatar = view.findViewById(R.id.outgoing_image_caller_avatar);

        // readArguments has already run, so this flag reflects the arguments.
        if (conversationReason) {
            hideBackground();
        }
        micToggle.setVisibility(View.GONE);
    }

    /**
     * Enabled, activated and visible all follow the same flag; subclasses call super and then
     * update their own controls.
     */
    protected void setMicEnabled(boolean enable) {
        micToggle.setEnabled(enable);
        micToggle.setActivated(enable);
        micToggle.setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    /**
     * May be called before onCreateView binds ringingText; the null check turns such early calls
     * into no-ops.
     */
    public void setRingingText(String text) {
        TextView ringingText = this.ringingText;
        if (ringingText != null) {
            ringingText.setText(text);
        }
    }

    protected abstract void applyColors();

    protected void setupListeners() {
        // Every checked change is forwarded to the activity, including changes made in code
        // through setChecked.
        micToggle.setOnCheckedChangeListener((buttonView, isChecked)
                -> callbackListener.setMicEnabled(isChecked));

        // The mic and the button are disabled before hangUp is sent, so a second tap is not
        // delivered to the activity.
        hangupButton.setOnClickListener(v -> {
            setMicEnabled(false);
            hangupButton.setEnabled(false);
            hangupButton.setActivated(false);
            callbackListener.hangUp();
        });
    }

    /**
     * With no arguments, conversationReason stays false and opponentUid stays null, which sends
     * loadOpponent to its no-name branch.
     */
    protected void readArguments() {
        if (getArguments() != null) {
            conversationReason = getArguments().getBoolean(CONVERSATION_REASON);
            opponentUid = getArguments().getString(USER_UID_ARG);
            String opponentId = getArguments().getString(QB_USER_ID_ARG);
            String opponentName = getArguments().getString(USER_NAME_ARG);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails at attach time if the activity lacks the interface, instead of with a cast error
        // later.
        if (!(activity instanceof ConversationCallbacks)) {
            throw new RuntimeException(activity.toString() + " must implement GPSConversationFragmentCallbackListener");
        }
        callbackListener = (ConversationCallbacks) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        SafeHandler safeHandler = new SafeHandler();

        // callbackListener is already set here because onAttach runs before onCreate.
        callbackListener.addFragmentListener(this);
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order matters: arguments first so initViews sees conversationReason, views before
        // listeners and the load, and isReady last.
        rootView = inflater.inflate(getLayoutId(), container, false);

        readArguments();
        initViews(rootView);
        setupListeners();
        loadOpponent();
        isReady = true;
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Mirrors the registration in onCreate, so the activity stops calling back into a
        // destroyed fragment.
        callbackListener.removeFragmentListener(this);
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // hasStarted is set even when conversationReason skips the inner block, so the block is
        // never retried.
        if (!hasStarted) {
            if (!conversationReason) {
                Map<String, Object> map = new HashMap<>();
                // The uid is read only when a person is both recorded and non-null.
                if (UserPreference.getInstance().hasLenaPerson() && UserPreference.getInstance().getLenaPerson() != null) {
                    map.put("uid", UserPreference.getInstance().getLenaPerson().getUid());
                }
            }
            hasStarted = true;
        }
    }

    // Drops messages once the fragment is no longer attached
    class SafeHandler extends Handler {

        @Override
        public void dispatchMessage(Message msg) {
            // Both conditions must hold; otherwise the message is discarded without reaching
            // handleMessage or a posted Runnable.
            if (isAdded() && getActivity() != null) {
                super.dispatchMessage(msg);
            }
        }
    }
}
