/*
 * Base adapter for the message-style lists. Subclasses override getModelLayout to pick their row
 * layout, and LenaChatQueryAdapter hands mLenaPlayer and mLenaPlayerFab to each row it binds. Data
 * and error events pass through to a LenaChangeEventListener set from outside. stopPlayer is the
 * teardown step.
 */
package ml.lenali.lenafrica.adapters;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.database.DatabaseError;

import ml.lenali.lenafrica.LenaliApplication;
import ml.lenali.lenafrica.R;
import ml.lenali.lenaplayer.AudioPlayer;
import ml.lenali.lenaplayer.LenaPlayerFab;

/**
 * Base for the Firebase-backed lists: owns one AudioPlayer shared by every row, forwards data and
 * error events to an optional listener, and releases the players in stopPlayer.
 */
public abstract class FirebasePaginationAdapter<T, VH extends RecyclerView.ViewHolder> extends
        FirebaseRecyclerAdapter<T, VH>{

    private static final String TAG = "FirebasePageAdapter";

    protected AudioPlayer mLenaPlayer;
    protected LenaPlayerFab mLenaPlayerFab;

    protected int mModelLayout;

    protected LenaChangeEventListener mLenaChangeEventListener;

    protected LenaPersonViewHolder.MessageClickListener mListener;

    public FirebasePaginationAdapter(@NonNull FirebaseRecyclerOptions<T> options) {
        super(options);

        // The player is built once per adapter with the application context, so every row shares
        // it until stopPlayer releases it.
        mLenaPlayer = new AudioPlayer(LenaliApplication.getInstance(),
                R.color.colorPrimary, R.color.colorPrimary);
    }

    /**
     * The layout goes into mModelLayout and is also returned, so the field holds whatever layout
     * was returned last.
     */
    protected int getModelLayout(int position) {
        mModelLayout = R.layout.message_item;
        return R.layout.message_item;
    }

    @Override
    public void onDataChanged() {
        // Super is not called. With no listener set, the change is ignored here.
        if (mLenaChangeEventListener != null) {
            mLenaChangeEventListener.onDataChanged();
        }
    }

    @Override
    public void onError(@NonNull DatabaseError e) {
        // The base adapter handles the error first, and only then is the listener told.
        super.onError(e);

        if (mLenaChangeEventListener != null) {
            mLenaChangeEventListener.onError(e);
        }
    }

    protected void removePosition(int position) {
        // Any exception from getRef or removeValue is swallowed, so a failed delete just leaves
        // the row in place.
        try {
            getRef(position).removeValue();
        } catch (Exception e) {
            // silently fail
        }
    }

    // setters

    public void setLenaChangeEventListener(LenaChangeEventListener lenaChangeEventListener) {
        mLenaChangeEventListener = lenaChangeEventListener;
    }

    public void setListener(LenaPersonViewHolder.MessageClickListener listener) {
        mListener = listener;
    }

    // methods

    public void stopPlayer() {
        // The fab is reset before the player is released, and either one may be null.
        if (mLenaPlayerFab != null) {
            mLenaPlayerFab.onReset();
        }
        if (mLenaPlayer != null) {
            mLenaPlayer.release();
        }
    }
}
