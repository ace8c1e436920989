/*
 * Shows the signed-in user's list of recent chats, loaded as a Firebase query from the user-chats
 * reference, with an optional header for a person given by key. onCreate reads the arguments into
 * a new view holder. onCreateView inflates the layout and runs onActivityCreated, which either
 * watches that person's profile or, without a key, builds the list straight away. Each profile
 * update calls setupChatList, which rebuilds the UI and attaches a fresh adapter over the 40 most
 * recent chats before the header is filled. onDestroy removes the profile and context listeners
 * and stops the adapter.
 */
package ml.lenali.lenafrica;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import ml.lenali.lenafrica.adapters.LenaChatListQueryAdapter;
import ml.lenali.lenafrica.adapters.LenaPersonViewHolder;
import ml.lenali.lenafrica.adapters.LenaUserListViewHolder;
import ml.lenali.lenafrica.core.utils.ActivityLifecycle;
import ml.lenali.lenafrica.models.LenaChat;
import ml.lenali.lenafrica.models.LenaMessage;
import ml.lenali.lenafrica.models.LenaPerson;

public class LenaChatListFragment extends BasePlayerFragment {

    /**
     * Holds the per-screen state: keys, listeners and adapter. It is created in onCreate and
     * nulled in onDetach, so callbacks check it before use.
     */
    protected LenaUserListViewHolder userListViewHolder;

    /**
     * The argument names must match those that onCreate reads back. Unlike the chat room, this
     * fragment takes no send listener.
     */
    public static LenaChatListFragment newInstance(String scrollDirection, String person_use_id, String renter_id, String post_id) {

        LenaChatListFragment fragment = new LenaChatListFragment();

        Bundle args = new Bundle();

        args.putString("user_key", person_use_id);
        args.putString("user_id", renter_id);
        args.putString("context_key", post_id);

        args.putString("scroll_direction", scrollDirection);

        fragment.setArguments(args);

        return fragment;
    }

    protected View inflateLayout(final LayoutInflater inflater, ViewGroup container){

        return inflater.inflate(R.layout.fragment_lenamessages_list, container, false);
    }

    public void listenForContext(){

        if (userListViewHolder == null) return;

        if (userListViewHolder.mContextKey != null) {
            // The listener is stored in the holder so onDestroy can remove it from the same post.
            userListViewHolder.mMessageListener = new ValueEventListener(){

                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    if (dataSnapshot.exists() && userListViewHolder != null) {

                        userListViewHolder.mMessage = dataSnapshot.getValue(LenaMessage.class);
                        userListViewHolder.setContextName(userListViewHolder.mMessage.getText());

                        userListViewHolder.setContextCommentHint("text");
                        userListViewHolder.setContextIcon(userListViewHolder.mMessage.getThumbnailUrl());
                        userListViewHolder.setContextAudio(userListViewHolder.mMessage.getAudioUrl());
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            };
            DatabaseRefs.getPostsRef().child(userListViewHolder.mContextKey).addValueEventListener(userListViewHolder.mMessageListener);
        } else {
            userListViewHolder.mMessage = null;
        }
    }

    /**
     * Unlike the chat room, this needs no loaded profile, so it also runs when no person key was
     * given. Each call recreates the holder state and attaches a new adapter.
     */
    public void setupChatList(){

        if (userListViewHolder == null) return;

        userListViewHolder.create();

        // Initiate variables used for constraining input.
        userListViewHolder.showSendBar = false;
        userListViewHolder.floatSendBar = false;
        userListViewHolder.showFab = false;
        userListViewHolder.floatFab = false;

        userListViewHolder.mInputMode = "chat";
        userListViewHolder.mContextKey = null;

        userListViewHolder.setupUI();

        // Set up the Firebase adapter

        if (!ActivityLifecycle.getInstance().isLaunched() || !LenaliActivity.isInstantiated()){

            Intent i = new Intent(LenaliApplication.getInstance().getApplicationContext(), LenaliActivity.class);
            LenaliApplication.getInstance().getApplicationContext().startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            if (getActivity() != null) getActivity().finish();
        }
        else{

            if (LenaliActivity.isInstantiated()) {

                // When there is no user-chats reference, the list is left without an adapter.
                if (DatabaseRefs.getUserChatsRef() == null) return;

                // Ordering by the timestamp child and keeping the last 40 loads the 40 chats with
                // the largest timestamps, in ascending timestamp order.
                Query mSeedQuery = DatabaseRefs.getUserChatsRef().orderByChild("timestamp").limitToLast(40); // query limiter

                FirebaseRecyclerOptions<LenaChat> options = new FirebaseRecyclerOptions.Builder<LenaChat>()
                        .setQuery(mSeedQuery, LenaChat.class)
                        .build();

                LenaChatListQueryAdapter adapter = new LenaChatListQueryAdapter<>(options);

                adapter.setListener(LenaliActivity.getInstance());
                userListViewHolder.setupAdapter(adapter);

                // Rows arrive only after startListening, and onDestroy calls stopListening to
                // balance it.
                userListViewHolder.mAdapter.startListening();
            }
        }
    }

    /**
     * Runs from onCreateView and possibly again from the framework. A profile listener from an
     * earlier run is removed before a new one is added.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        if (userListViewHolder != null && userListViewHolder.mUseKey != null) {

            if (userListViewHolder.mLenaPersonListener != null) {
                DatabaseRefs.getPeopleRef().child(userListViewHolder.mUseKey).removeEventListener(userListViewHolder.mLenaPersonListener);
            }

            userListViewHolder.mLenaPersonListener = new ValueEventListener() {

                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    // Covers both a missing profile and a holder already nulled by onDetach; only
                    // the first case clears the header.
                    if (!dataSnapshot.exists() || userListViewHolder == null){

                        if (userListViewHolder == null) return;
                        userListViewHolder.setAuthorName(null);
                        userListViewHolder.setIcon(null);
                        userListViewHolder.setAuthorAudio(null, null, null);
                    }
                    else {

                        // Get Person object and use the values to update the UI
                        userListViewHolder.mLenaPerson = dataSnapshot.getValue(LenaPerson.class);

                        // The list is rebuilt before the header fields are filled from the new
                        // profile.
                        setupChatList();

                        listenForContext();

                        // Uses the same placeholder rule as the chat room: a null name, or an
                        // empty one alongside a recorded name, shows the placeholder text.
                        // Profession and city follow the same rule.
                        String name = userListViewHolder.mLenaPerson.getName() == null || (TextUtils.isEmpty(userListViewHolder.mLenaPerson.getName()) && userListViewHolder.mLenaPerson.getNameAudioStorageUri() != null)? getString(R.string.text_not_provided_then_voice) : userListViewHolder.mLenaPerson.getName();

                        userListViewHolder.setAuthorName(name);

                        String profession = (userListViewHolder.mLenaPerson.getProfession() == null || (TextUtils.isEmpty(userListViewHolder.mLenaPerson.getProfession()) && userListViewHolder.mLenaPerson.getProfessionAudioStorageUri() != null)) ? getString(R.string.text_not_provided_then_voice) : userListViewHolder.mLenaPerson.getProfession();

                        String city = (userListViewHolder.mLenaPerson.getCity() == null || (TextUtils.isEmpty(userListViewHolder.mLenaPerson.getCity()) && userListViewHolder.mLenaPerson.getCityAudioStorageUri() != null)) ? getString(R.string.text_not_provided_then_voice) : userListViewHolder.mLenaPerson.getCity();

                        // No online status is tracked here, so the detail always shows city and
                        // profession.
                        userListViewHolder.setAuthorDetail(city, profession);
                        userListViewHolder.setIcon(userListViewHolder.mLenaPerson.getThumbnailUrl());
                        userListViewHolder.setAuthorAudio(userListViewHolder.mLenaPerson.getNameAudioUrl(), userListViewHolder.mLenaPerson.getProfessionAudioUrl(), userListViewHolder.mLenaPerson.getCityAudioUrl());
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                    // setupChatList returns on its own when the holder is null, so it can run
                    // before the check below.
                    setupChatList();

                    if (userListViewHolder == null) return;

                    userListViewHolder.setAuthorName(null);
                    userListViewHolder.setIcon(null);
                    userListViewHolder.setAuthorAudio(null, null, null);
                }
            };
            // A value listener fires once with the current data and again on every change,
            // rebuilding the list each time.
            DatabaseRefs.getPeopleRef().child(userListViewHolder.mUseKey).addValueEventListener(userListViewHolder.mLenaPersonListener);
        } else{

            if (userListViewHolder == null) return;
            // Without a person key, the list is built right away with no profile in the header.
            userListViewHolder.mLenaPerson = null;
            setupChatList();
        }
    }

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        // Fails at attach time if the host activity does not implement the message click callback.
        if (!(context instanceof LenaPersonViewHolder.MessageClickListener)) {

            throw new RuntimeException(context.toString()
                    + " must implement MessageClickListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);

        // A new holder is built on each onCreate; onAttach has already run, so getActivity is set.
        userListViewHolder = new LenaUserListViewHolder(getActivity());

        if (getArguments() != null) {

            userListViewHolder.mContextKey = getArguments().getString("context_key");
            if (userListViewHolder.mContextKey == null) userListViewHolder.mMessage = null;
            userListViewHolder.mScrollDirection = getArguments().getString("scroll_direction");
            String mScrollDirection = userListViewHolder.mScrollDirection;
            userListViewHolder.mUseKey = getArguments().getString("user_key");

            // Without a person key no profile is watched, so the profile stays null.
            if (userListViewHolder.mUseKey == null) {

                userListViewHolder.mLenaPerson = null;
            }

            userListViewHolder.mUserId = getArguments().getString("user_id");

            String mUserId = userListViewHolder.mUserId;
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {

        // The root view is stored on the holder before onActivityCreated runs, because
        // setupChatList and the profile listener draw into it.
        userListViewHolder.mRootView = inflateLayout(inflater, container);
        userListViewHolder.mRootView.setTag("LenaChatListFragment");

        onActivityCreated(savedInstanceState);

        return userListViewHolder.mRootView;
    }

    @Override
    public void onDestroy() {

        // The holder is torn down first, and the listeners are then removed using the keys it
        // still holds.
        userListViewHolder.destroy();

        if (userListViewHolder.mLenaPersonListener != null && userListViewHolder.mUseKey != null) {
            DatabaseRefs.getPeopleRef().child(userListViewHolder.mUseKey).removeEventListener(userListViewHolder.mLenaPersonListener);
        }

        if (userListViewHolder.mMessageListener != null && userListViewHolder.mContextKey != null) {

            DatabaseRefs.getPostsRef().child(userListViewHolder.mContextKey).removeEventListener(userListViewHolder.mMessageListener);
        }

        if (userListViewHolder != null && userListViewHolder.mAdapter != null) {
            userListViewHolder.mAdapter.stopListening();
        }

        super.onDestroy();
    }

    @Override
    public void onDetach() {

        userListViewHolder = null;

        super.onDetach();
    }

    @Override
    public void onResume() {

        super.onResume();

        // Forces every visible row to rebind when the screen returns to the foreground, even if
        // the query delivered no change.
        if (userListViewHolder != null && userListViewHolder.mAdapter != null){

            userListViewHolder.mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // The holder writes its state into outState and returns the bundle, which is passed on to
        // the framework.
        super.onSaveInstanceState(userListViewHolder.saveInstanceState(outState));
    }

    @Override
    public void onStop() {

        super.onStop();
    }
}
