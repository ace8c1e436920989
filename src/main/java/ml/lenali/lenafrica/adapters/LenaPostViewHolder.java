/*
 * View holder subtype that adds nothing, passing the row view to LenaMessageViewHolder.
 */
package ml.lenali.lenafrica.adapters;

import android.view.View;

public class LenaPostViewHolder extends  LenaMessageViewHolder {

    public LenaPostViewHolder(View itemView) {
        super(itemView);
    }
}
