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
 * Job 5: like, view count, repost, hide and delete change the counters and the indexes.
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
        assertEquals(true, valueAt("viewed/" + news + "/" + me.getUid()));
        assertEquals("1", text(row, R.id.message_viewed_text));

        row.findViewById(R.id.message_like_icon).performClick();
        idle();
        assertNotNull(valueAt("likes/" + news + "/" + me.getUid()));
        assertEquals("1", text(row, R.id.message_like_text));
        row.findViewById(R.id.message_like_icon).performClick();
        idle();
        assertNull(valueAt("likes/" + news));
        assertEquals("0", text(row, R.id.message_like_text));

        row.findViewById(R.id.message_share_icon).performClick();
        BaseSharePostActivity share = Robolectric.buildActivity(BaseSharePostActivity.class, nextStartedActivity(main)).setup().get();
        idle();
        ((TextView) share.findViewById(R.id.input_description_text)).setText("A lire");
        share.findViewById(R.id.done_fab).performClick();
        idle();
        assertEquals(true, valueAt("shares/" + news + "/" + me.getUid()));
        assertEquals("1", text(row, R.id.message_share_text));
        String repost = (String) ((Map<?, ?>) valueAt("users/" + me.getUid() + "/posts")).keySet().iterator().next();
        assertEquals(news, valueAt("posts/" + repost + "/context"));
        assertEquals("A lire", valueAt("posts/" + repost + "/text"));
        assertEquals(true, valueAt("feed/" + PUBLIC_FEED + "/" + repost));
        assertEquals(true, valueAt("feed/bambara/" + PUBLIC_FEED + "/" + repost));

        chooseFromMenu(row, R.id.action_hide);
        assertNull(valueAt("feed/" + me.getUid() + "/" + news));
        assertNotNull(valueAt("posts/" + news));
        assertEquals(0, list(personal).getAdapter().getItemCount());

        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(1).select();
        idle();
        View own = row(tab(main, 1), 0);
        // The repost shows the original post, topped by the reposter's words.
        assertEquals("Bonjour Mali", text(own, R.id.message_text));
        assertTrue(text(own, R.id.message_text_context).endsWith("A lire"));
        chooseFromMenu(own, R.id.action_delete);
        assertNull(valueAt("posts/" + repost));
        assertNull(valueAt("users/" + me.getUid() + "/posts"));
        assertNull(valueAt("feed/" + PUBLIC_FEED));
        assertNull(valueAt("feed/bambara"));
        assertEquals(0, list(tab(main, 1)).getAdapter().getItemCount());
    }
}
