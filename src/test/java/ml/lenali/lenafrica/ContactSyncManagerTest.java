package ml.lenali.lenafrica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.firebase.database.DataSnapshot;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.HashSet;
import java.util.Set;

import ml.lenali.lenafrica.models.LenaPerson;
import ml.lenali.lenafrica.models.LenaUserContact;
import ml.lenali.lenafrica.preferences.UserPreference;

public class ContactSyncManagerTest extends LenaliTestBase {

    /**
     * Address-book numbers in any form ("00", national, spaced) match the number a user signed up
     * with at QuickBlox, or the entry a user's own app left under this user's number; the matched
     * phones are tagged in the address book and the users saved as contacts.
     */
    @Test
    public void numbersMatchUsersAtQuickBloxAndInTheDatabase() throws Exception {
        AddressBookProvider.install();
        LenaPerson moussa = setUpCallUser("+22370999999", "Moussa");
        LenaPerson oumar = setUpCallUser("+22366111111", "Oumar");
        LenaPerson me = setUpUser("+22370123456", "Awa");
        UserPreference.getInstance().putValue("lena_country_zip", "ML");
        // Bintou has no call account yet, but her app already found Awa in her address book.
        DatabaseRefs.getRootRef().child("contacts").child("22370123456").child("22365222222")
                .setValue(new LenaUserContact("22365222222", "bintou0000000000000000000000"));
        AddressBookProvider.addContact("Moussa", "0022370999999");
        AddressBookProvider.addContact("Oumar", "66 11 11 11");
        AddressBookProvider.addContact("Bintou", "+223 65 22 22 22");
        AddressBookProvider.addContact("Fanta", "76 55 44 33");
        idle();

        LenaliSplashActivity splash = Robolectric.buildActivity(LenaliSplashActivity.class).setup().get();
        LenaliActivity main = Robolectric.buildActivity(LenaliActivity.class, nextStartedActivity(splash)).setup().get();
        ContactSyncManager.getInstance(main);
        idleUntil(() -> UserPreference.getInstance().contains("lena_contacts_post_prepared")
                && !ContactSyncManager.getInstance(main).isBusy());

        Set<String> contacts = new HashSet<>();
        for (DataSnapshot contact : read("users/" + me.getUid() + "/contacts").getChildren()) {
            contacts.add(contact.getKey());
        }
        Set<String> expected = new HashSet<>();
        expected.add(moussa.getUid());
        expected.add(oumar.getUid());
        expected.add("bintou0000000000000000000000");
        assertEquals(expected, contacts);
        assertTrue(ContactSyncManager.hasDeviceContact("+22370999999"));
        assertTrue(ContactSyncManager.hasDeviceContact("+22366111111"));
        assertTrue(ContactSyncManager.hasDeviceContact("+22365222222"));
        assertFalse(ContactSyncManager.hasDeviceContact("+22376554433"));
        // Each number in the address book gets Awa's entry, so those users' apps find her.
        assertEquals(me.getUid(), read("contacts/22376554433/22370123456/uid").getValue());
    }
}
