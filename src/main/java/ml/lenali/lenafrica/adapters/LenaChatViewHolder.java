/*
 * Adds nothing to LenaMessageViewHolder; the constructor only passes the item view up.
 */
package ml.lenali.lenafrica.adapters;

import android.view.View;

public class LenaChatViewHolder extends LenaMessageViewHolder {

    private final String TAG = "LenaChatViewHolder";

    public LenaChatViewHolder(View itemView) {
        super(itemView);
    }

}
