package ml.lenali.lenafrica.adapters;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import ml.lenali.lenafrica.LenaPeopleDetailsActivity;
import ml.lenali.lenafrica.R;
import ml.lenali.lenafrica.models.LenaMessage;

/**
 * Lists references to messages; each bound row reads the real message from mPathRef at the
 * reference's key and removes references whose message no longer exists.
 */
public class LenaMessagesRefQueryAdapter<T, VH extends RecyclerView.ViewHolder>
        extends LenaMessagesBaseQueryAdapter {

    final private String TAG = "LenaMsgRefQueryAdapter";

    DatabaseReference mQueryRef;
    DatabaseReference mPathRef;

    /**
     * Initialize the adapter with the message references query and the path of the referenced messages.
     *
     * @param options            FirebaseRecyclerOptions instance
     * @param query              The query of the message references.
     * @param pathRef            The database path holding the referenced messages.
     */
    public LenaMessagesRefQueryAdapter(@NonNull FirebaseRecyclerOptions<LenaMessage> options,
                                   Query query, DatabaseReference pathRef) {
        super(options);

        // A null query leaves mQueryRef null, which only turns off the removal of dead references.
        if (query != null) {
            this.mQueryRef = query.getRef();
        }

        this.mPathRef = pathRef;

    }

    @Override
    protected void onBindViewHolder(@NonNull final LenaMessageViewHolder viewHolder, int position,
                                    @NonNull LenaMessage lenaMessage) {

        // Positions below zero are ignored, so nothing is bound for them.
        if (position < 0) {
            return;
        }

        // Fetch the refKey's child at the given position
        final String modelRefKey = this.getRef(position).getKey();

        // A reference without a key gets no listener, so the row keeps whatever it showed before.
        if (modelRefKey != null) {

            // The key is saved on the holder so the listener in mMessageListener can be matched to
            // this row.
            viewHolder.mModelKey = modelRefKey;

            // Set up an event listener to listen to the data at the current refKey and update the UI accordingly
            viewHolder.mMessageListener = new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {

                    // A missing snapshot means the referenced message was deleted, so the
                    // reference itself is removed from mQueryRef.
                    if (snapshot.exists()) {

                        // Convert the snapshot to a model object
                        LenaMessage value = snapshot.getValue(LenaMessage.class);

                        // Null values are skipped, leaving the row unchanged.
                        if (value != null) {

                            // Update the UI with the message
                            onSetupView(viewHolder, viewHolder.getAdapterPosition(), value);

                            // Don't allow hiding messages in the people details screen
                            Toolbar authorToolbar = viewHolder.mAuthorToolbar;
                            // The hide action is turned off only when the listener is a
                            // LenaPeopleDetailsActivity and the toolbar menu has that item.
                            if (authorToolbar != null &&
                                    mListener instanceof LenaPeopleDetailsActivity &&
                                    authorToolbar.getMenu().findItem(R.id.action_hide) != null) {
                                viewHolder.mAuthorToolbar.getMenu().findItem(R.id.action_hide).setVisible(false);
                            }
                        }
                    } else {

                        // Remove dead message reference
                        if (mQueryRef != null) {
                            mQueryRef.child(modelRefKey).setValue(null);
                        }
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                }
            };

            // Attach a listener to read the message at the current message refKey
            if (mPathRef != null) {
                // The listener stays attached until something removes it, and it fires again on
                // every change to the message.
                mPathRef.child(modelRefKey).addValueEventListener(viewHolder.mMessageListener);
            }
        }
    }
}
