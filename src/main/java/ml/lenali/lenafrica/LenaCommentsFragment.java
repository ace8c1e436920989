/*
 * Sets up a message list for the comments under one context key. The factory stores the keys and
 * scroll direction as fragment arguments. createViewHolder applies comment limits and the database
 * root to the inherited view holder, then builds the UI. If the main activity is not running, it
 * is started first. Only when hosted by LenaliCommentsActivity does it attach a listening adapter
 * over the newest 150 comments, and onDestroy stops that listening.
 */
package ml.lenali.lenafrica;

import android.content.Intent;
import android.os.Bundle;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.database.Query;

import ml.lenali.lenafrica.adapters.FirebasePaginationAdapter;
import ml.lenali.lenafrica.adapters.LenaCommentsQueryAdapter;
import ml.lenali.lenafrica.adapters.LenaMessagesListViewHolder;
import ml.lenali.lenafrica.core.utils.ActivityLifecycle;
import ml.lenali.lenafrica.models.LenaMessage;

public class LenaCommentsFragment extends LenaMessagesListFragment {

    /**
     * Only the four strings go into the arguments bundle; the send fragment is handed over through
     * a setter on the instance.
     */
    public static LenaCommentsFragment newInstance(String scrollDirection, String userKey, String userId, String contextKey, SendFragment sendFragment) {

        LenaCommentsFragment lenaCommentsFragment = new LenaCommentsFragment();
        Bundle args = new Bundle();
        args.putString("user_key", userKey);
        args.putString("user_id", userId);
        args.putString("context_key", contextKey);
        args.putString("scroll_direction", scrollDirection);
        lenaCommentsFragment.setArguments(args);
        lenaCommentsFragment.setSendFragment(sendFragment);

        return lenaCommentsFragment;
    }

    @Override
    public void createViewHolder() {
        super.createViewHolder();
        // Recording limit in milliseconds: 2 * 60 * 1000 = 120000, that is two minutes.
        messagesViewHolder.mMaxMessageInputRecTime = 2 * 60 * 1000;
        messagesViewHolder.mMaxMessageLength = 2048;
        messagesViewHolder.showSendBar = true;
        messagesViewHolder.floatSendBar = false;
        messagesViewHolder.showFab = false;
        messagesViewHolder.floatFab = false;
        // Each context gets its own node: the comments prefix, then the context key, then a
        // trailing slash.
        messagesViewHolder.mRootNode = DatabaseRefs.getCommentsPrefix() + messagesViewHolder.mContextKey + "/";
        messagesViewHolder.mInputMode = "comment";
        messagesViewHolder.mLenaSendFragment = sendFragment;

        messagesViewHolder.setupUI();
        // Bring the main activity up first when it is not running
        if (!ActivityLifecycle.getInstance().isLaunched() || !LenaliActivity.isInstantiated()) {
            Intent intent = new Intent(LenaliApplication.getInstance().getApplicationContext(), LenaliActivity.class);
            intent.putExtra("request_parent", "move_to_back_requested");
            LenaliApplication.getInstance().getApplicationContext().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        // The cast on the listener below relies on the instanceof check here.
        if (LenaliActivity.isInstantiated() && (getActivity() instanceof LenaliCommentsActivity)) {
            final int DEFAULT_LOAD_LENGTH = 150;
            // limitToLast(150) keeps only the 150 newest comments under this context key.
            Query query = DatabaseRefs.getCommentsRef().child(messagesViewHolder.mContextKey).limitToLast(DEFAULT_LOAD_LENGTH);
            FirebaseRecyclerOptions<LenaMessage> commentsOptions = new FirebaseRecyclerOptions.Builder<LenaMessage>()
                    .setQuery(query, LenaMessage.class)
                    .build();

            FirebasePaginationAdapter adapter = new LenaCommentsQueryAdapter(commentsOptions, messagesViewHolder);
            adapter.setListener((LenaliCommentsActivity) getActivity());
            messagesViewHolder.setupAdapter(adapter);
            messagesViewHolder.mAdapter.startListening();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The adapter is null whenever the host was not LenaliCommentsActivity, so both levels are
        // checked before stopping.
        if (messagesViewHolder != null) {
            if (messagesViewHolder.mAdapter != null) {
                messagesViewHolder.mAdapter.stopListening();
            }
        }
    }
}
