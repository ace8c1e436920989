/*
 * Shows a one-to-one chat between the signed-in user and a partner whose key comes in the fragment
 * arguments, driven by Firebase Realtime Database listeners. onCreate builds the view holder,
 * reads the arguments and starts watching the partner's connections node for online status.
 * onCreateView inflates the layout and then runs onActivityCreated, which watches the partner's
 * profile. Each profile update calls setupChatRoom, which derives the chat id and attaches a
 * message adapter, and then fills the header. The connected flag and the cached profession and
 * city are shared between the profile and connection listeners, so either one can redraw the
 * header's detail line.
 */
package ml.lenali.lenafrica;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import ml.lenali.lenafrica.adapters.FirebasePaginationAdapter;
import ml.lenali.lenafrica.adapters.LenaChatListViewHolder;
import ml.lenali.lenafrica.adapters.LenaChatQueryAdapter;
import ml.lenali.lenafrica.adapters.LenaMessageViewHolder;
import ml.lenali.lenafrica.adapters.LenaPersonViewHolder;
import ml.lenali.lenafrica.core.utils.ActivityLifecycle;
import ml.lenali.lenafrica.models.LenaMessage;
import ml.lenali.lenafrica.models.LenaPerson;

public class LenaChatFragment extends BasePlayerFragment {

    /**
     * Holds all per-chat state: keys, listeners, adapter and views. It is created anew in onCreate
     * and set to null in onDetach, which is why the callbacks check it for null before using it.
     */
    protected LenaChatListViewHolder chatViewHolder;
    /**
     * Written only by the connections listener and read by the profile listener, so whichever
     * fires last decides whether the header shows the online status or the city and profession.
     */
    protected boolean connected = false;
    /**
     * Kept only as a field, not in the argument bundle, so a fragment recreated by the system has
     * it null until setSendListener is called again; hasActiveAction allows for that.
     */
    protected SendFragment sendListener;
    /**
     * The connections reference and its listener are kept together so onDestroy can remove the
     * listener from the exact reference it was added to.
     */
    protected DatabaseReference connectionsRef;
    protected ValueEventListener connectionsListener;
    protected FirebaseDatabase database;
    /**
     * The last resolved profession and city from the profile, cached so the connections listener
     * can restore them when the partner goes offline. They are null until the first profile
     * snapshot arrives, so an offline status before then shows a blank detail.
     */
    protected String authorProfession;
    protected String authorCity;

    /**
     * Stores the three keys and the scroll direction under the argument names that onCreate reads
     * back, so both sets of key strings must stay identical.
     */
    public static LenaChatFragment newInstance(String scrollDirection, String person_use_id, String renter_id, String post_id, SendFragment sendListener) {

        LenaChatFragment fragment = new LenaChatFragment();

        Bundle args = new Bundle();

        args.putString("user_key", person_use_id);
        args.putString("user_id", renter_id);
        args.putString("context_key", post_id);

        args.putString("scroll_direction", scrollDirection);

        fragment.setArguments(args);

        fragment.setSendListener(sendListener);

        return fragment;
    }

    protected View inflateLayout(final LayoutInflater inflater, ViewGroup container){

        return inflater.inflate(R.layout.fragment_lenamessages_list, container, false);
    }

    public void setSendListener(SendFragment sendListener){

        this.sendListener = sendListener;
    }

    /**
     * Reports whether leaving now would lose something. It is true if the holder has flagged an
     * action or the send listener reports typed input, and false otherwise, including when either
     * of them is null.
     */
    public boolean hasActiveAction(){

        if (chatViewHolder != null && chatViewHolder.mIsActionOccurred){

            return true;
        }

        if (sendListener != null && sendListener.hasUserInput()){

            return true;
        }

        return false;
    }

    public void listenForContext(){

        if (chatViewHolder == null) return;

        if (chatViewHolder.mContextKey != null) {
            // The listener is kept in the holder so onDestroy can remove it from the same post. A
            // missing post, or one that deserializes to null, leaves the previous context header
            // untouched.
            chatViewHolder.mMessageListener = new ValueEventListener(){

                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                    if (dataSnapshot.exists()) {

                        chatViewHolder.mMessage = dataSnapshot.getValue(LenaMessage.class);

                        if (chatViewHolder.mMessage == null) return;

                        chatViewHolder.setContextName(chatViewHolder.mMessage.getText());

                        chatViewHolder.setContextCommentHint("text");
                        chatViewHolder.setContextIcon(chatViewHolder.mMessage.getThumbnailUrl());
                        chatViewHolder.setContextAudio(chatViewHolder.mMessage.getAudioUrl());


                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            };
            DatabaseRefs.getPostsRef().child(chatViewHolder.mContextKey).addValueEventListener(chatViewHolder.mMessageListener);
        } else {
            chatViewHolder.mMessage = null;
        }
    }

    /**
     * Requires a holder and a loaded profile. It runs on every profile update, so each time the
     * holder is recreated, the UI is rebuilt and a new adapter is started.
     */
    public void setupChatRoom(){

        if (chatViewHolder == null || chatViewHolder.mLenaPerson == null) return;

        chatViewHolder.create();

        // Initiate variables used for constraining input.
        chatViewHolder.mMaxMessageInputRecTime = 60000;
        chatViewHolder.mMaxMessageLength = 256;
        chatViewHolder.showSendBar = true;
        chatViewHolder.floatSendBar = false;
        chatViewHolder.showFab = false;
        chatViewHolder.floatFab = false;

        String chat_id = null;

        // The chat id joins both user ids, ordered by hash code.
        if (chatViewHolder.mLenaPerson.getUid().hashCode() > DatabaseRefs.getLenaUid().hashCode()){

            chat_id = chatViewHolder.mLenaPerson.getUid() + "-" + DatabaseRefs.getLenaUid();
        }
        else{

            chat_id = DatabaseRefs.getLenaUid() + "-" + chatViewHolder.mLenaPerson.getUid();
        }

        // The path string of this chat: the chats prefix followed by the chat id and a trailing
        // slash.
        chatViewHolder.mRootNode = DatabaseRefs.getChatsPrefix() + chat_id + "/";

        chatViewHolder.mInputMode = "chat";
        // Cleared for chat mode. As a result, the listenForContext call that follows in the
        // profile listener takes its branch that clears mMessage.
        chatViewHolder.mContextKey = null;

        chatViewHolder.mLenaSendFragment = sendListener;

        chatViewHolder.setupUI();

        // Set up the Firebase adapter

        if (!ActivityLifecycle.getInstance().isLaunched() || !LenaliActivity.isInstantiated()){

            Intent i = new Intent(LenaliApplication.getInstance().getApplicationContext(), LenaliActivity.class);
            // The main activity moves itself to the back and reopens this chat as
            // LenaDialogChatActivity (LenaliActivity.onResume).
            i.putExtra("request_parent", "move_to_back_requested");
            i.putExtra("request_type", "type_chat");
            i.putExtra("user_key", chatViewHolder.mUseKey);
            i.putExtra("user_id", chatViewHolder.mUserId);
            i.putExtra("context_key", getArguments() != null ? getArguments().getString("context_key") : null);

            // FLAG_ACTIVITY_NEW_TASK is required here because the activity is started from the
            // application context rather than from an activity.
            LenaliApplication.getInstance().getApplicationContext().startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

            if (getActivity() != null) getActivity().finish();
        }
        else{

            if (LenaliActivity.isInstantiated()) {

                // Messages are read from the chat id's "messages" child. limitToLast(70) keeps
                // only the last 70 children in key order, so older messages are not loaded by this
                // query.
                DatabaseReference mSeedRef = DatabaseRefs.getChatsRef().child(chat_id).child("messages");

                Query mSeedQuery = mSeedRef.limitToLast(70); // query limiter

                FirebaseRecyclerOptions<LenaMessage> options = new FirebaseRecyclerOptions.Builder<LenaMessage>()
                        .setQuery(mSeedQuery, LenaMessage.class)
                        .build();

                FirebasePaginationAdapter adapter = new LenaChatQueryAdapter(options, chat_id);
                adapter.setListener(LenaliActivity.getInstance());
                // The adapter is handed to the holder before startListening. FirebaseUI adapters
                // deliver no rows until startListening is called, and onDestroy calls
                // stopListening to balance it.
                chatViewHolder.setupAdapter(adapter);

                chatViewHolder.mAdapter.startListening();
            }
        }
    }

    /**
     * Does nothing before onCreate or after onDetach, when the holder is null.
     */
    public void stopChat(){

        if (chatViewHolder != null){

            chatViewHolder.stop();
        }
    }

    /**
     * This runs from onCreateView and again when the framework calls it, so any earlier profile
     * listener is removed before a new one is registered and kept in the holder for removal.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        if (chatViewHolder != null && chatViewHolder.mUseKey != null) {

            // Listener for the chat partner's profile.

            if (chatViewHolder.mLenaPersonListener != null) {
                DatabaseRefs.getPeopleRef().child(chatViewHolder.mUseKey).removeEventListener(chatViewHolder.mLenaPersonListener);
            }

            chatViewHolder.mLenaPersonListener = new ValueEventListener() {

                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                    // The holder check covers callbacks that arrive after onDetach has nulled it.
                    if (dataSnapshot.exists() && chatViewHolder != null) {

                        // Get Person object and use the values to update the UI
                        chatViewHolder.mLenaPerson = dataSnapshot.getValue(LenaPerson.class);

                        if (chatViewHolder.mLenaPerson == null) return;

                        // The room is rebuilt with the new profile before the header fields are
                        // filled.
                        setupChatRoom();

                        listenForContext();

                        // The placeholder text is used when the name is null, or when it is empty
                        // while a recorded name exists. For example, "" with an audio URI gives
                        // the placeholder, while "" without one shows an empty name. Profession
                        // and city follow the same rule.
                        String name = chatViewHolder.mLenaPerson.getName() == null || (TextUtils.isEmpty(chatViewHolder.mLenaPerson.getName()) && chatViewHolder.mLenaPerson.getNameAudioStorageUri() != null)? getString(R.string.text_not_provided_then_voice) : chatViewHolder.mLenaPerson.getName();

                        chatViewHolder.setAuthorName(name);

                        String profession = (chatViewHolder.mLenaPerson.getProfession() == null || (TextUtils.isEmpty(chatViewHolder.mLenaPerson.getProfession()) && chatViewHolder.mLenaPerson.getProfessionAudioStorageUri() != null)) ? getString(R.string.text_not_provided_then_voice) : chatViewHolder.mLenaPerson.getProfession();

                        String city = (chatViewHolder.mLenaPerson.getCity() == null || (TextUtils.isEmpty(chatViewHolder.mLenaPerson.getCity()) && chatViewHolder.mLenaPerson.getCityAudioStorageUri() != null)) ? getString(R.string.text_not_provided_then_voice) : chatViewHolder.mLenaPerson.getCity();

                        authorProfession = profession;
                        authorCity = city;

                        // When the partner is online, the detail line shows only the status text;
                        // the cached city and profession wait until the connections listener
                        // restores them.
                        if (connected){ // indicates if this user has a connection.

                            chatViewHolder.setAuthorDetail(null, getString(R.string.connection_status));
                        }
                        else {

                            chatViewHolder.setAuthorDetail(city, profession);
                        }

                        chatViewHolder.setIcon(chatViewHolder.mLenaPerson.getThumbnailUrl());
                        chatViewHolder.setAuthorAudio(chatViewHolder.mLenaPerson.getNameAudioUrl(), chatViewHolder.mLenaPerson.getProfessionAudioUrl(), chatViewHolder.mLenaPerson.getCityAudioUrl());

                    }
                    else{

                        if (chatViewHolder == null) return;
                        chatViewHolder.setAuthorName(null);
                        chatViewHolder.setIcon(null);
                        chatViewHolder.setAuthorAudio(null, null, null);
                    }
                }

                // Even when the profile cannot be read, the chat room is still set up if a
                // profile was loaded earlier, with a blank header.
                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                    if (chatViewHolder == null) return;

                    setupChatRoom();

                    chatViewHolder.setAuthorName(null);
                    chatViewHolder.setIcon(null);
                    chatViewHolder.setAuthorAudio(null, null, null);
                }
            };
            // A value listener fires once with the current data and again on every change, so the
            // header and room are rebuilt on each profile edit.
            DatabaseRefs.getPeopleRef().child(chatViewHolder.mUseKey).addValueEventListener(chatViewHolder.mLenaPersonListener);
        } else{

            if (chatViewHolder == null) return;
            // With no partner key the profile stays null, so setupChatRoom returns at its first
            // check and no messages are loaded.
            chatViewHolder.mLenaPerson = null;
            setupChatRoom();
        }
    }


    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        // Fails at attach time if the host activity does not implement the message click callback,
        // rather than later, when a click is delivered.
        if (!(context instanceof LenaPersonViewHolder.MessageClickListener)){

            throw new RuntimeException(context.toString()
                    + " must implement MessageClickListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);

        // onCreate runs after onAttach, so getActivity is already set when the holder is built.
        chatViewHolder = new LenaChatListViewHolder(getActivity());

        // These are reset before the arguments are read, so a fragment without a partner key keeps
        // no listener and onDestroy skips the removal.
        connectionsListener = null;
        connectionsRef = null;
        database = null;
        authorProfession = null;
        authorCity = null;

        if (getArguments() != null) {

            chatViewHolder.mContextKey = getArguments().getString("context_key");
            if (chatViewHolder.mContextKey == null) chatViewHolder.mMessage = null;
            chatViewHolder.mScrollDirection = getArguments().getString("scroll_direction");
            String mScrollDirection = chatViewHolder.mScrollDirection;
            chatViewHolder.mUseKey = getArguments().getString("user_key");

            if (chatViewHolder.mUseKey != null) {

                // Watch the partner's connections to show the online status.

                database = FirebaseDatabase.getInstance();

                // The online state comes only from whether this connections node has children.
                connectionsRef = database.getReference("users/" + chatViewHolder.mUseKey + "/connections");
                database.getReference("/users/" + chatViewHolder.mUseKey + "/lastOnline");

                connectionsListener = new ValueEventListener() {

                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {

                        // For example, a connections node with one child means online, while a
                        // missing or empty node means offline.
                        boolean instanceConnected = snapshot.exists() && snapshot.hasChildren();

                        connected = instanceConnected;

                        // When online, the status text goes in the second argument and null in the
                        // first. When offline, the cached profession and city are restored, and
                        // both are null before the profile loads.
                        String detail = connected ? getString(R.string.connection_status) : authorProfession;
                        String nextDetail = connected ? null : authorCity;

                        chatViewHolder.setAuthorDetail(nextDetail, detail);
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                        connected = false;
                        // On a read error the partner is treated as offline and the cached details
                        // are shown.
                        chatViewHolder.setAuthorDetail(authorCity, authorProfession);

                    }
                };

                connectionsRef.addValueEventListener(connectionsListener);
            } else{

                chatViewHolder.mLenaPerson = null;
            }

            chatViewHolder.mUserId = getArguments().getString("user_id");

            String mUserId = chatViewHolder.mUserId;
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {

        // The root view is stored on the holder before onActivityCreated runs, because the profile
        // listener and setupChatRoom draw into it.
        chatViewHolder.mRootView = inflateLayout(inflater, container);
        chatViewHolder.mRootView.setTag("LenaChatFragment");

        onActivityCreated(savedInstanceState);

        return chatViewHolder.mRootView;
    }

    @Override
    public void onDestroy() {

        // The holder is torn down first, and the listeners are then removed using the keys it
        // still holds. The holder itself is nulled only later, in onDetach.
        chatViewHolder.destroy();

        if (chatViewHolder.mLenaPersonListener != null && chatViewHolder.mUseKey != null) {
            DatabaseRefs.getPeopleRef().child(chatViewHolder.mUseKey).removeEventListener(chatViewHolder.mLenaPersonListener);
        }

        if (chatViewHolder.mMessageListener != null && chatViewHolder.mContextKey != null) {
            DatabaseRefs.getPostsRef().child(chatViewHolder.mContextKey).removeEventListener(chatViewHolder.mMessageListener);
        }

        if (chatViewHolder != null && chatViewHolder.mAdapter != null) {
            chatViewHolder.mAdapter.stopListening();
        }

        if (connectionsRef != null && connectionsListener != null) {
            connectionsRef.removeEventListener(connectionsListener);
        }

        // Nulled so that a later onCreate starts from the same empty state.
        connectionsListener = null;
        connectionsRef = null;
        database = null;

        super.onDestroy();
    }

    @Override
    public void onDetach() {

        // From here on, pending callbacks that check the holder see null and return early.
        chatViewHolder = null;

        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {

        // The holder writes its state into outState and returns the bundle, which is passed on to
        // the framework.
        super.onSaveInstanceState(chatViewHolder.saveInstanceState(outState));
    }

    @Override
    public void onStop() {

        super.onStop();
    }
}
