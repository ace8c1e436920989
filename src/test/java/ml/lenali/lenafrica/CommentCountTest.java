/*
 * Builds a post with one comment by another person, adds a comment through the comments screen,
 * then deletes it, and watches the feed row's counter and the stored thread follow each step.
 */
package ml.lenali.lenafrica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Collections;
import java.util.Map;

import ml.lenali.lenafrica.models.LenaMessage;

/**
 * A post's comment count is the size of its thread: it falls when the user deletes their own
 * comment from the comments screen; others' comments offer no delete.
 */
public class CommentCountTest extends FeedTestBase {

    @Test
    public void deletingOwnCommentLowersTheCount() {
        addPerson(NEWS_UID, "22300000001", "Lenali news");
        addPerson("uid-fanta", "22376000002", "Fanta");
        String news = addPost(NEWS_UID, "Bonjour Mali");
        // push().getKey() only makes a unique key locally; the comment is then written under that
        // same key, so its id matches its path, which the final key-set check relies on.
        String other = DatabaseRefs.getCommentsRef().child(news).push().getKey();
        DatabaseRefs.getCommentsRef().child(news).child(other).setValue(
                new LenaMessage(other, "uid-fanta", LenaMessage.MessageType.COMMENT.ordinal(), "Merci", 1L));
        LenaliActivity main = startMain();
        View post = row(tab(main, 0), 0);
        assertEquals("1", text(post, R.id.message_comment_text));

        post.findViewById(R.id.message_comment_icon).performClick();
        // The comments screen is built from the intent the comment icon started, so it carries the
        // post's key.
        LenaliCommentsActivity comments = Robolectric.buildActivity(LenaliCommentsActivity.class, nextStartedActivity(main)).setup().get();
        idle();
        ((TextView) comments.findViewById(R.id.input_text)).setText("A demain");
        // With text typed, the mic button sends it instead of recording.
        comments.findViewById(R.id.input_mic_fab).performClick();
        idle();
        // The counter on the feed row rises from 1 to 2 without reopening the feed, so it follows
        // the thread live.
        assertEquals("2", text(post, R.id.message_comment_text));

        // Row 0 holds the earlier comment, the other person's; row 1 holds the user's own.
        Toolbar othersMenu = row(comments.commentsFragment, 0).findViewById(R.id.author_toolbar);
        assertFalse(othersMenu.getMenu().findItem(R.id.action_delete).isVisible());
        chooseFromMenu(row(comments.commentsFragment, 1), R.id.action_delete);
        // After the delete, only the other person's key is left under comments/<post>.
        assertEquals(Collections.singleton(other), ((Map<?, ?>) read("comments/" + news).getValue()).keySet());
        assertEquals("1", text(post, R.id.message_comment_text));
        assertEquals(1, list(comments.commentsFragment).getAdapter().getItemCount());
    }
}
