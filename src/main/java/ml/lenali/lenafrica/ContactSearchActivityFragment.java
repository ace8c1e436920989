/*
 * Shows the device's contacts in a selectable, searchable list, and adds profile details from the
 * Firebase Realtime Database to rows that match a stored person. Loader 1 queries raw contacts and
 * loader 5 queries phone data. Each loader's result is closed and replaced by a cursor that
 * ContactSyncManager builds, which then becomes leftCursor and feeds ContactsAdapter.
 * onActivityCreated picks the first loader from two stored preparation flags. Later
 * ContactSyncManager change callbacks and search query changes start or restart loader 5.
 * Selection lives in the list view's checked-item state, which the row checkboxes, the toggle-all
 * helpers and the done action all read and write.
 */
package ml.lenali.lenafrica;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.util.DisplayMetrics;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ml.lenali.lenafrica.adapters.LenaPersonViewHolder;
import ml.lenali.lenafrica.core.utils.ResourceUtils;
import ml.lenali.lenafrica.models.LenaPerson;
import ml.lenali.lenafrica.preferences.UserPreference;
import ml.lenali.lenafrica.prefs.contacts.ContactEntry;
import ml.lenali.lenafrica.cache.ImageWorker;
import ml.lenali.lenafrica.user.contact.ui.BaseContactListFragment;

/**
 * The host context must implement both ContactsInteractionListener and BaseActivityListener, or
 * onAttach rethrows a ClassCastException.
 */
public class ContactSearchActivityFragment extends BaseContactListFragment implements
    LoaderManager.LoaderCallbacks<Cursor>, ContactSyncManager.ContactsUpdateListener {


  protected BaseActivityListener baseActivityListener;
  protected ContactSyncManager contactsProvider;
  /**
   * Both permissions are requested together under request code 1, the only code
   * onRequestPermissionsResult handles itself.
   */
  protected static String[] CONTACT_PERMISSIONS = new String[]{
      Manifest.permission.READ_CONTACTS,
      Manifest.permission.WRITE_CONTACTS,
  };
  protected ContactsAdapter adapter;
  protected ContactsInteractionListener listener;
  UserPreference preparationState;
  /**
   * False until loader 5 has been started; while false, a loader 1 result is swapped for the
   * visible-contacts cursor in onLoadFinished, and onLoaderReset also clears the adapter for
   * loader 5.
   */
  private boolean contactsLoaded;
  /**
   * Holds -1 before any loader starts here, then 1 or 5; a permission grant restarts it only when
   * it is positive.
   */
  private int currentLoaderId;

  /**
   * Returns false whenever GET_ACCOUNTS is not granted, checking the permission against the
   * application instance rather than the given context. Otherwise returns true if at least one
   * account's type equals this package name.
   */
  public static boolean hasPackageAccounts (Context context) {
    AccountManager accountManager =
        (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
    Account[] accounts;
    int permissionCheck = ContextCompat.checkSelfPermission(LenaliApplication.getInstance(),
        Manifest.permission.GET_ACCOUNTS);
    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
      return false;
    } else {
      accounts = accountManager.getAccountsByType(context.getPackageName());
      return accounts.length != 0;
    }
  }

  @Override
  public void initViews (View view) {
  }

  /**
   * The menu is inflated before the toolbar is hidden; setAllItemsChecked later looks up
   * action_done in this toolbar's menu.
   */
  @Override
  protected void onToolbarReady (Toolbar toolbar) {
    toolbar.inflateMenu(R.menu.menu_top_contact_tab);

    toolbar.hideOverflowMenu();
    toolbar.setVisibility(View.GONE);
  }

  /**
   * Only ids 1 and 5 get this far, since any other id returns at the switch. For loader 5 the raw
   * result is discarded and a merged cursor is shown. For loader 1 the block after the switch
   * shows the visible-contacts cursor, but only before loader 5 has started.
   */
  @Override
  public void onLoadFinished (Loader<Cursor> loader, Cursor data) {
    final int loaderid = loader.getId();
    Cursor finalCursor = null;

    switch (loaderid) {
      case 5:
        // Nulling data here means the post-switch block, which needs non-null data, never runs for
        // loader 5.
        data.close();
        data = null;
        // The provider is told its preferences are ready only when both preparation keys exist,
        // before the merged cursor is built.
        if (preparationState.contains("lena_contacts_first_prepared") &&
                preparationState.contains("lena_contacts_post_prepared")) {
          contactsProvider.onPreferencesReady();
        }

        // leftCursor tracks the displayed cursor so onCreateLoader and onLoaderReset can close it
        // when it is replaced.
        finalCursor = contactsProvider.buildMergedCursor();
        leftCursor = finalCursor;

        //reset adapter
        adapter.swapCursor(finalCursor);

        //reset the show mode
        refreshMode();

        //---------------------HIGHLIGHT-------------
        if (hasTwoPanes &&
                !TextUtils.isEmpty(searchQuery) &&
                queryChanged) {
          // If selectedItem lies past the end, for example 7 with five rows, moveToPosition fails
          // and applySearchFilter clears the choices instead.
          if (finalCursor.moveToPosition(selectedItem)) {
            //--highlight new selection---
            final Uri contactUri = Uri.withAppendedPath(
                    ContactsContract.Contacts.CONTENT_URI,
                    String.valueOf(finalCursor.getLong(0)));
            getListView().setItemChecked(selectedItem, true);
          } else {
            applySearchFilter();
          }

          //---reset default settings after search---
          selectedItem = 0;
          // Resetting both fields keeps a later reload without a new query from re-highlighting
          // the same row.
          queryChanged = false;
        }

        // The boolean from hasPackageAccounts is not used here.
        if (!contactsProvider.isBusy()) {
          hasPackageAccounts(getActivity().getApplicationContext());
        }

        break;
      // Loader 1 breaks out to the shared block below.
      case 1:
        break;
      default:
        return;
    }

    // Reached only by loader 1, with a non-null cursor, while contactsLoaded is still false.
    if (!contactsLoaded && (data != null)) {
      data.close();
      // The loader's cursor is closed and replaced by the visible-contacts cursor from the
      // ContactSyncManager singleton.
      finalCursor =
          ContactSyncManager.getInstance(baseActivityListener).buildVisibleContactsCursor();
      leftCursor = finalCursor;

      //reset adapter
      adapter.swapCursor(finalCursor);

      //reset the show mode
      refreshMode();

      //---------------------HIGHLIGHT-------------
      if (hasTwoPanes &&
              !TextUtils.isEmpty(searchQuery) &&
              queryChanged) {
        if (finalCursor.moveToPosition(selectedItem)) {
          //--highlight new selection---
          final Uri contactUri = Uri.withAppendedPath(
                  ContactsContract.Contacts.CONTENT_URI,
                  String.valueOf(finalCursor.getLong(0)));
          getListView().setItemChecked(selectedItem, true);
        } else {
          applySearchFilter();
        }

        //---reset default settings after search---
        selectedItem = 0;
        queryChanged = false;
      }
    }
  }

  @Override
  public void setAllItemsChecked (Boolean state) {
    toolbar.getMenu().findItem(R.id.action_done).setEnabled(state);
  }

  @Override
  public void onContactsChanged (List<ContactEntry> changed) {
    if (progressView != null) {
      progressView.setVisibility(View.GONE);
    }

    if (getLoaderManager().hasRunningLoaders()) {
      return;
    }

    // initLoader reuses an existing loader with id 5 rather than creating a new one, so repeated
    // callbacks do not stack queries.
    getLoaderManager().initLoader(5, null,
            ContactSearchActivityFragment.this);
    contactsLoaded = true;
    currentLoaderId = 5;
  }

  /**
   * Copies the checkbox state into the list view, recounts every checked row and enables the done
   * action when at least one row is checked.
   */
  public void onItemCheckedChanged (final LenaPersonViewHolder holder, final int position,
      CompoundButton buttonView,
      boolean isChecked) {
    getListView().setItemChecked(position, isChecked);

    //----- Detect toggle all button and update its status ----
    final int selectedCount = getCheckedCount();
    final int orignalCount = getListView().getAdapter().getCount();

    //---Matching count---
    if (selectedCount == orignalCount) {
      setAllItemsChecked(true);
    } else if (selectedCount > 0) {
      setAllItemsChecked(true);
    } else //---count is 0
    {
      setAllItemsChecked(false);
    }
  }

  @Override
  protected void setItemsChecked (boolean state) {
    int count = getListView().getAdapter().getCount();
    for (int position = 0; position < count; position++) {
      getListView().setItemChecked(position, state);
    }
  }

  @Override
  public void showLeftMode () {
    super.showLeftMode();
  }

  @Override
  public void showMiddleMode () {
    // CursorAdapter.swapCursor does not close the cursor it replaces, so the left cursor stays
    // open for a later switch back.
    adapter.swapCursor(middleCursor);
    super.showMiddleMode();
  }

  @Override
  public void showRightMode () {
    adapter.swapCursor(rightCursor);
    super.showRightMode();
  }

  @Override
  protected void loadInitialData () {

  }

  @Override
  protected void applySearchFilter () {
    listener.onSelectionCleared();
    getListView().clearChoices();
  }

  @Override
  protected void onQueryChanged () {
    // Every query change restarts loader 5, whichever loader is current; onCreateLoader then
    // builds the filtered phone-data URI.
    getLoaderManager().restartLoader(5, null, this);
  }

  @Override
  public void onActivityCreated (Bundle savedInstanceState) {
    // Runtime contact permissions are only requested from Marshmallow on.
    if (VersionUtils.isAtLeastMarshmallow()) {
      ensureContactsPermission();
    }
    getListView().setAdapter(adapter);

    // Register for contact update callbacks
    contactsProvider = ContactSyncManager.getInstance(baseActivityListener);
    contactsProvider.addListener(this);

    currentLoaderId = -1;

    // Without the first-prepared flag, raw contacts are loaded through loader 1 and progress is
    // shown; otherwise loader 5 starts directly and progress is hidden.
    if (!preparationState.contains ("lena_contacts_first_prepared")) {
      if (getLoaderManager().hasRunningLoaders() && currentLoaderId > 0) {
        getLoaderManager().destroyLoader(currentLoaderId);

      }
      getLoaderManager().initLoader(1, null,
              ContactSearchActivityFragment.this);
      currentLoaderId = 1;

      if (progressView != null) {
        progressView.setVisibility(View.VISIBLE);
      }


    } else {
      if (getLoaderManager().hasRunningLoaders() && currentLoaderId > 0) {
        getLoaderManager().destroyLoader(currentLoaderId);

      }
      getLoaderManager().initLoader(5, null,
              ContactSearchActivityFragment.this);
      contactsLoaded = true;
      currentLoaderId = 5;

      if (progressView != null) {
        progressView.setVisibility(View.GONE);
      }
    }

    // The base fragment's onActivityCreated runs only after the loader has been chosen and
    // started.
    super.onActivityCreated(savedInstanceState);
  }

  @Override
  public void onAttach (Context context) {
    super.onAttach(context);
    try {
      listener = (ContactsInteractionListener) context;
      baseActivityListener = (BaseActivityListener) context;
    } catch (ClassCastException e) {
      throw new ClassCastException(context.toString()
          + " must implement OnContactsInteractionListener and mBaseActivityListener");
    }
  }

  @Override
  public void onCreate (Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    preparationState = UserPreference.getInstance();
    contactsLoaded = false;
    // The adapter is built here and attached to the list view later, in onActivityCreated.
    adapter = new ContactsAdapter(getActivity());
    // The image worker is sized to one list row, and its cache uses a fraction of 0.1 for
    // setupCache.
    scrollListener = new ImageWorker(getActivity(), getListItemHeight()) {
    };
    scrollListener.loadBitmapResource(R.drawable.unknown_small);
    scrollListener.setupCache(getActivity().getSupportFragmentManager(), 0.1f);
  }

  @Override
  public Loader<Cursor> onCreateLoader (int id, Bundle args) {
    Uri uri;

    if (id == 1) {
      if (leftCursor != null) {
        leftCursor.close();
        leftCursor = null;
      }

      // Only a null query selects the unfiltered URI; any other value, even an empty one, is
      // URI-encoded and appended to the filter URI, so "ann lee" becomes the segment "ann%20lee".
      uri = searchQuery == null ? ContactSyncManager.ContactsListQuery.contactsUri :
              Uri.withAppendedPath(ContactSyncManager.ContactsListQuery.filterUri,
                  Uri.encode(searchQuery));

      return new CursorLoader(getActivity(), uri,
          ContactSyncManager.ContactsListQuery.contactsProjection,
          ContactSyncManager.ContactsListQuery.contactsSelection,
          ContactSyncManager.ContactsListQuery.contactsArgs,
          ContactSyncManager.ContactsListQuery.sortOrder);
    }

    if (id == 5) {
      if (leftCursor != null) {
        leftCursor.close();
        leftCursor = null;
      }

      uri = searchQuery == null ? ContactSyncManager.ContactPhoneQuery.dataUri :
              Uri.withAppendedPath(ContactSyncManager.ContactPhoneQuery.filterUri,
                  Uri.encode(searchQuery));

      // Sorting by display name keeps rows in the order the adapter's AlphabetIndexer expects for
      // section lookups.
      return new CursorLoader(getActivity(), uri,
          ContactSyncManager.ContactPhoneQuery.phoneProjection,
          ContactSyncManager.ContactPhoneQuery.phoneSelection,
          ContactSyncManager.ContactPhoneQuery.phoneArgs,
          ContactsContract.Contacts.DISPLAY_NAME);
    }

    return null;
  }

  /**
   * The icon resource fields are set before the base class builds the view.
   */
  @Override
  public View onCreateView (LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // Handle arguments
    Bundle arguments = getArguments();
    // =========== Resource objects==========
    List<String> paragraph = new ArrayList<>();
    List<String> uri = new ArrayList<>();
    List<String> filepath = new ArrayList<>();

    //==========================ICONS=============================
    leftCheckedIcon = R.drawable.ic_phone_android_black_24dp;
    leftUncheckedIcon = R.drawable.ic_phone_android_white_24dp;
    middleCheckedIcon = R.drawable.ic_public_black_24dp;
    middleUncheckedIcon = R.drawable.ic_public_white_24dp;
    rightCheckedIcon = R.drawable.ic_favorite_black_24dp;
    rightUncheckedIcon = R.drawable.ic_favorite_white_24dp;
    rightCheckedBottomIcon = R.drawable.ml;
    rightUncheckedBottomIcon = R.drawable.ml;

    return super.onCreateView(inflater, container, savedInstanceState);
  }

  @Override
  public void onLoaderReset (Loader<Cursor> loader) {
    if (loader.getId() == 5) {
      if (leftCursor != null) {
        leftCursor.close();
        leftCursor = null;
      }
      adapter.swapCursor(null);
    }

    switch (loader.getId()) {
      case 1:
        if (leftCursor != null) {
          leftCursor.close();
          leftCursor = null;
        }
        adapter.swapCursor(null);
        break;
      case 5:
        // When loader 5 has been started, the switch returns without the second close and clear.
        if (contactsLoaded) {
          return;
        }
        if (leftCursor != null) {
          leftCursor.close();
          leftCursor = null;
        }
        adapter.swapCursor(null);
        break;
    }
  }

  @Override
  public void onPause () {
    super.onPause();
    scrollListener.setPauseWork(false);
  }

  @Override
  public void onRequestPermissionsResult (int requestCode,
      @NonNull String[] permissions,
      @NonNull int[] grantResults) {
    if (requestCode == 1) {
      // When every permission is granted, the current loader is restarted so the contacts reload.
      if (ArrayUtils.isAllZero(grantResults) && currentLoaderId > 0) {
        getLoaderManager().restartLoader(currentLoaderId, null, this);
      }
    } else {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  /**
   * Resolves the theme's preferred list item height and converts it to pixels with the display
   * metrics, truncating the float. For example, 64dp at density 2.0 gives 128.
   */
  protected int getListItemHeight () {
    TypedValue typedValue = new TypedValue();
    getActivity().getTheme()
        .resolveAttribute(android.R.attr.listPreferredItemHeight, typedValue, true);
    DisplayMetrics metrics = new DisplayMetrics();
    getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
    return (int) typedValue.getDimension(metrics);
  }

  /**
   * Counts checked rows by probing each adapter position; the result is 0 for an empty adapter.
   */
  public int getCheckedCount () {
    int checked = 0;
    int count = getListView().getAdapter().getCount();
    for (int position = 0; position < count; position++) {
      if (getListView().isItemChecked(position)) {
        checked++;
      }
    }

    return checked;
  }

  /**
   * If the system wants a rationale for either permission, an indefinite Snackbar is shown on
   * footerSnack, and the request only happens when the user taps OK. Otherwise the request goes
   * out at once.
   */
  protected void requestContactsPermission () {
    // Permission has not been granted and Rationale should be shown.
    if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
        Manifest.permission.READ_CONTACTS)
        || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
        Manifest.permission.WRITE_CONTACTS)) {
      // Show an expanation to the user *asynchronously* -- don't block this thread waiting for
      // the user's response! After the user sees the explanation, try again to request the
      // permissions.
      Snackbar snack = Snackbar.make(footerSnack, R.string.contact_permission, Snackbar.LENGTH_INDEFINITE);

      // Uses the same request code 1 so onRequestPermissionsResult handles the answer.
      snack.setAction(android.R.string.ok, (v) -> {
        requestPermissions(CONTACT_PERMISSIONS,
            1);
      });

      snack.show();
    } else {
      // Contact permissions have not been granted yet. Request them directly.
      requestPermissions(CONTACT_PERMISSIONS,
          1);
    }
  }

  /**
   * Requests permission when either the read or the write permission is missing; when both are
   * granted it does nothing.
   */
  public void ensureContactsPermission () {
    if (ContextCompat.checkSelfPermission(getActivity(),
        Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED
        || ContextCompat.checkSelfPermission(getActivity(),
        Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
      requestContactsPermission();
    }
  }

  /**
   * Implemented by the host activity, which applySearchFilter notifies before clearing the list's
   * choices.
   */
  public interface ContactsInteractionListener {

    public void onSelectionCleared ();

  }

  /**
   * Binds contact rows and answers section lookups. Every cursor it receives is also handed to the
   * AlphabetIndexer, and the count and section methods return 0 while the cursor is null or
   * closed.
   */
  protected class ContactsAdapter extends CursorAdapter implements SectionIndexer {

    protected AlphabetIndexer alphabetIndexer;
    protected TextAppearanceSpan highlightSpan;

    protected LayoutInflater inflater;
    protected boolean showCheckBoxes = true;
    protected FirebaseStorage storage;

    public ContactsAdapter (Context context) {
      super(context, null, 0);
      inflater = LayoutInflater.from(context);
      String alphabet = context.getString(R.string.alphabet);
      // Column 2 is the one bindView reads as the display name, so sections follow the first
      // letter of names.
      alphabetIndexer = new AlphabetIndexer(null, 2, alphabet);
      highlightSpan = new TextAppearanceSpan(getActivity(), R.style.searchTextHiglight);
      showCheckBoxes = true;
      storage = FirebaseStorage.getInstance();

      storage.getReferenceFromUrl(
          "gs://" + ResourceUtils.getString(R.string.google_storage_bucket));

      SparseBooleanArray mCheckStates = new SparseBooleanArray();
    }

    /**
     * Case-insensitive search in the default locale: the name "Anna Bell" with the query "bel"
     * gives 5. Returns -1 when there is no query or no match.
     */
    protected int indexOfQuery (String name) {
      if (!TextUtils.isEmpty(searchQuery)) {
        return name.toLowerCase(Locale.getDefault())
            .indexOf(searchQuery.toLowerCase(Locale.getDefault()));
      }
      return -1;
    }

    @Override
    public void bindView (final View view, Context context, Cursor cursor) {
      // The first visible position is recorded into the base field on every bind.
      savedPosition = getListView().getFirstVisiblePosition();
      final LenaPersonViewHolder tag = (LenaPersonViewHolder) view.getTag();

      String photoUri = cursor.getString(3);

      // Bind the contact name.
      String displayName = cursor.getString(2);

      if (displayName != null) {
        int index = indexOfQuery(displayName);
        // The span covers the matched range, for example characters 5 to 8 for "bel" in "Anna
        // Bell".
        if (index == -1) {
          tag.setAuthorName(displayName);
        } else {
          SpannableString highlightedName = new SpannableString(displayName);
          highlightedName
              .setSpan(highlightSpan, index, index + searchQuery.length(), 0);
          tag.setHighlightedAuthorName(highlightedName);
        }
      }

      String title = null;
      String fullpath = null;
      String uidpath = null;
      String phonenumber = null;

      // Title, paths and phone are read only from cursors with at least nine columns, and
      // otherwise stay null.
      if (cursor.getColumnCount() > 8) {

        title = cursor.getString(6);

        fullpath = cursor.getString(7);

        uidpath = cursor.getString(8);

        phonenumber = cursor.getString(5);

      }

      //============RESET=====================
      tag.mLenaPerson = null;
      // Clearing the person, icon, details and audio stops a recycled row from showing the
      // previous contact until the new profile arrives.
      tag.setIcon(null);
      tag.setAuthorDetail(null, null);
      tag.setAuthorAudio(null, null, null);

      tag.hideSocialBar();
      tag.hideAuthorAudioIcon();
      tag.setAuthorPhone(phonenumber);

      // A profile is fetched only for rows that have a uid path, a full path and a title equal to
      // the address book label, compared ignoring case.
      if ((uidpath != null)
          && (fullpath != null)
          && (title != null)
          &&
          (title.equalsIgnoreCase(ResourceUtils.getString(R.string.addressbook_label)))) {
        // Keep the view while its profile is being loaded
        ViewCompat.setHasTransientState(view, true);

        // The first character of fullpath is dropped, so it must hold at least one character.
        tag.mLenaPerson = new LenaPerson(uidpath, fullpath.substring(1));

        // The reply can arrive after the view has been rebound to another row. The holder is read
        // again from the view and checked against the uid it now expects before any field is
        // filled in.
        tag.mLenaPersonListener = new ValueEventListener() {
          @Override
          public void onDataChange (DataSnapshot snapshot) {
            if (snapshot.exists())
            {
              LenaPerson value = snapshot.getValue(LenaPerson.class);
              LenaPersonViewHolder tag = (LenaPersonViewHolder) view.getTag();

              if (tag.mLenaPerson != null) {
                if (tag.mLenaPerson.getUid() != null) {
                  // A reply whose uid does not match the holder's current person is ignored, so
                  // late data never lands on a reused row.
                  if (value.getUid().equalsIgnoreCase(tag.mLenaPerson.getUid())) //== Match Validation
                  {
                    tag.mLenaPerson = value;
                    tag.setIcon(value.getThumbnailUrl());
                    tag.setAuthorDetail(value.getCity(), value.getProfession());
                    tag.setAuthorAudio(value.getNameAudioUrl(), value.getProfessionAudioUrl(),
                            value.getCityAudioUrl());

                    tag.showSocialBar();

                    // Audio and video call icons are hidden when the profile is the signed-in
                    // user's own uid, and shown for everyone else.
                    if (DatabaseRefs.getLenaUid() != null
                        && tag.mLenaPerson.getUid()
                          .equalsIgnoreCase(DatabaseRefs.getLenaUid())) //User him/her self protection
                    {
                      if (tag.mAuthorAudioCallIcon != null) {
                        tag.mAuthorAudioCallIcon.setVisibility(View.GONE);
                      }
                      if (tag.mAuthorVideoCallIcon != null) {
                        tag.mAuthorVideoCallIcon.setVisibility(View.GONE);
                      }
                    } else {
                      if (tag.mAuthorAudioCallIcon != null) {
                        tag.mAuthorAudioCallIcon.setVisibility(View.VISIBLE);
                      }
                      if (tag.mAuthorVideoCallIcon != null) {
                        tag.mAuthorVideoCallIcon.setVisibility(View.VISIBLE);
                      }
                    }
                  }
                }
              }
            }
            // Transient state is cleared whether or not the snapshot exists, and in onCancelled
            // too, so the view can be recycled again.
            ViewCompat.setHasTransientState(view, false);
          }

          @Override
          public void onCancelled (DatabaseError firebaseError) {
            ViewCompat.setHasTransientState(view, false);
          }
        };

        // A single-value listener is detached after its first reply, so rebinding does not
        // accumulate listeners.
        DatabaseRefs.getPeopleRef().child(uidpath).addListenerForSingleValueEvent(tag.mLenaPersonListener);
      }

      final String lookupKey = cursor.getString(1);
      ContactsContract.Contacts.getLookupUri(cursor.getLong(0), lookupKey);

      // Stored as final so the checkbox listener below uses the position this row was bound at.
      final int position = cursor.getPosition();

      // Generate the contact section letters and show them appropriately
      int section = getSectionForPosition(position);
      // A header appears only on the first row of a section. For names Adam, Alice and Bob, Bob at
      // position 2 starts section B, so its header shows "B", taken from the name's own first
      // character.
      if (getPositionForSection(section) == position) {
        tag.mSeparator.setVisibility(View.VISIBLE);
        if (displayName != null) {
          tag.mSeparatorText.setText(String.valueOf(displayName.charAt(0)));
        }
      } else { // Hide it
        tag.mSeparator.setVisibility(View.GONE);
      }

      // Checkboxes appear only when the base class's reloadRequired flag is set.
      if (reloadRequired) {
        tag.mCheckBox.setVisibility(View.VISIBLE);

        // The listener is replaced on each bind, so a reused checkbox reports the new row's
        // position.
        tag.mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged (CompoundButton buttonView, boolean isChecked) {
            onItemCheckedChanged(tag, position, buttonView, isChecked);
          }
        });

        // The listener is attached before setChecked, so when the box's old state differs,
        // onItemCheckedChanged runs with the list's own state and refreshes the done action.
        if (getListView().isItemChecked(position)) {
          tag.mCheckBox.setChecked(true);
        } else {
          tag.mCheckBox.setChecked(false);
        }
      } else {
        tag.mCheckBox.setVisibility(View.GONE);
      }
    }

    @Override
    public int getCount () {
      // A closed cursor must not be read, so it counts as an empty list.
      if (getCursor() == null || getCursor().isClosed()) {
        return 0;
      }
      return super.getCount();
    }

    @Override
    public int getPositionForSection (int section) {
      if (getCursor() == null || getCursor().isClosed()) {
        return 0;
      }
      if (alphabetIndexer == null) {
        return 0;
      }
      return alphabetIndexer.getPositionForSection(section);
    }

    @Override
    public int getSectionForPosition (int position) {
      if (getCursor() == null || getCursor().isClosed()) {
        return 0;
      }
      if (alphabetIndexer == null) {
        return 0;
      }
      return alphabetIndexer.getSectionForPosition(position);
    }

    @Override
    public Object[] getSections () {
      return alphabetIndexer.getSections();
    }

    /**
     * The holder is stored as the view's tag, which bindView reads back on every bind.
     */
    @Override
    public View newView (Context context, Cursor cursor, ViewGroup parent) {
      final View view = inflater.inflate(R.layout.contact_cell, parent, false);

      // Creates a ViewHolder for the cell's views
      LenaPersonViewHolder holder = new LenaPersonViewHolder(view);
      holder.setupUI();

      // The click listener is set only when the host is a LenaliActivity.
      if (getActivity() instanceof LenaliActivity) {
        holder.mListener = (LenaliActivity) getActivity();
      }

      if (!showCheckBoxes) {
        ((LinearLayout) view.findViewById(R.id.contact_actions)).setVisibility(View.GONE);
      }

      view.setTag(holder);
      return view;
    }

    /**
     * The indexer gets the new cursor before super.swapCursor notifies the list. Rebinding calls
     * getSectionForPosition, which must already see the new rows.
     */
    @Override
    public Cursor swapCursor (Cursor cursor) {
      alphabetIndexer.setCursor(cursor);
      return super.swapCursor(cursor);
    }
  }

}
