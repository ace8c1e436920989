/*
 * Binds each comment row of a Firebase-backed list and fills it from several asynchronous database
 * reads. A bind first resets the row's context views and colours to defaults. It then subscribes
 * to the author's profile, and every later step runs inside that profile callback: filling in
 * author details and media, optionally loading a referenced context comment and that comment's
 * author, and attaching following, viewed, like, comment and share listeners for the signed-in
 * user. While these reads are pending, the item view is flagged as having transient state so
 * RecyclerView keeps it, and the callbacks clear that flag. When a row is recycled, the
 * context-message listener is detached before the superclass runs its own recycling.
 */
package ml.lenali.lenafrica.adapters;

import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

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
 * RecyclerView adapter for a list of messages.
 */
public class LenaCommentsQueryAdapter_context_profile extends LenaMessagesQueryAdapter {
    private final String TAG = "LenaCommentQueryAdapter";
    /**
     * List-level holder whose mContextKey gives the parent node under the comments reference where
     * context messages are looked up. onSetupView dereferences it when a message has a context,
     * and onViewRecycled skips the removal when it is null.
     */
    LenaMessagesListViewHolder mLenaMessagesListViewHolder;

    /**
     * Passes null as the superclass's second argument and keeps the list holder for the
     * context-message lookups made during binding and recycling.
     */
    public LenaCommentsQueryAdapter_context_profile(@NonNull FirebaseRecyclerOptions<LenaMessage> options, LenaMessagesListViewHolder mLenaMessagesListViewHolder) {
        super(options, null);
        this.mLenaMessagesListViewHolder = mLenaMessagesListViewHolder;
    }

    /**
     * Binds one row in two phases. The synchronous phase resets the recycled holder to a neutral
     * state and starts the author-profile subscription. The asynchronous phase happens in the
     * listener callbacks, which check the holder's tag so that a late snapshot meant for an
     * earlier binding is ignored. Rows with no key or no author uid are removed instead of bound.
     */
    @Override
    protected void onSetupView(@NonNull final LenaMessageViewHolder holder, int position, @NonNull final LenaMessage mMessage) {

        holder.setupUI();

        // Context views start hidden because a recycled holder may still show the previous row's
        // context. They are made visible again only after both the context message and its author
        // load.
        if (holder.mContextAudioLayout != null) {
            holder.mContextAudioLayout.setVisibility(View.GONE);
        }
        if (holder.mContextTextLayout != null) {
            holder.mContextTextLayout.setVisibility(View.GONE);
        }
        if (holder.mContextDivider != null) {
            holder.mContextDivider.setVisibility(View.GONE);
        }
        if (holder.mContextCardView != null) {
            holder.mContextCardView.setVisibility(View.GONE);
        }

        LenaMessage message = mMessage;
        // The player references come from the adapter, so every row shares the same player and
        // floating button.
        holder.mMessage = message;
        holder.mLenaPlayer = mLenaPlayer;
        holder.mLenaPlayerFab = mLenaPlayerFab;

        holder.setupToolbar(holder.mAuthorToolbar);

        // Falls back to the database key of the snapshot at this position when the deserialized
        // message carries no key.
        if (holder.mMessage.getKey() == null) {
            holder.mMessage.setKey(getRef(position).getKey());
        }

        // Without a key or an author uid, the row cannot be subscribed to, so it is dropped from
        // the adapter and no listeners are attached.
        if ((holder.mMessage.getKey() == null) || (holder.mMessage.getUid() == null)) {
            removePosition(position);
            return;
        }

        holder.setAudio();

        holder.setText();

        // Clears author fields before the async load so a recycled row never briefly shows the
        // previous row's author, icon or audio.
        holder.mLenaPerson = null;
        holder.setIcon(null);
        holder.setAuthorDetail(null, null);
        holder.setAuthorAudio(null, null, null);
        holder.hideAuthorAudioIcon();
        holder.setTimestamp();

        // Same reset for the context author, whose fields are filled only by the nested
        // context-person listener.
        holder.mLenaContextPerson = null;
        holder.setContextIcon(null);
        holder.setContextAuthorDetail(null, null);
        holder.setContextAuthorAudio(null, null, null);
        holder.hideContextAuthorAudioIcon();
        holder.setContextTimestamp();

        // White defaults undo the colorPrimary and colorG tints applied when a context message
        // loads. Without them, a recycled row would keep the tint even if its message has no
        // context.
        if (holder.mContextBackgroundLayout != null) {
            // Set default context background
            holder.mContextBackgroundLayout.setBackgroundColor(ContextCompat.getColor(holder.mContextBackgroundLayout.getContext(), R.color.white));
        }
        if (holder.mContextCardView != null) {
            // Set default context background
            holder.mContextCardView.setCardBackgroundColor(ContextCompat.getColor(holder.mContextCardView.getContext(), R.color.white));
        }
        if (holder.mContextAuthorToolbar != null) {
            // Set default context background
            holder.mContextAuthorToolbar.setBackgroundColor(ContextCompat.getColor(holder.mContextAuthorToolbar.getContext(), R.color.white));
        }
        if (holder.mAudioLayout != null) {
            // Clear the background color
            holder.mAudioLayout.setBackgroundColor(ContextCompat.getColor(holder.mAudioLayout.getContext(), R.color.white));
        }
        if (holder.mPhotoLayout != null) {
            // Clear the background color
            holder.mPhotoLayout.setBackgroundColor(ContextCompat.getColor(holder.mPhotoLayout.getContext(), R.color.white));
        }
        if (holder.mLenaTubeLayout != null) {
            // Clear the background color
            holder.mLenaTubeLayout.setBackgroundColor(ContextCompat.getColor(holder.mLenaTubeLayout.getContext(), R.color.white));
        }
        if (holder.mButtonLayout != null) {
            // Clear the background color
            holder.mButtonLayout.setBackgroundColor(ContextCompat.getColor(holder.mButtonLayout.getContext(), R.color.white));
        }
        if (holder.mTextLayout != null) {
            // Clear the text background color
            holder.mTextLayout.setBackgroundColor(ContextCompat.getColor(holder.mTextLayout.getContext(), R.color.white));
        }

        // Add Author Person information
        holder.mLenaPerson = new LenaPerson(holder.mMessage.getUid(), null);

        // Used to temporarily set transient to avoid recycling by adapter
        if (holder.mItemView != null) {
            holder.mItemView.setTag(holder);
        }
        if (holder.mItemView != null) {
            // Transient state keeps RecyclerView from recycling this view while the reads below
            // are pending. Each callback path that ends the load sets it back to false.
            ViewCompat.setHasTransientState(holder.mItemView, true);
        }

        // Load Author Info for message
        holder.mLenaPersonListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (holder.mItemView == null) {
                    // View is invisible
                    return;
                }

                // Reads the holder now bound to the view, which can differ from the captured
                // holder's state if the view was rebound before this snapshot arrived.
                final LenaMessageViewHolder viewHolder = (LenaMessageViewHolder) holder.mItemView.getTag();

                if (dataSnapshot.exists()) {
                    LenaPerson dataPerson = dataSnapshot.getValue(LenaPerson.class);
                    // Stale-snapshot guard. If the row was bound for uid "a" and rebound for uid
                    // "b" before a's profile arrived, the tag holder's uid is "b" and the
                    // snapshot's is "a". The update is then skipped and only the transient flag is
                    // cleared. The comparison ignores case.
                    if (viewHolder == null
                            || viewHolder.mLenaPerson == null
                            || viewHolder.mLenaPerson.getUid() == null
                            || dataPerson == null
                            || dataPerson.getUid() == null
                            || !dataPerson.getUid().equalsIgnoreCase(viewHolder.mLenaPerson.getUid())) {
                        if (holder.mItemView == null) {
                            // View is invisible
                            return;
                        }

                        ViewCompat.setHasTransientState(holder.mItemView, false);
                        return;
                    }

                    // From here on the loaded profile replaces the placeholder person created with
                    // only a uid during the bind.
                    viewHolder.mLenaPerson = dataPerson;

                    // Only messages that reference another comment get the nested load. Others go
                    // straight to filling their own author and media below.
                    if (viewHolder.mMessage.getContext() != null) {
                        // Load the context message, then its author's Person information
                        viewHolder.mContextMessageListener = new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot dataContextSnapshot) {
                                if (dataContextSnapshot.exists()) {
                                    viewHolder.mContextMessage = dataContextSnapshot.getValue(LenaMessage.class);

                                    holder.mLenaContextPersonListener = new ValueEventListener() {
                                        @Override
                                        public void onDataChange(@NonNull DataSnapshot dataContextPersonSnapshot) {
                                            if (dataContextPersonSnapshot.exists()) {
                                                viewHolder.mLenaContextPerson = dataContextPersonSnapshot.getValue(LenaPerson.class);

                                                // Placeholder rule. A null name, or an empty name
                                                // with a recorded name audio, shows the placeholder
                                                // text. For example, name "" with an audio uri shows
                                                // the placeholder, while name "" without audio shows
                                                // an empty string.
                                                String authorName = ((viewHolder.mLenaContextPerson.getName() == null)
                                                        || (TextUtils.isEmpty(viewHolder.mLenaContextPerson.getName()) && (viewHolder.mLenaContextPerson.getNameAudioStorageUri() != null)))
                                                        ? ResourceUtils.getString(R.string.text_not_provided_then_voice)
                                                        : viewHolder.mLenaContextPerson.getName();

                                                // Profession follows the same rule as the name:
                                                // null, or empty with profession audio, gives the
                                                // placeholder text.
                                                String authorDetail = ((viewHolder.mLenaContextPerson.getProfession() == null)
                                                        || (TextUtils.isEmpty(viewHolder.mLenaContextPerson.getProfession()) && (viewHolder.mLenaContextPerson.getProfessionAudioStorageUri() != null)))
                                                        ? ResourceUtils.getString(R.string.text_not_provided_then_voice)
                                                        : viewHolder.mLenaContextPerson.getProfession();

                                                // City differs from name and profession: when null,
                                                // or empty with city audio, it becomes null rather
                                                // than the placeholder text.
                                                String authorDetail2;
                                                if ((viewHolder.mLenaContextPerson.getCity() == null)
                                                        || (TextUtils.isEmpty(viewHolder.mLenaContextPerson.getCity()) && (viewHolder.mLenaContextPerson.getCityAudioStorageUri() != null))) {
                                                    ResourceUtils.getString(R.string.text_not_provided_then_voice);
                                                    authorDetail2 = null;
                                                } else {
                                                    authorDetail2 = viewHolder.mLenaContextPerson.getCity();
                                                }

                                                viewHolder.setContextAuthorName(authorName);
                                                // Arguments go city first, then profession. The same
                                                // order is used for the message's own author.
                                                viewHolder.setContextAuthorDetail(authorDetail2, authorDetail);
                                                viewHolder.setContextIcon(viewHolder.mLenaContextPerson.getThumbnailUrl());
                                                viewHolder.setContextAuthorAudio(
                                                        viewHolder.mLenaContextPerson.getNameAudioUrl(),
                                                        viewHolder.mLenaContextPerson.getProfessionAudioUrl(),
                                                        viewHolder.mLenaContextPerson.getCityAudioUrl());
                                                viewHolder.setContextTimestamp();

                                                // The context block becomes visible only here, once
                                                // both the context message and its author's profile
                                                // exist.
                                                if (viewHolder.mContextAudioLayout != null)
                                                    viewHolder.mContextAudioLayout.setVisibility(View.VISIBLE);

                                                if (viewHolder.mContextTextLayout != null)
                                                    viewHolder.mContextTextLayout.setVisibility(View.VISIBLE);

                                                if (viewHolder.mContextDivider != null)
                                                    viewHolder.mContextDivider.setVisibility(View.VISIBLE);

                                                if (viewHolder.mContextCardView != null)
                                                    viewHolder.mContextCardView.setVisibility(View.VISIBLE);

                                                // Tints mark a row that quotes another comment:
                                                // colorPrimary behind the context block and colorG
                                                // on the card, its toolbar and the row's own
                                                // layouts. The defaults set during the bind reverse
                                                // this on rebinding.
                                                if (viewHolder.mContextBackgroundLayout != null) {
                                                    viewHolder.mContextBackgroundLayout.setBackgroundColor(ContextCompat.getColor(viewHolder.mContextBackgroundLayout.getContext(), R.color.colorPrimary));
                                                }
                                                if (viewHolder.mContextCardView != null) {
                                                    viewHolder.mContextCardView.setCardBackgroundColor(ContextCompat.getColor(viewHolder.mContextCardView.getContext(), R.color.colorG));
                                                }
                                                if (viewHolder.mContextAuthorToolbar != null) {
                                                    viewHolder.mContextAuthorToolbar.setBackgroundColor(ContextCompat.getColor(viewHolder.mContextAuthorToolbar.getContext(), R.color.colorG));
                                                }
                                                if (viewHolder.mAudioLayout != null) {
                                                    viewHolder.mAudioLayout.setBackgroundColor(ContextCompat.getColor(viewHolder.mAudioLayout.getContext(), R.color.colorG));
                                                }
                                                if (viewHolder.mPhotoLayout != null) {
                                                    viewHolder.mPhotoLayout.setBackgroundColor(ContextCompat.getColor(viewHolder.mPhotoLayout.getContext(), R.color.colorG));
                                                }
                                                if (viewHolder.mLenaTubeLayout != null) {
                                                    viewHolder.mLenaTubeLayout.setBackgroundColor(ContextCompat.getColor(viewHolder.mLenaTubeLayout.getContext(), R.color.colorG));
                                                }
                                                if (viewHolder.mButtonLayout != null) {
                                                    viewHolder.mButtonLayout.setBackgroundColor(ContextCompat.getColor(viewHolder.mButtonLayout.getContext(), R.color.colorG));
                                                }
                                                if (viewHolder.mTextLayout != null) {
                                                    viewHolder.mTextLayout.setBackgroundColor(ContextCompat.getColor(viewHolder.mTextLayout.getContext(), R.color.colorG));
                                                }

                                                // Fills the context block's media and text from
                                                // mContextMessage, which must be set by the
                                                // enclosing context-message callback before this
                                                // runs.
                                                viewHolder.setAudioInContext();
                                                viewHolder.setContextAudio();
                                                viewHolder.setPhotoInContext();
                                                viewHolder.setLenaTubeVideoInContext();
                                                viewHolder.setTextInContext();
                                                viewHolder.setContextText();

                                                // Bind share click listener
                                                if (holder.mShareIcon != null) {
                                                    holder.mShareIcon.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View view) {
                                                            if (mListener != null && holder.mLenaPerson != null && holder.mMessage != null) {
                                                                mListener.onMessageShare(holder.mLenaPerson, holder.mMessage.getKey(), holder.mMessage);
                                                            }
                                                        }
                                                    });
                                                }
                                            }

                                            // Runs whether or not the context author exists, so
                                            // the transient flag is released once the context
                                            // person read answers.
                                            if (holder.mItemView == null) {
                                                // View is invisible
                                                return;
                                            }

                                            ViewCompat.setHasTransientState(holder.mItemView, false);
                                        }

                                        @Override
                                        public void onCancelled(@NonNull DatabaseError databaseError) {
                                            if (holder.mItemView == null) {
                                                // View is invisible
                                                return;
                                            }

                                            ViewCompat.setHasTransientState(holder.mItemView, false);
                                        }
                                    };
                                    // With no author uid on the context message, no person read
                                    // starts. The context block then stays hidden, and the
                                    // transient flag is left to the other callbacks.
                                    if (holder.mContextMessage.getUid() != null) {
                                        DatabaseRefs.getPeopleRef().child(viewHolder.mContextMessage.getUid()).addValueEventListener(holder.mLenaContextPersonListener);
                                    }
                                }
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {
                                if (holder.mItemView == null) {
                                    // View is invisible
                                    return;
                                }

                                ViewCompat.setHasTransientState(holder.mItemView, false);
                            }
                        };
                        // Reads from the comments node under the list's context key, then the
                        // message's context key. onViewRecycled removes the listener from this
                        // same path.
                        DatabaseRefs.getCommentsRef().child(mLenaMessagesListViewHolder.mContextKey).child(viewHolder.mMessage.getContext()).addValueEventListener(viewHolder.mContextMessageListener);
                    }

                    // Set Author Person information for message
                    String authorName = ((viewHolder.mLenaPerson.getName() == null)
                            || (TextUtils.isEmpty(viewHolder.mLenaPerson.getName()) && (viewHolder.mLenaPerson.getNameAudioStorageUri() != null)))
                            ? ResourceUtils.getString(R.string.text_not_provided_then_voice)
                            : viewHolder.mLenaPerson.getName();

                    String authorDetail = ((viewHolder.mLenaPerson.getProfession() == null)
                            || (TextUtils.isEmpty(viewHolder.mLenaPerson.getProfession()) && (viewHolder.mLenaPerson.getProfessionAudioStorageUri() != null)))
                            ? ResourceUtils.getString(R.string.text_not_provided_then_voice)
                            : viewHolder.mLenaPerson.getProfession();

                    String authorDetail2;
                    if ((viewHolder.mLenaPerson.getCity() == null)
                            || (TextUtils.isEmpty(viewHolder.mLenaPerson.getCity()) && (viewHolder.mLenaPerson.getCityAudioStorageUri() != null))) {
                        ResourceUtils.getString(R.string.text_not_provided_then_voice);
                        authorDetail2 = null;
                    } else {
                        authorDetail2 = viewHolder.mLenaPerson.getCity();
                    }

                    viewHolder.setAuthorName(authorName);
                    viewHolder.setAuthorDetail(authorDetail2, authorDetail);
                    viewHolder.setIcon(viewHolder.mLenaPerson.getThumbnailUrl());
                    viewHolder.setAuthorAudio(viewHolder.mLenaPerson.getNameAudioUrl(), viewHolder.mLenaPerson.getProfessionAudioUrl(), viewHolder.mLenaPerson.getCityAudioUrl());

                    // Media and text are set only after the author profile arrives, so a row whose
                    // profile snapshot is missing or stale shows none of them from this callback.
                    viewHolder.setAudio();
                    viewHolder.setPhoto();
                    viewHolder.setLenaTubeVideo();
                    viewHolder.setVersion();
                    viewHolder.setText();
                    holder.showSocialBar();

                    // Social listeners need the signed-in user's id. When it is null, none are
                    // attached and the transient flag is cleared further down.
                    String currentUserId = DatabaseRefs.getLenaUid();
                    if (currentUserId != null) {
                        // Follow state comes from users/<me>/following/<author uid>. An existing
                        // entry hides the follow item with a done icon, and a missing one shows it
                        // with an add-person icon. Nothing happens if the toolbar or its follow
                        // item is absent.
                        viewHolder.mFollowingListener = new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                if (viewHolder.mAuthorToolbar == null || viewHolder.mAuthorToolbar.getMenu().findItem(R.id.action_follow) == null) {
                                    return;
                                }

                                MenuItem followMenuItem = viewHolder.mAuthorToolbar.getMenu().findItem(R.id.action_follow);
                                if (dataSnapshot.exists()) {
                                    followMenuItem.setIcon(R.drawable.ic_done_24dp);
                                    followMenuItem.setVisible(false);
                                } else {
                                    followMenuItem.setIcon(R.drawable.ic_person_add_black_24dp);
                                    followMenuItem.setVisible(true);
                                }
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {
                            }
                        };
                        DatabaseRefs.getUsersRef().child(currentUserId).child("following").child(viewHolder.mLenaPerson.getUid()).addValueEventListener(viewHolder.mFollowingListener);

                        if (viewHolder.mMessage.getKey() != null) {
                            // Writes true under viewed/<message key>/<me> on every bind. Each
                            // viewer therefore adds at most one child, and the viewed count is the
                            // number of children.
                            DatabaseRefs.getViewedRef().child(viewHolder.mMessage.getKey()).child(currentUserId).setValue(true);

                            // Add Viewed listener for message
                            viewHolder.mViewedListener = new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                    viewHolder.setNumViewed(dataSnapshot.getChildrenCount());
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError databaseError) {
                                }
                            };
                            DatabaseRefs.getViewedRef().child(viewHolder.mMessage.getKey()).addValueEventListener(viewHolder.mViewedListener);

                            // Add Like listener for message
                            viewHolder.mLikeListener = new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                    viewHolder.setNumLikes(dataSnapshot.getChildrenCount());

                                    if (dataSnapshot.hasChild(currentUserId)) {
                                        viewHolder.setLikeStatus(LenaMessageViewHolder.LikeStatus.LIKED, LenaliApplication.getInstance());
                                    } else {
                                        viewHolder.setLikeStatus(LenaMessageViewHolder.LikeStatus.NOT_LIKED, LenaliApplication.getInstance());
                                    }
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError databaseError) {
                                }
                            };
                            DatabaseRefs.getLikesRef().child(viewHolder.mMessage.getKey()).addValueEventListener(viewHolder.mLikeListener);

                            // Add Comment listener for message
                            holder.mCommentListener = new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                    holder.setNumComments(dataSnapshot.getChildrenCount());
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError databaseError) {
                                }
                            };
                            DatabaseRefs.getCommentsRef().child(viewHolder.mMessage.getKey()).addValueEventListener(viewHolder.mCommentListener);

                            // Add Share listener for message
                            viewHolder.mShareListener = new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                    viewHolder.setNumShares(dataSnapshot.getChildrenCount());

                                    if (holder.mItemView == null) {
                                        // View is invisible
                                        return;
                                    }

                                    ViewCompat.setHasTransientState(holder.mItemView, false);
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError databaseError) {
                                    if (holder.mItemView == null) {
                                        // View is invisible
                                        return;
                                    }

                                    ViewCompat.setHasTransientState(holder.mItemView, false);
                                }
                            };
                            DatabaseRefs.getSharesRef().child(viewHolder.mMessage.getKey()).addValueEventListener(viewHolder.mShareListener);

                            // Returning here leaves the flag for the share callback to clear,
                            // instead of the fallback clear below.
                            return;
                        } else {
                            // With no message key there are no per-message counters to wait for,
                            // so the flag is cleared immediately.
                            if (holder.mItemView == null) {
                                // View is invisible
                                return;
                            }

                            ViewCompat.setHasTransientState(holder.mItemView, false);
                            return;
                        }
                    }

                    // Reached when no user is signed in. Author and media are filled, so the row
                    // can be released.
                    if (holder.mItemView == null) {
                        // View is invisible
                        return;
                    }

                    ViewCompat.setHasTransientState(holder.mItemView, false);
                } else {
                    // A missing profile snapshot still releases the row, which then keeps its
                    // reset placeholders.
                    ViewCompat.setHasTransientState(holder.mItemView, false);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                if (holder.mItemView == null) {
                    // View is invisible
                    return;
                }

                ViewCompat.setHasTransientState(holder.mItemView, false);
            }
        };
        // Starts the callback chain. The early return above already guarantees a non-null uid
        // here.
        if (holder.mMessage.getUid() != null) {
            DatabaseRefs.getPeopleRef().child(holder.mMessage.getUid()).addValueEventListener(holder.mLenaPersonListener);
        }

        // Comment-related controls are hidden in this adapter, and the share icon shows the reply
        // drawable instead.
        if (holder.mCommentIcon != null) {
            holder.mCommentIcon.setVisibility(View.GONE);
        }
        if (holder.mAudioCommentIcon != null) {
            holder.mAudioCommentIcon.setVisibility(View.GONE);
        }
        if (holder.mNumCommentsText != null) {
            holder.mNumCommentsText.setVisibility(View.GONE);
        }
        if (holder.mShareIcon != null) {
            holder.mShareIcon.setImageResource(R.drawable.ic_reply_black_48dp);
        }

        // Bind Person information to click listener
        holder.setMessageClickListener(mListener);
    }

    /**
     * Detaches only the context-message listener, from the same path it was added to, then
     * delegates to the superclass. Nulling the field keeps a later recycle from removing it again.
     * holder.mMessage must be non-null here because its context key is read.
     */
    @Override
    public void onViewRecycled(@NonNull final LenaMessageViewHolder holder) {
        if (holder.mContextMessageListener != null && mLenaMessagesListViewHolder != null && holder.mMessage.getContext() != null) {
            DatabaseRefs.getCommentsRef().child(mLenaMessagesListViewHolder.mContextKey).child(holder.mMessage.getContext()).removeEventListener(holder.mContextMessageListener);
            holder.mContextMessageListener = null;
        }

        super.onViewRecycled(holder);
    }
}
