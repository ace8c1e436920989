package ml.lenali.lenafrica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;

import java.util.Map;

/**
 * Jobs 2 and 3: posting text, a voice note and a photo from the composer of the personal feed.
 */
public class PostingTest extends FeedTestBase {

    @Test
    public void textPostIsWrittenAndListedOnPublicTabWhileEmptyTextPostsNothing() {
        LenaliActivity main = startMain();
        TextView input = main.findViewById(R.id.input_text);
        View send = main.findViewById(R.id.input_mic_fab);

        input.setText("   ");
        send.performClick();
        idle();
        assertNull(valueAt("posts"));
        // With no text the button records a voice note instead.
        assertEquals(View.VISIBLE, main.findViewById(R.id.input_record_layout).getVisibility());
        main.findViewById(R.id.input_cancel_icon).performClick();

        input.setText("Salut tout le monde");
        send.performClick();
        idle();
        Map<?, ?> myPosts = (Map<?, ?>) valueAt("users/" + me.getUid() + "/posts");
        assertEquals(1, myPosts.size());
        String key = (String) myPosts.keySet().iterator().next();
        Map<?, ?> post = (Map<?, ?>) valueAt("posts/" + key);
        assertEquals("Salut tout le monde", post.get("text"));
        assertEquals(me.getUid(), post.get("uid"));
        assertEquals(true, valueAt("feed/" + PUBLIC_FEED + "/" + key));
        assertEquals(true, valueAt("feed/bambara/" + PUBLIC_FEED + "/" + key));
        assertEquals("", input.getText().toString());

        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(1).select();
        idle();
        assertEquals("Salut tout le monde",
                ((TextView) row(tab(main, 1), 0).findViewById(R.id.message_text)).getText().toString());
    }
}
