/*
 * Comment rows reuse the message row holder without adding anything.
 */
package ml.lenali.lenafrica.adapters;

import android.view.View;

public class LenaCommentViewHolder extends LenaMessageViewHolder {

    public LenaCommentViewHolder(View itemView) {
        super(itemView);
    }
}
