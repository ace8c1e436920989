/*
 * Chat-list adapter that keeps all of LenaChatsBaseQueryAdapter and only switches the row layout
 * to chat_list_item. Its own T and VH parameters play no part, because the superclass is fixed to
 * LenaChat and LenaChatPersonViewHolder.
 */
package ml.lenali.lenafrica.adapters;

import androidx.annotation.NonNull;

import com.firebase.ui.database.FirebaseRecyclerOptions;

import ml.lenali.lenafrica.R;
import ml.lenali.lenafrica.models.LenaChat;

public class LenaChatListQueryAdapter<T extends LenaChat, VH extends LenaChatPersonViewHolder>
        extends LenaChatsBaseQueryAdapter<LenaChat, LenaChatPersonViewHolder> {

    private final String TAG = "LenaChatQueryAdapter";

    public LenaChatListQueryAdapter(@NonNull FirebaseRecyclerOptions<LenaChat> options) {
        super(options);
    }

    @Override
    protected int getModelLayout(int position) {
        mModelLayout = R.layout.chat_list_item;
        return R.layout.chat_list_item;
    }

}
