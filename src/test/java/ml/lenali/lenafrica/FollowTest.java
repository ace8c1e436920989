/*
 * Opens a profile from the public tab's author icon and checks what the page shows and writes. It
 * covers the followers and followings counts, a follow toggle that flips both link nodes and its
 * icon, the like heart, and the chat and video call icons.
 */
package ml.lenali.lenafrica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * A profile page shows the person, their posts and counts; following and unfollowing
 * there changes users/<me>/following and followers/<them> together, the heart shows my own
 * like, the chat icon opens a text chat, and a video call to someone without a call id places
 * nothing.
 */
public class FollowTest extends FeedTestBase {

    @Test
    public void profilePageFollowsLikesAndOpensTheChat() {
        addPerson("uid-fanta", "22376000002", "Fanta");
        addPost("uid-fanta", "Premier");
        String latest = addPost("uid-fanta", "I ni ce");
        // Only the newer post is placed in the bambara public feed, so the public tab shows a
        // single row by this author.
        DatabaseRefs.getRootRef().child("feed/bambara/" + PUBLIC_FEED + "/" + latest).setValue(true);
        // The author follows themselves, which the followings count then shows as 1.
        DatabaseRefs.getRootRef().child("users/uid-fanta/following/uid-fanta").setValue(true);
        // A like by the author on their own profile must not fill the heart for the user, who has
        // not liked yet.
        DatabaseRefs.getRootRef().child("likes/uid-fanta/uid-fanta").setValue(1L);
        LenaliActivity main = startMain();
        // Called now, before the video call icon is tapped at the end.
        signInToCalls();
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(1).select();
        idle();

        // The author icon on a feed row opens that author's profile page.
        row(tab(main, 1), 0).findViewById(R.id.message_author_icon).performClick();
        Intent open = nextStartedActivity(main);
        LenaPeopleDetailsActivity page = Robolectric.buildActivity(LenaPeopleDetailsActivity.class, open).setup().get();
        idle();
        assertEquals("Fanta", text(page.getWindow().getDecorView(), R.id.main_frame_title));
        LenaMessagesListFragment posts = (LenaMessagesListFragment) page.getSupportFragmentManager().findFragmentById(R.id.fragment);
        // The page lists both posts, the older first, not just the one in the public feed.
        assertEquals(2, list(posts).getAdapter().getItemCount());
        assertEquals("Premier", text(row(posts, 0), R.id.message_text));
        // No one follows the author yet; the single following is the self-follow.
        assertEquals("0", text(page.getWindow().getDecorView(), R.id.message_followers_text));
        assertEquals("1", text(page.getWindow().getDecorView(), R.id.message_followings_text));
        ImageView follow = page.findViewById(R.id.person_followings_icon);
        // getCreatedFromResId tells which drawable resource the icon was last set from.
        assertEquals(R.drawable.ic_person_add_black_48dp, shadowOf(follow.getDrawable()).getCreatedFromResId());

        follow.performClick();
        idle();
        // One tap follows: both link nodes are written, and the followers count on the page
        // becomes 1.
        assertEquals(true, read("users/" + me.getUid() + "/following/uid-fanta").getValue());
        assertEquals(true, read("followers/uid-fanta/" + me.getUid()).getValue());
        assertEquals("1", text(page.getWindow().getDecorView(), R.id.message_followers_text));
        assertEquals(R.drawable.ic_done_24dp, shadowOf(follow.getDrawable()).getCreatedFromResId());

        follow.performClick();
        idle();
        assertNull(read("users/" + me.getUid() + "/following/uid-fanta").getValue());
        // Unfollowing removes the follower entry; since it was the only one, the author's whole
        // followers node goes away.
        assertNull(read("followers/uid-fanta").getValue());
        assertEquals("0", text(page.getWindow().getDecorView(), R.id.message_followers_text));
        assertEquals(R.drawable.ic_person_add_black_48dp, shadowOf(follow.getDrawable()).getCreatedFromResId());

        ImageView heart = page.findViewById(R.id.person_like_icon);
        assertEquals(R.drawable.ic_favorite_outline_black_48dp, shadowOf(heart.getDrawable()).getCreatedFromResId());
        heart.performClick();
        idle();
        // The like is stored under likes/<author>/<me>; only its presence is checked, not its
        // value.
        assertNotNull(read("likes/uid-fanta/" + me.getUid()).getValue());
        assertEquals(R.drawable.ic_favorite_black_48dp, shadowOf(heart.getDrawable()).getCreatedFromResId());

        page.findViewById(R.id.author_chat_icon).performClick();
        Intent chat = nextStartedActivity(main);
        assertEquals(LenaChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("uid-fanta", chat.getStringExtra("user_key"));
        // There is no send_mode extra, so the chat opens for text.
        assertFalse(chat.hasExtra("send_mode"));

        // The author has no call id set, so this tap must start no service carrying opponents and
        // write no call-notif node.
        page.findViewById(R.id.author_video_call_icon).performClick();
        idle();
        Intent started;
        // Drains every service started so far, including any from earlier in the test.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            assertFalse(started.hasExtra("opponents_id_list"));
        }
        assertNull(read("users/uid-fanta/call-notif").getValue());
    }
}
