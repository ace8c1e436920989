package ml.lenali.lenafrica;

/**
 * The same chat, opened by LenaliActivity on a "type_chat" request after it has moved its task to
 * the back (LenaliActivity.onResume), with "user_key", "user_id", "context_key" and
 * "scroll_direction".
 */
public class LenaDialogChatActivity extends LenaChatActivity {
}
