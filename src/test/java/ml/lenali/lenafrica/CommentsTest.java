/*
 * Walks one post through the comment flow: the feed row opens the comments screen, a typed comment
 * is written under comments/<post>, listed, and counted on the feed row, and a notification
 * request is queued. A reply sent from the comment's share icon then joins the same thread, and
 * the audio-comment icon opens a new comments screen.
 */
package ml.lenali.lenafrica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;

import ml.lenali.lenafrica.base.BaseSharePostActivity;
import ml.lenali.lenafrica.models.LenaMessage;

/**
 * A text comment on a post is listed under the post, and the post's comment count rises;
 * the comment asks for a push to the post's author, a reply lands in the post's thread, and the
 * voice-comment icon opens the thread ready to record.
 */
public class CommentsTest extends FeedTestBase {

    @Test
    public void commentIsListedUnderThePostAndCounted() {
        addPerson(NEWS_UID, "22300000001", "Lenali news");
        String news = addPost(NEWS_UID, "Bonjour Mali");
        LenaliActivity main = startMain();
        View post = row(tab(main, 0), 0);
        assertEquals("0", text(post, R.id.message_comment_text));

        post.findViewById(R.id.message_comment_icon).performClick();
        Intent open = nextStartedActivity(main);
        // The comments screen finds its thread through the context_key extra, which holds the
        // post's key.
        assertEquals(news, open.getStringExtra("context_key"));
        LenaliCommentsActivity comments = Robolectric.buildActivity(LenaliCommentsActivity.class, open).setup().get();
        idle();
        ((TextView) comments.findViewById(R.id.input_text)).setText("Merci");
        comments.findViewById(R.id.input_mic_fab).performClick();
        idle();

        // The thread is read once here, while it holds a single comment; the same map supplies
        // that comment's key further down, after the reply has added a second entry.
        Map<?, ?> thread = (Map<?, ?>) read("comments/" + news).getValue();
        assertEquals(1, thread.size());
        Map<?, ?> comment = (Map<?, ?>) thread.values().iterator().next();
        assertEquals("Merci", comment.get("text"));
        assertEquals(me.getUid(), comment.get("uid"));
        // Stored numbers come back as Long, so the ordinal is cast to long for equals to match.
        assertEquals((long) LenaMessage.MessageType.COMMENT.ordinal(), comment.get("type"));
        assertEquals("Merci", text(row(comments.commentsFragment, 0), R.id.message_text));
        assertEquals("1", text(post, R.id.message_comment_text));
        // The post's author is asked to be notified of the comment on his post.
        Map<?, ?> request = (Map<?, ?>) ((Map<?, ?>) read("notificationRequests/follow").getValue()).values().iterator().next();
        // The request type is stored as a string, so it is compared with "9" as text rather than
        // as a number.
        assertEquals("9", request.get("type"));
        assertEquals(NEWS_UID, request.get("recipient"));
        assertEquals(me.getUid(), request.get("uid"));
        assertEquals(news, request.get("context"));
        assertEquals("Merci", request.get("message"));

        // A reply to the comment goes into the post's thread and is listed there.
        row(comments.commentsFragment, 0).findViewById(R.id.message_share_icon).performClick();
        // The share icon on a comment row opens BaseSharePostActivity; done_fab sends its
        // description as the reply.
        BaseSharePostActivity reply = Robolectric.buildActivity(BaseSharePostActivity.class, nextStartedActivity(main)).setup().get();
        ((TextView) reply.findViewById(R.id.input_description_text)).setText("Avec plaisir");
        reply.findViewById(R.id.done_fab).performClick();
        idle();
        // Two entries now: the comment and the reply.
        assertEquals(2, ((Map<?, ?>) read("comments/" + news).getValue()).size());
        // A reply is not a share: the comment it answers does not count me as sharing it.
        String commentKey = (String) thread.keySet().iterator().next();
        // The first comment's key is taken from the map read before the reply, so it cannot pick
        // up the reply's key.
        assertFalse(read("shares/" + commentKey + "/" + me.getUid()).exists());
        // The reply's row shows the comment it answers, topped by the reply.
        View replyRow = row(comments.commentsFragment, 1);
        assertEquals("Merci", text(replyRow, R.id.message_text));
        // endsWith leaves whatever precedes the reply text in that line unchecked.
        assertTrue(text(replyRow, R.id.message_text_context).endsWith("Avec plaisir"));

        // The voice-comment icon opens the thread ready to record.
        post.findViewById(R.id.message_audio_comment_icon).performClick();
        LenaliCommentsActivity voice = Robolectric.buildActivity(LenaliCommentsActivity.class, nextStartedActivity(main)).setup().get();
        // The record layout is visible as soon as setup ends, with no tap on the mic button.
        assertEquals(View.VISIBLE, voice.findViewById(R.id.input_record_layout).getVisibility());
    }
}
