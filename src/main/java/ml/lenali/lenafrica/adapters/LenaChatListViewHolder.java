/*
 * Drives a whole chat or comment screen using views found in the hosting activity, not in a list
 * row. setupUI looks up the author, message, player and list widgets. It wires their clicks to the
 * activity's MessageClickListener and configures the RecyclerView's LinearLayoutManager.
 * setupAdapter then attaches a FirebasePaginationAdapter. As data arrives it switches between the
 * progress, empty and list views, and it shows a new-item card when items are inserted away from
 * the visible end. setupToolbar builds the author toolbar menu and picks the visible call actions
 * from the current user id, the device contacts and an admin list. mRootView, mSavedInstanceState,
 * mScrollDirection and showSendBar must be set before setupUI. setupAdapter follows setupUI, and
 * stop or destroy release the players.
 */
package ml.lenali.lenafrica.adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.database.DatabaseError;

import ml.lenali.lenafrica.BaseCompatActivity;
import ml.lenali.lenafrica.ContactSyncManager;
import ml.lenali.lenafrica.DatabaseRefs;
import ml.lenali.lenafrica.ImageLoader;
import ml.lenali.lenafrica.LenaPeopleDetailsActivity;
import ml.lenali.lenafrica.LenaliActivity;
import ml.lenali.lenafrica.LenaliApplication;
import ml.lenali.lenafrica.MyFullScreenActivity;
import ml.lenali.lenafrica.R;
import ml.lenali.lenafrica.SendFragment;
import ml.lenali.lenafrica.core.utils.ActivityLifecycle;
import ml.lenali.lenafrica.core.utils.ResourceUtils;
import ml.lenali.lenafrica.preferences.UserPreference;
import ml.lenali.lenafrica.services.CallService;
import ml.lenali.lenaplayer.PlayerInstance;
import ml.lenali.lenaplayer.PlayerListener;

/**
 * Reuses the view fields inherited from LenaMessageViewHolder, such as author text, player fabs
 * and icons, but fills them from the activity's layout instead of an item view. It implements
 * SendFragment.InputListener so a SendFragment can report to it.
 */
public class LenaChatListViewHolder extends LenaMessageViewHolder implements SendFragment.InputListener {

    public static final String TAG = "LenaChatListViewHolder";
    /**
     * Bundle key shared by saveInstanceState and setupUI. saveInstanceState writes the first fully
     * visible position under it, and setupUI reads it back from mSavedInstanceState to restore the
     * scroll after a configuration change.
     */
    public static final String KEY_LAYOUT_POSITION = "layoutPosition";
    /**
     * Read only during setupUI. A non-null key shows the context layout and a null key hides it,
     * so it must be assigned before setupUI runs.
     */
    public String mContextKey;
    /**
     * Decides the bottom bar's visibility in setupUI. Together with floatSendBar it also lets
     * onScrolledBottomBarHandler hide and show the bar and the SendFragment input while the list
     * scrolls.
     */
    public boolean showSendBar;
    /**
     * If this is non-null when setupUI runs, its KEY_LAYOUT_POSITION entry is restored into
     * mRecyclerViewPosition and scrolled to.
     */
    public Bundle mSavedInstanceState;
    public Activity mActivity;
    public UserPreference mLenaliUserPreference;
    /**
     * Set by setupAdapter and cleared by destroy. The data callbacks and the scroll listener read
     * this field rather than a captured copy, so clearing it stops their adapter-dependent work.
     */
    public FirebasePaginationAdapter<Object, LenaMessageViewHolder> mAdapter;
    public String mInputMode;
    /**
     * Starts false in the constructor. It becomes true only when a call, video call or GPS call
     * menu item actually reaches the listener, and nothing here resets it.
     */
    public boolean mIsActionOccurred;
    public SendFragment mLenaSendFragment;
    public View mBottomBar;
    /**
     * Scrolling toggles the send bar only when this flag and showSendBar are both true and the
     * SendFragment and bottom bar exist.
     */
    public boolean floatSendBar;
    public ProgressBar mProgressBar;
    public View mRootView;
    public FloatingActionButton mFab;
    /**
     * showFab and floatFab must both be true, and mFab must be found, for the scroll handler to
     * show or hide the floating action button.
     */
    public boolean showFab;
    public boolean floatFab;
    public RecyclerView mRecyclerView;
    public LinearLayoutManager mLinearLayoutManager;
    public ProgressBar mMainProgressBar;
    public LinearLayout mMainErrorLayout;
    public Button mMainButtonRetry;
    public TextView mMainTextErrorView;
    public String mUseKey;
    protected View mContextLayout;
    public int mMaxMessageInputRecTime, mMaxMessageLength;
    public AppCompatTextView mNoItemView;
    public CardView mNewItemUpCard;
    public CardView mNewItemDownCard;
    public AppCompatTextView mNewItemText;
    public String mRootNode;
    /**
     * Compared case-insensitively with "bottom-top". That value reverses the layout and makes the
     * new-item indicator use the up card instead of the down card.
     */
    public String mScrollDirection;
    public String mUserId;
    public String mUsername;
    public String query;
    public ImageView mFollowView;
    public LinearLayout mFooterLayout;
    // Stores recycler view scroll position
    public int mRecyclerViewPosition = 0;
    public AppCompatTextView mMessageCommentHintText;
    public View mMessageLayout;

    /**
     * The ViewHolder base gets a fresh, unattached View only to satisfy its constructor; the real
     * widgets come from the activity in setupUI. The activity must implement
     * LenaPersonViewHolder.MessageClickListener, or the cast throws ClassCastException here.
     */
    public LenaChatListViewHolder(Activity activity) {
        super(new View(activity));
        mActivity = activity;
        mListener = (LenaPersonViewHolder.MessageClickListener) activity;
        mIsActionOccurred = false;
    }

    @Override
    public void setupUI() {
        // Without an activity nothing can be looked up, so every field keeps its current value.
        if (mActivity == null) return;

        mIconView = mActivity.findViewById(R.id.message_author_icon);
        mFollowView = mActivity.findViewById(R.id.author_follow_icon);

        mAuthorText = mActivity.findViewById(R.id.message_author_name);
        mAuthorDetailText = mActivity.findViewById(R.id.message_author_detail);
        mAuthorTextLayout = mActivity.findViewById(R.id.message_author_layout);
        mAuthorAudioIcon = mActivity.findViewById(R.id.message_author_audio_icon);

        // Each player fab layout holds its own play_fab and progress views under the same ids.
        // Looking them up inside the layout keeps the author, photo and audio players apart, and a
        // missing layout leaves that player's fields unset.
        mLenaAuthorPlayerFab = mActivity.findViewById(R.id.author_player_fab_layout);
        if (mLenaAuthorPlayerFab != null) {
            mAuthorPlayerFab = mLenaAuthorPlayerFab.findViewById(R.id.play_fab);
            mAuthorPlayInfiniteProgressBar = mLenaAuthorPlayerFab.findViewById(R.id.play_infinite_progress);
            mAuthorPlayProgressBar = mLenaAuthorPlayerFab.findViewById(R.id.play_progress);
        }

        mMessagePhotoView = mActivity.findViewById(R.id.message_photo);
        mPhotoLayout = mActivity.findViewById(R.id.photo_view);
        mPhotoProgressBar = mActivity.findViewById(R.id.photo_progress_infinite);

        mMessageText = mActivity.findViewById(R.id.message_text);
        mMessageLayout = mActivity.findViewById(R.id.message_layout);
        mMessageCommentHintText = mActivity.findViewById(R.id.message_comment_hint);
        mAudioLayout = mActivity.findViewById(R.id.audio_view);
        mLenaPhotoPlayerFab = mActivity.findViewById(R.id.photo_player_fab_layout);
        if (mLenaPhotoPlayerFab != null) {
            mPhotoPlayerFab = mLenaPhotoPlayerFab.findViewById(R.id.play_fab);
            mPhotoPlayInfiniteProgressBar = mLenaPhotoPlayerFab.findViewById(R.id.play_infinite_progress);
            mPhotoPlayProgressBar = mLenaPhotoPlayerFab.findViewById(R.id.play_progress);
        }
        mLenaAudioPlayerFab = mActivity.findViewById(R.id.player_fab_layout);
        if (mLenaAudioPlayerFab != null) {
            mAudioPlayerFab = mLenaAudioPlayerFab.findViewById(R.id.play_fab);
            mAudioPlayInfiniteProgressBar = mLenaAudioPlayerFab.findViewById(R.id.play_infinite_progress);
            mAudioPlayProgressBar = mLenaAudioPlayerFab.findViewById(R.id.play_progress);
        }
        mAudioPlayTimerText = mActivity.findViewById(R.id.play_timer_text);
        mAudioPlayDurationText = mActivity.findViewById(R.id.play_duration_text);

        mTextLayout = mActivity.findViewById(R.id.text_view);
        mTimestampText = mActivity.findViewById(R.id.message_timestamp);
        mNumLikesText = mActivity.findViewById(R.id.message_like_text);
        mNumCommentsText = mActivity.findViewById(R.id.message_comment_text);
        mNumSharesText = mActivity.findViewById(R.id.message_share_text);
        mNumViewedText = mActivity.findViewById(R.id.message_viewed_text);
        mSocialBar = mActivity.findViewById(R.id.social_bar);

        mAuthorToolbar = mActivity.findViewById(R.id.author_toolbar);
        // The author toolbar gets its navigation and menu here in every activity except
        // LenaPeopleDetailsActivity, where this method skips setupToolbar.
        if (mAuthorToolbar != null && !(mActivity instanceof LenaPeopleDetailsActivity)) {
            setupToolbar(mAuthorToolbar);
        }

        mLikeIcon = mActivity.findViewById(R.id.message_like_icon);
        if (mLikeIcon != null) {
            mLikeIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The handler reads mMessage and mLenaPerson at click time, so later binding
                    // is picked up. The id passed is the message key, or the person's uid when no
                    // message is bound, so one of the two must be present or the click throws.
                    mListener.onMessageLike(mLenaPerson, mMessage != null ? mMessage.getKey() : mLenaPerson.getUid());
                }
            });
        }
        // The comment, audio comment, share and viewed clicks use the same key rule as the like
        // icon. They also pass the message itself, which may be null.
        mCommentIcon = mActivity.findViewById(R.id.message_comment_icon);
        if (mCommentIcon != null) {
            mCommentIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mListener.onMessageComment(mLenaPerson, mMessage != null ? mMessage.getKey() : mLenaPerson.getUid(),
                            mMessage);
                }
            });
        }
        mAudioCommentIcon = mActivity.findViewById(R.id.message_audio_comment_icon);
        if (mAudioCommentIcon != null) {
            mAudioCommentIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mListener.onMessageAudioComment(mLenaPerson, mMessage != null ? mMessage.getKey() : mLenaPerson.getUid(),
                            mMessage);
                }
            });
        }
        mShareIcon = mActivity.findViewById(R.id.message_share_icon);
        if (mShareIcon != null) {
            mShareIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mListener.onMessageShare(mLenaPerson, mMessage != null ? mMessage.getKey() : mLenaPerson.getUid(),
                            mMessage);
                }
            });
        }
        mViewedIcon = mActivity.findViewById(R.id.message_viewed_icon);
        if (mViewedIcon != null) {
            mViewedIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mListener.onMessageViewed(mLenaPerson, mMessage != null ? mMessage.getKey() : mLenaPerson.getUid(),
                            mMessage);
                }
            });
        }

        // From here on lookups go through mRootView without a null check, so mRootView must be
        // assigned before setupUI; the activity lookups above do not depend on it.
        mLenaliUserPreference = UserPreference.getInstance();
        // Setup ui components
        mNewItemUpCard = mRootView.findViewById(R.id.new_item_up_card);
        mNewItemDownCard = mRootView.findViewById(R.id.new_item_down_card);
        mNewItemText = mRootView.findViewById(R.id.new_item_text);
        mRecyclerView = mRootView.findViewById(R.id.messages_recycler_view);
        mNoItemView = mRootView.findViewById(R.id.no_items);

        // Setup for bottom bar
        mBottomBar = mRootView.findViewById(R.id.bottom_bar);
        // GONE rather than INVISIBLE removes the bar from layout, so the list can use its space
        // when showSendBar is false.
        if (mBottomBar != null) mBottomBar.setVisibility(showSendBar ? View.VISIBLE : View.GONE);

        mMainProgressBar = mRootView.findViewById(R.id.main_progress);
        mMainErrorLayout = mRootView.findViewById(R.id.error_layout);
        mMainButtonRetry = mRootView.findViewById(R.id.error_btn_retry);
        mMainTextErrorView = mRootView.findViewById(R.id.error_txt_cause);

        mContextLayout = mActivity.findViewById(R.id.context_layout);
        if (mContextKey != null) {
            if (mContextLayout != null) mContextLayout.setVisibility(View.VISIBLE);
        } else {
            if (mContextLayout != null) mContextLayout.setVisibility(View.GONE);
        }

        mFab = mActivity.findViewById(R.id.fab);

        // Setup universal ad footer layout
        mFooterLayout = mActivity.findViewById(R.id.footerAd);

        // Setup main toolbar
        Toolbar toolbar = mActivity.findViewById(R.id.toolbar);
        // If a toolbar is present, set it to act as the ActionBar for this Activity window.
        if (toolbar != null && mActivity instanceof AppCompatActivity) {
            ((AppCompatActivity) mActivity).setSupportActionBar(toolbar);
        }

        // Keep the soft keyboard hidden when this screen opens
        mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // stackFromEnd makes a short list sit at the bottom of the screen, as in a chat. With
        // reverseLayout for "bottom-top", position 0 is drawn at the bottom and later items stack
        // upward.
        mLinearLayoutManager = new LinearLayoutManager(mActivity);
        mLinearLayoutManager.setStackFromEnd(true);
        if (mScrollDirection != null && mScrollDirection.equalsIgnoreCase("bottom-top")) {
            mLinearLayoutManager.setReverseLayout(true);
        }
        // The layout must contain messages_recycler_view, because the list is used here without a
        // null check.
        mRecyclerView.setLayoutManager(mLinearLayoutManager);

        // Setup recyclerview's position after configuration changes
        // Retrieve scroll position
        if (mSavedInstanceState != null) {
            // The value comes back as a Serializable and is cast to Integer, matching the
            // autoboxed int that saveInstanceState wrote. A saved -1, meaning no item was fully
            // visible at save time, is passed to scrollToPosition as it is.
            mRecyclerViewPosition = (Integer) mSavedInstanceState
                    .getSerializable(KEY_LAYOUT_POSITION);
            mRecyclerView.scrollToPosition(mRecyclerViewPosition);
        }
    }

    /**
     * The expanded title is transparent and the collapsed title is black, so "Comments" is
     * readable only once the toolbar has collapsed.
     */
    public void setupCollapsingToolbar(CollapsingToolbarLayout toolbar) {
        toolbar.setTitle("Comments");
        toolbar.setCollapsedTitleTextColor(Color.BLACK);
        toolbar.setExpandedTitleColor(Color.TRANSPARENT);
    }

    @Override
    public void setupToolbar(Toolbar toolbar) {
        if (toolbar == null) return;

        // The back arrow calls the hosting activity's onBackPressed, so it behaves like the system
        // back button.
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Navigate back
                mActivity.onBackPressed();
            }
        });
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Each call item returns true, marking it handled, even when the listener or
                // person is missing and nothing is sent. Any other item returns false, leaving it
                // unhandled here.
                switch (item.getItemId()) {
                    case R.id.action_call:
                        if (mListener != null && mLenaPerson != null) {
                            mListener.onMessageAuthorCall(mLenaPerson, mMessage != null ? mMessage.getKey() : mLenaPerson.getUid(), mMessage);
                            mIsActionOccurred = true;
                        }
                        return true;
                    case R.id.action_video_call:
                        if (mListener != null && mLenaPerson != null) {
                            mListener.onMessageAuthorVideoCall(mLenaPerson, mMessage != null ? mMessage.getKey() : mLenaPerson.getUid(), mMessage);
                            mIsActionOccurred = true;
                        }
                        return true;
                    case R.id.action_gps_call:
                        if (mListener != null && mLenaPerson != null) {
                            mListener.onMessageAuthorGPSCall(mLenaPerson, mMessage != null ? mMessage.getKey() : mLenaPerson.getUid(), mMessage);
                            mIsActionOccurred = true;
                        }
                        return true;
                    default:
                        return false;
                }
            }
        });
        // Remove old menus
        if (toolbar.getMenu() != null) {
            // Clearing before inflating keeps repeated setupToolbar calls from stacking duplicate
            // menu entries.
            toolbar.getMenu().clear();
            // Inflate a menu to be displayed in the toolbar
            toolbar.inflateMenu(R.menu.menu_lenachat_toolbar);

            // Self chat: when the bound message's uid equals the current user's id, ignoring case,
            // the request and all call actions are hidden and the chat item gets the notebook
            // title.
            if (mMessage != null && mMessage.getUid() != null && DatabaseRefs.getLenaUid() != null &&
                    mMessage.getUid().equalsIgnoreCase(DatabaseRefs.getLenaUid())) {
                if (toolbar.getMenu().findItem(R.id.action_request) != null)
                    toolbar.getMenu().findItem(R.id.action_request).setVisible(false);
                if (toolbar.getMenu().findItem(R.id.action_call) != null)
                    toolbar.getMenu().findItem(R.id.action_call).setVisible(false);
                if (toolbar.getMenu().findItem(R.id.action_call) != null)
                    toolbar.getMenu().findItem(R.id.action_call).setVisible(false);
                if (toolbar.getMenu().findItem(R.id.action_video_call) != null)
                    toolbar.getMenu().findItem(R.id.action_video_call).setVisible(false);
                if (toolbar.getMenu().findItem(R.id.action_gps_call) != null)
                    toolbar.getMenu().findItem(R.id.action_gps_call).setVisible(false);
                if (toolbar.getMenu().findItem(R.id.action_chat) != null)
                    toolbar.getMenu().findItem(R.id.action_chat).setTitle(R.string.notebook);
            } else if (mLenaPerson != null && mLenaPerson.getUsername() != null && mLenaPerson.getUid() != null &&
                    DatabaseRefs.getLenaUid() != null && CallService.adminList != null && !ContactSyncManager.hasDeviceContact("+" + mLenaPerson.getUsername()) &&
                    !CallService.adminList.contains(DatabaseRefs.getLenaUid()) && !CallService.adminList.contains(mLenaPerson.getUid())) {
                // Reached when a person with username and uid is bound and the current id and
                // admin list are known. The username u, looked up as "+u", must be absent from the
                // device contacts, and neither the current user nor the person may be in
                // CallService.adminList. Calls are then hidden and the chat title stays as
                // inflated.
                if (toolbar.getMenu().findItem(R.id.action_request) != null)
                    toolbar.getMenu().findItem(R.id.action_request).setVisible(false);
                if (toolbar.getMenu().findItem(R.id.action_call) != null)
                    toolbar.getMenu().findItem(R.id.action_call).setVisible(false);
                if (toolbar.getMenu().findItem(R.id.action_call) != null)
                    toolbar.getMenu().findItem(R.id.action_call).setVisible(false);
                if (toolbar.getMenu().findItem(R.id.action_video_call) != null)
                    toolbar.getMenu().findItem(R.id.action_video_call).setVisible(false);
                if (toolbar.getMenu().findItem(R.id.action_gps_call) != null)
                    toolbar.getMenu().findItem(R.id.action_gps_call).setVisible(false);
            } else {
                // Every remaining case lands here, including no bound person, an unknown current
                // user or a null admin list. It shows the three call actions, hides request and
                // sets the default chat title.
                if (toolbar.getMenu().findItem(R.id.action_request) != null)
                    toolbar.getMenu().findItem(R.id.action_request).setVisible(false);
                if (toolbar.getMenu().findItem(R.id.action_call) != null)
                    toolbar.getMenu().findItem(R.id.action_call).setVisible(true);
                if (toolbar.getMenu().findItem(R.id.action_video_call) != null)
                    toolbar.getMenu().findItem(R.id.action_video_call).setVisible(true);
                if (toolbar.getMenu().findItem(R.id.action_gps_call) != null)
                    toolbar.getMenu().findItem(R.id.action_gps_call).setVisible(true);
                if (toolbar.getMenu().findItem(R.id.action_chat) != null)
                    toolbar.getMenu().findItem(R.id.action_chat).setTitle(R.string.content_description_chat);
            }
        }
    }

    /**
     * Returns 0 when there is no RecyclerView or layout manager. Otherwise it returns the first
     * completely visible position, which is -1 when no item fits fully. Example: rows 4 to 9 on
     * screen with row 4 partly clipped gives 5.
     */
    public int getRecyclerViewScrollPosition() {
        int position = 0;
        if (mRecyclerView != null) {
            RecyclerView.LayoutManager lm = mRecyclerView.getLayoutManager();
            if (lm != null) position = mLinearLayoutManager.findFirstCompletelyVisibleItemPosition();
        }
        return position;
    }

    public void initializeBottomBar() {
        // To be overridden
    }

    /**
     * Save the recycler view scroll position
     *
     * @param outState bundle to write into
     * @return the same bundle
     */
    public Bundle saveInstanceState(Bundle outState) {
        // Save current scroll position.
        outState.putSerializable(KEY_LAYOUT_POSITION, getRecyclerViewScrollPosition());
        return outState;
    }

    /**
     * Called only from the scroll listener that setupAdapter adds, so it runs only after an
     * adapter was set with both new-item cards present. A positive dy means the content moved
     * toward its end; zero or negative dy counts as scrolling back.
     */
    protected void onScrolledBottomBarHandler(RecyclerView recyclerView, int dx, int dy) {
        // Hide the send bar while scrolling down; show it when scrolling up unless a later main tab is selected
        if (showSendBar && floatSendBar && mLenaSendFragment != null && mBottomBar != null) {
            if (dy > 0) {
                mLenaSendFragment.setInputVisibility(View.GONE);
                mBottomBar.setVisibility(View.GONE);
            } else {
                // On LenaliActivity the bar comes back only while tab 0 is selected; in any other
                // activity it always comes back.
                if (mActivity instanceof LenaliActivity) {
                    if (((LenaliActivity) mActivity).getSelectedTab() == 0) {
                        mLenaSendFragment.setInputVisibility(View.VISIBLE);
                        mBottomBar.setVisibility(View.VISIBLE);
                    } else {
                        mLenaSendFragment.setInputVisibility(View.GONE);
                        mBottomBar.setVisibility(View.GONE);
                    }
                } else {
                    mLenaSendFragment.setInputVisibility(View.VISIBLE);
                    mBottomBar.setVisibility(View.VISIBLE);
                }
            }
        }
        // The fab is only shown when scrolling up on a later main tab
        if (showFab && floatFab && mFab != null) {
            // Example: dy = -12 on LenaliActivity with tab 2 selected shows the fab. The same
            // scroll on tab 0, any positive dy, or a different activity hides it.
            if (dy <= 0 && mActivity instanceof LenaliActivity
                    && ((LenaliActivity) mActivity).getSelectedTab() != 0) {
                mFab.show();
            } else {
                mFab.hide();
            }
        }
    }

    /**
     * Returns true whenever the bound person's uid and the current user's id are both known, and
     * false without touching anything if either is missing. When the two ids match, the header
     * switches to the notebook labels first. mAuthorText, and in the matching case mAuthorToolbar,
     * mAuthorDetailText and mAuthorAudioIcon, must be non-null.
     */
    protected boolean setCurrentUserName() {
        if (mLenaPerson != null && mLenaPerson.getUid() != null && DatabaseRefs.getLenaUid() != null) {
            if (mLenaPerson.getUid().equalsIgnoreCase(DatabaseRefs.getLenaUid())) {
                // Remove call buttons and clear toolbar
                if (mAuthorToolbar.getMenu().findItem(R.id.action_call) != null) {
                    // Removing the three call items and then clearing the menu leaves the author
                    // toolbar empty for the self chat.
                    mAuthorToolbar.getMenu().removeItem(R.id.action_call);
                }
                if (mAuthorToolbar.getMenu().findItem(R.id.action_video_call) != null) {
                    mAuthorToolbar.getMenu().removeItem(R.id.action_video_call);
                }
                if (mAuthorToolbar.getMenu().findItem(R.id.action_gps_call) != null) {
                    mAuthorToolbar.getMenu().removeItem(R.id.action_gps_call);
                }
                // Notes to self.
                mAuthorText.setText(ResourceUtils.getString(R.string.notebook));
                mAuthorDetailText.setText(ResourceUtils.getString(R.string.notebook_detail));
                mAuthorToolbar.getMenu().clear();
                mAuthorAudioIcon.setVisibility(View.GONE);
            }
            mAuthorText.setVisibility(View.VISIBLE);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Call after setupUI, which supplies mNoItemView, mRecyclerView, mLinearLayoutManager and
     * mMainProgressBar; the spinner is shown without a null check. With a null adapter or missing
     * views it only stores the argument. The parameter shadows the field, so the callbacks read
     * the field through LenaChatListViewHolder.this.
     */
    public void setupAdapter(FirebasePaginationAdapter<Object, LenaMessageViewHolder> mAdapter) {
        this.mAdapter = mAdapter;
        if (this.mAdapter != null && mNoItemView != null && mRecyclerView != null) {
            // Show loading state
            mMainProgressBar.setVisibility(View.VISIBLE);
            mNoItemView.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.GONE);
            // Setup adapter
            mAdapter.setLenaChangeEventListener(new LenaChangeEventListener() {
                @Override
                public void onDataChanged() {
                    if (LenaChatListViewHolder.this.mAdapter != null && mNoItemView != null && mRecyclerView != null) {
                        if (mMainProgressBar != null) {
                            mMainProgressBar.setVisibility(View.GONE);
                            if (LenaChatListViewHolder.this.mAdapter.getItemCount() > 0) {
                                mNoItemView.setVisibility(View.GONE);
                                mRecyclerView.setVisibility(View.VISIBLE);
                            } else {
                                mNoItemView.setVisibility(View.VISIBLE);
                                mRecyclerView.setVisibility(View.GONE);
                            }
                        }
                    }
                }

                @Override
                public void onError(@NonNull DatabaseError error) {
                    if (LenaChatListViewHolder.this.mAdapter != null && mNoItemView != null && mRecyclerView != null) {
                        if (mMainProgressBar != null) {
                            mMainProgressBar.setVisibility(View.GONE);
                            if (LenaChatListViewHolder.this.mAdapter.getItemCount() > 0) {
                                mNoItemView.setVisibility(View.GONE);
                                mRecyclerView.setVisibility(View.VISIBLE);
                            } else {
                                mNoItemView.setVisibility(View.VISIBLE);
                                mRecyclerView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            });
            // Observe data to listen to changes
            mAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onChanged() {
                    super.onChanged();
                }

                @Override
                public void onItemRangeInserted(int positionStart, int itemCount) {
                    super.onItemRangeInserted(positionStart, itemCount);
                    if (LenaChatListViewHolder.this.mAdapter != null && mNoItemView != null && mRecyclerView != null) {
                        // Example: 10 items are visible through position 9 and a new item arrives
                        // at position 10, so the count becomes 11. positionStart 10 >= 10 and the
                        // last visible 9 == 9, so the list scrolls to it and the card is hidden.
                        // If the user sits at position 5 instead, the card is shown, and a last
                        // position of -1 always scrolls.
                        int h_itemCount = LenaChatListViewHolder.this.mAdapter.getItemCount();
                        int lastVisiblePosition =
                                mLinearLayoutManager.findLastCompletelyVisibleItemPosition();
                        // If the recycler view is initially being loaded or the user is
                        // at the bottom of the list, scroll to the bottom of the list
                        // to show the newly added message.
                        if (lastVisiblePosition == -1 ||
                                (positionStart >= (h_itemCount - 1) && lastVisiblePosition == (positionStart - 1))) {
                            mRecyclerView.scrollToPosition(positionStart);
                            if (mScrollDirection != null && mScrollDirection.equalsIgnoreCase("bottom-top")) {
                                mNewItemUpCard.setVisibility(View.GONE);
                            } else {
                                mNewItemDownCard.setVisibility(View.GONE);
                            }
                        } else {
                            // With one item or none there is nothing to scroll past, so the card
                            // stays as it is. The return ends only this callback.
                            if (LenaChatListViewHolder.this.mAdapter.getItemCount() <= 1) return;

                            // Otherwise point the user to the new item
                            if (mScrollDirection != null && mScrollDirection.equalsIgnoreCase("bottom-top")) {
                                mNewItemUpCard.setVisibility(View.VISIBLE);
                            } else {
                                mNewItemDownCard.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }

                @Override
                public void onItemRangeRemoved(int positionStart, int itemCount) {
                    super.onItemRangeRemoved(positionStart, itemCount);
                }
            });
            // Finally, set adapter
            if (mRecyclerView != null) {
                mRecyclerView.setAdapter(mAdapter);
                // The scroll listener is registered only when the layout manager and both new-item
                // cards exist. Without them, neither the card hiding nor
                // onScrolledBottomBarHandler runs on scroll.
                if (mLinearLayoutManager != null && mNewItemUpCard != null && mNewItemDownCard != null) {
                    mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                            super.onScrolled(recyclerView, dx, dy);

                            onScrolledBottomBarHandler(recyclerView, dx, dy);

                            // onScrolledBottomBarHandler has already run before this check, so the
                            // bar and the fab keep reacting to scrolls even after the adapter is
                            // cleared.
                            if (LenaChatListViewHolder.this.mAdapter == null) return;
                            int itemCount = LenaChatListViewHolder.this.mAdapter.getItemCount();
                            // Example: with 11 items, --itemCount makes 10, so a last fully
                            // visible position of 10 hides the card and 9 keeps it. The
                            // pre-decrement changes only this local copy.
                            int lastVisiblePosition = mLinearLayoutManager.findLastCompletelyVisibleItemPosition();
                            // Hide the "new messages" card once the last item is reached
                            // (itemCount is reduced by 1 to get the last item's position)
                            if (lastVisiblePosition == -1 || lastVisiblePosition >= --itemCount) {
                                if (mScrollDirection != null && mScrollDirection.equalsIgnoreCase("bottom-top")) {
                                    mNewItemUpCard.setVisibility(View.GONE);
                                } else {
                                    mNewItemDownCard.setVisibility(View.GONE);
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Puts the context name in mMessageText and removes any earlier click listener, so the text is
     * not clickable. With a null name or a missing view, nothing changes.
     */
    public void setContextName(String contextName) {
        if (contextName != null && mContextLayout != null && mMessageText != null) {
            mMessageText.setText(contextName);

            mContextLayout.setVisibility(View.VISIBLE);
            mMessageText.setVisibility(View.VISIBLE);
            mMessageText.setOnClickListener(null);
        }
    }

    /**
     * Shows the context_comment_hint resource text, makes the context layout and the hint visible,
     * and clears any click listener on the hint. Nothing changes if either view is missing.
     */
    public void setContextCommentHint(String commentHint) {
        if (mContextLayout != null && mMessageCommentHintText != null) {
            mMessageCommentHintText.setText(R.string.context_comment_hint);

            mContextLayout.setVisibility(View.VISIBLE);
            mMessageCommentHintText.setVisibility(View.VISIBLE);
            mMessageCommentHintText.setOnClickListener(null);
        }
    }

    public void setContextAudio(String contextAudioUrl) {
        // This requires both the argument and the bound message's audio URL. mPhotoPlayProgressBar
        // and mPhotoPlayInfiniteProgressBar are dereferenced here without null checks. The URL
        // handed to the player is the contextAudioUrl argument.
        if (contextAudioUrl != null && mMessage != null && mMessage.getAudioUrl() != null) {
            // Hide progress bars until the player is set up
            mPhotoPlayProgressBar.setVisibility(View.GONE);
            mPhotoPlayInfiniteProgressBar.setVisibility(View.GONE);
            // Only onSetupFailed acts, and only when the listener is a BaseCompatActivity. An
            // error that already equals the error_play_audio text is shown as it is, and any other
            // non-null error is replaced by that text.
            PlayerListener onPlayerEventListener = new PlayerListener() {
                @Override
                public void onSetupStarted(PlayerInstance player, Object tagObject) {
                }

                @Override
                public void onSetupCompleted(PlayerInstance player, Object tagObject, int duration) {
                }

                @Override
                public void onStart(PlayerInstance player, Object tagObject) {
                }

                @Override
                public void onStartCompleted(final PlayerInstance player, Object tagObject) {
                }

                @Override
                public void onStop(PlayerInstance player, Object tagObject) {
                }

                @Override
                public void onStartFailed(PlayerInstance player, Object tagObject, String error) {
                }

                @Override
                public void onSetupFailed(PlayerInstance player, Object tagObject, String error) {
                    if (error != null && mListener instanceof BaseCompatActivity) {
                        if (error.equalsIgnoreCase(ResourceUtils.getString(R.string.error_play_audio))) {
                            ((BaseCompatActivity) mListener).showShortMessage(error);
                        } else {
                            ((BaseCompatActivity) mListener).showShortMessage(ResourceUtils.getString(R.string.error_play_audio));
                        }
                    }
                }

                public void onPause(PlayerInstance player, Object tagObject) {
                }

                @Override
                public void onTeardown(PlayerInstance player, Object tagObject) {
                }
            };
            if (mMessage.getAudioUrl() != null) {
                // The boolean from setupFilePlayer decides the UI. true shows the photo player
                // fab, both progress bars and the context layout; false hides the fab and the
                // bars.
                if (setupFilePlayer(mLenaPlayer, mLenaPhotoPlayerFab, mPhotoPlayerFab, mPhotoPlayInfiniteProgressBar,
                        mPhotoPlayProgressBar, contextAudioUrl, onPlayerEventListener, null,
                        null, null)) {
                    if (mLenaPhotoPlayerFab != null) mLenaPhotoPlayerFab.setVisibility(View.VISIBLE);
                    if (mPhotoPlayerFab != null) mPhotoPlayerFab.show();
                    if (mPhotoPlayInfiniteProgressBar != null)
                        mPhotoPlayInfiniteProgressBar.setVisibility(View.VISIBLE);
                    if (mPhotoPlayProgressBar != null)
                        mPhotoPlayProgressBar.setVisibility(View.VISIBLE);

                    mContextLayout.setVisibility(View.VISIBLE);
                } else {
                    if (mLenaPhotoPlayerFab != null) mLenaPhotoPlayerFab.setVisibility(View.GONE);
                    if (mPhotoPlayerFab != null) mPhotoPlayerFab.hide();
                    if (mPhotoPlayInfiniteProgressBar != null)
                        mPhotoPlayInfiniteProgressBar.setVisibility(View.GONE);
                    if (mPhotoPlayProgressBar != null)
                        mPhotoPlayProgressBar.setVisibility(View.GONE);
                }
            }
        } else {
            // When the argument or the bound audio URL is missing, only the photo player layout is
            // hidden; the progress bars and the context layout keep their state.
            if (mLenaPhotoPlayerFab != null) mLenaPhotoPlayerFab.setVisibility(View.GONE);
        }
    }

    /**
     * For the self chat it shows the notebook labels, empties the author toolbar and returns true
     * without using uid or detail. Any other case defers to LenaMessageViewHolder. mAuthorToolbar
     * and the author views must be non-null in the self-chat branch.
     */
    @Override
    public boolean setAuthorDetail(String uid, String detail) {
        if (mLenaPerson != null && mLenaPerson.getUid() != null && DatabaseRefs.getLenaUid() != null &&
                mLenaPerson.getUid().equalsIgnoreCase(DatabaseRefs.getLenaUid())) {
            // Remove call buttons and clear toolbar
            if (mAuthorToolbar.getMenu().findItem(R.id.action_call) != null) {
                mAuthorToolbar.getMenu().removeItem(R.id.action_call);
            }
            if (mAuthorToolbar.getMenu().findItem(R.id.action_video_call) != null) {
                mAuthorToolbar.getMenu().removeItem(R.id.action_video_call);
            }
            if (mAuthorToolbar.getMenu().findItem(R.id.action_gps_call) != null) {
                mAuthorToolbar.getMenu().removeItem(R.id.action_gps_call);
            }
            // Notes to self.
            mAuthorText.setText(ResourceUtils.getString(R.string.notebook));
            mAuthorDetailText.setText(ResourceUtils.getString(R.string.notebook_detail));
            mAuthorToolbar.getMenu().clear();
            mAuthorAudioIcon.setVisibility(View.GONE);
            mAuthorText.setVisibility(View.VISIBLE);
            return true;
        } else {
            return super.setAuthorDetail(uid, detail);
        }
    }

    /**
     * Handles the self chat the same way as setAuthorDetail, so the header looks the same
     * whichever of the two runs. Otherwise the superclass sets the name for uid.
     */
    @Override
    public boolean setAuthorName(String uid) {
        if (mLenaPerson != null && mLenaPerson.getUid() != null && DatabaseRefs.getLenaUid() != null &&
                mLenaPerson.getUid().equalsIgnoreCase(DatabaseRefs.getLenaUid())) {
            // Remove call buttons and clear toolbar
            if (mAuthorToolbar.getMenu().findItem(R.id.action_call) != null) {
                mAuthorToolbar.getMenu().removeItem(R.id.action_call);
            }
            if (mAuthorToolbar.getMenu().findItem(R.id.action_video_call) != null) {
                mAuthorToolbar.getMenu().removeItem(R.id.action_video_call);
            }
            if (mAuthorToolbar.getMenu().findItem(R.id.action_gps_call) != null) {
                mAuthorToolbar.getMenu().removeItem(R.id.action_gps_call);
            }
            // Notes to self.
            mAuthorText.setText(ResourceUtils.getString(R.string.notebook));
            mAuthorDetailText.setText(ResourceUtils.getString(R.string.notebook_detail));
            mAuthorToolbar.getMenu().clear();
            mAuthorAudioIcon.setVisibility(View.GONE);
            mAuthorText.setVisibility(View.VISIBLE);
            return true;
        } else {
            return super.setAuthorName(uid);
        }
    }

    @Override
    public void setContextIcon(String photoUrl) {
        // Loads only when a URL and both views exist and the photo view's context is not a
        // finishing activity. A context that is not an activity always loads.
        if (photoUrl != null && mMessagePhotoView != null && mContextLayout != null) {
            // Load the photo unless the hosting activity is finishing
            if (!(mMessagePhotoView.getContext() instanceof Activity || mMessagePhotoView.getContext() instanceof AppCompatActivity)
                    || !((Activity) mMessagePhotoView.getContext()).isFinishing()) {
                ImageLoader.loadImage(photoUrl, mMessagePhotoView);

                mContextLayout.setVisibility(View.VISIBLE);
                mMessagePhotoView.setVisibility(View.VISIBLE);
                mMessagePhotoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mMessage != null && mMessage.getPhotoUrl() != null) {
                            // The main activity is started from the application context, which
                            // requires FLAG_ACTIVITY_NEW_TASK. This happens when the lifecycle
                            // tracker reports the app not launched or LenaliActivity has no
                            // instance.
                            if (!ActivityLifecycle.getInstance().isLaunched() || !LenaliActivity.isInstantiated()) {
                                // Bring up the main activity when it is not running
                                Intent intent = new Intent(LenaliApplication.getInstance().getApplicationContext(), LenaliActivity.class);
                                intent.putExtra("request_parent", "move_to_back_requested");
                                LenaliApplication.getInstance().getApplicationContext().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                            }
                            // The full-screen viewer opens from the LenaliActivity instance, with
                            // the message key and photo URL as extras. It opens only if that
                            // instance exists when this check runs, right after any launch above.
                            if (LenaliActivity.isInstantiated()) {
                                Intent intent = new Intent(new Intent(LenaliActivity.getInstance(), MyFullScreenActivity.class));
                                intent.putExtra("context_key", mMessage.getKey());
                                intent.putExtra("image_url", mMessage.getPhotoUrl());
                                LenaliActivity.getInstance().startActivity(intent);
                            }
                        }
                    }
                });
                // Returning here keeps the photo visible. Every failed condition falls through and
                // hides it, leaving mContextLayout as it was.
                return;
            }
        }
        if (mMessagePhotoView != null) mMessagePhotoView.setVisibility(View.GONE);
    }

    @Override
    public void stop() {
        // Stops playback inside the adapter and resets and releases this holder's own player. The
        // adapter stays set, so its data callbacks and the new-item handling keep working.
        if (mAdapter != null) mAdapter.stopPlayer();
        if (mLenaPlayerFab != null) mLenaPlayerFab.onReset();
        if (mLenaPlayer != null) mLenaPlayer.release();
    }

    public void destroy() {
        // Unlike stop, this also drops the adapter. Later data callbacks and scroll events then
        // see a null adapter: the data callbacks skip their work, and the scroll listener skips
        // its new-item card handling.
        if (mAdapter != null) {
            mAdapter.stopPlayer();
            mAdapter = null;
        }
        if (mLenaPlayerFab != null) mLenaPlayerFab.onReset();
        if (mLenaPlayer != null) mLenaPlayer.release();
    }

    /**
     * These SendFragment.InputListener callbacks do nothing in this class. Setup, start, record,
     * cancel and mode events from a SendFragment have no effect unless a subclass overrides them.
     */
    @Override
    public void onSetupDone(SendFragment sendFragment, String mode, Object data) {
        // To be overridden
    }

    @Override
    public void onStartDone(SendFragment sendFragment, String mode, Object data) {
        // To be overridden
    }

    @Override
    public void onRecordDone(SendFragment sendFragment, String mode, Uri uri) {
        // To be overridden
    }

    @Override
    public void onRecordCancelled(SendFragment sendFragment, String mode, String error) {
        // To be overridden
    }

    @Override
    public void onRecordMode(SendFragment sendFragment, String mode, String error) {
        // To be overridden
    }

    public void create() {
        // To be overridden
    }
}
