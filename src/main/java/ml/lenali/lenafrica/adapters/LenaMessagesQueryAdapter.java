/*
 * Binds message records from the realtime database to recycler rows and keeps each row live while
 * it is on screen. onBindViewHolder either takes the model as a LenaMessage directly or listens to
 * the child of mPathRef named by the row's key and binds once that message arrives. onSetupView
 * resets the row and attaches a listener on the author's people record. When that listener fires
 * for the expected author, it fills in the author views and chains further listeners for the
 * context message, the follow state and the viewed, like, comment and share counters. Every
 * listener is stored on the view holder so that onSetupView, detachAuthorBoundListeners and
 * onViewRecycled can remove it from the same database path it was added to.
 */
package ml.lenali.lenafrica.adapters;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import ml.lenali.lenafrica.DatabaseRefs;
import ml.lenali.lenafrica.LenaPeopleDetailsActivity;
import ml.lenali.lenafrica.LenaliApplication;
import ml.lenali.lenafrica.R;
import ml.lenali.lenafrica.core.utils.ResourceUtils;
import ml.lenali.lenafrica.models.LenaMessage;
import ml.lenali.lenafrica.models.LenaPerson;

/**
 * Adapter whose rows are always LenaMessageViewHolder, whatever VH is. A model that is not a
 * LenaMessage is treated as a pointer: only its reference key is used, and the real message is
 * read from mPathRef.
 */
public class LenaMessagesQueryAdapter<T, VH extends RecyclerView.ViewHolder> extends FirebasePaginationAdapter<T, LenaMessageViewHolder> {

    private final String TAG = "LenaMessagesQueryAdapter";
    /**
     * Parent node of the listed messages. Both a row's own key and a message's context key are
     * looked up as children of this node, so a context message must live under the same node as
     * the messages that quote it.
     */
    protected DatabaseReference mPathRef;

    /**
     * The path is kept as given. Only the database-lookup branch of onBindViewHolder checks it for
     * null; onSetupView and onViewRecycled use it directly.
     */
    public LenaMessagesQueryAdapter(@NonNull FirebaseRecyclerOptions<T> options, @NonNull DatabaseReference path) {
        super(options);
        mPathRef = path;
    }

    /**
     *  This method sets and returns the layout used for message items
     */
    @Override
    protected int getModelLayout(int viewType) {
        // The viewType argument is ignored, so every row inflates message_item no matter which
        // type the superclass reports.
        mModelLayout = R.layout.message_item;
        return mModelLayout;
    }

    /**
     * Chooses between two binding paths. A LenaMessage model is bound at once. Any other model is
     * bound asynchronously from the database, and that binding is repeated on every later change
     * to the stored message.
     */
    @Override
    protected void onBindViewHolder(@NonNull LenaMessageViewHolder viewHolder, final int position, @NonNull T message) {

        // A negative position has no model, so nothing is bound.
        if (position < 0) return;

        // If the passed model is of type LenaMessage
        if (message instanceof LenaMessage) {

            // The message is not null call onSetupView
            onSetupView(viewHolder, position, (LenaMessage) message);

        } else {

            // The passed model is not a LenaMessage so get its reference
            final DatabaseReference ref = getRef(position);

            // The key names the child of mPathRef to watch. A reference with no key (the database
            // root) leaves the row unbound.
            final String key = ref.getKey();

            if (key != null) {

                // Stored so that onViewRecycled can rebuild mPathRef.child(key) and detach
                // mMessageListener from that exact node.
                viewHolder.mModelKey = key;

                // Holds a reference to LenaMessages listener
                viewHolder.mMessageListener = new ValueEventListener() {
                    // This runs once with the current value and again on every change. Each run
                    // calls onSetupView, which first detaches the author and context listeners of
                    // the previous run.
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                        // If the child under mPathRef no longer exists, the row's own model
                        // reference is overwritten with null, which deletes that node as well.
                        if (dataSnapshot.exists()) {

                            // Deserialize the data in dataSnapShot and assign it to LenaMessage object
                            LenaMessage lenaMessage = dataSnapshot.getValue(LenaMessage.class);

                            // getValue returns null when the snapshot cannot be mapped to a
                            // LenaMessage; such data is skipped and the row stays as it was.
                            if (lenaMessage != null) {

                                // A message read from the snapshot takes its key from the snapshot
                                if (lenaMessage.getKey() == null)
                                    lenaMessage.setKey(dataSnapshot.getKey());

                                // Pass the data in lenaMessage instead of message
                                onSetupView(viewHolder, viewHolder.getAdapterPosition(), lenaMessage);

                                // When the click listener is the people details screen, the hide
                                // action is switched off on every row it shows.
                                if (viewHolder.mAuthorToolbar != null && mListener instanceof LenaPeopleDetailsActivity) {

                                    if (viewHolder.mAuthorToolbar.getMenu().findItem(R.id.action_hide) != null)
                                        viewHolder.mAuthorToolbar.getMenu().findItem(R.id.action_hide).setVisible(false);
                                }
                            }

                        } else {

                            // Delete the item
                            ref.setValue(null);

                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                };

                // Without a path no listener is attached, and the row keeps whatever it showed
                // before.
                if (mPathRef != null)

                    // Listen to the message under the path reference
                    mPathRef.child(key).addValueEventListener(viewHolder.mMessageListener);

            }
        }
    }

    /**
     * Implements the inflation of the layout
     */
    @NonNull
    @Override
    public LenaMessageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // Inflate the layout for passed viewType
        View view = LayoutInflater.from(parent.getContext()).inflate(getModelLayout(viewType), parent, false);

        // Return the wired LenaMessageViewHolder
        return new LenaMessageViewHolder(view);

    }

    /**
     * Rebinds a holder to a message. It detaches listeners tied to the holder's previous message,
     * resets every author and context view, and starts the asynchronous author lookup that fills
     * the row in. The row is bound only when the message has both a key and a uid.
     */
    protected void onSetupView(@NonNull final LenaMessageViewHolder viewHolder, int position, @NonNull final LenaMessage message) {

        // Setup the user interface of the LenaMessageView
        viewHolder.setupUI();

        // Hide the context layouts and views initially
        // Inside the viewHolder, whenever necessary, they are unhidden

        if (viewHolder.mContextAudioLayout != null)
            viewHolder.mContextAudioLayout.setVisibility(View.GONE);

        if (viewHolder.mContextTextLayout != null)
            viewHolder.mContextTextLayout.setVisibility(View.GONE);

        if (viewHolder.mContextDivider != null)
            viewHolder.mContextDivider.setVisibility(View.GONE);

        if (viewHolder.mContextCardView != null)
            viewHolder.mContextCardView.setVisibility(View.GONE);

        // Detach the author and context listeners of an earlier binding of this holder
        if (viewHolder.mLenaPersonListener != null && viewHolder.mMessage != null && viewHolder.mMessage.getUid() != null)
            DatabaseRefs.getPeopleRef().child(viewHolder.mMessage.getUid()).removeEventListener(viewHolder.mLenaPersonListener);

        // Both removals must run before mMessage is replaced below, because the uid and context
        // paths they remove from come from the old message.
        if (viewHolder.mContextMessageListener != null && viewHolder.mMessage != null && viewHolder.mMessage.getContext() != null)
            mPathRef.child(viewHolder.mMessage.getContext()).removeEventListener(viewHolder.mContextMessageListener);

        // Set the message record of the viewHolder
        viewHolder.mMessage = message;

        // The LenaPlayer is hooked to each ViewHolder for playing media
        viewHolder.mLenaPlayer = mLenaPlayer;
        // The player and its button are shared adapter fields, so every row plays media through
        // the same player instance.
        viewHolder.mLenaPlayerFab = mLenaPlayerFab;

        // Setup the author toolbar of the viewHolder
        viewHolder.setupToolbar(viewHolder.mAuthorToolbar);

        // If the key is not set, take it from the model's reference
        if (viewHolder.mMessage.getKey() == null) {
            // This covers LenaMessage models bound directly. Their key comes from the adapter's
            // snapshot reference at this position.
            viewHolder.mMessage.setKey(getRef(position).getKey());
        }

        // A message still lacking a key or author uid is dropped from the list. NO_POSITION is
        // excluded because getAdapterPosition returns it once a holder is detached, and the
        // database callback passes that value in.
        if ((viewHolder.mMessage.getKey() == null || viewHolder.mMessage.getUid() == null) && position != RecyclerView.NO_POSITION)

            // Remove the message
            removePosition(position);


        // Everything below, including all listeners, is attached only for messages that have both
        // fields. A message missing either one is removed above and left unbound.
        if (viewHolder.mMessage.getKey() != null && viewHolder.mMessage.getUid() != null) {

            // Reset the author and context views
            // This makes sure that no previous contents are left to display
            viewHolder.mLenaPerson = null;
            // The author fields are cleared before the lookup. For example, a recycled row that
            // showed author A displays empty author views, not A's, until B's record arrives.
            viewHolder.setIcon(null);
            viewHolder.setAuthorDetail(null, null);
            viewHolder.setAuthorAudio(null, null, null);
            viewHolder.hideAuthorAudioIcon();
            viewHolder.setTimestamp();

            // The context side is cleared the same way. Its layouts were hidden above and become
            // visible only if the context listener finds the quoted message.
            viewHolder.mLenaContextPerson = null;
            viewHolder.setContextIcon(null);
            viewHolder.setContextAuthorDetail(null, null);
            viewHolder.setContextAuthorAudio(null, null, null);
            viewHolder.hideContextAuthorAudioIcon();
            viewHolder.setContextTimestamp();

            // The context listener paints these layouts colorPrimary and colorG. Resetting them to
            // white stops a reused row from keeping a quoted message's colours when its new
            // message quotes nothing.
            if (viewHolder.mContextBackgroundLayout != null)
                viewHolder.mContextBackgroundLayout.setBackgroundColor(ContextCompat.getColor(viewHolder.mContextBackgroundLayout.getContext(), R.color.white));

            if (viewHolder.mAudioLayout != null)
                viewHolder.mAudioLayout.setBackgroundColor(ContextCompat.getColor(viewHolder.mAudioLayout.getContext(), R.color.white));

            if (viewHolder.mPhotoLayout != null)
                viewHolder.mPhotoLayout.setBackgroundColor(ContextCompat.getColor(viewHolder.mPhotoLayout.getContext(), R.color.white));

            if (viewHolder.mLenaTubeLayout != null)
                viewHolder.mLenaTubeLayout.setBackgroundColor(ContextCompat.getColor(viewHolder.mLenaTubeLayout.getContext(), R.color.white));

            if (viewHolder.mButtonLayout != null)
                viewHolder.mButtonLayout.setBackgroundColor(ContextCompat.getColor(viewHolder.mButtonLayout.getContext(), R.color.white));

            if (viewHolder.mTextLayout != null)
                viewHolder.mTextLayout.setBackgroundColor(ContextCompat.getColor(viewHolder.mTextLayout.getContext(), R.color.white));

            // Initialize a new LenaPerson holder
            viewHolder.mLenaPerson = new LenaPerson(viewHolder.mMessage.getUid(), null);

            // Tag the item view with its holder so the listener can find it
            if (viewHolder.mItemView != null)
                viewHolder.mItemView.setTag(viewHolder);

            // Marks the item view as having transient state while the listener chain is running.
            // RecyclerView treats such a view as not freely recyclable. Every end of the chain
            // below clears the flag: the share callback, a cancel, a missing person, an author
            // mismatch, a missing user id or a missing key.
            if (viewHolder.mItemView != null)
                ViewCompat.setHasTransientState(viewHolder.mItemView, true);

            // Create a listener that checks for changes to LenaPerson's data
            viewHolder.mLenaPersonListener = new ValueEventListener() {
                // Fires on first load and on every change to the author's people record, so author
                // details stay current while the row is shown.
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                    // With no item view there is no tag to read the holder from. Transient state
                    // was never set in that case, so returning leaves nothing to clear.
                    if (viewHolder.mItemView == null)

                        // Stop execution of below statements
                        return;

                    // The tag holds the holder set in onSetupView. Reading it back gives the
                    // holder that currently owns this item view.
                    LenaMessageViewHolder lenaMessageViewHolder = (LenaMessageViewHolder) viewHolder.mItemView.getTag();

                    // if lanaPerson's exist
                    if (dataSnapshot.exists()) {

                        // The snapshot is bound only if its uid matches, ignoring case, the
                        // placeholder uid set in onSetupView. For example, if the holder was
                        // rebound to a message by author "b" while a late snapshot for "a"
                        // arrives, "a" does not equal "b", nothing is drawn, and only transient
                        // state is cleared.
                        LenaPerson lenaPerson = dataSnapshot.getValue(LenaPerson.class);

                        // Then start binding the views
                        if ( lenaMessageViewHolder != null && lenaMessageViewHolder.mLenaPerson != null &&
                            lenaMessageViewHolder.mLenaPerson.getUid() != null && lenaPerson != null && lenaPerson.getUid() != null &&
                            lenaPerson.getUid().equalsIgnoreCase(lenaMessageViewHolder.mLenaPerson.getUid())) {

                            // The placeholder holding just the uid is replaced by the full record.
                            // Later lookups, such as the following path, read the uid from it.
                            lenaMessageViewHolder.mLenaPerson = lenaPerson;

                            // Listeners attached by an earlier callback are detached before new ones are added
                            detachAuthorBoundListeners(lenaMessageViewHolder);

                            // Only a message that quotes another one gets a context listener. Its
                            // key is resolved under mPathRef, the same node as the listed
                            // messages.
                            if (lenaMessageViewHolder.mMessage.getContext() != null) {

                                // Specify a listener that receives changes of contextMessage
                                lenaMessageViewHolder.mContextMessageListener = new ValueEventListener() {

                                    // If the quoted message is absent, nothing here runs, so the
                                    // context layouts stay hidden and the row keeps its white
                                    // backgrounds.
                                    @Override
                                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                                        if (dataSnapshot.exists()) {

                                            lenaMessageViewHolder.mContextMessage = dataSnapshot.getValue(LenaMessage.class);

                                            if (lenaMessageViewHolder.mContextAudioLayout != null)
                                                lenaMessageViewHolder.mContextAudioLayout.setVisibility(View.VISIBLE);

                                            if (lenaMessageViewHolder.mContextTextLayout != null)
                                                lenaMessageViewHolder.mContextTextLayout.setVisibility(View.VISIBLE);

                                            // A quoted message is marked by colour: the context
                                            // block uses colorPrimary and the message's own
                                            // sections use colorG. For a plain message these stay
                                            // at the white set in onSetupView.
                                            if (lenaMessageViewHolder.mContextBackgroundLayout != null)
                                                lenaMessageViewHolder.mContextBackgroundLayout.setBackgroundColor(ContextCompat.getColor(lenaMessageViewHolder.mContextBackgroundLayout.getContext(), R.color.colorPrimary));

                                            if (lenaMessageViewHolder.mAudioLayout != null)
                                                lenaMessageViewHolder.mAudioLayout.setBackgroundColor(ContextCompat.getColor(lenaMessageViewHolder.mAudioLayout.getContext(), R.color.colorG));

                                            if (lenaMessageViewHolder.mPhotoLayout != null)
                                                lenaMessageViewHolder.mPhotoLayout.setBackgroundColor(ContextCompat.getColor(lenaMessageViewHolder.mPhotoLayout.getContext(), R.color.colorG));

                                            if (lenaMessageViewHolder.mLenaTubeLayout != null)
                                                lenaMessageViewHolder.mLenaTubeLayout.setBackgroundColor(ContextCompat.getColor(lenaMessageViewHolder.mLenaTubeLayout.getContext(), R.color.colorG));

                                            if (lenaMessageViewHolder.mButtonLayout != null)
                                                lenaMessageViewHolder.mButtonLayout.setBackgroundColor(ContextCompat.getColor(lenaMessageViewHolder.mButtonLayout.getContext(), R.color.colorG));

                                            if (lenaMessageViewHolder.mTextLayout != null)
                                                lenaMessageViewHolder.mTextLayout.setBackgroundColor(ContextCompat.getColor(lenaMessageViewHolder.mTextLayout.getContext(), R.color.colorG));

                                            lenaMessageViewHolder.setAudioInContext();

                                            lenaMessageViewHolder.setContextAudio();

                                            lenaMessageViewHolder.setPhotoInContext();

                                            lenaMessageViewHolder.setLenaTubeVideoInContext();

                                            lenaMessageViewHolder.setTextInContext();

                                            lenaMessageViewHolder.setContextText();

                                        }
                                    }

                                    @Override
                                    public void onCancelled(@NonNull DatabaseError databaseError) {

                                    }
                                };

                                // The listener is stored on the holder before it is attached, so
                                // detachAuthorBoundListeners and onViewRecycled can remove it from
                                // the same context child.
                                mPathRef.child(lenaMessageViewHolder.mMessage.getContext()).addValueEventListener(lenaMessageViewHolder.mContextMessageListener);
                            }

                            // The fallback text is used when the name is null, or empty with a
                            // recorded name audio. An empty name with no audio is shown as an
                            // empty string. For example, name "" with an audio uri gives the
                            // not-provided text, while name "" with no uri gives "".
                            String name;

                            // If no name is provided, or it is empty and given by the relevant audio
                            if (lenaMessageViewHolder.mLenaPerson.getName() == null || (TextUtils.isEmpty(lenaMessageViewHolder.mLenaPerson.getName())
                                    && lenaMessageViewHolder.mLenaPerson.getNameAudioStorageUri() != null)) {

                                // Mention that the name is not provided
                                name = ResourceUtils.getString(R.string.text_not_provided_then_voice);

                            } else {

                                // Else set name of the person as Name
                                name = lenaMessageViewHolder.mLenaPerson.getName();

                            }

                            // Same rule as the name: null, or empty with a profession audio, gives
                            // the not-provided text. Otherwise the stored value is used, even when
                            // it is empty.
                            String profession;

                            // If no profession is provided, or it is empty and given by the relevant audio
                            if (lenaMessageViewHolder.mLenaPerson.getProfession() == null || (TextUtils.isEmpty(lenaMessageViewHolder.mLenaPerson.getProfession())
                                    && lenaMessageViewHolder.mLenaPerson.getProfessionAudioStorageUri() != null)) {

                                // Mention that the profession is not provided
                                profession = ResourceUtils.getString(R.string.text_not_provided_then_voice);

                            } else {

                                // Else set profession of the person as Profession
                                profession = lenaMessageViewHolder.mLenaPerson.getProfession();

                            }

                            // Unlike name and profession, a missing city is passed to
                            // setAuthorDetail as null, not as the not-provided text.
                            String city = null;

                            // If person has not provided a city/town, or it is empty and given by the audio
                            if (lenaMessageViewHolder.mLenaPerson.getCity() == null || (TextUtils.isEmpty(lenaMessageViewHolder.mLenaPerson.getCity())
                                    && lenaMessageViewHolder.mLenaPerson.getCityAudioStorageUri() != null)) {

                                // The city stays null
                                ResourceUtils.getString(R.string.text_not_provided_then_voice);

                            } else {

                                // Else set city of the person as City
                                city = lenaMessageViewHolder.mLenaPerson.getCity();

                            }

                            // Set author's name
                            lenaMessageViewHolder.setAuthorName(name);

                            // Set author's profession and City
                            lenaMessageViewHolder.setAuthorDetail(city, profession);

                            // Set icon
                            lenaMessageViewHolder.setIcon(lenaMessageViewHolder.mLenaPerson.getThumbnailUrl());

                            // Set author's name, profession and city audio
                            lenaMessageViewHolder.setAuthorAudio(lenaMessageViewHolder.mLenaPerson.getNameAudioUrl(), lenaMessageViewHolder.mLenaPerson.getProfessionAudioUrl(), lenaMessageViewHolder.mLenaPerson.getCityAudioUrl());

                            // Set the message's audio
                            lenaMessageViewHolder.setAudio();

                            // Set the message's photo
                            lenaMessageViewHolder.setPhoto();

                            // Set the message's lenaTube video
                            lenaMessageViewHolder.setLenaTubeVideo();

                            // Set the version
                            lenaMessageViewHolder.setVersion();

                            // Set the message, if provided
                            lenaMessageViewHolder.setText();

                            // Show the social bar
                            viewHolder.showSocialBar();

                            // Id of the current user
                            final String lenaUid = DatabaseRefs.getLenaUid();

                            // With no signed-in user id, no follow or counter listeners are
                            // attached and the row is released from transient state right away.
                            if (lenaUid != null) {

                                //  check if lenaPerson is followed or not by the current user
                                lenaMessageViewHolder.mFollowingListener = new ValueEventListener() {

                                    // The follow item is hidden as soon as the node users/<current
                                    // uid>/following/<author uid> exists. It is shown again, with
                                    // the add icon, if that node is removed later.
                                    @Override
                                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                                        // Get the menu icon
                                        if (lenaMessageViewHolder.mAuthorToolbar != null && lenaMessageViewHolder.mAuthorToolbar.getMenu().findItem(R.id.action_follow) != null) {

                                            MenuItem item = lenaMessageViewHolder.mAuthorToolbar.getMenu().findItem(R.id.action_follow);

                                            // If the lenaPerson is followed by the current user then hide the follow item
                                            if (dataSnapshot.exists()) {
                                                item.setIcon(R.drawable.ic_done_24dp);
                                                // Hide the UI
                                                item.setVisible(false);
                                            } else {
                                                item.setIcon(R.drawable.ic_person_add_black_24dp);
                                                // Show the UI
                                                item.setVisible(true);
                                            }
                                        }
                                    }

                                    @Override
                                    public void onCancelled(@NonNull DatabaseError databaseError) {

                                    }
                                };

                                // detachAuthorBoundListeners and onViewRecycled rebuild this same
                                // path to remove the listener. The follow listener is attached
                                // even when the key check below ends the chain.
                                DatabaseRefs.getUsersRef().child(lenaUid).child("following").child(lenaMessageViewHolder.mLenaPerson.getUid()).addValueEventListener(lenaMessageViewHolder.mFollowingListener);

                                // Every counter below is keyed by the message key. Without a key
                                // the chain ends here, after clearing transient state.
                                if (lenaMessageViewHolder.mMessage.getKey() == null) {

                                    if (viewHolder.mItemView != null)
                                        ViewCompat.setHasTransientState(viewHolder.mItemView, false);

                                    return;
                                }

                                // Add the viewer to the views of the current message record
                                DatabaseRefs.getViewedRef().child(lenaMessageViewHolder.mMessage.getKey()).child(lenaUid).setValue(true);

                                // Count the views of the current message
                                lenaMessageViewHolder.mViewedListener = new ValueEventListener() {

                                    // The count is the number of child nodes, one per viewer uid,
                                    // because each viewer writes only its own uid child as true.
                                    // Repeat views by the same user overwrite that child. For
                                    // example, users a and b each viewing twice gives 2.
                                    @Override
                                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                                        // Get the count of viewed
                                        long numViewed = dataSnapshot.getChildrenCount();

                                        // Set the count
                                        lenaMessageViewHolder.setNumViewed(numViewed);
                                    }

                                    @Override
                                    public void onCancelled(@NonNull DatabaseError databaseError) {

                                    }
                                };

                                // Attached after the current user's view has been written, so the
                                // first count normally already includes that view.
                                DatabaseRefs.getViewedRef().child(lenaMessageViewHolder.mMessage.getKey()).addValueEventListener(lenaMessageViewHolder.mViewedListener);

                                // Count the likes and check if the message is liked by the current user
                                lenaMessageViewHolder.mLikeListener = new ValueEventListener() {

                                    // Likes are stored as one child per user under the message
                                    // key. The count is the number of children, and the current
                                    // user's status is whether a child with their uid exists.
                                    @Override
                                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                                        // Get the count of like
                                        long numLikes = dataSnapshot.getChildrenCount();

                                        // Set the count
                                        lenaMessageViewHolder.setNumLikes(numLikes);

                                        // If user liked then get the status
                                        if (dataSnapshot.hasChild(lenaUid)) {

                                            // Status is liked
                                            lenaMessageViewHolder.setLikeStatus(LenaMessageViewHolder.LikeStatus.LIKED, LenaliApplication.getInstance());

                                        } else {

                                            // Status is not liked
                                            lenaMessageViewHolder.setLikeStatus(LenaMessageViewHolder.LikeStatus.NOT_LIKED, LenaliApplication.getInstance());
                                        }
                                    }

                                    @Override
                                    public void onCancelled(@NonNull DatabaseError databaseError) {

                                    }
                                };

                                // The like status is refreshed on every change under this key,
                                // including likes by other users.
                                DatabaseRefs.getLikesRef().child(lenaMessageViewHolder.mMessage.getKey()).addValueEventListener(lenaMessageViewHolder.mLikeListener);

                                // Set number of comment
                                viewHolder.mCommentListener = new ValueEventListener() {

                                    // The comment count is the number of direct children under the
                                    // message key in the comments root.
                                    @Override
                                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                                        // Get the count of comments
                                        long numComments = dataSnapshot.getChildrenCount();

                                        // Set the count
                                        viewHolder.setNumComments(numComments);
                                    }

                                    @Override
                                    public void onCancelled(@NonNull DatabaseError databaseError) {

                                    }
                                };

                                DatabaseRefs.getCommentsRef().child(lenaMessageViewHolder.mMessage.getKey()).addValueEventListener(lenaMessageViewHolder.mCommentListener);

                                // Count number of shares
                                lenaMessageViewHolder.mShareListener = new ValueEventListener() {

                                    // The share listener is attached last. Its first callback,
                                    // whether data or cancel, clears transient state and so ends
                                    // the chain started in onSetupView.
                                    @Override
                                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                                        long numShares = dataSnapshot.getChildrenCount();

                                        lenaMessageViewHolder.setNumShares(numShares);

                                        if (viewHolder.mItemView != null)
                                            ViewCompat.setHasTransientState(viewHolder.mItemView, false);
                                    }

                                    @Override
                                    public void onCancelled(@NonNull DatabaseError databaseError) {

                                        if (viewHolder.mItemView != null)
                                            ViewCompat.setHasTransientState(viewHolder.mItemView, false);
                                    }
                                };

                                DatabaseRefs.getSharesRef().child(lenaMessageViewHolder.mMessage.getKey()).addValueEventListener(lenaMessageViewHolder.mShareListener);

                            } else {

                                // No current user id: the chain ends without counters.
                                if (viewHolder.mItemView != null)
                                    ViewCompat.setHasTransientState(viewHolder.mItemView, false);

                            }

                        } else {

                            // A missing record, or one whose uid does not match the holder's
                            // current author, ends the chain without binding.
                            if (viewHolder.mItemView != null)
                                ViewCompat.setHasTransientState(viewHolder.mItemView, false);
                        }
                    } else {

                        // No people record exists for this uid, so the author views stay empty.
                        if (viewHolder.mItemView != null)
                            ViewCompat.setHasTransientState(viewHolder.mItemView, false);
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                    // A cancelled read ends the chain, so the row does not stay in transient
                    // state.
                    if (viewHolder.mItemView != null)
                        ViewCompat.setHasTransientState(viewHolder.mItemView, false);
                }
            };

            if (viewHolder.mMessage.getUid() != null) {

                // Attaching the author listener starts the whole chain. The listener is kept on
                // the holder, so the next onSetupView on this holder removes it from the old
                // author's path before binding again.
                DatabaseRefs.getPeopleRef().child(viewHolder.mMessage.getUid()).addValueEventListener(viewHolder.mLenaPersonListener);

            }

            // For messageViewHolder items, set the listener if any of them is clicked
            viewHolder.setMessageClickListener(mListener);
        }
    }

    /**
     * Detaches the context, follow and counter listeners attached by the author listener.
     */
    private void detachAuthorBoundListeners(@NonNull LenaMessageViewHolder holder) {
        // Rebuilds each path from the holder's current message and author, so it must run before
        // those fields change. Otherwise the removal would target a different node.
        if (holder.mContextMessageListener != null && holder.mMessage.getContext() != null)
            mPathRef.child(holder.mMessage.getContext()).removeEventListener(holder.mContextMessageListener);
        // Removes the follow listener from users/<current uid>/following/<author uid>, the path it
        // was added on.
        if (DatabaseRefs.getLenaUid() != null && holder.mFollowingListener != null && holder.mLenaPerson.getUid() != null)
            DatabaseRefs.getUsersRef().child(DatabaseRefs.getLenaUid()).child("following").child(holder.mLenaPerson.getUid()).removeEventListener(holder.mFollowingListener);
        String key = holder.mMessage.getKey();
        // Without a key the chain never reached the counter listeners, so there are none to
        // remove.
        if (key == null) return;
        if (holder.mViewedListener != null)
            DatabaseRefs.getViewedRef().child(key).removeEventListener(holder.mViewedListener);
        if (holder.mLikeListener != null)
            DatabaseRefs.getLikesRef().child(key).removeEventListener(holder.mLikeListener);
        if (holder.mCommentListener != null)
            DatabaseRefs.getCommentsRef().child(key).removeEventListener(holder.mCommentListener);
        if (holder.mShareListener != null)
            DatabaseRefs.getSharesRef().child(key).removeEventListener(holder.mShareListener);
    }

    /**
     *  Removes all the listeners attached to the particular ViewHolder and resets it for reuse.
     */
    @Override
    public void onViewRecycled(@NonNull LenaMessageViewHolder holder) {
        // Runs the superclass's recycle handling first. The holder fields it might need are still
        // set at that point and are cleared only at the end.
        super.onViewRecycled(holder);

        // mModelKey is set only on the database-lookup branch of onBindViewHolder. Rows bound from
        // a LenaMessage model have no message listener here.
        if (holder.mMessageListener != null && holder.mModelKey != null)

            // Remove the message listener
            mPathRef.child(holder.mModelKey).removeEventListener(holder.mMessageListener);

        // The context and author listeners are removed using the message that is still on the
        // holder, before mMessage is cleared below.
        if (holder.mContextMessageListener != null && holder.mMessage != null && holder.mMessage.getContext() != null)

            mPathRef.child(holder.mMessage.getContext()).removeEventListener(holder.mContextMessageListener);

        if (holder.mLenaPersonListener != null && holder.mMessage != null && holder.mMessage.getUid() != null)

            DatabaseRefs.getPeopleRef().child(holder.mMessage.getUid()).removeEventListener(holder.mLenaPersonListener);

        // Each counter listener is removed from the message key's node under its own root: likes,
        // comments, viewed and shares. This matches where the chain attached it.
        if (holder.mLikeListener != null && holder.mMessage != null && holder.mMessage.getUid() != null)

            DatabaseRefs.getLikesRef().child(holder.mMessage.getKey()).removeEventListener(holder.mLikeListener);

        if (holder.mCommentListener != null && holder.mMessage != null && holder.mMessage.getUid() != null)

            DatabaseRefs.getCommentsRef().child(holder.mMessage.getKey()).removeEventListener(holder.mCommentListener);

        if (holder.mViewedListener != null && holder.mMessage != null && holder.mMessage.getUid() != null)

            DatabaseRefs.getViewedRef().child(holder.mMessage.getKey()).removeEventListener(holder.mViewedListener);

        if (holder.mShareListener != null && holder.mMessage != null && holder.mMessage.getUid() != null)

            DatabaseRefs.getSharesRef().child(holder.mMessage.getKey()).removeEventListener(holder.mShareListener);

        if (DatabaseRefs.getLenaUid() != null && holder.mFollowingListener != null && holder.mLenaPerson != null && holder.mLenaPerson.getUid() != null)

            DatabaseRefs.getUsersRef().child(DatabaseRefs.getLenaUid()).child("following" ).child(holder.mLenaPerson.getUid()).removeEventListener(holder.mFollowingListener);

        // The followers and followings listeners keep their own references on the holder, so they
        // are removed from those references directly and need no path rebuilt.
        if (holder.mFollowersRef != null && holder.mFollowersListener != null)

            holder.mFollowersRef.removeEventListener(holder.mFollowersListener);

        if (holder.mFollowingsRef != null && holder.mFollowingsListener != null)

            holder.mFollowingsRef.removeEventListener(holder.mFollowingsListener);

        // Resets the shared player button the row was using before the holder goes back to the
        // pool.
        if (holder.mLenaPlayerFab != null)

            holder.mLenaPlayerFab.onReset();

        //Because the viewHolders are recycled, these values have to reset into their default values
        holder.mMessage = null;
        holder.mLenaPerson = null;
        // Clearing these fields means the next onSetupView finds no old listeners to detach for
        // this holder, because they were all removed above.
        holder.mModelKey = null;
        holder.mMessageListener = null;
        holder.mLenaPersonListener = null;
        holder.mLikeListener = null;
        holder.mCommentListener = null;
        holder.mViewedListener = null;
        holder.mShareListener = null;
        holder.mFollowingListener = null;
        holder.mFollowersListener = null;
        holder.mFollowingsListener = null;
        // Flags the holder as recycled after all of its per-row state has been cleared.
        holder.mIsRecycled = true;
    }


}
