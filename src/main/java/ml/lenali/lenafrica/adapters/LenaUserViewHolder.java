/*
 * Holds the views of one person row in a RecyclerView, fills in the author's name, details, phone
 * and avatar, sends taps on the row's action icons and toolbar menu to a MessageClickListener, and
 * plays the author's recorded audio through a LenaPlayerFab. The constructor only keeps the item
 * view, so setupUI must run before any other method, because every other method reads the view
 * fields it fills in. Click handlers read mListener and mLenaPerson when the tap happens, not when
 * they are attached, so assigning either field later still takes effect. Audio runs from a tap on
 * the name, detail or phone text to playAuthorAudio, then setupFilePlayer, then a simulated tap on
 * the player button. Player callbacks then switch between showing the player and the static audio
 * icon.
 */
package ml.lenali.lenafrica.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import avatar.letter.drawable.AvatarDrawable;
import ml.lenali.lenafrica.BaseCompatActivity;
import ml.lenali.lenafrica.DatabaseRefs;
import ml.lenali.lenafrica.LenaliActivity;
import ml.lenali.lenafrica.LenaliApplication;
import ml.lenali.lenafrica.MyFullScreenActivity;
import ml.lenali.lenafrica.R;
import ml.lenali.lenafrica.AppUtils;
import ml.lenali.lenafrica.ImageLoader;
import ml.lenali.lenafrica.core.utils.ActivityLifecycle;
import ml.lenali.lenafrica.core.utils.ResourceUtils;
import ml.lenali.lenafrica.models.LenaMessage;
import ml.lenali.lenafrica.models.LenaPerson;
import ml.lenali.lenaplayer.AudioPlayer;
import ml.lenali.lenaplayer.LenaPlayerFab;
import ml.lenali.lenaplayer.PlayerInstance;
import ml.lenali.lenaplayer.PlayerListener;

/**
 * ViewHolder for a {@link LenaMessage} and {@link LenaPerson}
 */

public class LenaUserViewHolder
        extends RecyclerView.ViewHolder {

    /**
     * Callbacks the host supplies for row actions. Within this class, only onMessageAuthorCall,
     * onMessageAuthorAudioChat, onMessageAuthorChat, onMessageAuthorVideoCall, onMessageShare and
     * onMessageDelete are invoked. For every one of them, message is null, and uid is either null
     * (icon taps) or the person's uid (toolbar items).
     */
    public interface MessageClickListener {
        void onMessageLike(LenaPerson person, String key);

        void onPersonLike(LenaPerson person);

        void onPersonFollow(LenaPerson person);

        void onPersonUnFollow(LenaPerson person);

        void onShowUserDetail(Context context, LenaPerson person);

        void onMessageComment(LenaPerson person, String uid, LenaMessage message);

        void onMessageAudioComment(LenaPerson person, String uid, LenaMessage message);

        void onMessageShare(LenaPerson person, String uid, LenaMessage message);
        void onPersonShare(LenaPerson person);

        void onMessageViewed(LenaPerson person, String uid, LenaMessage message);

        void onMessageDelete(LenaPerson person, String uid, LenaMessage message);

        void onMessageWarning(LenaPerson person, String uid, LenaMessage message);

        void onMessageAuthorBlock(LenaPerson person, String uid, LenaMessage message);

        void onMessageAuthorCall(LenaPerson person, String uid, LenaMessage message);

        void onMessageAuthorAudioChat(LenaPerson person, String uid, LenaMessage message);

        void onMessageAuthorChat(LenaPerson person, String uid, LenaMessage message);

        void onMessageAuthorVideoCall(LenaPerson person, String uid, LenaMessage message);

        void onMessageHide(LenaPerson person, String uid, LenaMessage message);

    }

    public LinearLayoutCompat mAuthorTextLayout;
    public CardView mTopCardView;
    public LinearLayout mTopView;
    public LinearLayout mContentView;
    public LinearLayoutCompat mAuthorLayout;
    public ImageView mIconView;
    public AppCompatTextView mAuthorText;
    public AppCompatTextView mAuthorDetailText;
    public AppCompatTextView mAuthorPhoneText;
    public View mItemView;
    /**
     * May be null, and every call site checks it first. If the listener is also a
     * BaseCompatActivity, failures to set up audio playback are shown to the user as short
     * messages through it.
     */
    public LenaUserViewHolder.MessageClickListener mListener;
    private final String TAG = "LenaUserViewHolder";
    public ValueEventListener mLenaPersonListener;
    public ValueEventListener mViewedListener;
    public ValueEventListener mLikeListener;
    public ValueEventListener mShareListener;
    public ValueEventListener mCommentListener;
    public ValueEventListener mFollowingsListener;
    public ValueEventListener mFollowersListener;
    public ValueEventListener mFollowingListener;
    public CheckBox mCheckBox;
    public Toolbar mAuthorToolbar;
    public AppCompatTextView mSeparatorText;
    public LinearLayoutCompat mSeparator;
    public ImageView mAuthorAudioIcon;
    public ImageView mAuthorAudioCallIcon;
    public ImageView mAuthorAudioMessageIcon;
    public ImageView mAuthorChatIcon;
    public ImageView mAuthorVideoCallIcon;
    public ImageView mAuthorShareIcon;
    /**
     * Container for the author player. setupUI looks up the play button and both progress bars
     * inside it rather than in the item view, so the layout must nest them there.
     */
    public LenaPlayerFab mLenaAuthorPlayerFab;
    /**
     * Player handed to the fab in setupFilePlayer and released in stop. If it is null when
     * playback is set up, the fab receives null.
     */
    public AudioPlayer mLenaPlayer;
    public View mSocialBar;
    public View mSocialBarSeparator;
    public FloatingActionButton mAuthorPlayerFab;
    public ProgressBar mAuthorPlayInfiniteProgressBar;
    public ProgressBar mAuthorPlayProgressBar;
    public AppCompatTextView mAudioPlayTimerText;
    public AppCompatTextView mAudioPlayDurationText;
    /**
     * setupUI does not look up this field or the social bar icon and count fields below. They stay
     * null unless something outside this class assigns them.
     */
    public AppCompatTextView mTimestampText;

    // Social Bar
    public LenaPlayerFab mLenaPlayerFab;
    public ImageView mLikeIcon;
    public ImageView mViewedIcon;
    public ImageView mCommentIcon;
    public ImageView mAudioCommentIcon;
    public ImageView mShareIcon;
    public AppCompatTextView mNumLikesText;
    public AppCompatTextView mNumViewedText;
    public AppCompatTextView mNumCommentsText;
    public AppCompatTextView mNumSharesText;
    /**
     * Person currently shown in the row. Taps and toolbar items do nothing while it is null, and
     * setupToolbar reads its uid to decide whether deletion is offered.
     */
    public LenaPerson mLenaPerson;
    DatabaseReference mPersonRef;
    public boolean mIsRecycled;
    DatabaseReference mUsersRef;
    DatabaseReference mFollowingsRef;
    DatabaseReference mFollowersRef;

    /**
     * Create a LenaUserViewHolder.
     */


    public LenaUserViewHolder(final View itemView) {
        super(itemView);

        // Kept so setupUI can find child views later. Until setupUI runs, every view field is
        // null.
        this.mItemView = itemView;
    }

    /**
     * Replaces any earlier listener. Handlers that are already attached pick up the new one on
     * their next tap, because they read the field at click time.
     */
    public void setMessageClickListener(LenaUserViewHolder.MessageClickListener listener) {
        mListener = listener;
    }

    /**
     * Looks up each child view by id and attaches the author action icon handlers. The author
     * player container and the five action icons are used without null checks, so the layout must
     * contain them or this method throws a NullPointerException. Views found by id but not
     * dereferenced here, such as the separator or social bar, may be absent; the methods that use
     * them check for null.
     */
    public void setupUI() {
        this.mTopCardView = this.mItemView.findViewById(R.id.top_card_view);
        this.mTopView = this.mItemView.findViewById(R.id.top_view);
        this.mContentView = this.mItemView.findViewById(R.id.content_view);

        this.mAuthorLayout = this.mItemView.findViewById(R.id.author_view);
        this.mIconView = this.mItemView.findViewById(R.id.message_author_icon);
        this.mAuthorText = this.mItemView.findViewById(R.id.message_author_name);
        this.mAuthorDetailText = this.mItemView.findViewById(R.id.message_author_detail);
        this.mAuthorPhoneText = this.mItemView.findViewById(R.id.message_author_phone);
        this.mCheckBox = this.mItemView.findViewById(R.id.check_box);
        this.mSeparator = this.mItemView.findViewById(R.id.separator);
        this.mSeparatorText = this.mItemView.findViewById(R.id.separator_text);
        this.mAuthorTextLayout = this.mItemView.findViewById(R.id.message_author_layout);
        this.mLenaAuthorPlayerFab = this.mItemView.findViewById(R.id.author_player_fab_layout);
        this.mAuthorPlayerFab = this.mLenaAuthorPlayerFab.findViewById(R.id.play_fab);
        this.mAuthorPlayInfiniteProgressBar = this.mLenaAuthorPlayerFab.findViewById(R.id.play_infinite_progress);
        this.mAuthorPlayProgressBar = this.mLenaAuthorPlayerFab.findViewById(R.id.play_progress);
        this.mAudioPlayTimerText = this.mItemView.findViewById(R.id.play_timer_text);
        this.mAudioPlayDurationText = this.mItemView.findViewById(R.id.play_duration_text);
        this.mSocialBar = this.mItemView.findViewById(R.id.social_bar);
        this.mSocialBarSeparator = this.mItemView.findViewById(R.id.social_bar_separator);
        this.mAuthorToolbar = this.mItemView.findViewById(R.id.author_toolbar);
        this.mAuthorAudioIcon = this.mItemView.findViewById(R.id.message_author_audio_icon);
        this.mAuthorAudioCallIcon = this.mItemView.findViewById(R.id.author_audio_call_icon);
        this.mAuthorAudioCallIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Icon taps pass null for both uid and message, unlike the toolbar items, which
                // pass the person's uid.
                if (mListener != null && mLenaPerson != null) {
                    mListener.onMessageAuthorCall(mLenaPerson, null, null);
                }
            }
        });
        this.mAuthorAudioMessageIcon = this.mItemView.findViewById(R.id.author_audio_message_icon);
        this.mAuthorAudioMessageIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null && mLenaPerson != null) {
                    mListener.onMessageAuthorAudioChat(mLenaPerson, null, null);
                }
            }
        });
        this.mAuthorChatIcon = this.mItemView.findViewById(R.id.author_chat_icon);
        this.mAuthorChatIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null && mLenaPerson != null) {
                    mListener.onMessageAuthorChat(mLenaPerson, null, null);
                }
            }
        });
        this.mAuthorVideoCallIcon = this.mItemView.findViewById(R.id.author_video_call_icon);
        this.mAuthorVideoCallIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null && mLenaPerson != null) {
                    mListener.onMessageAuthorVideoCall(mLenaPerson, null, null);
                }
            }
        });
        this.mAuthorShareIcon = this.mItemView.findViewById(R.id.author_share_icon);
        this.mAuthorShareIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null && mLenaPerson != null) {
                    // Sharing the author goes through onMessageShare with a null message, not
                    // through onPersonShare.
                    mListener.onMessageShare(mLenaPerson, null, null);
                }
            }
        });
    }

    /**
     * Installs the menu handler and rebuilds the toolbar menu for the current mLenaPerson, so call
     * it after mLenaPerson is set. A null toolbar is ignored.
     */
    public void setupToolbar(final Toolbar toolbar) {
        if (toolbar == null) return;

        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Done and search are consumed without any action, because break falls through to
                // return true. Voice also uses break, so it returns true after its callback. Only
                // ids that are not listed return false, which leaves them for other handlers.
                switch (item.getItemId()) {
                    case R.id.action_done:
                        break;
                    case R.id.action_search:
                        break;
                    case R.id.action_call:
                        if (mListener != null && mLenaPerson != null) {
                            mListener.onMessageAuthorCall(mLenaPerson, mLenaPerson.getUid(), null);
                        }
                        return true;
                    case R.id.action_voice:
                        if (mListener != null && mLenaPerson != null) {
                            mListener.onMessageAuthorAudioChat(mLenaPerson, mLenaPerson.getUid(), null);
                        }
                        break;
                    case R.id.action_chat:
                        if (mListener != null && mLenaPerson != null) {
                            mListener.onMessageAuthorChat(mLenaPerson, mLenaPerson.getUid(), null);
                        }
                        return true;
                    case R.id.action_delete:
                        if (mListener != null && mLenaPerson != null) {
                            mListener.onMessageDelete(mLenaPerson, mLenaPerson.getUid(), null);
                        }
                        return true;
                    default:
                        return false;
                }
                return true;
            }
        });
        // inflateMenu adds to the items already in the menu, so clearing first keeps a holder that
        // is bound again from showing each item twice.
        toolbar.getMenu().clear();
        // Inflate a menu to be displayed in the toolbar
        toolbar.inflateMenu(R.menu.menu_message_toolbar);
        boolean isLenaMessage = false;
        // Delete is visible only when the person's uid equals DatabaseRefs.getLenaUid(), ignoring
        // case; for example, "AbC" matches "abc". Both branches apply isLenaMessage, which is true
        // in the first branch and false in the else, so the item is always explicitly shown or
        // hidden. A null person or a null uid hides it.
        if (mLenaPerson != null && mLenaPerson.getUid() != null && mLenaPerson.getUid().equalsIgnoreCase(DatabaseRefs.getLenaUid())) {
            isLenaMessage = true;
            toolbar.getMenu().findItem(R.id.action_delete).setVisible(isLenaMessage);
        } else {
            toolbar.getMenu().findItem(R.id.action_delete).setVisible(isLenaMessage);
        }
    }

    /**
     * Chooses the icon in three ways. If the author text is non-empty, a letter avatar is drawn
     * from it and, when s is non-null, s is loaded with that avatar as placeholder. If the text is
     * empty but s is non-null, s is loaded with no placeholder. Otherwise the unknown_small
     * drawable is shown. Because the first case reads mAuthorText, call setAuthorName first if the
     * avatar should show the person's letters.
     */
    public void setIcon(final String s) {
        if (this.mIconView == null) return;
        if (mAuthorText != null && !mAuthorText.getText().toString().isEmpty()) {
            AvatarDrawable avatarDrawable = AppUtils.showLetterAvatar(mAuthorText.getText().toString(), mIconView);
            // When the icon belongs to an Activity that is finishing, loading is skipped. The
            // letter avatar drawn just before stays as the icon. Contexts that are not Activities
            // always load.
            if (mIconView.getContext() instanceof Activity || mIconView.getContext() instanceof AppCompatActivity) {
                Activity activity = (Activity) mIconView.getContext();
                if (activity != null && !activity.isFinishing()) {
                    if (s != null)
                        ImageLoader.loadImageWithPlaceholder(s, mIconView, avatarDrawable);
                }
            } else {
                if (s != null)
                    ImageLoader.loadImageWithPlaceholder(s, mIconView, avatarDrawable);
            }
        } else if (s != null) {
            // Same Activity check as above. If that Activity is finishing, this branch leaves the
            // icon with whatever image it already had.
            if (mIconView.getContext() instanceof Activity || mIconView.getContext() instanceof AppCompatActivity) {
                Activity activity = (Activity) mIconView.getContext();
                if (activity != null && !activity.isFinishing()) {
                    ImageLoader.loadImage(s, mIconView);
                }
            } else {
                ImageLoader.loadImage(s, mIconView);
            }
        } else {
            this.mIconView.setImageResource(R.drawable.unknown_small);
        }
        // Attached in all three cases, including the unknown placeholder. The tap reads
        // mLenaPerson at click time, and showUserDetail also needs a non-null id before anything
        // opens.
        this.mIconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Open the person's details
                if (mLenaPerson != null && mLenaPerson.getUid() != null) {
                    showUserDetail(mLenaPerson.getUid(), mLenaPerson.getId());
                }
            }
        });
    }

    /**
     * Returns true only when the name is non-empty and the text view exists. A null or empty name
     * hides the view and returns false, and a missing view returns false without changing
     * anything. Tapping the shown name plays the author's audio.
     */
    public boolean setAuthorName(String name) {

        if (this.mAuthorText != null) {
            if ((name == null || name.isEmpty())) {
                this.mAuthorText.setVisibility(View.GONE);
            } else {
                this.mAuthorText.setVisibility(View.VISIBLE);
                this.mAuthorText.setText(name);
                this.mAuthorText.setOnClickListener(new View.OnClickListener() {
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
     * Same contract as setAuthorName. Passing the SpannableString itself to setText keeps its
     * highlight spans, and emptiness is judged from its plain text.
     */
    public boolean setHighlightedAuthorName(SpannableString sp) {

        if (this.mAuthorText != null) {
            if ((sp == null || sp.toString().isEmpty())) {
                this.mAuthorText.setVisibility(View.GONE);
            } else {
                this.mAuthorText.setVisibility(View.VISIBLE);
                this.mAuthorText.setText(sp);
                this.mAuthorText.setOnClickListener(new View.OnClickListener() {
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
     * Joins the nickname and the detail into one line. With nickname "Ama" and detail "Teacher"
     * the text is "Ama, Teacher". With only the nickname it is "Ama", and with only the detail it
     * is the detail unchanged. If both are null or empty, the view is hidden and false is
     * returned.
     */
    public boolean setAuthorDetail(String personDetail, String authorNickname) {

        if (this.mAuthorDetailText != null) {
            if ((personDetail == null || personDetail.isEmpty()) && (authorNickname == null || authorNickname.isEmpty())) {
                mAuthorDetailText.setVisibility(View.GONE);
            } else {
                if (authorNickname != null && !authorNickname.isEmpty()) {
                    if (personDetail != null && !personDetail.isEmpty())
                        personDetail = authorNickname + ", " + personDetail;
                    else
                        personDetail = authorNickname;
                }
                this.mAuthorDetailText.setText(personDetail);
                this.mAuthorDetailText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mLenaPerson != null) {
                            playAuthorAudio();
                        }
                    }
                });
                if (this.mAuthorDetailText != null) {
                    // Made visible only after the text and click handler are set. A detail view
                    // hidden by an earlier bind is shown again here.
                    mAuthorDetailText.setVisibility(View.VISIBLE);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true only when a non-empty phone was shown. A null or empty phone hides the view.
     * Tapping the phone plays the author's audio.
     */
    public boolean setAuthorPhone(String phone) {

        if (this.mAuthorPhoneText != null) {
            if ((phone == null || phone.isEmpty())) {
                this.mAuthorPhoneText.setVisibility(View.GONE);
            } else {
                this.mAuthorPhoneText.setVisibility(View.VISIBLE);
                this.mAuthorPhoneText.setText(phone);
                this.mAuthorPhoneText.setOnClickListener(new View.OnClickListener() {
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
     * Only checks whether all three URLs are null; the URLs themselves are not stored, since
     * playAuthorAudio reads them again from mLenaPerson. An empty string counts as present. In
     * both outcomes the player container is hidden, so a freshly bound row shows at most the
     * static audio icon until playback starts.
     */
    public boolean setAuthorAudio(String nameAudioUrl, String professionAudioUrl, String cityAudioUrl) {
        if (nameAudioUrl == null && professionAudioUrl == null && cityAudioUrl == null) {
            this.hideAuthorAudioIcon();
            if (mLenaAuthorPlayerFab != null)
                mLenaAuthorPlayerFab.setVisibility(View.GONE);
            return false;
        }
        this.showAuthorAudioIcon();
        if (mLenaAuthorPlayerFab != null)
            mLenaAuthorPlayerFab.setVisibility(View.GONE);

        return true;
    }

    /**
     * Picks exactly one URL, the first non-null of name, profession and city, and never tries the
     * next one. If setupFilePlayer rejects a non-null name URL, for example because it is neither
     * an existing file nor an https URL, the player views are hidden and the profession and city
     * URLs are not used. With no person or no URLs, the audio icon and player are hidden instead.
     */
    protected void playAuthorAudio() {
        if (mLenaPerson == null || (mLenaPerson.getNameAudioUrl() == null && mLenaPerson.getProfessionAudioUrl() == null && mLenaPerson.getCityAudioUrl() == null)) {
            this.hideAuthorAudioIcon();
            if (mLenaAuthorPlayerFab != null)
                mLenaAuthorPlayerFab.setVisibility(View.GONE);
            return;
        }
        // These two bars are used without null checks, so setupUI must have found them inside the
        // player container.
        mAuthorPlayProgressBar.setVisibility(View.GONE);
        mAuthorPlayInfiniteProgressBar.setVisibility(View.GONE);
        // One listener for the whole playback. Setup starting, setup completing and playback
        // starting show the player and hide the static icon. Setup failure, playback completion,
        // start failure, stop and teardown do the reverse. Pause leaves both as they are.
        PlayerListener playerListener = new PlayerListener() {
            @Override
            public void onSetupCompleted(PlayerInstance playerInstance, Object tag, int sessionId) {
                if (mLenaAuthorPlayerFab != null)
                    mLenaAuthorPlayerFab.setVisibility(View.VISIBLE);
                hideAuthorAudioIcon();
            }

            @Override
            public void onSetupFailed(PlayerInstance playerInstance, Object tag, String reason) {
                // Whatever the reason, the text shown is the error_play_audio string. When reason
                // already equals it (ignoring case) it is shown as is; any other reason is
                // replaced by that string. A null reason, or a listener that is not a
                // BaseCompatActivity, shows nothing.
                if (reason != null && mListener instanceof BaseCompatActivity) {
                    if (reason.equalsIgnoreCase(ResourceUtils.getString(R.string.error_play_audio)))
                        ((BaseCompatActivity) mListener).showShortMessage(reason);
                    else
                        ((BaseCompatActivity) mListener).showShortMessage(ResourceUtils.getString(R.string.error_play_audio));
                }
                if (mLenaAuthorPlayerFab != null)
                    mLenaAuthorPlayerFab.setVisibility(View.GONE);
                showAuthorAudioIcon();
            }

            @Override
            public void onSetupStarted(PlayerInstance playerInstance, Object tag) {
                if (mLenaAuthorPlayerFab != null)
                    mLenaAuthorPlayerFab.setVisibility(View.VISIBLE);
                hideAuthorAudioIcon();
            }

            @Override
            public void onStart(PlayerInstance playerInstance, Object tag) {
                if (mLenaAuthorPlayerFab != null)
                    mLenaAuthorPlayerFab.setVisibility(View.VISIBLE);
                hideAuthorAudioIcon();
            }

            @Override
            public void onStartCompleted(PlayerInstance playerInstance, Object tag) {
                if (mLenaAuthorPlayerFab != null)
                    mLenaAuthorPlayerFab.setVisibility(View.GONE);
                showAuthorAudioIcon();
            }

            @Override
            public void onStartFailed(PlayerInstance playerInstance, Object tag, String reason) {
                if (mLenaAuthorPlayerFab != null)
                    mLenaAuthorPlayerFab.setVisibility(View.GONE);
                showAuthorAudioIcon();
            }

            @Override
            public void onStop(PlayerInstance playerInstance, Object tag) {
                if (mLenaAuthorPlayerFab != null)
                    mLenaAuthorPlayerFab.setVisibility(View.GONE);
                showAuthorAudioIcon();
            }

            @Override
            public void onTeardown(PlayerInstance playerInstance, Object tag) {
                if (mLenaAuthorPlayerFab != null)
                    mLenaAuthorPlayerFab.setVisibility(View.GONE);
                showAuthorAudioIcon();
            }

            @Override
            public void onPause(PlayerInstance playerInstance, Object tag) {

            }
        };
        // After a successful setup, the player container, the button and both bars are shown and
        // the static icon is hidden. performClick then fires the button's click handling as if the
        // user had tapped it. If setup fails, all four views are hidden.
        if (mLenaPerson.getNameAudioUrl() != null) {
            if (setupFilePlayer(mLenaPlayer, mLenaAuthorPlayerFab, mAuthorPlayerFab, mAuthorPlayInfiniteProgressBar, mAuthorPlayProgressBar, mLenaPerson.getNameAudioUrl(), playerListener, null, null, null)) {
                if (mLenaAuthorPlayerFab != null)
                    mLenaAuthorPlayerFab.setVisibility(View.VISIBLE);
                if (mAuthorPlayerFab != null)
                    mAuthorPlayerFab.setVisibility(View.VISIBLE);
                if (mAuthorPlayInfiniteProgressBar != null)
                    mAuthorPlayInfiniteProgressBar.setVisibility(View.VISIBLE);
                if (mAuthorPlayProgressBar != null)
                    mAuthorPlayProgressBar.setVisibility(View.VISIBLE);
                hideAuthorAudioIcon();
                if (mAuthorPlayerFab != null)
                    mAuthorPlayerFab.performClick();
            } else {
                if (mLenaAuthorPlayerFab != null)
                    mLenaAuthorPlayerFab.setVisibility(View.GONE);
                if (mAuthorPlayerFab != null)
                    mAuthorPlayerFab.setVisibility(View.GONE);
                if (mAuthorPlayInfiniteProgressBar != null)
                    mAuthorPlayInfiniteProgressBar.setVisibility(View.GONE);
                if (mAuthorPlayProgressBar != null)
                    mAuthorPlayProgressBar.setVisibility(View.GONE);
            }
        } else if (mLenaPerson.getProfessionAudioUrl() != null) {
            if (setupFilePlayer(mLenaPlayer, mLenaAuthorPlayerFab, mAuthorPlayerFab, mAuthorPlayInfiniteProgressBar, mAuthorPlayProgressBar, mLenaPerson.getProfessionAudioUrl(), playerListener, null, null, null)) {
                if (mLenaAuthorPlayerFab != null)
                    mLenaAuthorPlayerFab.setVisibility(View.VISIBLE);
                if (mAuthorPlayerFab != null)
                    mAuthorPlayerFab.setVisibility(View.VISIBLE);
                if (mAuthorPlayInfiniteProgressBar != null)
                    mAuthorPlayInfiniteProgressBar.setVisibility(View.VISIBLE);
                if (mAuthorPlayProgressBar != null)
                    mAuthorPlayProgressBar.setVisibility(View.VISIBLE);
                hideAuthorAudioIcon();
                if (mAuthorPlayerFab != null)
                    mAuthorPlayerFab.performClick();
            } else {
                if (mLenaAuthorPlayerFab != null)
                    mLenaAuthorPlayerFab.setVisibility(View.GONE);
                if (mAuthorPlayerFab != null)
                    mAuthorPlayerFab.setVisibility(View.GONE);
                if (mAuthorPlayInfiniteProgressBar != null)
                    mAuthorPlayInfiniteProgressBar.setVisibility(View.GONE);
                if (mAuthorPlayProgressBar != null)
                    mAuthorPlayProgressBar.setVisibility(View.GONE);
            }
        } else if (setupFilePlayer(mLenaPlayer, mLenaAuthorPlayerFab, mAuthorPlayerFab, mAuthorPlayInfiniteProgressBar, mAuthorPlayProgressBar, mLenaPerson.getCityAudioUrl(), playerListener, null, null, null)) {
            if (mLenaAuthorPlayerFab != null)
                mLenaAuthorPlayerFab.setVisibility(View.VISIBLE);
            if (mAuthorPlayerFab != null)
                mAuthorPlayerFab.setVisibility(View.VISIBLE);
            if (mAuthorPlayInfiniteProgressBar != null)
                mAuthorPlayInfiniteProgressBar.setVisibility(View.VISIBLE);
            if (mAuthorPlayProgressBar != null)
                mAuthorPlayProgressBar.setVisibility(View.VISIBLE);
            hideAuthorAudioIcon();
            if (mAuthorPlayerFab != null)
                mAuthorPlayerFab.performClick();
        } else {
            if (mLenaAuthorPlayerFab != null)
                mLenaAuthorPlayerFab.setVisibility(View.GONE);
            if (mAuthorPlayerFab != null)
                mAuthorPlayerFab.setVisibility(View.GONE);
            if (mAuthorPlayInfiniteProgressBar != null)
                mAuthorPlayInfiniteProgressBar.setVisibility(View.GONE);
            if (mAuthorPlayProgressBar != null)
                mAuthorPlayProgressBar.setVisibility(View.GONE);
        }


    }

    public void enableAuthorAudio() {

    }

    /**
     * Binds the player views and prepares playback of a local file or an https URL.
     *
     * @return true if the player was set up
     */
    protected boolean setupFilePlayer(AudioPlayer player, LenaPlayerFab playerFab, FloatingActionButton fab, final ProgressBar view, final ProgressBar downloadProgressBar, String audioUrl, PlayerListener playerListener, AppCompatTextView startTextView, AppCompatTextView stopTextView, VideoView videoView) {
        if (fab == null || playerFab == null || view == null || downloadProgressBar == null)
            return false;
        if (audioUrl == null) return false;
        if (!AppUtils.fileExists(audioUrl) && !audioUrl.startsWith("https://"))
            return false;


        // The views are bound and the source is set up before the shared player is attached. The
        // method returns true as soon as these calls are made, whatever the outcome of the setup
        // itself, which arrives later through playerListener.
        playerFab.bindViews(fab, view, downloadProgressBar);
        playerFab.setupWithVideo(audioUrl, true, startTextView, stopTextView, playerListener, videoView);

        playerFab.setLenaPlayer(player);
        return true;
    }

    /**
     * Null-safe, because player callbacks can call it on layouts that have no audio icon.
     */
    public void hideAuthorAudioIcon() {
        if (mAuthorAudioIcon != null)
            mAuthorAudioIcon.setVisibility(View.GONE);
    }

    public void showAuthorAudioIcon() {
        if (mAuthorAudioIcon != null)
            mAuthorAudioIcon.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the bar and its separator together so the separator never appears without the bar.
     */
    public void hideSocialBar() {
        if (mSocialBar != null)
            mSocialBar.setVisibility(View.GONE);
        if (mSocialBarSeparator != null)
            mSocialBarSeparator.setVisibility(View.GONE);
    }

    public void showSocialBar() {
        if (mSocialBar != null)
            mSocialBar.setVisibility(View.VISIBLE);
        if (mSocialBarSeparator != null)
            mSocialBarSeparator.setVisibility(View.VISIBLE);
    }

    /**
     * Does nothing without a person or a photo URL. If the app is not marked as launched, or
     * LenaliActivity has no instance yet, LenaliActivity is started from the application context.
     * That start needs FLAG_ACTIVITY_NEW_TASK because the context is not an Activity. The
     * full-screen viewer opens only if LenaliActivity is instantiated when the second check runs.
     */
    public void showProfilePhoto() {
        if (mLenaPerson == null || mLenaPerson.getPhotoUrl() == null)
            return;
        // The launched-and-instantiated case deliberately does nothing; only the opposite case
        // starts LenaliActivity.
        if (ActivityLifecycle.getInstance().isLaunched() && LenaliActivity.isInstantiated()) {
        } else {
            Intent lenaliApp = new Intent(LenaliApplication.getInstance().getApplicationContext(), LenaliActivity.class);
            lenaliApp.putExtra("request_parent", "move_to_back_requested");
            LenaliApplication.getInstance().getApplicationContext().startActivity(lenaliApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        if (LenaliActivity.isInstantiated()) {
            // The viewer receives the person's uid under "context_key" and the photo URL under
            // "image_url". It is started from the LenaliActivity instance rather than from the
            // row's context.
            Intent intent = new Intent(new Intent(LenaliActivity.getInstance(), MyFullScreenActivity.class));
            intent.putExtra("context_key", mLenaPerson.getUid());
            intent.putExtra("image_url", mLenaPerson.getPhotoUrl());
            LenaliActivity.getInstance().startActivity(intent);
        }
    }

    /**
     * Shows the details of a LenaPerson.
     */
    protected void showUserDetail(String key, String id) {
        // key is the person's uid, passed along unchanged. The method returns without action when
        // there is no item view, when id is null, or when LenaliActivity has no instance. The
        // row's own context is handed to openPersonDetails.
        if (mItemView == null) {
            return;
        }
        if (id == null) {
            return;
        }
        Context c = mItemView.getContext();
        if (LenaliActivity.isInstantiated()) {
            LenaliActivity.getInstance().openPersonDetails(c, key, id);
        }
    }

    /**
     * Releases the shared player when one is set. The reference is kept afterwards, so later
     * playback setups hand this released player to the fab.
     */
    public void stop() {
        if (mLenaPlayer != null)
            mLenaPlayer.release();
    }

    /**
     * Two-state like flag, LIKED or NOT_LIKED.
     */
    public enum LikeStatus {
        LIKED, NOT_LIKED
    }

}
