/*
 * Displays one person in a RecyclerView row: name, profession and city, phone, an avatar or invite
 * icon, and short recorded audio clips about the person, and passes taps on icons and toolbar
 * items to a MessageClickListener. The adapter constructs the holder, calls setupUI to look up
 * views and wire icon handlers, then sets mListener and mLenaPerson before calling the text, icon
 * and toolbar setters. Click handlers read mLenaPerson and mListener when tapped, so they follow
 * whatever the adapter assigned last. Taps on the name, detail or phone call playAuthorAudio,
 * which picks one clip, prepares the player fab through setupFilePlayer and starts it with a
 * simulated click. A PlayerListener then switches between the player fab and the static speaker
 * icon, and several actions go through the LenaliActivity singleton only while it exists.
 */
package ml.lenali.lenafrica.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.VideoView;

import androidx.annotation.ColorInt;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import avatar.letter.drawable.AvatarDrawable;
import ml.lenali.lenafrica.BaseCompatActivity;
import ml.lenali.lenafrica.LenaliActivity;
import ml.lenali.lenafrica.LenaliApplication;
import ml.lenali.lenafrica.MyFullScreenActivity;
import ml.lenali.lenafrica.R;
import ml.lenali.lenafrica.core.utils.ActivityLifecycle;
import ml.lenali.lenafrica.core.utils.ResourceUtils;
import ml.lenali.lenafrica.DatabaseRefs;
import ml.lenali.lenafrica.ImageLoader;
import ml.lenali.lenafrica.models.LenaMessage;
import ml.lenali.lenafrica.models.LenaPerson;
import ml.lenali.lenafrica.AppUtils;
import ml.lenali.lenaplayer.LenaPlayerFab;
import ml.lenali.lenaplayer.AudioPlayer;
import ml.lenali.lenaplayer.PlayerInstance;
import ml.lenali.lenaplayer.PlayerListener;

/**
 * View fields are public and are only filled by setupUI, so setupUI must run before any setter; a
 * lookup that finds no view leaves its field null, and setters such as setAuthorName and
 * setAuthorPhone do nothing for a null view.
 */
public class LenaPersonViewHolder_old extends RecyclerView.ViewHolder {

    private final String TAG = "LenaPersonViewHolder";
    public ImageView mInviteView;
    public ImageView mFollowView;
    public ImageView mIconView;
    public ImageView mAuthorAudioIcon;
    public FloatingActionButton mAuthorPlayerFab;
    public ProgressBar mAuthorPlayInfiniteProgressBar;
    public ProgressBar mAuthorPlayProgressBar;
    public AppCompatTextView mAudioPlayTimerText;
    public AppCompatTextView mAudioPlayDurationText;
    public LinearLayoutCompat mSeparator;
    public AppCompatTextView mSeparatorText;
    public LinearLayoutCompat mAuthorTextLayout;
    public AppCompatTextView mAuthorText;
    public AppCompatTextView mAuthorDetailText;
    public AppCompatTextView mAuthorPhoneText;
    public AppCompatTextView mTimestampText;
    public AppCompatTextView mNumSharesText;
    public View mSocialBar;
    public ImageView mShareIcon;
    public AppCompatTextView mNumLikesText;
    public ImageView mLikeIcon;
    public AppCompatTextView mNumViewedText;
    public ImageView mViewedIcon;
    public AppCompatTextView mNumCommentsText;
    public ImageView mCommentIcon;
    public View mSocialBarSeparator;
    public CardView mTopCardView;
    public LinearLayout mTopView;
    public LinearLayout mContentView;
    public LinearLayoutCompat mAuthorLayout;
    public Toolbar mAuthorToolbar;
    public ImageView mAudioCommentIcon;
    public ImageView mAuthorShareIcon;
    public ImageView mAuthorChatIcon;
    public ImageView mAuthorAudioMessageIcon;
    public ImageView mAuthorAudioCallIcon;
    public ImageView mAuthorGPSCallIcon;
    public ImageView mAuthorVideoCallIcon;

    public CheckBox mCheckBox;

    /**
     * Assigned directly by the adapter, as there is no setter. Handlers read it at tap time, so a
     * recycled holder acts on the person assigned most recently, and most handlers do nothing
     * while it is null.
     */
    public LenaPerson mLenaPerson;
    /**
     * When null, taps on the author action icons and on the toolbar items are ignored.
     */
    public MessageClickListener mListener;
    /**
     * Given to the player fab by setupFilePlayer in playAuthorAudio and released by stop; it is
     * not assigned anywhere in this class.
     */
    public AudioPlayer mLenaPlayer;
    /**
     * Chooses between the avatar and the invite icon in setIcon. setupUI sets it to true, so the
     * invite branch runs only if the caller sets it to false after setupUI and before setIcon.
     */
    public boolean mIsLenaliUser;
    /**
     * Gate for showAuthorAudioIcon only. When false, show calls leave the speaker icon as it is,
     * but hideAuthorAudioIcon still hides it.
     */
    public boolean mCanAudioIconBeShown;
    public boolean mIsRecycled;
    public LenaPlayerFab mLenaPlayerFab;
    /**
     * Compound player view that holds the play fab and both progress bars. Its visibility is kept
     * opposite to mAuthorAudioIcon by setAuthorAudio, playAuthorAudio and the player callbacks.
     */
    public LenaPlayerFab mLenaAuthorPlayerFab;
    /**
     * Same root view as itemView. It is kept to get the row's Context in showUserDetail.
     */
    public View mItemView;
    public ValueEventListener mCommentListener;
    public ValueEventListener mFollowersListener;
    public ValueEventListener mShareListener;
    public ValueEventListener mLikeListener;
    public ValueEventListener mViewedListener;
    public ValueEventListener mFollowingListener;
    public ValueEventListener mFollowingsListener;
    public ValueEventListener mLenaPersonListener;

    // References
    DatabaseReference mFollowingsRef;
    DatabaseReference mFollowersRef;
    DatabaseReference mUsersRef;
    DatabaseReference mPersonRef;

    /**
     * Row actions forwarded to the hosting screen. Icon taps pass null for selectedPanel and
     * lenaMessage, and toolbar items pass the person's uid as selectedPanel and null as the
     * message.
     */
    public interface MessageClickListener {
        void onMessageLike(LenaPerson lenaPerson, String selectedPanel);
        void onMessageComment(LenaPerson lenaPerson, String selectedPanel, LenaMessage lenaMessage);
        void onMessageShare(LenaPerson lenaPerson, String selectedPanel, LenaMessage lenaMessage);
        void onMessageViewed(LenaPerson lenaPerson, String selectedPanel, LenaMessage lenaMessage);
        void onPersonFollow(LenaPerson lenaPerson);
        void onPersonUnFollow(LenaPerson lenaPerson);
        void onPersonLike(LenaPerson lenaPerson);
        void onPersonShare(LenaPerson lenaPerson);
        void onShowUserDetail(Context context, LenaPerson lenaPerson);
        void onMessageAudioComment(LenaPerson lenaPerson, String selectedPanel, LenaMessage lenaMessage);

        void onMessageWarning(LenaPerson lenaPerson, String selectedPanel, LenaMessage lenaMessage);
        void onMessageHide(LenaPerson lenaPerson, String selectedPanel, LenaMessage lenaMessage);
        void onMessageDelete(LenaPerson lenaPerson, String selectedPanel, LenaMessage lenaMessage);
        void onMessageAuthorBlock(LenaPerson lenaPerson, String selectedPanel, LenaMessage lenaMessage);

        void onMessageAuthorCall(LenaPerson lenaPerson, String selectedPanel, LenaMessage lenaMessage);
        void onMessageAuthorVideoCall(LenaPerson lenaPerson, String selectedPanel, LenaMessage lenaMessage);
        void onMessageAuthorAudioChat(LenaPerson lenaPerson, String selectedPanel, LenaMessage lenaMessage);
        void onMessageAuthorGPSCall(LenaPerson lenaPerson, String selectedPanel, LenaMessage lenaMessage);
        void onMessageAuthorChat(LenaPerson lenaPerson, String selectedPanel, LenaMessage lenaMessage);
    }

    /**
     * The tint is set on the wrapper returned by DrawableCompat.wrap, so callers must use the
     * returned drawable and not the one passed in.
     */
    public static Drawable setTint(Drawable drawable, @ColorInt int color) {
        final Drawable wrappedDrawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTint(wrappedDrawable, color);
        return wrappedDrawable;
    }

    /**
     * Only stores the root view. No child views are looked up until setupUI runs.
     */
    public LenaPersonViewHolder_old(View itemView) {
        super(itemView);
        mItemView = itemView;
    }

    /**
     * Call once after construction. Icons missing from the layout stay null and get no handler.
     * Each handler checks mListener and mLenaPerson at tap time, so it works even if
     * setMessageClickListener is called later.
     */
    public void setupUI() {
        mTopCardView = itemView.findViewById(R.id.top_card_view);
        mTopView =  itemView.findViewById(R.id.top_view);
        mContentView =  itemView.findViewById(R.id.content_view);
        mAuthorLayout =  itemView.findViewById(R.id.author_view);
        mIconView =  itemView.findViewById(R.id.message_author_icon);
        mInviteView =  itemView.findViewById(R.id.author_invite_icon);
        mFollowView =  itemView.findViewById(R.id.author_follow_icon);
        mAuthorText =  itemView.findViewById(R.id.message_author_name);
        mAuthorDetailText =  itemView.findViewById(R.id.message_author_detail);
        mAuthorPhoneText = itemView.findViewById(R.id.message_author_phone);

        mCheckBox =  itemView.findViewById(R.id.check_box);

        mSeparator = itemView.findViewById(R.id.separator);
        mSeparatorText = itemView.findViewById(R.id.separator_text);

        mAuthorTextLayout =  itemView.findViewById(R.id.message_author_layout);
        // The player subviews are looked up inside this layout and not the whole row, so the row
        // layout must contain author_player_fab_layout or the next line throws a
        // NullPointerException.
        mLenaAuthorPlayerFab = (LenaPlayerFab) itemView.findViewById(R.id.author_player_fab_layout);
        mAuthorPlayerFab = mLenaAuthorPlayerFab.findViewById(R.id.play_fab);
        mAuthorPlayInfiniteProgressBar = mLenaAuthorPlayerFab.findViewById(R.id.play_infinite_progress);
        mAuthorPlayProgressBar = mLenaAuthorPlayerFab.findViewById(R.id.play_progress);

        mAudioPlayTimerText = (AppCompatTextView) itemView.findViewById(R.id.play_timer_text);
        mAudioPlayDurationText = (AppCompatTextView) itemView.findViewById(R.id.play_duration_text);
        mTimestampText =  itemView.findViewById(R.id.message_timestamp);

        mSocialBar =  itemView.findViewById(R.id.social_bar);
        mSocialBarSeparator = itemView.findViewById(R.id.social_bar_separator);

        mAuthorToolbar = itemView.findViewById(R.id.author_toolbar);
        mAuthorAudioIcon = itemView.findViewById(R.id.message_author_audio_icon);
        // The speaker icon may be shown by default. Callers can clear this afterwards to keep it
        // hidden on later show calls.
        mCanAudioIconBeShown = true;
        mAuthorAudioMessageIcon =  itemView.findViewById(R.id.author_audio_message_icon);
        if (mAuthorAudioMessageIcon != null) {
            mAuthorAudioMessageIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The fields are copied to locals after the null check, so the call uses the
                    // listener and person that passed the check.
                    if (mListener != null && mLenaPerson != null) {
                        MessageClickListener listener = mListener;
                        LenaPerson lenaPerson = mLenaPerson;
                        listener.onMessageAuthorAudioChat(lenaPerson, null, null);
                    }
                }
            });
        }
        mAuthorChatIcon =  itemView.findViewById(R.id.author_chat_icon);
        if (mAuthorChatIcon != null) {
            mAuthorChatIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null && mLenaPerson != null) {
                        MessageClickListener listener = mListener;
                        LenaPerson lenaPerson = mLenaPerson;
                        listener.onMessageAuthorChat(lenaPerson, null, null);
                    }
                }
            });
        }

        mAuthorAudioCallIcon =  itemView.findViewById(R.id.author_audio_call_icon);
        if (mAuthorAudioCallIcon != null) {
            mAuthorAudioCallIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null && mLenaPerson != null) {
                        MessageClickListener listener = mListener;
                        LenaPerson lenaPerson = mLenaPerson;
                        listener.onMessageAuthorCall(lenaPerson, null, null);
                    }
                }
            });
        }
        mAuthorGPSCallIcon =  itemView.findViewById(R.id.author_gps_call_icon);
        if (mAuthorGPSCallIcon != null) {
            mAuthorGPSCallIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null && mLenaPerson != null) {
                        MessageClickListener listener = mListener;
                        LenaPerson lenaPerson = mLenaPerson;
                        listener.onMessageAuthorGPSCall(lenaPerson, null, null);
                    }
                }
            });
        }
        mAuthorVideoCallIcon =  itemView.findViewById(R.id.author_video_call_icon);
        if (mAuthorVideoCallIcon != null) {
            mAuthorVideoCallIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null && mLenaPerson != null) {
                        MessageClickListener listener = mListener;
                        LenaPerson lenaPerson = mLenaPerson;
                        listener.onMessageAuthorVideoCall(lenaPerson, null, null);
                    }
                }
            });
        }
        // The share icon sends onMessageShare, not onPersonShare, with a null panel and a null
        // message.
        mAuthorShareIcon =  itemView.findViewById(R.id.author_share_icon);
        if (mAuthorShareIcon != null) {
            mAuthorShareIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null && mLenaPerson != null) {
                        MessageClickListener listener = mListener;
                        LenaPerson lenaPerson = mLenaPerson;
                        listener.onMessageShare(lenaPerson, null, null);
                    }
                }
            });
        }

        // Set last so a caller can set it to false after setupUI to switch setIcon into invite
        // mode.
        mIsLenaliUser = true;
    }

    /**
     * Replaces any earlier listener. Handlers wired in setupUI and setupToolbar pick up the new
     * one on the next tap.
     */
    public void setMessageClickListener(MessageClickListener listener){
        mListener = listener;
    }

    /**
     * Returns true when at least one clip URL is non-null, and it only controls the static speaker
     * icon. An empty string counts as present. The player fab is hidden in both branches, so it
     * appears only once playAuthorAudio begins setup. For example, ("n.mp3", null, null) shows the
     * icon if mCanAudioIconBeShown is set, hides the fab and returns true.
     */
    public boolean setAuthorAudio(String nameAudioUrl, String professionAudioUrl, String cityAudioUrl) {
        if (nameAudioUrl == null && professionAudioUrl == null && cityAudioUrl == null) {
            hideAuthorAudioIcon();
            if (mLenaAuthorPlayerFab != null){
                mLenaAuthorPlayerFab.setVisibility(View.GONE);
            }
            return false;
        } else {
            showAuthorAudioIcon();
            if (mLenaAuthorPlayerFab != null){
                mLenaAuthorPlayerFab.setVisibility(View.GONE);
            }
        }
        return true;
    }

    /**
     * Returns true only when the name is shown. A null or empty name hides the view but keeps its
     * old text, and a missing view returns false. setIcon builds the letter avatar from this text,
     * so call this before setIcon.
     */
    public boolean setAuthorName(String author) {
        if (mAuthorText != null) {
            if (author == null || author.isEmpty()) {
                mAuthorText.setVisibility(View.GONE);
            } else {
                mAuthorText.setVisibility(View.VISIBLE);
                mAuthorText.setText(author);
                // A tap on the name plays the person's audio clip, using the person current at tap
                // time.
                mAuthorText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mLenaPerson != null) {
                            playAuthorAudio();
                        }
                    }
                });
                return true;
            }
        }
        return false;
    }

    /**
     * Builds "profession, city" from whichever parts are non-empty. ("Dakar", "Nurse") gives
     * "Nurse, Dakar", (null, "Nurse") gives "Nurse", and ("Dakar", "") gives "Dakar". Returns true
     * only when text is shown. When both parts are empty, the view is hidden and its previous text
     * is kept.
     */
    public boolean setAuthorDetail(String city, String professionText) {
        if (mAuthorDetailText != null) {
            if ((city == null || city.isEmpty()) && (professionText == null || professionText.isEmpty())) {
                mAuthorDetailText.setVisibility(View.GONE);
            } else {
                String authorDetailText = professionText;
                if (authorDetailText == null || authorDetailText.isEmpty()) {
                    authorDetailText = city;
                } else {
                    if (city != null && !city.isEmpty()) {
                        authorDetailText += ", " + city;
                    } else {
                        authorDetailText = professionText;
                    }
                }
                mAuthorDetailText.setText(authorDetailText);
                mAuthorDetailText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mLenaPerson != null) {
                            playAuthorAudio();
                        }
                    }
                });
                if (mAuthorDetailText != null) {
                    mAuthorDetailText.setVisibility(View.VISIBLE);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * An empty or null phone clears the text as well as hiding the view. This matters because the
     * invite handler in setIcon reads this view's text, and a cleared view makes it send no phone
     * number.
     */
    public boolean setAuthorPhone(String phoneText) {
        if (mAuthorPhoneText != null) {
            if (phoneText == null || phoneText.isEmpty()) {
                mAuthorPhoneText.setText("");
                mAuthorPhoneText.setVisibility(View.GONE);
            } else {
                mAuthorPhoneText.setVisibility(View.VISIBLE);
                mAuthorPhoneText.setText(phoneText);
                mAuthorPhoneText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mLenaPerson != null) {
                            playAuthorAudio();
                        }
                    }
                });
                return true;
            }
        }
        return false;
    }

    /**
     * Decides the avatar area from mIsLenaliUser and from the name text already set. Call it after
     * setAuthorName so the letter avatar and the choice between placeholder and plain load see the
     * current name.
     */
    public void setIcon(String authorPhotoUrl) {

        // The follow icon is always hidden here, but it still gets a handler. That handler runs
        // only if other code makes the icon visible, and it needs both the person and a live
        // LenaliActivity.
        if (mFollowView != null) {
            mFollowView.setVisibility(View.GONE);
            mFollowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mLenaPerson != null && LenaliActivity.isInstantiated()) {
                        LenaliActivity.getInstance().updateFollowIcon(mLenaPerson.getUid(), null);
                    }
                }
            });
        }
        if (mIconView != null) {
            // For a person who is not an app user, the avatar is made INVISIBLE rather than GONE
            // so it keeps its layout space while the invite icon is shown.
            if (!mIsLenaliUser) {
                mIconView.setVisibility(View.INVISIBLE);
                if (mInviteView != null) {
                    mInviteView.setVisibility(View.VISIBLE);
                    mInviteView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (LenaliActivity.isInstantiated()) {
                                String authorPhoneText = null;
                                // Passes the displayed phone number to shareInvite only when the
                                // view has non-empty text; otherwise it passes null.
                                if (mAuthorPhoneText != null && !mAuthorPhoneText.getText().toString().isEmpty()){
                                    authorPhoneText = mAuthorPhoneText.getText().toString();
                                }
                                LenaliActivity.getInstance().shareInvite(authorPhoneText);
                            }
                        }
                    });
                }
            } else {
                mIconView.setVisibility(View.VISIBLE);
                if (mInviteView != null) {
                    mInviteView.setVisibility(View.INVISIBLE);
                }
                // When a name is set, a letter avatar from AppUtils is shown first and also serves
                // as the placeholder while the photo loads.
                if (mAuthorText != null && mAuthorText.getText() != null && !mAuthorText.getText().toString().isEmpty()) {
                    AvatarDrawable avatar = AppUtils.showLetterAvatar(mAuthorText.getText().toString(), mIconView);
                    // The cast works in both cases because AppCompatActivity is an Activity.
                    // Loading is skipped while the hosting activity is finishing. A context that
                    // is not an Activity loads without that check.
                    if (mIconView.getContext() instanceof Activity || mIconView.getContext() instanceof AppCompatActivity){
                        Activity activity = (Activity)(mIconView.getContext());
                        if (activity != null && !activity.isFinishing() && authorPhotoUrl != null) {
                            ImageLoader.loadImageWithPlaceholder(authorPhotoUrl, mIconView, avatar);
                        }
                    } else {
                        ImageLoader.loadImageWithPlaceholder(authorPhotoUrl, mIconView, avatar);
                    }
                } else if (authorPhotoUrl != null) {
                    if (mIconView.getContext() instanceof Activity || mIconView.getContext() instanceof AppCompatActivity){
                        Activity activity = (Activity)(mIconView.getContext());
                        if (activity != null && !activity.isFinishing()) {
                            ImageLoader.loadImage(authorPhotoUrl, mIconView);
                        }
                    } else {
                        ImageLoader.loadImage(authorPhotoUrl, mIconView);
                    }
                } else {
                    mIconView.setImageResource(R.drawable.unknown_small);
                }
                // Opening details needs the person's uid here, and showUserDetail also requires
                // the id.
                mIconView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mLenaPerson != null && mLenaPerson.getUid() != null) {
                            showUserDetail(mLenaPerson.getUid(), mLenaPerson.getId());
                        }
                    }
                });
            }
        }
    }

    public void enableAuthorAudio() {
    }

    /**
     * Does nothing when mCanAudioIconBeShown is false or the icon was not found.
     */
    public void showAuthorAudioIcon() {
        if (mAuthorAudioIcon != null && mCanAudioIconBeShown) {
            mAuthorAudioIcon.setVisibility(View.VISIBLE);
        }
    }

    public void hideAuthorAudioIcon() {
        if (mAuthorAudioIcon != null) {
            mAuthorAudioIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Plays at most one clip per call, chosen in this order: name, then profession, then city. For
     * example, with a null name, profession "p.mp3" and city "c.mp3", only "p.mp3" is set up. With
     * no person or no clip, the speaker icon and the fab are hidden.
     */
    protected void playAuthorAudio() {
        // && binds tighter than ||, so this reads "no person, or all three URLs null".
        if (mLenaPerson == null || mLenaPerson.getNameAudioUrl() == null && mLenaPerson.getProfessionAudioUrl() == null && mLenaPerson.getCityAudioUrl() == null) {
            hideAuthorAudioIcon();
            if (mLenaAuthorPlayerFab != null){
                mLenaAuthorPlayerFab.setVisibility(View.GONE);
            }
        } else {
            // Both progress bars are hidden before setup and shown again below only if
            // setupFilePlayer accepts the source.
            mAuthorPlayProgressBar.setVisibility(View.GONE);
            mAuthorPlayInfiniteProgressBar.setVisibility(View.GONE);
            // Keeps the fab and the static speaker icon mutually exclusive. Setup started, setup
            // completed and start show the fab and hide the icon. Start completed, start failed,
            // setup failed, stop and teardown hide the fab and show the icon again.
            PlayerListener playerListener = new PlayerListener() {

                @Override
                public void onStartCompleted(PlayerInstance playerInstance, Object userContext) {
                    if (mLenaAuthorPlayerFab != null) {
                        mLenaAuthorPlayerFab.setVisibility(View.GONE);
                    }
                    showAuthorAudioIcon();
                }

                @Override
                public void onStartFailed(PlayerInstance playerInstance, Object userContext, String message) {
                    if (mLenaAuthorPlayerFab != null) {
                        mLenaAuthorPlayerFab.setVisibility(View.GONE);
                    }
                    showAuthorAudioIcon();
                }

                @Override
                public void onSetupStarted(PlayerInstance playerInstance, Object userContext) {
                    if (mLenaAuthorPlayerFab != null) {
                        mLenaAuthorPlayerFab.setVisibility(View.VISIBLE);
                    }
                    hideAuthorAudioIcon();
                }

                @Override
                public void onSetupCompleted(PlayerInstance playerInstance, Object userContext, int status) {
                    if (mLenaAuthorPlayerFab != null) {
                        mLenaAuthorPlayerFab.setVisibility(View.VISIBLE);
                    }
                    hideAuthorAudioIcon();
                }

                @Override
                public void onSetupFailed(PlayerInstance playerInstance, Object userContext, String Message) {
                    // A message is shown only when the listener is a BaseCompatActivity. Both
                    // branches show the error_play_audio text, the first keeping the player's own
                    // casing of it, so any other failure text from the player is never shown.
                    if (Message != null && mListener instanceof BaseCompatActivity) {
                        if (Message.equalsIgnoreCase(ResourceUtils.getString(R.string.error_play_audio))) {
                            ((BaseCompatActivity) mListener).showShortMessage(Message);
                        } else {
                            ((BaseCompatActivity) mListener).showShortMessage(ResourceUtils.getString(R.string.error_play_audio));
                        }
                    }
                    if (mLenaAuthorPlayerFab != null) {
                        mLenaAuthorPlayerFab.setVisibility(View.GONE);
                    }
                    showAuthorAudioIcon();
                }

                @Override
                public void onStart(PlayerInstance playerInstance, Object userContext) {
                    if (mLenaAuthorPlayerFab != null) {
                        mLenaAuthorPlayerFab.setVisibility(View.VISIBLE);
                    }
                    hideAuthorAudioIcon();
                }

                @Override
                public void onStop(PlayerInstance playerInstance, Object userContext) {
                    if (mLenaAuthorPlayerFab != null) {
                        mLenaAuthorPlayerFab.setVisibility(View.GONE);
                    }
                    showAuthorAudioIcon();
                }

                public void onPause(PlayerInstance playerInstance, Object userContext) {
                }

                @Override
                public void onTeardown(PlayerInstance playerInstance, Object userContext) {
                    if (mLenaAuthorPlayerFab != null) {
                        mLenaAuthorPlayerFab.setVisibility(View.GONE);
                    }
                    showAuthorAudioIcon();
                }
            };
                // The name clip has priority. The two later branches repeat the same steps for the
                // profession and city clips.
                if (mLenaPerson.getNameAudioUrl() != null) {
                    if (setupFilePlayer(mLenaPlayer, mLenaAuthorPlayerFab, mAuthorPlayerFab, mAuthorPlayInfiniteProgressBar, mAuthorPlayProgressBar, mLenaPerson.getNameAudioUrl(), playerListener, null, null, null)) {
                        if (mLenaAuthorPlayerFab != null) {
                            mLenaAuthorPlayerFab.setVisibility(View.VISIBLE);
                        }
                        if (mAuthorPlayerFab != null) {
                            mAuthorPlayerFab.setVisibility(View.VISIBLE);
                        }
                        if (mAuthorPlayInfiniteProgressBar != null) {
                            mAuthorPlayInfiniteProgressBar.setVisibility(View.VISIBLE);
                        }
                        if (mAuthorPlayProgressBar != null) {
                            mAuthorPlayProgressBar.setVisibility(View.VISIBLE);
                        }
                        hideAuthorAudioIcon();
                        if (mAuthorPlayerFab != null){
                            // Simulates a tap on the play fab so its own handler starts playback.
                            // The player views are made visible first so the progress shows.
                            mAuthorPlayerFab.performClick();
                        }
                    } else {
                        // When setupFilePlayer rejects the source, all player views are hidden and
                        // the static speaker icon is left as it was.
                        if (mLenaAuthorPlayerFab != null) {
                            mLenaAuthorPlayerFab.setVisibility(View.GONE);
                        }
                        if (mAuthorPlayerFab != null) {
                            mAuthorPlayerFab.setVisibility(View.GONE);
                        }
                        if (mAuthorPlayInfiniteProgressBar != null) {
                            mAuthorPlayInfiniteProgressBar.setVisibility(View.GONE);
                        }
                        if (mAuthorPlayProgressBar != null) {
                            mAuthorPlayProgressBar.setVisibility(View.GONE);
                        }
                    }
                } else if (mLenaPerson.getProfessionAudioUrl() != null) {
                    if (setupFilePlayer(mLenaPlayer, mLenaAuthorPlayerFab, mAuthorPlayerFab, mAuthorPlayInfiniteProgressBar, mAuthorPlayProgressBar, mLenaPerson.getProfessionAudioUrl(), playerListener, null, null, null)) {
                        if (mLenaAuthorPlayerFab != null) {
                            mLenaAuthorPlayerFab.setVisibility(View.VISIBLE);
                        }
                        if (mAuthorPlayerFab != null) {
                            mAuthorPlayerFab.setVisibility(View.VISIBLE);
                        }
                        if (mAuthorPlayInfiniteProgressBar != null) {
                            mAuthorPlayInfiniteProgressBar.setVisibility(View.VISIBLE);
                        }
                        if (mAuthorPlayProgressBar != null) {
                            mAuthorPlayProgressBar.setVisibility(View.VISIBLE);
                        }
                        hideAuthorAudioIcon();
                        if (mAuthorPlayerFab != null){
                            mAuthorPlayerFab.performClick();
                        }
                    } else {
                        if (mLenaAuthorPlayerFab != null) {
                            mLenaAuthorPlayerFab.setVisibility(View.GONE);
                        }
                        if (mAuthorPlayerFab != null) {
                            mAuthorPlayerFab.setVisibility(View.GONE);
                        }
                        if (mAuthorPlayInfiniteProgressBar != null) {
                            mAuthorPlayInfiniteProgressBar.setVisibility(View.GONE);
                        }
                        if (mAuthorPlayProgressBar != null) {
                            mAuthorPlayProgressBar.setVisibility(View.GONE);
                        }
                    }
                } else {
                    // The city URL is non-null here, because the check at the top returns early
                    // when all three URLs are null.
                    if (setupFilePlayer(mLenaPlayer, mLenaAuthorPlayerFab, mAuthorPlayerFab, mAuthorPlayInfiniteProgressBar, mAuthorPlayProgressBar, mLenaPerson.getCityAudioUrl(), playerListener, null, null, null)) {
                        if (mLenaAuthorPlayerFab != null) {
                            mLenaAuthorPlayerFab.setVisibility(View.VISIBLE);
                        }
                        if (mAuthorPlayerFab != null) {
                            mAuthorPlayerFab.setVisibility(View.VISIBLE);
                        }
                        if (mAuthorPlayInfiniteProgressBar != null) {
                            mAuthorPlayInfiniteProgressBar.setVisibility(View.VISIBLE);
                        }
                        if (mAuthorPlayProgressBar != null) {
                            mAuthorPlayProgressBar.setVisibility(View.VISIBLE);
                        }
                        hideAuthorAudioIcon();
                        if (mAuthorPlayerFab != null){
                            mAuthorPlayerFab.performClick();
                        }
                    } else {
                        if (mLenaAuthorPlayerFab != null) {
                            mLenaAuthorPlayerFab.setVisibility(View.GONE);
                        }
                        if (mAuthorPlayerFab != null) {
                            mAuthorPlayerFab.setVisibility(View.GONE);
                        }
                        if (mAuthorPlayInfiniteProgressBar != null) {
                            mAuthorPlayInfiniteProgressBar.setVisibility(View.GONE);
                        }
                        if (mAuthorPlayProgressBar != null) {
                            mAuthorPlayProgressBar.setVisibility(View.GONE);
                        }
                    }
                }
        }
    }

    /**
     * Shows the social bar and its separator together so they stay in step. hideSocialBar hides
     * both.
     */
    public void showSocialBar() {
        if (mSocialBar != null) {
            mSocialBar.setVisibility(View.VISIBLE);
        }
        if (mSocialBarSeparator != null) {
            mSocialBarSeparator.setVisibility(View.VISIBLE);
        }
    }

    public void hideSocialBar() {
        if (mSocialBar != null) {
            mSocialBar.setVisibility(View.GONE);
        }
        if (mSocialBarSeparator != null) {
            mSocialBarSeparator.setVisibility(View.GONE);
        }
    }

    /**
     * Same as setAuthorName but keeps the spans, for example search highlights. Emptiness is
     * judged on the plain text.
     */
    public boolean setHighlightedAuthorName(SpannableString highlightedMessage) {
        if (mAuthorText != null) {
            if (highlightedMessage == null || highlightedMessage.toString().isEmpty()) {
                mAuthorText.setVisibility(View.GONE);
            } else {
                mAuthorText.setVisibility(View.VISIBLE);
                mAuthorText.setText(highlightedMessage);
                mAuthorText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mLenaPerson != null) {
                            playAuthorAudio();
                        }
                    }
                });
                return true;
            }
        }
        return false;
    }

    protected boolean setupFilePlayer(AudioPlayer audioPlayer, LenaPlayerFab lenaPlayerFab, FloatingActionButton playFab, ProgressBar playInfiniteProgressBar, ProgressBar playProgressBar, String fileName, PlayerListener playerListener, AppCompatTextView playTimerTextView, AppCompatTextView playDurationTextView, VideoView playVideoView) {
        if (playFab == null || lenaPlayerFab == null || playInfiniteProgressBar == null || playProgressBar == null) {
            return false;
        }
        if (fileName == null) {
            return false;
        }
        // Only local files or https sources are played
        if (!AppUtils.fileExists(fileName) && !fileName.startsWith("https://")) {
            return false;
        }
        lenaPlayerFab.bindViews(playFab, playInfiniteProgressBar, playProgressBar);
        lenaPlayerFab.setupWithVideo(fileName, true, playTimerTextView, playDurationTextView, playerListener, playVideoView);
        lenaPlayerFab.setLenaPlayer(audioPlayer);
        return true;
    }

    /**
     * Opens details in the row's own context. It does nothing without an id or without a live
     * LenaliActivity, and uid is passed through unchecked.
     */
    protected void showUserDetail(String uid, String id) {
        if (mItemView != null && id != null) {
            Context context = mItemView.getContext();
            if (LenaliActivity.isInstantiated()) {
                LenaliActivity.getInstance().openPersonDetails(context, uid, id);
            }
        }
    }

    /**
     * Needs a person with a photo URL. If the app is not marked launched or LenaliActivity has no
     * instance, it starts LenaliActivity as a new task with a request_parent extra. The
     * full-screen viewer opens only if an instance exists when the second check runs;
     * startActivity does not create one immediately, so on that first path the viewer may not open
     * in this call.
     */
    public void showProfilePhoto() {
        //create Intent
        if (mLenaPerson != null && mLenaPerson.getPhotoUrl() != null) {
            if (!ActivityLifecycle.getInstance().isLaunched()  || !LenaliActivity.isInstantiated()) {
                Intent broughtForwardIntent = new Intent(LenaliApplication.getInstance().getApplicationContext(), LenaliActivity.class);
                broughtForwardIntent.putExtra("request_parent", "move_to_back_requested");
                LenaliApplication.getInstance().getApplicationContext().startActivity(broughtForwardIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
            if (LenaliActivity.isInstantiated()) {
                Intent intent = new Intent(new Intent(LenaliActivity.getInstance(), MyFullScreenActivity.class));
                intent.putExtra("context_key", mLenaPerson.getUid());
                intent.putExtra("image_url", mLenaPerson.getPhotoUrl());
                LenaliActivity.getInstance().startActivity(intent);
            }
        }
    }

    /**
     * Only releases the player. Views and mLenaPlayer itself are left unchanged.
     */
    public void stop() {
        if (mLenaPlayer != null) {
            mLenaPlayer.release();
        }
    }

    public enum LikeStatus {
        LIKED,
        NOT_LIKED
    }

    /**
     * The click listener reads mListener and mLenaPerson at tap time, but the owner check further
     * down uses mLenaPerson at call time, so the person must be assigned before this is called.
     */
    public void setupToolbar(Toolbar toolbar) {
        if (toolbar == null) {
            return;
        }
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Search and done are consumed with no action. Unknown ids return false so the
                // toolbar can handle them elsewhere.
                switch (item.getItemId()) {
                    case R.id.action_delete:
                        if (mListener != null && mLenaPerson != null) {
                            mListener.onMessageDelete(mLenaPerson, mLenaPerson.getUid(), null);
                        }
                        return true;
                    case R.id.action_search:
                        return true;
                    case R.id.action_voice:
                        if (mListener != null && mLenaPerson != null) {
                            mListener.onMessageAuthorAudioChat(mLenaPerson, mLenaPerson.getUid(), null);
                        }
                        return true;
                    case R.id.action_call:
                        if (mListener != null && mLenaPerson != null) {
                            mListener.onMessageAuthorCall(mLenaPerson, mLenaPerson.getUid(), null);
                        }
                        return true;
                    case R.id.action_chat:
                        if (mListener != null && mLenaPerson != null) {
                            mListener.onMessageAuthorChat(mLenaPerson, mLenaPerson.getUid(), null);
                        }
                        return true;
                    case R.id.action_done:
                        return true;
                    default:
                        return false;
                }
            }
        });
        if (toolbar.getMenu() != null) {
            // The menu is cleared before inflating because inflateMenu adds items; without the
            // clear, a recycled holder would collect duplicate items on every bind.
            toolbar.getMenu().clear();
            toolbar.inflateMenu(R.menu.menu_message_toolbar);
            // Uid matching is case-insensitive. For the user's own entry, delete is shown and chat
            // is titled as the notebook. For anyone else, delete is hidden and chat keeps the chat
            // title, so these properties are reset on every rebind.
            if (mLenaPerson != null && mLenaPerson.getUid() != null && mLenaPerson.getUid().equalsIgnoreCase(DatabaseRefs.getLenaUid())) {
                if (toolbar.getMenu().findItem(R.id.action_delete) != null) {
                    toolbar.getMenu().findItem(R.id.action_delete).setVisible(true);
                }
                if (toolbar.getMenu().findItem(R.id.action_chat) != null) {
                    toolbar.getMenu().findItem(R.id.action_chat).setTitle(R.string.notebook);
                }
            } else {
                if (toolbar.getMenu().findItem(R.id.action_delete) != null) {
                    toolbar.getMenu().findItem(R.id.action_delete).setVisible(false);
                }
                if (toolbar.getMenu().findItem(R.id.action_chat) != null) {
                    toolbar.getMenu().findItem(R.id.action_chat).setTitle(R.string.content_description_chat);
                }
            }
        }
    }
}
