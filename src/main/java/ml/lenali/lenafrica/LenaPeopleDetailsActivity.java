/*
 * Shows one person's profile screen, chosen by the "user_key" extra, with a collapsing header
 * above a messages fragment. onCreate reads the intent extras, then setupViews builds the header
 * and a live listener on the person record. bindViews may attach an admin send fragment, and
 * showMessagesFragment then places the messages list. Each time the person record changes, the
 * header is rebound and the like, viewed, follower, following and follow-state listeners are
 * registered again. All of them are stored on the shared LenaPeopleViewHolder so they can be
 * detached on the next change or in onDestroy. App bar scroll offsets drive fades between the
 * expanded title block and the collapsed author toolbar, and message and person actions are handed
 * to the LenaliActivity instance.
 */
package ml.lenali.lenafrica;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import ml.lenali.lenafrica.adapters.LenaMessagesListViewHolder;
import ml.lenali.lenafrica.adapters.LenaPeopleViewHolder;
import ml.lenali.lenafrica.adapters.LenaPersonViewHolder;
import ml.lenali.lenafrica.models.LenaMessage;
import ml.lenali.lenafrica.models.LenaPerson;
import ml.lenali.lenafrica.services.CallService;
import ml.lenali.lenafrica.user.account.LoginProfileActivity;

/**
 * An activity representing a single LenaPeopleDetail screen.
 */

public class LenaPeopleDetailsActivity extends BaseCompatActivity
                                       implements
                                       LenaPersonViewHolder.MessageClickListener, AppBarLayout.OnOffsetChangedListener,
                                       SendFragment.InputListener {

    /**
     * Both come from intent extras in onCreate; contextKey also selects the layout in getLayoutId,
     * and showMessagesFragment overwrites scrollDirection.
     */
    protected String scrollDirection, contextKey;
    /**
     * userKey is the key of the profile shown and is used for the person, followers and followings
     * paths and for notification cancelling; sendMode is only passed on to the SendFragment.
     */
    protected String userKey, userId, sendMode;
    /**
     * Built in onCreate and given copies of the four navigation extras.
     */
    protected LenaMessagesListViewHolder messagesViewHolder;
    /**
     * Created in bindViews unless the activity is finishing, so it can be null when handed to
     * ProfileFragment; it is attached to the screen only for admins on one profile.
     */
    protected SendFragment detailFragment;
    /**
     * Created in setupViews; it holds the header views, the visibility flags, and every database
     * reference and listener that this activity adds and later removes.
     */
    protected LenaPeopleViewHolder peopleViewHolder;

    /**
     * Animates alpha only: View.VISIBLE (0) fades from transparent to opaque, and any other value
     * fades out. setFillAfter keeps the end alpha, so a faded-out view stays transparent while its
     * visibility is unchanged. A duration of 0, as in setupViews, applies the end state at once.
     */
    public static void fadeView(View viewType, long duration, int show) {
        AlphaAnimation animation = null;
        if(show == 0 ) {
            animation = new AlphaAnimation(0f, 1.0f);
        }
        else{
            animation = new AlphaAnimation(1.0f, 0f);
        }
        animation.setDuration(duration);
        animation.setFillAfter(true);
        viewType.startAnimation(animation);
    }

    /**
     * Fades the expanded title block out once the header is at least 40% collapsed, and back in
     * below that. The flag makes each fade run only when the threshold is crossed, so fractions
     * 0.45 and then 0.5 cause one fade-out, not two.
     */
    protected void updateTitleVisibility(float percentage) {
        if (percentage >= 0.4f) {
            if(!peopleViewHolder.mIsTheTitleContainerVisible) return;
            fadeView( peopleViewHolder.mMainFrameTitleLayout, 500, View.INVISIBLE);
            peopleViewHolder.mIsTheTitleContainerVisible = false;
        } else {
            if(peopleViewHolder.mIsTheTitleContainerVisible) return;
            fadeView(peopleViewHolder.mMainFrameTitleLayout, 500, View.VISIBLE);
            peopleViewHolder.mIsTheTitleContainerVisible = true;
        }
    }

    /**
     * Shows the FCM message carried by a topic sync intent at most once per intent, in a snackbar.
     */
    protected void consumeSyncIntent(Intent intent) {
        // check if we are here from topic notification through sync intent
        String lenaFCMTopic = intent.getStringExtra("/topics/lenasync_uid_");

        if (lenaFCMTopic == null || lenaFCMTopic.equalsIgnoreCase("consumed")) return;

        // The topic extra is overwritten before the message is checked, so a later onResume with
        // the same intent returns early even if this intent had no message.
        intent.putExtra("/topics/lenasync_uid_", "consumed") ;
        // check if we have received any FCM message
        String receiveMessage = intent.getStringExtra("receive_message");
        if (receiveMessage == null || receiveMessage.isEmpty()) return;

        showSnackbar(receiveMessage, true);
    }

    /**
     * For the post broadcast, the intent is always flagged as present-handled, and flagged as
     * post-handled only when its "user_key" matches this profile, ignoring case. Every other
     * module name goes to the base handling.
     */
    @Override
    protected void markBroadcastHandled(Intent intem, String moduleName) {
        if(moduleName.equalsIgnoreCase("ml.lenali.lenafrica.POST_BROADCAST")) {
            intem.putExtra("broadcast_present_handled", true);
            // check if we are here from post broadcast and we are the same user
            String userKey = intem.getStringExtra("user_key");
            if (userKey != null && this.userKey != null && userKey.equalsIgnoreCase(this.userKey)) {
                intem.putExtra("broadcast_post_handled", true);
            }
        }
        else
            super.markBroadcastHandled(intem, moduleName);
    }

    /**
     * Switches to the collapsed author toolbar at 70% or more, and back to the floating icon below
     * that. The mIsTheTitleVisible flag keeps this work to threshold crossings, so between 0.4 and
     * 0.7 only the title block has changed.
     */
    protected void updateAuthorHeader(float percentage) {
        if (percentage >= 0.7f) {
            if (!peopleViewHolder.mIsTheTitleVisible) {
                fadeView( peopleViewHolder.mAuthorText, 500, View.VISIBLE);
                fadeView( peopleViewHolder.mAuthorDetailText, 500, View.VISIBLE);
                peopleViewHolder.mIconView.setVisibility( View.VISIBLE);
                peopleViewHolder.mBackHackIcon.setVisibility(View.VISIBLE);
                peopleViewHolder.mFloatingIcon.setVisibility(View.GONE);
                peopleViewHolder.mLenaAuthorPlayerFab.setVisibility(View.GONE);
                peopleViewHolder.mLenaFloatingPlayerFab.setVisibility(View.GONE);
                // The author audio icon is allowed only when the loaded person has a name audio
                // URL; mCanAudioIconBeShown records that choice for the view holder.
                if (peopleViewHolder.mLenaPerson != null &&
                        (peopleViewHolder.mLenaPerson.getNameAudioUrl() != null)
                ) {
                    peopleViewHolder.mCanAudioIconBeShown = true;
                    peopleViewHolder.showAuthorAudioIcon();
                } else {
                    peopleViewHolder.mCanAudioIconBeShown = false;
                    peopleViewHolder.hideAuthorAudioIcon();
                }
                peopleViewHolder. mAuthorToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
                peopleViewHolder.mIsTheTitleVisible = true;
            }
        } else {
            if (peopleViewHolder.mIsTheTitleVisible) {
                fadeView( peopleViewHolder.mAuthorText, 500, View.INVISIBLE);
                fadeView( peopleViewHolder.mAuthorDetailText, 500, View.INVISIBLE);
                peopleViewHolder.mIconView.setVisibility( View.GONE);
                peopleViewHolder.mBackHackIcon.setVisibility(View.GONE);
                peopleViewHolder.mFloatingIcon.setVisibility(View.VISIBLE);
                peopleViewHolder.mLenaAuthorPlayerFab.setVisibility(View.GONE);
                peopleViewHolder.mCanAudioIconBeShown = false;
                peopleViewHolder.hideAuthorAudioIcon();
                // In the expanded state, the floating player button follows the same rule: it
                // shows only when the person has a name audio URL.
                peopleViewHolder.mLenaFloatingPlayerFab.setVisibility((peopleViewHolder.mLenaPerson != null &&
                        (peopleViewHolder.mLenaPerson.getNameAudioUrl() != null) )
                        ? View.VISIBLE:View.GONE);
                peopleViewHolder.mAuthorToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
                peopleViewHolder.mIsTheTitleVisible = false;
            }
        }
    }

    /**
     * Builds the send fragment from the extras read in onCreate. It must run before
     * showMessagesFragment, which passes detailFragment on to ProfileFragment.
     */
    @Override
    public void bindViews() {
        super.bindViews();
        final String posts_bucket = DatabaseRefs.getPostsPrefix() ;
        if(!isFinishing()) {
            // The first argument is "resource" when the session holds a local language and null
            // otherwise; the bucket prefix, user key, user id, context key and send mode are
            // passed through unchanged.
            detailFragment =
                    SendFragment.newInstance(((String)session.getObject("lena_local_language") != null)? "resource":
                            null, "setup_profile_name_",
                            null, "profile", posts_bucket, userKey, userId, contextKey, sendMode, null);
            // show send fragment only on this profile and only to admins
            if(this.userKey != null && this.userKey.equalsIgnoreCase("-KmZY7mhidtHGYFVm5ev")) {
                // The fragment is put into the layout only when the signed-in uid is in
                // CallService.adminList; if any of the values checked is null, it is created but
                // never attached.
                if (DatabaseRefs.getLenaUid() != null && CallService.adminList != null &&
                        CallService.adminList.contains(DatabaseRefs.getLenaUid())) {
                    // setup fragment
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    fragmentManager
                            .beginTransaction()
                            .replace(R.id.message_send_fragment, detailFragment)
                            .commit();
                }
            }
        }
    }

    /**
     * A non-null context key selects the post-detail layout, and no context key selects the plain
     * profile layout.
     */
    protected int getLayoutId() {
         return (contextKey != null) ? R.layout.activity_lenapeople_post_detail : R.layout.activity_lenapeople_detail;
    }

    /**
     * Sets the layout, builds the header through LenaPeopleViewHolder and subscribes to the person
     * record. It depends on userKey and contextKey being read first in onCreate.
     */
    protected void setupViews() {

        // If the layout cannot be inflated, the app's main activity is started in a new task and
        // this one is finished.
        try {
            setContentView(getLayoutId());
        }
        catch (Exception e) {
            Intent intent  = new Intent(this, LenaliActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }

        hideActionBar();

        peopleViewHolder = new LenaPeopleViewHolder(new View(this), this);
        peopleViewHolder.setupUI();
        peopleViewHolder.hideAuthorAudioIcon();

        String appbarLayout = "" + peopleViewHolder.mAppBarLayout;
        // Every scroll of the app bar reaches onOffsetChanged, which drives both header fades.
        peopleViewHolder.mAppBarLayout.addOnOffsetChangedListener(this);

        // Set initial title alpha
        fadeView(peopleViewHolder.mAuthorText, 0, View.INVISIBLE);
        // With duration 0 and fill-after, both author texts start out transparent until the header
        // collapses to 70%.
        fadeView(peopleViewHolder.mAuthorDetailText, 0, View.INVISIBLE);

        // The person listener stays attached for the life of the activity, and its fields are read
        // in onDestroy to remove it.
        peopleViewHolder.mPersonRef = DatabaseRefs.getPeopleRef().child(userKey);
        peopleViewHolder.mLenaPersonListener = peopleViewHolder.mPersonRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // Each change first removes the child listeners added for the previous record,
                // using the old uid, so that repeated updates don't pile up duplicate listeners.
                if (peopleViewHolder.mLenaPerson != null && peopleViewHolder.mLenaPerson.getUid() != null)
                    detachPersonListeners(peopleViewHolder.mLenaPerson.getUid());
                peopleViewHolder.mLenaPerson = snapshot.getValue(LenaPerson.class);

                // When the record is missing, the header is left as it was and no child listeners
                // are added; only the audio icon is hidden below.
                if (peopleViewHolder.mLenaPerson != null) {

                    peopleViewHolder.setupToolbar(peopleViewHolder.mAuthorToolbar);

                    // The placeholder is used when the name is null, or when it is empty and a
                    // name audio exists; for example, a name of "" with an audio URI gives the
                    // placeholder, while "" without audio is shown as "". Profession follows the
                    // same rule.
                    String personName =  (peopleViewHolder.mLenaPerson.getName() == null ||
                            (TextUtils.isEmpty(peopleViewHolder.mLenaPerson.getName()) && peopleViewHolder.mLenaPerson.getNameAudioStorageUri() != null))?
                            getString(R.string.text_not_provided_then_voice) : peopleViewHolder.mLenaPerson.getName();
                    peopleViewHolder.setAuthorName( personName);
                    String profession =  null, city = null;
                    profession = (peopleViewHolder.mLenaPerson.getProfession() == null ||
                            (TextUtils.isEmpty(peopleViewHolder.mLenaPerson.getProfession()) && peopleViewHolder.mLenaPerson.getProfessionAudioStorageUri() != null))?
                            getString(R.string.text_not_provided_then_voice) : peopleViewHolder.mLenaPerson.getProfession();
                    // city stays null when it is only given by voice
                    if (peopleViewHolder.mLenaPerson.getCity() != null &&
                            (!TextUtils.isEmpty(peopleViewHolder.mLenaPerson.getCity()) || peopleViewHolder.mLenaPerson.getCityAudioStorageUri() == null))
                        city = peopleViewHolder.mLenaPerson.getCity();
                    else
                        getString(R.string.text_not_provided_then_voice);
                    // city may be null here when the city was given only by voice.
                    peopleViewHolder.setAuthorDetail(city, profession);

                    // The main title swaps the placeholder for its "_above" wording; the
                    // case-insensitive match means only the exact placeholder text triggers the
                    // swap.
                    personName = (personName.equalsIgnoreCase(getString(R.string.text_not_provided_then_voice)))?
                            getString(R.string.text_not_provided_then_voice_above): personName;
                    peopleViewHolder.mMainFrameTitle.setText(personName);
                    // The first subtitle is set only for a real profession, so with a placeholder
                    // it keeps its earlier text.
                    if(!profession.equalsIgnoreCase(getString(R.string.text_not_provided_then_voice)))
                        peopleViewHolder.mMainFrameSubtitle1.setText(profession);
                    peopleViewHolder.mMainFrameSubtitle2.setText(city);

                    peopleViewHolder.setIcon(peopleViewHolder.mLenaPerson.getThumbnailUrl());

                    peopleViewHolder.setProfilePhoto();
                    peopleViewHolder.setAuthorAudio(peopleViewHolder.mLenaPerson.getNameAudioUrl(),
                            peopleViewHolder.mLenaPerson.getProfessionAudioUrl(),
                            peopleViewHolder.mLenaPerson.getCityAudioUrl());
                    peopleViewHolder.mMainPhotoView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            peopleViewHolder.showProfilePhoto();
                        }
                    });
                    peopleViewHolder.mFloatingIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            peopleViewHolder.showProfilePhoto();
                        }
                    });
                    // The author audio icon has no click action on this screen.
                    peopleViewHolder.mAuthorAudioIcon.setOnClickListener(null);
                    // don't check for authenticated before click
                    if (peopleViewHolder.mAuthorEditIcon != null)
                        peopleViewHolder.mAuthorEditIcon.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(LenaPeopleDetailsActivity.this, LoginProfileActivity.class);
                                // When a local language is set, the profile editor is told to play
                                // resource audio with the setup-title prefix.
                                if((String)session.getObject("lena_local_language") != null) {
                                    intent.putExtra("audio_type", "resource");
                                    intent.putExtra("audio_resource_prefix", "setup_profile_title_");
                                }
                                startActivity(intent);
                            }
                        });

                    peopleViewHolder.mBackHackIcon.setOnClickListener( new  View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onBackPressed();
                        }
                    });

                    // The follower count views are always shown; the comment icon is hidden on
                    // profiles.
                    peopleViewHolder.mNumFollowersIcon.setImageResource(R.drawable.ic_group_black_48dp);
                    peopleViewHolder.mNumFollowersIcon.setVisibility(View.VISIBLE);
                    peopleViewHolder.mNumFollowersText.setVisibility( View.VISIBLE);

                    peopleViewHolder.mCommentIcon.setVisibility( View.GONE);

                    // Liking goes straight to the LenaliActivity instance and reads mLenaPerson at
                    // click time, so it acts on the latest loaded record.
                    peopleViewHolder.mPersonLikeIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            LenaliActivity.getInstance().onPersonLike(
                                    peopleViewHolder.mLenaPerson
                            );
                        }
                    });

                    // check authentication before launching the call to fetch from db
                    final String lenaUid = DatabaseRefs.getLenaUid();
                    // Counts, the viewed mark and the follow state are only fetched for a
                    // signed-in user, whose uid these paths and checks need.
                    if (lenaUid != null) {

                        peopleViewHolder.mLikeListener = new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {

                                // The like count is the number of children under likes/<person
                                // uid>. The filled heart shows when the signed-in user's uid is
                                // among them.
                                peopleViewHolder.setNumLikes(dataSnapshot.getChildrenCount());
                                peopleViewHolder.mPersonLikeIcon.setImageDrawable(ContextCompat.getDrawable(LenaPeopleDetailsActivity.this,
                                        (dataSnapshot.hasChild(lenaUid))
                                                ? R.drawable.ic_favorite_black_48dp : R.drawable.ic_favorite_outline_black_48dp));
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                                // Getting Post failed, do nothing
                            }
                        };
                        // Likes and viewed entries are keyed by the person's uid, while followers
                        // and followings below are keyed by userKey.
                        DatabaseRefs.getLikesRef().child(peopleViewHolder.mLenaPerson.getUid()).addValueEventListener(peopleViewHolder.mLikeListener);


                        // The reference is kept on the view holder, so that detachPersonListeners
                        // and onDestroy remove the listener from this same path.
                        peopleViewHolder.mFollowersRef = DatabaseRefs.getFollowersRef().child(userKey);

                        peopleViewHolder.mFollowersListener = new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                peopleViewHolder.setNumFollowers(dataSnapshot.getChildrenCount());
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                                // Getting Post failed, do nothing
                            }
                        };
                        peopleViewHolder.mFollowersRef.addValueEventListener(peopleViewHolder.mFollowersListener);


                        // The followings count comes from this profile's own "following" children.
                        peopleViewHolder.mFollowingsRef = DatabaseRefs.getUsersRef().child(userKey).child("following");

                        peopleViewHolder.mFollowingsListener = new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                peopleViewHolder.setNumFollowings(dataSnapshot.getChildrenCount());
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                                // Getting Post failed, do nothing
                            }
                        };
                        peopleViewHolder.mFollowingsRef.addValueEventListener(peopleViewHolder.mFollowingsListener);


                        // The viewed icon reports a view of the person itself, passing a null
                        // message.
                        peopleViewHolder.mViewedIcon.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                onMessageViewed(peopleViewHolder.mLenaPerson,
                                        peopleViewHolder.mLenaPerson.getUid(), null);
                            }
                        });

                        peopleViewHolder.mViewedListener = new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                peopleViewHolder.setNumViewed(dataSnapshot.getChildrenCount());
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                                // Getting Post failed, do nothing
                            }
                        };
                        // The count listener is added before the write below, so the count it
                        // reports will include this viewer.
                        DatabaseRefs.getViewedRef().child(peopleViewHolder.mLenaPerson.getUid()).addValueEventListener(peopleViewHolder.mViewedListener);
                        // Each person update writes viewed/<person uid>/<viewer uid> = true again;
                        // repeating it leaves the same single child.
                        DatabaseRefs.getViewedRef().child(peopleViewHolder.mLenaPerson.getUid()).child(lenaUid).setValue(true);

                        // The add-person icon is shown until the follow-state listener first
                        // reports.
                        peopleViewHolder.mFollowingIcons.setImageResource(R.drawable.ic_person_add_black_48dp);

                        // if current user is already following person
                        peopleViewHolder.mFollowingListener = new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                // The done icon means the node users/<viewer>/following/<person>
                                // exists; its value is not read.
                                peopleViewHolder.mFollowingIcons.setImageResource((dataSnapshot.exists()) ? R.drawable.ic_done_24dp :
                                        R.drawable.ic_person_add_black_48dp);

                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                                // Getting Post failed, do nothing
                            }
                        };
                        // This is the same path that detachPersonListeners and onDestroy use to
                        // remove the listener.
                        DatabaseRefs.getUsersRef().child(lenaUid).child("following").child(peopleViewHolder.mLenaPerson.getUid()).addValueEventListener(peopleViewHolder.mFollowingListener);
                        // if user wants to follow the author
                        peopleViewHolder.mFollowingIcons.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The follow toggle passes a null ImageView, so this screen's icon
                                // is updated only through the listener above.
                                LenaliActivity.getInstance().updateFollowIcon(
                                        peopleViewHolder.mLenaPerson.getUid(),
                                        (ImageView) null
                                );
                            }
                        });
                    }
                }
                // The audio icon is hidden after every update; the scroll handler turns it back on
                // when the header collapses with name audio present.
                if (peopleViewHolder != null)
                    peopleViewHolder.hideAuthorAudioIcon();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Removes the per-person listeners from the paths they were added on. Likes, viewed and follow
     * state are rebuilt from personUid, and followers and followings use their stored references.
     * The follow-state listener is left attached if no user is signed in now.
     */
    private void detachPersonListeners(String personUid) {
        if (peopleViewHolder.mLikeListener != null)
            DatabaseRefs.getLikesRef().child(personUid).removeEventListener(peopleViewHolder.mLikeListener);
        if (peopleViewHolder.mViewedListener != null)
            DatabaseRefs.getViewedRef().child(personUid).removeEventListener(peopleViewHolder.mViewedListener);
        if (peopleViewHolder.mFollowingListener != null && DatabaseRefs.getLenaUid() != null)
            DatabaseRefs.getUsersRef().child(DatabaseRefs.getLenaUid()).child("following").child(personUid).removeEventListener(peopleViewHolder.mFollowingListener);
        if (peopleViewHolder.mFollowersRef != null && peopleViewHolder.mFollowersListener != null)
            peopleViewHolder.mFollowersRef.removeEventListener(peopleViewHolder.mFollowersListener);
        if (peopleViewHolder.mFollowingsRef != null && peopleViewHolder.mFollowingsListener != null)
            peopleViewHolder.mFollowingsRef.removeEventListener(peopleViewHolder.mFollowingsListener);
    }

    /**
     * Always uses "bottom-top", replacing any scroll_direction extra, and hands the possibly
     * unattached or null send fragment to the messages fragment.
     */
    protected void showMessagesFragment() {

        scrollDirection = "bottom-top";
        // popup messages fragment
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager
                .beginTransaction()
                .replace(R.id.fragment, ProfileFragment.newInstance(scrollDirection, userKey, userId, contextKey, detailFragment))
                .commit();
    }

    /**
     * The extras must be read before setupViews, which uses userKey and contextKey. bindViews must
     * run before showMessagesFragment so the send fragment exists.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userKey = getIntent().getStringExtra("user_key");
        userId = getIntent().getStringExtra("user_id");
        sendMode = getIntent().getStringExtra("send_mode");
        scrollDirection = getIntent().getStringExtra("scroll_direction");
        contextKey = getIntent().getStringExtra("context_key");

        messagesViewHolder = new LenaMessagesListViewHolder(this);
        messagesViewHolder.mContextKey = contextKey;
        messagesViewHolder.mScrollDirection = scrollDirection;
        messagesViewHolder.mUserId = userId;
        messagesViewHolder.mUserKey = userKey;

        setupViews();
        bindViews();

        // The screen is locked to portrait after the views are built.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // launch messages
        showMessagesFragment();
    }

    /**
     * Each listener is removed only if it and the current person uid are known, because most paths
     * are rebuilt from that uid. The fields are cleared only after all removals for that reason.
     */
    @Override
    protected void onDestroy() {
        if (peopleViewHolder.mLikeListener != null && peopleViewHolder.mLenaPerson != null && peopleViewHolder.mLenaPerson.getUid() != null)
            DatabaseRefs.getLikesRef().child(peopleViewHolder.mLenaPerson.getUid()).removeEventListener(peopleViewHolder.mLikeListener);

        if (peopleViewHolder.mViewedListener != null && peopleViewHolder.mLenaPerson != null && peopleViewHolder.mLenaPerson.getUid() != null)
            DatabaseRefs.getViewedRef().child(peopleViewHolder.mLenaPerson.getUid()).removeEventListener(peopleViewHolder.mViewedListener);

        if (peopleViewHolder.mShareListener != null && peopleViewHolder.mLenaPerson != null && peopleViewHolder.mLenaPerson.getUid() != null)
            DatabaseRefs.getSharesRef().child(peopleViewHolder.mLenaPerson.getUid()).removeEventListener(peopleViewHolder.mShareListener);

        if (DatabaseRefs.getLenaUid() != null) {
            if (peopleViewHolder.mFollowingListener != null && peopleViewHolder.mLenaPerson != null && peopleViewHolder.mLenaPerson.getUid() != null)
                DatabaseRefs.getUsersRef().child(DatabaseRefs.getLenaUid()).child("following").child(peopleViewHolder.mLenaPerson.getUid()).removeEventListener(peopleViewHolder.mFollowingListener);
        }

        if (peopleViewHolder.mPersonRef != null && peopleViewHolder.mLenaPersonListener != null)
            peopleViewHolder.mPersonRef.removeEventListener(peopleViewHolder.mLenaPersonListener);

        if (peopleViewHolder.mFollowersRef != null && peopleViewHolder.mFollowersListener != null)
            peopleViewHolder.mFollowersRef.removeEventListener(peopleViewHolder.mFollowersListener);

        if (peopleViewHolder.mFollowingsRef != null && peopleViewHolder.mFollowingsListener != null)
            peopleViewHolder.mFollowingsRef.removeEventListener(peopleViewHolder.mFollowingsListener);


        // Clearing the person and listener fields leaves nothing in the view holder pointing at
        // the removed listeners.
        peopleViewHolder.mLenaPerson = null;
        peopleViewHolder.mLikeListener = null;
        peopleViewHolder.mViewedListener = null;
        peopleViewHolder.mShareListener = null;
        peopleViewHolder.mFollowingListener = null;
        peopleViewHolder.mFollowersListener = null;
        peopleViewHolder.mFollowingsListener = null;
        peopleViewHolder.mLenaPersonListener = null;

        super.onDestroy();
    }

    /**
     * Like the other message and person handlers, this forwards only when a LenaliActivity
     * instance exists; otherwise the event is dropped.
     */
    @Override
    public void onMessageAudioComment(LenaPerson userAuthor, String userId, LenaMessage message) {
        if(LenaliActivity.isInstantiated())
            LenaliActivity.getInstance().onMessageAudioComment(userAuthor, userId, message);
    }

    @Override
    public void onMessageAuthorAudioChat(LenaPerson authorUser, String lenaUid, LenaMessage lenaMessage) {
        if(LenaliActivity.isInstantiated())
            LenaliActivity.getInstance().onMessageAuthorAudioChat(authorUser, lenaUid, lenaMessage);
    }

    @Override
    public void onMessageAuthorBlock(LenaPerson authorUser, String lenaUid, LenaMessage lenaMessage) {
        if(LenaliActivity.isInstantiated())
            LenaliActivity.getInstance().onMessageAuthorBlock(authorUser, lenaUid, lenaMessage);
    }

    @Override
    public void onMessageAuthorCall(LenaPerson authorUser, String lenaUid, LenaMessage lenaMessage) {
        if(LenaliActivity.isInstantiated())
            LenaliActivity.getInstance().onMessageAuthorCall(authorUser, lenaUid, lenaMessage);
    }

    @Override
    public void onMessageAuthorChat(LenaPerson authorUser, String lenaUid, LenaMessage lenaMessage) {
        if(LenaliActivity.isInstantiated())
            LenaliActivity.getInstance().onMessageAuthorChat(authorUser, lenaUid, lenaMessage);
    }

    @Override
    public void onMessageAuthorGPSCall(LenaPerson authorUser, String lenaUid, LenaMessage lenaMessage) {
        if(LenaliActivity.isInstantiated())
            LenaliActivity.getInstance().onMessageAuthorGPSCall(authorUser, lenaUid, lenaMessage);
    }

    @Override
    public void onMessageAuthorVideoCall(LenaPerson authorUser, String lenaUid, LenaMessage lenaMessage) {
        if(LenaliActivity.isInstantiated())
            LenaliActivity.getInstance().onMessageAuthorVideoCall(authorUser, lenaUid, lenaMessage);
    }

    @Override
    public void onMessageComment(LenaPerson userAuthor, String userId, LenaMessage message) {
        if(LenaliActivity.isInstantiated())
            LenaliActivity.getInstance().onMessageComment(userAuthor, userId, message);
    }

    @Override
    public void onMessageDelete(LenaPerson authorUser, String lenaUid, LenaMessage lenaMessage) {
        if(LenaliActivity.isInstantiated())
            LenaliActivity.getInstance().onMessageDelete(authorUser, lenaUid, lenaMessage);
    }

    @Override
    public void onMessageHide(LenaPerson authorUser, String lenaUid, LenaMessage lenaMessage) {
        if(LenaliActivity.isInstantiated())
            LenaliActivity.getInstance().onMessageHide(authorUser, lenaUid, lenaMessage);
    }

    @Override
    public void onMessageLike(LenaPerson userAuthor, final String userId) {
        if(LenaliActivity.isInstantiated())
            LenaliActivity.getInstance().onMessageLike(userAuthor, userId);
    }

    @Override
    public void onMessageShare(LenaPerson authorUser, String lenaUid, LenaMessage lenaMessage) {
        if(LenaliActivity.isInstantiated())
            LenaliActivity.getInstance().onMessageShare(authorUser, lenaUid, lenaMessage);
    }

    /**
     * Also called by the header's viewed icon with the person's own uid and a null message.
     */
    @Override
    public void onMessageViewed(LenaPerson authorUser, String lenaUid, LenaMessage lenaMessage) {
        if(LenaliActivity.isInstantiated())
            LenaliActivity.getInstance().onMessageViewed(authorUser, lenaUid, lenaMessage);
    }

    @Override
    public void onMessageWarning(LenaPerson authorUser, String lenaUid, LenaMessage lenaMessage) {
        if(LenaliActivity.isInstantiated())
            LenaliActivity.getInstance().onMessageWarning(authorUser, lenaUid, lenaMessage);
    }

    /**
     * The new intent is checked directly; getIntent(), which onResume reads, is not replaced.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        consumeSyncIntent(intent);
    }

    /**
     * Turns the offset into a collapse fraction: offset -300 with a 600 px range gives 0.5, so the
     * title block fades out (0.4 or more) while the author header stays expanded (below 0.7). A
     * zero range with offset 0 gives NaN, which passes neither threshold.
     */
    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
        int maxScroll = appBarLayout.getTotalScrollRange();
        float percentage = (float) Math.abs(offset) / (float) maxScroll;

        updateTitleVisibility(percentage);
        updateAuthorHeader(percentage);
    }

    /**
     * The notification tagged with the user key plus "7" is cleared both when leaving and when
     * returning to the screen.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if(userKey != null)
            AppUtils.cancelNotification(userKey + "7");
    }

    @Override
    public void onPersonFollow(LenaPerson user) {
        if(LenaliActivity.isInstantiated())
            LenaliActivity.getInstance().onPersonFollow(user);
    }

    @Override
    public void onPersonLike(LenaPerson user) {
        if(LenaliActivity.isInstantiated())
            LenaliActivity.getInstance().onPersonLike(user);
    }

    @Override
    public void onPersonShare(LenaPerson user) {
        if(LenaliActivity.isInstantiated())
            LenaliActivity.getInstance().onPersonShare(user);
    }

    @Override
    public void onPersonUnFollow(LenaPerson user) {
        if(LenaliActivity.isInstantiated())
            LenaliActivity.getInstance().onPersonUnFollow(user);
    }

    /**
     * The audio icon is hidden on each return, and the launch intent is checked for an unconsumed
     * sync message.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if(userKey != null)
            AppUtils.cancelNotification(userKey + "7");

        if(peopleViewHolder != null )
            peopleViewHolder.hideAuthorAudioIcon();

        consumeSyncIntent(getIntent());
    }

    // The admin send fragment attaches only to a host that is its InputListener; nothing to do on
    // these events.
    @Override
    public void onSetupDone(SendFragment sendFragment, String hint, Object context) {
    }

    @Override
    public void onRecordMode(SendFragment sendFragment, String hint, String context) {
    }

    @Override
    public void onRecordCancelled(SendFragment sendFragment, String hint, String context) {
    }

    @Override
    public void onRecordDone(SendFragment sendFragment, String hint, Uri context) {
    }

    @Override
    public void onStartDone(SendFragment sendFragment, String hint, Object context) {
    }

    /**
     * Does nothing for a null person, a missing profile key, or the person already shown (uid
     * compared to userKey ignoring case); any other person is opened through LenaliActivity.
     */
    @Override
    public void onShowUserDetail(Context context, LenaPerson lenaPerson) {
        if(lenaPerson != null && lenaPerson.getUid() != null) {
            // no profile key or the profile already shown, return
            if (userKey == null || lenaPerson.getUid().equalsIgnoreCase(userKey)) return;
            // otherwise
            LenaliActivity.getInstance().onShowUserDetail(context, lenaPerson);
        }
    }

    /**
     * The view holder is stopped on every onStop, and only if setupViews has created it.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if(peopleViewHolder != null)
            peopleViewHolder.stop();
    }
}
