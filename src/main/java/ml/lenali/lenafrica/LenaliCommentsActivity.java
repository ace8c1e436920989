/*
 * Comment screen for one post. initViews builds the SendFragment on the post's comments node.
 * initContent shows that send bar above a LenaCommentsFragment that shares it, in a single
 * transaction. Deleting a row is routed to LenaliActivity with this post's key.
 */
package ml.lenali.lenafrica;

import ml.lenali.lenafrica.models.LenaMessage;
import ml.lenali.lenafrica.models.LenaPerson;

/**
 * Comment thread of one post ("context_key"): the send bar in comment mode writes under
 * comments/<context_key>/ and LenaCommentsFragment lists the comments found there.
 */
public class LenaliCommentsActivity extends BaseMessagesActivity {

    protected LenaCommentsFragment commentsFragment;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_lenali_comments;
    }

    @Override
    protected void initViews() {
        // footer_ad anchors the snackbar messages shown by the send fragment.
        bindViews();
        hideActionBar();

        // Same input arguments as the post screens, with the comments of this post as root node.
        sendFragment = SendFragment.newInstance(((String) session.getObject("lena_local_language") != null) ? "resource" : null,
                "setup_profile_name_", null, "comment",
                DatabaseRefs.getCommentsPrefix() + contextKey + "/",
                userKey, userId, contextKey, sendMode, contextUserKey);
    }

    @Override
    protected void initContent() {
        commentsFragment = LenaCommentsFragment.newInstance(scrollDirection, userKey, userId, contextKey, sendFragment);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.message_send_fragment, sendFragment)
                .replace(R.id.fragment, commentsFragment)
                .commit();
    }

    /**
     * Delete on a row of this screen removes that comment from this post's thread.
     */
    @Override
    public void onMessageDelete(LenaPerson person, String commentKey, LenaMessage message) {
        // Deletes are dropped silently when LenaliActivity has no live instance.
        if (LenaliActivity.isInstantiated()) {
            LenaliActivity.getInstance().deleteComment(person, contextKey, commentKey, message);
        }
    }
}
