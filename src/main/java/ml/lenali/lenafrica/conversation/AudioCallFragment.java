/*
 * Shows an audio call screen on top of CallFragmentBase. setupViews fills in the caller's name and
 * avatar and lists the other users on the call. When callerKey is set, the name and avatar come
 * from a single read of the people database node for that key. The speaker toggle starts hidden
 * and follows setControlsVisible, while onSpeakerStateChanged can lock it. interactionLocked is
 * the shared flag that stops setControlsVisible from re-enabling a locked toggle. The fragment
 * receives call state events only between onStart and onStop.
 */
package ml.lenali.lenafrica.conversation;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.quickblox.users.model.QBUser;

import java.util.ArrayList;

import avatar.letter.drawable.AvatarDrawable;
import ml.lenali.lenafrica.AppUtils;
import ml.lenali.lenafrica.DatabaseRefs;
import ml.lenali.lenafrica.ImageLoader;
import ml.lenali.lenafrica.R;
import ml.lenali.lenafrica.call.audiovideo.utils.CollectionsUtils;
import ml.lenali.lenafrica.core.utils.ResourceUtils;
import ml.lenali.lenafrica.core.utils.UiUtils;
import ml.lenali.lenafrica.lenacall.activities.CallActivity;
import ml.lenali.lenafrica.models.LenaPerson;

/**
 * Fragment for audio conversation.
 */
public class AudioCallFragment extends CallFragmentBase implements CallActivity.CallStateListener {
	

	private TextView callerNameText;
	private TextView otherUsersText;
	private TextView alsoOnCallText;

	private ToggleButton speakerToggle;

	private boolean interactionLocked;


	/**
	 * Copies users and drops index 0, which setupViews and onUsersUpdated treat as the caller, so
	 * a list [A, B, C] yields the names of B and C; an empty users list makes remove(0) throw.
	 */
	private String getOtherUsersFullNames() {
		ArrayList<QBUser> users = new ArrayList<>();
		users.addAll(this.users);
		users.remove(0);
		return CollectionsUtils.makeStringFromUsersFullNames(users);
	}

	/**
	 * Only hides the label, when fewer than two users are on the call; it never makes it visible
	 * again, so otherwise the layout's own visibility stands.
	 */
	private void updateAlsoOnCallVisibility(){
		if (users.size()<2){
			alsoOnCallText.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	protected void setupViews(View view) {
		super.setupViews(view);

		timerChronometer = view.findViewById(R.id.chronometer_timer_audio_call);

		alsoOnCallText = view.findViewById(R.id.text_also_on_call);
		updateAlsoOnCallVisibility();

		callerNameText = view.findViewById(R.id.text_caller_name);

		if(callerKey != null){

			ValueEventListener callerListener = new ValueEventListener() {
				@Override
				public void onDataChange(DataSnapshot dataSnapshot) {
					// Name precedence: a non-empty name first, else the username with a leading
					// "+", so "123" shows "+123", else the first user's full name; that last case
					// sets only callerNameText and leaves opponentsNamesText unchanged.
					if (dataSnapshot.exists()) {
						callerPerson = dataSnapshot.getValue(LenaPerson.class);
						if (callerPerson.getName() != null && !callerPerson.getName().isEmpty()) {
							callerNameText.setText(callerPerson.getName());
							opponentsNamesText.setText(callerPerson.getName());
						} else {
							if (callerPerson.getUsername() == null) {
								callerNameText.setText(users.get(0).getFullName());
							} else {
								String callerUsername = "+" + callerPerson.getUsername();
						
								callerNameText.setText(callerUsername);
								opponentsNamesText.setText(callerUsername);
							}
						}

						// Avatar choice: a letter avatar that the thumbnail replaces when one
						// exists, else the thumbnail over the unknown placeholder, else just the
						// unknown image.
						if (avatarContainer != null && avatarView != null) {
							AvatarDrawable avatarDrawable;
							if (callerPerson.getName() != null && !callerPerson.getName().isEmpty()) {
								avatarDrawable = AppUtils.showLetterAvatar(callerPerson.getName(), avatarView);
								if (callerPerson.getThumbnailUrl() != null) {
									ImageLoader.loadImageWithPlaceholder(callerPerson.getThumbnailUrl(), avatarView, avatarDrawable);
								}
							} else if (callerPerson.getThumbnailUrl() != null) {
								ImageLoader.loadImageWithPlaceholder(callerPerson.getThumbnailUrl(), avatarView, ResourceUtils.getDrawable(R.drawable.unknown_small));
							} else {
								avatarView.setImageResource(R.drawable.unknown_small);
							}
						}


					}
				}

				@Override
				public void onCancelled(DatabaseError databaseError) {
				}
			};

			// Reads the person once rather than listening for changes; onCancelled does nothing,
			// so on an error the views keep their layout defaults.
			DatabaseRefs.getPeopleRef().child(callerKey).addListenerForSingleValueEvent(callerListener);

		} else {
			// Without a caller key, the avatar background becomes a colour circle derived from the
			// first user's id.
			avatarView.setBackgroundDrawable(UiUtils.getColorCircleDrawable(users.get(0).getId()));
		}




		otherUsersText = view.findViewById(R.id.text_other_inc_users);
		otherUsersText.setText(getOtherUsersFullNames());

		speakerToggle = view.findViewById(R.id.toggle_speaker);
		// Stays hidden until setControlsVisible(true) shows it.
		speakerToggle.setVisibility(View.GONE);

		setControlsVisible(false);
	}

	@Override
	public void onUsersUpdated(ArrayList<QBUser> usersList) {
		super.onUsersUpdated(usersList);
		// Overwrites any name loaded from the database with the first user's full name.
		callerNameText.setText(users.get(0).getFullName());
		otherUsersText.setText(getOtherUsersFullNames());
	}

	@Override
	protected void setControlsVisible(boolean flag) {
		super.setControlsVisible(flag);
        // While a call state event holds the lock, the enabled state is left to
        // onSpeakerStateChanged; activation and visibility still follow flag.
        if(!interactionLocked){
            speakerToggle.setEnabled(flag);
        }
		speakerToggle.setActivated(flag);
		speakerToggle.setVisibility(flag ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onSpeakerStateChanged(boolean isChecked, boolean fromUser){
		// When checked, the toggle is disabled and shown checked; when unchecked, it is enabled
		// and its checked state follows fromUser. The lock flag is stored even before the views
		// exist, but the views are only touched once viewsCreated is true.
		interactionLocked = isChecked;
		if(viewsCreated){
			speakerToggle.setEnabled(!isChecked);
			if(isChecked || fromUser){
				speakerToggle.setChecked(true);
			} else {
				speakerToggle.setChecked(false);
			}
		}
	}

	@Override
	protected void applyColors(){
		backgroundView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
		opponentsNamesText.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_color_outgoing_opponents_names_audio_call));
		callTypeText.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_color_call_type));
	}

	@Override
	int getLayoutId(){
		return R.layout.fragment_audio_conversation;
	}

	@Override
	protected void setupListeners() {
		super.setupListeners();
		speakerToggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The click only asks callManager to switch the speaker.
				callManager.toggleSpeaker();
			}
		});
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
		// Paired with the removal in onStop so that call state events arrive only while the
		// fragment is started.
		callManager.addCallStateListener((CallActivity.CallStateListener) this);
	}

	@Override
	public void onStop() {
		super.onStop();
		callManager.removeCallStateListener((CallActivity.CallStateListener) this);
	}
}
