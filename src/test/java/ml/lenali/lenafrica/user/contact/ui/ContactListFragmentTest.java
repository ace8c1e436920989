/*
 * Tests the contacts tab of the main screen against an address book installed through
 * AddressBookProvider and users created by LenaliTestBase. Each test sets up the accounts and
 * phone contacts, opens the main screen from the intent the splash screen starts, and selects the
 * fourth tab. It then waits for contact preparation to write matches under users/<uid>/contacts.
 * The tests cover row icons for users and non-users, the invite and add-contact intents, the
 * toggle buttons, matching numbers written in different forms, and preparation finishing when
 * every contact is already known.
 */
package ml.lenali.lenafrica.user.contact.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import ml.lenali.lenafrica.AddressBookProvider;
import ml.lenali.lenafrica.DatabaseRefs;
import ml.lenali.lenafrica.LenaliActivity;
import ml.lenali.lenafrica.LenaliApplication;
import ml.lenali.lenafrica.LenaliSplashActivity;
import ml.lenali.lenafrica.LenaliTestBase;
import ml.lenali.lenafrica.R;
import ml.lenali.lenafrica.models.LenaPerson;
import ml.lenali.lenafrica.models.LenaUserContact;
import ml.lenali.lenafrica.preferences.UserPreference;

/**
 * A tall 480 by 1600 dp screen gives the list room to lay out both rows at once, so getChildCount
 * sees them all.
 */
@Config(qualifiers = "w480dp-h1600dp")
public class ContactListFragmentTest extends LenaliTestBase {

    /**
     * The contacts tab reads the address book, finds Moussa, who signed up to the app, and lists
     * him as a user; Fanta gets an invite. The tab's button adds a contact.
     */
    @Test
    public void contactsTabListsUsersAndInvitesOthers() throws Exception {
        // The provider is installed before any activity starts, so the tab reads the contacts
        // added below.
        AddressBookProvider.install();
        shadowOf(LenaliApplication.getInstance()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        // The contact expected to show as a user is created with setUpCallUser, and setUpUser then
        // creates the account the tab runs as.
        LenaPerson moussa = setUpCallUser("+22370999999", "Moussa");
        LenaPerson me = setUpUser("+22370123456", "Awa");
        AddressBookProvider.addContact("Moussa", "+223 70 99 99 99");
        AddressBookProvider.addContact("Fanta", "+223 76 55 44 33");
        // Registers an activity that resolves ACTION_SEND for text/plain, so the invite's share
        // intent has a target.
        ResolveInfo messagingApp = new ResolveInfo();
        messagingApp.activityInfo = new android.content.pm.ActivityInfo();
        messagingApp.activityInfo.packageName = "com.example.messaging";
        messagingApp.activityInfo.name = "Compose";
        shadowOf(LenaliApplication.getInstance().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), messagingApp);

        LenaliSplashActivity splash = Robolectric.buildActivity(LenaliSplashActivity.class).setup().get();
        // The main screen is built from the intent the splash screen started, as a real launch
        // would build it.
        final LenaliActivity main = Robolectric.buildActivity(LenaliActivity.class, nextStartedActivity(splash)).setup().get();
        idle();
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(3).select();
        // The list is looked up inside the pager, which holds the tab fragments' views.
        final ListView list = ((ViewPager) main.findViewById(R.id.pager)).findViewById(android.R.id.list);
        // The wait needs the message icon as well as two rows, so the checks below see the user's
        // row after matching.
        idleUntil(() -> list.getChildCount() == 2
                && rowNamed(list, "Moussa").findViewById(R.id.message_author_icon).getVisibility() == View.VISIBLE);

        View moussaRow = rowNamed(list, "Moussa");
        assertEquals(View.INVISIBLE, moussaRow.findViewById(R.id.author_invite_icon).getVisibility());
        assertEquals(View.VISIBLE, moussaRow.findViewById(R.id.author_audio_call_icon).getVisibility());
        View fantaRow = rowNamed(list, "Fanta");
        assertEquals(View.INVISIBLE, fantaRow.findViewById(R.id.message_author_icon).getVisibility());
        assertEquals(View.VISIBLE, fantaRow.findViewById(R.id.author_invite_icon).getVisibility());
        // Matching stores the contact under the user's contacts by uid and marks that contact as
        // followed.
        assertEquals(moussa.getUid(), read("users/" + me.getUid() + "/contacts/" + moussa.getUid() + "/uid").getValue());
        assertEquals(true, read("users/" + me.getUid() + "/following/" + moussa.getUid()).getValue());
        // Moussa's app finds Awa under his number without asking QuickBlox.
        assertEquals(me.getUid(), read("contacts/22370999999/22370123456/uid").getValue());

        // The invite is a chooser wrapping ACTION_SEND, with the number as written in the address
        // book in the address extra and the invite text as the body.
        fantaRow.findViewById(R.id.author_invite_icon).performClick();
        Intent chooser = nextStartedActivity(main);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent invite = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, invite.getAction());
        assertEquals("+223 76 55 44 33", invite.getStringExtra("address"));
        assertEquals(main.getString(R.string.invite_text), invite.getStringExtra(Intent.EXTRA_TEXT));

        // The add button is the activity's fab field, which must be visible while this tab is
        // shown.
        View add = main.fab;
        assertEquals(View.VISIBLE, add.getVisibility());
        add.performClick();
        Intent insert = nextStartedActivity(main);
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        // Adding starts the system insert form for a new contact.
        assertEquals(ContactsContract.Contacts.CONTENT_URI, insert.getData());

        // After the middle and right toggles, the left toggle shows the contacts again.
        View tab = main.findViewById(R.id.pager);
        tab.findViewById(R.id.toggle_button_middle).performClick();
        tab.findViewById(R.id.toggle_button_right).performClick();
        tab.findViewById(R.id.toggle_button_left).performClick();
        idle();
        assertEquals(View.VISIBLE, list.getVisibility());
        // Both rows come back after the toggles, and none is lost or duplicated.
        assertEquals(2, list.getChildCount());
    }

    /**
     * Numbers saved with "00" or in national form match the QuickBlox number too, and a user whose
     * app already found this user under her number is matched from that entry.
     */
    @Test
    public void numbersInAnyFormMatchUsers() throws Exception {
        AddressBookProvider.install();
        LenaPerson moussa = setUpCallUser("+22370999999", "Moussa");
        LenaPerson oumar = setUpCallUser("+22366111111", "Oumar");
        LenaPerson me = setUpUser("+22370123456", "Awa");
        // The ML country zip lets a number with no country prefix be read as Malian, so 66 11 11
        // 11 becomes 22366111111.
        UserPreference.getInstance().putValue("lena_country_zip", "ML");
        // An entry under the user's number maps 22365222222 to a uid, so that contact is matched
        // from it.
        DatabaseRefs.getRootRef().child("contacts").child("22370123456").child("22365222222")
                .setValue(new LenaUserContact("22365222222", "bintou0000000000000000000000"));
        // The 00 prefix takes the place of the plus: 0022370999999 must match +22370999999.
        AddressBookProvider.addContact("Moussa", "0022370999999");
        AddressBookProvider.addContact("Oumar", "66 11 11 11");
        AddressBookProvider.addContact("Bintou", "+223 65 22 22 22");

        LenaliSplashActivity splash = Robolectric.buildActivity(LenaliSplashActivity.class).setup().get();
        LenaliActivity main = Robolectric.buildActivity(LenaliActivity.class, nextStartedActivity(splash)).setup().get();
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(3).select();
        String contacts = "users/" + me.getUid() + "/contacts/";
        // Three children mean that each of the three number forms produced one match.
        idleUntil(() -> read(contacts).getChildrenCount() == 3);
        assertEquals(moussa.getUid(), read(contacts + moussa.getUid() + "/uid").getValue());
        assertEquals(oumar.getUid(), read(contacts + oumar.getUid() + "/uid").getValue());
        assertEquals("bintou0000000000000000000000", read(contacts + "bintou0000000000000000000000/uid").getValue());
    }

    /**
     * When every contact on the phone is already known from the user's contacts entry, no number is
     * looked up; the first preparation still ends and the second one runs.
     */
    @Test
    public void contactsAlreadyKnownFinishThePreparation() throws Exception {
        AddressBookProvider.install();
        LenaPerson me = setUpUser("+22370123456", "Awa");
        // The only phone contact already appears in the user's contacts entry, so preparation has
        // nothing to look up.
        DatabaseRefs.getRootRef().child("contacts").child("22370123456").child("22365222222")
                .setValue(new LenaUserContact("22365222222", "bintou0000000000000000000000"));
        AddressBookProvider.addContact("Bintou", "+223 65 22 22 22");

        LenaliSplashActivity splash = Robolectric.buildActivity(LenaliSplashActivity.class).setup().get();
        LenaliActivity main = Robolectric.buildActivity(LenaliActivity.class, nextStartedActivity(splash)).setup().get();
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(3).select();
        // Both preference keys are checked only for presence, not for their values.
        idleUntil(() -> UserPreference.getInstance().contains("lena_contacts_post_prepared"));
        assertTrue(UserPreference.getInstance().contains("lena_contacts_first_prepared"));
        assertEquals("bintou0000000000000000000000",
                read("users/" + me.getUid() + "/contacts/bintou0000000000000000000000/uid").getValue());
    }

    /**
     * Finds a row by its displayed name, because these tests do not fix the row order; a missing
     * row fails the test with the name in the message.
     */
    private static View rowNamed(ListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.message_author_name)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row for " + name);
    }
}
