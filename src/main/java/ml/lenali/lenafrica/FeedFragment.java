/*
 * A message list fragment that shows a feed read from the database under "feed" plus a path.
 * createViewHolder configures the holder. With a send fragment, it shows a floating send bar and
 * uses the signed-in user's id as the feed path. Without one, the bar is hidden and loadFeed picks
 * the path from the stored language preference. If the lifecycle tracker reports the app as not
 * launched or LenaliActivity is not instantiated, it starts LenaliActivity in a new task and
 * finishes the host. Otherwise loadFeed queries the last 30 entries, wraps them in an adapter and
 * starts listening until onDestroy stops it.
 */
package ml.lenali.lenafrica;

import android.content.Intent;
import android.os.Bundle;

import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.database.Query;

import ml.lenali.lenafrica.adapters.FirebasePaginationAdapter;
import ml.lenali.lenafrica.adapters.LenaMessagesQueryAdapter;
import ml.lenali.lenafrica.core.utils.ActivityLifecycle;
import ml.lenali.lenafrica.preferences.UserPreference;

public class FeedFragment extends LenaMessagesListFragment {

    /**
     * Child key read under the "feed" node; loadFeed does nothing while it is null.
     */
    protected String feedPath;

    /**
     * lenaUid goes in as context_key; unlike ProfileFragment no user_id is passed, and the send
     * fragment is handed over by setter rather than through the Bundle.
     */
    public static FeedFragment newInstance(String scrollDirection, String userKey, String lenaUid, SendFragment sendFragment) {
        FeedFragment frg = new FeedFragment();
        Bundle arguments = new Bundle();
        arguments.putString("user_key", userKey);
        arguments.putString("context_key", lenaUid);
        arguments.putString("scroll_direction", scrollDirection);
        frg.setArguments(arguments);
        frg.setSendFragment(sendFragment);
        return frg;
    }

    @Override
    protected void createViewHolder() {
        // The parent may leave the holder null, in which case nothing below is configured and no
        // feed loads.
        super.createViewHolder();
        if (messagesViewHolder == null)
            return;

        messagesViewHolder.mMaxMessageInputRecTime = 120000;
        messagesViewHolder.mMaxMessageLength= 2048;
        // Without a send fragment the feed is read-only and its path comes from the language
        // setting in loadFeed; with one, the signed-in user's own feed is shown.
        if (sendFragment == null){
            messagesViewHolder.showSendBar = false;
            messagesViewHolder.floatSendBar = false;
            messagesViewHolder.showFab = false;
            messagesViewHolder.floatFab = false;
        }else{
            messagesViewHolder.showSendBar = true;
            messagesViewHolder.floatSendBar = true;
            messagesViewHolder.showFab = false;
            messagesViewHolder.floatFab = false;
            this.feedPath = DatabaseRefs.getLenaUid();
        }
        messagesViewHolder.mRootNode = DatabaseRefs.getPostsPrefix();
        messagesViewHolder.mInputMode = "feed";
        // attach the send fragment to the viewholder
        messagesViewHolder.mLenaSendFragment = sendFragment;
        messagesViewHolder.setupUI();
        // If either check fails, adapter events would have no main activity to reach. The main
        // activity is started in a new task, which is required when starting from the application
        // context, and this host is finished.
        if(! ActivityLifecycle.getInstance().isLaunched() || !LenaliActivity.isInstantiated()) {
            // if the activity is not launched, start it via an intent
            Intent intent = new Intent(LenaliApplication.getInstance().getApplicationContext(), LenaliActivity.class);
            LenaliApplication.getInstance().getApplicationContext().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            // getActivity is null when the fragment is detached, and then the finish is skipped.
            if (getActivity() != null)
                getActivity().finish();
        }else{
            if(LenaliActivity.isInstantiated()){
                loadFeed();
            }
        }
    }

    public void refreshAdapter(){
        if (messagesViewHolder != null && messagesViewHolder.mAdapter != null){
            messagesViewHolder.mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Only drops the holder's reference; listening is not stopped here, and later refreshAdapter
     * and onDestroy calls then find no adapter.
     */
    public void clearAdapter(){
        if (messagesViewHolder != null && messagesViewHolder.mAdapter != null){
            messagesViewHolder.mAdapter = null;
        }
    }

    public void loadFeed(){
        if (sendFragment == null) {
            // The language value is matched case-insensitively: "Bambara" gives "/bambara/" before
            // the fixed key, while "tout" or any unknown value gives the bare key. A missing or
            // null preference leaves feedPath as it was.
            if (UserPreference.getInstance().contains("lena_local_language")) {
                if (UserPreference.getInstance().getObject("lena_local_language") != null) {
                    // The stored object must be a String, or this cast throws.
                    String comSync = (String) UserPreference.getInstance().getObject("lena_local_language");
                    if (comSync.equalsIgnoreCase("tout"))
                        this.feedPath = "-KiS5yJej-poFBQDFbNy";
                    else if (comSync.equalsIgnoreCase("bambara"))
                        this.feedPath = "/bambara/-KiS5yJej-poFBQDFbNy";
                    else if (comSync.equalsIgnoreCase("soninke"))
                        this.feedPath = "/soninke/-KiS5yJej-poFBQDFbNy";
                    else if (comSync.equalsIgnoreCase("sonrai"))
                        this.feedPath = "/sonrai/-KiS5yJej-poFBQDFbNy";
                    else if (comSync.equalsIgnoreCase("peulh"))
                        this.feedPath = "/peulh/-KiS5yJej-poFBQDFbNy";
                    else if (comSync.equalsIgnoreCase("wolof"))
                        this.feedPath = "/wolof/-KiS5yJej-poFBQDFbNy";
                    else if (comSync.equalsIgnoreCase("moore"))
                        this.feedPath = "/moore/-KiS5yJej-poFBQDFbNy";
                    else if (comSync.equalsIgnoreCase("francais"))
                        this.feedPath = "/francais/-KiS5yJej-poFBQDFbNy";
                    else
                        this.feedPath = "-KiS5yJej-poFBQDFbNy";
                }
            }
        }
        if (this.feedPath == null || messagesViewHolder == null)
            return;
        // limitToLast(30) keeps only the last 30 children in key order, since no other ordering is
        // set on the query.
        Query query = DatabaseRefs.getRootRef().child("feed").child(this.feedPath);
        FirebaseRecyclerOptions options = new FirebaseRecyclerOptions.Builder<Object>()
                .setQuery(query.limitToLast(30), Object.class).build();
        // create the message adapter
        FirebasePaginationAdapter adapter = new LenaMessagesQueryAdapter(options, DatabaseRefs.getPostsRef());
        // getInstance is not checked here; createViewHolder calls loadFeed only after
        // isInstantiated is true.
        adapter.setListener(LenaliActivity.getInstance());
        // receive and broadcast events via the adapter
        messagesViewHolder.setupAdapter(adapter);
        // start listening
        messagesViewHolder.mAdapter.startListening();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the listener started in loadFeed; skipped when no adapter was set.
        if (messagesViewHolder != null && messagesViewHolder.mAdapter != null)
            messagesViewHolder.mAdapter.stopListening();
    }

    @Override
    public void onResume(){
        super.onResume();
    }

}
