/*
 * Binds chat messages into chat_item rows. A message whose uid matches the signed-in user sits on
 * the right in the primary color; any other sits on the left in white. A day separator appears the
 * first time each day label is bound, and live Firebase listeners track the author profile, view
 * count, likes and comments. mTimestampList is shared across all binds and remembers which
 * separator labels were already shown. Binding also marks the message viewed by the signed-in user
 * and hides the comment and author parts of the row.
 */
package ml.lenali.lenafrica.adapters;

import android.content.res.ColorStateList;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import ml.lenali.lenafrica.AppUtils;
import ml.lenali.lenafrica.DatabaseRefs;
import ml.lenali.lenafrica.LenaliActivity;
import ml.lenali.lenafrica.LenaliApplication;
import ml.lenali.lenafrica.R;
import ml.lenali.lenafrica.models.LenaMessage;
import ml.lenali.lenafrica.models.LenaPerson;

public class LenaChatQueryAdapter extends LenaMessagesQueryAdapter {

    private final String TAG = "LenaChatQueryAdapter";

    // chat ref
    protected String mChatRef;

    // separator texts already shown
    protected List<String> mTimestampList;

    public LenaChatQueryAdapter(@NonNull FirebaseRecyclerOptions<LenaMessage> options, String chatRef) {
        // No second argument is passed to the message adapter. The chat path is kept in mChatRef
        // instead, and only the delete action below uses it.
        super(options, null);

        // set chat ref
        mChatRef = chatRef;

        // One list serves the adapter's whole lifetime and is never cleared here, so each day
        // label shows on the first row bound for that day. A later bind of any row for that day,
        // that first row included, hides the separator.
        mTimestampList = new ArrayList<>();

    }

    @Override
    protected int getModelLayout(int position) {
        // Every position uses chat_item, so the position is ignored.
        mModelLayout = R.layout.chat_item;
        return R.layout.chat_item;
    }

    /**
     * Set up the view.
     * @param viewHolder the view holder
     * @param position the position
     * @param message the model
     */
    @Override
    protected void onSetupView(final @NonNull LenaMessageViewHolder viewHolder, int position,
            @NonNull final LenaMessage message) {

        // Holder views are prepared before any data is assigned. The adapter's single player and
        // fab then go to this holder, so all rows share them.
        viewHolder.setupUI();

        viewHolder.mMessage = message;
        viewHolder.mLenaPlayer = mLenaPlayer;
        viewHolder.mLenaPlayerFab = mLenaPlayerFab;

        viewHolder.setupToolbar(viewHolder.mAuthorToolbar);

        // we need this key for everything else
        if (viewHolder.mMessage.getKey() == null) {
            // A message read without a key takes it from its database reference, so the delete,
            // viewed, likes and comments paths below can be built.
            viewHolder.mMessage.setKey(getRef(position).getKey());
        }

        // if there's still no key, remove this unfinished record
        if (viewHolder.mMessage.getKey() == null) {
            try {
                // A message that still has no key is deleted from the database and binding stops.
                // The row gets no listeners and no content.
                getRef(position).removeValue();
            } catch (Exception e) {
                // silently fail
            }
            return;
        }

        // sides
        if (viewHolder.mMessage.getUid() != null
                && DatabaseRefs.getLenaUid() != null
                && viewHolder.mTopCardView != null) {
            // The new params copy only the card's current width and height, so margins from the
            // old params are not carried over and gravity is the only thing set on them.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    viewHolder.mTopCardView.getLayoutParams().width,
                    viewHolder.mTopCardView.getLayoutParams().height
            );

            // Own messages are matched by uid ignoring case. They sit at the end in the primary
            // color with the share icon visible; everyone else's sit at the start in white with
            // the icon hidden.
            if (DatabaseRefs.getLenaUid().equalsIgnoreCase(viewHolder.mMessage.getUid())) {
                layoutParams.gravity = Gravity.END;
                viewHolder.mTopCardView.setCardBackgroundColor(
                        ColorStateList.valueOf(ContextCompat.getColor(
                                viewHolder.mTopCardView.getContext(),
                                R.color.colorPrimary
                        ))
                );

                if (viewHolder.mShareIcon != null) {
                    viewHolder.mShareIcon.setVisibility(View.VISIBLE);
                    if (mChatRef != null) {
                        // The click reads viewHolder.mMessage when tapped, so it deletes whatever
                        // message the holder is bound to at that moment. It does nothing if no
                        // LenaliActivity instance exists.
                        viewHolder.mShareIcon.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (mChatRef != null) {
                                    if (viewHolder.mMessage != null
                                            && viewHolder.mMessage.getKey() != null
                                            && LenaliActivity.isInstantiated()) {
                                        // delete message
                                        LenaliActivity
                                                .getInstance()
                                                .deleteMessage(mChatRef, viewHolder
                                                        .mMessage.getKey());
                                    }
                                }
                            }
                        });
                    }
                }

            } else {
                layoutParams.gravity = Gravity.START;
                viewHolder.mTopCardView.setCardBackgroundColor(
                        ColorStateList.valueOf(ContextCompat.getColor(
                                viewHolder.mTopCardView.getContext(),
                                R.color.white
                        ))
                );

                if (viewHolder.mShareIcon != null) {
                    viewHolder.mShareIcon.setVisibility(View.GONE);
                }
            }

            viewHolder.mTopCardView.setLayoutParams(layoutParams);

        }

        // display separator if necessary
        if (viewHolder.mMessage.getTimestamp() == null) {
            // No timestamp means no separator for this row.
            if (viewHolder.mSeparatorLayout != null) {
                viewHolder.mSeparatorLayout.setVisibility(View.GONE);
            }
        } else {
            try {
                Calendar calendar = Calendar.getInstance();
                // The timestamp is cast to long. If that or anything below throws, the catch hides
                // the separator.
                calendar.setTimeInMillis((long) viewHolder.mMessage.getTimestamp());
                // messages from today get a "today" separator, earlier days get their date
                if (AppUtils.isToday(calendar)
                        && viewHolder.mSeparatorLayout != null
                        && viewHolder.mSeparatorLayout.getContext() != null) {

                        // Take three messages from today bound in order. The first adds the today
                        // label to mTimestampList and shows it; the next two find it already there
                        // and hide their separators.
                        String today = viewHolder.mSeparatorLayout.getContext().getResources()
                                .getString(R.string.today);
                        // Without the list there is nothing to compare against, so the separator
                        // stays hidden.
                        if (mTimestampList == null) {
                            viewHolder.mSeparatorLayout.setVisibility(View.GONE);
                        } else if (!mTimestampList.contains(today)) {
                            mTimestampList.add(today);
                            if (viewHolder.mSeparatorText != null) {
                                viewHolder.mSeparatorText.setText(today);
                            }
                            viewHolder.mSeparatorLayout.setVisibility(View.VISIBLE);
                        } else {
                            viewHolder.mSeparatorLayout.setVisibility(View.GONE);
                        }

                    } else if (viewHolder.mSeparatorLayout != null
                            && viewHolder.mSeparatorLayout.getContext() != null) {

                        // date format
                        DateFormat dateFormat = new SimpleDateFormat(viewHolder
                                .mSeparatorLayout.getContext().getResources()
                                .getString(R.string.history_chat_date_format, Locale.getDefault()));

                        // Older days are labelled with the date pattern from the string resource.
                        // The formatted string itself is the key in mTimestampList, so two days
                        // that format the same share one separator.
                        String logDate = dateFormat.format(calendar.getTime());
                        if (mTimestampList == null) {
                            viewHolder.mSeparatorLayout.setVisibility(View.GONE);
                        } else if (!mTimestampList.contains(logDate)) {
                            mTimestampList.add(logDate);
                            if (viewHolder.mSeparatorText != null) {
                                viewHolder.mSeparatorText.setText(logDate);
                            }
                            viewHolder.mSeparatorLayout.setVisibility(View.VISIBLE);
                        } else {
                            viewHolder.mSeparatorLayout.setVisibility(View.GONE);
                        }
                    }

            } catch (Exception e) {
                // no separator to see yet
                if (viewHolder.mSeparatorLayout != null) {
                    viewHolder.mSeparatorLayout.setVisibility(View.GONE);
                }
            }
        }

        // setup
        viewHolder.setAudio();
        // Photo, video, text and timestamp come straight from the message. Author data, counts and
        // like state wait for the listeners below.
        viewHolder.setPhoto();
        viewHolder.setLenaTubeVideo();
        viewHolder.setText();
        viewHolder.setTimestamp();

        // set author (person) data and get person
        // name
        viewHolder.mLenaPersonListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The people node for the message uid is read as a LenaPerson. A missing node
                // gives null and blanks the author name, icon and audio, just as a cancelled read
                // does.
                viewHolder.mLenaPerson = dataSnapshot.getValue(LenaPerson.class);

                if (viewHolder.mLenaPerson != null) {

                    // name
                    viewHolder.setAuthorName(viewHolder.mLenaPerson.getName());

                    // city & profession
                    viewHolder.setAuthorDetail(
                            viewHolder.mLenaPerson.getCity(),
                            viewHolder.mLenaPerson.getProfession()
                    );

                    // photo
                    viewHolder.setIcon(viewHolder.mLenaPerson.getThumbnailUrl());

                    // audio
                    viewHolder.setAuthorAudio(
                            viewHolder.mLenaPerson.getNameAudioUrl(),
                            viewHolder.mLenaPerson.getProfessionAudioUrl(),
                            viewHolder.mLenaPerson.getCityAudioUrl()
                    );

                    if (viewHolder.mLenaPerson.getUid() != null
                            && DatabaseRefs.getLenaUid() != null) {
                        // sent by this user
                        if (DatabaseRefs.getLenaUid().equalsIgnoreCase(viewHolder.mLenaPerson.getUid())) {

                        }
                    }

                } else {
                    // unknown/deleted user
                    viewHolder.setAuthorName(null);
                    viewHolder.setIcon(null);
                    viewHolder.setAuthorAudio(null, null, null);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                viewHolder.setAuthorName(null);
                viewHolder.setIcon(null);
                viewHolder.setAuthorAudio(null, null, null);
            }
        };

        // The author listener is kept on the holder and added with addValueEventListener, so it
        // fires again on every change to that person until removed. A message without a uid gets
        // no lookup.
        if (viewHolder.mMessage.getUid() != null) {
            DatabaseRefs.getPeopleRef().child(viewHolder.mMessage.getUid())
                    .addValueEventListener(viewHolder.mLenaPersonListener);
        }

        // number of views of this post
        viewHolder.mViewedListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The number of children under the message's viewed node picks the icon: 0 shows
                // the forward arrow, 1 the done mark, and more than 1 the eye. For example, three
                // viewers give the eye icon.
                viewHolder.setNumViewed(dataSnapshot.getChildrenCount());

                if (dataSnapshot.getChildrenCount() == 0) {
                    if (viewHolder.mViewedIcon != null) {
                        viewHolder.mViewedIcon.setImageResource(R.drawable.ic_arrow_forward_black_18dp);
                    }
                } else if (dataSnapshot.getChildrenCount() == 1) {
                    if (viewHolder.mViewedIcon != null) {
                        viewHolder.mViewedIcon.setImageResource(R.drawable.ic_done_black_18dp);
                    }
                }

                if (dataSnapshot.getChildrenCount() > 1) {
                    if (viewHolder.mViewedIcon != null) {
                        viewHolder.mViewedIcon.setImageResource(R.drawable.ic_visibility_black_18dp);
                    }
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // canceled
            }
        };

        if (viewHolder.mMessage.getKey() != null) {
            DatabaseRefs.getViewedRef().child(viewHolder.mMessage.getKey())
                    .addValueEventListener(viewHolder.mViewedListener);
        }

        // The likes listener and the viewed mark both need a signed-in uid; without one, neither
        // the listener nor the write happens.
        final String currentUserId = DatabaseRefs.getLenaUid();
        if (currentUserId != null) {
            // number of likes
            viewHolder.mLikeListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    viewHolder.setNumLikes(dataSnapshot.getChildrenCount());

                    // Like state is per user: a child keyed by this uid under the message's likes
                    // node means liked.
                    if (dataSnapshot.hasChild(currentUserId)) {
                        viewHolder.setLikeStatus(LenaMessageViewHolder.LikeStatus.LIKED,
                                LenaliApplication.getInstance());
                    } else {
                        viewHolder.setLikeStatus(LenaMessageViewHolder.LikeStatus.NOT_LIKED,
                                LenaliApplication.getInstance());
                    }

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // cancelled
                }
            };
            if (viewHolder.mMessage.getKey() != null) {
                DatabaseRefs.getLikesRef().child(viewHolder.mMessage.getKey())
                        .addValueEventListener(viewHolder.mLikeListener);
            }

            if (viewHolder.mMessage.getKey() != null) {
                // Binding itself records the signed-in user as a viewer, which also fires the
                // viewed listener again. There is no author check, so a message seen only by its
                // sender shows the done mark.
                DatabaseRefs.getViewedRef().child(viewHolder.mMessage.getKey())
                        .child(currentUserId)
                        .setValue(true);
            }
        }

        // number of comments
        viewHolder.mCommentListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The comment count is still tracked even though the comment views are hidden
                // below.
                viewHolder.setNumComments(dataSnapshot.getChildrenCount());
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // cancelled
            }
        };
        if (viewHolder.mMessage.getKey() != null) {
            DatabaseRefs.getCommentsRef().child(viewHolder.mMessage.getKey())
                    .addValueEventListener(viewHolder.mCommentListener);
        }

        // no comments in chat messages
        if (viewHolder.mCommentIcon != null) {
            // Chat rows hide both comment icons, the comment count and the author block.
            viewHolder.mCommentIcon.setVisibility(View.GONE);
        }
        if (viewHolder.mAudioCommentIcon != null) {
            viewHolder.mAudioCommentIcon.setVisibility(View.GONE);
        }
        if (viewHolder.mNumCommentsText != null) {
            viewHolder.mNumCommentsText.setVisibility(View.GONE);
        }
        if (viewHolder.mAuthorLayout != null) {
            viewHolder.mAuthorLayout.setVisibility(View.GONE);
        }

        // click
        viewHolder.setMessageClickListener(mListener);

    }

}
