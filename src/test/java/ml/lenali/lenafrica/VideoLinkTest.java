/*
 * Drives the feed end to end for a post carrying a short YouTube link. The player key is seeded in
 * the database, the main screen and CallService are started, and the post is sent from the input
 * box. The second tab's first row is then checked for its video layout and thumbnail request.
 * Tapping the row's player icon must start LenaTubePlayerViewActivity. The test builds that
 * activity from the captured intent and reads back, by reflection, the video id its player was
 * cued with.
 */
package ml.lenali.lenafrica;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.List;

import ml.lenali.lenafrica.lenatube.LenaTubePlayerViewActivity;
import ml.lenali.lenafrica.services.CallService;

/**
 * A post with a YouTube link shows the video's thumbnail; a tap opens the player on that
 * video.
 */
public class VideoLinkTest extends FeedTestBase {

    @Test
    public void linkShowsThumbnailAndOpensPlayerOnTheVideo() throws Exception {
        // The player key as the server keeps it; CallService, running since setup, reads it.
        DatabaseRefs.getRootRef().child("keys/google/android").setValue("AIzaTestKey");
        // The list is taken before the main screen starts and is only inspected after the post is
        // shown, so requests made in between can appear in it.
        List<String> images = imageRequests();
        LenaliActivity main = startMain();
        Robolectric.buildService(CallService.class).create();
        idle();

        ((TextView) main.findViewById(R.id.input_text)).setText("Regardez https://youtu.be/hT_nvWreIhg");
        // This click posts the typed text, which the following steps expect to find as the first
        // row of tab 1.
        main.findViewById(R.id.input_mic_fab).performClick();
        idle();
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(1).select();
        idle();
        View post = row(tab(main, 1), 0);
        assertEquals(View.VISIBLE, post.findViewById(R.id.lenatube_layout).getVisibility());
        // The thumbnail arrives asynchronously, so the test waits on the request rather than
        // asserting at once; the expected URL is the id from the link, hT_nvWreIhg, placed in the
        // mqdefault image path.
        idleUntil(() -> images.contains("http://img.youtube.com/vi/hT_nvWreIhg/mqdefault.jpg"));

        post.findViewById(R.id.lenatube_player_icon).performClick();
        Intent play = nextStartedActivity(main);
        assertEquals(LenaTubePlayerViewActivity.class.getName(), play.getComponent().getClassName());
        // Building the player from the captured intent, not a bare one, carries whatever the icon
        // put into it, including the video to play.
        LenaTubePlayerViewActivity player = Robolectric.buildActivity(LenaTubePlayerViewActivity.class, play).setup().get();
        idle();
        assertEquals("hT_nvWreIhg", cuedVideo(player.findViewById(R.id.youtube_view)));
    }

    /**
     * The video the YouTube stand-in's player was cued with.
     */
    private static Object cuedVideo(View playerView) throws Exception {
        // Two levels of private fields are read: the view's player, then that player's videoId; if
        // either name is absent, getDeclaredField throws NoSuchFieldException and the test fails.
        Field playerField = playerView.getClass().getDeclaredField("player");
        playerField.setAccessible(true);
        Object player = playerField.get(playerView);
        Field videoId = player.getClass().getDeclaredField("videoId");
        videoId.setAccessible(true);
        return videoId.get(player);
    }
}
