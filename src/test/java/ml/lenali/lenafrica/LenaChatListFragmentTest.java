/*
 * Drives the app from the splash screen to its chat tab under Robolectric and checks the chat rows
 * and the chat screen that one row opens. chatFrom seeds the database first: each peer's profile,
 * one message in the shared chat, and this user's chat entry with its unread marks. The test idles
 * after writing so the data is in place before the activities are built. rowNamed finds a row by
 * its author name, and text reads a text view inside that row.
 */
package ml.lenali.lenafrica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.Map;

import ml.lenali.lenafrica.models.LenaMessage;
import ml.lenali.lenafrica.models.LenaPerson;

/**
 * The tall screen lets all three rows be laid out at once, because rowNamed only searches the
 * list's attached children and would miss a row scrolled off screen.
 */
@Config(qualifiers = "w480dp-h1600dp")
public class LenaChatListFragmentTest extends LenaliTestBase {

    /**
     * The chat tab shows the newest chat on top, each with its last message and its unread count.
     * Opening a chat marks its messages viewed; nothing in the code clears the unread entries.
     */
    @Test
    public void chatTabListsChatsNewestFirst() throws Exception {
        AddressBookProvider.install();
        LenaPerson me = setUpUser("+22370123456", "Awa");
        // Moussa's chat has timestamp 1000 and two unread marks, so it is the middle-aged chat
        // with a badge.
        String moussaChat = chatFrom(me.getUid(), "moussa00000000000000000000000", "Moussa", "m1", "old message", 1000L, 2);
        chatFrom(me.getUid(), "fanta000000000000000000000000", "Fanta", "m2", "new message", 2000L, 0);
        // Oumar's chat is the oldest at 500, and its only message is deleted right after it is
        // written, so the chat entry's lastMessage names a message that no longer exists.
        String oumarChat = chatFrom(me.getUid(), "oumar000000000000000000000000", "Oumar", "m3", "deleted", 500L, 0);
        DatabaseRefs.getRootRef().child("chats").child(oumarChat).child("messages").child("m3").removeValue();
        idle();

        LenaliSplashActivity splash = Robolectric.buildActivity(LenaliSplashActivity.class).setup().get();
        // The main activity is built from the intent the splash screen started, so it runs with
        // whatever the splash put in it.
        LenaliActivity main = Robolectric.buildActivity(LenaliActivity.class, nextStartedActivity(splash)).setup().get();
        idle();
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(2).select();
        idle();
        View page = ((ViewPager) main.findViewById(R.id.pager)).findViewWithTag("LenaChatListFragment");
        RecyclerView list = page.findViewById(R.id.messages_recycler_view);
        // The row count includes Oumar's chat even though its last message is gone.
        assertEquals(3, list.getAdapter().getItemCount());
        // A chat whose last message is gone is drawn all the same, and its row can be recycled.
        assertFalse(rowNamed(list, "Oumar").hasTransientState());
        View moussa = rowNamed(list, "Moussa");
        View fanta = rowNamed(list, "Fanta");
        // Fanta's timestamp of 2000 beats Moussa's 1000, so Fanta's row sits higher on screen.
        assertTrue(fanta.getTop() < moussa.getTop());
        assertEquals("old message", text(moussa, R.id.message_text));
        // The badge counts the unread entries: Moussa's marks m1-0 and m1-1 give "2", while
        // Fanta's zero marks hide the badge.
        assertEquals("2", text(moussa, R.id.unread_messages));
        assertEquals(View.VISIBLE, moussa.findViewById(R.id.unread_messages).getVisibility());
        assertEquals("new message", text(fanta, R.id.message_text));
        assertEquals(View.GONE, fanta.findViewById(R.id.unread_messages).getVisibility());

        // The click goes to the row's context_layout, and the chat screen it asks for is built by
        // hand from the intent that main started.
        moussa.findViewById(R.id.context_layout).performClick();
        Intent open = nextStartedActivity(main);
        LenaChatActivity chat = Robolectric.buildActivity(LenaChatActivity.class, open).setup().get();
        idle();
        assertEquals(1, ((RecyclerView) chat.findViewById(R.id.messages_recycler_view)).getAdapter().getItemCount());
        // Opening the chat records this user under viewed/m1.
        assertEquals(true, read("viewed/m1/" + me.getUid()).getValue());
        chat.finish();
        idle();
        // The two unread marks are still stored after the chat screen closes.
        assertEquals(2, read("users/" + me.getUid() + "/chats/" + moussaChat + "/unread").getChildrenCount());
        // The row is looked up again in the same list view that was fetched before the chat was
        // opened.
        assertEquals("2", text(rowNamed(list, "Moussa"), R.id.unread_messages));
    }

    /** A chat as the peer's send bar leaves it for this user; returns the chat id. */
    private static String chatFrom(String me, String peer, String name, String msgId, String text, long time, int unread) {
        // The phone number is "22376" followed by the absolute remainder of the uid's hash modulo
        // 1000000, so it has at most six trailing digits with no zero padding. Taking abs of the
        // remainder cannot overflow, since the remainder always lies strictly between -1000000 and
        // 1000000.
        LenaPerson person = new LenaPerson(peer, "22376" + Math.abs(peer.hashCode() % 1000000));
        person.setName(name);
        DatabaseRefs.getRootRef().child("people").child(peer).setValue(person);
        // The chat id joins both uids with the one whose hash is larger placed first, so both
        // sides derive the same key; equal hashes put this user first.
        String chatId = peer.hashCode() > me.hashCode() ? peer + "-" + me : me + "-" + peer;
        // The peer is the message's author, so the message arrives as incoming for this user.
        LenaMessage message = new LenaMessage(msgId, peer, LenaMessage.MessageType.CHAT.ordinal(), time);
        message.setText(text);
        DatabaseRefs.getRootRef().child("chats").child(chatId).child("messages").child(msgId).setValue(message);
        Map<String, Object> chat = new HashMap<>();
        chat.put("key", chatId);
        chat.put("peerUid", peer);
        chat.put("detail", "Lenachat");
        chat.put("lastMessage", msgId);
        chat.put("timestamp", time);
        Map<String, Object> unreadMarks = new HashMap<>();
        // Each unread mark is keyed by the message id and an index: an unread count of 2 on m1
        // yields keys m1-0 and m1-1, both set to the message time.
        for (int i = 0; i < unread; i++) {
            unreadMarks.put(msgId + "-" + i, time);
        }
        chat.put("unread", unreadMarks);
        DatabaseRefs.getRootRef().child("users").child(me).child("chats").child(chatId).setValue(chat);
        return chatId;
    }

    /**
     * Only children attached to the list are searched, and a missing name fails the test with an
     * AssertionError naming it.
     */
    private static View rowNamed(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(text(list.getChildAt(i), R.id.message_author_name))) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row for " + name);
    }

    /**
     * The view must exist and be a TextView; otherwise the cast or the null lookup throws.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
