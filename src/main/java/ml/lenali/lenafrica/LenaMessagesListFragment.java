/*
 * Shared base for the message lists. onCreateView inflates the list layout into rootView.
 * onViewCreated keeps the saved state and calls createViewHolder, which builds a fresh
 * LenaMessagesListViewHolder and fills it with the view, the saved state and the four list
 * arguments. Subclasses extend createViewHolder to configure the list. reloadMessages stops the
 * current adapter and rebuilds the holder, and onSaveInstanceState lets the holder write its
 * state.
 */
package ml.lenali.lenafrica;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import ml.lenali.lenafrica.adapters.LenaMessagesListViewHolder;

/**
 * Base of the message lists (feeds, profile posts, comments): inflates the list layout and builds
 * the LenaMessagesListViewHolder from the "user_key", "user_id", "context_key" and
 * "scroll_direction" arguments; subclasses configure it in createViewHolder.
 */
public class LenaMessagesListFragment extends Fragment {

    protected View rootView;
    protected LenaMessagesListViewHolder messagesViewHolder;
    /**
     * Set through setSendFragment and held here for subclasses; it may stay null.
     */
    protected SendFragment sendFragment;
    /**
     * State from onViewCreated, handed to each new view holder so a recreated list can restore
     * itself.
     */
    private Bundle savedState;

    public void setSendFragment(SendFragment sendFragment) {
        this.sendFragment = sendFragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_lenamessages_list, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        savedState = savedInstanceState;
        createViewHolder();
    }

    /**
     * Needs the host activity to be a LenaPersonViewHolder.MessageClickListener.
     */
    protected void createViewHolder() {
        if (getActivity() == null || rootView == null) {
            return;
        }
        // Each call replaces messagesViewHolder; the old one is dropped without stopping its
        // adapter, which reloadMessages does beforehand.
        messagesViewHolder = new LenaMessagesListViewHolder(getActivity());
        messagesViewHolder.mRootView = rootView;
        messagesViewHolder.mSavedInstanceState = savedState;
        if (getArguments() != null) {
            messagesViewHolder.mUserKey = getArguments().getString("user_key");
            messagesViewHolder.mUserId = getArguments().getString("user_id");
            messagesViewHolder.mContextKey = getArguments().getString("context_key");
            messagesViewHolder.mScrollDirection = getArguments().getString("scroll_direction");
        }
    }

    /**
     * Stops the current list and builds it again, for example after the language changed.
     */
    public void reloadMessages() {
        if (messagesViewHolder != null && messagesViewHolder.mAdapter != null) {
            messagesViewHolder.mAdapter.stopListening();
        }
        // Cleared so the rebuilt list starts fresh instead of restoring the state saved before the
        // reload.
        savedState = null;
        createViewHolder();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Skipped when no list has been built yet, for example when the view was never created.
        if (messagesViewHolder != null && messagesViewHolder.mRecyclerView != null) {
            messagesViewHolder.saveInstanceState(outState);
        }
    }
}
