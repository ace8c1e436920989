/*
 * Shows a person's profile during a call, on top of the people-details screen. setupViews builds
 * the view holder and listens to the person's database record. Each non-null snapshot refills the
 * header and click handlers. With a signed-in uid, the first such snapshot also attaches live
 * listeners for likes, followers, followings, views and follow state. App-bar scroll percentages
 * fade header parts in or out. Chat, call and detail actions only show a not-allowed message.
 * onDestroy detaches the listeners through the same paths and clears them, and onStop stops the
 * holder.
 */
package ml.lenali.lenafrica;

import android.content.Context;
import android.view.View;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import ml.lenali.lenafrica.adapters.LenaCallViewHolder;
import ml.lenali.lenafrica.adapters.LenaPeopleViewHolder;
import ml.lenali.lenafrica.adapters.LenaPersonViewHolder;
import ml.lenali.lenafrica.models.LenaMessage;
import ml.lenali.lenafrica.models.LenaPerson;

public class LenaCallActivity extends LenaPeopleDetailsActivity {
	/**
	 * Holds the views, the loaded person, and each database ref and listener that onDestroy later
	 * detaches; it is created in setupViews.
	 */
	protected LenaCallViewHolder viewHolder;

	/**
	 * The flag turns each threshold crossing into a single fade. With the container visible, 0.5
	 * fades it out and clears the flag, so a following 0.6 returns early without restarting the
	 * animation.
	 */
	@Override
	protected void updateTitleVisibility(float percentage) {
		if (percentage >= 0.4F) {
			if (!viewHolder.mIsTheTitleContainerVisible)
				return;
			fadeView(viewHolder.mMainFrameTitleLayout, 500L, View.INVISIBLE);
			viewHolder.mIsTheTitleContainerVisible = false;
		} else {
			if (viewHolder.mIsTheTitleContainerVisible)
				return;
			fadeView(viewHolder.mMainFrameTitleLayout, 500L, View.VISIBLE);
			viewHolder.mIsTheTitleContainerVisible = true;
		}
	}

	/**
	 * At 0.7 or more the compact author header appears in the toolbar, and below 0.7 the large
	 * floating icon returns; mIsTheTitleVisible keeps each branch from repeating on every scroll
	 * step.
	 */
	@Override
	protected void updateAuthorHeader(float percentage) {
		if (percentage >= 0.7F) {
			if (viewHolder.mIsTheTitleVisible)
				return;

			fadeView(viewHolder.mAuthorText, 500L, View.VISIBLE);
			fadeView(viewHolder.mAuthorDetailText, 500L, View.VISIBLE);
			viewHolder.mIconView.setVisibility(View.VISIBLE);
			viewHolder.mBackHackIcon.setVisibility(View.VISIBLE);
			viewHolder.mFloatingIcon.setVisibility(View.GONE);
			viewHolder.mLenaAuthorPlayerFab.setVisibility(View.GONE);
			// The floating player is hidden only when the person has a name audio URL; with no
			// person loaded it stays visible.
			viewHolder.mLenaFloatingPlayerFab.setVisibility(viewHolder.mLenaPerson!=null && viewHolder.mLenaPerson.getNameAudioUrl()!=null ? View.GONE : View.VISIBLE);
			// The toolbar's own navigation is cleared, so back is handled by mBackHackIcon, shown
			// just above, whose click calls onBackPressed.
			viewHolder.mAuthorToolbar.setNavigationIcon(null);
			viewHolder.mAuthorToolbar.setNavigationOnClickListener(null);
			viewHolder.mIsTheTitleVisible = true;

		} else {
			if (!viewHolder.mIsTheTitleVisible)
				return;

			fadeView(viewHolder.mAuthorText, 500L, View.INVISIBLE);
			fadeView(viewHolder.mAuthorDetailText, 500L, View.INVISIBLE);
			viewHolder.mIconView.setVisibility(View.GONE);
			viewHolder.mBackHackIcon.setVisibility(View.GONE);
			viewHolder.mFloatingIcon.setVisibility(View.VISIBLE);
			viewHolder.mLenaFloatingPlayerFab.setVisibility(View.VISIBLE);
			// Same rule as the floating player in the other branch: gone only when a name audio
			// URL exists.
			viewHolder.mLenaAuthorPlayerFab.setVisibility(viewHolder.mLenaPerson!=null && viewHolder.mLenaPerson.getNameAudioUrl()!=null ? View.GONE : View.VISIBLE);
			viewHolder.mIsTheTitleVisible = false;
		}
	}

	@Override
	public void bindViews() {
		super.bindViews();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_lenapeople_call;
	}

	@Override
	protected void setupViews() {
		// The superclass setup runs before the holder exists, so none of the holder's fields can
		// be used before this point.
		super.setupViews();
		hideActionBar();
		viewHolder = new LenaCallViewHolder(new View(this), this);
		viewHolder.setupUI();

		// Registers this activity for offset changes, which drive the two fade methods above.
		viewHolder.mAppBarLayout.addOnOffsetChangedListener(this);

		// A zero duration hides the author texts at once, so they start hidden until the header
		// collapses.
		fadeView(viewHolder.mAuthorText, 0L, View.INVISIBLE);
		fadeView(viewHolder.mAuthorDetailText, 0L, View.INVISIBLE);

		// The ref is kept on the holder so onDestroy can remove the person listener from the same
		// node.
		viewHolder.mPersonRef = DatabaseRefs.getPeopleRef().child(userKey);
		viewHolder.mLenaPersonListener = viewHolder.mPersonRef.addValueEventListener(new ValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot dataSnapshot) {
				// getValue yields null when the node is missing; then only the toolbar is set up
				// and every other step is skipped.
				viewHolder.mLenaPerson = dataSnapshot.getValue(LenaPerson.class);
				viewHolder.setupToolbar(viewHolder.mAuthorToolbar);

				if (viewHolder.mLenaPerson != null) {
					viewHolder.setAuthorName(viewHolder.mLenaPerson.getName());
					viewHolder.setAuthorDetail(viewHolder.mLenaPerson.getCity(), viewHolder.mLenaPerson.getProfession());
					viewHolder.mMainFrameTitle.setText(viewHolder.mLenaPerson.getName());
					// Copies the text set on the line above, so it must run after setAuthorDetail.
					viewHolder.mMainFrameSubtitle1.setText(viewHolder.mAuthorDetailText.getText());
					viewHolder.mMainFrameSubtitle2.setText(R.string.call_in_progress);
					viewHolder.setIcon(viewHolder.mLenaPerson.getThumbnailUrl());
					viewHolder.setProfilePhoto();
					viewHolder.setAuthorAudio(
							viewHolder.mLenaPerson.getNameAudioUrl(),
							viewHolder.mLenaPerson.getProfessionAudioUrl(),
							viewHolder.mLenaPerson.getCityAudioUrl());
					// The photo, the floating icon and the audio icon all open the profile photo.
					viewHolder.mMainPhotoView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							viewHolder.showProfilePhoto();
						}
					});
					viewHolder.mFloatingIcon.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							viewHolder.showProfilePhoto();
						}
					});

					viewHolder.mAuthorAudioIcon.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							viewHolder.showProfilePhoto();
						}
					});
					viewHolder.mBackHackIcon.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							onBackPressed();
						}
					});
					viewHolder.mNumFollowersIcon.setImageResource(R.drawable.ic_group_black_48dp);
					viewHolder.mNumFollowersIcon.setVisibility(View.VISIBLE);
					viewHolder.mNumFollowersText.setVisibility(View.VISIBLE);
					viewHolder.mCommentIcon.setVisibility(View.GONE);
					viewHolder.mPersonLikeIcon.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// Liking is delegated to the shared LenaliActivity instance; if none
							// exists, the tap does nothing.
							if (LenaliActivity.isInstantiated()) {
								LenaliActivity.getInstance().onPersonLike(viewHolder.mLenaPerson);
							}
						}
					});
					final String lenaUid = DatabaseRefs.getLenaUid();
					// Setting mLikeListener inside this block makes the counter listeners attach
					// only once. Later person snapshots refresh the header but skip this block.
					// Without a current uid, no counters are attached.
					if (lenaUid != null && viewHolder.mLikeListener == null) {
						viewHolder.mLikeListener = new ValueEventListener() {
							@Override
							public void onDataChange(DataSnapshot dataSnapshot) {
								viewHolder.setNumLikes(dataSnapshot.getChildrenCount());
								// The like state is LIKED when the likes node for this person's
								// uid has a child keyed by the current user's uid.
								if (dataSnapshot.hasChild(lenaUid))
									viewHolder.setLikeStatus(LenaPeopleViewHolder.LikeStatus.LIKED);
								else
									viewHolder.setLikeStatus(LenaPeopleViewHolder.LikeStatus.NOT_LIKED);
							}

							@Override
							public void onCancelled(DatabaseError databaseError) {
							}
						};
						// Likes are read under the person's uid, while followers and followings
						// below are read under userKey.
						DatabaseRefs.getLikesRef()
								.child(viewHolder.mLenaPerson.getUid())
								.addValueEventListener(viewHolder.mLikeListener);
						viewHolder.mFollowersRef = DatabaseRefs.getFollowersRef().child(userKey);
						viewHolder.mFollowersListener = new ValueEventListener() {
							@Override
							public void onDataChange(DataSnapshot dataSnapshot) {
								viewHolder.setNumFollowers(dataSnapshot.getChildrenCount());
							}

							@Override
							public void onCancelled(DatabaseError databaseError) {

							}
						};
						viewHolder.mFollowersRef.addValueEventListener(viewHolder.mFollowersListener);
						// Followings are the children of users/userKey/following, so their count
						// is how many people this person follows.
						viewHolder.mFollowingsRef = DatabaseRefs.getUsersRef().child(userKey).child("following");
						viewHolder.mFollowingsListener = new ValueEventListener() {
							@Override
							public void onDataChange(DataSnapshot dataSnapshot) {
								viewHolder.setNumFollowings(dataSnapshot.getChildrenCount());
							}

							@Override
							public void onCancelled(DatabaseError databaseError) {
							}
						};
						viewHolder.mFollowingsRef.addValueEventListener(viewHolder.mFollowingsListener);
						viewHolder.mViewedIcon.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								// Passes the person and its uid with a null message to the
								// inherited viewed handler.
								onMessageViewed(viewHolder.mLenaPerson, viewHolder.mLenaPerson.getUid(), null);
							}
						});
						viewHolder.mViewedListener = new ValueEventListener() {
							@Override
							public void onDataChange(DataSnapshot dataSnapshot) {
								viewHolder.setNumViewed(dataSnapshot.getChildrenCount());
							}

							@Override
							public void onCancelled(DatabaseError databaseError) {
							}
						};
						// The count listener is added before the write below, so the current
						// user's own view is included once the write is applied.
						DatabaseRefs.getViewedRef().child(viewHolder.mLenaPerson.getUid())
								.addValueEventListener(viewHolder.mViewedListener);
						// Mark this person as viewed by the current user
						DatabaseRefs.getViewedRef().child(viewHolder.mLenaPerson.getUid())
								.child(lenaUid).setValue(true);
						// Shows the follow icon by default until the follow-state snapshot
						// arrives.
						viewHolder.mFollowingIcons.setImageResource(R.drawable.ic_person_add_black_48dp);
						viewHolder.mFollowingListener = new ValueEventListener() {
							@Override
							public void onDataChange(DataSnapshot dataSnapshot) {
								// The node users/currentUid/following/personUid exists only while
								// the current user follows this person, so its presence shows the
								// done icon.
								if (dataSnapshot.exists())
									viewHolder.mFollowingIcons.setImageResource(R.drawable.ic_done_24dp);
								else
									viewHolder.mFollowingIcons.setImageResource(R.drawable.ic_person_add_black_48dp);
							}

							@Override
							public void onCancelled(DatabaseError databaseError) {
							}
						};
						DatabaseRefs.getUsersRef().child(lenaUid).child("following")
								.child(viewHolder.mLenaPerson.getUid())
								.addValueEventListener(viewHolder.mFollowingListener);
						viewHolder.mFollowingIcons.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								if (LenaliActivity.isInstantiated()) {
									// Toggling the follow is delegated to LenaliActivity when an
									// instance exists.
									LenaliActivity.getInstance().updateFollowIcon(viewHolder.mLenaPerson.getUid(), null);
								}
							}
						});
					}
				}
			}

			// Read errors are ignored; the screen keeps whatever it last showed.
			@Override
			public void onCancelled(DatabaseError databaseError) {
			}
		});
	}

	@Override
	protected void showMessagesFragment() {
		// Set before the fragment is built, because the value is passed into newInstance.
		scrollDirection = "bottom-top";
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.fragment_container,
						ProfileFragment.newInstance(
								scrollDirection,
								userKey, userId,
								contextKey,
								detailFragment))
				.commit();
	}

	@Override
	protected void onDestroy() {
		// The likes, viewed, shares and follow-state refs are rebuilt from mLenaPerson's uid. That
		// is why these removals come before mLenaPerson is cleared below; without a person, those
		// listeners stay attached.
		if (viewHolder.mLikeListener != null && viewHolder.mLenaPerson != null && viewHolder.mLenaPerson.getUid() != null)
			DatabaseRefs.getLikesRef().child(viewHolder.mLenaPerson.getUid())
					.removeEventListener(viewHolder.mLikeListener);
		if (viewHolder.mViewedListener != null && viewHolder.mLenaPerson != null && viewHolder.mLenaPerson.getUid() != null)
			DatabaseRefs.getViewedRef().child(viewHolder.mLenaPerson.getUid())
					.removeEventListener(viewHolder.mViewedListener);
		if (viewHolder.mShareListener != null && viewHolder.mLenaPerson != null && viewHolder.mLenaPerson.getUid() != null)
			DatabaseRefs.getSharesRef().child(viewHolder.mLenaPerson.getUid())
					.removeEventListener(viewHolder.mShareListener);
		// The follow-state listener needs the current uid as well, because its path starts at
		// users/currentUid.
		if (DatabaseRefs.getLenaUid() != null && viewHolder.mFollowingListener != null && viewHolder.mLenaPerson != null && viewHolder.mLenaPerson.getUid() != null)
			DatabaseRefs.getUsersRef().child(DatabaseRefs.getLenaUid()).child("following")
					.child(viewHolder.mLenaPerson.getUid())
					.removeEventListener(viewHolder.mFollowingListener);
		if (viewHolder.mPersonRef != null && viewHolder.mLenaPersonListener != null)
			viewHolder.mPersonRef.removeEventListener(viewHolder.mLenaPersonListener);
		if (viewHolder.mFollowersRef != null && viewHolder.mFollowersListener != null)
			viewHolder.mFollowersRef.removeEventListener(viewHolder.mFollowersListener);
		if (viewHolder.mFollowingsRef != null && viewHolder.mFollowingsListener != null)
			viewHolder.mFollowingsRef.removeEventListener(viewHolder.mFollowingsListener);
		// Clearing happens only after every removal above has used these fields.
		viewHolder.mLenaPerson = null;
		viewHolder.mLikeListener = null;
		viewHolder.mViewedListener = null;
		viewHolder.mShareListener = null;
		viewHolder.mFollowingListener = null;
		viewHolder.mFollowersListener = null;
		viewHolder.mFollowingsListener = null;
		viewHolder.mLenaPersonListener = null;
		// Runs last, after all listeners are detached.
		super.onDestroy();
	}

	@Override
	public void onMessageAuthorChat(LenaPerson person, String key, LenaMessage message) {
		// Chat, audio, call and video-call actions are refused during a call and only show this
		// message.
		showMessage(R.string.not_allowed_in_call);
	}

	@Override
	public void onMessageAudioComment(LenaPerson person, String key, LenaMessage message) {
		showMessage(R.string.not_allowed_in_call);
	}

	@Override
	public void onMessageAuthorAudioChat(LenaPerson person, String key, LenaMessage message) {
		showMessage(R.string.not_allowed_in_call);
	}

	@Override
	public void onMessageAuthorCall(LenaPerson person, String key, LenaMessage message) {
		showMessage(R.string.not_allowed_in_call);
	}

	@Override
	public void onMessageAuthorVideoCall(LenaPerson person, String key, LenaMessage message) {
		showMessage(R.string.not_allowed_in_call);
	}

	@Override
	public void onShowUserDetail(Context context, LenaPerson person) {
		// Opening another user's details is refused the same way.
		showMessage(R.string.not_allowed_in_call);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The null check covers onStop running before setupViews has created the holder.
		if (viewHolder != null)
			viewHolder.stop();
	}
}
