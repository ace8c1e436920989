/*
 * Tests the actions on a post in the feed. Showing the news post counts a view. Liking it twice
 * adds and then removes the like. A repost with words creates a new post that points at the
 * original and is indexed in both public feeds. Hide takes the post off the user's own feed but
 * keeps it, and deleting the repost removes it and every index it had. Each change is checked both
 * in the database and in the row's counters.
 */
package ml.lenali.lenafrica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;

import ml.lenali.lenafrica.base.BaseSharePostActivity;

/**
 * Like, view count, repost, hide and delete change the counters and the indexes.
 */
public class PostActionsTest extends FeedTestBase {

    @Test
    public void likeViewRepostHideAndDeleteChangeCountersAndIndexes() {
        addPerson(NEWS_UID, "22300000001", "Lenali news");
        String news = addPost(NEWS_UID, "Bonjour Mali");
        LenaliActivity main = startMain();
        LenaMessagesListFragment personal = tab(main, 0);
        View row = row(personal, 0);

        // Showing the post counts the view.
        assertEquals(true, read("viewed/" + news + "/" + me.getUid()).getValue());
        assertEquals("1", text(row, R.id.message_viewed_text));

        row.findViewById(R.id.message_like_icon).performClick();
        idle();
        assertNotNull(read("likes/" + news + "/" + me.getUid()).getValue());
        assertEquals("1", text(row, R.id.message_like_text));
        row.findViewById(R.id.message_like_icon).performClick();
        idle();
        // The second click takes the like back; since it was the only one, the whole likes/<post>
        // node is gone.
        assertNull(read("likes/" + news).getValue());
        assertEquals("0", text(row, R.id.message_like_text));

        row.findViewById(R.id.message_share_icon).performClick();
        // The share button starts BaseSharePostActivity; it is built from the intent main started
        // and filled in as a user would.
        BaseSharePostActivity share = Robolectric.buildActivity(BaseSharePostActivity.class, nextStartedActivity(main)).setup().get();
        idle();
        ((TextView) share.findViewById(R.id.input_description_text)).setText("A lire");
        share.findViewById(R.id.done_fab).performClick();
        idle();
        assertEquals(true, read("shares/" + news + "/" + me.getUid()).getValue());
        assertEquals("1", text(row, R.id.message_share_text));
        // The repost is this user's only post, so the first key under users/<uid>/posts is its
        // key.
        String repost = (String) ((Map<?, ?>) read("users/" + me.getUid() + "/posts").getValue()).keySet().iterator().next();
        // The repost stores the original post's key as its context.
        assertEquals(news, read("posts/" + repost + "/context").getValue());
        assertEquals("A lire", read("posts/" + repost + "/text").getValue());
        assertEquals(true, read("feed/" + PUBLIC_FEED + "/" + repost).getValue());
        assertEquals(true, read("feed/bambara/" + PUBLIC_FEED + "/" + repost).getValue());

        chooseFromMenu(row, R.id.action_hide);
        // Hide removes only this user's feed entry; the post itself stays under posts.
        assertNull(read("feed/" + me.getUid() + "/" + news).getValue());
        assertNotNull(read("posts/" + news).getValue());
        assertEquals(0, list(personal).getAdapter().getItemCount());

        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(1).select();
        idle();
        // The public tab lists the repost, since it was indexed there when shared.
        View own = row(tab(main, 1), 0);
        // The repost shows the original post, topped by the reposter's words.
        assertEquals("Bonjour Mali", text(own, R.id.message_text));
        assertTrue(text(own, R.id.message_text_context).endsWith("A lire"));
        chooseFromMenu(own, R.id.action_delete);
        // Deleting the repost clears its post, its place in the user's list and both public feed
        // indexes.
        assertNull(read("posts/" + repost).getValue());
        assertNull(read("users/" + me.getUid() + "/posts").getValue());
        // The whole feed/<PUBLIC_FEED> node is gone, not just this entry, because the repost was
        // the only one in it.
        assertNull(read("feed/" + PUBLIC_FEED).getValue());
        assertNull(read("feed/bambara").getValue());
        assertEquals(0, list(tab(main, 1)).getAdapter().getItemCount());
    }
}
