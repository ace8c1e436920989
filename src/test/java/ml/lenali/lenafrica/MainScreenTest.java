/*
 * Walks the main screen: it opens on the personal tab, where the followed news account's post is
 * shown, and the public tab lists a Bambara-indexed post. After other tabs have been shown, the
 * personal row's like and comment still act on its own post. The drawer's user name and its news
 * menu item each open a LenaPeopleDetailsActivity for the right uid, and the page shows that
 * person's name as its title. Data is set up through FeedTestBase helpers and the database root
 * before startMain runs.
 */
package ml.lenali.lenafrica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The main screen opens on the personal feed, the tabs switch (and leave the feed rows'
 * actions to their posts), the drawer opens the own profile page and the service pages.
 */
public class MainScreenTest extends FeedTestBase {

    @Test
    public void opensOnPersonalFeedSwitchesTabsAndOpensPagesFromDrawer() {
        // The Lenali news account, followed on start, and a Bambara post of someone else.
        addPerson(NEWS_UID, "22300000001", "Lenali news");
        String news = addPost(NEWS_UID, "Bonjour Mali");
        addPerson("uid-fanta", "22376000002", "Fanta");
        String publicPost = addPost("uid-fanta", "I ni ce");
        // Only the Bambara index of the public feed gets this post, and that is what fills the
        // public tab's first row.
        DatabaseRefs.getRootRef().child("feed/bambara/" + PUBLIC_FEED + "/" + publicPost).setValue(true);

        // Installed before startMain, as the chat list test also does before its screens start.
        AddressBookProvider.install();
        LenaliActivity main = startMain();
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        assertEquals(0, tabs.getSelectedTabPosition());
        View personal = row(tab(main, 0), 0);
        assertEquals("Bonjour Mali", text(personal, R.id.message_text));
        assertEquals("Lenali news", text(personal, R.id.message_author_name));
        // The composer bar shows on the personal tab and is hidden on the public tab, as the next
        // check confirms.
        assertEquals(View.VISIBLE, main.findViewById(R.id.input_send_view).getVisibility());

        tabs.getTabAt(1).select();
        idle();
        assertEquals("I ni ce", text(row(tab(main, 1), 0), R.id.message_text));
        assertEquals(View.GONE, main.findViewById(R.id.input_send_view).getVisibility());

        // Once contacts and chats were open too, the first row's heart and comment act on its post.
        for (int position : new int[] {3, 2, 0}) {
            tabs.getTabAt(position).select();
            idle();
        }
        // The row is looked up again after the switches rather than reusing the view found
        // earlier.
        personal = row(tab(main, 0), 0);
        personal.findViewById(R.id.message_like_icon).performClick();
        idle();
        assertNotNull(read("likes/" + news + "/" + me.getUid()).getValue());
        personal.findViewById(R.id.message_comment_icon).performClick();
        // The comment button opens a screen with the post key as context_key.
        assertEquals(news, nextStartedActivity(main).getStringExtra("context_key"));

        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // The false argument opens the drawer without animation, so the header views can be read
        // right after idle.
        drawer.openDrawer(GravityCompat.START, false);
        idle();
        TextView name = main.findViewById(R.id.user_name);
        assertEquals("Awa", name.getText().toString());
        name.performClick();
        Intent own = nextStartedActivity(main);
        // Clicking the user name opens the user's own profile: user_key is this user's uid.
        assertEquals(me.getUid(), own.getStringExtra("user_key"));
        LenaPeopleDetailsActivity page = Robolectric.buildActivity(LenaPeopleDetailsActivity.class, own).setup().get();
        idle();
        assertEquals("Awa", text(page.getWindow().getDecorView(), R.id.main_frame_title));

        NavigationView nav = main.findViewById(R.id.nav_view);
        // Runs the news menu item as if it were tapped; the flags value 0 asks for no special
        // handling.
        nav.getMenu().performIdentifierAction(R.id.nav_lenali_news, 0);
        Intent service = nextStartedActivity(main);
        assertEquals(NEWS_UID, service.getStringExtra("user_key"));
        LenaPeopleDetailsActivity newsPage = Robolectric.buildActivity(LenaPeopleDetailsActivity.class, service).setup().get();
        idle();
        assertEquals("Lenali news", text(newsPage.getWindow().getDecorView(), R.id.main_frame_title));
    }
}
