/*
 * Binds chat rows in a paginated Firebase-backed list, each row showing the peer person and the
 * chat's last message. Binding first wipes the reused holder, then attaches a value listener on
 * the peer's people entry. When that person loads and still matches the row, it fills in author
 * details and attaches two more listeners: one on the current user's following entry for that
 * peer, and one on the last message. The row is flagged with transient state during these lookups
 * and unflagged when the chain ends. onViewRecycled detaches the three listeners from the same
 * paths and clears the holder's fields.
 */
package ml.lenali.lenafrica.adapters;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.Map;

import ml.lenali.lenafrica.DatabaseRefs;
import ml.lenali.lenafrica.LenaliActivity;
import ml.lenali.lenafrica.R;
import ml.lenali.lenafrica.core.utils.ResourceUtils;
import ml.lenali.lenafrica.models.LenaChat;
import ml.lenali.lenafrica.models.LenaMessage;
import ml.lenali.lenafrica.models.LenaPerson;

/**
 * The items bound are LenaChat models in LenaChatPersonViewHolder rows, as fixed by the superclass
 * type arguments.
 */
public abstract class LenaChatsBaseQueryAdapter<T, VH extends RecyclerView.ViewHolder>
        extends FirebasePaginationAdapter<LenaChat, LenaChatPersonViewHolder> {

    private final String TAG = "LChatsBaseQueryAdapter";

    public LenaChatsBaseQueryAdapter(@NonNull FirebaseRecyclerOptions<LenaChat> options) {
        super(options);
    }

    /**
     * Every position gets the chat_item layout, and the value is also stored in mModelLayout.
     */
    @Override
    protected int getModelLayout(int position) {
        mModelLayout = R.layout.chat_item;
        return R.layout.chat_item;
    }

    @Override
    protected void onBindViewHolder(@NonNull LenaChatPersonViewHolder holder, int position,
                                    @NonNull LenaChat lenaChat) {
        // Negative positions are ignored, so no binding or getRef lookup runs for them.
        if (position < 0) {
            return;
        }
        onSetupView(holder, position, lenaChat);
    }

    @NonNull
    @Override
    public LenaChatPersonViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // viewType is passed where getModelLayout expects a position, but it returns chat_item for
        // any argument.
        View view = inflater.inflate(getModelLayout(viewType), parent, false);
        return new LenaChatPersonViewHolder(view);
    }

    protected void onSetupView(@NonNull LenaChatPersonViewHolder holder, int position,
                               @NonNull LenaChat lenaChat) {

        // The holder's UI and toolbar are set up, and it receives the shared player and player
        // button, before any chat data is bound.
        holder.setupUI();
        holder.mLenaChat = lenaChat;
        holder.mLenaPlayer = mLenaPlayer;
        holder.mLenaPlayerFab = mLenaPlayerFab;
        holder.setupToolbar(holder.mAuthorToolbar);

        // A chat deserialized without its key takes it from the snapshot reference at this
        // position.
        if (holder.mLenaChat.getKey() == null) {
            holder.mLenaChat.setKey(getRef(position).getKey());
        }

        // Without a key or peer uid, neither the person lookup nor the message path can be built,
        // so the row goes to removePosition and is left unbound.
        if (holder.mLenaChat.getKey() == null || holder.mLenaChat.getPeerUid() == null) {
            removePosition(position);
            return;
        }
        //clear out the item before setting it
        holder.mLenaPerson = null;
        // Holders are reused, so values from a previously bound chat are wiped here. Otherwise
        // they would stay visible until the asynchronous person lookup replaces them, or
        // indefinitely if it never does.
        holder.setIcon(null);
        holder.setAuthorDetail(null,null);
        holder.setAuthorAudio(null, null, null);
        holder.hideSocialBar();
        holder.hideAuthorAudioIcon();
        holder.setAuthorPhone(null);

        //clear out context values
        holder.mMessage = null;
        holder.setContextName(null);
        holder.setContextIcon(null);
        holder.setContextAudio(null);
        holder.setTimestamp();
        if (holder.mContextLayout != null) {
            holder.mContextLayout.setVisibility(View.VISIBLE);
        }
        if (holder.mUnreadText != null) {
            // The badge counts entries in the unread map: 5 entries show "5", 150 entries show
            // "1+", and a null or empty map hides the badge.
            Map unreadMap = holder.mLenaChat.getUnread();
            if (unreadMap != null && unreadMap.size() > 0) {
                if (holder.mUnreadText != null) {
                    holder.mUnreadText.setVisibility(View.VISIBLE);
                }
                if (holder.mUnreadText != null) {
                    holder.mUnreadText.setText(unreadMap.size() > 99 ? "1+" : unreadMap.size() + "");
                }
            } else {
                if (holder.mUnreadText != null) {
                    holder.mUnreadText.setVisibility(View.GONE);
                }
            }
        }

        // A placeholder person carrying only the peer uid gives the listener below a uid to
        // compare against before real data arrives.
        holder.mLenaPerson = new LenaPerson(holder.mLenaChat.getPeerUid(), null);
        final LenaChatPersonViewHolder viewHolder = holder;
        if (holder.mItemView != null) {
            // The view's tag points at its holder, and the listener reads it back when data
            // arrives to find which holder currently owns the row.
            holder.mItemView.setTag(holder);
        }
        if (holder.mItemView != null) {
            // Transient state keeps RecyclerView from recycling this view while the lookups are
            // pending. The listeners clear it once the lookup chain ends, whether on data, absence
            // or cancellation.
            ViewCompat.setHasTransientState(holder.mItemView, true);
        }
        holder.mLenaPersonListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (viewHolder.mItemView == null) {
                    return;
                }
                final LenaChatPersonViewHolder initialHolder = (LenaChatPersonViewHolder)viewHolder.mItemView.getTag();
                if (dataSnapshot.exists()) {
                    final LenaPerson person = dataSnapshot.getValue(LenaPerson.class);
                    // Data is applied only when the loaded person's uid matches the holder's
                    // expected uid, ignoring case, and none of these values is null. A mismatch
                    // means the row now shows another chat, so the stale result is dropped and
                    // only the transient flag is cleared.
                    if (initialHolder == null
                            || initialHolder.mLenaPerson == null
                            || initialHolder.mLenaPerson.getUid() == null
                            || person == null
                            || person.getUid() == null
                            || !person.getUid().equalsIgnoreCase(initialHolder.mLenaPerson.getUid())) {
                        if (viewHolder.mItemView != null) {
                            ViewCompat.setHasTransientState(viewHolder.mItemView, false);
                        }
                        return;
                    }
                    initialHolder.mLenaPerson = person;
                    // A null name, or an empty name backed by a name recording, shows the
                    // not-provided-then-voice text. An empty name with no recording is shown as
                    // the empty string.
                    initialHolder.setAuthorName(
                            (person.getName() == null || (TextUtils.isEmpty(person.getName()) && person.getNameAudioStorageUri() != null)
                                    ? ResourceUtils.getString(R.string.text_not_provided_then_voice)
                                    : person.getName()));
                    // Profession follows the same rule as the name.
                    String profession =
                            (person.getProfession() == null || (TextUtils.isEmpty(person.getProfession()) && person.getProfessionAudioStorageUri() != null)
                                    ? ResourceUtils.getString(R.string.text_not_provided_then_voice)
                                    : person.getProfession());
                    String city;
                    // City is kept when it is non-null and either non-empty or lacking a city
                    // recording; otherwise null is passed. For example, an empty city with a
                    // recording yields null.
                    if (person.getCity() != null
                            && (!TextUtils.isEmpty(person.getCity()) || person.getCityAudioStorageUri() == null)) {
                        city = person.getCity();
                    } else {
                        ResourceUtils.getString(R.string.text_not_provided_then_voice);
                        city = null;
                    }
                    initialHolder.setAuthorDetail(city, profession);
                    initialHolder.setIcon(person.getThumbnailUrl());
                    initialHolder.setAuthorAudio(person.getNameAudioUrl(), person.getProfessionAudioUrl(), person.getCityAudioUrl());
                    // The social bar and the call icons are hidden for chat rows whatever the
                    // person's data holds.
                    initialHolder.hideSocialBar();
                    if (initialHolder.mAuthorAudioCallIcon != null) {
                        initialHolder.mAuthorAudioCallIcon.setVisibility(View.GONE);
                    }
                    if (initialHolder.mAuthorVideoCallIcon != null) {
                        initialHolder.mAuthorVideoCallIcon.setVisibility(View.GONE);
                    }
                    if (initialHolder.mAuthorGPSCallIcon != null) {
                        initialHolder.mAuthorGPSCallIcon.setVisibility(View.GONE);
                    }
                    // The follow button starts hidden, and the following listener decides whether
                    // to show it.
                    if (initialHolder.mFollowView != null) {
                        initialHolder.mFollowView.setVisibility(View.GONE);
                        initialHolder.mFollowView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The click is ignored unless the activity singleton exists; it
                                // passes the person's uid with no target ImageView.
                                if (initialHolder.mLenaPerson != null && LenaliActivity.isInstantiated()) {
                                    LenaliActivity.getInstance().updateFollowIcon(initialHolder.mLenaPerson.getUid(), (ImageView) null);
                                }
                            }
                        });
                    }
                    String lenaUid = DatabaseRefs.getLenaUid();
                    // Without a current-user uid, no following listener is attached and the follow
                    // button stays hidden.
                    if (lenaUid != null) {
                        initialHolder.mFollowingListener = new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                if (initialHolder.mFollowView != null) {
                                    // An entry under the current user's following node for this
                                    // peer hides the button with the done icon. No entry shows it
                                    // with the add-person icon.
                                    if (dataSnapshot.exists()) {
                                        initialHolder.mFollowView.setImageResource(R.drawable.ic_done_24dp);
                                        initialHolder.mFollowView.setVisibility(View.GONE);
                                    } else {
                                        initialHolder.mFollowView.setImageResource(R.drawable.ic_person_add_black_48dp);
                                        initialHolder.mFollowView.setVisibility(View.VISIBLE);
                                    }
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                            }
                        };
                        // onViewRecycled removes this listener from the same users path, built
                        // from mLenaPerson's uid, which is the loaded person set above.
                        DatabaseRefs.getUsersRef().child(lenaUid).child("following").child(initialHolder.mLenaPerson.getUid()).addValueEventListener(initialHolder.mFollowingListener);
                    }
                    //get last message
                    if (initialHolder.mLenaChat != null && initialHolder.mLenaChat.getLastMessage() != null) {
                        // The last message is read from the chat's messages child, keyed by
                        // getLastMessage. When it arrives, its text, thumbnail and audio fill the
                        // context area. The transient flag is cleared on data or cancellation.
                        initialHolder.mMessageListener = new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                if (dataSnapshot.exists()) {
                                    initialHolder.mMessage = dataSnapshot.getValue(LenaMessage.class);
                                    if (initialHolder.mMessage != null) {
                                        initialHolder.setContextName(initialHolder.mMessage.getText());
                                        initialHolder.setContextCommentHint("text");
                                        initialHolder.setContextIcon(initialHolder.mMessage.getThumbnailUrl());
                                        initialHolder.setContextAudio(initialHolder.mMessage.getAudioUrl());
                                    }
                                }
                                if (viewHolder.mItemView != null) {
                                    ViewCompat.setHasTransientState(viewHolder.mItemView, false);
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                                if (viewHolder.mItemView != null) {
                                    ViewCompat.setHasTransientState(viewHolder.mItemView, false);
                                }
                            }
                        };
                        DatabaseRefs.getChatsRef().child(initialHolder.mLenaChat.getKey())
                                .child("messages")
                                .child(initialHolder.mLenaChat.getLastMessage())
                                .addValueEventListener(initialHolder.mMessageListener);
                    } else {
                        // With no last message, the context area stays cleared and the lookup
                        // chain ends here.
                        initialHolder.mMessage = null;
                        if (viewHolder.mItemView != null) {
                            ViewCompat.setHasTransientState(viewHolder.mItemView, false);
                        }
                    }
                } else {
                    // A missing person record leaves the row in its cleared state.
                    if (viewHolder.mItemView != null) {
                        ViewCompat.setHasTransientState(viewHolder.mItemView, false);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                if (viewHolder.mItemView != null) {
                    ViewCompat.setHasTransientState(viewHolder.mItemView, false);
                }
            }
        };
        // The peer uid was checked non-null above, so every row that reaches this point gets a
        // person listener.
        if (holder.mLenaChat.getPeerUid() != null) {
            DatabaseRefs.getPeopleRef().child(holder.mLenaChat.getPeerUid()).addValueEventListener(holder.mLenaPersonListener);
        }
        if (holder.mSeparator != null) {
            holder.mSeparator.setVisibility(View.GONE);
        }
        if (holder.mCheckBox != null) {
            holder.mCheckBox.setVisibility(View.GONE);
        }
        holder.setMessageClickListener(mListener);
    }

    @Override
    public void onViewRecycled(LenaChatPersonViewHolder holder) {
        // Listeners are removed from the same three paths they were added to, which needs the chat
        // key, last message and person uid still set. That is why removal happens before those
        // fields are nulled below.
        super.onViewRecycled(holder);
        //remove author listener
        if (holder.mLenaPersonListener != null && holder.mLenaChat != null && holder.mLenaChat.getPeerUid() != null) {
            DatabaseRefs.getPeopleRef().child(holder.mLenaChat.getPeerUid()).removeEventListener(holder.mLenaPersonListener);
        }
        if (holder.mMessageListener != null && holder.mLenaChat != null && holder.mLenaChat.getKey() != null &&
                holder.mLenaChat.getLastMessage() != null) {
            DatabaseRefs.getChatsRef().child(holder.mLenaChat.getKey()).child("messages")
                    .child(holder.mLenaChat.getLastMessage())
                    .removeEventListener(holder.mMessageListener);
        }
        //remove following listener
        if (DatabaseRefs.getLenaUid() != null && holder.mFollowingListener != null && holder.mLenaPerson != null
                && holder.mLenaPerson.getUid() != null) {
            DatabaseRefs.getUsersRef()
                    .child(DatabaseRefs.getLenaUid())
                    .child("following")
                    .child(holder.mLenaPerson.getUid())
                    .removeEventListener(holder.mFollowingListener);
        }

        // The player button is reset so playback state does not carry over into the next chat
        // bound to this holder.
        if (holder.mLenaPlayerFab != null) {
            holder.mLenaPlayerFab.onReset();
        }

        holder.mLenaChat = null;
        holder.mLenaPerson = null;
        holder.mLenaPersonListener = null;
        holder.mLikeListener = null;
        holder.mCommentListener = null;
        holder.mViewedListener = null;
        holder.mShareListener = null;
        holder.mFollowingListener = null;
        holder.mFollowersListener = null;
        holder.mFollowingsListener = null;

        holder.mIsRecycled = true;
    }
}
