/*
 * Drives a whole message screen from an activity. It looks up header, media, list, send-bar and
 * error views from the activity and mRootView, builds the author toolbar menu for the current
 * input mode, and wires a paginated Firebase adapter into a RecyclerView. The expected order is to
 * set the mode, direction and flag fields, then call setupUI, then setupAdapter, because
 * setupAdapter relies on the recycler view, layout manager and new-item cards that setupUI finds.
 * Adapter events switch between the progress, empty, list and error views, while scroll callbacks
 * toggle the new-item cards, send bar and FAB. stop and destroy release the shared player state.
 */
package ml.lenali.lenafrica.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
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
import ml.lenali.lenafrica.LenaliCommentsActivity;
import ml.lenali.lenafrica.MyFullScreenActivity;
import ml.lenali.lenafrica.R;
import ml.lenali.lenafrica.SendFragment;
import ml.lenali.lenafrica.core.utils.ActivityLifecycle;
import ml.lenali.lenafrica.core.utils.ResourceUtils;
import ml.lenali.lenafrica.preferences.UserPreference;
import ml.lenali.lenaplayer.PlayerInstance;
import ml.lenali.lenaplayer.PlayerListener;

/**
 * View holder that binds the message list screen of an activity.
 */
public class LenaMessagesListViewHolder extends LenaMessageViewHolder implements SendFragment.InputListener{

    public static final String TAG = "MessagesListHolder";
    public String mRootNode;
    /**
     * When non-null, setupUI shows the context layout; when null, setupUI hides it.
     */
    public String mContextKey;

    /**
     * Container for the list, new-item cards, bottom bar and error views. It must be set before
     * setupUI, which dereferences it without a null check.
     */
    public View mRootView;
    /**
     * Host activity: the source of the header views, toolbar, FAB and window, and the object the
     * constructor casts to the click listener.
     */
    public Activity mActivity;
    /**
     * Panel above the list that setContextIcon, setContextAudio, setContextName and
     * setContextCommentHint make visible whenever they put content in it.
     */
    protected View mContextLayout;
    public View mMessageLayout;
    public AppCompatTextView mMessageCommentHintText;


    /**
     * Send bar container. setupUI sets its visibility from showSendBar, and scrolling then flips
     * it when the bar floats.
     */
    public View mBottomBar;
    public SendFragment mLenaSendFragment;
    /**
     * Only the value "bottom-top", in any case, changes behaviour: it reverses the layout and
     * makes the up card, not the down card, the new-item indicator.
     */
    public String mScrollDirection;
    public int mMaxMessageLength;
    public int mMaxMessageInputRecTime;

    /**
     * New-item indicators, shown when items arrive off-screen and hidden once the end of the list
     * is reached; mScrollDirection picks which one is used.
     */
    public CardView mNewItemUpCard;
    public  CardView mNewItemDownCard;
    public  AppCompatTextView mNewItemText;
    public  RecyclerView mRecyclerView;
    public  AppCompatTextView mNoItemView;
    public  ProgressBar mProgressBar;
    /**
     * Position to restore, read from mSavedInstanceState in setupUI.
     */
    public int mRecyclerViewPosition = 0;
    public  String mUserId;
    public  String mUserKey;
    public  String mUsername;

    public LinearLayout mMainErrorLayout;
    public ProgressBar mMainProgressBar;
    public Button mMainButtonRetry;
    public TextView mMainTextErrorView;

    public FloatingActionButton mFab;
    public LinearLayout mFooterLayout;
    /**
     * Read once in setupUI to restore the list position written by saveInstanceState.
     */
    public Bundle mSavedInstanceState;
    /**
     * Compared ignoring case against "feed", "comments", "nodeUsers" and "chat". It must be
     * non-null before setupToolbar runs and before the author methods reach their mode check,
     * since equalsIgnoreCase is called on it.
     */
    public String mInputMode;
    public String query;
    /**
     * showSendBar decides whether the bar is visible at all; floatSendBar also lets scrolling hide
     * and reveal it. The FAB pair of flags works the same way.
     */
    public boolean floatSendBar;
    public boolean showSendBar;
    public boolean floatFab;
    public boolean showFab;
    /**
     * Paginated list adapter. destroy sets this to null, which makes every adapter callback
     * installed by setupAdapter return early.
     */
    public FirebasePaginationAdapter<Object, LenaMessageViewHolder> mAdapter;
    /**
     * Created in setupUI with stackFromEnd, and used to find visible positions for scrolling and
     * the new-item cards.
     */
    public LinearLayoutManager mLinearLayoutManager;

    public UserPreference mLenaliUserPreference;

    /**
     * Stores the first completely visible item position under KEY_LAYOUT_POSITION and returns the
     * same bundle. The value is 0 when there is no list and -1 when no item is completely visible;
     * setupUI scrolls back to it.
     */
    public Bundle saveInstanceState(Bundle state) {

        state.putSerializable(KEY_LAYOUT_POSITION, getRecyclerViewScrollPosition());
        return state;
    }

    public void retryPageLoad() {
        loadNextPage();
    }

    /**
     * Configures a toolbar for the current mInputMode, which must be non-null. Feed mode shows no
     * navigation icon; every other mode shows a back arrow that calls the activity's
     * onBackPressed. The menu is then cleared and rebuilt from a menu resource chosen by mode,
     * with item visibility set by host activity and by whether the bound message is the current
     * user's own.
     */
    @Override
    public void setupToolbar(Toolbar mToolbar) {
        if (mToolbar != null) {

            if (mInputMode.equalsIgnoreCase("feed")) {
                mToolbar.setNavigationIcon(null);
                mToolbar.setNavigationOnClickListener(null);
            } else {
                mToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
                mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mActivity.onBackPressed();
                    }
                });
            }

            // Chat, voice, call, video call and delete go to mListener, but only when both the
            // listener and the person exist. Search and done are consumed; any other item returns
            // false so the toolbar can pass it on.
            mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    switch (menuItem.getItemId()) {

                        case R.id.action_chat:
                            // The key sent is the message key, or the person's uid when no message
                            // is bound. Every forwarded action here uses this fallback, as do the
                            // social-bar clicks in setupUI.
                            if (mListener != null && mLenaPerson != null)
                                mListener.onMessageAuthorChat(mLenaPerson, mMessage != null? mMessage.getKey():mLenaPerson.getUid(), mMessage);
                            return true;
                        case R.id.action_voice:
                            if (mListener != null && mLenaPerson != null)
                                mListener.onMessageAuthorAudioChat(mLenaPerson, mMessage != null? mMessage.getKey():mLenaPerson.getUid(), mMessage);
                            return true;

                        case R.id.action_call:
                            if (mListener != null && mLenaPerson != null)
                                mListener.onMessageAuthorCall(mLenaPerson, mMessage != null? mMessage.getKey():mLenaPerson.getUid(), mMessage);
                            return true;

                        case R.id.action_video_call:
                            if (mListener != null && mLenaPerson != null)
                                mListener.onMessageAuthorVideoCall(mLenaPerson, mMessage != null? mMessage.getKey():mLenaPerson.getUid(), mMessage);
                            return true;

                        case R.id.action_delete:
                            if (mListener != null && mLenaPerson != null)
                                mListener.onMessageDelete(mLenaPerson, mMessage != null? mMessage.getKey():mLenaPerson.getUid(), mMessage);
                            return true;

                        // Returning true marks these as handled, though no other action is taken.
                        case R.id.action_search:
                            return true;
                        case R.id.action_done:
                            return true;

                        default:
                            return false;
                    }
                }

            });

            // inflateMenu adds to whatever is already in the menu, so clearing first keeps
            // repeated calls from duplicating items.
            if (mToolbar.getMenu() != null) {
                mToolbar.getMenu().clear();

                // Feed mode uses the message menu, comments and nodeUsers share the comments menu,
                // and every other mode uses the people menu. Each branch runs the same visibility
                // pass; feed also toggles delete, and comments and nodeUsers also hide alert.
                if (mInputMode.equalsIgnoreCase("feed")) {
                    mToolbar.inflateMenu(R.menu.menu_message_toolbar);
                    // Hide and alert are hidden inside the people-details and comments activities.
                    // findItem is checked before each change because not every menu carries every
                    // item.
                    if (mActivity instanceof LenaPeopleDetailsActivity || mActivity instanceof LenaliCommentsActivity) {
                        if (mToolbar.getMenu().findItem(R.id.action_hide) != null) {
                            mToolbar.getMenu().findItem(R.id.action_hide).setVisible(false);
                        }
                        if (mToolbar.getMenu().findItem(R.id.action_alert) != null) {
                            mToolbar.getMenu().findItem(R.id.action_alert).setVisible(false);
                        }
                    }
                    // Own message: the author uid matches DatabaseRefs.getLenaUid(), ignoring
                    // case. Delete is offered, call and video call are hidden, and chat is
                    // relabelled with the notebook string. A null message or uid falls through to
                    // the else branch.
                    if (mMessage != null && mMessage.getUid() != null && mMessage.getUid().equalsIgnoreCase(DatabaseRefs.getLenaUid())) {
                        if (mToolbar.getMenu().findItem(R.id.action_delete) != null) {
                            mToolbar.getMenu().findItem(R.id.action_delete).setVisible(true);
                        }

                        if (mToolbar.getMenu().findItem(R.id.action_call) != null) {
                            mToolbar.getMenu().findItem(R.id.action_call).setVisible(false);
                        }

                        if (mToolbar.getMenu().findItem(R.id.action_video_call) != null) {
                            mToolbar.getMenu().findItem(R.id.action_video_call).setVisible(false);
                        }

                        if (mToolbar.getMenu().findItem(R.id.action_chat) != null) {
                            mToolbar.getMenu().findItem(R.id.action_chat).setTitle(R.string.notebook);
                        }

                    } else {
                        // Someone else's message: delete is hidden, call and video call are shown,
                        // and chat gets its normal label.
                        if (mToolbar.getMenu().findItem(R.id.action_delete) != null) {
                            mToolbar.getMenu().findItem(R.id.action_delete).setVisible(false);
                        }

                        if (mToolbar.getMenu().findItem(R.id.action_call) != null) {
                            mToolbar.getMenu().findItem(R.id.action_call).setVisible(true);
                        }

                        if (mToolbar.getMenu().findItem(R.id.action_video_call) != null) {
                            mToolbar.getMenu().findItem(R.id.action_video_call).setVisible(true);
                        }

                        if (mToolbar.getMenu().findItem(R.id.action_chat) != null) {
                            mToolbar.getMenu().findItem(R.id.action_chat).setTitle(R.string.content_description_chat);
                        }
                    }
                } else if (mInputMode.equalsIgnoreCase("comments")) {
                    // Comments mode uses the same own-message check as feed but has no delete
                    // toggle. Alert is hidden at the end whatever the host activity is.
                    mToolbar.inflateMenu(R.menu.menu_lenacomments_toolbar);
                    if (mActivity instanceof LenaPeopleDetailsActivity || mActivity instanceof LenaliCommentsActivity) {
                        if (mToolbar.getMenu().findItem(R.id.action_hide) != null) {
                            mToolbar.getMenu().findItem(R.id.action_hide).setVisible(false);
                        }
                        if (mToolbar.getMenu().findItem(R.id.action_alert) != null) {
                            mToolbar.getMenu().findItem(R.id.action_alert).setVisible(false);
                        }
                    }
                    if (mMessage != null && mMessage.getUid() != null && mMessage.getUid().equalsIgnoreCase(DatabaseRefs.getLenaUid())) {
                        if (mToolbar.getMenu().findItem(R.id.action_call) != null) {
                            mToolbar.getMenu().findItem(R.id.action_call).setVisible(false);
                        }

                        if (mToolbar.getMenu().findItem(R.id.action_video_call) != null) {
                            mToolbar.getMenu().findItem(R.id.action_video_call).setVisible(false);
                        }

                        if (mToolbar.getMenu().findItem(R.id.action_chat) != null) {
                            mToolbar.getMenu().findItem(R.id.action_chat).setTitle(R.string.notebook);
                        }

                    } else {

                        if (mToolbar.getMenu().findItem(R.id.action_call) != null) {
                            mToolbar.getMenu().findItem(R.id.action_call).setVisible(true);
                        }

                        if (mToolbar.getMenu().findItem(R.id.action_video_call) != null) {
                            mToolbar.getMenu().findItem(R.id.action_video_call).setVisible(true);
                        }

                        if (mToolbar.getMenu().findItem(R.id.action_chat) != null) {
                            mToolbar.getMenu().findItem(R.id.action_chat).setTitle(R.string.content_description_chat);
                        }
                    }
                    if (mToolbar.getMenu().findItem(R.id.action_alert) != null) {
                        mToolbar.getMenu().findItem(R.id.action_alert).setVisible(false);
                    }
                }else if (mInputMode.equalsIgnoreCase("nodeUsers")) {
                    // nodeUsers mode repeats the comments-mode handling over the same menu
                    // resource.
                    mToolbar.inflateMenu(R.menu.menu_lenacomments_toolbar);
                    if (mActivity instanceof LenaPeopleDetailsActivity || mActivity instanceof LenaliCommentsActivity) {
                        if (mToolbar.getMenu().findItem(R.id.action_hide) != null) {
                            mToolbar.getMenu().findItem(R.id.action_hide).setVisible(false);
                        }
                        if (mToolbar.getMenu().findItem(R.id.action_alert) != null) {
                            mToolbar.getMenu().findItem(R.id.action_alert).setVisible(false);
                        }
                    }
                    if (mMessage != null && mMessage.getUid() != null && mMessage.getUid().equalsIgnoreCase(DatabaseRefs.getLenaUid())) {
                        if (mToolbar.getMenu().findItem(R.id.action_call) != null) {
                            mToolbar.getMenu().findItem(R.id.action_call).setVisible(false);
                        }

                        if (mToolbar.getMenu().findItem(R.id.action_video_call) != null) {
                            mToolbar.getMenu().findItem(R.id.action_video_call).setVisible(false);
                        }

                        if (mToolbar.getMenu().findItem(R.id.action_chat) != null) {
                            mToolbar.getMenu().findItem(R.id.action_chat).setTitle(R.string.notebook);
                        }

                    } else {

                        if (mToolbar.getMenu().findItem(R.id.action_call) != null) {
                            mToolbar.getMenu().findItem(R.id.action_call).setVisible(true);
                        }

                        if (mToolbar.getMenu().findItem(R.id.action_video_call) != null) {
                            mToolbar.getMenu().findItem(R.id.action_video_call).setVisible(true);
                        }

                        if (mToolbar.getMenu().findItem(R.id.action_chat) != null) {
                            mToolbar.getMenu().findItem(R.id.action_chat).setTitle(R.string.content_description_chat);
                        }
                    }
                    if (mToolbar.getMenu().findItem(R.id.action_alert) != null) {
                        mToolbar.getMenu().findItem(R.id.action_alert).setVisible(false);
                    }
                }
                else {
                    // Any other mode, chat included, uses the people menu with the same
                    // own-message check and without the forced alert hiding.
                    mToolbar.inflateMenu(R.menu.menu_lenacomments_people_toolbar);
                    if (mActivity instanceof LenaPeopleDetailsActivity || mActivity instanceof LenaliCommentsActivity) {
                        if (mToolbar.getMenu().findItem(R.id.action_hide) != null) {
                            mToolbar.getMenu().findItem(R.id.action_hide).setVisible(false);
                        }
                        if (mToolbar.getMenu().findItem(R.id.action_alert) != null) {
                            mToolbar.getMenu().findItem(R.id.action_alert).setVisible(false);
                        }
                    }
                    if (mMessage != null && mMessage.getUid() != null && mMessage.getUid().equalsIgnoreCase(DatabaseRefs.getLenaUid())) {
                        if (mToolbar.getMenu().findItem(R.id.action_call) != null) {
                            mToolbar.getMenu().findItem(R.id.action_call).setVisible(false);
                        }

                        if (mToolbar.getMenu().findItem(R.id.action_video_call) != null) {
                            mToolbar.getMenu().findItem(R.id.action_video_call).setVisible(false);
                        }

                        if (mToolbar.getMenu().findItem(R.id.action_chat) != null) {
                            mToolbar.getMenu().findItem(R.id.action_chat).setTitle(R.string.notebook);
                        }

                    } else {

                        if (mToolbar.getMenu().findItem(R.id.action_call) != null) {
                            mToolbar.getMenu().findItem(R.id.action_call).setVisible(true);
                        }

                        if (mToolbar.getMenu().findItem(R.id.action_video_call) != null) {
                            mToolbar.getMenu().findItem(R.id.action_video_call).setVisible(true);
                        }

                        if (mToolbar.getMenu().findItem(R.id.action_chat) != null) {
                            mToolbar.getMenu().findItem(R.id.action_chat).setTitle(R.string.content_description_chat);
                        }
                    }
                }
            }
        }

    }

    /**
     * Sets a fixed "Comments" title. The collapsed title is opaque black and the expanded title
     * colour has zero alpha, so the title only shows once the bar has collapsed.
     */
    public void setupCollapsingToolbar(CollapsingToolbarLayout mCollapsingToolbar) {

        mCollapsingToolbar.setTitle("Comments");

        // set collapsing text color
        mCollapsingToolbar.setCollapsedTitleTextColor(0xFF000000);
        mCollapsingToolbar.setExpandedTitleColor(0x00000000);
    }

    /**
     * Stores the adapter. Only when the empty view, recycler view, main progress bar and retry
     * button all exist does it show the progress bar, hide the list and empty view, register the
     * change and data listeners, and attach the adapter and scroll listeners. Call it after
     * setupUI, which finds those views and creates mLinearLayoutManager.
     */
    public void setupAdapter(FirebasePaginationAdapter<Object, LenaMessageViewHolder> adapter) {
        // Assigned before the null checks, so stop and destroy can still reach the adapter even if
        // it is never attached to the list.
        this.mAdapter = adapter;

        if (this.mAdapter == null) {
            return;
        }
        if (mNoItemView == null) {
            return;
        }
        if (mRecyclerView == null) {
            return;
        }
        if (mMainProgressBar == null){
            return;
        }
        if (mMainButtonRetry == null){
            return;
        }
        // Loading state that lasts until the first onDataChanged or onError.
        mMainProgressBar.setVisibility(View.VISIBLE);
        mNoItemView.setVisibility(View.GONE);
        mRecyclerView.setVisibility(View.GONE);

        mAdapter.setLenaChangeEventListener(new LenaChangeEventListener() {

            @Override
            public void onDataChanged() {

                // Each callback re-checks these fields because destroy nulls mAdapter while the
                // listeners stay registered.
                if (mAdapter == null) {
                    return;
                }
                if (mNoItemView == null) {
                    return;
                }
                if (mRecyclerView == null) {
                    return;
                }
                if (mMainProgressBar == null){
                    return;
                }
                // A successful load clears any earlier error panel before choosing between the
                // list and the empty view.
                hideErrorView();
                mMainProgressBar.setVisibility(View.GONE);

                // Example: 0 items shows the no-items text and hides the list; 3 items shows the
                // list and hides the text.
                if (mAdapter.getItemCount() > 0) {
                    mNoItemView.setVisibility(View.GONE);
                    mRecyclerView.setVisibility(View.VISIBLE);
                } else {
                    mNoItemView.setVisibility(View.VISIBLE);
                    mRecyclerView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(@NonNull DatabaseError firebaseError) {

                if (mAdapter == null) {
                    return;
                }
                if (mNoItemView == null) {
                    return;
                }
                if (mRecyclerView == null) {
                    return;
                }
                if (mMainProgressBar == null){
                    return;
                }
                // On error, the list stays visible if earlier pages already loaded items. The
                // error panel with the database message is then shown on top of that choice.
                mMainProgressBar.setVisibility(View.GONE);

                if (mAdapter.getItemCount() > 0) {
                    mNoItemView.setVisibility(View.GONE);
                    mRecyclerView.setVisibility(View.VISIBLE);
                } else {
                    mNoItemView.setVisibility(View.VISIBLE);
                    mRecyclerView.setVisibility(View.GONE);
                }
                showErrorView(firebaseError);
            }
        });

        // Observes adapter changes. Only insertions act, driving scroll-to-new and the new-item
        // cards.
        mAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                if (mAdapter == null) {
                    return;
                }
                if (mNoItemView == null) {
                    return;
                }
                if (mRecyclerView == null) {
                    return;
                }
                if (mMainProgressBar == null){
                    return;
                }



            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);

                if (mAdapter == null) {
                    return;
                }
                if (mNoItemView == null) {
                    return;
                }
                if (mRecyclerView == null) {
                    return;
                }
                if (mMainProgressBar == null){
                    return;
                }
                // Both values are read after the insertion, so messageCount already includes the
                // new items.
                int messageCount = mAdapter.getItemCount();
                int lastVisiblePosition = mLinearLayoutManager.findLastCompletelyVisibleItemPosition();

                // If the recycler view is initially being loaded or the
                // user is at the bottom of the list, scroll to the bottom
                // of the list to show the newly added message.

                if (lastVisiblePosition == -1 ||
                        (positionStart >= (messageCount - 1) &&
                                lastVisiblePosition == (positionStart - 1))) {

                    // Example: with 10 items after an insert at position 9, and item 8 the last
                    // fully visible, the list scrolls to 9 and the card is hidden. A value of -1
                    // means no item is completely visible yet and is handled like a first load.
                    mRecyclerView.scrollToPosition(positionStart);

                    if (mScrollDirection != null && mScrollDirection.equalsIgnoreCase("bottom-top")) {
                        mNewItemUpCard.setVisibility(View.GONE);
                    } else {
                        mNewItemDownCard.setVisibility(View.GONE);
                    }
                }else {

                    // Otherwise the reader is further up the list, so the card announces the new
                    // item. With one item or fewer, the card is left unchanged. Example: an insert
                    // at 9 of 10 while item 5 was last visible shows the card. The cards are used
                    // without null checks here, so the layout must contain both.
                    if (mAdapter.getItemCount() <= 1) {
                        return;
                    }

                    if (mScrollDirection != null && mScrollDirection.equalsIgnoreCase("bottom-top")) {
                        mNewItemUpCard.setVisibility(View.VISIBLE);
                    } else {
                        mNewItemDownCard.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                super.onItemRangeRemoved(positionStart, itemCount);

                if (mAdapter == null) {
                    return;
                }
                if (mRecyclerView == null) {
                    return;
                }
            }


        });//data observer

        // The adapter and both scroll listeners are attached only when the recycler view and
        // layout manager exist.
        if (mRecyclerView != null && mLinearLayoutManager != null) {
            mRecyclerView.setItemAnimator(new DefaultItemAnimator());
            mRecyclerView.setAdapter(mAdapter);

            // Pagination listener built on the layout manager. It reads isLoading and isLastPage
            // back from this holder and reports TOTAL_PAGES as the page count.
            mRecyclerView.addOnScrollListener(new PaginationScrollListener(mLinearLayoutManager) {
                @Override
                protected void loadMoreItems() {
                    // Asking for more marks the holder as loading and advances currentPage by one,
                    // for example from PAGE_START 1 to 2.
                    LenaMessagesListViewHolder.this.isLoading = true;
                    LenaMessagesListViewHolder.this.currentPage += 1;
                }

                @Override
                public int getTotalPageCount() {
                    return TOTAL_PAGES;
                }
                @Override
                public boolean isLastPage() {
                    return LenaMessagesListViewHolder.this.isLastPage;
                }
                @Override
                public boolean isLoading() {
                    return LenaMessagesListViewHolder.this.isLoading;
                }
            });

            // The second listener is added only when both new-item cards exist.
            if (mLinearLayoutManager != null && mNewItemUpCard != null && mNewItemDownCard != null) {
                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);

                        // Runs before the adapter check, so the send bar and FAB react to
                        // scrolling even after the adapter has been cleared.
                        onScrolledBottomBarHandler(recyclerView, dx,dy);

                        if (mAdapter == null) {
                            return;
                        }
                        // Hide the new item card once the end of the list is reached
                        int messageCount = mAdapter.getItemCount();
                        int lastVisiblePosition =
                                mLinearLayoutManager.findLastCompletelyVisibleItemPosition();
                        // Example: with 10 items, once position 9 is fully visible the card is
                        // hidden; a value of -1 also hides it.
                        if (lastVisiblePosition == -1 ||
                                lastVisiblePosition >= messageCount - 1) {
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

    /**
     * Returns true only in chat mode with both uids known. When the person shown is the current
     * user, the call and video items are removed, the header switches to the notebook strings, the
     * whole author menu is cleared and the audio icon is hidden. For anyone else, only the voice
     * item is removed. setupUI must have found the author toolbar, texts and audio icon.
     */
    protected boolean setCurrentUserName() {
        if (mLenaPerson != null && mLenaPerson.getUid() != null && DatabaseRefs.getLenaUid() != null) {
            if (mInputMode.equalsIgnoreCase("chat")) {
                if (mLenaPerson.getUid().equalsIgnoreCase( DatabaseRefs.getLenaUid())) {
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

                } else {
                    if (mAuthorToolbar.getMenu().findItem(R.id.action_voice) != null) {
                        mAuthorToolbar.getMenu().removeItem(R.id.action_voice);
                    }
                }
                mAuthorText.setVisibility(View.VISIBLE);
                return true;
            }
        }

        return false;
    }

    /**
     * In chat mode with the current user as the person, writes the notebook header and returns
     * true without calling super, so the given name and detail are not shown. Otherwise it removes
     * the voice item for other people in chat mode, and the base class handles the values.
     */
    @Override
    public boolean setAuthorDetail(String name, String detail) {

        if (mLenaPerson != null && mLenaPerson.getUid() != null && DatabaseRefs.getLenaUid() != null) {
            if (mInputMode.equalsIgnoreCase("chat")) {
                if (mLenaPerson.getUid().equalsIgnoreCase( DatabaseRefs.getLenaUid())) {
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
                } else {
                    if (mAuthorToolbar.getMenu().findItem(R.id.action_voice) != null) {
                        mAuthorToolbar.getMenu().removeItem(R.id.action_voice);
                    }
                }
            }
        }

        return super.setAuthorDetail(name, detail);
    }

    /**
     * Mirrors setAuthorDetail. The own-chat case shows the notebook header and returns true,
     * skipping super; every other case defers to the base implementation with the given name.
     */
    @Override
    public boolean setAuthorName(String name) {

        if (mLenaPerson != null && mLenaPerson.getUid() != null && DatabaseRefs.getLenaUid() != null) {
            if (mInputMode.equalsIgnoreCase("chat")) {
                if (mLenaPerson.getUid().equalsIgnoreCase( DatabaseRefs.getLenaUid())) {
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
                } else {
                    if (mAuthorToolbar.getMenu().findItem(R.id.action_voice) != null) {
                        mAuthorToolbar.getMenu().removeItem(R.id.action_voice);
                    }
                }
            }
        }

       return super.setAuthorName(name);
    }

    /**
     * Uses its argument as the image source for ImageLoader. With an argument, a photo view and a
     * context layout, it loads the image, shows both views and makes a tap open the full-screen
     * viewer; inside a finishing activity it only hides the photo. With a null argument or a
     * missing view, it hides the photo view if there is one.
     */
    @Override
    public void setContextIcon(String intent) {
        if (intent != null && mMessagePhotoView != null && mContextLayout != null) {
            if ((mMessagePhotoView.getContext() instanceof Activity || mMessagePhotoView.getContext() instanceof AppCompatActivity)) {

                Activity activity = (Activity) mMessagePhotoView.getContext();
                // Skips loading into a view whose activity is going away.
                if (activity == null || activity.isFinishing()) {
                    mMessagePhotoView.setVisibility(View.GONE);

                } else {
                    ImageLoader.loadImage(intent, mMessagePhotoView);
                    mContextLayout.setVisibility(View.VISIBLE);
                    mMessagePhotoView.setVisibility(View.VISIBLE);
                    mMessagePhotoView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // A tap does nothing unless the bound message has a photo URL.
                            if (mMessage != null && mMessage.getPhotoUrl() != null) {

                                // If the main activity is not running, it is started from the
                                // application context. That context is not an activity, so
                                // FLAG_ACTIVITY_NEW_TASK is required, and the start is
                                // asynchronous.
                                if (!ActivityLifecycle.getInstance().isLaunched() || !LenaliActivity.isInstantiated()) {

                                    Context context = LenaliApplication.getInstance().getApplicationContext();
                                    Intent intent = new Intent(context, LenaliActivity.class);
                                    intent.putExtra("request_parent", "move_to_back_requested");
                                    context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

                                }

                                // The viewer is launched from the main activity instance, carrying
                                // the message key and photo URL, only if
                                // LenaliActivity.isInstantiated() reports true at that moment.
                                if (LenaliActivity.isInstantiated()) {
                                    Intent myIntent = new Intent(new Intent(LenaliActivity.getInstance(), MyFullScreenActivity.class));
                                    myIntent.putExtra("context_key", mMessage.getKey());
                                    myIntent.putExtra("image_url", mMessage.getPhotoUrl());
                                    LenaliActivity.getInstance().startActivity(myIntent);
                                }
                            }
                        }
                    });
                }


            } else {

                // A context that is not an activity gets the same loading and tap handling,
                // without the finishing check.
                ImageLoader.loadImage(intent, mMessagePhotoView);
                mContextLayout.setVisibility(View.VISIBLE);
                mMessagePhotoView.setVisibility(View.VISIBLE);
                mMessagePhotoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                         if (mMessage != null && mMessage.getPhotoUrl() != null) {

                             if (!ActivityLifecycle.getInstance().isLaunched() || !LenaliActivity.isInstantiated()) {

                                 Context context = LenaliApplication.getInstance().getApplicationContext();
                                 Intent intent = new Intent(context, LenaliActivity.class);
                                 intent.putExtra("request_parent", "move_to_back_requested");
                                 context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

                             }

                             if (LenaliActivity.isInstantiated()) {
                                 Intent myIntent = new Intent(new Intent(LenaliActivity.getInstance(), MyFullScreenActivity.class));
                                 myIntent.putExtra("context_key", mMessage.getKey());
                                 myIntent.putExtra("image_url", mMessage.getPhotoUrl());
                                 LenaliActivity.getInstance().startActivity(myIntent);
                             }
                         }
                    }

                });
            }

        } else {


            if (mMessagePhotoView != null) {
                mMessagePhotoView.setVisibility(View.GONE);

            }
        }
    }

    /**
     * The argument is only null-checked; playback uses mMessage.getAudioUrl(). The progress bars
     * are hidden first, then setupFilePlayer gets the photo-player views and the audio URL. If it
     * returns true, the player controls and context layout are shown; otherwise the controls are
     * hidden. Without an argument or audio URL, only the photo player layout is hidden.
     */
    public void setContextAudio(String intent) {


        if (intent != null && mMessage != null && mMessage.getAudioUrl() != null) {
            if (mPhotoPlayProgressBar != null){
                mPhotoPlayProgressBar.setVisibility(View.GONE);
            }
            if (mPhotoPlayInfiniteProgressBar != null){
                mPhotoPlayInfiniteProgressBar.setVisibility(View.GONE);
            }



            // Player listener object
            PlayerListener playerListener = new PlayerListener() {

                @Override
                public void onTeardown(PlayerInstance player, Object extradata) {
                }

                @Override
                public void onStartFailed(PlayerInstance player, Object extradata, String reason) {
                }

                @Override
                public void onSetupStarted(PlayerInstance player, Object extradata) {
                }

                @Override
                public void onStart(PlayerInstance player, Object extradata) {
                }

                @Override
                public void onStop(PlayerInstance player, Object extradata) {

                }

                public void onPause(PlayerInstance player, Object extradata) {
                }

                @Override
                public void onStartCompleted(PlayerInstance player, Object extradata) {

                }

                @Override
                public void onSetupCompleted(PlayerInstance player, Object extradata, int duration) {


                }

                @Override
                public void onSetupFailed(PlayerInstance player, Object extradata, String reason) {
                    // The user sees a message only when mListener is a BaseCompatActivity. Both
                    // branches show the error_play_audio text; a reason that matches it, ignoring
                    // case, is shown as given.
                    if (reason != null) {
                        if (mListener instanceof BaseCompatActivity) {

                            if (reason.equalsIgnoreCase(ResourceUtils.getString(R.string.error_play_audio))) {
                                ((BaseCompatActivity) mListener).showShortMessage(reason);
                            } else {
                                ((BaseCompatActivity) mListener).showShortMessage(ResourceUtils.getString(R.string.error_play_audio));
                            }

                        }
                    }
                }
            };

            /* setup player */
            if (mMessage.getAudioUrl() != null) {
                if (setupFilePlayer(mLenaPlayer, mLenaPhotoPlayerFab, mPhotoPlayerFab, mPhotoPlayInfiniteProgressBar
                        , mPhotoPlayProgressBar, mMessage.getAudioUrl(), playerListener, null, null, null)) {
                    if (mLenaPhotoPlayerFab != null){
                        mLenaPhotoPlayerFab.setVisibility(View.VISIBLE);
                    }
                    if (mPhotoPlayerFab != null) {
                        mPhotoPlayerFab.show();
                    }
                    if (mPhotoPlayInfiniteProgressBar != null){
                        mPhotoPlayInfiniteProgressBar.setVisibility(View.VISIBLE);
                    }
                    if (mPhotoPlayProgressBar != null){
                        mPhotoPlayProgressBar.setVisibility(View.VISIBLE);
                    }
                    if (mContextLayout != null){
                        mContextLayout.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (mLenaPhotoPlayerFab != null){
                        mLenaPhotoPlayerFab.setVisibility(View.GONE);
                    }
                    if (mPhotoPlayerFab != null) {
                        mPhotoPlayerFab.hide();
                    }
                    if (mPhotoPlayInfiniteProgressBar != null){
                        mPhotoPlayInfiniteProgressBar.setVisibility(View.GONE);
                    }
                    if (mPhotoPlayProgressBar != null){
                        mPhotoPlayProgressBar.setVisibility(View.GONE);
                    }
                }
            }

        }else {

            if (mLenaPhotoPlayerFab != null){
                mLenaPhotoPlayerFab.setVisibility(View.GONE);
            }

        }

    }

    /**
     * Chooses the context panel text. With no bound message the text is cleared; with a null or
     * empty name, a hint about attached media is used; otherwise the name itself is shown.
     * Examples: thumbnail plus audio gives the photo-voice hint, a thumbnail alone the photo hint,
     * and audio alone the voice hint. With neither, the previous text stays. The panel and text
     * are then shown and any click handler is removed.
     */
    public void setContextName(String name) {

        if (mMessageText != null && mContextLayout != null) {
            if (mMessage == null) {
                name = "";
                mMessageText.setText(name);
            }
            // Without a text, describe the attached media instead
            else if (name == null || name.isEmpty()) {

                if (mMessage.getThumbnailUrl() != null) {
                    //if there is photo

                    if (mMessage.getAudioUrl() != null) {
                        mMessageText.setText(R.string.context_photo_voice_hint);
                    } else {
                        mMessageText.setText(R.string.context_photo_hint);
                    }

                } else if (mMessage.getAudioUrl() != null) {
                    //if there is audio
                    mMessageText.setText(R.string.context_voice_hint);
                }


            }
            //set text message to layout
            else {
                mMessageText.setText(name);
            }


            mContextLayout.setVisibility(View.VISIBLE);
            mMessageText.setVisibility(View.VISIBLE);
            mMessageText.setOnClickListener(null);
        }

    }

    /**
     * Ignores its argument and always shows the fixed comment hint in the context panel, with no
     * click handler.
     */
    public void setContextCommentHint( String intent) {

        if (mContextLayout != null && mMessageCommentHintText != null) {

            //set text message to layout
            mMessageCommentHintText.setText(R.string.context_comment_hint);

            mContextLayout.setVisibility(View.VISIBLE);
            mMessageCommentHintText.setVisibility(View.VISIBLE);
            mMessageCommentHintText.setOnClickListener(null);

        }

    }

    private boolean isNetworkConnected() {

        if (mActivity == null){
            return false;
        }
       ConnectivityManager cm = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);

        return cm.getActiveNetworkInfo() != null;
    }


    /**
     * First page number. currentPage starts here and loadMoreItems counts up from it.
     */
    private final static int PAGE_START = 1;
    /**
     * Bundle key shared by saveInstanceState and the restore step in setupUI.
     */
    public final static String KEY_LAYOUT_POSITION = "layoutPosition";

    /**
     * Paging flags that the PaginationScrollListener reads through its isLoading and isLastPage
     * overrides.
     */
    private boolean isLoading = false;
    private boolean isLastPage = false;
    /**
     * Page count reported by getTotalPageCount.
     */
    private int TOTAL_PAGES = 5;

    private int currentPage = PAGE_START;

    /**
     * Returns 0 when the recycler view or its layout manager is absent. Otherwise it returns the
     * first completely visible position from mLinearLayoutManager, which is -1 when no item is
     * fully visible.
     */
    public int getRecyclerViewScrollPosition() {

        int mRecyclerViewScrollPosition = 0;

        if ((mRecyclerView != null) && (mRecyclerView.getLayoutManager() != null)) {
            mRecyclerViewScrollPosition =
                    mLinearLayoutManager.findFirstCompletelyVisibleItemPosition();
        }

        return mRecyclerViewScrollPosition;
    }

    public void initializeBottomBar() {

    }
    /**
     * Acts only while the error panel is showing: it hides the panel and shows mProgressBar again,
     * so repeated calls change nothing.
     */
    private void hideErrorView() {
        if (mMainErrorLayout != null && mMainErrorLayout.getVisibility() == View.VISIBLE) {
            mMainErrorLayout.setVisibility(View.GONE);
            if (mProgressBar != null) {
                mProgressBar.setVisibility(View.VISIBLE);
            }
        }
    }

    private void loadNextPage() {

    }

    /**
     * Acts only while the error panel is hidden: it shows the panel, hides mProgressBar and copies
     * the error's message into the text view. A panel that is already visible keeps its earlier
     * message.
     */
    private void showErrorView(DatabaseError throwable) {

        if (mMainErrorLayout != null && mMainErrorLayout.getVisibility() == View.GONE) {
            mMainErrorLayout.setVisibility(View.VISIBLE);
            if (mProgressBar != null) {
                mProgressBar.setVisibility(View.GONE);
            }

            if (mMainTextErrorView != null) {
                mMainTextErrorView.setText(throwable.getMessage());
            }
        }
    }

    private void loadFirstPage() {

        hideErrorView();

    }

    @Override
    public void onRecordCancelled(SendFragment fragment, String key, String value) {

    }

    @Override
    public void onRecordDone(SendFragment fragment, String key, Uri uri) {

    }

    @Override
    public void onRecordMode(SendFragment fragment, String key, String mode) {

    }

    @Override
    public void onSetupDone(SendFragment fragment, String key, Object data) {

    }

    @Override
    public void onStartDone(SendFragment fragment, String key, Object data) {

    }

    /**
     * Called on every scroll. It does nothing unless mUserKey is null or equals the fixed key
     * literal, compared ignoring case. A dy of zero or less counts as scrolling up.
     */
    protected void onScrolledBottomBarHandler(RecyclerView recyclerView, int dx, int dy){

        if (mUserKey !=null && !mUserKey.equalsIgnoreCase("-KmZY7mhidtHGYFVm5ev")){
            return;
        }

        // Floating send bar: scrolling up hides it when the host is a LenaliActivity on a tab
        // other than 0, and shows it otherwise; scrolling down hides it. The fragment input and
        // the bar container always change together.
        if (showSendBar && floatSendBar){
            if (mLenaSendFragment != null &&  mBottomBar != null) {
                if (dy <= 0 ) {
                    // Scrolled up
                    if (mActivity instanceof LenaliActivity && (((LenaliActivity)mActivity).getSelectedTab() != 0)) {
                        mLenaSendFragment.setInputVisibility(View.GONE);
                        mBottomBar.setVisibility(View.GONE);
                    }
                    else {
                        mLenaSendFragment.setInputVisibility(View.VISIBLE);
                        mBottomBar.setVisibility(View.VISIBLE);
                    }

                } else {
                    // Scrolled down
                    mLenaSendFragment.setInputVisibility(View.GONE);
                    mBottomBar.setVisibility(View.GONE);
                }
            }
        }
        // Floating FAB, the reverse of the send bar: scrolling up shows it only on a
        // LenaliActivity tab other than 0 and hides it elsewhere; scrolling down always hides it.
        if (showFab && floatFab){
            if (mFab != null) {
                if (dy <= 0 ) {
                    // Scrolled up
                    if (mActivity instanceof LenaliActivity && (((LenaliActivity)mActivity).getSelectedTab() != 0)) {
                        mFab.show();
                    }
                    else {
                        mFab.hide();
                    }

                } else {
                    // Scrolled down
                    mFab.hide();
                }
            }
        }
    }

    /**
     * Halts playback but keeps the adapter: the adapter's player is stopped, both player FABs
     * finish and the shared player is released.
     */
    @Override
    public void stop(){
        if (mAdapter != null){
            mAdapter.stopPlayer();
        }

        if (mLenaPlayerFab != null) {
            mLenaPlayerFab.onFinish();
        }

        if (mLenaAuthorPlayerFab != null){
            mLenaAuthorPlayerFab.onFinish();
        }
        if (mLenaPlayer != null){
            mLenaPlayer.release();
        }
    }
    /**
     * Like stop, but also drops the adapter reference, so the listeners registered in setupAdapter
     * return early from then on.
     */
    public void destroy(){

        if (mAdapter != null){
            mAdapter.stopPlayer();
            mAdapter = null;
        }

        if (mLenaPlayerFab != null){
            mLenaPlayerFab.onFinish();
        }
        if (mLenaPlayer != null) {
            mLenaPlayer.release();
        }
    }

    /**
     * The base class gets a new empty View made from the activity; the real views are looked up
     * later in setupUI. The activity is cast to MessageClickListener, so an activity that does not
     * implement it throws ClassCastException here.
     */
    public  LenaMessagesListViewHolder(Activity activity) {
        super(new View(activity));

        this.mActivity = activity;
        mListener = (LenaPersonViewHolder.MessageClickListener) activity;

    }

    public void create() {

    }

    /**
     * Looks up every view this holder uses, wires the header toolbar and social-bar clicks,
     * applies the send-bar and context-panel visibility, makes the toolbar the support action bar,
     * hides the keyboard and installs the layout manager. mRootView, showSendBar, mContextKey,
     * mScrollDirection, mInputMode and mSavedInstanceState must be set before it runs. The layout
     * must contain messages_recycler_view, because the layout manager is set on it without a null
     * check.
     */
    @Override
    public void setupUI() {
        if (mActivity == null){
            return;
        }

        // Header and media views come from the activity; the list, cards, bottom bar and error
        // views come from mRootView.
        mIconView = mActivity.findViewById(R.id.message_author_icon);
        mAuthorText = mActivity.findViewById(R.id.message_author_name);
        mAuthorDetailText = mActivity.findViewById(R.id.message_author_detail);
        mAuthorTextLayout = mActivity.findViewById(R.id.message_author_layout);
        mAuthorAudioIcon = mActivity.findViewById(R.id.message_author_audio_icon);

        // The three player layouts each hold children with the same ids, so each child is looked
        // up inside its own layout.
        mLenaAuthorPlayerFab = mActivity.findViewById(R.id.author_player_fab_layout);
        if (mLenaAuthorPlayerFab != null){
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
        if (mLenaPhotoPlayerFab != null){
            mPhotoPlayerFab = mLenaPhotoPlayerFab.findViewById(R.id.play_fab);
            mPhotoPlayInfiniteProgressBar = mLenaPhotoPlayerFab.findViewById(R.id.play_infinite_progress);
            mPhotoPlayProgressBar = mLenaPhotoPlayerFab.findViewById(R.id.play_progress);
        }

        mLenaAudioPlayerFab = mActivity.findViewById(R.id.player_fab_layout);
        if (mLenaAudioPlayerFab != null){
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
        // In the people-details activity, toolbar setup is skipped here.
        if (mAuthorToolbar != null && !(mActivity instanceof LenaPeopleDetailsActivity)){
            setupToolbar(mAuthorToolbar);
        }

        mLikeIcon = mActivity.findViewById(R.id.message_like_icon);
        if (mLikeIcon != null) {
            mLikeIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // mListener is used without a null check. With no message bound, mLenaPerson
                    // must be set, because its uid is the fallback key.
                    mListener.onMessageLike(mLenaPerson, mMessage != null? mMessage.getKey():mLenaPerson.getUid());

                }

            });
        }

        /*comment*/
        mCommentIcon = mActivity.findViewById(R.id.message_comment_icon);
        if (mCommentIcon != null) {
            mCommentIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    mListener.onMessageComment(mLenaPerson, mMessage != null? mMessage.getKey():mLenaPerson.getUid(), mMessage);
                }
            });
        }

        /*audioComment*/
        mAudioCommentIcon = mActivity.findViewById(R.id.message_audio_comment_icon);
        if (mAudioCommentIcon != null) {
            mAudioCommentIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    mListener.onMessageAudioComment(mLenaPerson, mMessage != null? mMessage.getKey():mLenaPerson.getUid(), mMessage);
                }
            });
        }

        /*share*/
        mShareIcon = mActivity.findViewById(R.id.message_share_icon);
        if (mShareIcon != null) {
            mShareIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onMessageShare(mLenaPerson, mMessage != null? mMessage.getKey():mLenaPerson.getUid(), mMessage);

                }
            });
        }

        /*Viewed*/
        mViewedIcon = mActivity.findViewById(R.id.message_viewed_icon);
        if (mViewedIcon != null) {
            mViewedIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onMessageViewed(mLenaPerson, mMessage != null? mMessage.getKey():mLenaPerson.getUid(), mMessage);

                }
            });
        }

        mLenaliUserPreference = UserPreference.getInstance();

        mNewItemUpCard = mRootView.findViewById(R.id.new_item_up_card);
        mNewItemDownCard = mRootView.findViewById(R.id.new_item_down_card);
        mNewItemText = mRootView.findViewById(R.id.new_item_text);

        mRecyclerView = mRootView.findViewById(R.id.messages_recycler_view);
        mNoItemView = mRootView.findViewById(R.id.no_items);


        // Send bar
        mBottomBar= mRootView.findViewById(R.id.bottom_bar);
        if (mBottomBar != null){
            // Without floating, this is the bar's final state; with floating, scrolling flips it
            // later.
            if (showSendBar){


                if (mLenaSendFragment != null){
                    mLenaSendFragment.setInputVisibility(View.VISIBLE);
                }

                mBottomBar.setVisibility(View.VISIBLE);

            }else {
                if (mLenaSendFragment != null){
                    mLenaSendFragment.setInputVisibility(View.GONE);
                }

                mBottomBar.setVisibility(View.GONE);
            }
        }

        mMainProgressBar = mRootView.findViewById(R.id.main_progress);
        mMainErrorLayout = mRootView.findViewById(R.id.error_layout);
        mMainButtonRetry = mRootView.findViewById(R.id.error_btn_retry);
        mMainTextErrorView = mRootView.findViewById(R.id.error_txt_cause);

        mContextLayout = mActivity.findViewById(R.id.context_layout);
        // The context panel is shown only when a context key is set.
        if (mContextKey != null){
            if(mContextLayout != null){
                mContextLayout.setVisibility(View.VISIBLE);
            }}else{
            if(mContextLayout != null){
                mContextLayout.setVisibility(View.GONE);
            }
        }


        mFab = mActivity.findViewById(R.id.fab);
        mFooterLayout = mActivity.findViewById(R.id.footerAd);

        Toolbar mToolbar = mActivity.findViewById(R.id.toolbar);
        if (mToolbar != null){
            if (mActivity instanceof  AppCompatActivity){
                // Get the ActionBar here
                (((AppCompatActivity) mActivity)).setSupportActionBar(mToolbar);
            }
        }
        // Keeps the soft keyboard hidden when the screen opens.
        mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        mLinearLayoutManager = new LinearLayoutManager(mActivity);

        // Stacking from the end makes the list start at its last item.
        mLinearLayoutManager.setStackFromEnd(true);
        // Reverse the layout for bottom-to-top lists
        if (mScrollDirection != null && mScrollDirection.equalsIgnoreCase("bottom-top")){
            mLinearLayoutManager.setReverseLayout(true);
        }

        mRecyclerView.setLayoutManager(mLinearLayoutManager);

        if (mSavedInstanceState != null) {
            // The stored value is the Integer written by saveInstanceState. A bundle without this
            // key yields null, and unboxing that null throws, so mSavedInstanceState must come
            // from saveInstanceState.
            mRecyclerViewPosition = (Integer) mSavedInstanceState.getSerializable(KEY_LAYOUT_POSITION);
            mRecyclerView.scrollToPosition(mRecyclerViewPosition);
        }

    }
}
