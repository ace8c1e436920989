/*
 * Binds one person row in a RecyclerView list. setupUI looks up the row's child views and wires
 * the contact icons, then setter methods fill in name, detail, phone, photo and audio state for
 * the person held in mLenaPerson. Click handlers read mLenaPerson and mListener at tap time, so
 * replacing those fields on a recycled holder retargets every action. Tapping the author text
 * plays the first available recording through setupFilePlayer and LenaPlayerFab. Player callbacks
 * switch between the audio icon and the player button, and other actions go to
 * MessageClickListener or the LenaliActivity singleton.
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
import ml.lenali.lenafrica.AppUtils;
import ml.lenali.lenafrica.BaseCompatActivity;
import ml.lenali.lenafrica.DatabaseRefs;
import ml.lenali.lenafrica.ImageLoader;
import ml.lenali.lenafrica.LenaliActivity;
import ml.lenali.lenafrica.LenaliApplication;
import ml.lenali.lenafrica.MyFullScreenActivity;
import ml.lenali.lenafrica.R;
import ml.lenali.lenafrica.core.utils.ActivityLifecycle;
import ml.lenali.lenafrica.core.utils.ResourceUtils;
import ml.lenali.lenafrica.models.LenaMessage;
import ml.lenali.lenafrica.models.LenaPerson;
import ml.lenali.lenaplayer.AudioPlayer;
import ml.lenali.lenaplayer.LenaPlayerFab;
import ml.lenali.lenaplayer.PlayerInstance;
import ml.lenali.lenaplayer.PlayerListener;

/**
 * View fields stay null until setupUI runs. A layout without a given id also leaves that field
 * null, which is why nearly every method checks for null before using a view.
 */
public class LenaPersonViewHolder extends RecyclerView.ViewHolder {
    private final String TAG = LenaPersonViewHolder.class.getSimpleName();

    /**
     * Gate read by showAuthorAudioIcon. While false, no call path in this class can make
     * mAuthorAudioIcon visible, though it can still be hidden. setupUI sets it to true.
     */
    public boolean mCanAudioIconBeShown;
    public AudioPlayer mLenaPlayer;
    public LenaPlayerFab mLenaPlayerFab, mLenaAuthorPlayerFab;
    public FloatingActionButton mAuthorPlayerFab;
    public ProgressBar mAuthorPlayInfiniteProgressBar, mAuthorPlayProgressBar;
    public View mSocialBar, mSocialBarSeparator, mItemView;
    public LinearLayout mTopView, mContentView;
    public LinearLayoutCompat mAuthorLayout, mAuthorTextLayout, mSeparator;
    public Toolbar mAuthorToolbar;
    public ImageView mIconView, mInviteView, mFollowView;
    public AppCompatTextView mAuthorText, mAuthorDetailText, mAuthorPhoneText, mTimestampText,
            mSeparatorText, mAudioPlayTimerText, mAudioPlayDurationText;
    public CheckBox mCheckBox;
    public ImageView mAuthorAudioIcon, mAuthorAudioMessageIcon, mAuthorShareIcon,
    mAuthorVideoCallIcon, mAuthorChatIcon,  mAuthorAudioCallIcon, mAuthorGPSCallIcon;
    public ImageView mLikeIcon, mViewedIcon, mCommentIcon, mShareIcon, mAudioCommentIcon;
    public AppCompatTextView mNumLikesText, mNumViewedText, mNumCommentsText, mNumSharesText;
    /**
     * The person currently bound to this row. Every click handler reads it when tapped rather than
     * capturing it, so rebinding only needs this field replaced.
     */
    public LenaPerson mLenaPerson;
    /**
     * Receives toolbar and contact-icon actions. onSetupFailed in playAuthorAudio also casts it to
     * BaseCompatActivity to show a message when it is one.
     */
    public LenaPersonViewHolder.MessageClickListener mListener;
    public ValueEventListener mLikeListener, mViewedListener, mCommentListener, mShareListener, mLenaPersonListener;
    DatabaseReference mPersonRef;
    DatabaseReference mFollowingsRef;
    DatabaseReference mFollowersRef;
    DatabaseReference mUsersRef;
    public boolean mIsRecycled;
    public ValueEventListener mFollowingsListener;
    public ValueEventListener mFollowingListener;
    public ValueEventListener mFollowersListener;
    /**
     * Chooses the branch in setIcon: true shows the avatar and profile click, false shows the
     * invite icon instead. setupUI resets it to true, so a caller must set it to false after
     * setupUI and before setIcon for non-users.
     */
    public boolean mIsLenaliUser;
    public CardView mTopCardView;

    /**
     * Only stores the root view. setupUI must be called afterwards, or every view field stays
     * null.
     */
    public LenaPersonViewHolder(View itemView) {
        super(itemView);
        mItemView = itemView;
    }

    public enum LikeStatus {LIKED, NOT_LIKED}

    /**
     * Reads mAuthorText, mAuthorPhoneText and mIsLenaliUser, so setAuthorName, setAuthorPhone and
     * the user flag should be set before this call. Otherwise the letter avatar and the invite
     * number come from stale values.
     */
    public void setIcon(final String uri) {
        if (mFollowView != null) {
            // The follow icon is always hidden here, but its click handler is still installed and
            // asks LenaliActivity to update the follow state for the bound person's uid.
            mFollowView.setVisibility(View.GONE);
            mFollowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mLenaPerson != null) {
                        if (LenaliActivity.isInstantiated()){
                            LenaliActivity activity = LenaliActivity.getInstance();
                            activity.updateFollowIcon(mLenaPerson.getUid(), null);
                        }
                    }
                }
            });
        }

        if (mIconView != null) {
            if (!mIsLenaliUser) {
                // INVISIBLE rather than GONE keeps the icon's space in the layout, so the invite
                // icon takes its place without shifting the row.
                mIconView.setVisibility(View.INVISIBLE);
                if (mInviteView != null) {
                    mInviteView.setVisibility(View.VISIBLE);
                    mInviteView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (LenaliActivity.isInstantiated()){
                                LenaliActivity activity = LenaliActivity.getInstance();
                                // Passes the displayed phone number when there is one, else null.
                                // setAuthorPhone clears the text for a missing number, so a
                                // recycled row does not invite with the previous person's phone.
                                activity.shareInvite(mAuthorPhoneText != null && !mAuthorPhoneText.getText().toString().isEmpty() ? mAuthorPhoneText.getText().toString() : null);
                            }
                        }
                    });
                }
            }
            else {
                mIconView.setVisibility(View.VISIBLE);
                if (mInviteView != null) {
                    mInviteView.setVisibility(View.INVISIBLE);
                }

                if ((mAuthorText != null) && (mAuthorText.getText() != null) && !mAuthorText.getText().toString().isEmpty()) {
                    // The letter avatar is drawn first from the author name and then reused as the
                    // placeholder while the remote photo loads.
                    AvatarDrawable avatar = AppUtils.showLetterAvatar(mAuthorText.getText().toString(), mIconView);
                    // When the view belongs to an Activity, images are loaded only if that
                    // Activity is not finishing. Any other context loads unconditionally.
                    if (mIconView.getContext() instanceof Activity || mIconView.getContext() instanceof AppCompatActivity) {
                        Activity activity = (Activity) mIconView.getContext();
                        if (activity != null && !activity.isFinishing()) {
                            if (uri != null) {
                                ImageLoader.loadImageWithPlaceholder(uri, mIconView, avatar);
                            }
                        }
                    }
                    else {
                        ImageLoader.loadImageWithPlaceholder(uri, mIconView, avatar);
                    }
                }
                else if (uri != null) {
                    if (mIconView.getContext() instanceof Activity || mIconView.getContext() instanceof AppCompatActivity) {
                        Activity activity = (Activity) mIconView.getContext();
                        if (activity != null && !activity.isFinishing()) {
                            ImageLoader.loadImage(uri, mIconView);
                        }
                    } else {
                        ImageLoader.loadImage(uri, mIconView);
                    }
                } else {
                    // No name and no uri fall back to a bundled generic icon, so a recycled row
                    // never keeps the previous person's image.
                    mIconView.setImageResource(R.drawable.unknown_small);
                }

                // Opens the person's detail screen only when a uid exists. The ad id may be null.
                mIconView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if ((mLenaPerson != null) && (mLenaPerson.getUid() != null)) {
                            showUserDetail(mLenaPerson.getUid(), mLenaPerson.getId());
                        }
                    }
                });
            }
        }
    }

    public void hideAuthorAudioIcon() {
        if (mAuthorAudioIcon != null) {
            mAuthorAudioIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Releases the shared player. Callers that recycle or detach the row use this to stop audio
     * belonging to the previous person.
     */
    public void stop() {
        if (mLenaPlayer != null) {
            mLenaPlayer.release();
        }
    }

    /**
     * Hides both the bar and its separator together so no orphan divider is left.
     */
    public void hideSocialBar() {
        if (mSocialBar != null) {
            mSocialBar.setVisibility(View.GONE);
        }
        if (mSocialBarSeparator != null) {
            mSocialBarSeparator.setVisibility(View.GONE);
        }
    }

    public void showSocialBar() {
        if (mSocialBar != null) {
            mSocialBar.setVisibility(View.VISIBLE);
        }
        if (mSocialBarSeparator != null) {
            mSocialBarSeparator.setVisibility(View.VISIBLE);
        }
    }

    public void setMessageClickListener(LenaPersonViewHolder.MessageClickListener listener) {
        mListener = listener;
    }

    /**
     * Returns true only when the name is shown. Null or empty hides the view with GONE and returns
     * false, and it also returns false when the layout has no name view. A tap on the name plays
     * the person's recorded audio.
     */
    public boolean setAuthorName(String authorDetails) {
        if (mAuthorText != null) {
            if ((authorDetails != null) && !authorDetails.isEmpty()) {
                mAuthorText.setVisibility(View.VISIBLE);
                mAuthorText.setText(authorDetails);
                mAuthorText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mLenaPerson != null) {
                            playAuthorAudio();
                        }
                    }
                });
                return true;
            } else {
                mAuthorText.setVisibility(View.GONE);
            }
        }
        return false;
    }

    /**
     * Same as setAuthorName but keeps the spans of a SpannableString, such as search highlights.
     * Emptiness is tested on the plain string form.
     */
    public boolean setHighlightedAuthorName(SpannableString authorDetails) {
        if (mAuthorText != null) {
            if ((authorDetails != null) && !authorDetails.toString().isEmpty()) {
                mAuthorText.setVisibility(View.VISIBLE);
                mAuthorText.setText(authorDetails);
                mAuthorText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mLenaPerson != null) {
                            playAuthorAudio();
                        }
                    }
                });
                return true;
            } else {
                mAuthorText.setVisibility(View.GONE);
            }
        }
        return false;
    }

    /**
     * Joins address and detail into one line. For example, address "City" with detail "Job" shows
     * "City, Job", address empty with detail "Job" shows "Job", and both empty hides the view and
     * returns false.
     */
    public boolean setAuthorDetail(String authorDetail, String authorAddress) {
        if (mAuthorDetailText != null) {
            if (((authorDetail == null) || authorDetail.isEmpty()) &&
                    ((authorAddress == null) || authorAddress.isEmpty())) {
                mAuthorDetailText.setVisibility(View.GONE);
            }
            else {
                if ((authorAddress != null) && !authorAddress.isEmpty()) {
                    if ((authorDetail != null) && !authorDetail.isEmpty()) {
                        authorAddress += ", " + authorDetail;
                    }
                }
                else {
                    // Reached when the address is null or empty; the outer check guarantees the
                    // detail is then non-empty.
                    authorAddress = authorDetail;
                }

                mAuthorDetailText.setText(authorAddress);
                mAuthorDetailText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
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
     * Unlike the other setters, this one does not check mAuthorPhoneText for null, so the layout
     * used with it must contain message_author_phone.
     */
    public boolean setAuthorPhone(String authorPhoneNumber) {
        if ((authorPhoneNumber != null) && !authorPhoneNumber.isEmpty()) {
            mAuthorPhoneText.setVisibility(View.VISIBLE);
            mAuthorPhoneText.setText(authorPhoneNumber);
            mAuthorPhoneText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mLenaPerson != null) {
                        playAuthorAudio();
                    }
                }
            });
            return true;
        }
        else {
            // The text is cleared as well as hidden because setIcon reads it to decide which
            // number to pass to shareInvite.
            mAuthorPhoneText.setText("");
            mAuthorPhoneText.setVisibility(View.GONE);
        }
        return false;
    }

    /**
     * Only null counts as missing, so an empty URL string still shows the icon. The player button
     * is hidden in both branches because playback starts only from playAuthorAudio. The icon
     * itself appears only if mCanAudioIconBeShown is true.
     */
    public boolean setAuthorAudio(String nameAudioUrl, String professionAudioUrl, String cityAudioUrl) {
        if (((nameAudioUrl != null) || (professionAudioUrl != null) || (cityAudioUrl != null))) {
            showAuthorAudioIcon();
            if (mLenaAuthorPlayerFab != null) {
                mLenaAuthorPlayerFab.setVisibility(View.GONE);
            }
            return true;
        } else {
            hideAuthorAudioIcon();
            if (mLenaAuthorPlayerFab != null) {
                mLenaAuthorPlayerFab.setVisibility(View.GONE);
            }
        }
        return false;
    }

    public void enableAuthorAudio() {

    }

    public void showAuthorAudioIcon() {
        if ((mAuthorAudioIcon != null) && mCanAudioIconBeShown) {
            mAuthorAudioIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Uses the row's context to open the person details. It does nothing when LenaliActivity has
     * no instance.
     */
    protected void showUserDetail(String userId, String adId) {
        if (mItemView != null) {
            Context context = mItemView.getContext();
            if (LenaliActivity.isInstantiated()) {
                LenaliActivity activity = LenaliActivity.getInstance();
                activity.openPersonDetails(context, userId, adId);
            }
        }
    }

    /**
     * If the app lifecycle is not marked launched or no LenaliActivity instance exists,
     * LenaliActivity is started first with a "request_parent" extra. The full-screen viewer opens
     * only if an instance exists at the second check, keyed by uid and carrying the photo URL.
     */
    public void showProfilePhoto() {
        if ((mLenaPerson != null) && (mLenaPerson.getPhotoUrl() != null)) {
            if (!ActivityLifecycle.getInstance().isLaunched() || !LenaliActivity.isInstantiated()) {
                Intent lenaliAppIntent = new Intent(LenaliApplication.getInstance().getApplicationContext(), LenaliActivity.class);
                lenaliAppIntent.putExtra("request_parent", "move_to_back_requested");
                // The intent is started from the application context, not an Activity, and Android
                // requires FLAG_ACTIVITY_NEW_TASK in that case.
                lenaliAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                LenaliApplication.getInstance().getApplicationContext().startActivity(lenaliAppIntent);
            }

            if (LenaliActivity.isInstantiated()) {
                LenaliActivity activity = LenaliActivity.getInstance();
                Intent intent = new Intent(new Intent(activity, MyFullScreenActivity.class));
                intent.putExtra("context_key", mLenaPerson.getUid());
                intent.putExtra("image_url", mLenaPerson.getPhotoUrl());
                activity.startActivity(intent);
            }
        }
    }

    protected boolean setupFilePlayer(AudioPlayer audioPlayer, LenaPlayerFab lenaPlayerFab, FloatingActionButton floatingActionButton, ProgressBar infiniteProgressBar, ProgressBar progressBar, final String audioFile, PlayerListener playerListener, AppCompatTextView timerText, AppCompatTextView durationText, VideoView videoView) {
        boolean mediaSetupOk = false;
        if ((floatingActionButton != null) && (lenaPlayerFab != null) && (infiniteProgressBar != null) && (progressBar != null) && (audioFile != null)) {
            // Only local files or https URLs can be played
            if (AppUtils.fileExists(audioFile) || audioFile.startsWith("https://")) {
                mediaSetupOk = true;
                lenaPlayerFab.bindViews(floatingActionButton, infiniteProgressBar, progressBar);
                lenaPlayerFab.setupWithVideo(audioFile, true, timerText, durationText, playerListener, videoView);
                lenaPlayerFab.setLenaPlayer(audioPlayer);
            }
        }
        return mediaSetupOk;
    }

    /**
     * Plays only one recording, chosen in the order name, profession, city. If the chosen one
     * fails setupFilePlayer, the method hides the player views and does not try the next URL.
     */
    protected void playAuthorAudio() {
        if ((mLenaPerson != null) && ((mLenaPerson.getNameAudioUrl() != null) || (mLenaPerson.getProfessionAudioUrl() != null) || (mLenaPerson.getCityAudioUrl() != null))) {
            // Both progress bars start hidden so a failed setup leaves no spinner from a previous
            // attempt.
            if (mAuthorPlayProgressBar != null) {
                mAuthorPlayProgressBar.setVisibility(View.GONE);
            }
            if (mAuthorPlayInfiniteProgressBar != null) {
                mAuthorPlayInfiniteProgressBar.setVisibility(View.GONE);
            }

            // The callbacks keep one invariant: while audio is setting up or playing, the player
            // button is visible and the audio icon hidden. On failure, completion, stop or
            // teardown it is the reverse.
            PlayerListener playerListener = new PlayerListener() {
                @Override
                public void onStart(PlayerInstance player, Object tag) {
                    if (mLenaAuthorPlayerFab != null) {
                        mLenaAuthorPlayerFab.setVisibility(View.VISIBLE);
                    }
                    hideAuthorAudioIcon();
                }

                @Override
                public void onStartFailed(PlayerInstance player, Object tag, String errorMessage) {
                    if (mLenaAuthorPlayerFab != null) {
                        mLenaAuthorPlayerFab.setVisibility(View.GONE);
                    }
                    showAuthorAudioIcon();
                }

                @Override
                public void onStartCompleted(PlayerInstance player, Object tag) {
                    if (mLenaAuthorPlayerFab != null) {
                        mLenaAuthorPlayerFab.setVisibility(View.GONE);
                    }
                    showAuthorAudioIcon();
                }

                @Override
                public void onSetupStarted(PlayerInstance player, Object tag) {
                    if (mLenaAuthorPlayerFab != null) {
                        mLenaAuthorPlayerFab.setVisibility(View.VISIBLE);
                    }
                    hideAuthorAudioIcon();
                }

                @Override
                public void onSetupCompleted(PlayerInstance player, Object tag, int progress) {
                    if (mLenaAuthorPlayerFab != null) {
                        mLenaAuthorPlayerFab.setVisibility(View.VISIBLE);
                    }
                    hideAuthorAudioIcon();
                }

                @Override
                public void onSetupFailed(PlayerInstance player, Object tag, String errorMessage) {
                    // Both branches show the localized error_play_audio text; a matching message
                    // is shown as received, so its casing is kept. For example, a message "network
                    // down" is replaced by the generic text. Nothing is shown when the listener is
                    // not a BaseCompatActivity.
                    if ((errorMessage != null) && (mListener instanceof BaseCompatActivity)) {
                        if (errorMessage.equalsIgnoreCase(ResourceUtils.getString(R.string.error_play_audio))) {
                            ((BaseCompatActivity) mListener).showShortMessage(errorMessage);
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
                public void onStop(PlayerInstance player, Object tag) {
                    if (mLenaAuthorPlayerFab != null) {
                        mLenaAuthorPlayerFab.setVisibility(View.GONE);
                    }
                    showAuthorAudioIcon();
                }

                public void onPause(PlayerInstance player, Object tag) {

                }

                @Override
                public void onTeardown(PlayerInstance player, Object tag) {
                    if (mLenaAuthorPlayerFab != null) {
                        mLenaAuthorPlayerFab.setVisibility(View.GONE);
                    }
                    showAuthorAudioIcon();
                }
            };
            // The first non-null URL wins, so a person with both a name and a city recording
            // always plays the name recording.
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
                    if (mAuthorPlayerFab != null) {
                        // Triggers the play button's click handler as if the user tapped it, so
                        // one tap on the author text both prepares and starts playback.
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
                    if (mAuthorPlayerFab != null) {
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
            } else if (setupFilePlayer(mLenaPlayer, mLenaAuthorPlayerFab, mAuthorPlayerFab, mAuthorPlayInfiniteProgressBar, mAuthorPlayProgressBar, mLenaPerson.getCityAudioUrl(), playerListener, null, null, null)) {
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
                if (mAuthorPlayerFab != null) {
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
            // No recording exists, so the icon is hidden and a tap on the author text has no
            // visible effect.
            hideAuthorAudioIcon();
            if (mLenaAuthorPlayerFab != null) {
                mLenaAuthorPlayerFab.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Must run once after construction and before any setter, since the setters and setIcon depend
     * on the fields found here. The click handlers installed here pass null context and message,
     * unlike the toolbar actions, which pass the uid.
     */
    public void setupUI() {
        mTopCardView = itemView.findViewById(R.id.top_card_view);
        mTopView = itemView.findViewById(R.id.top_view);
        mContentView = itemView.findViewById(R.id.content_view);
        mAuthorLayout = itemView.findViewById(R.id.author_view);
        mIconView = itemView.findViewById(R.id.message_author_icon);
        mInviteView = itemView.findViewById(R.id.author_invite_icon);
        mFollowView = itemView.findViewById(R.id.author_follow_icon);
        mAuthorText = itemView.findViewById(R.id.message_author_name);
        mAuthorDetailText = itemView.findViewById(R.id.message_author_detail);
        mAuthorPhoneText = itemView.findViewById(R.id.message_author_phone);
        mCheckBox = itemView.findViewById(R.id.check_box);
        mSeparator = itemView.findViewById(R.id.separator);
        mSeparatorText = itemView.findViewById(R.id.separator_text);
        mAuthorTextLayout = itemView.findViewById(R.id.message_author_layout);
        // The play button and both progress bars are looked up inside the player layout, not the
        // whole row, so they stay null when that layout is absent.
        mLenaAuthorPlayerFab = itemView.findViewById(R.id.author_player_fab_layout);
        if (mLenaAuthorPlayerFab != null) {
            mAuthorPlayerFab = mLenaAuthorPlayerFab.findViewById(R.id.play_fab);
            mAuthorPlayInfiniteProgressBar = mLenaAuthorPlayerFab.findViewById(R.id.play_infinite_progress);
            mAuthorPlayProgressBar = mLenaAuthorPlayerFab.findViewById(R.id.play_progress);
        }
        mAudioPlayTimerText = itemView.findViewById(R.id.play_timer_text);
        mAudioPlayDurationText = itemView.findViewById(R.id.play_duration_text);
        mTimestampText = itemView.findViewById(R.id.message_timestamp);
        mSocialBar = itemView.findViewById(R.id.social_bar);
        mSocialBarSeparator = itemView.findViewById(R.id.social_bar_separator);

        mAuthorToolbar = itemView.findViewById(R.id.author_toolbar);
        mAuthorAudioIcon = itemView.findViewById(R.id.message_author_audio_icon);
        // Allows the audio icon by default; callers can turn it off afterwards to suppress it for
        // this row.
        mCanAudioIconBeShown = true;
        mAuthorAudioMessageIcon = itemView.findViewById(R.id.author_audio_message_icon);
        if (mAuthorAudioMessageIcon != null) {
            mAuthorAudioMessageIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mListener != null) {
                        if (mLenaPerson != null)
                            mListener.onMessageAuthorAudioChat(mLenaPerson, null, null);
                    }
                }
            });
        }

        mAuthorChatIcon = itemView.findViewById(R.id.author_chat_icon);
        if (mAuthorChatIcon != null) {
            mAuthorChatIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mListener != null) {
                        if (mLenaPerson != null)
                            mListener.onMessageAuthorChat(mLenaPerson, null, null);
                    }
                }
            });
        }

        mAuthorAudioCallIcon = itemView.findViewById(R.id.author_audio_call_icon);
        if (mAuthorAudioCallIcon != null) {
            mAuthorAudioCallIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mListener != null) {
                        if (mLenaPerson != null)
                            mListener.onMessageAuthorCall(mLenaPerson, null, null);
                    }
                }
            });
        }

        mAuthorGPSCallIcon = itemView.findViewById(R.id.author_gps_call_icon);
        if (mAuthorGPSCallIcon != null) {
            mAuthorGPSCallIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mListener != null) {
                        if (mLenaPerson != null)
                            mListener.onMessageAuthorGPSCall(mLenaPerson, null, null);
                    }
                }
            });
        }

        mAuthorVideoCallIcon = itemView.findViewById(R.id.author_video_call_icon);
        if (mAuthorVideoCallIcon != null) {
            mAuthorVideoCallIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mListener != null) {
                        if (mLenaPerson != null)
                            mListener.onMessageAuthorVideoCall(mLenaPerson, null, null);
                    }
                }
            });
        }

        mAuthorShareIcon = itemView.findViewById(R.id.author_share_icon);
        if (mAuthorShareIcon != null) {
            mAuthorShareIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mListener != null) {
                        if (mLenaPerson != null)
                            mListener.onMessageShare(mLenaPerson, null, null);
                    }
                }
            });
        }

        // Resets the user flag on each setup so a reused holder starts in the avatar branch of
        // setIcon.
        mIsLenaliUser = true;
    }

    /**
     * Installs the menu handler and then rebuilds the menu from scratch. Calling it again on a
     * recycled row replaces items instead of adding duplicates. Call it after mLenaPerson is set,
     * since the delete and title choice depend on it.
     */
    public void setupToolbar(Toolbar toolbar) {
        if (toolbar == null)
            return;

        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.action_chat:
                        if (mListener != null) {
                            if (mLenaPerson != null)
                                mListener.onMessageAuthorChat(mLenaPerson, mLenaPerson.getUid(), null);
                        }
                        // Each action returns true even when no listener or person is set, so the
                        // click is consumed either way.
                        return true;
                    case R.id.action_call:
                        if (mListener != null) {
                            if (mLenaPerson != null)
                                mListener.onMessageAuthorCall(mLenaPerson, mLenaPerson.getUid(), null);
                        }
                        return true;
                    case R.id.action_voice:
                        if (mListener != null) {
                            if (mLenaPerson != null)
                                mListener.onMessageAuthorAudioChat(mLenaPerson, mLenaPerson.getUid(), null);
                        }
                        return true;
                    case R.id.action_delete:
                        if (mListener != null) {
                            if (mLenaPerson != null)
                                mListener.onMessageDelete(mLenaPerson, mLenaPerson.getUid(), null);
                        }
                        return true;
                    // Done and search are consumed with no action; any id not listed returns false
                    // so the toolbar can handle it.
                    case R.id.action_done:
                    case R.id.action_search:
                        return true;
                    default:
                        return false;
                }
            }
        });

        if (toolbar.getMenu() != null) {
            toolbar.getMenu().clear();
            toolbar.inflateMenu(R.menu.menu_message_toolbar);

            // When the person's uid matches DatabaseRefs.getLenaUid(), ignoring case, delete is
            // shown and chat is titled with the notebook string. Any other person, or a null uid,
            // hides delete and uses the chat title.
            if ((mLenaPerson != null) && (mLenaPerson.getUid() != null) && mLenaPerson.getUid().equalsIgnoreCase(DatabaseRefs.getLenaUid())) {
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

    /**
     * DrawableCompat.wrap returns a wrapper that supports tinting across Android versions. Callers
     * must use the returned drawable, not the one passed in, for the tint to apply.
     */
    public static Drawable setTint(Drawable drawable, int color) {
        Drawable newDrawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTint(newDrawable, color);
        return newDrawable;
    }


    /**
     * Actions raised by person rows. The context argument is null from the contact icons and the
     * person's uid from the toolbar; the message argument is null in every call made here.
     */
    public interface MessageClickListener {
        void onMessageLike(LenaPerson person, String context);

        void onMessageViewed(LenaPerson person, String context, LenaMessage message);

        void onMessageComment(LenaPerson person, String context, LenaMessage message);

        void onMessageAudioComment(LenaPerson person, String context, LenaMessage message);

        void onMessageShare(LenaPerson person, String context, LenaMessage message);

        void onMessageHide(LenaPerson person, String context, LenaMessage message);

        void onMessageWarning(LenaPerson person, String context, LenaMessage message);

        void onMessageAuthorBlock(LenaPerson person, String context, LenaMessage message);

        void onMessageDelete(LenaPerson person, String context, LenaMessage message);

        void onMessageAuthorAudioChat(LenaPerson person, String context, LenaMessage message);

        void onMessageAuthorCall(LenaPerson person, String context, LenaMessage message);

        void onMessageAuthorGPSCall(LenaPerson person, String context, LenaMessage message);

        void onMessageAuthorVideoCall(LenaPerson person, String context, LenaMessage message);

        void onMessageAuthorChat(LenaPerson person, String context, LenaMessage message);

        void onPersonFollow(LenaPerson person);

        void onPersonUnFollow(LenaPerson person);

        void onPersonLike(LenaPerson person);

        void onPersonShare(LenaPerson person);

        void onShowUserDetail(Context context, LenaPerson person);
    }

}
