/*
 * Lists comments under one context item, reusing the message adapter's binding and then adjusting
 * each row. The database path is scoped to that context's comment node. The share button becomes a
 * reply button tagged with the context key. Comment controls are hidden.
 */
package ml.lenali.lenafrica.adapters;

import android.view.View;

import androidx.annotation.NonNull;

import com.firebase.ui.database.FirebaseRecyclerOptions;

import ml.lenali.lenafrica.DatabaseRefs;
import ml.lenali.lenafrica.R;
import ml.lenali.lenafrica.models.LenaMessage;

public class LenaCommentsQueryAdapter extends LenaMessagesQueryAdapter {
    private final String TAG = "LenaCommentQueryAdapter";
    private LenaMessagesListViewHolder mLenaMessagesListViewHolder;

    public LenaCommentsQueryAdapter(@NonNull FirebaseRecyclerOptions<LenaMessage> options, LenaMessagesListViewHolder lenaMessagesListViewHolder) {
        super(options, null);
        mLenaMessagesListViewHolder = lenaMessagesListViewHolder;
        // The holder is dereferenced here, so it must be non-null with mContextKey set.
        mPathRef = DatabaseRefs.getCommentsRef().child(mLenaMessagesListViewHolder.mContextKey);
    }

    @Override
    protected void onSetupView(@NonNull LenaMessageViewHolder viewHolder, int position,
                               @NonNull LenaMessage model) {
        // Base binding runs first so the changes below override what it set.
        super.onSetupView(viewHolder, position, model);
        if (viewHolder.mShareIcon != null) {
            viewHolder.mShareIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mListener != null) {
                        // Clicks before the person or message has loaded do nothing.
                        if (viewHolder.mLenaPerson == null || viewHolder.mMessage == null) {
                            return;
                        }
                        // The message's reference is set to the context key before it goes to
                        // onMessageShare.
                        viewHolder.mMessage.setReference(mLenaMessagesListViewHolder.mContextKey);
                        mListener.onMessageShare(viewHolder.mLenaPerson, viewHolder.mMessage.getKey(), viewHolder.mMessage);
                    }
                }
            });
        }
        if (viewHolder.mCommentIcon != null) {
            viewHolder.mCommentIcon.setVisibility(View.GONE);
        }
        if (viewHolder.mAudioCommentIcon != null) {
            viewHolder.mAudioCommentIcon.setVisibility(View.GONE);
        }
        if (viewHolder.mNumCommentsText != null) {
            viewHolder.mNumCommentsText.setVisibility(View.GONE);
        }

        if (viewHolder.mShareIcon != null) {
            viewHolder.mShareIcon.setImageResource(R.drawable.ic_reply_black_48dp);
        }
    }

}
