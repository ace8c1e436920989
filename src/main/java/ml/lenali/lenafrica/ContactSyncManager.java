/*
 * Syncs the device address book with the user's remote contact list through one shared manager. A
 * database listener on the user's contact node collects remote contacts into newContacts and
 * starts a ContactLoadTask when none is running. That task reads visible device contacts and links
 * those whose login is already in cachedContacts. It sends the rest as phone-number lookups of up
 * to 100, and userCallback hands each non-empty answer to a UserUploadTask, which tags matching
 * phones and queues writes in pendingUpdates. totalBatches, doneBatches and loadComplete decide
 * when pushIfLastBatch sends those writes, and the push's completion sets preference flags and may
 * start the next load.
 */
package ml.lenali.lenafrica;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;

import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.request.QBPagedRequestBuilder;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ml.lenali.lenafrica.core.utils.ResourceUtils;
import ml.lenali.lenafrica.models.LenaUserContact;
import ml.lenali.lenafrica.preferences.UserPreference;
import ml.lenali.lenafrica.prefs.contacts.ContactEntry;
import ml.lenali.lenafrica.prefs.contacts.PhoneEntry;

/**
 * Keeps the device address book and the remote contact list in step. Device contacts are read on a
 * background task, contacts the remote side already knows are linked directly, and the rest are
 * looked up in batches of up to 100 numbers. All resulting writes are queued into maps and pushed
 * to the database once every batch has answered.
 */
public class ContactSyncManager {

    /**
     * Created by getInstance and set back to null by release, so the next getInstance builds a
     * fresh manager.
     */
    private static ContactSyncManager instance;
    /**
     * Cast to Activity in queueLoginBatch to post lookups onto the UI thread, so the object passed
     * to the first getInstance call must be an Activity.
     */
    protected BaseActivityListener context;

    /**
     * The latest load only; startLoad overwrites it, and isLoadRunning and cancelLoad look only at
     * this reference.
     */
    private ContactLoadTask loadTask;
    private PlaceholderTask stubTask;
    /**
     * Holds only the most recently started upload, so release can cancel just that one.
     */
    private UserUploadTask uploadTask;

    /**
     * Created and registered on userRef only when a username is stored; release detaches it.
     */
    protected ValueEventListener contactsListener;

    private UserPreference prefs;
    /**
     * One list of device contacts per lookup request sent, rebuilt at the start of each load and
     * cleared when the last batch is pushed.
     */
    private List<List<ContactEntry>> pendingBatches;

    private DatabaseReference userRef;
    private ArrayList<ContactsUpdateListener> listeners;

    /**
     * Remote contacts keyed by username, gathered by the database listener; they are copied into
     * cachedContacts and cleared just before a load starts, so entries that arrive while a load
     * runs wait here for the next one.
     */
    private Map<String, LenaUserContact> newContacts;
    /**
     * Set by onPreferencesReady and cleared only when a follow-up load actually starts, so a
     * request made during a running load is not lost.
     */
    private boolean reloadPending;
    /**
     * Becomes true only after the load task has queued its last batch; lookup answers that arrive
     * earlier cannot trigger the final push.
     */
    private boolean loadComplete;
    /**
     * Remote contacts the current load links without a lookup, keyed by login; dropped after a
     * successful pushContacts.
     */
    private Map<String, LenaUserContact> cachedContacts;
    /**
     * Database path to value, filled by upload tasks and sent as one multi-path update by
     * pushPendingUpdates.
     */
    private Map<String, Object> pendingUpdates;
    /**
     * Counts load and upload tasks between their doInBackground start and their onPostExecute;
     * isBusy reports it.
     */
    private int runningCount;
    private String userId;
    private String username;

    /**
     * Lookups sent versus lookups answered in the current load; for example 250 unmatched numbers
     * give three batches of 100, 100 and 50, and the push waits until doneBatches also reaches 3.
     */
    protected int totalBatches;
    protected int doneBatches;
    /**
     * Touched only by userPagingCallback.
     */
    protected int addedCount;

    /**
     * Device contacts with a name and a first number from the latest load; upload tasks scan this
     * list to match returned users by phone.
     */
    private List<ContactEntry> contacts;

    /**
     * Selects data rows of the sync account type whose data3 equals the address-book label, with
     * non-empty data1, null data5 and a non-empty display name; buildMergedCursor uses it for its
     * second pass.
     */
    static public interface ContactDataQuery {
        Uri dataUri = Data.CONTENT_URI;
        Uri filterUri = Contacts.CONTENT_FILTER_URI;

        private static String buildSelection() {
            StringBuilder builder = new StringBuilder();
            builder.append("account_type= ? AND data3= ? AND data1 IS NOT NULL AND data1  <>'' AND data5 IS NULL AND ");
            // The display-name column depends on the platform version, and the same column is
            // named twice so the name must be both non-null and non-empty.
            builder.append(AppUtils.isHoneycombOrNewer() ? Contacts.DISPLAY_NAME_PRIMARY : Contacts.DISPLAY_NAME).append(" IS NOT NULL AND ").append(AppUtils.isHoneycombOrNewer() ? Contacts.DISPLAY_NAME_PRIMARY : Contacts.DISPLAY_NAME).append(" <>''");
            return builder.toString();
        }
        String dataSelection = buildSelection();

        private static String[] buildProjection() {
            // The fourth column falls back to _ID on older versions so the projection always has
            // nine columns, which buildMergedCursor copies by index 0 to 8.
            return new String[]{ Data._ID, Data.LOOKUP_KEY, AppUtils.isHoneycombOrNewer() ? Contacts.DISPLAY_NAME_PRIMARY: Data.DISPLAY_NAME,
                (AppUtils.isHoneycombOrNewer()) ? Data.PHOTO_THUMBNAIL_URI: Data._ID,
                Data.DISPLAY_NAME, Phone.NUMBER, Data.DATA3, Data.DATA4, Data.DATA5 };
        }
        String[] dataProjection = buildProjection();

        private static String[] buildSelectionArgs() {
            ArrayList<String> args = new ArrayList<>();
            // The two values fill the two ? placeholders in order: account type first, then the
            // label.
            String accountType = ResourceUtils.getString(R.string.sync_account_type);
            args.add(accountType);
            String dataLabel = ResourceUtils.getString(R.string.addressbook_label);
            args.add(dataLabel);
            return args.toArray(new String[args.size()]);
        }
        String[] dataArgs = buildSelectionArgs();

    }

    /**
     * Like ContactDataQuery, but requires both data4 and data5 to be non-empty; it supplies the
     * first pass of buildMergedCursor.
     */
    public interface ContactPhoneQuery {
        Uri dataUri = Data.CONTENT_URI;
        Uri filterUri = Contacts.CONTENT_FILTER_URI;

        private static String buildSelection() {
            StringBuilder builder = new StringBuilder();
            builder.append("account_type= ? AND data3= ? AND data1 IS NOT NULL AND data1  <>'' AND data4 IS NOT NULL AND data4  <>'' AND data5 IS NOT NULL AND data5  <>'' AND ");
            builder.append(AppUtils.isHoneycombOrNewer() ? Contacts.DISPLAY_NAME_PRIMARY : Contacts.DISPLAY_NAME).append(" IS NOT NULL AND ").append(AppUtils.isHoneycombOrNewer() ? Contacts.DISPLAY_NAME_PRIMARY : Contacts.DISPLAY_NAME).append(" <>''");
            return builder.toString();
        }
        String phoneSelection = buildSelection();

        private static String[] buildProjection() {
            return new String[]{ Data._ID, Data.LOOKUP_KEY, AppUtils.isHoneycombOrNewer() ? Contacts.DISPLAY_NAME_PRIMARY: Data.DISPLAY_NAME,
                    (AppUtils.isHoneycombOrNewer()) ? Data.PHOTO_THUMBNAIL_URI: Data._ID,
                    Data.DISPLAY_NAME, Phone.NUMBER, Data.DATA3, Data.DATA4, Data.DATA5 };
        }
        String[] phoneProjection = buildProjection();

        private static String[] buildSelectionArgs() {
            ArrayList<String> args = new ArrayList<>();
            String accountType = ResourceUtils.getString(R.string.sync_account_type);
            args.add(accountType);
            String dataLabel = ResourceUtils.getString(R.string.addressbook_label);
            args.add(dataLabel);
            return args.toArray(new String[args.size()]);
        }
        String[] phoneArgs = buildSelectionArgs();

    }

    /**
     * Binds data4 to a third argument after account type and label, so callers must pass three
     * selection values, as hasDeviceContact does.
     */
    static public interface ContactMatchQuery {
        Uri dataUri = Data.CONTENT_URI;
        Uri filterUri = Contacts.CONTENT_FILTER_URI;

        private static String buildSelection() {
            StringBuilder builder = new StringBuilder();
            builder.append("account_type= ? AND data3= ? AND data1 IS NOT NULL AND data1  <>'' AND data4 IS NOT NULL AND data4  = ? AND data5 IS NOT NULL AND data5  <>'' AND ");
            builder.append(AppUtils.isHoneycombOrNewer() ? Contacts.DISPLAY_NAME_PRIMARY : Contacts.DISPLAY_NAME).append(" IS NOT NULL AND ").append(AppUtils.isHoneycombOrNewer() ? Contacts.DISPLAY_NAME_PRIMARY : Contacts.DISPLAY_NAME).append(" <>''");
            return builder.toString();
        }
        String matchSelection = buildSelection();

        private static String[] buildProjection() {
            String group = ResourceUtils.getString(R.string.sync_account_type);
            String dataLabel = ResourceUtils.getString(R.string.addressbook_label);
            return new String[]{ Data._ID, Data.LOOKUP_KEY, AppUtils.isHoneycombOrNewer() ? Contacts.DISPLAY_NAME_PRIMARY: Data.DISPLAY_NAME,
                    (AppUtils.isHoneycombOrNewer()) ? Data.PHOTO_THUMBNAIL_URI: Data._ID,
                    Data.DISPLAY_NAME, Phone.NUMBER, Data.DATA3, Data.DATA4, Data.DATA5 };
        }
        String[] matchProjection = buildProjection();

    }

    /**
     * Visible contacts that have a phone number and a non-empty name, sorted by sort key; the
     * cursor it yields feeds each ContactLoadTask.
     */
    static public interface ContactsListQuery {
        Uri contactsUri = Contacts.CONTENT_URI;
        Uri filterUri = Contacts.CONTENT_FILTER_URI;

        private static String buildSelection() {
            StringBuilder builder = new StringBuilder();
            builder.append(AppUtils.isHoneycombOrNewer() ? Contacts.DISPLAY_NAME_PRIMARY : Contacts.DISPLAY_NAME).append("<>'' AND ").append(Contacts.IN_VISIBLE_GROUP).append("=1 AND ").append(Contacts.HAS_PHONE_NUMBER).append("=1");
            return builder.toString();
        }
        String contactsSelection = buildSelection();

        /**
         * Null because the selection has no placeholders.
         */
        String[] contactsArgs = null;

        /**
         * The last projection column is sortOrder, which must already be set when this runs; it is
         * declared before contactsProjection so interface field initialisation gives it a value
         * first.
         */
        private static String[] buildProjection() {
            return new String[]{ Contacts._ID, Contacts.LOOKUP_KEY,
                    (AppUtils.isHoneycombOrNewer()) ? Contacts.DISPLAY_NAME_PRIMARY: Contacts.DISPLAY_NAME,
                    (AppUtils.isHoneycombOrNewer()) ? Contacts.PHOTO_THUMBNAIL_URI: Contacts._ID,
                    sortOrder };
        }
        String sortOrder = AppUtils.isHoneycombOrNewer() ? Contacts.SORT_KEY_PRIMARY: Contacts.DISPLAY_NAME;
        String[] contactsProjection = buildProjection();

    }

    /**
     * Everything depends on a stored username; without one, no database listener is attached and
     * loads start only through onPreferencesReady or direct calls.
     */
    private ContactSyncManager(BaseActivityListener context) {
        this.context = context;
        prefs = UserPreference.getInstance();
        ContentResolver resolver = LenaliApplication.getInstance().getContentResolver();
        listeners = new ArrayList<>();
        userId = DatabaseRefs.getLenaUid();
        contacts = new ArrayList<>();
        reloadPending = false;
        newContacts = new HashMap<>();
        username = (String) prefs.getObject("lena_username");
        if(username != null) {
            userRef = DatabaseRefs.getContactsRef().child(username);
            contactsListener = new ValueEventListener() {
                @Override
                public void onCancelled(DatabaseError error) {
                    // With no usable remote data, a load starts only while the first-prepared flag
                    // is missing, which is what drives the first full sync.
                    if(prefs.contains("lena_contacts_first_prepared")) {

                    } else {
                        if(!isLoadRunning()) {
                            startLoad();
                        }
                    }
                }

                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if(dataSnapshot.exists() && dataSnapshot.getChildrenCount() > 0) {
                        Iterator<DataSnapshot> iterator = dataSnapshot.getChildren().iterator();
                        while(iterator.hasNext()) {
                            DataSnapshot contactSnapshot = iterator.next();
                            LenaUserContact contact = contactSnapshot.getValue(LenaUserContact.class);
                            // Each child is keyed by its username, so a repeated username keeps
                            // the last value read.
                            newContacts.put(contact.getUsername(), contact);
                        }
                        if(newContacts != null && newContacts.size() > 0) {
                            if(!isLoadRunning()) {
                                // The copy is taken before clearing, so the load gets its own map
                                // and later snapshots can refill newContacts without touching it.
                                cachedContacts = new HashMap<>(newContacts);
                                newContacts.clear();
                                startLoad();
                            }
                        }
                    } else {
                        if(prefs.contains("lena_contacts_first_prepared")) {

                        } else {
                            if(!isLoadRunning()) {
                                startLoad();
                            }
                        }
                    }
                }
            };
            userRef.addValueEventListener(contactsListener);
        }

    }

    /**
     * The context from the first call is kept; contexts passed later are ignored until release
     * clears the instance.
     */
    public static synchronized ContactSyncManager getInstance(BaseActivityListener context) {
        if (instance == null) {
            instance = new ContactSyncManager(context);
        }
        return instance;
    }

    private class PlaceholderTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            return null;
        }
    }

    /**
     * Asks for one page of 100 users and sends the answer to userCallback, like the phone-number
     * batches.
     */
    private void requestUsers(int page) {
        // request a batch of users
        QBPagedRequestBuilder b = createPagedRequest(page, 100);
        QBUsers.getUsers(b).performAsync(userCallback);
    }

    /**
     * Each answer, success or failure, is counted first so that pushIfLastBatch sees the right
     * total. A non-empty result goes through an upload task, whose onPostExecute calls
     * pushIfLastBatch after its writes are queued; empty or failed answers check for the last
     * batch at once.
     */
    private QBEntityCallback<ArrayList<QBUser>> userCallback = new QBEntityCallback<ArrayList<QBUser>>() {
        @Override
        public void onSuccess(ArrayList<QBUser> returnedUsers, Bundle params) {
            // update progress
            countFinishedBatch();
            if(!returnedUsers.isEmpty()) {
                startUpload(returnedUsers);                 // start post processing
            } else {
                pushIfLastBatch();
            }

        }

        @Override
        public void onError(QBResponseException errors) {
            countFinishedBatch();               // update progress
            pushIfLastBatch();
        }
    };

    /**
     * Once the load is complete and every queued batch is answered, the counters are reset and the
     * pending updates are pushed. Earlier answers do nothing here.
     */
    private void pushIfLastBatch() {
        // totalBatches > 0 leaves loads that sent no lookups to ContactLoadTask.onPostExecute.
        // With three batches, the third answer finds doneBatches == 3 and pushes.
        if(loadComplete && totalBatches > 0 && totalBatches == doneBatches) {
            // clean up
            pendingBatches.clear();
            // Counters and flag are reset before pushing, so a second call for the same load finds
            // loadComplete false and does not push again.
            loadComplete = false;
            totalBatches = 0;
            doneBatches = 0;

            // push update
            pushPendingUpdates();
        }
    }

    /**
     * Adds the size of each returned page to addedCount, reads current_page and total_entries from
     * the response bundle, and requests the next page while the count has not passed the total.
     */
    private QBEntityCallback<ArrayList<QBUser>> userPagingCallback = new QBEntityCallback<ArrayList<QBUser>>() {
        @Override
        public void onSuccess(ArrayList<QBUser> returnedUsers, Bundle params) {
            for (QBUser currentUser : returnedUsers) {
                addedCount++;
                // count users
            }
            // get the current page of our last batch
            int currentPage = params.getInt("current_page");
            // get the total number of users available
            int totalEntries = params.getInt("total_entries");

            if (addedCount <= totalEntries) {
                // continue paging if there are more pages
                requestUsers(++currentPage);
            }
        }

        @Override
        public void onError(QBResponseException errors) {
        }
    };

    /**
     * The caller's lists are copied and then cleared so the load task can keep filling the same
     * lists; for example, after the 100th login is added both lists are emptied and start again
     * from zero.
     */
    private synchronized void queueLoginBatch(ArrayList<String> logins, ArrayList<ContactEntry> contacts) {
        final ArrayList<String> batchLogins = new ArrayList<>(logins);
        logins.clear();
        ArrayList<ContactEntry> batchContacts = new ArrayList<>(contacts);
        contacts.clear();

        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Page 1 with 100 per page matches the batch size of 100 numbers, so one page can
                // hold every match in a batch.
                QBPagedRequestBuilder b = createPagedRequest(1, 100);
                QBUsers.getUsersByPhoneNumbers(batchLogins, b).performAsync(userCallback);
            }
        });
        // Runs under the manager's lock, so pendingBatches and totalBatches change together for
        // each batch sent.
        pendingBatches.add(batchContacts);          // queue the batch
        markBatchQueued();                      // update progress
    }

    /**
     * A null contact is ignored; otherwise the tagged phone is written onto the contact and its
     * queued device operations are applied.
     */
    private synchronized void linkContact(ContactEntry contact, PhoneEntry phone) {
        if(contact != null) {
            contact.updatePhoneNumber(phone);
            contact.flushPendingOperations();
        }
    }

    protected QBPagedRequestBuilder createPagedRequest(int page, int perPage) {
        QBPagedRequestBuilder b = new QBPagedRequestBuilder();
        b.setPage(page);
        b.setPerPage(perPage);
        return b;
    }

    /**
     * Acts only on a running load, interrupting its thread; a task that has not started or has
     * finished is left alone.
     */
    public synchronized void cancelLoad() {
        if(isLoadRunning()) {
            loadTask.cancel(true);
        }
    }

    /**
     * Returns false for a null or empty name, or when the query yields no cursor; otherwise it
     * scans the rows that ContactMatchQuery matches on data4.
     */
    public static boolean hasDeviceContact(String name) {
        boolean contains = false;
        if(name != null && !name.isEmpty()) {
            ContentResolver resolver = LenaliApplication.getInstance().getContentResolver();
            ArrayList<String> args = new ArrayList<>();
            String accountType = ResourceUtils.getString(R.string.sync_account_type);
            args.add(accountType);
            String dataLabel = ResourceUtils.getString(R.string.addressbook_label);
            args.add(dataLabel);
            args.add(name);
            String[] values = args.toArray(new String[args.size()]);
            Cursor cursor = resolver.query(ContactMatchQuery.dataUri, ContactMatchQuery.matchProjection, ContactMatchQuery.matchSelection, values, Data.DISPLAY_NAME);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // Index 7 is DATA4 in ContactMatchQuery's projection, the same column the
                    // selection binds to the name; here it is compared again ignoring case, so
                    // "Ada" matches "ada".
                    String contactName = cursor.getString(7);
                    if (contactName != null && contactName.equalsIgnoreCase(name)) {
                        contains = true;
                        break;
                    }
                }
                cursor.close();
            }
        }
        return contains;
    }

    private synchronized void countFinishedBatch() {
        doneBatches++;

    }

    private synchronized void decrementRunning() {
        runningCount--;
    }

    /**
     * Builds one cursor in two passes: first rows where data4 and data5 are filled, then rows
     * where data5 is null. Each pass keeps the first row for each display name; processed is
     * cleared between passes, so one name can appear once from each. Returns null if either query
     * gives no cursor.
     */
    public Cursor buildMergedCursor() {
        ContentResolver resolver = LenaliApplication.getInstance().getContentResolver();
        Set<String> processed = new HashSet<>();
        MatrixCursor matrix_cursor = null;
        Cursor phoneCursor = resolver.query(ContactPhoneQuery.dataUri, ContactPhoneQuery.phoneProjection, ContactPhoneQuery.phoneSelection, ContactPhoneQuery.phoneArgs, Data.DISPLAY_NAME);
        if (phoneCursor != null) {
            String[] columnNames = phoneCursor.getColumnNames();
            matrix_cursor = new MatrixCursor(columnNames);
            while(phoneCursor.moveToNext()) {
                // The value used to drop duplicates is the display name, whatever the variable is
                // called.
                String lookupKey = phoneCursor.getString(phoneCursor.getColumnIndex(Data.DISPLAY_NAME));
                if(!processed.contains(lookupKey)) {
                    processed.add(lookupKey);
                    // Values are copied by position as strings, so both projections must keep the
                    // same nine columns in the same order.
                    Object[] row = new Object[phoneCursor.getColumnCount()];
                    row[0] = phoneCursor.getString(0);
                    row[1] = phoneCursor.getString(1);
                    row[2] = phoneCursor.getString(2);
                    row[3] = phoneCursor.getString(3);
                    row[4] = phoneCursor.getString(4);
                    row[5] = phoneCursor.getString(5);
                    row[6] = phoneCursor.getString(6);
                    row[7] = phoneCursor.getString(7);
                    row[8] = phoneCursor.getString(8);
                    matrix_cursor.addRow(row);
                }
            }
            phoneCursor.close();
            phoneCursor = null;
        } else {
            return null;
        }

        Cursor dataCursor = resolver.query(ContactDataQuery.dataUri, ContactDataQuery.dataProjection, ContactDataQuery.dataSelection, ContactDataQuery.dataArgs, Data.DISPLAY_NAME);
        if (dataCursor != null) {
            processed.clear();
            while(dataCursor.moveToNext()) {
                String lookupKey = dataCursor.getString(dataCursor.getColumnIndex(Data.DISPLAY_NAME));
                if(!processed.contains(lookupKey)) {
                    processed.add(lookupKey);
                    Object[] row = new Object[dataCursor.getColumnCount()];
                    row[0] = dataCursor.getString(0);
                    row[1] = dataCursor.getString(1);
                    row[2] = dataCursor.getString(2);
                    row[3] = dataCursor.getString(3);
                    row[4] = dataCursor.getString(4);
                    row[5] = dataCursor.getString(5);
                    row[6] = dataCursor.getString(6);
                    row[7] = dataCursor.getString(7);
                    row[8] = dataCursor.getString(8);
                    matrix_cursor.addRow(row);
                }
            }
            dataCursor.close();
            dataCursor = null;
        } else {
            return null;
        }

        return matrix_cursor;
    }

    /**
     * Copies the visible-contacts query into memory, keeping one row per display name, and closes
     * the provider cursor; ContactLoadTask reads only column 0, the contact id, from the result.
     */
    public Cursor buildVisibleContactsCursor() {
        ContentResolver resolver = LenaliApplication.getInstance().getContentResolver();
        Set<String> processed = new HashSet<>();
        MatrixCursor matrix_cursor = null;
        Cursor contactsCursor = resolver.query(ContactsListQuery.contactsUri, ContactsListQuery.contactsProjection, ContactsListQuery.contactsSelection, ContactsListQuery.contactsArgs, ContactsListQuery.sortOrder);
        if (contactsCursor != null) {
            String[] columnNames = contactsCursor.getColumnNames();
            matrix_cursor = new MatrixCursor(columnNames);
            while(contactsCursor.moveToNext()) {
                String lookupKey = contactsCursor.getString(contactsCursor.getColumnIndex(Data.DISPLAY_NAME));
                if(!processed.contains(lookupKey)) {
                    processed.add(lookupKey);
                    Object[] row = new Object[contactsCursor.getColumnCount()];
                    row[0] = contactsCursor.getString(0);
                    row[1] = contactsCursor.getString(1);
                    row[2] = contactsCursor.getString(2);
                    row[3] = contactsCursor.getString(3);
                    row[2] = contactsCursor.getString(2);
                    matrix_cursor.addRow(row);
                }
            }
            contactsCursor.close();
            contactsCursor = null;
        } else {
            return null;
        }

        return matrix_cursor;
    }

    private synchronized void incrementRunning() {
        runningCount++;
    }

    protected synchronized void markBatchQueued() {
        totalBatches++;

    }

    /**
     * Only a started task that is not cancelled counts. During its own onPostExecute a task still
     * reports RUNNING, because AsyncTask marks it finished only after that call returns.
     */
    public synchronized boolean isLoadRunning() {
        return (loadTask != null && !loadTask.isCancelled() && loadTask.getStatus() == AsyncTask.Status.RUNNING)? true: false;
    }

    /**
     * Reads the counter without the lock, so the answer may trail a task that has just started or
     * ended.
     */
    public boolean isBusy() {
        return runningCount > 0? true: false;
    }

    /**
     * No removal and no duplicate check; every listener added stays until the manager is released.
     */
    public void addListener(ContactsUpdateListener listener) {
        listeners.add(listener);
    }

    /**
     * Detaches the database listener and cancels the tasks it holds before clearing the instance;
     * lookup requests already sent are not cancelled here.
     */
    public void release() {
        cancelLoad();
        if(contactsListener != null && userRef != null) {
            userRef.removeEventListener(contactsListener);
        }
        if(stubTask != null && !stubTask.isCancelled()) {
            stubTask.cancel(true);
        }
        if(uploadTask != null && !uploadTask.isCancelled()) {
            uploadTask.cancel(true);
        }
        instance = null;
    }

    /**
     * Matches each returned user to device contacts by comparing the contact's first international
     * number with the user's phone, ignoring case. The work grows as users times contacts, for
     * example 100 × 2,000 = 200,000 comparisons per batch. A match is re-read from the device,
     * linked to the sync account, and, if it has no tagged phone, tagged with the user's custom
     * data.
     */
    private class UserUploadTask extends AsyncTask<Void, Void, Void>
    {
        private ArrayList<QBUser> users;

        public UserUploadTask(ArrayList<QBUser> users)
        {
            this.users = users;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The count goes up before the null check; the early return still reaches
            // onPostExecute, which brings it back down.
            incrementRunning();
            if(users == null) {
                return null;
            }

            for(QBUser user: users) {
                for (ContactEntry contact : contacts) {
                    if (contact != null && contact.getFirstInternationalCode() != null && contact.getFirstInternationalCode().equalsIgnoreCase(user.getPhone())) {
                        contact.loadFromDevice();
                        if (!contact.isLinkedToSyncAccount()) {
                            contact.insertSyncContact();
                        }
                        if (!contact.hasLenaliPhone()) {
                            PhoneEntry phone = contact.getCompletePhone();
                            if (phone != null && user.getCustomData() != null) {
                                phone.setLenaliTag(user.getCustomData());
                                linkContact(contact, phone);
                                // Several upload tasks can run at once on the thread pool, and
                                // pendingUpdates is a plain HashMap, so writes take the manager's
                                // lock.
                                synchronized (ContactSyncManager.this) {
                                    // The key is a full database path, usersPrefix + userId +
                                    // "/contacts/" + the user's custom data, so the whole map can
                                    // go out as one multi-path update.
                                    pendingUpdates.put(DatabaseRefs.getUsersPrefix() + userId + "/contacts/" + user.getCustomData(), new LenaUserContact(user.getPhone(), user.getCustomData()));
                                }
                                if(LenaliActivity.isInstantiated()) {
                                    LenaliActivity.getInstance().followUser(user.getCustomData());
                                }
                            }
                        }
                    }
                }
            }
            return null;
        }

        /**
         * Runs on the UI thread after this task's writes are queued, so a push triggered here
         * includes them; listeners get null as the changed list.
         */
        protected void onPostExecute(Void results) {
            pushIfLastBatch();
            for (ContactsUpdateListener listener: listeners) {
                listener.onContactsChanged(null);
            }
            decrementRunning();
        }
    }

    /**
     * Reads device contacts and queues all remote writes for one sync run. Which steps run depends
     * on the two preference flags: with neither set, a full lookup run; with only first-prepared
     * set, a run that only links contacts to the sync account; with both set, a full run that
     * skips contacts already tagged.
     */
    private class ContactLoadTask extends AsyncTask<Void, List<ContactEntry>, List<ContactEntry>> {
        private Cursor cursor;

        public ContactLoadTask(Cursor cursor) {
            this.cursor = cursor;
        }

        @Override
        protected List<ContactEntry> doInBackground(Void... params) {
            // A task cancelled before its work begins closes its cursor and returns without
            // counting itself as running; a cancelled AsyncTask skips onPostExecute, so nothing
            // needs to be decremented.
            if (isCancelled()) {
                if(cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
                cursor = null;
                return null;
            }
            incrementRunning();
            // Replaces the shared list rather than clearing it, so an upload task already
            // iterating the previous list is not disturbed.
            contacts = new ArrayList<ContactEntry>();

            // Without a cursor, user id or username the task does nothing and returns null.
            if (cursor != null && !cursor.isClosed() && userId != null && username != null) {
                ArrayList<String> currentLogins = new ArrayList<>();
                ArrayList<ContactEntry> currentBatch = new ArrayList<>();
                pendingBatches = new ArrayList<List<ContactEntry>>();
                totalBatches = 0;
                doneBatches = 0;
                loadComplete = false;
                // This local map shadows the contacts field; it holds the directly linked writes
                // sent through pushContacts, while the field is reached as
                // ContactSyncManager.this.contacts.
                Map<String, Object> contacts = new HashMap<>();
                pendingUpdates = new HashMap<>();

                // create Contact objects from device contacts list
                while (!cursor.isClosed() && cursor.moveToNext()) {
                    ContactEntry contact = new ContactEntry();
                    contact.setContactId(cursor.getString(0));
                    // Each row gives only a contact id; the rest is read from the device per
                    // contact, and contacts with no name or no first number are dropped.
                    contact.refreshFromDevice();                                                    // load a single contact from the device
                    if(contact.getName() != null && !contact.getName().isEmpty() && contact.getFirstNumber() != null && !contact.getFirstNumber().isEmpty()) {
                        ContactSyncManager.this.contacts.add(contact);
                    }
                }
                if(cursor != null && !cursor.isClosed()) { cursor.close(); }
                cursor = null;

                int iteration = 0;
                for(ContactEntry contact: ContactSyncManager.this.contacts) {
                    // After the first full run, contacts that already carry a tagged phone are
                    // skipped entirely.
                    if (prefs.contains("lena_contacts_first_prepared")) {
                        contact.loadFromDevice();
                        if (contact.hasLenaliPhone()) {
                            continue;
                        }
                    }


                    // In the link-only run, contacts are linked to the sync account and nothing is
                    // looked up; listeners are told after every 100th contact, at 100, 200 and so
                    // on.
                    if(prefs.contains("lena_contacts_first_prepared") && !prefs.contains("lena_contacts_post_prepared")) {
                        if(!contact.isLinkedToSyncAccount()) {
                            contact.insertSyncContact();
                        }
                        iteration++;
                        if(iteration % 100 == 0) {
                            publishProgress(new ArrayList<ContactEntry>());         // update ui
                        }
                        continue;
                    }

                    // Contacts without a country code are never looked up or written.
                    if (!contact.hasCountryCode()) {
                        continue;
                    }

                    String login = contact.getFirstCountryCode();
                    // Skips the user's own number; every other login gets an entry contactsPrefix
                    // + login + "/" + username holding this user's name and id.
                    if (!login.equalsIgnoreCase(username)) {
                        contacts.put(DatabaseRefs.getContactsPrefix() + login + "/" + username, new LenaUserContact(username, userId));          // queue contact to be pushed to the cloud later
                    }

                    // A login already in the remote snapshot is linked at once, with no lookup; it
                    // is re-read from the device here only if the flag check above did not already
                    // do it.
                    if(cachedContacts != null && cachedContacts.containsKey(login)) {
                        if (!prefs.contains("lena_contacts_first_prepared")) {
                            contact.loadFromDevice();
                        }

                        if (!contact.isLinkedToSyncAccount()) {
                            contact.insertSyncContact();
                        }

                        if (!contact.hasLenaliPhone()) {
                            PhoneEntry phone = contact.getCompletePhone();
                            // Tagging needs both a complete phone and a remote uid; without either
                            // the contact is left unlinked for this run.
                            if (phone != null && cachedContacts.get(login).getUid() != null) {
                                phone.setLenaliTag(cachedContacts.get(login).getUid());                          // update our phone number with the user id
                                linkContact(contact, phone);
                                contacts.put(DatabaseRefs.getUsersPrefix() + userId + "/contacts/" + cachedContacts.get(login).getUid(), cachedContacts.get(login));       // queue remote follow request to be pushed to the cloud later
                                publishProgress(new ArrayList<ContactEntry>());         // update ui
                            }
                        }

                    } else {


                        // Unknown numbers are grouped by international code; a full group of 100
                        // is sent at once, and any remainder is sent after the loop, so 250
                        // numbers go out as 100, 100 and 50.
                        currentLogins.add(contact.getFirstInternationalCode());

                        currentBatch.add(contact);
                        if (currentLogins.size() == 100) {
                            queueLoginBatch(currentLogins, currentBatch);
                        }

                    }


                }

                if(currentLogins.size() > 0) {
                    queueLoginBatch(currentLogins, currentBatch);
                }

                // Set only after every batch is queued, so the last answer to arrive can trigger
                // the push through pushIfLastBatch.
                loadComplete = true;
                if(contacts.size() > 0) {
                    // add the newly made friends
                    pushContacts(contacts, null);

                }

                // The result is an empty list; onPostExecute does not use it.
                return new ArrayList<ContactEntry>();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(List<ContactEntry>... values) {

            for (ContactsUpdateListener listener: listeners) {
                listener.onContactsChanged(null);
            }
        }

        @Override
        protected void onPostExecute(List<ContactEntry> result) {
            // With no batches sent, no answer will ever call pushIfLastBatch, so the push happens
            // here. It still sends pendingUpdates when empty, and its completion sets the
            // first-prepared flag.
            if(loadComplete && totalBatches == 0) {
                loadComplete = false;
                pushPendingUpdates();
            }

            for (ContactsUpdateListener listener: listeners) {
                listener.onContactsChanged(null);
            }
            // Finishing a link-only run sets the post-prepared flag, then starts another load if a
            // reload was requested or new remote contacts arrived meanwhile.
            if(prefs.contains("lena_contacts_first_prepared") && !prefs.contains("lena_contacts_post_prepared")) {
                prefs.putValue("lena_contacts_post_prepared", true);
                if(reloadPending || (newContacts != null && newContacts.size() > 0)) {
                    // This task still reports RUNNING inside its own onPostExecute, so the
                    // identity check lets it start its successor.
                    if(loadTask == ContactLoadTask.this || !isLoadRunning()) {
                        cachedContacts = new HashMap<>(newContacts);
                        newContacts.clear();
                        reloadPending = false;
                        startLoad();
                    }
                }
                
            }


            // The running count goes down last, after listeners and any follow-up load have been
            // handled.
            decrementRunning();
        }
    }

    /**
     * Acts only once both flags are set. If a load is running, reloadPending makes the next
     * successful pushPendingUpdates start another; otherwise remote contacts gathered so far
     * become the cache and a load starts now.
     */
    public void onPreferencesReady() {
        if(prefs.contains("lena_contacts_first_prepared") && prefs.contains("lena_contacts_post_prepared")) {
            boolean running = isLoadRunning();
            reloadPending = true;
            if(!running) {
                if(newContacts != null && newContacts.size() > 0) {
                    cachedContacts = new HashMap<>(newContacts);
                    newContacts.clear();
                }
                startLoad();
            }
        }
    }

    public synchronized void startLoad() {
        // The visible-contacts query runs on the calling thread before the task starts, and any
        // earlier task is replaced without being cancelled, so callers check isLoadRunning first.
        loadTask = new ContactLoadTask(buildVisibleContactsCursor());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // The thread-pool executor lets load and upload tasks run at the same time.
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            loadTask.execute();
        }
    }

    /**
     * Starts a new upload. Earlier uploads keep running and finish on their own.
     */
    public synchronized void startUpload(ArrayList<QBUser> users) {
        // The returned users list is handed to the task without copying.
        uploadTask = new UserUploadTask(users);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            uploadTask.execute();
        }
    }

    /**
     * Every key is a full path under the root, so all queued contacts go out in one update. On
     * success the map is emptied and cachedContacts is dropped, so the next load links from a
     * fresh snapshot; on failure the error is sent to crash reporting and both are kept.
     */
    protected synchronized void pushContacts(final Map<String, Object> contacts, final ArrayList<ContactEntry> batch) {
        DatabaseReference rootRef = DatabaseRefs.getRootRef();
        rootRef.updateChildren(contacts, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if(databaseError == null) {
                    // if successful, clean up
                    contacts.clear();
                    if(cachedContacts != null) {
                        cachedContacts.clear();
                        cachedContacts = null;
                    }

                } else {
                    FirebaseCrash.report(databaseError.toException());
                }
            }
        });
    }

    /**
     * On success the queue is emptied. The first success sets the first-prepared flag and starts
     * the link-only run; later successes start a new load only when a reload was requested or new
     * remote contacts are waiting. On failure the queue is kept and the error is reported.
     */
    protected synchronized void pushPendingUpdates() {
        DatabaseReference rootRef = DatabaseRefs.getRootRef();
        rootRef.updateChildren(pendingUpdates, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if(databaseError == null) {
                    // if successful, clean up
                    pendingUpdates.clear();
                    if(!prefs.contains("lena_contacts_first_prepared")) {
                        prefs.putValue("lena_contacts_first_prepared", true);
                        if(!isLoadRunning()) {
                            startLoad();
                        }
                    } else {
                        if ((reloadPending || (newContacts != null && newContacts.size() > 0))) {
                            if (!isLoadRunning()) {
                                cachedContacts = new HashMap<>(newContacts);
                                newContacts.clear();
                                reloadPending = false;
                                startLoad();
                            }
                        }
                    }
                    for (ContactsUpdateListener listener: listeners) {
                        listener.onContactsChanged(null);
                    }
                } else {
                    FirebaseCrash.report(databaseError.toException());
                }
            }
        });
    }

    /**
     * Every call in this class passes null, so implementations must reload what they show rather
     * than read the argument.
     */
    public interface ContactsUpdateListener
    {
        void onContactsChanged(List<ContactEntry> changedContacts);
    }
}
