/*
 * Binds one message card in a RecyclerView list: author header, text, photo, audio player, video
 * thumbnail, timestamp, social counters and an action toolbar. The constructor runs setupUI once
 * to look up the child views and install click handlers. The caller then assigns mMessage,
 * mLenaPerson, mListener and mLenaPlayer and calls the set* methods, each of which hides its
 * section when the data it needs is missing. Most click handlers read mMessage and mLenaPerson
 * when the click happens, so they act on whatever item is bound at that moment. All audio goes
 * through setupFilePlayer, which attaches a LenaPlayerFab and its progress bars to the shared
 * AudioPlayer.
 */
package ml.lenali.lenafrica.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.youtube.player.YouTubeThumbnailView;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import avatar.letter.drawable.AvatarDrawable;
import ml.lenali.lenafrica.AppUtils;
import ml.lenali.lenafrica.BaseCompatActivity;
import ml.lenali.lenafrica.DatabaseRefs;
import ml.lenali.lenafrica.ImageLoader;
import ml.lenali.lenafrica.LenaPeopleDetailsActivity;
import ml.lenali.lenafrica.LenaliActivity;
import ml.lenali.lenafrica.LenaliApplication;
import ml.lenali.lenafrica.LenaliCommentsActivity;
import ml.lenali.lenafrica.MyFullScreenActivity;
import ml.lenali.lenafrica.R;
import ml.lenali.lenafrica.core.utils.ActivityLifecycle;
import ml.lenali.lenafrica.core.utils.ResourceUtils;
import ml.lenali.lenafrica.models.LenaMessage;
import ml.lenali.lenafrica.models.LenaPerson;
import ml.lenali.lenafrica.services.CallService;
import ml.lenali.lenaplayer.LenaPlayerFab;
import ml.lenali.lenaplayer.AudioPlayer;
import ml.lenali.lenaplayer.PlayerInstance;
import ml.lenali.lenaplayer.PlayerListener;

public class LenaMessageViewHolder_old extends RecyclerView.ViewHolder {

    /**
     * Line limit for collapsed message text. setText applies it on each bind, and tapping the text
     * switches between this value and Integer.MAX_VALUE.
     */
    public static final int MESSAGE_TEXT_MAX_LINES = 6;

    private final String TAG = "LenaMessageViewHolder";

    /**
     * Holds the same view passed to the superclass as itemView. setupUI uses it only to check for
     * null and then reads every child through itemView.
     */
    public View mItemView;
    public View mSocialBar;
    public CardView mTopCardView;
    public Toolbar mAuthorToolbar;
    public LinearLayout mTopView;
    public LinearLayout mContentView;

    public LinearLayoutCompat mAuthorLayout;
    public ImageView mIconView;
    public AppCompatTextView mAuthorText;
    public AppCompatTextView mAuthorDetailText;
    public LinearLayoutCompat mAuthorTextLayout;
    public ImageView mAuthorAudioIcon;
    /**
     * Container for the author audio player. setupUI looks up mAuthorPlayerFab and both author
     * progress bars inside it, so those three stay null when the container is missing from the
     * layout.
     */
    public LenaPlayerFab mLenaAuthorPlayerFab;
    public FloatingActionButton mAuthorPlayerFab;
    public ProgressBar mAuthorPlayInfiniteProgressBar;
    public ProgressBar mAuthorPlayProgressBar;
    public AppCompatTextView mAudioPlayTimerText;
    public AppCompatTextView mAudioPlayDurationText;

    public LinearLayoutCompat mButtonLayout;
    public ImageView mButtonIcon;
    public AppCompatTextView mButtonText;
    public LinearLayoutCompat mPhotoLayout;
    public ImageView mMessagePhotoView;
    public ProgressBar mPhotoProgressBar;
    public LinearLayoutCompat mTextLayout;
    public AppCompatTextView mMessageText;
    public LinearLayoutCompat mAudioLayout;
    public LenaPlayerFab mLenaPhotoPlayerFab;
    public FloatingActionButton mPhotoPlayerFab;
    public ProgressBar mPhotoPlayInfiniteProgressBar;
    public ProgressBar mPhotoPlayProgressBar;
    public LenaPlayerFab mLenaAudioPlayerFab;
    public FloatingActionButton mAudioPlayerFab;
    public ProgressBar mAudioPlayInfiniteProgressBar;
    public ProgressBar mAudioPlayProgressBar;
    public LinearLayoutCompat mLenaTubeLayout;
    public YouTubeThumbnailView mLenaTubeThumbnailView;
    public ImageView mLenaTubePlayerIcon;
    public AppCompatTextView mLenaTubeText;


    public AppCompatTextView mTimestampText;
    public AppCompatTextView mNumLikesText;
    public AppCompatTextView mNumCommentsText;
    public AppCompatTextView mNumSharesText;
    public AppCompatTextView mNumViewedText;
    public ImageView mLikeIcon;
    public ImageView mCommentIcon;
    public ImageView mAudioCommentIcon;
    public ImageView mShareIcon;
    public ImageView mViewedIcon;

    public LinearLayoutCompat mSeparatorLayout;
    public AppCompatTextView mSeparatorText;

    /**
     * Receives the card's actions: like, comment, share, viewed, call, chat, hide and delete. Its
     * runtime type also changes behaviour: a BaseCompatActivity is used to show audio error
     * messages, and LenaPeopleDetailsActivity or LenaliCommentsActivity hides some toolbar menu
     * items.
     */
    public LenaPersonViewHolder.MessageClickListener mListener;

    /**
     * Author of the bound message. Nearly every click handler and playAuthorAudio do nothing while
     * this is null.
     */
    public LenaPerson mLenaPerson;
    /**
     * Not read anywhere in this class; callers may set it.
     */
    public String mModelKey;

    /**
     * Player shared by all audio on the card. setupFilePlayer hands it to whichever LenaPlayerFab
     * is being set up, so the caller must assign it before setAudio or playAuthorAudio.
     */
    public AudioPlayer mLenaPlayer;
    public LenaPlayerFab mLenaPlayerFab;

    /**
     * Message being displayed. The set* methods read it and do not take it as a parameter, so
     * assign it before calling them.
     */
    public LenaMessage mMessage;
    public SurfaceView mMessageSurfaceView;

    public boolean mIsRecycled;

    DatabaseReference mUsersRef;
    DatabaseReference mFollowersRef;
    DatabaseReference mFollowingsRef;

    public ValueEventListener mMessageListener;
    public ValueEventListener mLenaPersonListener;

    public ValueEventListener mShareListener;
    public ValueEventListener mLikeListener;
    public ValueEventListener mCommentListener;
    public ValueEventListener mViewedListener;
    public ValueEventListener mFollowingListener;
    public ValueEventListener mFollowingsListener;
    public ValueEventListener mFollowersListener;

    /**
     * Chooses the filled or the outline heart icon in setLikeStatus.
     */
    public enum LikeStatus {
        LIKED,
        NOT_LIKED
    }

    DatabaseReference mPersonRef;


    /**
     * Looks up all child views right after the superclass stores itemView. The set* methods assume
     * this lookup has already happened.
     */
    public LenaMessageViewHolder_old(View itemView) {
        super(itemView);

        mItemView = itemView;
        setupUI();
    }

    public void enableAuthorAudio() {
    }

    /**
     * Null-safe because not every layout has the speaker icon.
     */
    public void hideAuthorAudioIcon() {
        if (mAuthorAudioIcon != null) {
            mAuthorAudioIcon.setVisibility(View.GONE);
        }
    }

    public void hideSocialBar() {
        if (mSocialBar != null) {
            mSocialBar.setVisibility(View.GONE);
        }
    }

    protected void playAuthorAudio() {

        // With no author, or with all three URLs null, there is nothing to play, so the icon and
        // player button are hidden.
        if (mLenaPerson == null || (mLenaPerson.getNameAudioUrl() == null &&
                mLenaPerson.getProfessionAudioUrl() == null && mLenaPerson.getCityAudioUrl() == null)) {

            hideAuthorAudioIcon();
            if (mLenaAuthorPlayerFab != null) {
                mLenaAuthorPlayerFab.setVisibility(View.GONE);
            }
            return;
        }

        // Both bars begin hidden. The success branches below show them again once setupFilePlayer
        // has bound them.
        mAuthorPlayProgressBar.setVisibility(View.GONE);
        mAuthorPlayInfiniteProgressBar.setVisibility(View.GONE);

        // Keeps the author player button and the speaker icon mutually exclusive. The button shows
        // while setup or playback is running, and the icon comes back after a failure, completion,
        // stop or teardown.
        PlayerListener listener = new PlayerListener() {
            @Override
            public void onSetupStarted(PlayerInstance player, Object tag) {

                if (mLenaAuthorPlayerFab != null) {
                    mLenaAuthorPlayerFab.setVisibility(View.VISIBLE);
                }
                hideAuthorAudioIcon();
            }

            @Override
            public void onSetupCompleted(PlayerInstance player, Object tag, int duration) {
                if (mLenaAuthorPlayerFab != null) {
                    mLenaAuthorPlayerFab.setVisibility(View.VISIBLE);
                }
                hideAuthorAudioIcon();
            }

            @Override
            public void onSetupFailed(PlayerInstance player, Object tag, String errorString) {

                // A toast appears only when mListener is a BaseCompatActivity. The error string is
                // shown as is only when it equals the generic play-error text, ignoring case; any
                // other error string is replaced by that generic text.
                if (errorString != null && mListener instanceof BaseCompatActivity) {
                    if (errorString.equalsIgnoreCase(ResourceUtils.getString(R.string.error_play_audio))) {
                        ((BaseCompatActivity) mListener).showShortMessage(errorString);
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
            public void onStartFailed(PlayerInstance player, Object tag, String errorString) {

                if (mLenaAuthorPlayerFab != null) {
                    mLenaAuthorPlayerFab.setVisibility(View.GONE);
                }

                showAuthorAudioIcon();
            }

            @Override
            public void onStart(PlayerInstance player, Object tag) {
                if (mLenaAuthorPlayerFab != null) {
                    mLenaAuthorPlayerFab.setVisibility(View.VISIBLE);
                }
                hideAuthorAudioIcon();
            }

            @Override
            public void onStartCompleted(PlayerInstance player, Object tag) {
                // Finishing playback is treated like a stop: the button goes away and the icon
                // returns, ready for another tap.
                if (mLenaAuthorPlayerFab != null) {
                    mLenaAuthorPlayerFab.setVisibility(View.GONE);
                }
                showAuthorAudioIcon();
            }

            public void onPause(PlayerInstance player, Object tag) {
            }

            @Override
            public void onStop(PlayerInstance player, Object tag) {
                if (mLenaAuthorPlayerFab != null) {
                    mLenaAuthorPlayerFab.setVisibility(View.GONE);
                }
                showAuthorAudioIcon();
            }

            @Override
            public void onTeardown(PlayerInstance player, Object tag) {
                if (mLenaAuthorPlayerFab != null) {
                    mLenaAuthorPlayerFab.setVisibility(View.GONE);
                }
                showAuthorAudioIcon();
            }
        };


        // play author name audio
        if (mLenaPerson.getNameAudioUrl() != null) {
            if (setupFilePlayer(mLenaPlayer, mLenaAuthorPlayerFab, mAuthorPlayerFab, mAuthorPlayInfiniteProgressBar, mAuthorPlayProgressBar, mLenaPerson.getNameAudioUrl(), listener,
                    null, null, null)) {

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

                // The button is needed to trigger playback. Without it the views stay shown but
                // nothing plays.
                if (mAuthorPlayerFab == null) {
                    return;
                }

                // Fires the click listener that setupFilePlayer attached to this button through
                // setLenaPlayer, which starts playing the clip just set up.
                mAuthorPlayerFab.performClick();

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
                if (mAuthorPlayProgressBar == null) {
                    return;
                }

                mAuthorPlayProgressBar.setVisibility(View.GONE);
                return; // do not play profession or city audio
            }


            // play author profession audio
        } else if (mLenaPerson.getProfessionAudioUrl() != null) {
            if (setupFilePlayer(mLenaPlayer, mLenaAuthorPlayerFab, mAuthorPlayerFab, mAuthorPlayInfiniteProgressBar, mAuthorPlayProgressBar, mLenaPerson.getProfessionAudioUrl(), listener,
                    null,null, null)) {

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
                if (mAuthorPlayerFab == null) {
                    return;
                }

                // play profession audio
                mAuthorPlayerFab.performClick();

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
                if (mAuthorPlayProgressBar == null) {
                    return;
                }

                mAuthorPlayProgressBar.setVisibility(View.GONE);
                return; // do not play city audio
            }
            // play author city audio
        } else {
            // This branch is reached only when the name and profession URLs are both null, and the
            // guard at the top of the method then ensures the city URL is non-null.
            if (setupFilePlayer(mLenaPlayer, mLenaAuthorPlayerFab, mAuthorPlayerFab, mAuthorPlayInfiniteProgressBar, mAuthorPlayProgressBar, mLenaPerson.getCityAudioUrl(), listener,
                    null,null, null)) {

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
                if (mAuthorPlayerFab == null) {
                    return;
                }

                // play city audio
                mAuthorPlayerFab.performClick();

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
                if (mAuthorPlayProgressBar == null) {
                    return;
                }

                mAuthorPlayProgressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Chooses which player widgets to use and then binds the message audio. A message with a
     * thumbnail storage URI uses the player laid over the photo, which has no timer texts. Any
     * other message uses the standalone audio layout with its timer and duration texts. With an
     * audio storage URI and a known download URL the player is set up. With a storage URI but no
     * URL yet, the infinite bar is shown as a waiting indicator. Without a storage URI the chosen
     * layout is hidden.
     */
    public void setAudio() {

        ViewGroup audioLayout = null;
        LenaPlayerFab lenaPlayerFab = null;
        FloatingActionButton playerFab = null;
        ProgressBar progressBar = null;
        ProgressBar progressInfiniteBar = null;
        AppCompatTextView playTimerText = null;
        AppCompatTextView playDurationText = null;


        // Example: a message with both a thumbnail URI and audio hides mAudioLayout and plays
        // through mLenaPhotoPlayerFab, so its audio controls sit on the photo.
        if (mMessage != null && mMessage.getThumbnailStorageUri() != null) {
            // set Video thumbnail
            audioLayout = mLenaPhotoPlayerFab;

            if (mAudioLayout != null) {
                mAudioLayout.setVisibility(View.GONE);
            }
            if (mLenaPhotoPlayerFab != null) {
                mLenaPhotoPlayerFab.setVisibility(View.VISIBLE);
            }

            lenaPlayerFab = mLenaPhotoPlayerFab;
            playerFab = mPhotoPlayerFab;
            progressBar = mPhotoPlayProgressBar;
            progressInfiniteBar = mPhotoPlayInfiniteProgressBar;

            // The photo overlay has no timer views, so setupFilePlayer receives null for both
            // texts.
            playTimerText = null;
            playDurationText = null;

        } else {
            if (mAudioLayout != null) {
                mAudioLayout.setVisibility(View.VISIBLE);
            }
            if (mLenaPhotoPlayerFab != null) {
                mLenaPhotoPlayerFab.setVisibility(View.GONE);
            }
            audioLayout = mAudioLayout;
            lenaPlayerFab = mLenaAudioPlayerFab;
            playerFab = mAudioPlayerFab;
            progressBar = mAudioPlayProgressBar;
            progressInfiniteBar = mAudioPlayInfiniteProgressBar;

            playTimerText = mAudioPlayTimerText;
            playDurationText = mAudioPlayDurationText;
        }


        if (mMessage != null && mMessage.getAudioStorageUri() != null) {

            if (mMessage.getAudioUrl() != null) {

                // Reacts only to setup failures, with the same toast rule as the author player.
                // The other callbacks are empty, so the LenaPlayerFab alone drives the player
                // views.
                PlayerListener listener = new PlayerListener() {
                    @Override
                    public void onSetupStarted(PlayerInstance player, Object tag) {

                    }

                    @Override
                    public void onSetupCompleted(PlayerInstance player, Object tag, int duration) {
                    }

                    @Override
                    public void onSetupFailed(PlayerInstance player, Object tag, String errorString) {
                        if (errorString != null && mListener instanceof BaseCompatActivity) {
                            if (errorString.equalsIgnoreCase(ResourceUtils.getString(R.string.error_play_audio))) {
                                ((BaseCompatActivity) mListener).showShortMessage(errorString);
                            } else {
                                ((BaseCompatActivity) mListener).showShortMessage(ResourceUtils.getString(R.string.error_play_audio));
                            }
                        }
                    }

                    @Override
                    public void onStartFailed(PlayerInstance player, Object tag, String errorString) {
                    }

                    @Override
                    public void onStart(PlayerInstance player, Object tag) {
                    }

                    @Override
                    public void onStartCompleted(PlayerInstance player, Object tag) {
                    }

                    public void onPause(PlayerInstance player, Object tag) {
                    }

                    @Override
                    public void onStop(PlayerInstance player, Object tag) {
                    }

                    @Override
                    public void onTeardown(PlayerInstance player, Object tag) {
                    }
                };

                // hide both progressBar & progressInfiniteBar
                if (progressBar != null) {
                    // Both bars start hidden so a recycled row does not show the previous item's
                    // progress before the new setup.
                    progressBar.setVisibility(View.GONE);
                }
                if (progressInfiniteBar != null) {
                    progressInfiniteBar.setVisibility(View.GONE);
                }

                if (setupFilePlayer(mLenaPlayer, lenaPlayerFab, playerFab, progressInfiniteBar, progressBar, mMessage.getAudioUrl(), listener, playTimerText, playDurationText, null)) {

                    // The timer and duration texts are shown only after a successful setup; on the
                    // photo path both are null.
                    if (playTimerText != null) {
                        playTimerText.setVisibility(View.VISIBLE);
                    }
                    if (playDurationText != null) {
                        playDurationText.setVisibility(View.VISIBLE);
                    }
                    if (audioLayout != null) {
                        audioLayout.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (audioLayout != null) {
                        audioLayout.setVisibility(View.GONE);
                    }
                }

            } else {
                // The audio is stored but its download URL is not known yet, so only the spinning
                // bar is shown and the timer texts are hidden.
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                if (progressInfiniteBar != null) {
                    progressInfiniteBar.setVisibility(View.VISIBLE);
                }
                if (playTimerText != null) {
                    playTimerText.setVisibility(View.GONE);
                }
                if (playDurationText != null) {
                    playDurationText.setVisibility(View.GONE);
                }
            }

            // Runs after both the success and failure outcomes above, so the layout ends up
            // visible whenever the message has an audio storage URI.
            if (audioLayout != null) {
                audioLayout.setVisibility(View.VISIBLE);
            }
        } else {
            if (audioLayout != null) {
                audioLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true when at least one of the three author clips exists. It shows the speaker icon
     * in that case. In both cases it hides the player button, which only playAuthorAudio shows.
     */
    public boolean setAuthorAudio(String nameUrl, String professionUrl, String cityUrl) {

        if (nameUrl != null || professionUrl != null || cityUrl != null) {
            showAuthorAudioIcon();

            // hide Fab author player button
            if (mLenaAuthorPlayerFab != null) {
                mLenaAuthorPlayerFab.setVisibility(View.GONE);
            }

            return true;
        } else {
            hideAuthorAudioIcon();

            // hide Fab author player button
            if (mLenaAuthorPlayerFab != null) {
                mLenaAuthorPlayerFab.setVisibility(View.GONE);
            }
            return false;
        }
    }

    /**
     * Builds the author subtitle as "profession, city" and makes a tap on it play the author
     * audio. Examples: profession "Teacher" with city "Paris" gives "Teacher, Paris"; an empty
     * profession with city "Paris" gives "Paris". Returns false and hides the text when both
     * values are null or empty. It also returns false, with no change, when the text view is
     * missing.
     */
    public boolean setAuthorDetail(String city, String profession) {
        if (mAuthorDetailText != null) {

            if ((city != null && !city.isEmpty()) || (profession != null && !profession.isEmpty())) {

                String detail;

                if (profession != null && !profession.isEmpty()) {
                    detail = profession;
                } else {
                    detail = "";
                }
                if (city != null && !city.isEmpty()) {
                    if (profession != null && !profession.isEmpty()) {
                        detail = detail + ", " + city;
                    } else {
                        detail = city;
                    }
                }

                mAuthorDetailText.setText(detail);

                // The listener checks mLenaPerson when tapped, not when bound, so it uses the
                // author bound at that moment.
                mAuthorDetailText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // play author audio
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

            // hide author detail
            mAuthorDetailText.setVisibility(View.GONE);
        }
        return false;
    }

    /**
     * Shows the author name and makes a tap on it play the author audio. Returns false and hides
     * the view for a null or empty name. setIcon reads this text, so call this method first.
     */
    public boolean setAuthorName(String name) {
        if (mAuthorText != null) {

            if (name != null && !name.isEmpty()) {
                mAuthorText.setVisibility(View.VISIBLE);
                mAuthorText.setText(name);

                mAuthorText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // play author audio
                        if (mLenaPerson != null) {
                            playAuthorAudio();
                        }
                    }
                });

                return true;
            }

            mAuthorText.setVisibility(View.GONE);
        }

        return false;
    }

    /**
     * Resets the icon to the default image so a recycled row never shows the previous author. If
     * the author name text is already filled, a letter avatar built from it serves as the
     * placeholder while iconUrl loads, and loading is skipped when the hosting activity is
     * finishing. Without a name, the URL is loaded only when the view's context is an Activity. A
     * null URL keeps the default image. Tapping the icon opens the author's details page.
     */
    public void setIcon(String iconUrl) {
        if (mIconView != null) {
            mIconView.setImageResource(R.drawable.unknown_small);

            AvatarDrawable avatarDrawable;

            // use a letter avatar as placeholder when the author name is known
            if (mAuthorText != null &&  mAuthorText.getText() != null &&  !mAuthorText.getText().toString().isEmpty()) {

                // Builds the avatar from the displayed name, which is why setAuthorName must run
                // before this method.
                avatarDrawable = AppUtils.showLetterAvatar(mAuthorText.getText().toString(), mIconView);


                if ((mIconView.getContext() instanceof Activity) || (mIconView.getContext() instanceof AppCompatActivity)) {
                    // The cast is valid because both checks above mean the context is an Activity.
                    Activity activity = (Activity)mIconView.getContext();

                    if (activity != null && !activity.isFinishing()) {
                        if (iconUrl != null) {
                            // load person image icon url into image view
                            ImageLoader.loadImageWithPlaceholder(iconUrl, mIconView, avatarDrawable);
                        }
                    }
                } else {
                    // Contexts that are not an Activity still load the image, with no check for a
                    // finishing activity.
                    if (iconUrl != null) {
                        // load person image icon url into image view
                        ImageLoader.loadImageWithPlaceholder(iconUrl, mIconView, avatarDrawable);
                    }
                }

            } else {

                if (iconUrl != null ) {

                    // When the context is not an Activity, nothing is loaded and the default image
                    // stays.
                    if ((mIconView.getContext() instanceof Activity) || (mIconView.getContext() instanceof AppCompatActivity)) {
                        Activity activity = (Activity)mIconView.getContext();

                        if (activity != null) {
                            activity.isFinishing();
                        }
                        // load person photo url into image view
                        ImageLoader.loadImage(iconUrl, mIconView);
                    }

                } else {
                    // set image view to a default photo
                    mIconView.setImageResource(R.drawable.unknown_small);
                }
            }

            // handle on click navigation to profile details activty
            mIconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Requires the author's uid here, and showUserDetail also requires the id to
                    // be non-null before it opens anything.
                    if (mLenaPerson != null && mLenaPerson.getUid() != null) {
                        showUserDetail(mLenaPerson.getUid(), mLenaPerson.getId());
                    }
                }
            });
        }
    }


    /**
     * Shows the video thumbnail and its play button when the message has a video URL and both
     * views exist; otherwise the layout is hidden. A stored thumbnail URL is used unless it is
     * null or equals "Lenatec" (ignoring case). In that case the image URL is built on
     * img.youtube.com, using the message's video URL as the video id. Tapping the play icon opens
     * the player through LenaliActivity.
     */
    public void setLenaTubeVideo() {

        if (mMessage != null && mMessage.getLenaTubeUrl() != null && mLenaTubePlayerIcon != null && mLenaTubeThumbnailView != null) {

            if (mLenaTubeLayout != null) {
                mLenaTubeLayout.setVisibility(View.VISIBLE);
            }
            // These final copies are captured at bind time, so unlike the other handlers the play
            // click uses this message's values even if the fields change later.
            final String messageKey = mMessage.getKey();
            final String videoUrl = mMessage.getLenaTubeUrl();

            // Keeps the stored value, including null.
            String thumbnailUrl = mMessage.getLenaTubeThumbnailUrl() != null ? mMessage.getLenaTubeThumbnailUrl() : null;

            // Bind lenatube thumbnailViewer
            if (thumbnailUrl != null && (!thumbnailUrl.equalsIgnoreCase("Lenatec")) ) {
                // load thumbnail Url from server
                ImageLoader.loadImageWithPlaceholder(thumbnailUrl, mLenaTubeThumbnailView, new ColorDrawable(Color.BLACK));

            } else {
                // youtube server automatically creates a thumbnail from "https://img.youtube.com/vi/video_id/default.jpg
                // Use videoId to retreive the thumbnail
                String videoUrlInServer = "http://img.youtube.com/vi/" + mMessage.getLenaTubeUrl() + "/mqdefault.jpg";
                ImageLoader.loadImageWithPlaceholder(videoUrlInServer, mLenaTubeThumbnailView, new ColorDrawable(Color.BLACK));
            }
            // The boolean passed to the player is true for any non-null stored thumbnail,
            // including "Lenatec".
            final String videoThumbnailUrl = thumbnailUrl;

            mLenaTubePlayerIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Does nothing until the main activity exists, a Google key has been loaded
                    // into CallService and an author is bound.
                    if (LenaliActivity.isInstantiated() && CallService.androidGoogleKey !=  null  && mLenaPerson != null) {
                        LenaliActivity.getInstance().openVideoPlayer(mLenaPerson, messageKey, videoUrl, videoThumbnailUrl != null);
                    }
                }
            });
        } else {
            if (mLenaTubeLayout != null) {
                mLenaTubeLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Does nothing without a context or a like icon, because the drawable is resolved through
     * ContextCompat from the given context.
     */
    public void setLikeStatus(final LikeStatus likeStatus, Context context) {
        if (context != null && mLikeIcon != null) {
            int likeIconResouce;
            if (likeStatus == LikeStatus.LIKED) {
                likeIconResouce = R.drawable.ic_favorite_black_48dp;
            } else {
                // show outline only like icon
                likeIconResouce = R.drawable.ic_favorite_outline_black_48dp;
            }

            mLikeIcon.setImageDrawable(ContextCompat.getDrawable(context, likeIconResouce));
        }
    }

    /**
     * Stored, not called here. The click handlers and the toolbar read it when a tap happens.
     */
    public void setMessageClickListener(LenaPersonViewHolder.MessageClickListener listener) {
        mListener = listener;
    }

    public void setNumComments(long num) {
        if (mNumCommentsText != null) {
            // Shows the raw count, so 0 displays "0" and 1500 displays "1500".
            mNumCommentsText.setText("" + num);
        }
    }

    public void setNumLikes(long num) {
        String text = "";

        if (num < 1) {
            text = "";
        } else if (num == 1) {
            text = "";
        } else {
            text = "";
        }

        // The label shows the raw count in every case, including 0 and negative values.
        if (mNumLikesText != null) {
            mNumLikesText.setText("" + num);
        }
    }

    public void setNumShares(long num) {
        if (mNumSharesText != null) {
            mNumSharesText.setText("" + num);
        }
    }

    public void setNumViewed(long num) {
        if (mNumViewedText != null) {
            mNumViewedText.setText("" + num);
        }
    }

    /**
     * Shows the message photo when the message has a photo storage URI and both the photo view and
     * its progress bar exist; otherwise the photo layout is hidden. It first sets a blue-grey
     * placeholder and shows the progress bar. It then loads the download URL if one is known, and
     * the loader manages the progress bar. With a storage URI but no URL yet, the placeholder and
     * bar stay as they are.
     */
    public void setPhoto() {
        Context context = null;

        if (mMessage != null && mMessage.getPhotoStorageUri() != null && mMessagePhotoView != null && mPhotoProgressBar != null) {

            if (mPhotoLayout != null) {
                mPhotoLayout.setVisibility(View.VISIBLE);
            }

            context = mMessagePhotoView.getContext();
            Drawable defaultDrawable  = new ColorDrawable(ContextCompat.getColor(context, R.color.blue_grey_500));
            // Replaces the logo that setupUI set, or a previous item's photo, before the new image
            // loads.
            mMessagePhotoView.setImageDrawable(defaultDrawable);

            mMessagePhotoView.setVisibility(View.VISIBLE);
            mPhotoProgressBar.setVisibility(View.VISIBLE);

            if (mMessage.getPhotoUrl() != null) {

                if ((mMessagePhotoView.getContext() instanceof Activity) || (mMessagePhotoView.getContext() instanceof AppCompatActivity)) {
                    Activity activity = (Activity) mMessagePhotoView.getContext();

                    // Loading stops when the hosting activity is finishing, which leaves the
                    // placeholder and spinner in place.
                    if (activity == null || activity.isFinishing()) {
                        return;
                    }
                }

                ImageLoader.loadImageWithProgress(mMessage.getPhotoUrl(), mMessagePhotoView, mPhotoProgressBar);
            }
        } else {
            if (mPhotoLayout != null) {
                mPhotoLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows non-empty message text limited to MESSAGE_TEXT_MAX_LINES and lets a tap expand or
     * collapse it. Null or empty text hides the text layout.
     */
    public void setText() {
        if (mMessage != null && mMessage.getText() != null && !mMessage.getText().isEmpty()) {

            if (mTextLayout != null) {
                mTextLayout.setVisibility(View.VISIBLE);
            }

            if (mTextLayout != null) {
                // load message text into text view
                mMessageText.setText(mMessage.getText());
                // Resets to the collapsed state on every bind, so a recycled row never starts out
                // expanded.
                mMessageText.setMaxLines(MESSAGE_TEXT_MAX_LINES);
                mMessageText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // toggle between collapsed and fully expanded text
                        mMessageText.setMaxLines(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN &&
                                mMessageText.getMaxLines() == MESSAGE_TEXT_MAX_LINES
                                ?  Integer.MAX_VALUE
                                :  MESSAGE_TEXT_MAX_LINES);
                    }
                });
            }
        } else {
            if (mTextLayout != null) {
                mTextLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Formats the message timestamp, cast to a long, through AppUtils.formatDateTime. When the
     * message or its timestamp is missing, the text is cleared so a recycled row does not keep an
     * old date.
     */
    public void setTimestamp() {
        if (mMessage != null && mMessage.getTimestamp() != null) {
            if (mTimestampText != null) {

                if (mTimestampText.getContext() != null) {
                    String timestamp = AppUtils.formatDateTime(mTimestampText.getContext(), (long) mMessage.getTimestamp());
                    mTimestampText.setText(timestamp);
                }
            }
        } else {
            if (mTimestampText != null) {
                mTimestampText.setText("");
            }
        }
    }

    /**
     * Shows an app-update button only on messages whose author uid is in the fixed list below, and
     * only when the button views exist and the main activity is running. The installed versionCode
     * is compared with CallService.playVersionCode. When it is lower, the button layout, text and
     * icon are shown, and tapping either the text or the icon shares the app's store page through
     * shareInvite. When the version is not lower, the button's visibility is left unchanged.
     */
    public void setVersion(){

        if (mMessage != null && mMessage.getUid() != null && (mMessage.getUid().equalsIgnoreCase("713232585430863874") ||
                mMessage.getUid().equalsIgnoreCase("836167772489072640") ||
                mMessage.getUid().equalsIgnoreCase("823334409449443332") ||
                mMessage.getUid().equalsIgnoreCase("854788239084974081") ||
                mMessage.getUid().equalsIgnoreCase("761272419348799488") ||
                mMessage.getUid().equalsIgnoreCase("733650678393016322")) &&
                mButtonText != null && mButtonIcon != null && LenaliActivity.isInstantiated()) {


            Context context;
            // Uses the main activity's package information, not the row's context, to read the
            // installed version.
            context = LenaliActivity.getInstance();

            try {
                PackageManager pm = context.getPackageManager();
                PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
                String versionName = packageInfo.versionName;
                int versionCode = packageInfo.versionCode;

                if (versionCode < CallService.playVersionCode) {

                    if (mButtonLayout != null) {
                        mButtonLayout.setVisibility(View.VISIBLE);
                    }
                    // show old button icon and text
                    mButtonText.setVisibility(View.VISIBLE);
                    mButtonIcon.setVisibility(View.VISIBLE);

                    // handle on click listener

                    String playStoreUrl = "https://play.google.com/store/apps/details?id=ml.lenali.lenafrica";
                    mButtonText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            if (LenaliActivity.isInstantiated()) {
                                LenaliActivity.getInstance().shareInvite(playStoreUrl);
                            }
                        }
                    });
                    mButtonIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            if (LenaliActivity.isInstantiated()) {
                                LenaliActivity.getInstance().shareInvite(playStoreUrl);
                            }
                        }
                    });

                }

            } catch (PackageManager.NameNotFoundException e) {
                // Any failure while reading package information hides the button.
                if (mButtonLayout != null) {
                    mButtonLayout.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                if (mButtonLayout != null) {
                    mButtonLayout.setVisibility(View.GONE);
                }
            }
        } else {
            if (mButtonLayout != null) {
                mButtonLayout.setVisibility(View.GONE);
            }
        }
    }

    protected boolean setupFilePlayer(AudioPlayer lenaPlayer, LenaPlayerFab lenaPlayerFab, FloatingActionButton playerFab, ProgressBar progressInfiniteBar, ProgressBar progressBar,
                                      String audioFile, PlayerListener listener, AppCompatTextView playTimerText, AppCompatTextView playDurationText,
                                      VideoView videoView) {

        if(playerFab == null || lenaPlayerFab == null || progressBar == null || progressInfiniteBar == null) {
            return false;
        }


        if (audioFile == null || (!AppUtils.fileExists(audioFile) && !audioFile.startsWith("https://") )) {
            return false;
        }

        // connect Fab play button and progressBar to lenaPlayer
        lenaPlayerFab.bindViews(playerFab, progressInfiniteBar, progressBar);

        // setup audio player
        lenaPlayerFab.setupWithVideo(audioFile, true, playTimerText, playDurationText, listener, videoView);

        // setup Play or Pause onClick listener for the audio player
        lenaPlayerFab.setLenaPlayer(lenaPlayer);

        return true;
    }

    /**
     * Installs the menu click handler and then rebuilds the menu from resources, adjusting which
     * items are visible for the bound message and screen. Most actions forward the author, a key
     * and the message to mListener; follow and post-to-feed go to LenaliActivity instead. When
     * called from setupUI, mMessage is still null, so the branch for other users' messages is the
     * one that applies there.
     */
    public void setupToolbar(Toolbar toolbar) {
        if (toolbar == null) {
            return;
        }

        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                switch (item.getItemId()) {
                    case R.id.action_done: {
                        return true;
                    }
                    case R.id.action_follow: {
                        if (mLenaPerson != null && LenaliActivity.isInstantiated()) {
                            LenaliActivity.getInstance().updateFollowIcon(mLenaPerson.getUid(), (ImageView) null);
                        }
                        return true;
                    }
                    case R.id.action_call: {
                        if (mListener != null && mLenaPerson != null) {
                            // The key is the message key when a message is bound, and falls back
                            // to the author's uid otherwise.
                            mListener.onMessageAuthorCall(mLenaPerson, mMessage != null ? mMessage.getKey() : mLenaPerson.getUid(), mMessage);
                        }
                        return true;
                    }
                    case R.id.action_video_call: {
                        if (mListener != null && mLenaPerson != null) {
                            mListener.onMessageAuthorVideoCall(mLenaPerson, mMessage != null ? mMessage.getKey() : mLenaPerson.getUid(), mMessage);
                        }
                        // Leaves the switch and reaches the shared return true below, so the
                        // video-call item is consumed like the other handled items.
                        break;
                    }
                    case R.id.action_chat: {
                        if (mListener != null && mLenaPerson != null) {
                            mListener.onMessageAuthorChat(mLenaPerson, mMessage != null ? mMessage.getKey() : mLenaPerson.getUid(), mMessage);
                        }
                        return true;
                    }
                    case R.id.action_voice: {
                        if (mListener != null && mLenaPerson != null) {
                            mListener.onMessageAuthorAudioChat(mLenaPerson, mMessage != null ? mMessage.getKey() : mLenaPerson.getUid(), mMessage);
                        }
                        return true;
                    }
                    case R.id.action_search: {
                        return true;
                    }
                    case R.id.action_alert: {
                        if (LenaliActivity.isInstantiated() && mLenaPerson != null) {
                            LenaliActivity.getInstance().postToFeed(mLenaPerson,  mMessage != null ? mMessage.getKey() : mLenaPerson.getUid(), mMessage);
                        }
                        return true;
                    }
                    case R.id.action_hide: {
                        if (mListener != null && mLenaPerson != null) {
                            mListener.onMessageHide(mLenaPerson, mMessage != null ? mMessage.getKey() : mLenaPerson.getUid(), mMessage);
                        }
                        return true;
                    }
                    case R.id.action_delete: {
                        if (mListener != null && mLenaPerson != null) {
                            mListener.onMessageDelete(mLenaPerson, mMessage != null ? mMessage.getKey() : mLenaPerson.getUid(), mMessage);
                        }
                        return true;
                    }
                    // The admin item calls the same delete callback as the owner's delete item.
                    case R.id.action_admin_delete: {
                        if (mListener != null && mLenaPerson != null) {
                            mListener.onMessageDelete(mLenaPerson, mMessage != null ? mMessage.getKey() : mLenaPerson.getUid(), mMessage);
                        }
                        return true;
                    }
                    default: {
                        // Returning false tells Android the item was not handled, so other
                        // handlers can process it.
                        return false;
                    }
                }
                return true;
            }
        });

        if (toolbar.getMenu() != null) {
            // Clearing before inflating keeps repeated calls from adding a second copy of every
            // item.
            toolbar.getMenu().clear();
            toolbar.inflateMenu(R.menu.menu_message_toolbar);

            // Follow and admin delete start hidden and are shown again only by the conditions
            // below.
            if (toolbar.getMenu().findItem(R.id.action_follow) != null) {
                toolbar.getMenu().findItem(R.id.action_follow).setVisible(false);
            }
            if (toolbar.getMenu().findItem(R.id.action_admin_delete) != null) {
                toolbar.getMenu().findItem(R.id.action_admin_delete).setVisible(false);
            }

            // message written by the current user
            if (mMessage != null && mMessage.getUid() != null && DatabaseRefs.getLenaUid() != null && mMessage.getUid().equalsIgnoreCase(DatabaseRefs.getLenaUid())) {
                // hide person related menu items
                if (toolbar.getMenu().findItem(R.id.action_delete) != null) {
                    toolbar.getMenu().findItem(R.id.action_delete).setVisible(true);
                }
                if (toolbar.getMenu().findItem(R.id.action_hide) != null) {
                    toolbar.getMenu().findItem(R.id.action_hide).setVisible(false);
                }
                if (toolbar.getMenu().findItem(R.id.action_call) != null) {
                    toolbar.getMenu().findItem(R.id.action_call).setVisible(false);
                }
                if (toolbar.getMenu().findItem(R.id.action_video_call) != null) {
                    toolbar.getMenu().findItem(R.id.action_video_call).setVisible(false);
                }
                if (toolbar.getMenu().findItem(R.id.action_chat) != null) {
                    // For the user's own message the chat item is relabelled with the notebook
                    // string and not hidden.
                    toolbar.getMenu().findItem(R.id.action_chat).setTitle(R.string.notebook);
                }
            } else {
                // show person related menu items
                if (toolbar.getMenu().findItem(R.id.action_delete) != null) {
                    toolbar.getMenu().findItem(R.id.action_delete).setVisible(false);
                }
                if (toolbar.getMenu().findItem(R.id.action_hide) != null) {
                    toolbar.getMenu().findItem(R.id.action_hide).setVisible(true);
                }
                if (toolbar.getMenu().findItem(R.id.action_call) != null) {
                    toolbar.getMenu().findItem(R.id.action_call).setVisible(true);
                }
                if (toolbar.getMenu().findItem(R.id.action_video_call) != null) {
                    toolbar.getMenu().findItem(R.id.action_video_call).setVisible(true);
                }
                if (toolbar.getMenu().findItem(R.id.action_chat) != null) {
                    toolbar.getMenu().findItem(R.id.action_chat).setTitle(R.string.content_description_chat);
                }
                // The admin item is shown only for other users' messages, and only when the
                // signed-in uid is in this fixed list.
                if (mMessage != null && mMessage.getUid() != null && DatabaseRefs.getLenaUid() != null && (DatabaseRefs.getLenaUid().equalsIgnoreCase("713232585430863874") || DatabaseRefs.getLenaUid().equalsIgnoreCase("733650678393016322") || DatabaseRefs.getLenaUid().equalsIgnoreCase("823334409449443332") || DatabaseRefs.getLenaUid().equalsIgnoreCase("716154868419969024"))) { // only the admin user
                    if (toolbar.getMenu().findItem(R.id.action_admin_delete) != null) {
                        toolbar.getMenu().findItem(R.id.action_admin_delete).setVisible(true);
                    }
                }
            }
        }
        // hide alert and hide menu items on the people details and comments screens
        if (mListener instanceof LenaPeopleDetailsActivity || mListener instanceof LenaliCommentsActivity) {
            if (toolbar.getMenu().findItem(R.id.action_hide) != null) {
                toolbar.getMenu().findItem(R.id.action_hide).setVisible(false);
            }
            if (toolbar.getMenu().findItem(R.id.action_alert) != null) {
                toolbar.getMenu().findItem(R.id.action_alert).setVisible(false);
            }
        }
    }

    /**
     * Looks up every child view once and installs the fixed click handlers. With a null mItemView
     * it returns immediately and leaves every field null, which is why each set* method checks its
     * views for null. Views missing from a given layout also stay null.
     */
    public void setupUI() {

        if (mItemView != null) {
            mTopCardView = (CardView) itemView.findViewById(R.id.top_card_view);
        } else {
            return;
        }


        mTopView = (LinearLayout) itemView.findViewById(R.id.top_view);
        mContentView = (LinearLayout) itemView.findViewById(R.id.content_view);

        mAuthorLayout = (LinearLayoutCompat) itemView.findViewById(R.id.author_view);

        mIconView = (ImageView) itemView.findViewById(R.id.message_author_icon);
        mAuthorText = (AppCompatTextView) itemView.findViewById(R.id.message_author_name);
        mAuthorDetailText = (AppCompatTextView) itemView.findViewById(R.id.message_author_detail);
        mAuthorTextLayout = (LinearLayoutCompat) itemView.findViewById(R.id.message_author_layout);
        mLenaAuthorPlayerFab = (LenaPlayerFab) itemView.findViewById(R.id.author_player_fab_layout);
        if (mLenaAuthorPlayerFab != null) {
            // The three player containers reuse the same child ids, so each child is looked up
            // inside its own container. A lookup from itemView would return the first match in the
            // whole card.
            mAuthorPlayerFab = (FloatingActionButton) mLenaAuthorPlayerFab.findViewById(R.id.play_fab);
            mAuthorPlayInfiniteProgressBar = (ProgressBar) mLenaAuthorPlayerFab.findViewById(R.id.play_infinite_progress);
            mAuthorPlayProgressBar = (ProgressBar) mLenaAuthorPlayerFab.findViewById(R.id.play_progress);
        }
        mAudioPlayTimerText = (AppCompatTextView) itemView.findViewById(R.id.play_timer_text);
        mAudioPlayDurationText = (AppCompatTextView) itemView.findViewById(R.id.play_duration_text);

        mSocialBar = itemView.findViewById(R.id.social_bar);

        mAuthorToolbar = (Toolbar) itemView.findViewById(R.id.author_toolbar);
        // Runs before any message is bound, so the menu starts with the layout used for other
        // users' messages.
        setupToolbar(mAuthorToolbar);
        mAuthorAudioIcon = (ImageView) itemView.findViewById(R.id.message_author_audio_icon);

        mLenaTubeLayout = (LinearLayoutCompat) itemView.findViewById(R.id.lenatube_layout);
        mLenaTubeThumbnailView = (YouTubeThumbnailView) itemView.findViewById(R.id.lenatube_thumbnail_icon);
        mLenaTubePlayerIcon = (ImageView) itemView.findViewById(R.id.lenatube_player_icon);

        mButtonLayout = (LinearLayoutCompat) itemView.findViewById(R.id.button_layout);
        mButtonIcon = (ImageView) itemView.findViewById(R.id.message_button_icon);
        mButtonText = (AppCompatTextView) itemView.findViewById(R.id.message_button_text);
        mMessagePhotoView = (ImageView) itemView.findViewById(R.id.message_photo);
        mPhotoLayout = (LinearLayoutCompat) itemView.findViewById(R.id.photo_view);
        mPhotoProgressBar = (ProgressBar) itemView.findViewById(R.id.photo_progress_infinite);
        mMessageText = (AppCompatTextView) itemView.findViewById(R.id.message_text);
        mAudioLayout = (LinearLayoutCompat) itemView.findViewById(R.id.audio_view);
        mLenaPhotoPlayerFab = (LenaPlayerFab) itemView.findViewById(R.id.photo_player_fab_layout);
        if (mLenaPhotoPlayerFab != null) {
            mPhotoPlayerFab = (FloatingActionButton) mLenaPhotoPlayerFab.findViewById(R.id.play_fab);
            mPhotoPlayInfiniteProgressBar = (ProgressBar) mLenaPhotoPlayerFab.findViewById(R.id.play_infinite_progress);
            mPhotoPlayProgressBar = (ProgressBar) mLenaPhotoPlayerFab.findViewById(R.id.play_progress);
        }
        mLenaAudioPlayerFab = (LenaPlayerFab) itemView.findViewById(R.id.player_fab_layout);
        if (mLenaAudioPlayerFab != null) {
            mAudioPlayerFab = (FloatingActionButton) mLenaAudioPlayerFab.findViewById(R.id.play_fab);
            mAudioPlayInfiniteProgressBar = (ProgressBar) mLenaAudioPlayerFab.findViewById(R.id.play_infinite_progress);
            mAudioPlayProgressBar = (ProgressBar) mLenaAudioPlayerFab.findViewById(R.id.play_progress);
        }
        mTextLayout = (LinearLayoutCompat) itemView.findViewById(R.id.text_view);
        mTimestampText = (AppCompatTextView) itemView.findViewById(R.id.message_timestamp);
        mNumLikesText = (AppCompatTextView) itemView.findViewById(R.id.message_like_text);
        mNumCommentsText = (AppCompatTextView) itemView.findViewById(R.id.message_comment_text);
        mNumSharesText = (AppCompatTextView) itemView.findViewById(R.id.message_share_text);
        mNumViewedText = (AppCompatTextView) itemView.findViewById(R.id.message_viewed_text);

        mSeparatorLayout = (LinearLayoutCompat) itemView.findViewById(R.id.separator);
        mSeparatorText = (AppCompatTextView) itemView.findViewById(R.id.separator_text);


        if (mSeparatorLayout != null) {
            // The separator starts hidden; no method here shows it again.
            mSeparatorLayout.setVisibility(View.GONE);
        }
        if (mMessagePhotoView != null) {
            mMessagePhotoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mMessage != null && mMessage.getPhotoUrl() != null) {
                        // If the main activity is not running, it is started from the application
                        // context, which requires FLAG_ACTIVITY_NEW_TASK. The extra asks that
                        // activity to move itself to the back.
                        if (!ActivityLifecycle.getInstance().isLaunched() || !LenaliActivity.isInstantiated()) {
                            Intent intent = new Intent(LenaliApplication.getInstance().getApplicationContext(), LenaliActivity.class);
                            intent.putExtra("request_parent", "move_to_back_requested");
                            LenaliApplication.getInstance().getApplicationContext().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

                        }

                        // startActivity returns before the activity is created, so this check is
                        // still false on a tap that had to start it, and the full-screen view
                        // opens only on a later tap.
                        if (LenaliActivity.isInstantiated()) {
                            Intent intent = new Intent(new Intent(LenaliActivity.getInstance(), MyFullScreenActivity.class));
                            // Passes the message key with the photo URL so the full-screen screen
                            // knows which message the image belongs to.
                            intent.putExtra("context_key", mMessage.getKey()); // messageKey
                            intent.putExtra("image_url", mMessage.getPhotoUrl());
                            LenaliActivity.getInstance().startActivity(intent);
                        }
                    }
                }
            });

            // The photo stays hidden behind the logo until setPhoto shows it for a message that
            // has a photo.
            mMessagePhotoView.setVisibility(View.GONE);
            mMessagePhotoView.setImageResource(R.drawable.setup_welcome_logo);
        }
        mLikeIcon = (ImageView) itemView.findViewById(R.id.message_like_icon);

        if (mLikeIcon != null) {
            mLikeIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mListener != null && mLenaPerson != null) {
                        // The like callback receives the key but not the message object, unlike
                        // the other callbacks here.
                        mListener.onMessageLike(mLenaPerson, mMessage != null ? mMessage.getKey() : mLenaPerson.getUid());
                    }

                }
            });
        }
        mCommentIcon = (ImageView) itemView.findViewById(R.id.message_comment_icon);
        if (mCommentIcon != null) {
            mCommentIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mListener != null && mLenaPerson != null) {
                        mListener.onMessageComment(mLenaPerson, mMessage != null ? mMessage.getKey() : mLenaPerson.getUid(), mMessage);
                    }
                }
            });
        }

        mAudioCommentIcon = (ImageView) itemView.findViewById(R.id.message_audio_comment_icon);
        if (mAudioCommentIcon != null) {
            mAudioCommentIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (mListener != null && mLenaPerson != null) {
                        mListener.onMessageAudioComment(mLenaPerson, mMessage != null ? mMessage.getKey() : mLenaPerson.getUid(), mMessage);
                    }
                }
            });
        }

        mShareIcon = (ImageView) itemView.findViewById(R.id.message_share_icon);
        if (mShareIcon != null) {
            mShareIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (mListener != null && mLenaPerson != null) {
                        mListener.onMessageShare(mLenaPerson, mMessage != null ? mMessage.getKey() : mLenaPerson.getUid(), mMessage);
                    }

                }
            });
        }

        mViewedIcon = (ImageView) itemView.findViewById(R.id.message_viewed_icon);
        if (mViewedIcon != null) {
            mViewedIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mListener != null && mLenaPerson != null) {
                        mListener.onMessageViewed(mLenaPerson, mMessage != null ? mMessage.getKey() : mLenaPerson.getUid(), mMessage);
                    }
                }
            });
        }
    }

    public void showAuthorAudioIcon() {
        if (mAuthorAudioIcon != null) {
            mAuthorAudioIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens the author's photo full screen, starting the main activity first when needed, in the
     * same way as the message photo click. Here the author's uid is passed as the context key.
     * Does nothing when no author or no photo URL is bound.
     */
    public void showProfilePhoto() {
        if (mLenaPerson != null && mLenaPerson.getPhotoUrl() != null) {
            if (!ActivityLifecycle.getInstance().isLaunched() || !LenaliActivity.isInstantiated()) {
                Intent intent = new Intent(LenaliApplication.getInstance().getApplicationContext(), LenaliActivity.class);
                intent.putExtra("request_parent", "move_to_back_requested");
                LenaliApplication.getInstance().getApplicationContext().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }

            if (LenaliActivity.isInstantiated()) {
                Intent intent = new Intent(new Intent(LenaliActivity.getInstance(), MyFullScreenActivity.class));
                intent.putExtra("context_key", mLenaPerson.getUid());
                intent.putExtra("image_url", mLenaPerson.getPhotoUrl());
                LenaliActivity.getInstance().startActivity(intent);
            }
        }
    }

    public void showSocialBar() {
        if (mSocialBar != null) {
            mSocialBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens the person details page through the main activity, using the card's context. It needs
     * the item view and a non-null personId, and does nothing while the main activity is not
     * instantiated.
     */
    protected void showUserDetail(String userId, String personId) {
        if (mItemView != null && personId != null) {
            Context context = mItemView.getContext();
            if (LenaliActivity.isInstantiated()) {
                LenaliActivity.getInstance().openPersonDetails(context, userId, personId);
            }
        }
    }
}
