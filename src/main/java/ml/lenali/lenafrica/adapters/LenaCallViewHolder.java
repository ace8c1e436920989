/*
 * A LenaPeopleViewHolder variant whose toolbar gets the white overflow icon and a menu handler.
 * The handler turns chat, call, video call and voice items into MessageClickListener calls for the
 * bound mLenaPerson. The menu is then emptied.
 */
package ml.lenali.lenafrica.adapters;

import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import ml.lenali.lenafrica.LenaPeopleDetailsActivity;
import ml.lenali.lenafrica.R;

public class LenaCallViewHolder extends LenaPeopleViewHolder {

    private final String TAG = "LenaCallViewHolder";

    public LenaCallViewHolder(View itemView, LenaPeopleDetailsActivity activity) {
        super(itemView, activity);
    }

    @Override
    public void setupToolbar(Toolbar toolbar) {

        // A null toolbar returns before any icon or handler is set. The handler is installed
        // before the menu is cleared, so it acts only on items added to the menu afterwards.
        if (toolbar == null) {
            return;
        }

        // set overflow icon
        toolbar.setOverflowIcon(ContextCompat.getDrawable(mLenaMessagesListActivity,
                R.drawable.ic_more_vert_white_24dp));

        // onMenuItemClick
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {

                // Each action passes mLenaPerson with two null extras. Delete, done and search are
                // consumed without doing anything.
                switch (menuItem.getItemId()) {
                    case R.id.action_delete:
                        return true;
                    case R.id.action_chat:
                        // chat start
                        mListener.onMessageAuthorChat(mLenaPerson, null, null);
                        return true;
                    case R.id.action_call:
                        // call
                        mListener.onMessageAuthorCall(mLenaPerson, null, null);
                        return true;
                    case R.id.action_video_call:
                        // video chat
                        mListener.onMessageAuthorVideoCall(mLenaPerson, null, null);
                        return true;
                    case R.id.action_voice:
                        // voice chat
                        mListener.onMessageAuthorAudioChat(mLenaPerson, null, null);
                        return true;
                    case R.id.action_done:
                    case R.id.action_search:
                        return true;
                }
                // Ids not listed above are reported as not handled.
                return false;
            }

        });

        // leave toolbar blank
        toolbar.getMenu().clear();

    }
}
