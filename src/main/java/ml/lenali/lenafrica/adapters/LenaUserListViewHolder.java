/*
 * Drives a screen that shows one message (author header, photo, audio, text and social counters)
 * above a list of chat entries, finding its views through the host activity and a root view rather
 * than through its own item view. Callers fill the public configuration fields and mRootView, call
 * setupUI to look up views, wire click handlers and build the layout manager, then call
 * setupAdapter to attach the list adapter with its empty-state, new-item and scroll handling.
 * Scroll events then toggle the floating send bar, fab and new-item cards. saveInstanceState and
 * mSavedInstanceState carry the list position across recreation, and destroy stops the adapter's
 * player and releases the player widgets.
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
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.database.DatabaseError;

import ml.lenali.lenafrica.BaseCompatActivity;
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
import ml.lenali.lenafrica.models.LenaChat;
import ml.lenali.lenafrica.preferences.UserPreference;
import ml.lenali.lenaplayer.LenaPlayerFab;
import ml.lenali.lenaplayer.PlayerInstance;
import ml.lenali.lenaplayer.PlayerListener;

/**
 * Acts as a controller for the whole screen rather than as a recycled row; it implements
 * SendFragment.InputListener only to receive the send fragment's callbacks, all of which it
 * ignores.
 */
public class LenaUserListViewHolder extends LenaMessageViewHolder
        implements SendFragment.InputListener {

    public static final String TAG = "LenaChatListViewHolder";

    /**
     * Bundle key under which saveInstanceState stores the first fully visible list position, read
     * back by setupUI from mSavedInstanceState.
     */
    public static final String KEY_LAYOUT_POSITION = "layoutPosition";

    public String mRootNode;
    public String mUseKey;
    public String mUserId;
    public String mUsername;
    /**
     * Read once in setupUI; when non-null, it must hold the Integer that saveInstanceState wrote
     * under KEY_LAYOUT_POSITION.
     */
    public Bundle mSavedInstanceState;

    // CardView
    public CardView mNewItemUpCard;
    /**
     * Shown when new items arrive off-screen in the default top-to-bottom direction;
     * mNewItemUpCard plays the same role when mScrollDirection is "bottom-top".
     */
    public CardView mNewItemDownCard;
    public AppCompatTextView
            mNewItemText;

    // RecyclerView
    public RecyclerView  mRecyclerView;
    /**
     * Position restored from saved state in setupUI and passed to scrollToPosition; it stays 0
     * when there is no saved state.
     */
    public int mRecyclerViewPosition = 0;
    /**
     * Built in setupUI with stackFromEnd set, so setupAdapter must run after setupUI or the list
     * is never given the adapter and scroll listeners.
     */
    public androidx.recyclerview.widget.LinearLayoutManager mLinearLayoutManager;
    public AppCompatTextView
            mNoItemView;
    /**
     * Compared case-insensitively against "bottom-top"; that value reverses the layout and routes
     * new-item hints to the up card, while any other value or null uses the down card.
     */
    public String mScrollDirection;

    // Adapter
    public LenaChatsBaseQueryAdapter<LenaChat, LenaChatPersonViewHolder>
            mAdapter;
    /**
     * The main progress bar, not this one, is toggled while the adapter's first data arrives.
     */
    public ProgressBar mProgressBar;
    public ProgressBar mMainProgressBar;
    public LinearLayout mMainErrorLayout;
    public TextView mMainTextErrorView;
    public Button mMainButtonRetry;

    // Background bottom bars
    public View mRootView;
    public View mBottomBar;
    public FloatingActionButton mFab;
    public LinearLayout mFooterLayout;

    // Context view
    protected View mContextLayout;
    public AppCompatTextView mMessageCommentHintText;
    public View mMessageLayout;

    // Application common preference
    public UserPreference mLenaliUserPreference;

    // Send message fragment
    public SendFragment mLenaSendFragment;
    /**
     * Set by callers for the send fragment.
     */
    public int mMaxMessageLength;
    public int mMaxMessageInputRecTime;
    public String mInputMode;
    /**
     * When non-null at setupUI time, the context layout above the list starts visible; when null,
     * it starts hidden.
     */
    public String mContextKey;

    public String query;

    /**
     * Set to true when a call or video-call menu item reaches the listener, so callers can tell
     * that the user chose an action from the toolbar.
     */
    public boolean mIsActionOccurred;
    /**
     * showFab and floatFab must both be true for scrolling to show or hide the fab; showSendBar
     * and floatSendBar likewise gate the floating send bar, and showSendBar alone sets the bar's
     * starting visibility in setupUI.
     */
    public boolean showFab;
    public boolean floatFab;
    public boolean floatSendBar;
    public boolean showSendBar;

    public Activity mActivity;
    /**
     * Pagination state read by the PaginationScrollListener built in setupAdapter; currentPage
     * starts at PAGE_START and goes up by one for each loadMoreItems call.
     */
    private static final int PAGE_START   = 1;
    private boolean isLoading       = false;
    private boolean isLastPage      = false;
    private int TOTAL_PAGES         = 5;
    private int currentPage         = PAGE_START;

    /**
     * The base holder gets a throwaway View, because setupUI finds every real view through the
     * activity or mRootView. The activity must implement
     * LenaPersonViewHolder.MessageClickListener, or the cast throws ClassCastException at
     * construction.
     */
    public LenaUserListViewHolder(Activity activity) {
        super(new View(activity));
        this.mActivity = activity;
        mListener = (LenaPersonViewHolder.MessageClickListener)activity;
        mIsActionOccurred = false;
    }

    /**
     * Kept empty, and stop is a no-op override as well; setup happens in setupUI and setupAdapter.
     */
    public void create() {}

    @Override
    public void stop() {}

    /**
     * Stops and drops the adapter, then releases the players.
     */
    public void destroy() {
        // The adapter's player is stopped before the reference is dropped. The listeners
        // registered in setupAdapter all check mAdapter for null, so they do nothing once it has
        // been cleared.
        if (mAdapter != null) {
            mAdapter.stopPlayer();
            mAdapter = null;
        }
        // Both player widgets are null-checked because setupUI may not have run or may not have
        // found their layouts.
        if (mLenaPlayerFab != null) {
            mLenaPlayerFab.onReset();
        }
        if (mLenaPlayer != null) {
            mLenaPlayer.release();
        }
    }

    /**
     * The position is boxed to an Integer and stored as a Serializable, matching the Integer cast
     * that setupUI applies when reading it back.
     */
    public Bundle saveInstanceState(Bundle save) {
        save.putSerializable(KEY_LAYOUT_POSITION,
                getRecyclerViewScrollPosition());
        return save;
    }

    /**
     * Returns 0 until the list has a layout manager. Once it does, it returns
     * LinearLayoutManager's first fully visible position, which is -1 when no item is completely
     * on screen (for example an empty list, or a single row taller than the viewport).
     */
    public int getRecyclerViewScrollPosition() {
        int scrollPosition = 0;
        if (mRecyclerView != null
                && mRecyclerView.getLayoutManager() != null) {

            // Reads mLinearLayoutManager rather than the manager returned by the RecyclerView; the
            // two are the same object once setupUI has run.
            scrollPosition = mLinearLayoutManager.findFirstCompletelyVisibleItemPosition();
        }

        return scrollPosition;
    }

    /**
     * Left empty; the bottom bar's visibility is set in setupUI and changed on scroll in
     * onScrolledBottomBarHandler.
     */
    public void initializeBottomBar() {

    }

    /**
     * Each of the five SendFragment.InputListener callbacks is implemented as a no-op.
     */
    @Override
    public void onSetupDone(SendFragment fragment, String audioUrl,
                            Object input) {}

    @Override
    public void onRecordMode(SendFragment fragment, String audioUrl,
                             String input) {}

    @Override
    public void onStartDone(SendFragment fragment, String audioUrl,
                            Object input) {}

    @Override
    public void onRecordCancelled(SendFragment fragment, String audioUrl,
                                  String input) {}

    @Override
    public void onRecordDone(SendFragment fragment, String imageUrl,
                             Uri photoUri) {}

    /**
     * Called from the scroll listener in setupAdapter. A dy of zero or less (scrolling toward the
     * top, or no vertical movement) reveals the send bar, and a positive dy hides it. The fab
     * follows a different rule: it shows only when dy is zero or less and the host is a
     * LenaliActivity whose selected tab is not 0, and it hides in every other case.
     */
    protected void onScrolledBottomBarHandler(RecyclerView recyclerView, int dx, int dy) {

        // The send bar is touched only when it is both enabled and floating, and the fragment and
        // bar view both exist.
        if (this.showSendBar && this.floatSendBar
                && mLenaSendFragment != null
                && mBottomBar != null) {

            if (dy <= 0) {
                // On a LenaliActivity the send bar is shown only on tab 0; with tab 2 selected and
                // dy = -5, it is hidden even though the user scrolled up.
                if (mActivity instanceof LenaliActivity) {
                    if (((LenaliActivity) mActivity).getSelectedTab() != 0) {
                        mLenaSendFragment.setInputVisibility(View.GONE);
                        mBottomBar.setVisibility(View.GONE);
                    } else {
                        mLenaSendFragment.setInputVisibility(View.VISIBLE);
                        mBottomBar.setVisibility(View.VISIBLE);
                    }
                } else {
                    mLenaSendFragment.setInputVisibility(View.VISIBLE);
                    mBottomBar.setVisibility(View.VISIBLE);
                }
            } else {
                mLenaSendFragment.setInputVisibility(View.GONE);
                mBottomBar.setVisibility(View.GONE);
            }
        }
        // Example: on a LenaliActivity with tab 1 selected, dy = -3 shows the fab and dy = 4 hides
        // it; with tab 0 selected, the fab hides whatever the scroll direction.
        if (this.showFab && this.floatFab && mFab != null) {
            if (dy <= 0) {
                if (mActivity instanceof LenaliActivity) {
                    if (((LenaliActivity) mActivity).getSelectedTab() != 0) {
                        mFab.show();
                    } else {
                        mFab.hide();
                    }
                } else {
                    mFab.hide();
                }
            } else {
                mFab.hide();
            }
        }
    }

    /**
     * Sets the context name text.
     */
    public void setContextName(String audioUrl) {

        if (audioUrl != null
                && mContextLayout != null
                && mMessageText != null) {

            mMessageText.setText(audioUrl);
            mContextLayout.setVisibility(View.VISIBLE);
            mMessageText.setVisibility(View.VISIBLE);
            mMessageText.setOnClickListener(null);
        }
    }

    /**
     * The argument is not used; the hint always shows the fixed context_comment_hint string
     * whenever the context layout and hint view were found.
     */
    public void setContextCommentHint(String audioUrl) {

        if (mContextLayout != null
                && mMessageCommentHintText != null) {

            mMessageCommentHintText.setText(R.string.context_comment_hint);
            mContextLayout.setVisibility(View.VISIBLE);
            mMessageCommentHintText.setVisibility(View.VISIBLE);
            mMessageCommentHintText.setOnClickListener(null);
        }
    }

    /**
     * Loads the photo, shows it, and makes a tap open it full screen. The method reaches the final
     * hide step when photoUrl is null, when a view is missing, or when the photo view belongs to
     * an Activity that is finishing; both successful branches return early so the photo is not
     * then hidden.
     */
    @Override
    public void setContextIcon(String photoUrl) {

        if (photoUrl != null
                && mContextLayout != null
                && mMessagePhotoView != null) {

            // A finishing activity skips the image load, and control falls through to hide the
            // photo view.
            if (mMessagePhotoView.getContext() instanceof Activity
                    || mMessagePhotoView.getContext() instanceof AppCompatActivity) {
                Activity activity = (Activity) mMessagePhotoView.getContext();
                if (activity != null
                        && !activity.isFinishing()) {
                    ImageLoader.loadImage(photoUrl, mMessagePhotoView);
                    mContextLayout.setVisibility(View.VISIBLE);
                    mMessagePhotoView.setVisibility(View.VISIBLE);
                    mMessagePhotoView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The tap uses the currently bound mMessage, not photoUrl, so both the
                            // key and the image URL sent to the full-screen screen come from the
                            // message at the moment of the tap.
                            if (mMessage != null
                                    && mMessage.getPhotoUrl() != null) {

                                // When the app has not been launched or the main activity does not
                                // exist, LenaliActivity is started from the application context.
                                // FLAG_ACTIVITY_NEW_TASK is required by Android when starting an
                                // activity from a non-Activity context.
                                if (!ActivityLifecycle.getInstance().isLaunched()
                                        || !LenaliActivity.isInstantiated()) {
                                    Intent intent = new Intent(LenaliApplication.getInstance().getApplicationContext(),
                                            LenaliActivity.class);
                                    intent.putExtra("request_parent", "move_to_back_requested");
                                    LenaliApplication.getInstance().getApplicationContext()
                                            .startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                                }
                                // The full-screen viewer is started from the existing
                                // LenaliActivity instance, with the message key under
                                // "context_key" and the photo URL under "image_url".
                                if(LenaliActivity.isInstantiated()) {
                                    Intent fullScreenIntent = new Intent(new Intent(LenaliActivity.getInstance(),
                                            MyFullScreenActivity.class));
                                    fullScreenIntent.putExtra("context_key",
                                            mMessage.getKey());
                                    fullScreenIntent.putExtra("image_url",
                                            mMessage.getPhotoUrl());
                                    LenaliActivity.getInstance().startActivity(fullScreenIntent);
                                }
                            }
                        }
                    });
                    return;
                }
            } else {
                // Used when the photo view's context is not an Activity; it loads, shows and wires
                // the photo the same way, without the finishing check.
                ImageLoader.loadImage(photoUrl, mMessagePhotoView);
                mContextLayout.setVisibility(View.VISIBLE);
                mMessagePhotoView.setVisibility(View.VISIBLE);
                mMessagePhotoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mMessage != null
                                && mMessage.getPhotoUrl() != null) {

                            if (mMessage != null
                                    && mMessage.getPhotoUrl() != null) {

                                if (!ActivityLifecycle.getInstance().isLaunched()
                                        || !LenaliActivity.isInstantiated()) {
                                    Intent intent = new Intent(LenaliApplication.getInstance().getApplicationContext(),
                                            LenaliActivity.class);
                                    intent.putExtra("request_parent", "move_to_back_requested");
                                    LenaliApplication.getInstance().getApplicationContext()
                                            .startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                                }
                                if(LenaliActivity.isInstantiated()) {
                                    Intent fullScreenIntent = new Intent(new Intent(LenaliActivity.getInstance(),
                                            MyFullScreenActivity.class));
                                    fullScreenIntent.putExtra("context_key",
                                            mMessage.getKey());
                                    fullScreenIntent.putExtra("image_url",
                                            mMessage.getPhotoUrl());
                                    LenaliActivity.getInstance().startActivity(fullScreenIntent);
                                }
                            }
                        }
                    }
                });
                return;
            }
        }
        if (mMessagePhotoView != null) {
            mMessagePhotoView.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the photo player controls only when an audio URL is passed and the bound message has
     * one of its own. The player is then set up with the message's URL, not the argument. If
     * either URL is null, the only change is hiding the photo player layout.
     */
    public void setContextAudio(final String audioUrl) {

        // Both the argument and the message's audio url must be non-null, and the player is set up
        // with the message's audio url.
        if (audioUrl != null
                && mMessage != null
                && mMessage.getAudioUrl() != null) {

            // Both progress bars are hidden first, so a setup that fails leaves no stale progress
            // shown; a successful setup makes them visible again below.
            mPhotoPlayProgressBar.setVisibility(View.GONE);
            mPhotoPlayInfiniteProgressBar.setVisibility(View.GONE);

            // Reports audio setup failures to the hosting activity
            PlayerListener playerListener = new PlayerListener() {

                @Override
                public void onSetupCompleted(PlayerInstance player, Object snapshot,
                                             int index) {}

                @Override
                public void onStart(PlayerInstance player, Object snapshot) {}

                @Override
                public void onStop(PlayerInstance player, Object snapshot) {}

                public void onPause(PlayerInstance player, Object snapshot) {}

                @Override
                public void onStartFailed(PlayerInstance player, Object snapshot,
                                          String errMsg) {}

                @Override
                public void onSetupFailed(PlayerInstance player, Object snapshot,
                                          String errMsg) {

                    // A message is shown only when the listener (the host activity from the
                    // constructor) is a BaseCompatActivity.
                    if (errMsg != null
                            && mListener instanceof BaseCompatActivity) {

                        // When errMsg matches the error_play_audio string (ignoring case), the
                        // player's own text is shown; any other error text is replaced by
                        // error_play_audio, so the user sees that message either way.
                        if (errMsg.equalsIgnoreCase(ResourceUtils.getString(R.string.error_play_audio))) {
                            ((BaseCompatActivity)mListener).showShortMessage(errMsg);
                        } else {
                            ((BaseCompatActivity)mListener).showShortMessage(ResourceUtils.getString(R.string.error_play_audio));
                        }
                    }
                }

                @Override
                public void onSetupStarted(PlayerInstance player, Object snapshot) {}

                @Override
                public void onStartCompleted(PlayerInstance player, Object snapshot) {}

                @Override
                public void onTeardown(PlayerInstance player, Object snapshot) {}
            };
            if (mMessage.getAudioUrl() != null) {

                // setupFilePlayer returns whether the player could be set up. On true, the fab,
                // its progress bars and the context layout are shown; on false, every photo player
                // control is hidden.
                if (super.setupFilePlayer(mLenaPlayer, mLenaPhotoPlayerFab,
                        mPhotoPlayerFab, mPhotoPlayInfiniteProgressBar,
                        mPhotoPlayProgressBar, mMessage.getAudioUrl(),
                        playerListener, null, null, null)) {
                    if (mLenaPhotoPlayerFab != null) {
                        mLenaPhotoPlayerFab.setVisibility(View.VISIBLE);
                    }
                    if (mPhotoPlayerFab != null) {
                        mPhotoPlayerFab.show();
                    }
                    if (mPhotoPlayInfiniteProgressBar != null) {
                        mPhotoPlayInfiniteProgressBar.setVisibility(View.VISIBLE);
                    }
                    if (mPhotoPlayProgressBar != null) {
                        mPhotoPlayProgressBar.setVisibility(View.VISIBLE);
                    }
                    // The context layout is used here without a null check, so it must have been
                    // found in setupUI before audio is set.
                    mContextLayout.setVisibility(View.VISIBLE);
                } else {
                    if (mLenaPhotoPlayerFab != null) {
                        mLenaPhotoPlayerFab.setVisibility(View.GONE);
                    }
                    if (mPhotoPlayerFab != null) {
                        mPhotoPlayerFab.hide();
                    }
                    if (mPhotoPlayInfiniteProgressBar != null) {
                        mPhotoPlayInfiniteProgressBar.setVisibility(View.GONE);
                    }
                    if (mPhotoPlayProgressBar != null) {
                        mPhotoPlayProgressBar.setVisibility(View.GONE);
                    }
                }
            }
        } else if (mLenaPhotoPlayerFab != null) {
            mLenaPhotoPlayerFab.setVisibility(View.GONE);
        }
    }

    /**
     * Stores the adapter and, if the empty-state view and list exist, hides both behind the main
     * progress bar until the adapter reports data or an error. It then attaches the adapter and
     * its scroll listeners. It must run after setupUI, since it relies on the views and the layout
     * manager found or built there.
     */
    public void setupAdapter(LenaChatsBaseQueryAdapter<LenaChat, LenaChatPersonViewHolder> adapter) {

        mAdapter = adapter;

        if (mAdapter != null
                && mNoItemView != null
                && mRecyclerView != null) {
            mMainProgressBar.setVisibility(View.VISIBLE);
            mNoItemView.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.GONE);

            // Data arrival and database errors both end the loading state the same way. With 3
            // items, the list shows and the empty view hides; with 0 items, the empty view shows
            // in place of the list.
            mAdapter.setLenaChangeEventListener(new LenaChangeEventListener() {
                @Override
                public void onDataChanged() {
                    if (mAdapter != null
                            && mNoItemView != null
                            && mRecyclerView != null
                            && mMainProgressBar != null) {

                        mMainProgressBar.setVisibility(View.GONE);

                        if (mAdapter.getItemCount() > 0) {
                            mNoItemView.setVisibility(View.GONE);
                            mRecyclerView.setVisibility(View.VISIBLE);
                        } else {
                            mNoItemView.setVisibility(View.VISIBLE);
                            mRecyclerView.setVisibility(View.GONE);
                        }
                    }
                }

                @Override
                public void onError(@NonNull DatabaseError databaseError) {
                    if (mAdapter != null
                            && mNoItemView != null
                            && mRecyclerView != null
                            && mMainProgressBar != null) {

                        mMainProgressBar.setVisibility(View.GONE);

                        if (mAdapter.getItemCount() > 0) {
                            mNoItemView.setVisibility(View.GONE);
                            mRecyclerView.setVisibility(View.VISIBLE);
                        } else {
                            mNoItemView.setVisibility(View.VISIBLE);
                            mRecyclerView.setVisibility(View.GONE);
                        }
                    }
                }
            });
            // This observer decides, for each insertion, whether to follow the new item or to
            // signal it with a new-item card.
            mAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onChanged() {
                    super.onChanged();
                    if (LenaUserListViewHolder.this.mAdapter != null
                            && LenaUserListViewHolder.this.mNoItemView != null
                            && LenaUserListViewHolder.this.mRecyclerView == null) {
                    }
                }

                @Override
                public void onItemRangeInserted(int positionStart, int itemCount) {
                    super.onItemRangeInserted(positionStart, itemCount);
                    if (LenaUserListViewHolder.this.mAdapter != null
                            && LenaUserListViewHolder.this.mNoItemView != null
                            && LenaUserListViewHolder.this.mRecyclerView != null) {
                        int friendlyMessageCount = LenaUserListViewHolder.this.mAdapter.getItemCount();
                        // -1 means nothing is fully visible, which is treated as the first load,
                        // so the list jumps to the inserted item.
                        int lastVisiblePosition = LenaUserListViewHolder.this.mLinearLayoutManager
                                .findLastCompletelyVisibleItemPosition();
                        // If the recycler view is initially being loaded or the
                        // user is at the bottom of the list, scroll to the bottom
                        // of the list to show the newly added message.
                        if (lastVisiblePosition == -1 ||
                                (positionStart >= (friendlyMessageCount - 1) &&
                                        lastVisiblePosition == (positionStart - 1))) {
                            LenaUserListViewHolder.this.mRecyclerView.scrollToPosition(positionStart);
                            // The card to toggle depends on layout direction: the up card for a
                            // reversed "bottom-top" list, the down card otherwise. Both cards are
                            // used here without null checks, so they must have been found in
                            // setupUI.
                            if (mScrollDirection != null
                                    && mScrollDirection.equalsIgnoreCase("bottom-top")) {
                                mNewItemUpCard.setVisibility(View.GONE);
                            } else {
                                mNewItemDownCard.setVisibility(View.GONE);
                            }
                        }else if(LenaUserListViewHolder.this.mAdapter.getItemCount() > 1 ){
                            if (mScrollDirection != null
                                    && mScrollDirection.equalsIgnoreCase("bottom-top")) {
                                mNewItemUpCard.setVisibility(View.VISIBLE);
                            } else {
                                mNewItemDownCard.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }

                // Removals need no handling here; the empty state is refreshed through the
                // change-event listener instead.
                @Override
                public void onItemRangeRemoved(int positionStart, int itemCount) {
                    super.onItemRangeRemoved(positionStart, itemCount);
                }
            });
            // The adapter, animator and scroll listeners are attached only when setupUI has built
            // the layout manager.
            if (mRecyclerView != null
                    && mLinearLayoutManager != null) {

                mRecyclerView.setItemAnimator(new DefaultItemAnimator());
                mRecyclerView.setAdapter(mAdapter);

                // loadMoreItems only marks a load in progress and advances currentPage. isLoading,
                // isLastPage and TOTAL_PAGES (5) are what the listener reads through these
                // overrides.
                mRecyclerView.addOnScrollListener(new PaginationScrollListener(mLinearLayoutManager) {
                    @Override
                    protected void loadMoreItems() {
                        isLoading = true;
                        currentPage += 1;
                    }

                    @Override
                    public int getTotalPageCount() {
                        return TOTAL_PAGES;
                    }

                    @Override
                    public boolean isLastPage() {
                        return isLastPage;
                    }

                    @Override
                    public boolean isLoading() {
                        return isLoading;
                    }
                });

                // The second scroll listener is added only if both new-item cards exist, since it
                // hides them without checking.
                if (mLinearLayoutManager != null
                        && mNewItemUpCard != null
                        && mNewItemDownCard != null) {

                    mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                            super.onScrolled(recyclerView, dx, dy);
                            onScrolledBottomBarHandler(recyclerView, dx, dy);
                            int friendlyMessageCount = mAdapter.getItemCount();
                            int lastVisiblePosition =
                                    mLinearLayoutManager.findLastCompletelyVisibleItemPosition();
                            // Hide the new item card once the end of the list is visible.
                            if (lastVisiblePosition == -1 || (lastVisiblePosition >= (friendlyMessageCount - 1))) {
                                if (mScrollDirection != null
                                        && mScrollDirection.equalsIgnoreCase("bottom-top")) {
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
     * The expanded title is drawn transparent, so the fixed "Comments" title appears only in black
     * once the toolbar collapses.
     */
    public void setupCollapsingToolbar(CollapsingToolbarLayout collapsingToolbar) {

        collapsingToolbar.setTitle("Comments");
        collapsingToolbar.setCollapsedTitleTextColor(Color.BLACK);
        collapsingToolbar.setExpandedTitleColor(Color.TRANSPARENT);
    }

    /**
     * Navigation always calls the host's onBackPressed. The menu is cleared and re-inflated on
     * each call, so calling this again does not duplicate items, and the call items are then shown
     * or hidden for the bound message.
     */
    @Override
    public void setupToolbar(Toolbar toolbar) {

        if (toolbar != null) {
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mActivity.onBackPressed();
                }
            });
            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Both call actions pass the message key as the id, or the person's uid when
                    // no message is bound. They are consumed (return true) even when the listener
                    // or person is missing, so they never fall through to other handlers.
                    switch(item.getItemId()) {
                        case R.id.action_video_call:
                            if (mListener != null && mLenaPerson != null) {
                                mListener.onMessageAuthorVideoCall(
                                        mLenaPerson,
                                        (mMessage != null)? mMessage.getKey() : mLenaPerson.getUid(),
                                        mMessage
                                );
                                mIsActionOccurred = true;
                            }
                            return true;
                        case R.id.action_call:
                            if (mListener != null && mLenaPerson != null) {
                                mListener.onMessageAuthorCall(
                                        mLenaPerson,
                                        (mMessage != null)? mMessage.getKey() : mLenaPerson.getUid(),
                                        mMessage
                                );
                                mIsActionOccurred = true;
                            }
                            return true;
                        default:
                            return false;
                    }
                }
            });
            if (toolbar.getMenu() != null) {
                toolbar.getMenu().clear();
                toolbar.inflateMenu(R.menu.menu_lenachat_toolbar);
                // When the bound message was written by the current user (its uid matches
                // DatabaseRefs.getLenaUid() ignoring case), calling oneself is not offered and the
                // chat item is retitled as the notebook; any other or missing author gets the call
                // items and the normal chat title.
                if (mMessage != null
                        && mMessage.getUid() != null
                        && mMessage.getUid().equalsIgnoreCase(DatabaseRefs.getLenaUid())) {

                    if (toolbar.getMenu().findItem(R.id.action_call) != null) {
                        toolbar.getMenu().findItem(R.id.action_call).setVisible(false);
                    }
                    if (toolbar.getMenu().findItem(R.id.action_video_call) != null) {
                        toolbar.getMenu().findItem(R.id.action_video_call).setVisible(false);
                    }
                    if (toolbar.getMenu().findItem(R.id.action_chat) != null) {
                        toolbar.getMenu().findItem(R.id.action_chat).setTitle(R.string.notebook);
                    }
                } else {
                    if (toolbar.getMenu().findItem(R.id.action_call) != null) {
                        toolbar.getMenu().findItem(R.id.action_call).setVisible(true);
                    }
                    if (toolbar.getMenu().findItem(R.id.action_video_call) != null) {
                        toolbar.getMenu().findItem(R.id.action_video_call).setVisible(true);
                    }
                    if (toolbar.getMenu().findItem(R.id.action_chat) != null) {
                        toolbar.getMenu().findItem(R.id.action_chat).setTitle(R.string.content_description_chat);
                    }
                }
            }
        }
    }

    /**
     * Returns true whenever the person and both uids are non-null, whether or not they match. Only
     * a match rewrites the header to the notebook strings, strips the call items and hides the
     * audio icon.
     */
    protected boolean setCurrentUserName() {

        if (mLenaPerson != null) {
            if (mLenaPerson.getUid() != null
                    && DatabaseRefs.getLenaUid() != null) {

                if (mLenaPerson.getUid().equalsIgnoreCase(DatabaseRefs.getLenaUid())) {
                    // The call items are removed one by one and then the whole menu is cleared, so
                    // for the user's own entry the author toolbar ends up with no items.
                    if (mAuthorToolbar.getMenu().findItem(R.id.action_call) != null) {
                        mAuthorToolbar.getMenu().removeItem(R.id.action_call);
                    }
                    if (mAuthorToolbar.getMenu().findItem(R.id.action_video_call) != null) {
                        mAuthorToolbar.getMenu().removeItem(R.id.action_video_call);
                    }
                    mAuthorText.setText(ResourceUtils.getString(R.string.notebook));
                    mAuthorDetailText.setText(ResourceUtils.getString(R.string.notebook_detail));
                    mAuthorToolbar.getMenu().clear();
                    mAuthorAudioIcon.setVisibility(View.GONE);
                }
                mAuthorText.setVisibility(View.VISIBLE);

                return true;
            }
        }

        return false;
    }

    /**
     * For the current user's own entry, the given name is replaced by the notebook title and
     * detail, and true is returned without calling the base class. Every other case, including a
     * null person or uid, defers to the base implementation.
     */
    @Override
    public boolean setAuthorName(String name) {

        if (mLenaPerson != null) {
            if (mLenaPerson.getUid() != null
                    && DatabaseRefs.getLenaUid() != null) {

                if (mLenaPerson.getUid().equalsIgnoreCase(DatabaseRefs.getLenaUid())) {
                    if (mAuthorToolbar.getMenu().findItem(R.id.action_call) != null) {
                        mAuthorToolbar.getMenu().removeItem(R.id.action_call);
                    }
                    if (mAuthorToolbar.getMenu().findItem(R.id.action_video_call) != null) {
                        mAuthorToolbar.getMenu().removeItem(R.id.action_video_call);
                    }
                    mAuthorText.setText(ResourceUtils.getString(R.string.notebook));
                    mAuthorDetailText.setText(ResourceUtils.getString(R.string.notebook_detail));
                    mAuthorToolbar.getMenu().clear();
                    mAuthorAudioIcon.setVisibility(View.GONE);
                    mAuthorText.setVisibility(View.VISIBLE);

                    return true;
                }
            }
        }

        return super.setAuthorName(name);
    }

    /**
     * Same own-entry override as setAuthorName, but each view is null-checked before use;
     * secondaryDetail and authorDetail are ignored in that case.
     */
    @Override
    public boolean setAuthorDetail(String authorDetail, String secondaryDetail) {

        if (mLenaPerson != null) {
            if (mLenaPerson.getUid() != null
                    && DatabaseRefs.getLenaUid() != null) {

                if (mLenaPerson.getUid().equalsIgnoreCase(DatabaseRefs.getLenaUid())) {
                    if (mAuthorToolbar.getMenu().findItem(R.id.action_call) != null) {
                        mAuthorToolbar.getMenu().removeItem(R.id.action_call);
                    }
                    if (mAuthorToolbar.getMenu().findItem(R.id.action_video_call) != null) {
                        mAuthorToolbar.getMenu().removeItem(R.id.action_video_call);
                    }
                    if (mAuthorText != null) {
                        mAuthorText.setText(ResourceUtils.getString(R.string.notebook));
                    }
                    if (mAuthorDetailText != null) {
                        mAuthorDetailText.setText(ResourceUtils.getString(R.string.notebook_detail));
                    }
                    if (mAuthorToolbar != null) {
                        mAuthorToolbar.getMenu().clear();
                    }
                    if (mAuthorAudioIcon != null) {
                        mAuthorAudioIcon.setVisibility(View.GONE);
                    }
                    if (mAuthorText != null) {
                        mAuthorText.setVisibility(View.VISIBLE);
                    }

                    return true;
                }
            }
        }

        return super.setAuthorDetail(authorDetail, secondaryDetail);
    }

    /**
     * Must run after mRootView, showSendBar, mContextKey, mScrollDirection and mSavedInstanceState
     * are set, because it reads them all. It looks up the message header views on the activity and
     * the list views on mRootView, wires the social icons to the click listener, and builds the
     * layout manager that setupAdapter depends on.
     */
    @Override
    public void setupUI() {

        if (mActivity != null) {
            mIconView = mActivity.findViewById(R.id.message_author_icon);
            mAuthorText = mActivity.findViewById(R.id.message_author_name);
            mAuthorDetailText = mActivity.findViewById(R.id.message_author_detail);
            mAuthorTextLayout = mActivity.findViewById(R.id.message_author_layout);
            mAuthorAudioIcon = mActivity.findViewById(R.id.message_author_audio_icon);

            // Each player fab layout contains children with the same ids (play_fab,
            // play_infinite_progress, play_progress). They are therefore looked up inside their
            // own layout, so the author, photo and audio players each get their own controls.
            mLenaAuthorPlayerFab = mActivity.findViewById(R.id.author_player_fab_layout);
            if(mLenaAuthorPlayerFab != null) {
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
            if(mLenaAudioPlayerFab != null) {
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
            // The author toolbar gets its menu and navigation here, except on
            // LenaPeopleDetailsActivity, where it is left as that screen sets it up.
            if (mAuthorToolbar != null) {
                if (!(mActivity instanceof LenaPeopleDetailsActivity)) {
                    setupToolbar(mAuthorToolbar);
                }
            }

            mLikeIcon = mActivity.findViewById(R.id.message_like_icon);
            if (mLikeIcon != null) {
                mLikeIcon.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Like the other icons, a tap does nothing until a person is bound.
                                if (mLenaPerson != null) {
                                    // The like action passes only the person and the id, with the
                                    // message key preferred over the person's uid, while the other
                                    // social actions also pass the message itself.
                                    mListener.onMessageLike(mLenaPerson,
                                            (mMessage != null)? mMessage.getKey() : mLenaPerson.getUid());
                                }
                            }
                        }
                );
            }
            mCommentIcon = mActivity.findViewById(R.id.message_comment_icon);
            if (mCommentIcon != null) {
                mCommentIcon.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (mLenaPerson != null) {
                                    mListener.onMessageComment(mLenaPerson,
                                            (mMessage != null)? mMessage.getKey() : mLenaPerson.getUid(),
                                            mMessage
                                    );
                                }
                            }
                        }
                );
            }
            mAudioCommentIcon = mActivity.findViewById(R.id.message_audio_comment_icon);
            if (mAudioCommentIcon != null) {
                mAudioCommentIcon.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (mLenaPerson != null) {
                                    mListener.onMessageAudioComment(mLenaPerson,
                                            (mMessage != null)? mMessage.getKey() : mLenaPerson.getUid(),
                                            mMessage
                                    );
                                }
                            }
                        }
                );
            }
            mShareIcon = mActivity.findViewById(R.id.message_share_icon);
            if (mShareIcon != null) {
                mShareIcon.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (mLenaPerson != null) {
                                    mListener.onMessageShare(mLenaPerson,
                                            (mMessage != null)? mMessage.getKey() : mLenaPerson.getUid(),
                                            mMessage
                                    );
                                }
                            }
                        }
                );
            }
            mViewedIcon = mActivity.findViewById(R.id.message_viewed_icon);
            if (mViewedIcon != null) {
                mViewedIcon.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (mLenaPerson != null) {
                                    mListener.onMessageViewed(mLenaPerson,
                                            (mMessage != null)? mMessage.getKey() : mLenaPerson.getUid(),
                                            mMessage
                                    );
                                }
                            }
                        }
                );
            }
            mLenaliUserPreference = UserPreference.getInstance();
            // mRootView is used without a null check, so it must be assigned before setupUI runs.
            mNewItemUpCard = mRootView.findViewById(R.id.new_item_up_card);
            mNewItemDownCard = mRootView.findViewById(R.id.new_item_down_card);
            mNewItemText = mRootView.findViewById(R.id.new_item_text);
            mRecyclerView = mRootView.findViewById(R.id.messages_recycler_view);
            mNoItemView = mRootView.findViewById(R.id.no_items);
            mBottomBar = mRootView.findViewById(R.id.bottom_bar);
            if (mBottomBar != null) {
                // The bottom bar starts visible only when showSendBar is true; after that,
                // onScrolledBottomBarHandler may change it while the list scrolls.
                mBottomBar.setVisibility((showSendBar) ? View.VISIBLE : View.GONE);
            }
            mMainProgressBar = mRootView.findViewById(R.id.main_progress);
            mMainErrorLayout = mRootView.findViewById(R.id.error_layout);
            mMainButtonRetry = mRootView.findViewById(R.id.error_btn_retry);
            mMainTextErrorView = mRootView.findViewById(R.id.error_txt_cause);
            mContextLayout = mActivity.findViewById(R.id.context_layout);
            // The context area starts visible only for screens given a context key; setContextIcon
            // and the other context setters can show it later.
            if (mContextKey != null) {
                if (mContextLayout != null) {
                    mContextLayout.setVisibility(View.VISIBLE);
                }
            } else {
                if (mContextLayout != null) {
                    mContextLayout.setVisibility(View.GONE);
                }
            }
            mFab = mActivity.findViewById(R.id.fab);
            mFooterLayout = mActivity.findViewById(R.id.footerAd);

            Toolbar toolbar = mActivity.findViewById(R.id.toolbar);
            if (toolbar != null
                    && mActivity instanceof AppCompatActivity) {
                ((AppCompatActivity)mActivity).setSupportActionBar(toolbar);
            }
            // The keyboard stays hidden when the screen opens, even if a text field receives
            // focus.
            mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            mLinearLayoutManager =
                    new LinearLayoutManager(mActivity);
            // Stacking from the end fills the list from the bottom, so short lists sit next to the
            // send bar. "bottom-top" also reverses item order, which is why the insert handler
            // then uses the up card.
            mLinearLayoutManager.setStackFromEnd(true);
            if (mScrollDirection != null
                    && mScrollDirection.equalsIgnoreCase("bottom-top")) {
                mLinearLayoutManager.setReverseLayout(true);
            }
            this.mRecyclerView.setLayoutManager(mLinearLayoutManager);
            if(mSavedInstanceState != null) {
                // Restores the first fully visible position saved by saveInstanceState; the saved
                // value can be -1 when no item was fully visible at save time.
                mRecyclerViewPosition = (Integer) mSavedInstanceState.getSerializable(KEY_LAYOUT_POSITION);
                this.mRecyclerView.scrollToPosition(mRecyclerViewPosition);
            }
        }
    }
}
