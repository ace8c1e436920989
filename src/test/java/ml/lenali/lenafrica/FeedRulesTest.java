/*
 * Drives the main screen to check where posts are indexed. The public tab's list comes from
 * feed/<PUBLIC_FEED>, or, for a chosen language, from feed/<language>/<PUBLIC_FEED>. A LenaFemme
 * page post is stored under the page's own user node and its language index rather than the
 * poster's.
 */
package ml.lenali.lenafrica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;

import ml.lenali.lenafrica.preferences.UserPreference;
import ml.lenali.lenafrica.services.CallService;

/**
 * The feed keys: which public feed a language reads and writes, and the LenaFemme page, where
 * only admins post.
 */
public class FeedRulesTest extends FeedTestBase {

    @Test
    public void publicTabReadsTheFeedOfTheStoredLanguage() {
        addPerson("uid-fanta", "22376000002", "Fanta");
        String wolof = addPost("uid-fanta", "Nanga def");
        DatabaseRefs.getRootRef().child("feed/" + PUBLIC_FEED + "/" + wolof).setValue(true);
        // The first post is indexed in both the general feed and the wolof one, so it shows in
        // either; the second is only in the general feed.
        DatabaseRefs.getRootRef().child("feed/wolof/" + PUBLIC_FEED + "/" + wolof).setValue(true);
        String general = addPost("uid-fanta", "Bonjour");
        DatabaseRefs.getRootRef().child("feed/" + PUBLIC_FEED + "/" + general).setValue(true);
        // "tout" is the value stored when every language is chosen.
        LenaliActivity main = startMain("tout");

        // With every language chosen, a post goes to the general feed only.
        ((TextView) main.findViewById(R.id.input_text)).setText("Salut");
        main.findViewById(R.id.input_mic_fab).performClick();
        idle();
        // The user's post key is taken from the author index, the only handle the test has on it;
        // a fresh user has just this one post there.
        String mine = (String) ((Map<?, ?>) read("users/" + me.getUid() + "/posts").getValue()).keySet().iterator().next();
        assertEquals(true, read("feed/" + PUBLIC_FEED + "/" + mine).getValue());
        // No feed/tout node appears, so "tout" is never used as a feed key.
        assertNull(read("feed/tout").getValue());
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        tabs.getTabAt(1).select();
        idle();
        // Three rows: the two seeded posts plus the user's own.
        assertEquals(3, list(tab(main, 1)).getAdapter().getItemCount());

        // The settings screen stores another language; the public tab reads its feed when shown.
        UserPreference.getInstance().putValue("lena_local_language", "wolof");
        tabs.getTabAt(0).select();
        // Selecting another tab first makes the public tab shown again, and that is when it
        // rereads the stored language.
        tabs.getTabAt(1).select();
        idle();
        // Only the post also indexed under wolof remains.
        assertEquals(1, list(tab(main, 1)).getAdapter().getItemCount());
        assertEquals("Nanga def", text(row(tab(main, 1), 0), R.id.message_text));
    }

    @Test
    public void onlyAdminsPostOnTheLenaFemmePageAndThePostIsIndexedByLanguage() {
        LenaliActivity main = startMain();
        NavigationView nav = main.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.nav_lenafemme, 0);
        LenaPeopleDetailsActivity page = Robolectric.buildActivity(LenaPeopleDetailsActivity.class, nextStartedActivity(main)).setup().get();
        idle();
        // Without admin rights the page has no send bar at all, so findViewById finds nothing.
        assertNull(page.findViewById(R.id.input_send_view));

        // The admins as the server keeps them, read by CallService.
        DatabaseRefs.getRootRef().child("keys/bac/admins").setValue("uid-x," + me.getUid());
        // Creating CallService is what loads keys/bac/admins, a comma-separated uid list; the page
        // is opened again afterwards so it starts with the new list.
        Robolectric.buildService(CallService.class).create();
        idle();
        nav.getMenu().performIdentifierAction(R.id.nav_lenafemme, 0);
        page = Robolectric.buildActivity(LenaPeopleDetailsActivity.class, nextStartedActivity(main)).setup().get();
        idle();
        ((TextView) page.findViewById(R.id.input_text)).setText("Conseils de santé");
        page.findViewById(R.id.input_mic_fab).performClick();
        idle();

        // The post is indexed under the page's user node, not under the admin's own posts.
        Map<?, ?> pagePosts = (Map<?, ?>) read("users/-KmZY7mhidtHGYFVm5ev/posts").getValue();
        String key = (String) pagePosts.keySet().iterator().next();
        assertEquals("Conseils de santé", read("posts/" + key + "/text").getValue());
        // The language index is bambara because startMain() defaults to it.
        assertEquals(true, read("users/-KmZY7mhidtHGYFVm5ev/bambara/posts/" + key).getValue());
        assertNull(read("users/" + me.getUid() + "/posts").getValue());
        LenaMessagesListFragment posts = (LenaMessagesListFragment) page.getSupportFragmentManager().findFragmentById(R.id.fragment);
        assertEquals("Conseils de santé", text(row(posts, 0), R.id.message_text));
    }
}
