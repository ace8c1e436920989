/*
 * Binds one message, and optionally a second referenced "context" message with its own author,
 * onto a list row's views. The constructor runs setupUI, which looks up every view by id and
 * accepts a layout that lacks any of them. It also wires click handlers that read the mutable
 * fields mMessage, mContextMessage, mLenaPerson, mLenaContextPerson and mListener only when a tap
 * happens, so a caller can reassign those fields for each position without registering the
 * handlers again. The setters setText, setAudio, setPhoto, setLenaTubeVideo, their context
 * variants, and the count and timestamp setters each show or hide one section from those fields,
 * so they must run after the fields are assigned. Audio goes through setupFilePlayer, which binds
 * a LenaPlayerFab to the shared mLenaPlayer. User actions go either to the MessageClickListener or
 * to the LenaliActivity singleton.
 */
package ml.lenali.lenafrica.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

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
import ml.lenali.lenaplayer.AudioPlayer;
import ml.lenali.lenaplayer.LenaPlayerFab;
import ml.lenali.lenaplayer.PlayerInstance;
import ml.lenali.lenaplayer.PlayerListener;

/**
 * Keeps two parallel sets of views: the main author and message, and a set whose ids end in
 * "_context" that shows a referenced message and its author inside the same row. Most fields are
 * public and callers write them directly. Any view field can be null when the inflated layout has
 * no such id, which is why every use below is null-checked rather than assumed.
 */
public class LenaMessageViewHolder extends LenaPersonViewHolder {

    private final String TAG = "LenaMessageViewHolder";

    /**
     * Second reference to the row view, declared in this class. It is assigned only after
     * super(itemView) returns, and both setupUI and showUserPost test it for null before using it.
     */
    public View mItemView;

    /**
     * Card containers for the main message and for the embedded context message. They are looked
     * up here, but none of the methods in this class changes them, so their visibility comes from
     * the layout or from the caller.
     */
    public CardView mTopCardView;
    public CardView mContextCardView;

    public LinearLayout mTopView;
    public LinearLayout mContentView;

    /**
     * Author header widgets for the main message. The name and detail texts also serve as tap
     * targets that start the author's spoken-name audio through playAuthorAudio.
     */
    public LinearLayoutCompat mAuthorLayout;
    public ImageView mIconView;
    public ImageView mContextIconView;
    public AppCompatTextView mAuthorText;
    public AppCompatTextView mAuthorDetailText;
    public AppCompatTextView mAuthorActionText;
    public LinearLayoutCompat mAuthorTextLayout;

    /**
     * Context-side twins of the author name and detail texts. Taps on them call
     * playContextAuthorAudio, which reads mLenaContextPerson instead of mLenaPerson.
     */
    public AppCompatTextView mContextAuthorText;
    public AppCompatTextView mContextAuthorDetailText;
    public LinearLayoutCompat mContextAuthorTextLayout;

    public LinearLayoutCompat mContextAuthorLayout;

    public View mContextBackgroundLayout;
    public AppCompatImageView mContextDivider;

    /**
     * Player group for the author's name audio. The LenaPlayerFab layout is looked up on the row,
     * and its fab and two progress bars are found inside it under the shared ids play_fab,
     * play_infinite_progress and play_progress. All three stay null when the layout is missing,
     * and setupFilePlayer then refuses to run.
     */
    public LenaPlayerFab mLenaAuthorPlayerFab;
    public FloatingActionButton mAuthorPlayerFab;
    public ProgressBar mAuthorPlayProgressBar;
    public ProgressBar mAuthorPlayInfiniteProgressBar;

    /**
     * Same player group as the author one, but for the context author. playContextAuthorAudio
     * drives it and hides or shows mContextAuthorAudioIcon in step with it.
     */
    public LenaPlayerFab mLenaContextAuthorPlayerFab;
    public FloatingActionButton mContextAuthorPlayerFab;
    public ProgressBar mContextAuthorPlayProgressBar;
    public ProgressBar mContextAuthorPlayInfiniteProgressBar;

    /**
     * Small speaker icons that stand in for the author players while those players are hidden. The
     * show and hide helpers below toggle them so that, at most times, either the icon or the fab
     * is visible.
     */
    public ImageView mAuthorAudioIcon;
    public ImageView mContextAuthorAudioIcon;

    /**
     * Container and timer or duration labels for the plain audio player. setAudio passes these
     * labels to the player only when the message has no thumbnail; the photo overlay player gets
     * no labels.
     */
    public LinearLayoutCompat mAudioLayout;
    public AppCompatTextView mAudioPlayTimerText;
    public AppCompatTextView mAudioPlayDurationText;

    /**
     * Context copies of the audio container and labels. Only setContextAudio uses them, and the
     * context audio layout is also a tap target that opens the context post.
     */
    public LinearLayoutCompat mContextAudioLayout;
    public AppCompatTextView mContextAudioPlayTimerText;
    public AppCompatTextView mContextAudioPlayDurationText;

    public Toolbar mAuthorToolbar;
    public Toolbar mContextAuthorToolbar;

    /**
     * Wrappers and text views for the message body. setText and setTextInContext both write into
     * mMessageText, while setContextText writes into mContextMessageText. The wrapper layouts are
     * hidden whenever nothing was appended.
     */
    public LinearLayoutCompat mTextLayout;
    public LinearLayoutCompat mContextTextLayout;
    public AppCompatTextView mMessageText;
    public AppCompatTextView mContextMessageText;

    /**
     * Photo area. The progress bar is shown while ImageLoader fetches the image, and setPhoto
     * skips the whole section unless both the image view and the bar exist.
     */
    public ImageView mMessagePhotoView;
    public LinearLayoutCompat mPhotoLayout;
    public ProgressBar mPhotoProgressBar;

    /**
     * Video preview widgets. The thumbnail view only receives an image through ImageLoader here,
     * and taps on the player icon open the in-app video player.
     */
    public LinearLayoutCompat mLenaTubeLayout;
    public YouTubeThumbnailView mLenaTubeThumbnailView;
    public ImageView mLenaTubePlayerIcon;
    public AppCompatTextView mLenaTubeText;

    public SurfaceView mMessageSurfaceView;

    /**
     * Player group used by setAudio for messages without a thumbnail. It sits in the audio layout
     * next to the timer and duration labels.
     */
    public LenaPlayerFab mLenaAudioPlayerFab;
    public FloatingActionButton mAudioPlayerFab;
    public ProgressBar mAudioPlayProgressBar;
    public ProgressBar mAudioPlayInfiniteProgressBar;

    /**
     * Player group used only by setContextAudio, inside the context audio layout.
     */
    public LenaPlayerFab mLenaContextAudioPlayerFab;
    public FloatingActionButton mContextAudioPlayerFab;
    public ProgressBar mContextAudioPlayProgressBar;
    public ProgressBar mContextAudioPlayInfiniteProgressBar;

    /**
     * Player group laid over the photo. setAudio and setAudioInContext choose it instead of the
     * plain audio group when the message carries a thumbnail storage uri, and setupUI finds its
     * children the same way as the others.
     */
    public LenaPlayerFab mLenaPhotoPlayerFab;
    public FloatingActionButton mPhotoPlayerFab;
    public ProgressBar mPhotoPlayProgressBar;
    public ProgressBar mPhotoPlayInfiniteProgressBar;

    /**
     * Separator row. setupUI hides it for every holder, so it stays gone unless a caller shows it.
     */
    public LinearLayoutCompat mSeparatorLayout;
    public AppCompatTextView mSeparatorText;

    /**
     * Counter and timestamp labels. The counters are plain decimal strings written by setNumLikes,
     * setNumComments, setNumShares and setNumViewed.
     */
    public AppCompatTextView mTimestampText;
    public AppCompatTextView mContextTimestampText;
    public AppCompatTextView mNumLikesText;
    public AppCompatTextView mNumCommentsText;
    public AppCompatTextView mNumSharesText;
    public AppCompatTextView mNumViewedText;

    /**
     * Social bar icons. Each click handler is attached once in setupUI and reads the current
     * mMessage and mLenaPerson when tapped, so rebinding does not need new handlers.
     */
    public ImageView mLikeIcon;
    public ImageView mCommentIcon;
    public ImageView mAudioCommentIcon;
    public ImageView mShareIcon;
    public ImageView mViewedIcon;

    /**
     * Optional call-to-action row that setVersion shows only for messages from a fixed list of
     * uids when the installed version code is below a threshold.
     */
    public LinearLayoutCompat mButtonLayout;
    public ImageView mButtonIcon;
    public AppCompatTextView mButtonText;

    public View mSocialBar;

    /**
     * Number of lines the message body shows while collapsed. A tap toggles between this value and
     * Integer.MAX_VALUE, so changing it also changes the state the toggle treats as collapsed.
     */
    public static final int MESSAGE_TEXT_MAX_LINES = 6;
    public boolean mIsTextViewClicked;

    public ValueEventListener mLenaPersonListener;
    public ValueEventListener mLenaContextPersonListener;
    public ValueEventListener mMessageListener;
    public ValueEventListener mContextMessageListener;
    public ValueEventListener mViewedListener;
    public ValueEventListener mLikeListener;
    public ValueEventListener mCommentListener;
    public ValueEventListener mShareListener;
    public ValueEventListener mFollowersListener;
    public ValueEventListener mFollowingListener;
    public ValueEventListener mFollowingsListener;

    DatabaseReference mPersonRef;
    DatabaseReference mUsersRef;
    DatabaseReference mFollowersRef;
    DatabaseReference mFollowingsRef;

    /**
     * Author of the bound message. Every handler that forwards to mListener checks this first, so
     * no callback fires while it is null. When mMessage is null, its uid stands in for the message
     * key in those callbacks.
     */
    public LenaPerson mLenaPerson;
    /**
     * Message currently bound to the row. Its key identifies the item in listener callbacks, and
     * setupToolbar compares its uid with the uid from DatabaseRefs.getLenaUid() to decide which
     * menu items are offered.
     */
    public LenaMessage mMessage;

    public boolean mIsRecycled;

    public LenaPlayerFab    mLenaPlayerFab;

    /**
     * Receiver of every message and author action, set through setMessageClickListener. Besides
     * the interface calls, it is tested with instanceof: a BaseCompatActivity listener shows
     * playback error toasts, and two detail or comments activities get a reduced toolbar menu.
     */
    public LenaPersonViewHolder.MessageClickListener mListener;

    public String mModelKey;

    /**
     * Player handed to every LenaPlayerFab that setupFilePlayer binds. The author, context author,
     * audio and photo players of this holder therefore all receive the same reference.
     */
    public AudioPlayer mLenaPlayer;

    /**
     * Author of mContextMessage. The context icon, name and detail taps use it, and
     * playContextAuthorAudio reads its three audio URLs.
     */
    public LenaPerson mLenaContextPerson;

    /**
     * When this message is set with a non-null key and uid, taps on the photo, text, audio, video
     * and context areas open it in place of the main message. Share also reports it in preference
     * to mMessage.
     */
    public LenaMessage mContextMessage; // The reference message

    /**
     * Two-state like flag that setLikeStatus maps to a filled or an outlined heart drawable.
     */
    public enum LikeStatus { LIKED, NOT_LIKED }

    /**
     * Stores the row view and then runs setupUI. The assignment must come before that call,
     * because setupUI returns without binding anything while mItemView is still null.
     */
    public LenaMessageViewHolder(View itemView) {
        super(itemView);
        mItemView = itemView;

        setupUI();
    }

    /**
     * Looks up every view, attaches the click handlers that route taps to the listener or to
     * LenaliActivity, and resets the separator and photo to their hidden defaults. The handlers
     * read holder fields at tap time, so this runs once per holder rather than once per bind.
     */
    @Override
    public void setupUI() {
        // The superclass setup runs first so its own fields, such as the author icons assigned
        // further down, are prepared before this class overwrites or extends them.
        super.setupUI();

        // mItemView is assigned only after super(itemView) returns. Any call that reaches this
        // override before the constructor stores the field, such as one made while the superclass
        // constructor runs, returns here, and the constructor's own call then performs the full
        // setup.
        if (mItemView == null)
            return;

        // findViewById returns null for ids that the inflated layout does not contain. Any of
        // these fields may therefore be null, and the rest of the class checks each field before
        // use.
        mTopCardView            = itemView.findViewById(R.id.top_card_view);
        mContextCardView        = itemView.findViewById(R.id.message_card_context);

        mTopView                = itemView.findViewById(R.id.top_view);
        mContentView            = itemView.findViewById(R.id.content_view);

        mAuthorLayout           = itemView.findViewById(R.id.author_view);

        mIconView               = itemView.findViewById(R.id.message_author_icon);
        mContextIconView        = itemView.findViewById(R.id.message_author_icon_context);

        mAuthorText             = itemView.findViewById(R.id.message_author_name);
        mContextAuthorText      = itemView.findViewById(R.id.message_author_name_context);

        mAuthorDetailText       = itemView.findViewById(R.id.message_author_detail);
        mContextAuthorDetailText= itemView.findViewById(R.id.message_author_detail_context);

        mAuthorTextLayout       = itemView.findViewById(R.id.message_author_layout);
        mContextAuthorTextLayout= itemView.findViewById(R.id.message_author_layout_context);

        mContextBackgroundLayout = itemView.findViewById(R.id.context_background_view);

        mLenaAuthorPlayerFab    = itemView.findViewById(R.id.author_player_fab_layout);
        if (mLenaAuthorPlayerFab != null) {
            // The children are searched inside each fab layout, not on the row, because every
            // player layout reuses the ids play_fab, play_infinite_progress and play_progress. A
            // row-wide findViewById would return the first match in the tree, which could belong
            // to another player.
            mAuthorPlayerFab = mLenaAuthorPlayerFab.findViewById(R.id.play_fab);
            mAuthorPlayInfiniteProgressBar = mLenaAuthorPlayerFab.findViewById(R.id.play_infinite_progress);
            mAuthorPlayProgressBar = mLenaAuthorPlayerFab.findViewById(R.id.play_progress);
        }

        mLenaContextAuthorPlayerFab    = itemView.findViewById(R.id.author_player_fab_layout_context);
        if (mLenaContextAuthorPlayerFab != null) {
            mContextAuthorPlayerFab = mLenaContextAuthorPlayerFab.findViewById(R.id.play_fab);
            mContextAuthorPlayInfiniteProgressBar = mLenaContextAuthorPlayerFab.findViewById(R.id.play_infinite_progress);
            mContextAuthorPlayProgressBar = mLenaContextAuthorPlayerFab.findViewById(R.id.play_progress);
        }

        mAudioPlayTimerText     = itemView.findViewById(R.id.play_timer_text);
        mContextAudioPlayTimerText = itemView.findViewById(R.id.play_timer_text_context);

        mAudioPlayDurationText  = itemView.findViewById(R.id.play_duration_text);
        mContextAudioPlayDurationText = itemView.findViewById(R.id.play_duration_text_context);

        mAuthorToolbar          = itemView.findViewById(R.id.author_toolbar);
        // setupToolbar runs now while mMessage is normally still null, so the menu starts in the
        // branch for a message not owned by the current uid. Calling setupToolbar again after
        // binding a message clears and re-inflates the menu for the real owner. The context
        // toolbar below is looked up but receives no menu here.
        setupToolbar(mAuthorToolbar);

        mContextAuthorToolbar   = itemView.findViewById(R.id.author_toolbar_context);

        mAuthorAudioIcon        = itemView.findViewById(R.id.message_author_audio_icon);
        mContextAuthorAudioIcon = itemView.findViewById(R.id.message_author_audio_icon_context);

        mSocialBar              = itemView.findViewById(R.id.social_bar);

        // The LenaTube video player
        mLenaTubeLayout            = itemView.findViewById(R.id.lenatube_layout);
        mLenaTubeThumbnailView     = itemView.findViewById(R.id.lenatube_thumbnail_icon);
        mLenaTubePlayerIcon        = itemView.findViewById(R.id.lenatube_player_icon);

        mButtonLayout          = itemView.findViewById(R.id.button_layout);
        mButtonIcon            = itemView.findViewById(R.id.message_button_icon);
        mButtonText            = itemView.findViewById(R.id.message_button_text);

        mMessagePhotoView       = itemView.findViewById(R.id.message_photo);
        mPhotoLayout            = itemView.findViewById(R.id.photo_view);
        mPhotoProgressBar       = itemView.findViewById(R.id.photo_progress_infinite);

        mMessageText            = itemView.findViewById(R.id.message_text);
        mContextMessageText     = itemView.findViewById(R.id.message_text_context);

        mAudioLayout            = itemView.findViewById(R.id.audio_view);
        mContextAudioLayout     = itemView.findViewById(R.id.audio_view_context);

        mLenaPhotoPlayerFab    = itemView.findViewById(R.id.photo_player_fab_layout);
        if (mLenaPhotoPlayerFab != null) {
            mPhotoPlayerFab = mLenaPhotoPlayerFab.findViewById(R.id.play_fab);
            mPhotoPlayInfiniteProgressBar = mLenaPhotoPlayerFab.findViewById(R.id.play_infinite_progress);
            mPhotoPlayProgressBar = mLenaPhotoPlayerFab.findViewById(R.id.play_progress);
        }

        mLenaAudioPlayerFab    = itemView.findViewById(R.id.player_fab_layout);
        if (mLenaAudioPlayerFab != null) {
            mAudioPlayerFab = mLenaAudioPlayerFab.findViewById(R.id.play_fab);
            mAudioPlayInfiniteProgressBar = mLenaAudioPlayerFab.findViewById(R.id.play_infinite_progress);
            mAudioPlayProgressBar = mLenaAudioPlayerFab.findViewById(R.id.play_progress);
        }

        mLenaContextAudioPlayerFab    = itemView.findViewById(R.id.player_fab_layout_context);
        if (mLenaContextAudioPlayerFab != null) {
            mContextAudioPlayerFab = mLenaContextAudioPlayerFab.findViewById(R.id.play_fab);
            mContextAudioPlayInfiniteProgressBar = mLenaContextAudioPlayerFab.findViewById(R.id.play_infinite_progress);
            mContextAudioPlayProgressBar = mLenaContextAudioPlayerFab.findViewById(R.id.play_progress);
        }

        mTextLayout             = itemView.findViewById(R.id.text_view);
        mContextTextLayout      = itemView.findViewById(R.id.text_view_context);

        mTimestampText          = itemView.findViewById(R.id.message_timestamp);
        mContextTimestampText   = itemView.findViewById(R.id.message_timestamp_context);

        mNumLikesText          = itemView.findViewById(R.id.message_like_text);
        mNumCommentsText       = itemView.findViewById(R.id.message_comment_text);
        mNumSharesText         = itemView.findViewById(R.id.message_share_text);
        mNumViewedText         = itemView.findViewById(R.id.message_viewed_text);

        mSeparatorLayout       = itemView.findViewById(R.id.separator);
        mSeparatorText         = itemView.findViewById(R.id.separator_text);
        if (mSeparatorLayout != null)
            mSeparatorLayout.setVisibility(View.GONE);

        if (mContextDivider != null) {
            mContextDivider.setVisibility(View.GONE);
        }

        if (mMessagePhotoView != null) {
            // Tapping the photo either navigates to the referenced context message or, when there
            // is none, opens the main photo full screen. The context branch wins whenever
            // mContextMessage has both a key and a uid.
            mMessagePhotoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // When the main activity is not running, it is started from the application
                    // context, and Android requires FLAG_ACTIVITY_NEW_TASK for a start from a
                    // non-activity context. startActivity returns before the new activity exists,
                    // so the navigation below still depends on an instance that is already live.
                    if (!ActivityLifecycle.getInstance().isLaunched() || !LenaliActivity.isInstantiated()) {
                        Intent intent = new Intent(LenaliApplication.getInstance().getApplicationContext(), LenaliActivity.class);
                        intent.putExtra("request_parent", "move_to_back_requested");
                        LenaliApplication.getInstance().getApplicationContext().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }

                    // Showing a reference object takes priority over fullscreen display
                    if (mContextMessage != null && mContextMessage.getKey() != null && mContextMessage.getUid() != null) {
                        // The stored type is an int compared with the enum ordinal, so reordering
                        // the MessageType constants would change which stored messages count as
                        // posts.
                        if (mContextMessage.getType() == LenaMessage.MessageType.POST.ordinal()) {
                            // The post id argument is the fixed string "35", and the context
                            // message key is passed in the third position, named action. For a
                            // context message with uid U and key K, the call is showUserPost(U,
                            // "35", K).
                            showUserPost(mContextMessage.getUid(), "35", mContextMessage.getKey());
                        }
                        else {
                            // Any type other than POST opens the author's detail screen instead of
                            // a post, again with the fixed string "35".
                            showUserDetail(mContextMessage.getUid(), "35");
                        }

                    } else if (mMessage != null && mMessage.getPhotoUrl() != null && LenaliActivity.isInstantiated()) {

                        Intent intent = new Intent(new Intent(LenaliActivity.getInstance(), MyFullScreenActivity.class));
                        // The viewer receives the message key as context_key and the photo URL as
                        // image_url.
                        intent.putExtra("context_key", mMessage.getKey());
                        intent.putExtra("image_url", mMessage.getPhotoUrl());
                        LenaliActivity.getInstance().startActivity(intent);
                    }
                }
            });
            // The photo starts hidden and showing a default drawable, so a freshly created row
            // never displays an image until setPhoto or setPhotoInContext decides it should.
            mMessagePhotoView.setVisibility(View.GONE);
            mMessagePhotoView.setImageResource(R.drawable.setup_welcome_logo);
        }

        if (mContextAudioLayout != null) {
            // A tap on the context audio area opens the context message only when its type is
            // POST; other types, or a missing context message, leave the tap with no effect.
            mContextAudioLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (!ActivityLifecycle.getInstance().isLaunched() || !LenaliActivity.isInstantiated()) {
                        Intent intent = new Intent(LenaliApplication.getInstance().getApplicationContext(), LenaliActivity.class);
                        intent.putExtra("request_parent", "move_to_back_requested");
                        LenaliApplication.getInstance().getApplicationContext().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }

                    if (mContextMessage != null && mContextMessage.getKey() != null && mContextMessage.getUid() != null) {
                        if (mContextMessage.getType() == LenaMessage.MessageType.POST.ordinal()) {
                            showUserPost(mContextMessage.getUid(), "35", mContextMessage.getKey());
                        }
                    }
                }
            });
        }

        if (mAudioLayout != null) {
            // A tap on the main audio area also routes to the context message, to the post or the
            // author depending on its type. A row without a context message does nothing on this
            // tap.
            mAudioLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (!ActivityLifecycle.getInstance().isLaunched() || !LenaliActivity.isInstantiated()) {
                        Intent intent = new Intent(LenaliApplication.getInstance().getApplicationContext(), LenaliActivity.class);
                        intent.putExtra("request_parent", "move_to_back_requested");
                        LenaliApplication.getInstance().getApplicationContext().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }

                    if (mContextMessage != null && mContextMessage.getKey() != null && mContextMessage.getUid() != null) {
                        if (mContextMessage.getType() == LenaMessage.MessageType.POST.ordinal()) {
                            showUserPost(mContextMessage.getUid(), "35", mContextMessage.getKey());
                        }
                        else {
                            showUserDetail(mContextMessage.getUid(), "35");
                        }

                    }
                }
            });
        }

        if (mContextTextLayout != null) {
            // Like the context audio area, the context text area reacts only to POST-type context
            // messages.
            mContextTextLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (!ActivityLifecycle.getInstance().isLaunched() || !LenaliActivity.isInstantiated()) {
                        Intent intent = new Intent(LenaliApplication.getInstance().getApplicationContext(), LenaliActivity.class);
                        intent.putExtra("request_parent", "move_to_back_requested");
                        LenaliApplication.getInstance().getApplicationContext().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }

                    if (mContextMessage != null && mContextMessage.getKey() != null && mContextMessage.getUid() != null) {
                        if (mContextMessage.getType() == LenaMessage.MessageType.POST.ordinal()) {
                            showUserPost(mContextMessage.getUid(), "35", mContextMessage.getKey());
                        }
                    }
                }
            });
        }

        if (mTextLayout != null) {
            // The main text wrapper routes to the context message when one is set, opening the
            // post for POST type and the author detail otherwise. Taps on mMessageText itself are
            // taken by the expand toggle that setText installs.
            mTextLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (!ActivityLifecycle.getInstance().isLaunched() || !LenaliActivity.isInstantiated()) {
                        Intent intent = new Intent(LenaliApplication.getInstance().getApplicationContext(), LenaliActivity.class);
                        intent.putExtra("request_parent", "move_to_back_requested");
                        LenaliApplication.getInstance().getApplicationContext().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }

                    if (mContextMessage != null && mContextMessage.getKey() != null && mContextMessage.getUid() != null) {
                        if (mContextMessage.getType() == LenaMessage.MessageType.POST.ordinal()) {
                            showUserPost(mContextMessage.getUid(), "35", mContextMessage.getKey());
                        }
                        else {
                            showUserDetail(mContextMessage.getUid(), "35");
                        }

                    }
                }
            });
        }

        if (mLenaTubeLayout != null) {
            // The video area, outside its play icon, routes to the context message in the same way
            // as the text and audio areas.
            mLenaTubeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (!ActivityLifecycle.getInstance().isLaunched() || !LenaliActivity.isInstantiated()) {
                        Intent intent = new Intent(LenaliApplication.getInstance().getApplicationContext(), LenaliActivity.class);
                        intent.putExtra("request_parent", "move_to_back_requested");
                        LenaliApplication.getInstance().getApplicationContext().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }

                    if (mContextMessage != null && mContextMessage.getKey() != null && mContextMessage.getUid() != null) {
                        if (mContextMessage.getType() == LenaMessage.MessageType.POST.ordinal()) {
                            showUserPost(mContextMessage.getUid(), "35", mContextMessage.getKey());
                        }
                        else {
                            showUserDetail(mContextMessage.getUid(), "35");
                        }

                    }
                }
            });
        }

        if (mLenaTubeText != null) {
            // Same routing as the other content areas: a POST-type context message opens its post,
            // and any other type opens its author.
            mLenaTubeText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (!ActivityLifecycle.getInstance().isLaunched() || !LenaliActivity.isInstantiated()) {
                        Intent intent = new Intent(LenaliApplication.getInstance().getApplicationContext(), LenaliActivity.class);
                        intent.putExtra("request_parent", "move_to_back_requested");
                        LenaliApplication.getInstance().getApplicationContext().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }

                    if (mContextMessage != null && mContextMessage.getKey() != null && mContextMessage.getUid() != null) {
                        if (mContextMessage.getType() == LenaMessage.MessageType.POST.ordinal()) {
                            showUserPost(mContextMessage.getUid(), "35", mContextMessage.getKey());
                        }
                        else {
                            showUserDetail(mContextMessage.getUid(), "35");
                        }

                    }
                }
            });
        }

        if (mContextAuthorLayout != null) {
            // A tap on the context author header opens the context message's post or its author,
            // using the same rule as the content areas.
            mContextAuthorLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (!ActivityLifecycle.getInstance().isLaunched() || !LenaliActivity.isInstantiated()) {
                        Intent intent = new Intent(LenaliApplication.getInstance().getApplicationContext(), LenaliActivity.class);
                        intent.putExtra("request_parent", "move_to_back_requested");
                        LenaliApplication.getInstance().getApplicationContext().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }

                    if (mContextMessage != null && mContextMessage.getKey() != null && mContextMessage.getUid() != null) {
                        if (mContextMessage.getType() == LenaMessage.MessageType.POST.ordinal()) {
                            showUserPost(mContextMessage.getUid(), "35", mContextMessage.getKey());
                        }
                        else {
                            showUserDetail(mContextMessage.getUid(), "35");
                        }

                    }
                }
            });
        }

        if (mContextBackgroundLayout != null) {
            // The background behind the embedded context card is a tap target too, so a tap
            // anywhere on the card reaches the referenced message.
            mContextBackgroundLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (!ActivityLifecycle.getInstance().isLaunched() || !LenaliActivity.isInstantiated()) {
                        Intent intent = new Intent(LenaliApplication.getInstance().getApplicationContext(), LenaliActivity.class);
                        intent.putExtra("request_parent", "move_to_back_requested");
                        LenaliApplication.getInstance().getApplicationContext().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }

                    if (mContextMessage != null && mContextMessage.getKey() != null && mContextMessage.getUid() != null) {
                        if (mContextMessage.getType() == LenaMessage.MessageType.POST.ordinal()) {
                            showUserPost(mContextMessage.getUid(), "35", mContextMessage.getKey());
                        }
                        else {
                            showUserDetail(mContextMessage.getUid(), "35");
                        }

                    }
                }
            });
        }

        // The like icon reports the message key, or the author uid when no message is bound. For
        // example, a row with mMessage null and an author uid U calls onMessageLike(person, U).
        mLikeIcon               = itemView.findViewById(R.id.message_like_icon);
        if ( mLikeIcon != null) {
            mLikeIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null && mLenaPerson != null)
                        mListener.onMessageLike(mLenaPerson, (mMessage != null) ? mMessage.getKey() : mLenaPerson.getUid());
                }
            });
        }

        mCommentIcon               = itemView.findViewById(R.id.message_comment_icon);
        if ( mCommentIcon != null) {
            mCommentIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The comment callback also receives mMessage itself, which may be null when
                    // the author uid was used as the id.
                    if (mListener != null && mLenaPerson != null)
                        mListener.onMessageComment(mLenaPerson, (mMessage != null) ? mMessage.getKey() : mLenaPerson.getUid(), mMessage);
                }
            });
        }

        mAudioCommentIcon               = itemView.findViewById(R.id.message_audio_comment_icon);
        if ( mAudioCommentIcon != null) {
            mAudioCommentIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The audio comment callback follows the same id fallback as the plain comment
                    // icon, and mMessage may again be null.
                    if (mListener != null && mLenaPerson != null)
                        mListener.onMessageAudioComment(mLenaPerson, (mMessage != null) ? mMessage.getKey() : mLenaPerson.getUid(), mMessage);
                }
            });
        }

        mShareIcon               = itemView.findViewById(R.id.message_share_icon);
        if ( mShareIcon != null) {
            mShareIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Share prefers the context message, so sharing a row that embeds a reference
                    // shares the referenced message. With neither message bound, the tap does
                    // nothing, even when an author is set.
                    if (mListener != null && mLenaPerson != null) {
                        if (mContextMessage != null)
                            mListener.onMessageShare(mLenaPerson, mContextMessage.getKey(), mContextMessage);
                        else if (mMessage != null)
                            mListener.onMessageShare(mLenaPerson, mMessage.getKey(), mMessage);
                    }
                }
            });
        }

        mViewedIcon               = itemView.findViewById(R.id.message_viewed_icon);
        if ( mViewedIcon != null) {
            mViewedIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null && mLenaPerson != null)
                        mListener.onMessageViewed(mLenaPerson, (mMessage != null) ? mMessage.getKey() : mLenaPerson.getUid(), mMessage);
                }
            });
        }

        // The author-level icons below pass null for both the key and the message, unlike the
        // matching toolbar items, which pass the message key. Listener implementations must
        // therefore accept null here.
        mAuthorAudioMessageIcon = itemView.findViewById(R.id.author_audio_message_icon);
        if (mAuthorAudioMessageIcon != null) {
            mAuthorAudioMessageIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null && mLenaPerson != null)
                        mListener.onMessageAuthorAudioChat(mLenaPerson, null, null);
                }
            });
        }

        mAuthorChatIcon = itemView.findViewById(R.id.author_chat_icon);
        if (mAuthorChatIcon != null) {
            mAuthorChatIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null && mLenaPerson != null)
                        mListener.onMessageAuthorChat(mLenaPerson, null, null);
                }
            });
        }

        mAuthorAudioCallIcon = itemView.findViewById(R.id.author_audio_call_icon);
        if (mAuthorAudioCallIcon != null) {
            mAuthorAudioCallIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null && mLenaPerson != null)
                        mListener.onMessageAuthorCall(mLenaPerson, null, null);
                }
            });
        }

        mAuthorGPSCallIcon = itemView.findViewById(R.id.author_gps_call_icon);
        if (mAuthorGPSCallIcon != null) {
            mAuthorGPSCallIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null && mLenaPerson != null)
                        mListener.onMessageAuthorGPSCall(mLenaPerson, null, null);
                }
            });
        }

        mAuthorVideoCallIcon = itemView.findViewById(R.id.author_video_call_icon);
        if (mAuthorVideoCallIcon != null) {
            mAuthorVideoCallIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null && mLenaPerson != null)
                        mListener.onMessageAuthorVideoCall(mLenaPerson, null, null);
                }
            });
        }

        // The author share icon calls the same onMessageShare as the message share icon but with
        // null key and message, so the listener has to tell the two cases apart by those nulls.
        mAuthorShareIcon = itemView.findViewById(R.id.author_share_icon);
        if (mAuthorShareIcon != null) {
            mAuthorShareIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null && mLenaPerson != null)
                        mListener.onMessageShare(mLenaPerson, null, null);
                }
            });
        }

        // This superclass flag is set to true at the end of every setup that gets past the
        // mItemView check.
        mIsLenaliUser = true;
    }

    @Override
    public void hideSocialBar() {
        // GONE removes the bar from the layout, so the row shrinks instead of leaving an empty
        // gap; showSocialBar restores it.
        if (mSocialBar != null) {
            mSocialBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void showSocialBar() {
        if (mSocialBar != null) {
            mSocialBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Installs the menu click handler and rebuilds the menu items from the current mMessage, the
     * uid from DatabaseRefs and the listener type. A null toolbar is ignored, and calling the
     * method again is what updates the visible items after a new message is bound.
     */
    @Override
    public void setupToolbar(Toolbar toolbar) {
        if (toolbar == null)
            return;

        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                // Every branch forwards the message key, or the author uid when no message is
                // bound, along with mMessage, and only while both mListener and mLenaPerson are
                // set.
                switch (item.getItemId()) {

                    case R.id.action_video_call:
                        if (mListener != null && mLenaPerson != null)
                            mListener.onMessageAuthorVideoCall(mLenaPerson, (mMessage != null) ? mMessage.getKey() : mLenaPerson.getUid(), mMessage);
                        // Video call leaves the switch with break and reaches the final return
                        // true, so it is also reported as handled, like the other items.
                        break;
                    case R.id.action_voice:
                        if (mListener != null && mLenaPerson != null)
                            mListener.onMessageAuthorAudioChat(mLenaPerson, (mMessage != null) ? mMessage.getKey() : mLenaPerson.getUid(), mMessage);
                        return true;
                    case R.id.action_chat:
                        if (mListener != null && mLenaPerson != null)
                            mListener.onMessageAuthorChat(mLenaPerson, (mMessage != null) ? mMessage.getKey() : mLenaPerson.getUid(), mMessage);
                        return true;
                    case R.id.action_call:
                        if (mListener != null && mLenaPerson != null)
                            mListener.onMessageAuthorCall(mLenaPerson, (mMessage != null) ? mMessage.getKey() : mLenaPerson.getUid(), mMessage);
                        return true;
                    case R.id.action_hide:
                        if (mListener != null && mLenaPerson != null)
                            mListener.onMessageHide(mLenaPerson, (mMessage != null) ? mMessage.getKey() : mLenaPerson.getUid(), mMessage);
                        return true;
                    // Both delete items call the same onMessageDelete. The visibility rules
                    // further down decide which of the two is offered: the owner gets the plain
                    // item and the fixed uids get the admin one.
                    case R.id.action_delete:
                        if (mListener != null && mLenaPerson != null)
                            mListener.onMessageDelete(mLenaPerson, (mMessage != null) ? mMessage.getKey() : mLenaPerson.getUid(), mMessage);
                        return true;
                    case R.id.action_admin_delete:
                        if (mListener != null && mLenaPerson != null)
                            mListener.onMessageDelete(mLenaPerson, (mMessage != null) ? mMessage.getKey() : mLenaPerson.getUid(), mMessage);
                        return true;
                    // Done and search are consumed without any action, so the toolbar does not
                    // pass them on.
                    case R.id.action_done:
                        return true;
                    case R.id.action_search:
                        return true;
                    case R.id.action_follow:
                        // Follow goes straight to LenaliActivity.updateFollowIcon with the author
                        // uid and no icon view, and it is skipped while the activity is not
                        // instantiated.
                        if (mLenaPerson != null) {
                            if (LenaliActivity.isInstantiated())
                                LenaliActivity.getInstance().updateFollowIcon(mLenaPerson.getUid(), (ImageView) null);
                        }
                        return true;
                    // Alert reposts the message through LenaliActivity.postToFeed, using the key
                    // or the uid fallback, instead of going through the listener.
                    case R.id.action_alert:
                        if (LenaliActivity.isInstantiated()) {
                            if (mLenaPerson != null)
                                LenaliActivity.getInstance().postToFeed(mLenaPerson, (mMessage != null) ? mMessage.getKey() : mLenaPerson.getUid(), mMessage);
                        }
                        return true;
                    // Returning false for unknown ids tells the toolbar that this handler did not
                    // consume the item.
                    default:
                        return false;
                }
                return true;
            }
        });

        if (toolbar.getMenu() != null) {

            // inflateMenu adds items to the existing menu, so the menu is cleared first. Without
            // the clear, every repeated call would append another copy of each action.
            toolbar.getMenu().clear();

            toolbar.inflateMenu(R.menu.menu_message_toolbar);

            // Follow and admin delete are hidden by default, and the admin item is re-shown below
            // only for the fixed uid list.
            if (toolbar.getMenu().findItem(R.id.action_follow) != null)
                toolbar.getMenu().findItem(R.id.action_follow).setVisible(false);

            if (toolbar.getMenu().findItem(R.id.action_admin_delete) != null)
                toolbar.getMenu().findItem(R.id.action_admin_delete).setVisible(false);

            // Ownership test: the message uid equals the uid from DatabaseRefs.getLenaUid(),
            // ignoring case. Owners get delete but no hide, call or video call items, because
            // those target the author, who is the same uid.
            if (mMessage != null && mMessage.getUid() != null && DatabaseRefs.getLenaUid() != null && mMessage.getUid().equalsIgnoreCase(DatabaseRefs.getLenaUid())) {

                if (toolbar.getMenu().findItem(R.id.action_delete) != null)
                    toolbar.getMenu().findItem(R.id.action_delete).setVisible(true);
                if (toolbar.getMenu().findItem(R.id.action_hide) != null)
                    toolbar.getMenu().findItem(R.id.action_hide).setVisible(false);
                if (toolbar.getMenu().findItem(R.id.action_call) != null)
                    toolbar.getMenu().findItem(R.id.action_call).setVisible(false);
                if (toolbar.getMenu().findItem(R.id.action_video_call) != null)
                    toolbar.getMenu().findItem(R.id.action_video_call).setVisible(false);

                if (toolbar.getMenu().findItem(R.id.action_chat) != null) {
                    // For the owner, the chat item keeps its action but is retitled with the
                    // notebook string.
                    toolbar.getMenu().findItem(R.id.action_chat).setTitle(R.string.notebook);
                }
            }
            else {
                // For anyone else's message, the menu offers hide, call and video call, drops
                // delete, and uses the normal chat title.
                if (toolbar.getMenu().findItem(R.id.action_delete) != null)
                    toolbar.getMenu().findItem(R.id.action_delete).setVisible(false);
                if (toolbar.getMenu().findItem(R.id.action_hide) != null)
                    toolbar.getMenu().findItem(R.id.action_hide).setVisible(true);
                if (toolbar.getMenu().findItem(R.id.action_call) != null)
                    toolbar.getMenu().findItem(R.id.action_call).setVisible(true);
                if (toolbar.getMenu().findItem(R.id.action_video_call) != null)
                    toolbar.getMenu().findItem(R.id.action_video_call).setVisible(true);

                if (toolbar.getMenu().findItem(R.id.action_chat) != null) {
                    toolbar.getMenu().findItem(R.id.action_chat).setTitle(R.string.content_description_chat);
                }

                // The admin delete item is shown when the uid from DatabaseRefs.getLenaUid() is
                // one of four fixed values. The test is on that uid, not on the message author,
                // and it also requires a bound message with a uid.
                if (mMessage != null && mMessage.getUid() != null && DatabaseRefs.getLenaUid() != null && (        DatabaseRefs.getLenaUid().equalsIgnoreCase("713232585430863874")
                            || DatabaseRefs.getLenaUid().equalsIgnoreCase("733650678393016322")
                            || DatabaseRefs.getLenaUid().equalsIgnoreCase("823334409449443332")
                            || DatabaseRefs.getLenaUid().equalsIgnoreCase("716154868419969024"))
                ) {
                    if (toolbar.getMenu().findItem(R.id.action_admin_delete) != null) {
                        toolbar.getMenu().findItem(R.id.action_admin_delete).setVisible(true);
                    }
                }
            }
        }

        // The && binds tighter than ||, but instanceof is false for null, so the test is true
        // exactly when the listener is either of the two activities. Those screens lose the hide
        // and alert items.
        if (mListener != null && mListener instanceof LenaPeopleDetailsActivity || mListener instanceof LenaliCommentsActivity) {
            if (toolbar.getMenu().findItem(R.id.action_hide) != null)
                toolbar.getMenu().findItem(R.id.action_hide).setVisible(false);
            if (toolbar.getMenu().findItem(R.id.action_alert) != null)
                toolbar.getMenu().findItem(R.id.action_alert).setVisible(false);
        }
    }

    /**
     * Loads the context author icon. It resets the icon to a placeholder, then loads the URL over
     * a letter avatar built from the current context author name when there is one. The letter
     * avatar depends on mContextAuthorText, so setContextAuthorName should run before this method.
     */
    public void setContextIcon(String url) {

        if (mContextIconView != null) {

            // The reset runs first so that a recycled row does not keep showing the previous
            // author's picture while the new one loads or when the URL is null.
            mContextIconView.setImageResource(R.drawable.unknown_small);

            if (mContextAuthorText != null && mContextAuthorText.getText() != null && !mContextAuthorText.getText().toString().isEmpty()) {

                // AppUtils.showLetterAvatar builds a drawable from the name text for this view,
                // and that drawable is passed to ImageLoader as the placeholder while the URL
                // loads.
                AvatarDrawable avatarDrawable = AppUtils.showLetterAvatar(mContextAuthorText.getText().toString(), mContextIconView);
                // With an Activity context, the image is loaded only while the activity is not
                // finishing; with any other context, it is loaded unconditionally. In both cases a
                // null URL leaves the letter avatar in place.
                if ((mContextIconView.getContext() instanceof Activity) || (mContextIconView.getContext() instanceof AppCompatActivity))
                {
                    Activity activity = (Activity)mContextIconView.getContext();
                    if (activity != null && !activity.isFinishing()) {
                        if (url != null) {
                            ImageLoader.loadImageWithPlaceholder(url, mContextIconView, avatarDrawable);
                        }
                    }
                }
                else {
                    if (url != null) {
                        ImageLoader.loadImageWithPlaceholder(url, mContextIconView, avatarDrawable);
                    }
                }
            }
            else {
                // Without an author name there is no letter avatar. The URL is then loaded
                // plainly, and only when the view's context is an Activity; any other context
                // leaves the unknown_small image set above.
                if (url != null) {
                    if ((mContextIconView.getContext() instanceof Activity) || (mContextIconView.getContext() instanceof AppCompatActivity))
                    {
                        Activity activity = (Activity)mContextIconView.getContext();
                        if (activity != null)
                            activity.isFinishing();
                        ImageLoader.loadImage(url, mContextIconView);
                    }
                }
                else {
                    mContextIconView.setImageResource(R.drawable.unknown_small);
                }
            }

            // Tapping the context icon opens the context author's detail screen, using the uid and
            // id of mLenaContextPerson read at tap time, and does nothing while that person or its
            // uid is null.
            mContextIconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mLenaContextPerson != null && mLenaContextPerson.getUid() != null)
                        showUserDetail(mLenaContextPerson.getUid(), mLenaContextPerson.getId());
                }
            });
        }
    }

    /**
     * Sets the main author icon, after first passing the same URL to setContextIcon. A caller that
     * needs a different context icon must call setContextIcon after this method, or its value will
     * be overwritten.
     */
    @Override
    public void setIcon(String url) {

        setContextIcon(url);

        if (mIconView != null) {

            mIconView.setImageResource(R.drawable.unknown_small);

            // As with the context icon, the letter avatar comes from the name already shown in
            // mAuthorText, so setAuthorName must precede setIcon for the placeholder to show
            // initials.
            if (mAuthorText != null && mAuthorText.getText() != null && !mAuthorText.getText().toString().isEmpty()) {

                AvatarDrawable avatarDrawable = AppUtils.showLetterAvatar(mAuthorText.getText().toString(), mIconView);
                if ((mIconView.getContext() instanceof Activity) || (mIconView.getContext() instanceof AppCompatActivity))
                {
                    Activity activity = (Activity)mIconView.getContext();
                    if (activity != null && !activity.isFinishing()) {
                        if (url != null) {
                            ImageLoader.loadImageWithPlaceholder(url, mIconView, avatarDrawable);
                        }
                    }
                }
                else {
                    if (url != null)
                        ImageLoader.loadImageWithPlaceholder(url, mIconView, avatarDrawable);
                }
            }
            else {
                // With no name text and an Activity context, the URL loads with no placeholder. A
                // non-Activity context leaves the unknown_small image.
                if (url != null) {
                    if ((mIconView.getContext() instanceof Activity) || (mIconView.getContext() instanceof AppCompatActivity))
                    {
                        Activity activity = (Activity)mIconView.getContext();
                        if (activity != null)
                            activity.isFinishing();
                        ImageLoader.loadImage(url, mIconView);
                    }
                }
                else {
                    mIconView.setImageResource(R.drawable.unknown_small);
                }
            }

            // Tapping the main icon opens the detail screen for mLenaPerson, using its uid and id,
            // and is ignored while the person or uid is missing.
            mIconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mLenaPerson != null && mLenaPerson.getUid() != null)
                        showUserDetail(mLenaPerson.getUid(), mLenaPerson.getId());
                }
            });
        }
    }

    /**
     * Shows the context author name and returns true, or hides the text and returns false for a
     * null or empty name. The method also returns false when the view is absent, so the return
     * value means "displayed", not "valid".
     */
    public boolean setContextAuthorName(String authorName) {
        if (mContextAuthorText != null) {
            if (authorName != null && !authorName.isEmpty()) {
                mContextAuthorText.setVisibility(View.VISIBLE);
                mContextAuthorText.setText(authorName);
                // Tapping the name plays the context author's audio, and only when
                // mLenaContextPerson is set at the time of the tap.
                mContextAuthorText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mLenaContextPerson != null)
                            playContextAuthorAudio();
                    }
                });
                return true;
            }
            else {
                mContextAuthorText.setVisibility(View.GONE);
            }
        }
        return false;
    }

    /**
     * Writes the same name into the context header first and then into the main header. The return
     * value reflects only the main text view; for example, an empty name hides both texts and
     * returns false.
     */
    @Override
    public boolean setAuthorName(String authorName) {

        setContextAuthorName(authorName);

        if (mAuthorText != null) {
            if (authorName != null && !authorName.isEmpty()) {
                mAuthorText.setVisibility(View.VISIBLE);
                mAuthorText.setText(authorName);
                // A tap on the name plays the first available name, profession or city audio for
                // mLenaPerson.
                mAuthorText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mLenaPerson != null)
                            playAuthorAudio();
                    }
                });
                return true;
            }
            else {
                mAuthorText.setVisibility(View.GONE);
            }
        }
        return false;
    }

    /**
     * Joins city and detail as "city, detail" when both are present. For example, city "Lagos"
     * with detail "Teacher" gives "Lagos, Teacher", city alone gives "Lagos", and detail alone
     * gives "Teacher". When both are null or empty, the text is hidden and the method returns
     * false.
     */
    public boolean setContextAuthorDetail(String authorDetail, String authorCity) {
        if (mContextAuthorDetailText != null) {
            if ((authorDetail != null && !authorDetail.isEmpty()) || (authorCity != null && !authorCity.isEmpty())) {
                if (authorCity != null && !authorCity.isEmpty()) {
                    if (authorDetail != null && !authorDetail.isEmpty()) {
                        authorDetail    = authorCity + ", " + authorDetail;
                    }
                    else {
                        authorDetail = authorCity;
                    }
                }
                mContextAuthorDetailText.setText(authorDetail);
                mContextAuthorDetailText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mLenaContextPerson != null)
                            playContextAuthorAudio();
                    }
                });
                if (mContextAuthorDetailText != null)
                    mContextAuthorDetailText.setVisibility(View.VISIBLE);

                return true;
            }
            else {
                mContextAuthorDetailText.setVisibility(View.GONE);
            }
        }
        return false;
    }

    /**
     * Applies the same city and detail join to the context header first and then to the main
     * header. The return value comes only from the main text view.
     */
    @Override
    public boolean setAuthorDetail(String authorDetail, String authorCity) {

        setContextAuthorDetail(authorDetail, authorCity);

        if (mAuthorDetailText != null) {
            if ((authorDetail != null && !authorDetail.isEmpty()) || (authorCity != null && !authorCity.isEmpty())) {
                if (authorCity != null && !authorCity.isEmpty()) {
                    if (authorDetail != null && !authorDetail.isEmpty()) {
                        authorDetail    = authorCity + ", " + authorDetail;
                    }
                    else {
                        authorDetail = authorCity;
                    }
                }
                mAuthorDetailText.setText(authorDetail);
                // Tapping the detail line has the same effect as tapping the name: it plays the
                // author audio through playAuthorAudio.
                mAuthorDetailText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mLenaPerson != null)
                            playAuthorAudio();
                    }
                });
                if (mAuthorDetailText != null)
                    mAuthorDetailText.setVisibility(View.VISIBLE);

                return true;
            }
            else {
                mAuthorDetailText.setVisibility(View.GONE);
            }
        }
        return false;
    }

    /**
     * The listener is read by every click handler when the tap happens, so replacing it takes
     * effect on the next tap without re-running setupUI.
     */
    @Override
    public void setMessageClickListener(LenaPersonViewHolder.MessageClickListener messageClickListener) {

        mListener = messageClickListener;
    }

    @Override
    protected boolean setupFilePlayer(AudioPlayer lenaPlayer, LenaPlayerFab lenaPlayerFab, FloatingActionButton fab, ProgressBar infiniteBar, ProgressBar progressBar, String filepath, PlayerListener listener, AppCompatTextView timerTextView, AppCompatTextView durationTextView,  VideoView videoView) {
        if (fab == null || lenaPlayerFab == null || infiniteBar == null || progressBar == null)
            return false;

        if (filepath == null)
            return false;

        boolean fileExists = AppUtils.fileExists(filepath);
        boolean fileUrl = filepath.startsWith("https://");

        if (!fileExists && !fileUrl)
            return false;

        // The fab is bound to its progress views, then given the source, the optional timer,
        // duration and video views, and the listener, with the flag true on every call in this
        // class, and finally given the shared AudioPlayer.
        lenaPlayerFab.bindViews(fab, infiniteBar, progressBar);
        lenaPlayerFab.setupWithVideo(filepath, true, timerTextView, durationTextView, listener, videoView);
        lenaPlayerFab.setLenaPlayer(lenaPlayer);
        return true;
    }

    /**
     * Returns true when any of the three URLs is non-null and shows the speaker icon in that case.
     * The author fab stays hidden on both branches, because playback is set up only when the name
     * or detail is tapped.
     */
    @Override
    public boolean setAuthorAudio(String audioUrl, String professionAudioUrl, String cityAudioUrl) {

        boolean isShown = false;

        if (audioUrl != null || professionAudioUrl != null || cityAudioUrl != null) {
            showAuthorAudioIcon();
            if (mLenaAuthorPlayerFab != null) {
                mLenaAuthorPlayerFab.setVisibility(View.GONE);
            }
            isShown = true;
        }
        else {
            hideAuthorAudioIcon();
            if (mLenaAuthorPlayerFab != null) {
                mLenaAuthorPlayerFab.setVisibility(View.GONE);
            }
        }

        return isShown;
    }

    /**
     * Context counterpart of setAuthorAudio. It toggles mContextAuthorAudioIcon and always leaves
     * the context author fab hidden until a tap triggers playContextAuthorAudio.
     */
    public boolean setContextAuthorAudio(String audioUrl, String professionAudioUrl, String cityAudioUrl) {

        boolean isShown = false;

        if (audioUrl != null || professionAudioUrl != null || cityAudioUrl != null) {
            showContextAuthorAudioIcon();
            if (mLenaContextAuthorPlayerFab != null) {
                mLenaContextAuthorPlayerFab.setVisibility(View.GONE);
            }
            isShown = true;
        }
        else {
            hideContextAuthorAudioIcon();
            if (mLenaContextAuthorPlayerFab != null) {
                mLenaContextAuthorPlayerFab.setVisibility(View.GONE);
            }
        }

        return isShown;
    }

    @Override
    public void enableAuthorAudio() {
    }

    @Override
    public void showAuthorAudioIcon() {
        if (mAuthorAudioIcon != null) {
            mAuthorAudioIcon.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideAuthorAudioIcon() {
        if (mAuthorAudioIcon != null) {
            mAuthorAudioIcon.setVisibility(View.GONE);
        }
    }

    public void showContextAuthorAudioIcon() {
        if (mContextAuthorAudioIcon != null) {
            mContextAuthorAudioIcon.setVisibility(View.VISIBLE);
        }
    }

    public void hideContextAuthorAudioIcon() {
        if (mContextAuthorAudioIcon != null) {
            mContextAuthorAudioIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the author's profile picture full screen, keyed by the author uid. Nothing happens
     * without an author or a photo URL.
     */
    @Override
    public void showProfilePhoto() {

        if (mLenaPerson != null && mLenaPerson.getPhotoUrl() != null) {

            // If the main activity has to be started here, it cannot yet be instantiated when the
            // check below runs, because startActivity returns before the activity is created. The
            // full-screen view then opens only on a later tap.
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

    /**
     * Plays the first available author clip in the order name, profession, city. When setup
     * succeeds, it shows the fab and bars, hides the speaker icon and clicks the fab to start
     * playback immediately. When no clip exists, the icon and fab are hidden.
     */
    @Override
    protected void playAuthorAudio() {
        if (mLenaPerson != null && (mLenaPerson.getNameAudioUrl() != null || mLenaPerson.getProfessionAudioUrl() != null || mLenaPerson.getCityAudioUrl() != null)) {

            // Hide progress bar
            if (mAuthorPlayProgressBar != null) {
                // Both bars are hidden before setup so that a bar left visible by an earlier play
                // does not show while the new source is being prepared.
                mAuthorPlayProgressBar.setVisibility(View.GONE);
            }

            // Hide infinite progress bar
            if (mAuthorPlayInfiniteProgressBar != null) {
                mAuthorPlayInfiniteProgressBar.setVisibility(View.GONE);
            }

            boolean isShown;
            // Player events keep the fab and the speaker icon mutually exclusive: setup and start
            // show the fab and hide the icon, while completion, failure, stop and teardown hide
            // the fab and bring the icon back.
            PlayerListener listener = new PlayerListener() {
                public void onPause(PlayerInstance playerInstance, Object o) {
                    // No need to hide/show fab
                }

                @Override
                public void onSetupCompleted(PlayerInstance playerInstance, Object o, int i) {
                    // Indicate setup completed
                    if (mLenaAuthorPlayerFab != null)
                        mLenaAuthorPlayerFab.setVisibility(View.VISIBLE);
                    hideAuthorAudioIcon();
                }

                @Override
                public void onSetupFailed(PlayerInstance playerInstance, Object o, String s) {
                    // Either branch shows the same error_play_audio text: when the reported
                    // message already equals it, that message is shown, and otherwise the resource
                    // string is. A toast appears only when the listener is a BaseCompatActivity;
                    // the fab and icon are reset either way.
                    if (s != null) {
                        if (mListener != null && (mListener instanceof BaseCompatActivity)) {
                            if (s.equalsIgnoreCase(ResourceUtils.getString(R.string.error_play_audio))) {
                                ((BaseCompatActivity) mListener).showShortMessage(s);
                            }
                            else {
                                ((BaseCompatActivity) mListener).showShortMessage(ResourceUtils.getString(R.string.error_play_audio));
                            }
                        }
                    }
                    if (mLenaAuthorPlayerFab != null)
                        mLenaAuthorPlayerFab.setVisibility(View.GONE);
                    showAuthorAudioIcon();
                }

                @Override
                public void onSetupStarted(PlayerInstance playerInstance, Object o) {
                    if (mLenaAuthorPlayerFab != null)
                        mLenaAuthorPlayerFab.setVisibility(View.VISIBLE);
                    hideAuthorAudioIcon();
                }

                @Override
                public void onStart(PlayerInstance playerInstance, Object o) {
                    if (mLenaAuthorPlayerFab != null)
                        mLenaAuthorPlayerFab.setVisibility(View.VISIBLE);
                    hideAuthorAudioIcon();
                }

                @Override
                public void onStartCompleted(PlayerInstance playerInstance, Object o) {
                    if (mLenaAuthorPlayerFab != null)
                        mLenaAuthorPlayerFab.setVisibility(View.GONE);
                    showAuthorAudioIcon();
                }

                @Override
                public void onStartFailed(PlayerInstance playerInstance, Object o, String s) {
                    if (mLenaAuthorPlayerFab != null)
                        mLenaAuthorPlayerFab.setVisibility(View.GONE);
                    showAuthorAudioIcon();
                }

                @Override
                public void onStop(PlayerInstance playerInstance, Object o) {
                    if (mLenaAuthorPlayerFab != null)
                        mLenaAuthorPlayerFab.setVisibility(View.GONE);
                    showAuthorAudioIcon();
                }

                @Override
                public void onTeardown(PlayerInstance playerInstance, Object o) {
                    if (mLenaAuthorPlayerFab != null)
                        mLenaAuthorPlayerFab.setVisibility(View.GONE);
                    showAuthorAudioIcon();
                }
            };

            // Only the first non-null URL is tried. For example, if the name URL is set but fails
            // setupFilePlayer, the branch hides the player and the profession and city URLs are
            // not attempted.
            if (mLenaPerson.getNameAudioUrl() != null) {
                isShown = setupFilePlayer(mLenaPlayer, mLenaAuthorPlayerFab, mAuthorPlayerFab, mAuthorPlayInfiniteProgressBar, mAuthorPlayProgressBar, mLenaPerson.getNameAudioUrl(), listener, null, null, null);

                if (isShown) {
                    if (mLenaAuthorPlayerFab != null)
                        mLenaAuthorPlayerFab.setVisibility(View.VISIBLE); 
                    if (mAuthorPlayerFab != null)
                        mAuthorPlayerFab.show(); 
                    if (mAuthorPlayInfiniteProgressBar != null) 
                        mAuthorPlayInfiniteProgressBar.setVisibility(View.VISIBLE); 
                    if (mAuthorPlayProgressBar != null) 
                        mAuthorPlayProgressBar.setVisibility(View.VISIBLE);
                    hideAuthorAudioIcon();
                    // performClick on the fab starts playback right away, so one tap on the name
                    // both sets up and plays the clip.
                    if (mAuthorPlayerFab != null)
                        mAuthorPlayerFab.performClick();
                    return;
                }
                else {
                    // A failed setup hides the fab layout, the fab and both bars. The speaker icon
                    // keeps whatever state it had, which is normally visible after setAuthorAudio.
                    if (mLenaAuthorPlayerFab != null)
                        mLenaAuthorPlayerFab.setVisibility(View.GONE); 
                    if (mAuthorPlayerFab != null)
                        mAuthorPlayerFab.hide(); 
                    if (mAuthorPlayInfiniteProgressBar != null) 
                        mAuthorPlayInfiniteProgressBar.setVisibility(View.GONE); 
                    if (mAuthorPlayProgressBar != null)
                        mAuthorPlayProgressBar.setVisibility(View.GONE);
                }
            }
            else {
                if (mLenaPerson.getProfessionAudioUrl() != null) {
                    isShown = setupFilePlayer(mLenaPlayer, mLenaAuthorPlayerFab, mAuthorPlayerFab, mAuthorPlayInfiniteProgressBar, mAuthorPlayProgressBar, mLenaPerson.getProfessionAudioUrl(), listener, null, null, null);

                    if (isShown) {
                        if (mLenaAuthorPlayerFab != null)
                            mLenaAuthorPlayerFab.setVisibility(View.VISIBLE); 
                        if (mAuthorPlayerFab != null)
                            mAuthorPlayerFab.show(); 
                        if (mAuthorPlayInfiniteProgressBar != null) 
                            mAuthorPlayInfiniteProgressBar.setVisibility(View.VISIBLE); 
                        if (mAuthorPlayProgressBar != null) 
                            mAuthorPlayProgressBar.setVisibility(View.VISIBLE);
                        hideAuthorAudioIcon();
                        if (mAuthorPlayerFab != null)
                            mAuthorPlayerFab.performClick();
                        return;
                    }
                    else {
                        if (mLenaAuthorPlayerFab != null)
                            mLenaAuthorPlayerFab.setVisibility(View.GONE); 
                        if (mAuthorPlayerFab != null)
                            mAuthorPlayerFab.hide(); 
                        if (mAuthorPlayInfiniteProgressBar != null) 
                            mAuthorPlayInfiniteProgressBar.setVisibility(View.GONE); 
                        if (mAuthorPlayProgressBar != null)
                            mAuthorPlayProgressBar.setVisibility(View.GONE);
                    }
                }
                else {
                    if (mLenaPerson.getCityAudioUrl() != null) {
                        isShown = setupFilePlayer(mLenaPlayer, mLenaAuthorPlayerFab, mAuthorPlayerFab, mAuthorPlayInfiniteProgressBar, mAuthorPlayProgressBar, mLenaPerson.getCityAudioUrl(), listener, null, null, null);

                        if (isShown) {
                            if (mLenaAuthorPlayerFab != null)
                                mLenaAuthorPlayerFab.setVisibility(View.VISIBLE); 
                            if (mAuthorPlayerFab != null)
                                mAuthorPlayerFab.show(); 
                            if (mAuthorPlayInfiniteProgressBar != null) 
                                mAuthorPlayInfiniteProgressBar.setVisibility(View.VISIBLE); 
                            if (mAuthorPlayProgressBar != null) 
                                mAuthorPlayProgressBar.setVisibility(View.VISIBLE);
                            hideAuthorAudioIcon();
                            if (mAuthorPlayerFab != null)
                                mAuthorPlayerFab.performClick();
                            return;
                        }
                        else {
                            if (mLenaAuthorPlayerFab != null)
                                mLenaAuthorPlayerFab.setVisibility(View.GONE); 
                            if (mAuthorPlayerFab != null)
                                mAuthorPlayerFab.hide(); 
                            if (mAuthorPlayInfiniteProgressBar != null) 
                                mAuthorPlayInfiniteProgressBar.setVisibility(View.GONE); 
                            if (mAuthorPlayProgressBar != null)
                                mAuthorPlayProgressBar.setVisibility(View.GONE);
                        }
                    }
                }
            }

            // Reached only when setup failed, because each success path returns early, so this
            // clears any progress bar that is still showing.
            if (mAuthorPlayProgressBar != null)
                mAuthorPlayProgressBar.setVisibility(View.GONE);
        }
        else {
            // Without any audio URL, or without a bound author, the tap hides the speaker icon and
            // the fab, so the name no longer suggests playable audio.
            hideAuthorAudioIcon();
            if (mLenaAuthorPlayerFab != null) {
                mLenaAuthorPlayerFab.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Context counterpart of playAuthorAudio. It reads mLenaContextPerson's name, profession and
     * city URLs in that order and drives the context author fab, bars and speaker icon with the
     * same early return on success.
     */
    protected void playContextAuthorAudio() {
        if (mLenaContextPerson != null && (mLenaContextPerson.getNameAudioUrl() != null || mLenaContextPerson.getProfessionAudioUrl() != null || mLenaContextPerson.getCityAudioUrl() != null)) {

            // Hide progress bar
            if (mContextAuthorPlayProgressBar != null) {
                mContextAuthorPlayProgressBar.setVisibility(View.GONE);
            }

            // Hide infinite progress bar
            if (mContextAuthorPlayInfiniteProgressBar != null) {
                mContextAuthorPlayInfiniteProgressBar.setVisibility(View.GONE);
            }

            boolean isShown;
            // These callbacks mirror the main author listener but act on the context fab and the
            // context speaker icon. The setup-started callback is the exception: it hides the main
            // author icon.
            PlayerListener listener = new PlayerListener() {
                public void onPause(PlayerInstance playerInstance, Object o) {
                    // No need to hide/show fab
                }

                @Override
                public void onSetupCompleted(PlayerInstance playerInstance, Object o, int i) {
                    // Indicate setup completed
                    if (mLenaContextAuthorPlayerFab != null)
                        mLenaContextAuthorPlayerFab.setVisibility(View.VISIBLE);
                    hideContextAuthorAudioIcon();
                }

                @Override
                public void onSetupFailed(PlayerInstance playerInstance, Object o, String s) {
                    if (s != null) {
                        if (mListener != null && (mListener instanceof BaseCompatActivity)) {
                            if (s.equalsIgnoreCase(ResourceUtils.getString(R.string.error_play_audio))) {
                                ((BaseCompatActivity) mListener).showShortMessage(s);
                            }
                            else {
                                ((BaseCompatActivity) mListener).showShortMessage(ResourceUtils.getString(R.string.error_play_audio));
                            }
                        }
                    }
                    if (mLenaContextAuthorPlayerFab != null)
                        mLenaContextAuthorPlayerFab.setVisibility(View.GONE);
                    showContextAuthorAudioIcon();
                }

                @Override
                public void onSetupStarted(PlayerInstance playerInstance, Object o) {
                    if (mLenaContextAuthorPlayerFab != null)
                        mLenaContextAuthorPlayerFab.setVisibility(View.VISIBLE);
                    hideAuthorAudioIcon();
                }

                @Override
                public void onStart(PlayerInstance playerInstance, Object o) {
                    if (mLenaContextAuthorPlayerFab != null)
                        mLenaContextAuthorPlayerFab.setVisibility(View.VISIBLE);
                    hideContextAuthorAudioIcon();
                }

                @Override
                public void onStartCompleted(PlayerInstance playerInstance, Object o) {
                    if (mLenaContextAuthorPlayerFab != null)
                        mLenaContextAuthorPlayerFab.setVisibility(View.GONE);
                    showContextAuthorAudioIcon();
                }

                @Override
                public void onStartFailed(PlayerInstance playerInstance, Object o, String s) {
                    if (mLenaContextAuthorPlayerFab != null)
                        mLenaContextAuthorPlayerFab.setVisibility(View.GONE);
                    showContextAuthorAudioIcon();
                }

                @Override
                public void onStop(PlayerInstance playerInstance, Object o) {
                    if (mLenaContextAuthorPlayerFab != null)
                        mLenaContextAuthorPlayerFab.setVisibility(View.GONE);
                    showContextAuthorAudioIcon();
                }

                @Override
                public void onTeardown(PlayerInstance playerInstance, Object o) {
                    if (mLenaContextAuthorPlayerFab != null)
                        mLenaContextAuthorPlayerFab.setVisibility(View.GONE);
                    showContextAuthorAudioIcon();
                }
            };

            // The URLs are tried in the same priority with no fallback: a failed name URL ends the
            // attempt even when a profession or city URL exists.
            if (mLenaContextPerson.getNameAudioUrl() != null) {
                isShown = setupFilePlayer(mLenaPlayer, mLenaContextAuthorPlayerFab, mContextAuthorPlayerFab, mContextAuthorPlayInfiniteProgressBar, mContextAuthorPlayProgressBar, mLenaContextPerson.getNameAudioUrl(), listener, null, null, null);

                if (isShown) {
                    if (mLenaContextAuthorPlayerFab != null)
                        mLenaContextAuthorPlayerFab.setVisibility(View.VISIBLE); 
                    if (mContextAuthorPlayerFab != null)
                        mContextAuthorPlayerFab.show(); 
                    if (mContextAuthorPlayInfiniteProgressBar != null) 
                        mContextAuthorPlayInfiniteProgressBar.setVisibility(View.VISIBLE); 
                    if (mContextAuthorPlayProgressBar != null) 
                        mContextAuthorPlayProgressBar.setVisibility(View.VISIBLE);
                    hideContextAuthorAudioIcon();
                    if (mContextAuthorPlayerFab != null)
                        mContextAuthorPlayerFab.performClick();
                    return;
                }
                else {
                    if (mLenaContextAuthorPlayerFab != null)
                        mLenaContextAuthorPlayerFab.setVisibility(View.GONE); 
                    if (mContextAuthorPlayerFab != null)
                        mContextAuthorPlayerFab.hide(); 
                    if (mContextAuthorPlayInfiniteProgressBar != null) 
                        mContextAuthorPlayInfiniteProgressBar.setVisibility(View.GONE); 
                    if (mContextAuthorPlayProgressBar != null)
                        mContextAuthorPlayProgressBar.setVisibility(View.GONE);
                }
            }
            else {
                if (mLenaContextPerson.getProfessionAudioUrl() != null) {
                    isShown = setupFilePlayer(mLenaPlayer, mLenaContextAuthorPlayerFab, mContextAuthorPlayerFab, mContextAuthorPlayInfiniteProgressBar, mContextAuthorPlayProgressBar, mLenaContextPerson.getProfessionAudioUrl(), listener, null, null, null);

                    if (isShown) {
                        if (mLenaContextAuthorPlayerFab != null)
                            mLenaContextAuthorPlayerFab.setVisibility(View.VISIBLE); 
                        if (mContextAuthorPlayerFab != null)
                            mContextAuthorPlayerFab.show(); 
                        if (mContextAuthorPlayInfiniteProgressBar != null) 
                            mContextAuthorPlayInfiniteProgressBar.setVisibility(View.VISIBLE); 
                        if (mContextAuthorPlayProgressBar != null) 
                            mContextAuthorPlayProgressBar.setVisibility(View.VISIBLE);
                        hideContextAuthorAudioIcon();
                        if (mContextAuthorPlayerFab != null)
                            mContextAuthorPlayerFab.performClick();
                        return;
                    }
                    else {
                        if (mLenaContextAuthorPlayerFab != null)
                            mLenaContextAuthorPlayerFab.setVisibility(View.GONE); 
                        if (mContextAuthorPlayerFab != null)
                            mContextAuthorPlayerFab.hide(); 
                        if (mContextAuthorPlayInfiniteProgressBar != null) 
                            mContextAuthorPlayInfiniteProgressBar.setVisibility(View.GONE); 
                        if (mContextAuthorPlayProgressBar != null)
                            mContextAuthorPlayProgressBar.setVisibility(View.GONE);
                    }
                }
                else {
                    if (mLenaContextPerson.getCityAudioUrl() != null) {
                        isShown = setupFilePlayer(mLenaPlayer, mLenaContextAuthorPlayerFab, mContextAuthorPlayerFab, mContextAuthorPlayInfiniteProgressBar, mContextAuthorPlayProgressBar, mLenaContextPerson.getCityAudioUrl(), listener, null, null, null);

                        if (isShown) {
                            if (mLenaContextAuthorPlayerFab != null)
                                mLenaContextAuthorPlayerFab.setVisibility(View.VISIBLE); 
                            if (mContextAuthorPlayerFab != null)
                                mContextAuthorPlayerFab.show(); 
                            if (mContextAuthorPlayInfiniteProgressBar != null) 
                                mContextAuthorPlayInfiniteProgressBar.setVisibility(View.VISIBLE); 
                            if (mContextAuthorPlayProgressBar != null) 
                                mContextAuthorPlayProgressBar.setVisibility(View.VISIBLE);
                            hideContextAuthorAudioIcon();
                            if (mContextAuthorPlayerFab != null)
                                mContextAuthorPlayerFab.performClick();
                            return;
                        }
                        else {
                            if (mLenaContextAuthorPlayerFab != null)
                                mLenaContextAuthorPlayerFab.setVisibility(View.GONE); 
                            if (mContextAuthorPlayerFab != null)
                                mContextAuthorPlayerFab.hide(); 
                            if (mContextAuthorPlayInfiniteProgressBar != null) 
                                mContextAuthorPlayInfiniteProgressBar.setVisibility(View.GONE); 
                            if (mContextAuthorPlayProgressBar != null)
                                mContextAuthorPlayProgressBar.setVisibility(View.GONE);
                        }
                    }
                }
            }

            // As in the main author version, this line is only reached after a failed setup and
            // clears any leftover progress bar.
            if (mContextAuthorPlayProgressBar != null)
                mContextAuthorPlayProgressBar.setVisibility(View.GONE);
        }
        else {
            hideContextAuthorAudioIcon();
            if (mLenaContextAuthorPlayerFab != null) {
                mLenaContextAuthorPlayerFab.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the call-to-action row only when the message uid is in a fixed list of six values, all
     * three button views exist, LenaliActivity is live, and the installed version code is below
     * CallService.playVersionCode. Every other path hides the row. Tapping the text or the icon
     * shares an invite with the app's store listing address.
     */
    public void setVersion() {

        if (mMessage != null && mMessage.getUid() != null && (                                                                              mMessage.getUid().equalsIgnoreCase("713232585430863874")
                    || mMessage.getUid().equalsIgnoreCase("836167772489072640")
                    || mMessage.getUid().equalsIgnoreCase("823334409449443332")
                    || mMessage.getUid().equalsIgnoreCase("854788239084974081")
                    || mMessage.getUid().equalsIgnoreCase("761272419348799488")
                    || mMessage.getUid().equalsIgnoreCase("733650678393016322"))
        ) {
            if (mButtonText != null) {
                if (mButtonIcon != null) {
                    if (LenaliActivity.isInstantiated()) {
                        Context context = LenaliActivity.getInstance();

                        try {
                            // The version is read from the package manager for this app's own
                            // package name with flags 0; a lookup failure or any other exception
                            // hides the row.
                            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

                            String versionName = packageInfo.versionName;
                            int versionCode = packageInfo.versionCode;

                            // For example, an installed code of 40 against a playVersionCode of 42
                            // shows the row. An equal or higher code leaves the row's current
                            // visibility unchanged rather than hiding it.
                            if (versionCode < CallService.playVersionCode) {
                                if (mButtonLayout != null)
                                    mButtonLayout.setVisibility(View.VISIBLE);

                                mButtonText.setVisibility(View.VISIBLE);
                                mButtonIcon.setVisibility(View.VISIBLE);

                                mButtonText.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (LenaliActivity.isInstantiated()) {
                                            LenaliActivity.getInstance().shareInvite("https://play.google.com/store/apps/details?id=ml.lenali.lenafrica");
                                        }
                                    }
                                });
                                mButtonIcon.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (LenaliActivity.isInstantiated()) {
                                            LenaliActivity.getInstance().shareInvite("https://play.google.com/store/apps/details?id=ml.lenali.lenafrica");
                                        }
                                    }
                                });
                            }
                        }
                        catch (PackageManager.NameNotFoundException nnfEx) {
                            if (mButtonLayout != null)
                                mButtonLayout.setVisibility(View.GONE);
                        }
                        catch (Exception ex) {
                            if (mButtonLayout != null)
                                mButtonLayout.setVisibility(View.GONE);
                        }
                    }
                    else {
                        if (mButtonLayout != null)
                            mButtonLayout.setVisibility(View.GONE);
                    }
                }
                else {
                    if (mButtonLayout != null)
                        mButtonLayout.setVisibility(View.GONE);
                }
            }
            else {
                if (mButtonLayout != null)
                    mButtonLayout.setVisibility(View.GONE);
            }
        }
        else {
            if (mButtonLayout != null)
                mButtonLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Fills mMessageText from mMessage: the action in bold italic, then a newline, then the body
     * text. The text wrapper is shown only if something was appended. For example, action "shared"
     * with text "Hello" renders as "shared" styled, a line break, then "Hello"; with neither set,
     * the wrapper stays hidden.
     */
    public void setText() {
        if (mTextLayout != null) {
            // The wrapper is hidden first, so a recycled row whose new message has no action or
            // text does not keep showing the old wrapper.
            mTextLayout.setVisibility(View.GONE);
        }
        if (mMessage != null) {
            // Reset only when the layout has mMessageText.
            if (mMessageText != null)
                mMessageText.setText(""); // reset
            if (mMessage.getAction() != null && !mMessage.getAction().isEmpty()) {
                SpannableString actionText = new SpannableString(mMessage.getAction());
                // Two StyleSpans over the whole action string combine into bold italic. The 0
                // flags argument asks for no special inclusive or exclusive span behaviour.
                actionText.setSpan(new StyleSpan(Typeface.BOLD), 0, mMessage.getAction().length(), 0);
                actionText.setSpan(new StyleSpan(Typeface.ITALIC), 0, mMessage.getAction().length(), 0);
                if (mMessageText != null) {
                    mMessageText.append(actionText);

                    if (mTextLayout != null) {
                        mTextLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
            if (mMessage.getText() != null && !mMessage.getText().isEmpty()) {
                if (mMessageText != null) {
                    // The newline is added only when the action was already written, so a
                    // text-only message does not start with a blank line.
                    if (!mMessageText.getText().toString().isEmpty())
                        mMessageText.append("\n");
                    mMessageText.append(mMessage.getText());

                    // The body is collapsed to MESSAGE_TEXT_MAX_LINES every time it is bound, so a
                    // row that a user expanded before recycling starts collapsed again.
                    mMessageText.setMaxLines(MESSAGE_TEXT_MAX_LINES);
                    mMessageText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // getMaxLines exists only from API 16 (JELLY_BEAN). On older versions
                            // the condition is false, so the click just resets the limit to 6 and
                            // the text never expands. On newer versions each tap alternates
                            // between 6 and unlimited.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && mMessageText.getMaxLines() == MESSAGE_TEXT_MAX_LINES)
                                mMessageText.setMaxLines(Integer.MAX_VALUE);
                            else
                                mMessageText.setMaxLines(MESSAGE_TEXT_MAX_LINES);
                        }
                    });

                    if (mTextLayout != null) {
                        mTextLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Renders the context message into the main text view rather than the context one: its action,
     * then its underlined bold reference line, then its body text, each on a new line after any
     * earlier part.
     */
    public void setTextInContext() {
        if (mTextLayout != null) {
            mTextLayout.setVisibility(View.GONE);
        }
        if (mContextMessage != null) {
            // The text is cleared only when the context message is non-null. With a null context
            // message the previous text stays in the view, but the wrapper hidden above keeps it
            // out of sight.
            if (mMessageText != null)
                mMessageText.setText(""); // reset
            if (mContextMessage.getAction() != null && !mContextMessage.getAction().isEmpty()) {
                SpannableString actionText = new SpannableString(mContextMessage.getAction());
                actionText.setSpan(new StyleSpan(Typeface.BOLD), 0, mContextMessage.getAction().length(), 0);
                actionText.setSpan(new StyleSpan(Typeface.ITALIC), 0, mContextMessage.getAction().length(), 0);
                if (mMessageText != null) {
                    mMessageText.append(actionText);

                    if (mTextLayout != null) {
                        mTextLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
            if (mContextMessage.getReference() != null && !mContextMessage.getReference().isEmpty()) {
                // The reference and the timestamp's string form are concatenated with no
                // separator. For example, reference "Re: " and timestamp 1234 give "Re: 1234", and
                // the whole string is made bold and underlined.
                String refText = mContextMessage.getReference() + mContextMessage.getTimestamp().toString();
                SpannableString spannableRefText = new SpannableString(refText);
                spannableRefText.setSpan(new StyleSpan(Typeface.BOLD), 0, refText.length(), 0);
                spannableRefText.setSpan(new UnderlineSpan(), 0, refText.length(), 0);
                if (mMessageText != null) {
                    if (!mMessageText.getText().toString().isEmpty())
                        mMessageText.append("\n");
                    mMessageText.append(spannableRefText);

                    if (mTextLayout != null) {
                        mTextLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
            if (mContextMessage.getText() != null && !mContextMessage.getText().isEmpty()) {
                if (mMessageText != null) {
                    if (!mMessageText.getText().toString().isEmpty())
                        mMessageText.append("\n");
                    mMessageText.append(mContextMessage.getText());

                    mMessageText.setMaxLines(MESSAGE_TEXT_MAX_LINES);
                    mMessageText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && mMessageText.getMaxLines() == MESSAGE_TEXT_MAX_LINES)
                                mMessageText.setMaxLines(Integer.MAX_VALUE);
                            else
                                mMessageText.setMaxLines(MESSAGE_TEXT_MAX_LINES);
                        }
                    });

                    if (mTextLayout != null) {
                        mTextLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Sets up playback for mMessage's audio. A message with a thumbnail uses the player over the
     * photo and gets no timer labels; any other message uses the audio layout with its timer and
     * duration labels. A storage uri without a download URL shows only a spinning bar, and a
     * message without an audio storage uri hides the chosen layout.
     */
    public void setAudio() {

        AppCompatTextView timerTextView = null;
        AppCompatTextView durationTextView = null;

        ViewGroup audioLayout;

        LenaPlayerFab lenaPlayerFab;
        FloatingActionButton fab;
        ProgressBar infiniteBar;
        ProgressBar progressBar;

        // A thumbnail storage uri moves playback into the photo overlay and hides the plain audio
        // layout. Otherwise the plain layout is shown and the overlay is hidden. In the photo case
        // audioLayout is the fab layout itself, so its visibility controls the whole overlay
        // player.
        if (mMessage != null && mMessage.getThumbnailStorageUri() != null) {
            lenaPlayerFab           = mLenaPhotoPlayerFab;
            fab                     = mPhotoPlayerFab;
            infiniteBar             = mPhotoPlayInfiniteProgressBar;
            progressBar             = mPhotoPlayProgressBar;
            audioLayout             = mLenaPhotoPlayerFab;

            if (mAudioLayout != null)
                mAudioLayout.setVisibility(View.GONE);

            // Display player in message layout
            if (mLenaPhotoPlayerFab != null)
                mLenaPhotoPlayerFab.setVisibility(View.VISIBLE);
        }
        else {
            lenaPlayerFab           = mLenaAudioPlayerFab;
            fab                     = mAudioPlayerFab;
            infiniteBar             = mAudioPlayInfiniteProgressBar;
            progressBar             = mAudioPlayProgressBar;
            timerTextView           = mAudioPlayTimerText;
            durationTextView        = mAudioPlayDurationText;
            audioLayout             = mAudioLayout;

            if (mAudioLayout != null)
                mAudioLayout.setVisibility(View.VISIBLE);

            if (mLenaPhotoPlayerFab != null)
                mLenaPhotoPlayerFab.setVisibility(View.GONE);
        }

        if (mMessage != null && mMessage.getAudioStorageUri() != null) {
            // A storage uri without a URL leaves the player in a waiting state: the infinite bar
            // is visible, the determinate bar and timer labels are hidden, and no player is bound.
            if (mMessage.getAudioUrl() == null) {
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                if (infiniteBar != null) {
                    infiniteBar.setVisibility(View.VISIBLE);
                } 
                if (timerTextView != null) {
                    timerTextView.setVisibility(View.GONE);
                } 
                if (durationTextView != null) {
                    durationTextView.setVisibility(View.GONE);
                } 
            }
            else {
                boolean isShown;
                // Only setup failure gets a handler here; it shows the error_play_audio text
                // through a BaseCompatActivity listener. All other player events are ignored, so
                // the fab's own visuals are left to LenaPlayerFab.
                PlayerListener listener = new PlayerListener() {
                    public void onPause(PlayerInstance playerInstance, Object o) {
                        // No need to hide/show fab
                    }

                    @Override
                    public void onSetupCompleted(PlayerInstance playerInstance, Object o, int i) {
                    }

                    @Override
                    public void onSetupFailed(PlayerInstance playerInstance, Object o, String s) {
                        if (s != null) {
                            if (mListener != null && (mListener instanceof BaseCompatActivity)) {
                                if (s.equalsIgnoreCase(ResourceUtils.getString(R.string.error_play_audio))) {
                                    ((BaseCompatActivity) mListener).showShortMessage(s);
                                }
                                else {
                                    ((BaseCompatActivity) mListener).showShortMessage(ResourceUtils.getString(R.string.error_play_audio));
                                }
                            }
                        }
                    }

                    @Override
                    public void onSetupStarted(PlayerInstance playerInstance, Object o) {

                    }

                    @Override
                    public void onStart(PlayerInstance playerInstance, Object o) {
                    }

                    @Override
                    public void onStartCompleted(PlayerInstance playerInstance, Object o) {

                    }

                    @Override
                    public void onStartFailed(PlayerInstance playerInstance, Object o, String s) {

                    }

                    @Override
                    public void onStop(PlayerInstance playerInstance, Object o) {
                    }

                    @Override
                    public void onTeardown(PlayerInstance playerInstance, Object o) {

                    }
                };

                // Hide progress bar
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }

                // Hide infinite progress bar
                if (infiniteBar != null) {
                    infiniteBar.setVisibility(View.GONE);
                }

                // Timer and duration labels are null in the photo overlay case, and the video view
                // is always null, so only the plain audio layout gets live timing text.
                isShown = setupFilePlayer(mLenaPlayer, lenaPlayerFab, fab, infiniteBar, progressBar, mMessage.getAudioUrl(), listener, timerTextView, durationTextView, null);

                if (isShown) {
                    if (timerTextView != null)
                        timerTextView.setVisibility(View.VISIBLE);
                    if (durationTextView != null)
                        durationTextView.setVisibility(View.VISIBLE);

                    if (audioLayout != null)
                        audioLayout.setVisibility(View.VISIBLE);
                }
                else {
                    if (audioLayout != null)
                        audioLayout.setVisibility(View.GONE);
                }
            }

            if (audioLayout != null) {
                audioLayout.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (audioLayout != null) {
                audioLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Same flow as setAudio, but every decision reads mContextMessage: its thumbnail picks the
     * overlay or plain player, its audio storage uri and URL decide the state, and the main player
     * views are used, not the context ones.
     */
    public void setAudioInContext() {

        AppCompatTextView timerTextView = null;
        AppCompatTextView durationTextView = null;

        ViewGroup audioLayout;

        LenaPlayerFab lenaPlayerFab;
        FloatingActionButton fab;
        ProgressBar infiniteBar;
        ProgressBar progressBar;

        if (mContextMessage != null && mContextMessage.getThumbnailStorageUri() != null) {
            lenaPlayerFab           = mLenaPhotoPlayerFab;
            fab                     = mPhotoPlayerFab;
            infiniteBar             = mPhotoPlayInfiniteProgressBar;
            progressBar             = mPhotoPlayProgressBar;
            audioLayout             = mLenaPhotoPlayerFab;

            if (mAudioLayout != null)
                mAudioLayout.setVisibility(View.GONE);

            // Display player in message layout
            if (mLenaPhotoPlayerFab != null)
                mLenaPhotoPlayerFab.setVisibility(View.VISIBLE);
        }
        else {
            lenaPlayerFab           = mLenaAudioPlayerFab;
            fab                     = mAudioPlayerFab;
            infiniteBar             = mAudioPlayInfiniteProgressBar;
            progressBar             = mAudioPlayProgressBar;
            timerTextView           = mAudioPlayTimerText;
            durationTextView        = mAudioPlayDurationText;
            audioLayout             = mAudioLayout;

            if (mAudioLayout != null)
                mAudioLayout.setVisibility(View.VISIBLE);

            if (mLenaPhotoPlayerFab != null)
                mLenaPhotoPlayerFab.setVisibility(View.GONE);
        }

        // With no context message, or one without an audio storage uri, the player chosen above is
        // hidden, which also hides the photo overlay player that was just made visible.
        if (mContextMessage != null && mContextMessage.getAudioStorageUri() != null) {
            if (mContextMessage.getAudioUrl() == null) {
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                if (infiniteBar != null) {
                    infiniteBar.setVisibility(View.VISIBLE);
                } 
                if (timerTextView != null) {
                    timerTextView.setVisibility(View.GONE);
                } 
                if (durationTextView != null) {
                    durationTextView.setVisibility(View.GONE);
                } 
            }
            else {
                boolean isShown;
                PlayerListener listener = new PlayerListener() {
                    public void onPause(PlayerInstance playerInstance, Object o) {
                        // No need to hide/show fab
                    }

                    @Override
                    public void onSetupCompleted(PlayerInstance playerInstance, Object o, int i) {
                    }

                    @Override
                    public void onSetupFailed(PlayerInstance playerInstance, Object o, String s) {
                        if (s != null) {
                            if (mListener != null && (mListener instanceof BaseCompatActivity)) {
                                if (s.equalsIgnoreCase(ResourceUtils.getString(R.string.error_play_audio))) {
                                    ((BaseCompatActivity) mListener).showShortMessage(s);
                                }
                                else {
                                    ((BaseCompatActivity) mListener).showShortMessage(ResourceUtils.getString(R.string.error_play_audio));
                                }
                            }
                        }
                    }

                    @Override
                    public void onSetupStarted(PlayerInstance playerInstance, Object o) {

                    }

                    @Override
                    public void onStart(PlayerInstance playerInstance, Object o) {
                    }

                    @Override
                    public void onStartCompleted(PlayerInstance playerInstance, Object o) {

                    }

                    @Override
                    public void onStartFailed(PlayerInstance playerInstance, Object o, String s) {

                    }

                    @Override
                    public void onStop(PlayerInstance playerInstance, Object o) {
                    }

                    @Override
                    public void onTeardown(PlayerInstance playerInstance, Object o) {

                    }
                };

                // Hide progress bar
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }

                // Hide infinite progress bar
                if (infiniteBar != null) {
                    infiniteBar.setVisibility(View.GONE);
                }

                // The context message's audio URL is bound to the main audio or photo fab, so this
                // and setAudio must not both run for one bind, or the later call replaces the
                // earlier one's source on a shared fab.
                isShown = setupFilePlayer(mLenaPlayer, lenaPlayerFab, fab, infiniteBar, progressBar, mContextMessage.getAudioUrl(), listener, timerTextView, durationTextView, null);

                if (isShown) {
                    if (timerTextView != null)
                        timerTextView.setVisibility(View.VISIBLE);
                    if (durationTextView != null)
                        durationTextView.setVisibility(View.VISIBLE);

                    if (audioLayout != null)
                        audioLayout.setVisibility(View.VISIBLE);
                }
                else {
                    if (audioLayout != null)
                        audioLayout.setVisibility(View.GONE);
                }
            }

            if (audioLayout != null) {
                audioLayout.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (audioLayout != null) {
                audioLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Drives the context audio views from mMessage's audio, not from mContextMessage, and always
     * uses the context plain player with its timer and duration labels. It starts by making the
     * context audio layout visible and hides it again only when mMessage has no audio storage uri.
     */
    public void setContextAudio() {

        if (mContextAudioLayout != null)
            mContextAudioLayout.setVisibility(View.VISIBLE);

        LenaPlayerFab lenaPlayerFab             = mLenaContextAudioPlayerFab;
        FloatingActionButton fab                = mContextAudioPlayerFab;
        ProgressBar progressBar                 = mContextAudioPlayProgressBar;
        ProgressBar infiniteBar                 = mContextAudioPlayInfiniteProgressBar;
        AppCompatTextView timerTextView         = mContextAudioPlayTimerText;
        AppCompatTextView durationTextView      = mContextAudioPlayDurationText;
        ViewGroup audioLayout                   = mContextAudioLayout;

        if (mMessage != null && mMessage.getAudioStorageUri() != null) {
            // As in setAudio, a storage uri without a URL shows the infinite bar and hides the
            // determinate bar and timer labels, and no player is bound.
            if (mMessage.getAudioUrl() == null) {
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                if (infiniteBar != null) {
                    infiniteBar.setVisibility(View.VISIBLE);
                }
                if (timerTextView != null) {
                    timerTextView.setVisibility(View.GONE);
                }
                if (durationTextView != null) {
                    durationTextView.setVisibility(View.GONE);
                }
            }
            else {
                boolean isShown;
                PlayerListener listener = new PlayerListener() {
                    public void onPause(PlayerInstance playerInstance, Object o) {
                        // No need to hide/show fab
                    }

                    @Override
                    public void onSetupCompleted(PlayerInstance playerInstance, Object o, int i) {
                    }

                    @Override
                    public void onSetupFailed(PlayerInstance playerInstance, Object o, String s) {
                        if (s != null) {
                            if (mListener != null && (mListener instanceof BaseCompatActivity)) {
                                if (s.equalsIgnoreCase(ResourceUtils.getString(R.string.error_play_audio))) {
                                    ((BaseCompatActivity) mListener).showShortMessage(s);
                                }
                                else {
                                    ((BaseCompatActivity) mListener).showShortMessage(ResourceUtils.getString(R.string.error_play_audio));
                                }
                            }
                        }
                    }

                    @Override
                    public void onSetupStarted(PlayerInstance playerInstance, Object o) {

                    }

                    @Override
                    public void onStart(PlayerInstance playerInstance, Object o) {
                    }

                    @Override
                    public void onStartCompleted(PlayerInstance playerInstance, Object o) {

                    }

                    @Override
                    public void onStartFailed(PlayerInstance playerInstance, Object o, String s) {

                    }

                    @Override
                    public void onStop(PlayerInstance playerInstance, Object o) {
                    }

                    @Override
                    public void onTeardown(PlayerInstance playerInstance, Object o) {

                    }
                };

                // Hide progress bar
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }

                // Hide infinite progress bar
                if (infiniteBar != null) {
                    infiniteBar.setVisibility(View.GONE);
                }

                // Because the main message's URL is read here, calling both setAudio and
                // setContextAudio binds the same clip to two different fabs of this holder, each
                // receiving the same mLenaPlayer.
                isShown = setupFilePlayer(mLenaPlayer, lenaPlayerFab, fab, infiniteBar, progressBar, mMessage.getAudioUrl(), listener, timerTextView, durationTextView, null);

                if (isShown) {
                    if (timerTextView != null)
                        timerTextView.setVisibility(View.VISIBLE);
                    if (durationTextView != null)
                        durationTextView.setVisibility(View.VISIBLE);

                    if (audioLayout != null)
                        audioLayout.setVisibility(View.VISIBLE);
                }
                else {
                    if (audioLayout != null)
                        audioLayout.setVisibility(View.GONE);
                }
            }

            if (audioLayout != null) {
                audioLayout.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (audioLayout != null) {
                audioLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows mMessage's photo when it has a photo storage uri and the photo view and bar exist. The
     * view first gets a blue-grey placeholder and a visible spinner, and the URL is then loaded
     * with that bar as its progress indicator. A storage uri without a URL keeps the placeholder
     * and spinner; otherwise the photo layout is hidden.
     */
    public void setPhoto() {
        if (mMessage != null && mMessage.getPhotoStorageUri() != null && mMessagePhotoView != null && mPhotoProgressBar != null) {

            if (mPhotoLayout != null)
                mPhotoLayout.setVisibility(View.VISIBLE);

            // Set a placeholder image for loading
            ColorDrawable colorDrawable = new ColorDrawable(ContextCompat.getColor(mMessagePhotoView.getContext(), R.color.blue_grey_500));
            mMessagePhotoView.setImageDrawable(colorDrawable);
            mMessagePhotoView.setVisibility(View.VISIBLE);
            mPhotoProgressBar.setVisibility(View.VISIBLE);
            if (mMessage.getPhotoUrl() != null) {
                if ((mMessagePhotoView.getContext() instanceof Activity) || (mMessagePhotoView.getContext() instanceof AppCompatActivity))
                {
                    Activity activity = (Activity)mMessagePhotoView.getContext();
                    // With a finishing activity the method returns before loading and leaves the
                    // placeholder and spinner visible.
                    if (activity == null || activity.isFinishing()) {
                        return;
                    }
                }
                ImageLoader.loadImageWithProgress(mMessage.getPhotoUrl(), mMessagePhotoView, mPhotoProgressBar);
            }
        }
        else {
            if (mPhotoLayout != null)
                mPhotoLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Context version of setPhoto. It loads mContextMessage's photo into the same main photo
     * views, with the same placeholder, spinner and finishing-activity rule.
     */
    public void setPhotoInContext() {
        if (mContextMessage != null && mContextMessage.getPhotoStorageUri() != null && mMessagePhotoView != null && mPhotoProgressBar != null) {

            if (mPhotoLayout != null)
                mPhotoLayout.setVisibility(View.VISIBLE);

            // Set a placeholder image for loading
            ColorDrawable colorDrawable = new ColorDrawable(ContextCompat.getColor(mMessagePhotoView.getContext(), R.color.blue_grey_500));
            mMessagePhotoView.setImageDrawable(colorDrawable);
            mMessagePhotoView.setVisibility(View.VISIBLE);
            mPhotoProgressBar.setVisibility(View.VISIBLE);
            if (mContextMessage.getPhotoUrl() != null) {
                if ((mMessagePhotoView.getContext() instanceof Activity) || (mMessagePhotoView.getContext() instanceof AppCompatActivity))
                {
                    Activity activity = (Activity)mMessagePhotoView.getContext();
                    if (activity == null || activity.isFinishing()) {
                        return;
                    }
                }
                ImageLoader.loadImageWithProgress(mContextMessage.getPhotoUrl(), mMessagePhotoView, mPhotoProgressBar);
            }
        }
        else {
            if (mPhotoLayout != null)
                mPhotoLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Shows a video preview for mMessage when it has a LenaTube value and both the icon and
     * thumbnail views exist. The thumbnail comes from the stored thumbnail URL, or from the
     * YouTube thumbnail service when none is stored. The key, video value and thumbnail presence
     * are captured as finals for the play icon's click handler.
     */
    public void setLenaTubeVideo() {

        if (mMessage != null && mMessage.getLenaTubeUrl() != null && mLenaTubePlayerIcon != null && mLenaTubeThumbnailView != null) {

            if (mLenaTubeLayout != null)
                mLenaTubeLayout.setVisibility(View.VISIBLE);

            final String messageKey = mMessage.getKey();
            final String videoUrl = mMessage.getLenaTubeUrl();

            String videoThumbnailUrl = null;
            if (mMessage.getLenaTubeThumbnailUrl() != null) {
                videoThumbnailUrl = mMessage.getLenaTubeThumbnailUrl();
            }

            // A stored thumbnail equal to "Lenatec", ignoring case, is treated as if none were
            // stored, and the thumbnail is built from the video value instead.
            if (videoThumbnailUrl != null && !videoThumbnailUrl.equalsIgnoreCase("Lenatec")) {
                ImageLoader.loadImageWithPlaceholder(videoThumbnailUrl, mLenaTubeThumbnailView, new ColorDrawable(Color.BLACK));
            }
            else {
                // The fallback thumbnail address embeds the stored LenaTube value directly as the
                // video id, with a black drawable as the placeholder.
                ImageLoader.loadImageWithPlaceholder("http://img.youtube.com/vi/" + mMessage.getLenaTubeUrl() + "/mqdefault.jpg", mLenaTubeThumbnailView, new ColorDrawable(Color.BLACK));
            }

            final String thumbnailUrl = videoThumbnailUrl;

            mLenaTubePlayerIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Playback opens only while LenaliActivity is live,
                    // CallService.androidGoogleKey is set and an author is bound. The last
                    // argument is true whenever a thumbnail field was stored, including the
                    // "Lenatec" value.
                    if (LenaliActivity.isInstantiated() && (CallService.androidGoogleKey != null) && (mLenaPerson != null)) {
                        LenaliActivity.getInstance().openVideoPlayer(mLenaPerson, messageKey, videoUrl, thumbnailUrl != null);
                    }
                }
            });
        }
        else {
            if (mLenaTubeLayout != null)
                mLenaTubeLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Context version of setLenaTubeVideo. It reads mContextMessage's video, key and thumbnail,
     * while the player is still opened for mLenaPerson.
     */
    public void setLenaTubeVideoInContext() {

        if (mContextMessage != null && mContextMessage.getLenaTubeUrl() != null && mLenaTubePlayerIcon != null && mLenaTubeThumbnailView != null) {

            if (mLenaTubeLayout != null)
                mLenaTubeLayout.setVisibility(View.VISIBLE);

            final String messageKey = mContextMessage.getKey();
            final String videoUrl = mContextMessage.getLenaTubeUrl();

            String videoThumbnailUrl = null;
            if (mContextMessage.getLenaTubeThumbnailUrl() != null) {
                videoThumbnailUrl = mContextMessage.getLenaTubeThumbnailUrl();
            }

            if (videoThumbnailUrl != null && !videoThumbnailUrl.equalsIgnoreCase("Lenatec")) {
                ImageLoader.loadImageWithPlaceholder(videoThumbnailUrl, mLenaTubeThumbnailView, new ColorDrawable(Color.BLACK));
            }
            else {
                ImageLoader.loadImageWithPlaceholder("http://img.youtube.com/vi/" + mContextMessage.getLenaTubeUrl() + "/mqdefault.jpg", mLenaTubeThumbnailView, new ColorDrawable(Color.BLACK));
            }

            final String thumbnailUrl = videoThumbnailUrl;

            mLenaTubePlayerIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (LenaliActivity.isInstantiated() && (CallService.androidGoogleKey != null) && (mLenaPerson != null)) {
                        LenaliActivity.getInstance().openVideoPlayer(mLenaPerson, messageKey, videoUrl, thumbnailUrl != null);
                    }
                }
            });
        }
        else {
            if (mLenaTubeLayout != null)
                mLenaTubeLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Switches between the filled and the outlined heart. Nothing changes when the context or the
     * icon is null, so the previous state stays on a recycled row in that case.
     */
    public void setLikeStatus(LikeStatus status, Context context) {
        if (context != null && mLikeIcon != null) {
            mLikeIcon.setImageDrawable(
                    ContextCompat.getDrawable(context, (status == LikeStatus.LIKED) ?
                            R.drawable.ic_favorite_black_48dp : R.drawable.ic_favorite_outline_black_48dp)
            );
        }
    }

    /**
     * Formats mMessage's timestamp with AppUtils.formatDateTime using the label's context. A
     * missing message or timestamp clears the label, so a recycled row does not keep an old time.
     */
    public void setTimestamp() {

        String timestamp;

        if (mMessage != null && mMessage.getTimestamp() != null) {
            if (mTimestampText != null && mTimestampText.getContext() != null) {
                timestamp       = AppUtils.formatDateTime(mTimestampText.getContext(), (long) mMessage.getTimestamp());
                mTimestampText.setText(timestamp);
            }
        }
        else {
            if (mTimestampText != null) {
                mTimestampText.setText("");
            }
        }
    }

    /**
     * Same as setTimestamp, but for mContextMessage and the context timestamp label; a missing
     * context message or timestamp clears it.
     */
    public void setContextTimestamp() {

        String timestamp;

        if (mContextMessage != null && mContextMessage.getTimestamp() != null) {
            if (mContextTimestampText != null && mContextTimestampText.getContext() != null) {
                timestamp       = AppUtils.formatDateTime(mContextTimestampText.getContext(), (long) mContextMessage.getTimestamp());
                mContextTimestampText.setText(timestamp);
            }
        }
        else {
            if (mContextTimestampText != null) {
                mContextTimestampText.setText("");
            }
        }
    }

    /**
     * Writes mMessage's action and body into the context text view and wrapper, with the same bold
     * italic action, newline rule and 6-line collapse toggle as setText.
     */
    public void setContextText() {
        if (mContextTextLayout != null) {
            mContextTextLayout.setVisibility(View.GONE);
        }
        if (mMessage != null) {
            mContextMessageText.setText(""); // reset
            if (mMessage.getAction() != null && !mMessage.getAction().isEmpty()) {
                SpannableString actionText = new SpannableString(mMessage.getAction());
                actionText.setSpan(new StyleSpan(Typeface.BOLD), 0, mMessage.getAction().length(), 0);
                actionText.setSpan(new StyleSpan(Typeface.ITALIC), 0, mMessage.getAction().length(), 0);
                if (mContextMessageText != null) {
                    mContextMessageText.append(actionText);

                    if (mContextTextLayout != null) {
                        mContextTextLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
            if (mMessage.getText() != null && !mMessage.getText().isEmpty()) {
                if (mContextMessageText != null) {
                    if (!mContextMessageText.getText().toString().isEmpty())
                        mContextMessageText.append("\n");
                    mContextMessageText.append(mMessage.getText());

                    mContextMessageText.setMaxLines(MESSAGE_TEXT_MAX_LINES);
                    mContextMessageText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && mContextMessageText.getMaxLines() == MESSAGE_TEXT_MAX_LINES)
                                mContextMessageText.setMaxLines(Integer.MAX_VALUE);
                            else
                                mContextMessageText.setMaxLines(MESSAGE_TEXT_MAX_LINES);
                        }
                    });

                    if (mContextTextLayout != null) {
                        mContextTextLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    public void setNumLikes(long numLikes) {

        // The count is written as its decimal string, for example 0 as "0" and 12 as "12", with no
        // singular or plural wording.
        int comparison = (numLikes < 1) ? -1 : (numLikes == 1) ? 0 : 1;

        if (mNumLikesText != null) {
            mNumLikesText.setText("" + numLikes);
        }
    }

    /**
     * Same plain decimal formatting as the like counter, for example 3 as "3".
     */
    public void setNumComments(long numComments) {
        if (mNumCommentsText != null) {
            mNumCommentsText.setText("" + numComments);
        }
    }

    /**
     * Shares count, written as a plain decimal string.
     */
    public void setNumShares(long numShares) {
        if (mNumSharesText != null) {
            mNumSharesText.setText("" + numShares);
        }
    }

    /**
     * Views count, written as a plain decimal string; nothing happens when the label is absent.
     */
    public                      void setNumViewed(long numViewed) {
        if (mNumViewedText != null) {
            mNumViewedText.setText("" + numViewed);
        }
    }

    /**
     * Opens a person's details screen with post context through
     * LenaliActivity.openPersonDetailsWithContext, passing the row's context and the three
     * arguments unchanged. Nothing happens when the row view or postId is null, or while the
     * activity is not instantiated.
     */
    public void showUserPost(String anyId, String postId, String action) {

        if ((mItemView != null) && (postId != null)) {
            Context context = mItemView.getContext();
            if (LenaliActivity.isInstantiated()) {
                LenaliActivity.getInstance().openPersonDetailsWithContext(context, anyId, postId, action);
            }
        }
    }
}
