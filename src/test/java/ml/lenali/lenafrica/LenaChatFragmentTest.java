package ml.lenali.lenafrica;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import ml.lenali.lenafrica.models.LenaPerson;

@Config(qualifiers = "w480dp-h1600dp")
public class LenaChatFragmentTest extends LenaliTestBase {

    /**
     * The chat id joins both uids, the one with the larger hash code first, so both users reach
     * the same chat. Each message counts as unread for the other user only.
     */
    @Test
    public void bothUsersShareOneChatAndCountWhatTheOtherSent() throws Exception {
        AddressBookProvider.install();
        LenaPerson moussa = setUpUser("+22370999999", "Moussa");
        LenaPerson awa = setUpUser("+22370123456", "Awa");
        String chatId = awa.getUid().hashCode() > moussa.getUid().hashCode()
                ? awa.getUid() + "-" + moussa.getUid() : moussa.getUid() + "-" + awa.getUid();

        LenaliActivity awaMain = launch();
        awaMain.onMessageAuthorChat(moussa, null, null);
        Intent toMoussa = nextStartedActivity(awaMain);
        send(Robolectric.buildActivity(LenaChatActivity.class, toMoussa).setup().get(), "Bonjour Moussa");
        send(Robolectric.buildActivity(LenaChatActivity.class, toMoussa).setup().get(), "Ça va ?");
        assertEquals(2, read("chats/" + chatId + "/messages").getChildrenCount());
        assertEquals(2, read("users/" + moussa.getUid() + "/chats/" + chatId + "/unread").getChildrenCount());
        assertEquals(false, read("users/" + awa.getUid() + "/chats/" + chatId + "/unread").exists());

        // Moussa's chat tab shows Awa with two unread messages; he opens the chat and answers.
        setUpUser("+22370999999", "Moussa");
        LenaliActivity moussaMain = launch();
        View awaRow = chatRow(moussaMain);
        assertEquals("Awa", text(awaRow, R.id.message_author_name));
        assertEquals("Ça va ?", text(awaRow, R.id.message_text));
        assertEquals("2", text(awaRow, R.id.unread_messages));
        awaRow.findViewById(R.id.context_layout).performClick();
        LenaChatActivity moussaChat = Robolectric.buildActivity(LenaChatActivity.class, nextStartedActivity(moussaMain)).setup().get();
        idle();
        assertEquals(2, ((RecyclerView) moussaChat.findViewById(R.id.messages_recycler_view)).getAdapter().getItemCount());
        send(moussaChat, "Oui, merci");
        assertEquals(3, read("chats/" + chatId + "/messages").getChildrenCount());

        // Awa sees the answer as one unread message.
        setUpUser("+22370123456", "Awa");
        View moussaRow = chatRow(launch());
        assertEquals("Oui, merci", text(moussaRow, R.id.message_text));
        assertEquals("1", text(moussaRow, R.id.unread_messages));
    }

    private LenaliActivity launch() {
        LenaliSplashActivity splash = Robolectric.buildActivity(LenaliSplashActivity.class).setup().get();
        LenaliActivity main = Robolectric.buildActivity(LenaliActivity.class, nextStartedActivity(splash)).setup().get();
        idle();
        return main;
    }

    private static void send(LenaChatActivity chat, String message) {
        idle();
        ((EditText) chat.findViewById(R.id.input_text)).setText(message);
        chat.findViewById(R.id.input_mic_fab).performClick();
        idle();
        chat.finish();
        idle();
    }

    /** The only row of the chat tab. */
    private static View chatRow(LenaliActivity main) {
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(2).select();
        idle();
        View page = ((ViewPager) main.findViewById(R.id.pager)).findViewWithTag("LenaChatListFragment");
        RecyclerView list = page.findViewById(R.id.messages_recycler_view);
        assertEquals(1, list.getChildCount());
        return list.getChildAt(0);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
