/*
 * Binds messages from a paginated Firebase Realtime Database query into RecyclerView rows and
 * fills each row asynchronously from several database paths. Binding resets the row, settles the
 * message key, then listens to the author's profile. When the profile arrives and still matches
 * the row, it fills the author fields and media. It then listens for follow state and for view,
 * like, comment and share counts under the message key. While this chain runs, the row carries its
 * holder as a tag and is flagged as holding transient state. Recycling detaches each listener from
 * the path it was added to and clears the holder's references.
 */
package ml.lenali.lenafrica.adapters;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import ml.lenali.lenafrica.DatabaseRefs;
import ml.lenali.lenafrica.LenaliApplication;
import ml.lenali.lenafrica.R;
import ml.lenali.lenafrica.core.utils.ResourceUtils;
import ml.lenali.lenafrica.models.LenaMessage;
import ml.lenali.lenafrica.models.LenaPerson;

/**
 * Base adapter whose rows are always LenaMessageViewHolder; every database listener added for a
 * row is stored on that holder, so the holder is what onViewRecycled must clean up.
 */
public abstract class LenaMessagesBaseQueryAdapter<T, VH extends RecyclerView.ViewHolder>
        extends FirebasePaginationAdapter<LenaMessage, LenaMessageViewHolder> {
    final private String TAG = "LenaBaseQueryAdapter";
    public LenaMessagesBaseQueryAdapter(@NonNull FirebaseRecyclerOptions<LenaMessage> options) {
        super(options);
    }

    @Override
    protected void onBindViewHolder(@NonNull LenaMessageViewHolder holder, int position, @NonNull LenaMessage model) {
        // A negative position cannot be passed to getRef (RecyclerView uses -1 as NO_POSITION), so
        // binding stops before any listener is added.
        if (position < 0) return;
        onSetupView(holder, position, model);
    }

    @Override
    @NonNull
    public LenaMessageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the layout id comes
        // from the view type.
        View view = LayoutInflater.from(parent.getContext()).inflate(getModelLayout(viewType), parent, false);
        return new LenaMessageViewHolder(view);
    }

    /**
     * Runs synchronously up to adding the author listener; everything after that happens in
     * callbacks that may arrive after the holder has been rebound to another message.
     */
    protected void onSetupView(@NonNull LenaMessageViewHolder viewHolder, int position, @NonNull final LenaMessage mMessage) {
        // setupUI runs first so a recycled holder starts from a reset layout before any field is
        // written.
        viewHolder.setupUI();

        viewHolder.mMessage = mMessage;

        // Each row receives the same player and fab object references held by the adapter.
        viewHolder.mLenaPlayer = this.mLenaPlayer;
        viewHolder.mLenaPlayerFab = this.mLenaPlayerFab;

        viewHolder.setupToolbar(viewHolder.mAuthorToolbar);

        // Get the post key, if needed
        final String messageKey;
        // A message read from a snapshot may have no key; the database key at this position is
        // then written onto the model, e.g. a message stored under child "abc" gets key "abc", so
        // later paths can be built from it.
        if (viewHolder.mMessage.getKey() != null) {
            messageKey = viewHolder.mMessage.getKey();
        } else {
            viewHolder.mMessage.setKey(getRef(position).getKey());
            messageKey = viewHolder.mMessage.getKey();
        }

        // Only messages with a key and an author are shown; others are removed
        if (messageKey != null && viewHolder.mMessage.getUid() != null) {
            // A recycled holder still shows the previous author, so name, details, icon and audio
            // are blanked before the asynchronous load refills them.
            viewHolder.mLenaPerson = null;

            viewHolder.setIcon(null);
            viewHolder.setAuthorDetail(null, null);

            viewHolder.setAuthorAudio(null, null, null);
            viewHolder.hideAuthorAudioIcon();

            viewHolder.setTimestamp();

            // Placeholder holding only the author uid; the profile callback compares against it to
            // confirm the row still shows this author.
            viewHolder.mLenaPerson = new LenaPerson(viewHolder.mMessage.getUid(), null);

            // The callback reads the holder back from this tag rather than trusting the captured
            // one, and transient state keeps RecyclerView from recycling the view while callbacks
            // are pending.
            if (viewHolder.mItemView != null) viewHolder.mItemView.setTag(viewHolder);
            if (viewHolder.mItemView != null) ViewCompat.setHasTransientState(viewHolder.mItemView, true);

            // Load the author's profile, then fill in the message and its social counters
            viewHolder.mLenaPersonListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // The row has no item view to fill, so the result is dropped.
                    if (viewHolder.mItemView == null) return;

                    // The holder currently tagged on the view; if the view was rebound, this is
                    // the newer holder with its own placeholder uid.
                    LenaMessageViewHolder initialHolder = (LenaMessageViewHolder) viewHolder.mItemView.getTag();
                    final LenaPerson dbPerson;
                    // A missing profile node ends the chain, and the branch at the end only clears
                    // transient state.
                    if (dataSnapshot.exists()) {
                        dbPerson = dataSnapshot.getValue(LenaPerson.class);
                        if (initialHolder != null
                                && initialHolder.mLenaPerson != null
                                && initialHolder.mLenaPerson.getUid() != null) {
                            // The uid check is case-insensitive; a mismatch means the view now
                            // belongs to a different author, so this result is ignored.
                            if (dbPerson != null
                                    && dbPerson.getUid() != null
                                    && dbPerson.getUid().equalsIgnoreCase(initialHolder.mLenaPerson.getUid())) {
                                // The full profile replaces the uid-only placeholder, so the
                                // getters below read database values.
                                initialHolder.mLenaPerson = dbPerson;

                                final String name;
                                // A text name is used if present and either non-empty or without a
                                // recorded name audio; e.g. an empty name with a name audio uri
                                // yields the "not provided, then voice" string.
                                if (dbPerson.getName() != null
                                        && (!TextUtils.isEmpty(initialHolder.mLenaPerson.getName())
                                        || initialHolder.mLenaPerson.getNameAudioStorageUri() == null)) {
                                    name = initialHolder.mLenaPerson.getName();
                                } else {
                                    name = ResourceUtils.getString(R.string.text_not_provided_then_voice);
                                }

                                final String city;
                                // City follows the same test against the city audio uri; when it
                                // fails, city is passed on as null.
                                if (initialHolder.mLenaPerson.getCity() != null
                                        && (!TextUtils.isEmpty(initialHolder.mLenaPerson.getCity())
                                        || initialHolder.mLenaPerson.getCityAudioStorageUri() == null)) {
                                    city = initialHolder.mLenaPerson.getCity();
                                } else {
                                    ResourceUtils.getString(R.string.text_not_provided_then_voice);
                                    city = null;
                                }

                                final String profession;
                                // Profession uses the same rule with the profession audio uri and
                                // falls back to the "not provided, then voice" string.
                                if (initialHolder.mLenaPerson.getProfession() != null
                                        && (!TextUtils.isEmpty(initialHolder.mLenaPerson.getProfession())
                                        || initialHolder.mLenaPerson.getProfessionAudioStorageUri() == null)) {
                                    profession = initialHolder.mLenaPerson.getProfession();
                                } else {
                                    profession = ResourceUtils.getString(R.string.text_not_provided_then_voice);
                                }

                                initialHolder.setAuthorName(name);
                                initialHolder.setAuthorDetail(city, profession);

                                initialHolder.setIcon(initialHolder.mLenaPerson.getThumbnailUrl());

                                // Argument order is name, profession, city audio URL.
                                initialHolder.setAuthorAudio(
                                        initialHolder.mLenaPerson.getNameAudioUrl(),
                                        initialHolder.mLenaPerson.getProfessionAudioUrl(),
                                        initialHolder.mLenaPerson.getCityAudioUrl());

                                initialHolder.setAudio();
                                initialHolder.setPhoto();
                                initialHolder.setLenaTubeVideo();
                                initialHolder.setVersion();
                                initialHolder.setText();

                                viewHolder.showSocialBar();

                                // Tapping the text area toggles between two lines and unlimited
                                // lines; the flag starts false so the first tap expands.
                                viewHolder.mIsTextViewClicked = false;
                                viewHolder.mTextLayout.setOnClickListener(
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                if (viewHolder.mIsTextViewClicked) {
                                                    viewHolder.mMessageText.setMaxLines(2);
                                                    viewHolder.mIsTextViewClicked = false;
                                                } else {
                                                    viewHolder.mMessageText.setMaxLines(Integer.MAX_VALUE);
                                                    viewHolder.mIsTextViewClicked = true;
                                                }
                                            }
                                        });

                                // Follow, view, like, comment and share data are keyed by the
                                // current user's uid, so none of it is loaded without one.
                                final String lenaMeUid = DatabaseRefs.getLenaUid();
                                if (lenaMeUid != null) {
                                    initialHolder.mFollowingListener = new ValueEventListener() {
                                        @Override
                                        public void onDataChange(DataSnapshot dataSnapshot) {
                                            // The follow item is only touched when the toolbar and
                                            // its menu item exist.
                                            if (initialHolder.mAuthorToolbar != null
                                                    && initialHolder.mAuthorToolbar.getMenu().findItem(R.id.action_follow) != null) {
                                                final MenuItem followMenuItem = initialHolder.mAuthorToolbar.getMenu().findItem(R.id.action_follow);
                                                // A node under the user's following list means the
                                                // author is already followed, so the follow action
                                                // is hidden; otherwise it shows an add-person icon.
                                                if (dataSnapshot.exists()) {
                                                    followMenuItem.setIcon(R.drawable.ic_done_24dp);
                                                    followMenuItem.setVisible(false);
                                                } else {
                                                    followMenuItem.setIcon(R.drawable.ic_person_add_black_24dp);
                                                    followMenuItem.setVisible(true);
                                                }
                                            }
                                        }

                                        @Override
                                        public void onCancelled(DatabaseError databaseError) {
                                        }
                                    };

                                    // Path is users/<current uid>/following/<author uid>;
                                    // onViewRecycled rebuilds exactly this path to detach the
                                    // listener.
                                    DatabaseRefs.getUsersRef()
                                            .child(lenaMeUid)
                                            .child("following")
                                            .child(initialHolder.mLenaPerson.getUid())
                                            .addValueEventListener(initialHolder.mFollowingListener);

                                    if (initialHolder.mMessage.getKey() != null) {
                                        // Marks this message as viewed by the current user;
                                        // writing true under the same uid again leaves the child
                                        // count unchanged, so rebinding does not inflate views.
                                        DatabaseRefs.getViewedRef()
                                                .child(initialHolder.mMessage.getKey())
                                                .child(lenaMeUid)
                                                .setValue(true);

                                        initialHolder.mViewedListener = new ValueEventListener() {
                                            @Override
                                            public void onDataChange(DataSnapshot dataSnapshot) {
                                                // View count is the number of uid children under
                                                // viewed/<key>, including the entry just written.
                                                initialHolder.setNumViewed(dataSnapshot.getChildrenCount());
                                            }

                                            @Override
                                            public void onCancelled(DatabaseError databaseError) {
                                            }
                                        };

                                        DatabaseRefs.getViewedRef()
                                                .child(initialHolder.mMessage.getKey())
                                                .addValueEventListener(initialHolder.mViewedListener);

                                        initialHolder.mLikeListener = new ValueEventListener() {
                                            @Override
                                            public void onDataChange(DataSnapshot dataSnapshot) {
                                                // Like count is the child count, and the row shows
                                                // liked when the current uid is among those
                                                // children.
                                                initialHolder.setNumLikes(dataSnapshot.getChildrenCount());

                                                initialHolder.setLikeStatus(
                                                        dataSnapshot.hasChild(lenaMeUid)
                                                                ? LenaMessageViewHolder.LikeStatus.LIKED
                                                                : LenaMessageViewHolder.LikeStatus.NOT_LIKED,
                                                        LenaliApplication.getInstance());
                                            }

                                            @Override
                                            public void onCancelled(DatabaseError databaseError) {
                                            }
                                        };

                                        DatabaseRefs.getLikesRef()
                                                .child(initialHolder.mMessage.getKey())
                                                .addValueEventListener(initialHolder.mLikeListener);

                                        viewHolder.mCommentListener = new ValueEventListener() {
                                            @Override
                                            public void onDataChange(DataSnapshot dataSnapshot) {
                                                // Comment count is the number of children under
                                                // comments/<key>.
                                                viewHolder.setNumComments(dataSnapshot.getChildrenCount());
                                            }

                                            @Override
                                            public void onCancelled(DatabaseError databaseError) {
                                            }
                                        };

                                        DatabaseRefs.getCommentsRef()
                                                .child(initialHolder.mMessage.getKey())
                                                .addValueEventListener(initialHolder.mCommentListener);

                                        initialHolder.mShareListener = new ValueEventListener() {
                                            @Override
                                            public void onDataChange(DataSnapshot dataSnapshot) {
                                                // The share listener is added last, and its first
                                                // result releases the transient-state hold so the
                                                // row can be recycled again.
                                                initialHolder.setNumShares(dataSnapshot.getChildrenCount());
                                                if (viewHolder.mItemView != null)
                                                    ViewCompat.setHasTransientState(viewHolder.mItemView, false);
                                            }

                                            @Override
                                            public void onCancelled(DatabaseError databaseError) {
                                                // A cancelled share read also releases the hold;
                                                // otherwise the view could never be recycled.
                                                if (viewHolder.mItemView != null)
                                                    ViewCompat.setHasTransientState(viewHolder.mItemView, false);
                                            }
                                        };

                                        DatabaseRefs.getSharesRef()
                                                .child(initialHolder.mMessage.getKey())
                                                .addValueEventListener(initialHolder.mShareListener);
                                    } else if (viewHolder.mItemView != null) {
                                        // No message key means no per-message counters, so the
                                        // hold is released here.
                                        ViewCompat.setHasTransientState(viewHolder.mItemView, false);
                                    }

                                } else if (viewHolder.mItemView != null) {
                                    // No signed-in uid, so only author data was filled; release
                                    // the hold.
                                    ViewCompat.setHasTransientState(viewHolder.mItemView, false);
                                }

                            } else if (viewHolder.mItemView != null) {
                                // Profile uid did not match this row's author; release the hold
                                // without touching the view.
                                ViewCompat.setHasTransientState(viewHolder.mItemView, false);
                            }

                        } else if (viewHolder.mItemView != null) {
                            // No tagged holder or placeholder uid to compare against; release the
                            // hold.
                            ViewCompat.setHasTransientState(viewHolder.mItemView, false);
                        }

                    } else if (viewHolder.mItemView != null) {
                        // Profile node does not exist; release the hold.
                        ViewCompat.setHasTransientState(viewHolder.mItemView, false);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // A failed or denied profile read must also release the hold, or the view
                    // stays pinned.
                    if (viewHolder.mItemView != null)
                        ViewCompat.setHasTransientState(viewHolder.mItemView, false);
                }
            };

            // addValueEventListener fires with the current value and again on every change until
            // removed in onViewRecycled.
            if (viewHolder.mMessage.getUid() != null)
                DatabaseRefs.getPeopleRef()
                        .child(viewHolder.mMessage.getUid())
                        .addValueEventListener(viewHolder.mLenaPersonListener);

            viewHolder.setMessageClickListener(mListener);

        } else {
            // Drops the row at the position being bound.
            removePosition(position);
        }
    }

    /**
     * Detaches every listener the binding added, rebuilding each path from the key and uids still
     * stored on the holder, so this must run before those fields are nulled below.
     */
    @Override
    public void onViewRecycled(LenaMessageViewHolder holder) {
        super.onViewRecycled(holder);

        // The posts listener is keyed by mModelKey rather than the message key.
        if (holder.mMessageListener != null
                && holder.mModelKey != null)
            DatabaseRefs.getPostsRef()
                    .child(holder.mModelKey)
                    .removeEventListener(holder.mMessageListener);

        // The profile listener was added on people/<author uid>, so the same path is needed to
        // remove it.
        if (holder.mLenaPersonListener != null
                && holder.mMessage != null
                && holder.mMessage.getUid() != null)
            DatabaseRefs.getPeopleRef()
                    .child(holder.mMessage.getUid())
                    .removeEventListener(holder.mLenaPersonListener);

        if (holder.mLikeListener != null
                && holder.mMessage != null
                && holder.mMessage.getUid() != null)
            DatabaseRefs.getLikesRef()
                    .child(holder.mMessage.getKey())
                    .removeEventListener(holder.mLikeListener);

        if (holder.mCommentListener != null
                && holder.mMessage != null
                && holder.mMessage.getUid() != null)
            DatabaseRefs.getCommentsRef()
                    .child(holder.mMessage.getKey())
                    .removeEventListener(holder.mCommentListener);

        if (holder.mViewedListener != null
                && holder.mMessage != null
                && holder.mMessage.getUid() != null)
            DatabaseRefs.getViewedRef()
                    .child(holder.mMessage.getKey())
                    .removeEventListener(holder.mViewedListener);

        if (holder.mShareListener != null
                && holder.mMessage != null
                && holder.mMessage.getUid() != null)
            DatabaseRefs.getSharesRef()
                    .child(holder.mMessage.getKey())
                    .removeEventListener(holder.mShareListener);

        // Following path is rebuilt as users/<current uid>/following/<author uid>, matching where
        // the listener was added.
        final String lenaMeUid = DatabaseRefs.getLenaUid();
        if (lenaMeUid != null
                && holder.mFollowingListener != null
                && holder.mLenaPerson != null
                && holder.mLenaPerson.getUid() != null)
            DatabaseRefs.getUsersRef()
                    .child(lenaMeUid)
                    .child("following")
                    .child(holder.mLenaPerson.getUid())
                    .removeEventListener(holder.mFollowingListener);

        // Followers and followings listeners are removed through the references stored with them
        // on the holder.
        if (holder.mFollowersRef != null
                && holder.mFollowersListener != null)
            holder.mFollowersRef.removeEventListener(holder.mFollowersListener);

        if (holder.mFollowingsRef != null
                && holder.mFollowingsListener != null)
            holder.mFollowingsRef.removeEventListener(holder.mFollowingsListener);

        // Resets the shared fab so the next row does not inherit this row's playback state.
        if (holder.mLenaPlayerFab != null)
            holder.mLenaPlayerFab.onReset();

        // Cleared only after every removal above, since those removals read these values.
        holder.mMessage = null;
        holder.mLenaPerson = null;
        holder.mModelKey = null;

        // Dropping the listener references lets a later binding start with none set.
        holder.mMessageListener = null;
        holder.mLenaPersonListener = null;
        holder.mLikeListener = null;
        holder.mCommentListener = null;
        holder.mViewedListener = null;
        holder.mShareListener = null;
        holder.mFollowingListener = null;
        holder.mFollowersListener = null;
        holder.mFollowingsListener = null;

        // Marks the holder as recycled for code that checks it later.
        holder.mIsRecycled = true;
    }
}
