/*
 * Footer row for a paginated message list showing a progress bar or an error with retry. Each view
 * is looked up by id and may be null if the inflated layout lacks it, so listeners are attached
 * only to those present. Both the retry button and the error layout share this holder as their
 * click listener.
 */
package ml.lenali.lenafrica.adapters;

import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import ml.lenali.lenafrica.R;

public class LoadingViewHolder extends LenaMessageViewHolder
        implements View.OnClickListener {

    public ProgressBar mProgressBar;
    public ImageButton mRetryBtn;
    public TextView mErrorTxt;
    public LinearLayout mErrorLayout;

    public LoadingViewHolder(View itemView) {
        super(itemView);

        mProgressBar = itemView.findViewById(R.id.loadmore_progress);
        mRetryBtn = itemView.findViewById(R.id.loadmore_retry);
        mErrorTxt = itemView.findViewById(R.id.loadmore_errortxt);
        mErrorLayout = itemView.findViewById(R.id.loadmore_errorlayout);

        if (mRetryBtn != null) {
            mRetryBtn.setOnClickListener(this);
        }
        if (mErrorLayout != null) {
            mErrorLayout.setOnClickListener(this);
        }

    }

    @Override
    public void onClick(View v) {
        v.getId();
    }

}
