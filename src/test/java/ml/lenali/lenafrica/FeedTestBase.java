/*
 * Shared setup and view helpers for the feed tests. startMain() stores a signed-in user and a
 * language, launches the splash screen, and builds the main activity from the intent it started;
 * me is set there, so tests call it before reading me. addPerson and addPost seed the database the
 * way the app writes it. imageRequests swaps Glide's network loader for one that records URLs and
 * fails, and tab, list and row reach views inside the pager's list fragments.
 */
package ml.lenali.lenafrica;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.google.firebase.database.ServerValue;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ml.lenali.lenafrica.models.LenaMessage;
import ml.lenali.lenafrica.models.LenaPerson;
import ml.lenali.lenafrica.preferences.UserPreference;
import ml.lenali.lenafrica.services.LenaFileUploadService;

/**
 * The feed jobs start on the main screen of a user who finished setup (in Bambara unless said
 * otherwise), opened from the launcher.
 */
public abstract class FeedTestBase extends LenaliTestBase {
    /**
     * The key of the general public feed, used as feed/<PUBLIC_FEED> and under each language as
     * feed/<language>/<PUBLIC_FEED>.
     */
    protected static final String PUBLIC_FEED = "-KiS5yJej-poFBQDFbNy";
    protected static final String NEWS_UID = "733650678393016322";

    /**
     * The user created by the last startMain() call; null until then.
     */
    protected LenaPerson me;

    protected LenaliActivity startMain() {
        return startMain("bambara");
    }

    protected LenaliActivity startMain(String language) {
        // A phone with its external storage mounted, where the app keeps its audio and photos
        // (Robolectric reports it removed, and the app reads the state once at start).
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        LenaliApplication.storageMounted = true;
        me = setUpUser("+22370123456", "Awa");
        // Language selection always stores the chosen language (or "tout") during setup.
        UserPreference.getInstance().putValue("lena_local_language", language);
        LenaliSplashActivity splash = Robolectric.buildActivity(LenaliSplashActivity.class).setup().get();
        // Robolectric only records the intent the splash screen starts, so the main activity is
        // built from that intent by hand.
        Intent intent = nextStartedActivity(splash);
        LenaliActivity main = Robolectric.buildActivity(LenaliActivity.class, intent).setup().get();
        // idle() lets pending database callbacks run, so the tabs are filled before tests look at
        // rows.
        idle();
        return main;
    }

    protected static LenaPerson addPerson(String uid, String phoneDigits, String name) {
        // The person is written under people/<uid> and also returned, for tests that need its
        // fields.
        LenaPerson person = new LenaPerson(uid, phoneDigits);
        person.setName(name);
        DatabaseRefs.getRootRef().child("people").child(uid).setValue(person);
        return person;
    }

    /**
     * A text post of another user as the app writes it: the post and the author's post index.
     */
    protected static String addPost(String uid, String text) {
        // The key comes from a push on the posts ref, so it is unique and sorts after earlier
        // pushes; both writes then go in one updateChildren call.
        String key = DatabaseRefs.getPostsRef().push().getKey();
        Map<String, Object> values = new HashMap<>();
        // ServerValue.TIMESTAMP is replaced by the server's time on write, so the post carries a
        // real time, like the posts the app creates.
        values.put("posts/" + key, new LenaMessage(key, uid, LenaMessage.MessageType.POST.ordinal(), text, ServerValue.TIMESTAMP));
        values.put("users/" + uid + "/posts/" + key, true);
        // A null listener means no completion callback; callers use idle() to let the write land.
        DatabaseRefs.getRootRef().updateChildren(values, null);
        return key;
    }

    /**
     * Runs the next upload the app asked LenaFileUploadService for, as the system would start it.
     */
    protected static void runNextUpload() {
        Intent intent;
        // Every started-service intent before the first one whose command_to_service is 15 is
        // consumed and lost. An upload must already be queued: with none, getNextStartedService
        // returns null and getIntExtra throws.
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (intent.getIntExtra("command_to_service", 0) != 15);
        // runService hands the intent to the service as the system would.
        runService(LenaFileUploadService.class, intent);
    }

    /**
     * Image URLs Glide is asked to fetch from the network from now on; none is fetched, each load
     * fails as offline.
     */
    protected static List<String> imageRequests() {
        // Synchronized because Glide runs loadData on its own worker threads while the test reads
        // the list on the main thread.
        final List<String> urls = Collections.synchronizedList(new ArrayList<String>());
        // replace swaps the GlideUrl-to-InputStream loaders in the app's Glide registry for this
        // factory, and the swap lasts for the rest of the test; call it before the screen that
        // loads images starts.
        Glide.get(RuntimeEnvironment.getApplication()).getRegistry().replace(GlideUrl.class, InputStream.class,
                new ModelLoaderFactory<GlideUrl, InputStream>() {
                    @Override
                    public ModelLoader<GlideUrl, InputStream> build(MultiModelLoaderFactory factory) {
                        return new OfflineLoader(urls);
                    }

                    @Override
                    public void teardown() {
                    }
                });
        return urls;
    }

    /**
     * Accepts every GlideUrl and never opens a connection.
     */
    private static final class OfflineLoader implements ModelLoader<GlideUrl, InputStream> {
        private final List<String> urls;

        OfflineLoader(List<String> urls) {
            this.urls = urls;
        }

        @Override
        public LoadData<InputStream> buildLoadData(final GlideUrl url, int width, int height, Options options) {
            return new LoadData<>(url, new DataFetcher<InputStream>() {
                @Override
                public void loadData(Priority priority, DataCallback<? super InputStream> callback) {
                    // The URL is recorded before the load fails, so tests can wait on the list
                    // with idleUntil.
                    urls.add(url.toStringUrl());
                    // Failing at once lets Glide end the request as an error instead of waiting on
                    // a network.
                    callback.onLoadFailed(new IOException("offline"));
                }

                @Override
                public void cleanup() {
                }

                @Override
                public void cancel() {
                }

                @Override
                public Class<InputStream> getDataClass() {
                    return InputStream.class;
                }

                @Override
                public DataSource getDataSource() {
                    return DataSource.REMOTE;
                }
            });
        }

        @Override
        public boolean handles(GlideUrl url) {
            // Returning true claims every URL, so no other loader is tried.
            return true;
        }
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Picks the item, which must be shown, from the row's author menu.
     */
    protected static void chooseFromMenu(View row, int itemId) {
        Toolbar toolbar = row.findViewById(R.id.author_toolbar);
        // Asserting visibility first makes a hidden item fail the test, since a real user could
        // not pick it.
        assertTrue(toolbar.getMenu().findItem(itemId).isVisible());
        toolbar.getMenu().performIdentifierAction(itemId, 0);
        // idle() lets the chosen action's database writes finish before the caller checks them.
        idle();
    }

    protected static LenaMessagesListFragment tab(LenaliActivity main, int position) {
        // FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<position>", so
        // position 0 is the first tab; the result is null if that page was never created.
        return (LenaMessagesListFragment) main.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
    }

    protected static RecyclerView list(LenaMessagesListFragment fragment) {
        // The fragment's view must exist; getView() is null before onCreateView.
        return fragment.getView().findViewById(R.id.messages_recycler_view);
    }

    /**
     * The row at the adapter position, scrolled into view.
     */
    protected static View row(LenaMessagesListFragment fragment, int position) {
        RecyclerView list = list(fragment);
        // findViewHolderForAdapterPosition only sees laid-out rows, so the list is scrolled, then
        // measured and laid out at its current size to bind the row now rather than on the next
        // frame.
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        // If the position is past the adapter's count, the holder is null and this throws.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
