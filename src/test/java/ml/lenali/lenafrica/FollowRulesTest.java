/*
 * Checks the follow links that startMain() leaves behind, and which unfollow taps are refused.
 * Every link is checked on both sides: users/<me>/following/<uid> and followers/<uid>/<me>.
 */
package ml.lenali.lenafrica;

import static org.junit.Assert.assertEquals;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Collections;
import java.util.Map;

/**
 * The follow links: both sides written together, the accounts every user follows from the start,
 * and the ones that cannot be unfollowed.
 */
public class FollowRulesTest extends FeedTestBase {

    @Test
    public void startFollowsOneselfAndTwoServiceAccountsAndFeedsOnlyTheirNewestPost() {
        addPerson(NEWS_UID, "22300000001", "Lenali news");
        addPost(NEWS_UID, "Hier");
        // Two posts by the same author, pushed in order, so the second has the newer key.
        String newest = addPost(NEWS_UID, "Aujourd'hui");
        startMain();

        // The user, NEWS_UID and one more fixed uid are all followed from the start.
        for (String uid : new String[]{me.getUid(), NEWS_UID, "823334409449443332"}) {
            assertEquals(true, read("users/" + me.getUid() + "/following/" + uid).getValue());
            assertEquals(true, read("followers/" + uid + "/" + me.getUid()).getValue());
        }
        // The feed holds only the newest post, not the older one.
        assertEquals(Collections.singleton(newest), ((Map<?, ?>) read("feed/" + me.getUid()).getValue()).keySet());
    }

    @Test
    public void mustFollowAccountsAndOneselfStayFollowed() {
        addPerson(NEWS_UID, "22300000001", "Lenali news");
        // Listing the news account under users/keys/mustFollow is what keeps its follow icon from
        // undoing the follow.
        DatabaseRefs.getRootRef().child("users/keys/mustFollow/" + NEWS_UID).setValue(true);
        LenaliActivity main = startMain();

        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_lenali_news, 0);
        LenaPeopleDetailsActivity news = Robolectric.buildActivity(LenaPeopleDetailsActivity.class, nextStartedActivity(main)).setup().get();
        idle();
        // The user already follows this account from start-up, so this tap asks to unfollow; both
        // links staying true shows the unfollow was refused.
        news.findViewById(R.id.person_followings_icon).performClick();
        idle();
        assertEquals(true, read("users/" + me.getUid() + "/following/" + NEWS_UID).getValue());
        assertEquals(true, read("followers/" + NEWS_UID + "/" + me.getUid()).getValue());

        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        idle();
        // Tapping the user's name in the open drawer opens their own profile page.
        main.findViewById(R.id.user_name).performClick();
        LenaPeopleDetailsActivity own = Robolectric.buildActivity(LenaPeopleDetailsActivity.class, nextStartedActivity(main)).setup().get();
        idle();
        // The same holds on the user's own page: the self-follow stays in place.
        own.findViewById(R.id.person_followings_icon).performClick();
        idle();
        assertEquals(true, read("users/" + me.getUid() + "/following/" + me.getUid()).getValue());
        assertEquals(true, read("followers/" + me.getUid() + "/" + me.getUid()).getValue());
    }
}
