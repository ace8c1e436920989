/*
 * A message list fragment that shows posts stored under one user in the database. createViewHolder
 * sets the same length and recording limits as the feed. It shows the floating send bar with the
 * given send fragment only when the profile's user key is one fixed account key and the signed-in
 * uid is in CallService's admin list. With a context key on the holder, it queries that single
 * post by key. Otherwise it reads the user's whole posts node, switching to a language-specific
 * node for three fixed accounts. The host activity receives the clicks, and listening runs until
 * onDestroy.
 */
package ml.lenali.lenafrica;

import android.os.Bundle;

import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;

import ml.lenali.lenafrica.adapters.FirebasePaginationAdapter;
import ml.lenali.lenafrica.adapters.LenaMessagesQueryAdapter;
import ml.lenali.lenafrica.adapters.LenaPersonViewHolder;
import ml.lenali.lenafrica.preferences.UserPreference;
import ml.lenali.lenafrica.services.CallService;

public class ProfileFragment extends LenaMessagesListFragment {

    /**
     * Same argument keys as FeedFragment plus user_id; the send fragment goes through a setter,
     * and createViewHolder may still decide not to attach it.
     */
    public static ProfileFragment newInstance(String scrollDirection, String userKey, String userId, String lenaUid, SendFragment sendFragment) {
        ProfileFragment frg = new ProfileFragment();
        Bundle arguments = new Bundle();
        arguments.putString("scroll_direction", scrollDirection);
        arguments.putString("user_key", userKey);
        arguments.putString("user_id", userId);
        arguments.putString("context_key", lenaUid);
        frg.setArguments(arguments);
        frg.setSendFragment(sendFragment);
        return frg;
    }

    @Override
    protected void createViewHolder() {
        super.createViewHolder();
        if (messagesViewHolder == null)
            return;
        messagesViewHolder.mMaxMessageInputRecTime = 120000;
        messagesViewHolder.mMaxMessageLength= 2048;

        // show the send bar only on this account's profile and if the current signed in user is an admin
        if (messagesViewHolder.mUserKey != null
                && messagesViewHolder.mUserKey.equalsIgnoreCase("-KmZY7mhidtHGYFVm5ev")
                && DatabaseRefs.getLenaUid() != null
                && CallService.adminList != null && CallService.adminList.contains(DatabaseRefs.getLenaUid())) {
            messagesViewHolder.showSendBar = true;
            messagesViewHolder.floatSendBar = true;
            messagesViewHolder.mLenaSendFragment = sendFragment;
        } else {
            messagesViewHolder.showSendBar = false;
            messagesViewHolder.floatSendBar = false;
            messagesViewHolder.mLenaSendFragment = null;
        }
        // The floating action button is hidden on every profile.
        messagesViewHolder.showFab = false;
        messagesViewHolder.floatFab = false;
        messagesViewHolder.mRootNode = DatabaseRefs.getPostsPrefix();
        messagesViewHolder.mInputMode = "profile";
        messagesViewHolder.setupUI();

        // No adapter is built without a feed reference or a host activity, even though the queries
        // below use the users reference.
        if (DatabaseRefs.getFeedRef() == null || getActivity() == null) {
            return;
        }

        if (messagesViewHolder.mUserKey == null)
            return;

        FirebasePaginationAdapter adapter = null;

        // A context key narrows the list to one post, since ordering by key and matching with
        // equalTo yields at most one child under the user's posts.
        if (messagesViewHolder.mContextKey != null){
            Query query = DatabaseRefs.getUsersRef()
                    .child(messagesViewHolder.mUserKey)
                    .child("posts")
                    .orderByKey().equalTo(messagesViewHolder.mContextKey);
            FirebaseRecyclerOptions options = new FirebaseRecyclerOptions.Builder<Object>()
                    .setQuery(query, Object.class).build();
            adapter = new LenaMessagesQueryAdapter(options, DatabaseRefs.getPostsRef());
        }else {
            DatabaseReference query;
            // Default node; it stays "posts" for all other accounts, when no language is stored,
            // and for a value outside the list, whereas the feed falls back explicitly.
            String topic = "posts";
            // language specific posts for these accounts
            if (messagesViewHolder.mUserKey.equalsIgnoreCase("823334409449443332")
                    || messagesViewHolder.mUserKey.equalsIgnoreCase("-KmZY7mhidtHGYFVm5ev")
                    || messagesViewHolder.mUserKey.equalsIgnoreCase("733650678393016322")) {
                if (UserPreference.getInstance().contains("lena_local_language")) {
                    if (UserPreference.getInstance().getObject("lena_local_language") != null) {
                        // For example "Wolof" selects "/wolof/posts" under the user's key; the
                        // stored object must be a String or the cast throws.
                        String comSync = (String) UserPreference.getInstance().getObject("lena_local_language");
                        if (comSync.equalsIgnoreCase("tout"))
                            topic = "posts";
                        else if (comSync.equalsIgnoreCase("bambara"))
                            topic = "/bambara/posts";
                        else if (comSync.equalsIgnoreCase("soninke"))
                            topic = "/soninke/posts";
                        else if (comSync.equalsIgnoreCase("sonrai"))
                            topic = "/sonrai/posts";
                        else if (comSync.equalsIgnoreCase("peulh"))
                            topic = "/peulh/posts";
                        else if (comSync.equalsIgnoreCase("wolof"))
                            topic = "/wolof/posts";
                        else if (comSync.equalsIgnoreCase("moore"))
                            topic = "/moore/posts";
                        else if (comSync.equalsIgnoreCase("francais"))
                            topic = "/francais/posts";
                    }
                }
            }
            query = DatabaseRefs.getUsersRef()
                    .child(messagesViewHolder.mUserKey).child(topic);
            FirebaseRecyclerOptions options = new FirebaseRecyclerOptions.Builder<Object>()
                    .setQuery(query, Object.class).build();
            adapter = new LenaMessagesQueryAdapter(options, DatabaseRefs.getPostsRef());
        }
        // The host activity must implement MessageClickListener, as BaseMessagesActivity does, or
        // this cast throws ClassCastException.
        adapter.setListener((LenaPersonViewHolder.MessageClickListener) getActivity());
        // receive and broadcast events via the adapter
        messagesViewHolder.setupAdapter(adapter);
        // start listening to the adapter
        messagesViewHolder.mAdapter.startListening();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the listener started in createViewHolder; skipped when that method returned before
        // building an adapter.
        if (messagesViewHolder != null && messagesViewHolder.mAdapter != null)
            messagesViewHolder.mAdapter.stopListening();
    }
}
