/*
 * Runs a whole chat from the feed. It seeds a peer, a post in the user's feed and an earlier
 * message from the peer, then opens the chat from the post's author icon and sends a text and a
 * voice note. It runs the queued upload, checks every node the sends wrote, and checks that a
 * reopened chat lists the three messages in order. Unlike the feed tests, it sets up the user and
 * storage itself rather than through FeedTestBase.
 */
package ml.lenali.lenafrica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Iterator;

import ml.lenali.lenafrica.models.LenaMessage;
import ml.lenali.lenafrica.models.LenaPerson;
import ml.lenali.lenafrica.services.LenaFileUploadService;

/**
 * A tall screen, so all three chat rows are laid out at once; findViewByPosition only returns rows
 * that are on screen.
 */
@Config(qualifiers = "w480dp-h1600dp")
public class LenaChatActivityTest extends LenaliTestBase {

    /**
     * From a feed post's author, Awa opens a chat with Moussa that holds his message of an earlier
     * day under that day's date, sends a text and a voice note, and finds both again when she
     * reopens the chat.
     */
    @Test
    public void chatWithAFeedAuthor() throws Exception {
        // The same storage setup as FeedTestBase.startMain(): the shadow state and the app's
        // cached flag must both say mounted, since the app keeps its audio files on external
        // storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        LenaliApplication.storageMounted = true;
        LenaPerson me = setUpUser("+22370123456", "Awa");
        LenaPerson peer = new LenaPerson("moussa00000000000000000000000", "22370999999");
        peer.setName("Moussa");
        peer.setId("77");
        DatabaseRefs.getRootRef().child("people").child(peer.getUid()).setValue(peer);
        LenaMessage post = new LenaMessage("post1", peer.getUid(), LenaMessage.MessageType.POST.ordinal(), 1000L);
        post.setText("Hello feed");
        DatabaseRefs.getRootRef().child("posts").child("post1").setValue(post);
        // The post goes only into the user's own feed, so it is the first row of the home list.
        DatabaseRefs.getRootRef().child("feed").child(me.getUid()).child("post1").setValue(true);
        // Moussa wrote to Awa on Tuesday 14 November 2023, at noon UTC.
        String chatId = peer.getUid().hashCode() > me.getUid().hashCode()
                ? peer.getUid() + "-" + me.getUid() : me.getUid() + "-" + peer.getUid();
        // The chat id joins both uids with a dash, the one with the larger String.hashCode first,
        // so both sides derive the same id; the test builds it the same way to read the nodes the
        // app writes.
        DatabaseReference earlierMessageReference = DatabaseRefs.getRootRef().child("chats").child(chatId).child("messages").push();
        // This is the only message by the peer, and its fixed timestamp puts it on a day of its
        // own, so a date separator heads it.
        LenaMessage earlierMessage = new LenaMessage(earlierMessageReference.getKey(), peer.getUid(), LenaMessage.MessageType.CHAT.ordinal(), 1699963200000L);
        earlierMessage.setText("Bonjour Awa");
        earlierMessageReference.setValue(earlierMessage);
        // idle() lets the seeded writes land before the splash screen starts reading.
        idle();

        LenaliSplashActivity splash = Robolectric.buildActivity(LenaliSplashActivity.class).setup().get();
        LenaliActivity main = Robolectric.buildActivity(LenaliActivity.class, nextStartedActivity(splash)).setup().get();
        idle();
        RecyclerView feed = main.findViewById(R.id.messages_recycler_view);
        // getChildAt(0) is the first row on screen, which is the seeded post.
        feed.getChildAt(0).findViewById(R.id.author_chat_icon).performClick();
        Intent chatIntent = nextStartedActivity(main);
        assertEquals(peer.getUid(), chatIntent.getStringExtra("user_key"));
        LenaChatActivity chat = Robolectric.buildActivity(LenaChatActivity.class, chatIntent).setup().get();
        idle();
        // Moussa's message is headed by the date of its day.
        View earlierRow = ((RecyclerView) chat.findViewById(R.id.messages_recycler_view)).getLayoutManager().findViewByPosition(0);
        assertEquals("Bonjour Awa", ((TextView) earlierRow.findViewById(R.id.message_text)).getText().toString());
        assertEquals(View.VISIBLE, earlierRow.findViewById(R.id.separator).getVisibility());
        // The separator spells out the weekday, day, month and year of the message's timestamp.
        assertEquals("Tuesday 14 November 2023", ((TextView) earlierRow.findViewById(R.id.separator_text)).getText().toString());

        // A text: typed, then sent with the button that became "send".
        ((EditText) chat.findViewById(R.id.input_text)).setText("Salut Moussa");
        chat.findViewById(R.id.input_mic_fab).performClick();
        idle();
        // A voice note: the same button starts the recorder, and after a second sends the
        // recording. The recorder of the test device writes no file, so the test fills it.
        chat.findViewById(R.id.input_mic_fab).performClick();
        // idleFor moves the paused looper's clock forward without real waiting; two seconds clears
        // the one-second minimum with room to spare.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The recording file, the audio folder plus the audio_tmp name, is written before the
        // second tap, which sends it; three bytes are enough for it to be non-empty.
        Files.write(new File(AppUtils.getAudioPath(chat) + chat.getString(R.string.audio_tmp)).toPath(), new byte[]{1, 2, 3});
        chat.findViewById(R.id.input_mic_fab).performClick();
        idle();
        // The send only queues the upload with LenaFileUploadService; runUploads runs it, so the
        // message gains its audio URL.
        runUploads(chat);

        // A one-element array lets the lambda keep the last snapshot it read, for use after the
        // wait.
        final DataSnapshot[] messages = {null};
        // Both conditions are needed: the voice message must carry audioUrl, not merely be counted
        // among the three.
        idleUntil(() -> (messages[0] = read("chats/" + chatId + "/messages")).getChildrenCount() == 3
                && lastChild(messages[0]).hasChild("audioUrl"));
        Iterator<DataSnapshot> sent = messages[0].getChildren().iterator();
        // Skips the peer's earlier message; children come in key order, which follows push order.
        sent.next();
        DataSnapshot text = sent.next();
        DataSnapshot voice = sent.next();
        assertEquals("Salut Moussa", text.child("text").getValue());
        assertEquals((long) LenaMessage.MessageType.CHAT.ordinal(), voice.child("type").getValue());
        // The upload run in the test leaves a file: URL rather than a remote one.
        assertTrue(((String) voice.child("audioUrl").getValue()).startsWith("file:"));
        // Both members are stored with the role "owner".
        assertEquals("owner", read("chats/" + chatId + "/members/" + me.getUid()).getValue());
        assertEquals("owner", read("chats/" + chatId + "/members/" + peer.getUid()).getValue());
        // Each side's chat entry points to the other uid and to the voice note, the latest
        // message.
        assertEquals(peer.getUid(), read("users/" + me.getUid() + "/chats/" + chatId + "/peerUid").getValue());
        assertEquals(voice.getKey(), read("users/" + me.getUid() + "/chats/" + chatId + "/lastMessage").getValue());
        assertEquals(me.getUid(), read("users/" + peer.getUid() + "/chats/" + chatId + "/peerUid").getValue());
        assertEquals(voice.getKey(), read("users/" + peer.getUid() + "/chats/" + chatId + "/lastMessage").getValue());
        // Both messages count as unread for Moussa only.
        assertEquals(2, read("users/" + peer.getUid() + "/chats/" + chatId + "/unread").getChildrenCount());
        assertEquals(false, read("users/" + me.getUid() + "/chats/" + chatId + "/unread").exists());
        // Each message asks for a push to Moussa, from Awa, about that message.
        assertEquals(2, read("notificationRequests/chat").getChildrenCount());
        // The first request belongs to the text, so its context is the text message's key and its
        // message is the typed text.
        DataSnapshot request = read("notificationRequests/chat").getChildren().iterator().next();
        // The type is stored as a string, so "4" is compared as text.
        assertEquals("4", request.child("type").getValue());
        assertEquals(peer.getUid(), request.child("recipient").getValue());
        assertEquals(me.getUid(), request.child("uid").getValue());
        assertEquals(text.getKey(), request.child("context").getValue());
        assertEquals("Salut Moussa", request.child("message").getValue());
        // finish() plus idle() tears the chat down, so the next one is a new instance built from
        // the same intent.
        chat.finish();
        idle();

        // Reopened, the chat lists Moussa's message, the text, then the voice note with its player.
        LenaChatActivity reopened = Robolectric.buildActivity(LenaChatActivity.class, chatIntent).setup().get();
        idle();
        RecyclerView list = reopened.findViewById(R.id.messages_recycler_view);
        // Three rows: the peer's message, the text and the voice note.
        assertEquals(3, list.getAdapter().getItemCount());
        View first = list.getLayoutManager().findViewByPosition(1);
        View second = list.getLayoutManager().findViewByPosition(2);
        assertEquals("Salut Moussa", ((TextView) first.findViewById(R.id.message_text)).getText().toString());
        // Row 1 sits above row 2, so the list runs from oldest to newest downward.
        assertTrue(first.getTop() < second.getTop());
        assertEquals(View.VISIBLE, second.findViewById(R.id.audio_view).getVisibility());
        assertEquals(View.VISIBLE, second.findViewById(R.id.player_fab_layout).findViewById(R.id.play_fab).getVisibility());
    }

    /**
     * DataSnapshot children can only be iterated, so the last one is found by walking them all;
     * the result is null if there are none.
     */
    private static DataSnapshot lastChild(DataSnapshot parent) {
        DataSnapshot last = null;
        for (DataSnapshot child : parent.getChildren()) {
            last = child;
        }
        return last;
    }

    /** Runs the uploads the send bar handed to LenaFileUploadService. */
    private static void runUploads(LenaChatActivity chat) {
        Intent started;
        // Drains every started service and runs only those whose command_to_service is 15, the
        // same value FeedTestBase.runNextUpload looks for; the others are dropped.
        while ((started = shadowOf(chat.getApplication()).getNextStartedService()) != null) {
            if (started.getIntExtra("command_to_service", 0) == 15) {
                runService(LenaFileUploadService.class, started);
            }
        }
    }
}
