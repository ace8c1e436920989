/*
 * Chat screen between lenaUid and the user named by userKey. initViews derives the shared chat
 * node from both uids and builds the SendFragment on it. initContent then places that send bar and
 * a LenaChatFragment wired to it in one transaction, so initViews must run first.
 * markBroadcastHandled flags chat pushes that arrive while this screen is up.
 */
package ml.lenali.lenafrica;

import android.content.Intent;

/**
 * One-to-one chat with the user "user_key": the send bar in chat mode writes under
 * chats/<chat id>/ and LenaChatFragment lists the messages found there. "send_mode" ("audio")
 * starts a voice note at once.
 */
public class LenaChatActivity extends BaseMessagesActivity {

    protected LenaChatFragment chatFragment;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_lena_chat;
    }

    @Override
    protected void initViews() {
        // footer_ad anchors the snackbar messages shown by the send fragment.
        bindViews();
        hideActionBar();

        // The chat id is LenaChatFragment's: both uids joined by "-", the one with the larger
        // hash code first.
        String rootNode = null;
        String lenaUid = DatabaseRefs.getLenaUid();
        if (lenaUid != null && userKey != null) {
            // The order depends only on the hash codes, so both sides build the same id whichever
            // uid is userKey; for example, hash codes 9 for userKey and 4 for lenaUid give
            // "<userKey>-<lenaUid>" on both phones.
            String chatId = userKey.hashCode() > lenaUid.hashCode() ? userKey + "-" + lenaUid : lenaUid + "-" + userKey;
            rootNode = DatabaseRefs.getChatsPrefix() + chatId + "/";
        }

        // rootNode stays null when either uid is missing; the audio type is "resource" only when
        // the session holds a local language.
        sendFragment = SendFragment.newInstance(((String) session.getObject("lena_local_language") != null) ? "resource" : null,
                "setup_profile_name_", null, "chat", rootNode,
                userKey, userId, contextKey, sendMode, null);
    }

    /**
     * A chat push from the partner shown here is marked "broadcast_chat_handled", so
     * LenaFBMessagingService posts no notification for it. Other types go to the parent.
     */
    @Override
    protected void markBroadcastHandled(Intent intent, String type) {
        if (type.equalsIgnoreCase("ml.lenali.lenafrica.CHAT_BROADCAST")) {
            // Every chat push is flagged as present-handled, whoever sent it.
            intent.putExtra("broadcast_present_handled", true);
            String senderKey = intent.getStringExtra("user_key");
            if (senderKey != null && userKey != null && senderKey.equalsIgnoreCase(userKey)) {
                intent.putExtra("broadcast_chat_handled", true);
            }
        } else
            super.markBroadcastHandled(intent, type);
    }

    @Override
    protected void initContent() {
        chatFragment = LenaChatFragment.newInstance(scrollDirection, userKey, userId, contextKey, sendFragment);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.message_send_fragment, sendFragment)
                .replace(R.id.fragment, chatFragment)
                .commit();
    }
}
