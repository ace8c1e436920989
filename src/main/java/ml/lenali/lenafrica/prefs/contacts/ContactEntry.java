/*
 * Wraps one device address-book contact, identified by contactId, and mirrors it into a raw
 * contact under the app's sync account. setContactId must come first, because every query builds
 * its selection from it. loadFromDevice then reads the phone numbers, display name, photo URIs, a
 * raw contact id and any raw contact under the sync account. insertSyncContact uses those ids to
 * create the sync raw contact, updatePhoneNumber queues edits to its phone rows, and
 * flushPendingOperations applies them in one batch. The entry is serializable, and readObject
 * restores the ContentResolver and Context from the application.
 */
package ml.lenali.lenafrica.prefs.contacts;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ml.lenali.lenafrica.LenaliApplication;
import ml.lenali.lenafrica.R;
import ml.lenali.lenafrica.core.utils.ResourceUtils;
import ml.lenali.lenafrica.AppUtils;

public class ContactEntry implements Serializable, Comparable<ContactEntry> {

    private String name;
    /**
     * The photo URIs are transient, so they are null after deserialization until loadFromDevice
     * runs again.
     */
    private transient Uri photoUri;
    private transient Uri displayPhotoUri;
    private List<PhoneEntry> phoneNumbers = new ArrayList<PhoneEntry>();
    /**
     * Stays null until setContactId is called; every query passes it as a selection argument, and
     * the photo URI builders parse it with Long.parseLong.
     */
    private String contactId = null;

    /**
     * Update operations queued by updatePhoneNumber. Because the field is transient and readObject
     * does not rebuild it, it is null after deserialization.
     */
    private transient ArrayList<ContentProviderOperation> pendingOperations = new ArrayList<ContentProviderOperation>();

    /**
     * The resolver and context are transient and are restored from the application after
     * deserialization.
     */
    private transient ContentResolver contentResolver;
    private transient Context context;

    /**
     * Ids of a raw contact of this contact and of its raw contact under the sync account;
     * insertSyncContact runs only when the first is known and the second is not.
     */
    private String rawContactId = null;
    private String syncRawContactId = null;
    /**
     * Cached result of queryLenaliPhone; a null value is looked up again on each getLenaliPhone
     * call.
     */
    private String lenaliPhone = null;

    /**
     * Requires LenaliApplication to be initialized.
     */
    public ContactEntry() {
        this.contentResolver = LenaliApplication.getInstance().getContentResolver();
        this.context = LenaliApplication.getInstance();
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Restores the non-transient fields first, then reattaches the resolver and context;
        // pendingOperations and the photo URIs stay null.
        in.defaultReadObject();
        this.contentResolver = LenaliApplication.getInstance().getContentResolver();
        this.context = LenaliApplication.getInstance();
    }

    private String queryRawContactId(){
        String rawContactId = null;
        String[] projection = new String[]{ContactsContract.RawContacts._ID};
        String selection = ContactsContract.RawContacts.CONTACT_ID + "=?";
        String[] selectionArgs = new String[] {getContactId()};
        // No sort order is given, so when the contact aggregates several raw contacts, the
        // provider decides which one comes first, and it may be the sync one.
        Cursor cursor = contentResolver.query(ContactsContract.RawContacts.CONTENT_URI, projection, selection, selectionArgs, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                rawContactId = cursor.getString(cursor.getColumnIndex(ContactsContract.RawContacts._ID));
            }
            cursor.close();
        }
        return rawContactId;
    }


    private void loadName() {
        String[] projection = new String[]{
                StructuredName.GIVEN_NAME,
                StructuredName.FAMILY_NAME,
                Contacts.DISPLAY_NAME
        };
        String selection = ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?";
        String[] selectionArgs = new String[] {getContactId(), StructuredName.CONTENT_ITEM_TYPE};
        // Only the first structured-name row is used, and only its display-name column is kept in
        // name; when no such row exists, name keeps its previous value.
        Cursor cursor = contentResolver.query(Data.CONTENT_URI, projection, selection, selectionArgs, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                String firstName = cursor.getString(0);
                String firstLastName = cursor.getString(1);
                name = cursor.getString(2);
            }
            cursor.close();
        }
    }


    private Uri getDisplayPhotoUri() {
        Uri photoUri = null;
        // Long.parseLong throws NumberFormatException if contactId is null or not numeric.
        Uri baseUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, Long.parseLong(getContactId()));
        // Below Ice Cream Sandwich there is no display-photo path, so null is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            photoUri = Uri.withAppendedPath(baseUri, Contacts.Photo.DISPLAY_PHOTO);
        }
        return photoUri;
    }

    private Uri getPhotoUri() {
        Uri baseUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, Long.parseLong(getContactId()));
        // Points at the contact's thumbnail photo directory; the URI is built without checking
        // that a photo exists.
        Uri photoUri = Uri.withAppendedPath(baseUri, Contacts.Photo.CONTENT_DIRECTORY);
        return photoUri;
    }

    private List<PhoneEntry> loadPhoneNumbers(){
        List<PhoneEntry> phoneNumbers = new ArrayList<PhoneEntry>();
        String where = Data.CONTACT_ID + " =? AND (" + Data.MIMETYPE + "=?)";
        String[] whereParameters = new String[]{getContactId(), Phone.CONTENT_ITEM_TYPE};
        String[] projection= new String[]{Phone.NUMBER, Data.MIMETYPE};


        Cursor cursor = contentResolver.query(Data.CONTENT_URI, projection, where,whereParameters, null);

        if (cursor != null) {

            final int mimeTypeIdx = cursor.getColumnIndex(Data.MIMETYPE);

            while (cursor.moveToNext()) {
                String mimeType = cursor.getString(mimeTypeIdx);


                // The selection already restricts rows to phone rows; this repeats the check for
                // each row.
                if (mimeType != null && mimeType.equals(Phone.CONTENT_ITEM_TYPE)) {
                    String phoneNumberString = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
                    // Numbers of four characters or fewer are skipped, so "1234" is dropped while
                    // "12345" is kept.
                    if (phoneNumberString != null && phoneNumberString.length() > 4) {
                        // A successful normalization fills the countryCode slot with the
                        // normalized string and the internationalCode slot with the same string
                        // prefixed by "+", so a result N becomes (raw, N, "+N"). A failed one
                        // keeps the raw number with both codes null, and getCompletePhone then
                        // skips it.
                        String phoneNumberNormalized = AppUtils.normalizePhoneNumber(context, phoneNumberString);
                        if (phoneNumberNormalized != null) {
                            PhoneEntry entry = new PhoneEntry(phoneNumberString, phoneNumberNormalized, "+" + phoneNumberNormalized);
                            phoneNumbers.add(entry);
                        } else {
                            PhoneEntry entry = new PhoneEntry(phoneNumberString, null, null);
                            phoneNumbers.add(entry);
                        }
                    }
                }
            }
            cursor.close();
        }

        return phoneNumbers;
    }

    private String querySyncRawContactId() {
        String syncRawContactId = null;
        String[] projection = new String[]{ContactsContract.RawContacts._ID};
        String selection = ContactsContract.RawContacts.CONTACT_ID + "=? AND " + ContactsContract.RawContacts.ACCOUNT_TYPE + "=?";
        // Matches only raw contacts whose account type equals the sync_account_type string
        // resource.
        String[] selectionArgs = new String[] {getContactId(), ResourceUtils.getString(R.string.sync_account_type)};
        Cursor cursor = contentResolver.query(ContactsContract.RawContacts.CONTENT_URI, projection, selection, selectionArgs, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                syncRawContactId = cursor.getString(cursor.getColumnIndex(ContactsContract.RawContacts._ID));
            }
            cursor.close();
        }
        return syncRawContactId;
    }

    @Override
    public int compareTo(@NonNull ContactEntry another) {
        // Both names must be non-null and non-empty, otherwise this throws NullPointerException or
        // StringIndexOutOfBoundsException. Only the uppercased first letters are compared, so
        // "ana" and "Alberto" compare equal, because "A" against "A" gives 0.
        String initial = this.getName().substring(0, 1).toUpperCase(Locale.getDefault());
        String otherInitial = another.getName().substring(0, 1).toUpperCase(Locale.getDefault());
        return initial.compareTo(otherInitial);
    }

    /**
     * Synchronized so that concurrent calls on one entry run one after another; the second sees
     * syncRawContactId already set if the first insert succeeded.
     */
    public synchronized void insertSyncContact() {
        // rawContactId must already be set, by loadFromDevice or isLinkedToSyncAccount, because
        // the aggregation link below needs it; a known syncRawContactId means the sync copy
        // already exists.
        if (rawContactId != null && syncRawContactId == null) {
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

            // Operation 0 creates the raw contact, and the back references to index 0 in later
            // operations resolve to its new id when the batch runs, so this operation must stay
            // first.
            operations.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, ResourceUtils.getString(R.string.sync_account_type))
                    .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, ResourceUtils.getString(R.string.sync_account_name))
                    .withValue(ContactsContract.RawContacts.AGGREGATION_MODE, ContactsContract.RawContacts.AGGREGATION_MODE_DEFAULT)
                    .build());

            // add contact name
            operations.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                    .withValueBackReference(StructuredName.RAW_CONTACT_ID, 0)
                    .withValue(StructuredName.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(StructuredName.DISPLAY_NAME, getName())
                    .build());

            // The first phone whose normalization succeeded is preferred, and its "+"-prefixed
            // code goes into DATA4; otherwise the first raw number is used with DATA4 null. DATA5
            // starts null in both cases, so queryLenaliPhone finds nothing here until
            // updatePhoneNumber fills it.
            PhoneEntry completePhone = getCompletePhone();
            if (completePhone != null) {
                // add contact phone
                operations.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                        .withValueBackReference(Phone.RAW_CONTACT_ID, 0)
                        .withValue(Phone.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                        .withValue(Phone.NUMBER, completePhone.getNumber())
                        .withValue(Phone.TYPE, 0)
                        .withValue(Phone.LABEL, ResourceUtils.getString(R.string.addressbook_label))
                        .withValue(Data.DATA4, completePhone.getInternationalCode())
                        .withValue(Data.DATA5, null)
                        .build());
            }
            else {
                // Same row shape as above; type 0 is the custom phone type, so the
                // addressbook_label string is the label shown.
                operations.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                        .withValueBackReference(Phone.RAW_CONTACT_ID, 0)
                        .withValue(Phone.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                        .withValue(Phone.NUMBER, getFirstNumber())
                        .withValue(Phone.TYPE, 0)
                        .withValue(Phone.LABEL, ResourceUtils.getString(R.string.addressbook_label))
                        .withValue(Data.DATA4, null)
                        .withValue(Data.DATA5, null)
                        .build());
            }

            // Links the existing raw contact with the new one, through back reference 0, as
            // KEEP_TOGETHER so the provider aggregates them into one contact; yielding is allowed
            // at this point of the batch.
            ContentProviderOperation.Builder syncBuilder = ContentProviderOperation.newUpdate(ContactsContract.AggregationExceptions.CONTENT_URI)
                    .withValue(ContactsContract.AggregationExceptions.TYPE, ContactsContract.AggregationExceptions.TYPE_KEEP_TOGETHER)
                    .withValue(ContactsContract.AggregationExceptions.RAW_CONTACT_ID1, rawContactId)
                    .withValueBackReference(ContactsContract.AggregationExceptions.RAW_CONTACT_ID2, 0);
            syncBuilder.withYieldAllowed(true);
            operations.add(syncBuilder.build());

            try {
                // Any failure is swallowed and syncRawContactId stays null, so a later call tries
                // again; on success the id is read back from the provider rather than from the
                // batch results.
                contentResolver.applyBatch(ContactsContract.AUTHORITY, operations);
                syncRawContactId = querySyncRawContactId();
            } catch (Exception e) {
            }
        }
    }

    public void setDisplayPhotoUri(Uri displayPhotoUri) {
        this.displayPhotoUri = displayPhotoUri;
    }

    public void setContactId(String id) {
        this.contactId = id;
    }

    public void updatePhoneNumber(PhoneEntry phoneNumber) {
        // Queues nothing unless the phone has an international code and a tag, the sync raw
        // contact is known, and pendingOperations exists. Nothing is written until
        // flushPendingOperations runs.
        if (phoneNumber != null && phoneNumber.getInternationalCode() != null && phoneNumber.getLenaliTag() != null && syncRawContactId != null && pendingOperations != null) {

            ContentValues values = new ContentValues();
            values.put(Phone.NUMBER, phoneNumber.getNumber());
            values.put(Data.DATA4, phoneNumber.getInternationalCode());
            values.put(Data.DATA5, phoneNumber.getLenaliTag());
            // The selection matches every phone row of the sync raw contact, not a single row by
            // id.
            pendingOperations.add(ContentProviderOperation.newUpdate(Data.CONTENT_URI)
                    .withSelection(Phone.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?", new String[]{syncRawContactId, Phone.CONTENT_ITEM_TYPE})
                    .withValues(values)
                    .build());
        }
    }


    public String getContactId() {
        return contactId;
    }

    public void setPhotoUri(Uri photoUri) {
        this.photoUri = photoUri;
    }

    /**
     * Scans in load order and returns the first non-null code; a null or empty list gives null.
     * The other getFirst helpers below follow the same pattern.
     */
    public String getFirstCountryCode() {
        if (phoneNumbers == null || phoneNumbers.isEmpty()) {
            return null;
        }

        for (PhoneEntry phone : phoneNumbers) {
            if (phone.getCountryCode() != null) {
                return phone.getCountryCode();
            }
        }
        return null;
    }

    public String getFirstInternationalCode() {
        if (phoneNumbers == null || phoneNumbers.isEmpty()) {
            return null;
        }
        for (PhoneEntry phone : phoneNumbers) {
            if (phone.getInternationalCode() != null) {
                return phone.getInternationalCode();
            }
        }
        return null;
    }

    /**
     * Returns the first entry with the number and both codes non-null; for lists from
     * loadPhoneNumbers, that is the first number that normalized.
     */
    public PhoneEntry getCompletePhone() {
        if (phoneNumbers == null || phoneNumbers.isEmpty()) {
            return null;
        }
        for (PhoneEntry phone : phoneNumbers) {
            if (phone.getNumber() != null && phone.getCountryCode() != null && phone.getInternationalCode() != null) {
                return phone;
            }
        }
        return null;
    }

    public String getFirstNumber() {
        if (phoneNumbers == null || phoneNumbers.isEmpty()) {
            return null;
        }
        for (PhoneEntry phone : phoneNumbers) {
            if (phone.getNumber() != null) {
                return phone.getNumber();
            }
        }
        return null;
    }



    public String getName() {
        return name;
    }

    public String getLenaliPhone() {
        // Only a non-null result is cached, so a contact without a tagged phone re-runs the query
        // on every call.
        if (lenaliPhone == null) {
            lenaliPhone = queryLenaliPhone();
        }
        return lenaliPhone;
    }

    public boolean hasCountryCode() {
        return getFirstCountryCode() != null;
    }

    public boolean hasLenaliPhone() {
        return getLenaliPhone() != null;
    }

    /**
     * Lazily resolves the raw contact id and the sync raw contact id, and also prepares
     * rawContactId for insertSyncContact; once the sync id is known, no further queries run.
     */
    public boolean isLinkedToSyncAccount() {
        if (syncRawContactId == null) {
            if (rawContactId == null) {
                rawContactId = queryRawContactId();
            }
            syncRawContactId = querySyncRawContactId();
        }
        return syncRawContactId != null;
    }

    /**
     * Rereads only the name and numbers; ids, photo URIs and lenaliPhone keep their values.
     */
    public void refreshFromDevice() {
        loadName();
        phoneNumbers = loadPhoneNumbers();
    }

    public void loadFromDevice() {
        phoneNumbers = loadPhoneNumbers();
        loadName();

        setPhotoUri(getPhotoUri());
        setDisplayPhotoUri(getDisplayPhotoUri());

        rawContactId = queryRawContactId();
        syncRawContactId = querySyncRawContactId();
        // With the use_lenali_tag flag off, lenaliPhone keeps whatever value it had.
        if (ResourceUtils.getBool(R.bool.use_lenali_tag)) {
            lenaliPhone = queryLenaliPhone();
        }
    }

    public String queryLenaliPhone() {
        // Cleared first so that an empty result or a null cursor leaves null rather than an
        // earlier value.
        lenaliPhone = null;
        Cursor contentCursor = null;
        String[] args = new String[]{getContactId(), ResourceUtils.getString(R.string.sync_account_type), ResourceUtils.getString(R.string.addressbook_label)};
        String[] projection = new String[]{Data._ID, Data.MIMETYPE, Data.DATA4, Data.DATA5};
        // Matches only this contact's rows under the sync account that carry the addressbook label
        // and a non-empty number, DATA4 and DATA5; DATA5 is only filled through updatePhoneNumber.
        String whereClause = Data.CONTACT_ID + " = ? AND (" + ContactsContract.RawContacts.ACCOUNT_TYPE + " = ? AND " + Phone.LABEL + "= ? AND " + Phone.NUMBER + " IS NOT NULL AND " + Phone.NUMBER + " <>'' AND " + Data.DATA4 + " IS NOT NULL AND " + Data.DATA4 + " <>'' AND " + Data.DATA5 + " IS NOT NULL AND " + Data.DATA5 + " <>'' )";
        contentCursor = contentResolver.query(
                ContactsContract.Data.CONTENT_URI,
                projection,
                whereClause,
                args,
                null);

        if (contentCursor != null) {
            while (contentCursor.moveToNext()) {
                String mimeType = contentCursor.getString(contentCursor.getColumnIndex(Data.MIMETYPE));

                if (mimeType != null && mimeType.equals(Phone.CONTENT_ITEM_TYPE)) {
                    String lenaliPhoneId = contentCursor.getString(contentCursor.getColumnIndex(Data._ID));
                    String normalizedPhone = contentCursor.getString(contentCursor.getColumnIndex(Data.DATA4));
                    if (normalizedPhone != null && normalizedPhone.length() > 0 && lenaliPhoneId != null && lenaliPhoneId.length() > 0) {
                        // The first matching phone row wins, and its DATA4 value, the "+"-prefixed
                        // code written by this class, becomes lenaliPhone.
                        lenaliPhone = normalizedPhone;
                        String lenaliTag = contentCursor.getString(contentCursor.getColumnIndex(Data.DATA5));
                        break;
                    }
                }
            }

            contentCursor.close();
        }
        return lenaliPhone;
    }

    /**
     * Applies all queued updates as one batch. Failures are swallowed, and the finally block
     * replaces the list either way, so failed operations are dropped rather than retried.
     */
    public void flushPendingOperations() {
        if (pendingOperations.size() > 0) {
            try {
                contentResolver.applyBatch(ContactsContract.AUTHORITY, pendingOperations);
            } catch (Exception e) {
            } finally {
                pendingOperations = new ArrayList<ContentProviderOperation>();
            }
        }
    }
}
