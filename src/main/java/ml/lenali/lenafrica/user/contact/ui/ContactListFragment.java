/*
 * Lists the device's contacts through two CursorLoaders, ids 1 and 5, and binds each row through
 * the inner ContactsAdapter. While the preference lena_contacts_first_prepared is false, loader 1
 * runs. Once the flag is set, or when ContactSyncManager reports changed contacts, loader 5 runs
 * instead, and its result is replaced by a cursor built by the sync manager, which is stored as
 * leftCursor. A row whose merged columns mark an address-book person with a uid subscribes to
 * Firebase Realtime Database listeners for that person's profile and for the current user's
 * following entry, and these listeners are detached when the view is rebound. Loading waits for
 * READ_CONTACTS: if the permission is missing in onActivityCreated, onResume starts the loader
 * later.
 */
package ml.lenali.lenafrica.user.contact.ui;

import android.Manifest;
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
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ml.lenali.lenafrica.ArrayUtils;
import ml.lenali.lenafrica.BaseActivityListener;
import ml.lenali.lenafrica.ContactSyncManager;
import ml.lenali.lenafrica.DatabaseRefs;
import ml.lenali.lenafrica.LenaliActivity;
import ml.lenali.lenafrica.LenaliApplication;
import ml.lenali.lenafrica.R;
import ml.lenali.lenafrica.VersionUtils;
import ml.lenali.lenafrica.adapters.LenaPersonViewHolder;
import ml.lenali.lenafrica.core.utils.ResourceUtils;
import ml.lenali.lenafrica.preferences.UserPreference;
import ml.lenali.lenafrica.prefs.contacts.ContactEntry;
import ml.lenali.lenafrica.cache.ImageWorker;
import ml.lenali.lenafrica.models.LenaPerson;

public class ContactListFragment extends BaseContactListFragment implements
		LoaderManager.LoaderCallbacks<Cursor>, ContactSyncManager.ContactsUpdateListener {

	// Interface implemented by the activity hosting the list
	public interface OnContactsInteractionListener {
		/**
		 * Called when a contact is selected from the list.
		 */
		public void onContactSelected(Date balance, String uri, Uri u, ArrayList<String> lenaliUries);

		/**
		 * Invoked from applySearchFilter whenever the list's choices are cleared.
		 */
		public void onSelectionCleared();
	}

	/**
	 * Assigned in onAttach from the hosting activity, which must implement this interface.
	 */
	protected OnContactsInteractionListener interactionListener;
	/**
	 * Created in onCreate; its swapCursor also repoints the alphabet indexer, so cursors should go
	 * through it rather than through CursorAdapter directly.
	 */
	protected ContactsAdapter adapter; // The main query adapter
	protected ContactSyncManager contactsManager;
	/**
	 * Becomes true once loader 5 has been started; while it is false, results from loader 1 are
	 * replaced by the sync manager's visible-contacts cursor.
	 */
	private boolean contactsLoaded;
	/**
	 * -1 means no loader has been started yet because the contacts permission was missing;
	 * otherwise it holds 1 or 5, the id that reloadData restarts.
	 */
	private int currentLoaderId;
	protected BaseActivityListener baseListener;
	/**
	 * Singleton fetched in onCreate; its two preparation flags decide which loader runs.
	 */
	UserPreference prefs;

	/**
	 * Requested with request code 1, the same code that onRequestPermissionsResult handles.
	 */
	protected static String[] CONTACT_PERMISSIONS = new String[] {
			Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS };

	/**
	 * Stores the four strings in the arguments bundle under the keys user_key, user_id,
	 * context_key and scroll_direction.
	 */
	public static ContactListFragment newInstance(final String scrollDirection,
			final String userKey, final String userId, final String contextKey) {
		final ContactListFragment f = new ContactListFragment();
		final Bundle args = new Bundle();
		args.putString("user_key", userKey);
		args.putString("user_id", userId);
		args.putString("context_key", contextKey);
		args.putString("scroll_direction", scrollDirection);
		f.setArguments(args);
		return f;
	}

	/**
	 * Returns false without GET_ACCOUNTS (checked against the application instance); otherwise it
	 * returns true only if at least one account exists whose type equals this app's package name.
	 */
	public static boolean hasAccountPermission(final Context context) {
		final AccountManager am = (AccountManager) context
				.getSystemService(Context.ACCOUNT_SERVICE);
		if (ContextCompat.checkSelfPermission(LenaliApplication.getInstance(),
				Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
			return false;
		}
		return am.getAccountsByType(context.getPackageName()).length != 0;
	}

	@Override
	public void initViews(View rootView) {

	}

	/**
	 * The toolbar is hidden, but its inflated menu still supplies the action_done item that
	 * setAllItemsChecked enables or disables.
	 */
	@Override
	protected void onToolbarReady(Toolbar toolbar) {
		toolbar.inflateMenu(R.menu.menu_top_contact_tab);
		toolbar.hideOverflowMenu();
		toolbar.setVisibility(View.GONE);
	}

	/**
	 * Handles only ids 1 and 5. For id 1 the switch just breaks, so the shared block after it does
	 * the work. Id 5 closes and nulls its cursor, which makes the shared block skip. Any other id
	 * returns at once.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		switch (loader.getId()) {
		case 1:
			break;
		case 5:
			// The loader's own cursor is closed and nulled here, so the block after the switch
			// does not run for id 5; the merged cursor takes its place.
			cursor.close();
			cursor = null;
			// The sync manager is told its preferences are ready only when both the first and post
			// preparation flags are true.
			if (prefs.getBoolean("lena_contacts_first_prepared")
					&& prefs.getBoolean("lena_contacts_post_prepared")) {
				contactsManager.onPreferencesReady();
			}
			Cursor phoneCursor = contactsManager.buildMergedCursor();

			// This swaps the new cursor into the adapter
			leftCursor = phoneCursor;
			adapter.swapCursor(phoneCursor);
			refreshMode();

			// Two-pane mode after a query change: if the previously selected position still exists
			// in the new cursor it is re-checked, otherwise the selection is cleared. selectedItem
			// and queryChanged are then reset, so this runs once per query change.
			if (hasTwoPanes && !TextUtils.isEmpty(searchQuery) && queryChanged) {
				if (phoneCursor.moveToPosition(selectedItem)) {
					String lookupKey = String.valueOf(phoneCursor
							.getLong(0));
					Uri.withAppendedPath(
							ContactsContract.Contacts.CONTENT_URI, lookupKey);
					getListView().setItemChecked(selectedItem, true);
				} else {
					applySearchFilter();
				}
				selectedItem = 0;
				queryChanged = false;
			}
			if (!contactsManager.isBusy()) {
				hasAccountPermission(getActivity().getApplicationContext());
			}

			break;
		default:
			return;
		}

		// Only loader 1 reaches here with a non-null cursor. It applies until loader 5 has
		// started; after that, contactsLoaded is true and later id-1 results are ignored.
		if (!contactsLoaded & cursor != null) {
			cursor.close();
			cursor = ContactSyncManager.getInstance(baseListener).buildVisibleContactsCursor();

			// This swaps the new cursor into the adapter
			leftCursor = cursor;
			adapter.swapCursor(cursor);
			refreshMode();

			if (hasTwoPanes && !TextUtils.isEmpty(searchQuery) && queryChanged) {
				if (cursor.moveToPosition(selectedItem)) {
					String lookupKey = String.valueOf(cursor
							.getLong(0));
					Uri.withAppendedPath(
							ContactsContract.Contacts.CONTENT_URI, lookupKey);
					getListView().setItemChecked(selectedItem, true);
				} else {
					applySearchFilter();
				}
				selectedItem = 0;
				queryChanged = false;
			}
		}
	}

	/**
	 * Enables the toolbar's done action when the argument is true and disables it when false.
	 */
	@Override
	public void setAllItemsChecked(Boolean isChecked) {
		toolbar.getMenu().findItem(R.id.action_done)
				.setEnabled(isChecked);
	}

	/**
	 * Called by ContactSyncManager when contacts change. It hides the progress view and starts
	 * loader 5, unless some loader is still running, in which case the notification is dropped.
	 * Exceptions from either step are swallowed.
	 */
	@Override
	public void onContactsChanged(final List<ContactEntry> updatedContacts) {

		try {
			if (progressView != null)
				progressView.setVisibility(View.GONE);
		} catch (Exception e) {
		}
		try {
			if (getLoaderManager().hasRunningLoaders())
				return;

			// initLoader reuses an existing loader with id 5 if there is one, so a repeated change
			// notification does not force a requery.
			getLoaderManager().initLoader(5, null,
					ContactListFragment.this);
			contactsLoaded = true;
			currentLoaderId = 5;
		} catch (Exception e) {
		}
	}

	/**
	 * Copies the checkbox state into the ListView, then recounts. The done action ends up enabled
	 * whenever at least one item is checked; for example, 3 of 10 checked leaves it enabled, while
	 * 0 checked disables it.
	 */
	public void onItemCheckedChanged(LenaPersonViewHolder vh, int position,
			CompoundButton buttonView, boolean isChecked) {
		getListView().setItemChecked(position, isChecked);

		int itemsChecked = getCheckedCount();
		int totalItems = getListView().getAdapter().getCount();
		if (itemsChecked == totalItems) {
			setAllItemsChecked(true);
		} else if (itemsChecked != 0) {
			setAllItemsChecked(true);
		} else {
			setAllItemsChecked(false);
		}
	}

	@Override
	protected void setItemsChecked(boolean checkState) {
		// Walks every adapter position, so the check state of each row is set, not just that of
		// the visible rows.
		int totalItems = getListView().getAdapter().getCount();
		for (int i = 0; i < totalItems; i++) {
			getListView().setItemChecked(i, checkState);
		}

	}

	/**
	 * Gets the number of checked items in the list.
	 * 
	 * @return int
	 */
	public int getCheckedCount() {
		// Asks the ListView about each position in turn, so the cost grows with the adapter count;
		// an empty adapter gives 0.
		int checked = 0;
		int totalItems = getListView().getAdapter().getCount();
		for (int i = 0; i < totalItems; i++) {
			if (getListView().isItemChecked(i)) {
				checked++;
			}
		}
		return checked;
	}

	@Override
	public void showLeftMode() {
		// The adapter is given the mode's cursor before the base class updates the mode's UI.
		adapter.swapCursor(leftCursor);
		super.showLeftMode();
	}

	@Override
	public void showMiddleMode() {
		adapter.swapCursor(middleCursor);
		super.showMiddleMode();
	}

	@Override
	public void showRightMode() {
		adapter.swapCursor(rightCursor);
		super.showRightMode();
	}

	/**
	 * Loading is started in onActivityCreated or onResume instead.
	 */
	@Override
	protected void loadInitialData() {
	}

	/**
	 * Re-runs the loader currently in use (1 before the first preparation, 5 after it).
	 */
	public void reloadData() {
		// restartLoader drops the previous loader's data and calls onCreateLoader again, which
		// reads the current searchQuery.
		getLoaderManager().restartLoader(currentLoaderId, null,
				ContactListFragment.this);
	}

	public void hideLoadingIndicator() {
		if (progressView != null)
			progressView.setVisibility(View.GONE);
	}

	/**
	 * Clears the host's selection and every checked item in the list.
	 */
	@Override
	protected void applySearchFilter() {
		interactionListener.onSelectionCleared();
		getListView().clearChoices();
	}

	/**
	 * Always restarts loader 5 with the current query, even if loader 1 was in use.
	 */
	@Override
	protected void onQueryChanged() {
		// Re-runs the Loader
		getLoaderManager().restartLoader(5, null,
				ContactListFragment.this);
	}

	/**
	 * Requests permissions on 6.0 and above, attaches the adapter, registers with the sync
	 * manager, and then picks a loader: none without READ_CONTACTS, 1 before the first
	 * preparation, and 5 after it.
	 */
	@Override
	public void onActivityCreated(Bundle savedState) {
		// If Android 6.0 or above ask for permissin
		if (VersionUtils.isAtLeastMarshmallow()) {
			ensureContactsPermission();
		}

		// Sets up the adapter for the ListView
		getListView().setAdapter(adapter);
		
		// get the contacts manager
		contactsManager = ContactSyncManager.getInstance(baseListener);
		// Registers this fragment for onContactsChanged callbacks from the shared sync manager.
		contactsManager.addListener(this);

		// -1 tells onResume that no loader has been started yet.
		currentLoaderId = -1;

		if (ContextCompat.checkSelfPermission(getActivity(),
				Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
			// Loading starts in onResume once the contacts permission is granted.
		} else if (!prefs.getBoolean("lena_contacts_first_prepared")) {
			if (getLoaderManager().hasRunningLoaders() && currentLoaderId > 0)
				getLoaderManager().destroyLoader(currentLoaderId);
			// The progress view stays visible until onContactsChanged or hideLoadingIndicator
			// hides it.
			getLoaderManager().initLoader(1, null, this);
			currentLoaderId = 1;

			if (progressView != null)
				progressView.setVisibility(View.VISIBLE);
		} else {
			if (getLoaderManager().hasRunningLoaders() && currentLoaderId > 0)
				getLoaderManager().destroyLoader(currentLoaderId);

			// Contacts were already prepared, so the merged cursor can be shown right away and the
			// progress view hidden.
			getLoaderManager().initLoader(5, null,
					ContactListFragment.this);

			contactsLoaded = true;
			currentLoaderId = 5;
			if (progressView != null)
				progressView.setVisibility(View.GONE);
		}

		// The base class's onActivityCreated runs only after the adapter and the loader are set
		// up.
		super.onActivityCreated(savedState);
	}

	@Override
	public void onAttach(Context activity) {
		// Both casts must succeed; if either fails, the attach fails with a message naming both
		// interfaces.
		super.onAttach(activity);

		// Checks whether the hosting activity has implemented the interfaces
		// and throws an exception if it doesn't
		try {
			interactionListener = (OnContactsInteractionListener) activity;
			baseListener = (BaseActivityListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnContactsInteractionListener and mBaseActivityListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The preferences singleton must be set here, because onActivityCreated and onResume read
		// its flags.
		prefs = UserPreference.getInstance();
		contactsLoaded = false;
		// initialise contacts...
		adapter = new ContactsAdapter(getActivity());

		// The image worker is sized to the theme's list item height; getItemHeight needs the
		// activity, which is available once attached.
		scrollListener = new ImageWorker(getActivity(), getItemHeight()) {
		};
		// This bitmap resource is loaded for the image worker, alongside the unknown_small
		// drawable already shown on unbound rows.
		scrollListener.loadBitmapResource(R.drawable.unknown_small);
		// The image cache is set up through the activity's support fragment manager.
		scrollListener.setupCache(getActivity().getSupportFragmentManager(),
				0.1f);

	}

	/**
	 * Both ids first close the cursor stored in leftCursor. Each then uses its base URI, or, when
	 * searchQuery is non-null, the filter URI with the query encoded as a path segment. Id 1 uses
	 * the contacts-list query, id 5 uses the phone-data query, and any other id yields null.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// If a search query exists, create a Loader that uses it

		Uri contentUri = null;
		String[] prj = null;
		String sn = null;
		String[] selA = null;
		String sType = null;

		switch (id) {
		case 1:
			if (leftCursor != null) {
				leftCursor.close();
				leftCursor = null;
			}

			if (searchQuery == null) {
				contentUri = ContactSyncManager.ContactsListQuery.contactsUri;
			} else {
				contentUri = Uri.withAppendedPath(
						ContactSyncManager.ContactsListQuery.filterUri,
						Uri.encode(searchQuery));
			}
			prj = ContactSyncManager.ContactsListQuery.contactsProjection;
			sType = ContactSyncManager.ContactsListQuery.sortOrder;
			sn = ContactSyncManager.ContactsListQuery.contactsSelection;
			selA = ContactSyncManager.ContactsListQuery.contactsArgs;

			break;
		case 5:
			if (leftCursor != null) {
				leftCursor.close();
				leftCursor = null;
			}

			if (searchQuery == null) {
				contentUri = ContactSyncManager.ContactPhoneQuery.dataUri;
			} else {
				contentUri = Uri.withAppendedPath(
						ContactSyncManager.ContactPhoneQuery.filterUri,
						Uri.encode(searchQuery));
			}
			// Id 5 is sorted by the display_name column.
			sType = "display_name";
			prj = ContactSyncManager.ContactPhoneQuery.phoneProjection;
			sn = ContactSyncManager.ContactPhoneQuery.phoneSelection;
			selA = ContactSyncManager.ContactPhoneQuery.phoneArgs;
			break;

		default:
			return null;
		}
		return new CursorLoader(getActivity(), contentUri, prj, sn, selA, sType);

	}

	/**
	 * Runs before the loader's cursor becomes invalid. For ids 1 and 5 it closes leftCursor and
	 * empties the adapter, so no row reads a dead cursor.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

		switch (loader.getId()) {
		case 5:
			if (leftCursor != null) {
				leftCursor.close();
				leftCursor = null;
			}
			adapter.swapCursor(null);
			break;
		}

		// When the loader restarts, we need to reset the view to the loading
		// state
		switch (loader.getId()) {
		case 1:
			if (leftCursor != null) {
				leftCursor.close();
				leftCursor = null;
			}
			adapter.swapCursor(null);
			break;
		case 5:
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
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		Bundle arguments = getArguments();
		new ArrayList<String>();
		new ArrayList<String>();
		new ArrayList<String>();

		// Each mode is given its checked and unchecked icon resources before the base class builds
		// the view.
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
	public void onResume() {
		super.onResume();
		// Starts the first loader if it was held back for the contacts permission.
		if (currentLoaderId == -1 && ContextCompat.checkSelfPermission(getActivity(),
				Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
			// For example, with the prepared flag true the fragment starts loader 5 and marks
			// contacts as loaded; with the flag false it starts loader 1.
			currentLoaderId = prefs.getBoolean("lena_contacts_first_prepared") ? 5 : 1;
			contactsLoaded = currentLoaderId == 5;
			getLoaderManager().initLoader(currentLoaderId, null, this);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// The image worker is set back to not-paused, so loading is not left paused across a
		// pause.
		scrollListener.setPauseWork(false);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {

		// Code 1 is the request code used by requestContactsPermission; every other code goes to
		// the base class.
		switch (requestCode) {
		case 1:
			ArrayUtils.isAllZero(grantResults);
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}
	}

	/*
	 * The list adapter for the contacts table.
	 * 
	 * @binds Cursor into View Holder
	 */
	protected class ContactsAdapter extends CursorAdapter implements SectionIndexer {

		protected LayoutInflater inflater;
		/**
		 * Built with no cursor and column 2, the same column bindView reads as the name. It is
		 * given the real cursor in swapCursor.
		 */
		protected AlphabetIndexer alphabetIndexer;
		/**
		 * When false, newView hides the contact_actions layout of each inflated cell.
		 */
		protected boolean showActions = true;
		// The column index for the _ID column
		private static final int CONTACT_ID_INDEX = 0;
		// The column index for the LOOKUP_KEY column
		private static final int LOOKUP_KEY_INDEX = 1;
		/**
		 * Applied over the part of a name that matches the search query.
		 */
		protected TextAppearanceSpan highlightSpan;

		protected FirebaseStorage storage;
		/*
		 * Instantiates a new Cursor Adapter for the contacts list @param
		 * context = calling context for this adapter
		 */
		public ContactsAdapter(Context context) {

			// Call superclass Constructor
			super(context, null, 0);

			inflater = LayoutInflater.from(context);

			// Set up the AlphabetIndexer on the display name column
			final String alphabet = context.getString(R.string.alphabet);
			// Section letters come from the R.string.alphabet resource.
			alphabetIndexer = new AlphabetIndexer(null,
					2, alphabet);

			highlightSpan = new TextAppearanceSpan(getActivity(),
					R.style.searchTextHiglight);

			showActions = true;
			storage = FirebaseStorage.getInstance();
			storage.getReferenceFromUrl("gs://"
					+ ResourceUtils.getString(R.string.google_storage_bucket));
			new SparseBooleanArray();

		}

		/*
		 * Returns the position of the search query inside the given string, or
		 * -1 when there is no query or no match.
		 */
		protected int indexOfQuery(String string) {
			// Both strings are lower-cased with the default locale before searching. For example,
			// name "Awa Diallo" with query "dia" gives 4.
			if ((searchQuery != null) && !TextUtils.isEmpty(searchQuery)) {
				String target = string.toLowerCase(Locale.getDefault());
				String query = searchQuery.toLowerCase(Locale.getDefault());
				return target.indexOf(query);
			}
			return -1;
		}

		@Override
		public void bindView(final View view, Context context, Cursor cursor) {
			// Records the first visible position each time a row is bound.
			savedPosition = getListView().getFirstVisiblePosition();
			// Gets handles to individual view resources
			final LenaPersonViewHolder vh = (LenaPersonViewHolder) view.getTag();

			cursor.getString(3);
			// Column 2 holds the name shown in the row and used for the separator letter.
			String name = cursor.getString(2);

			// we are binding the name heading and the phone number detail
			// display name must be mutable for this reason
			if ((name != null)) {
				// Add that name to the view holder
				final int matchIndex = indexOfQuery(name);
				if ((matchIndex == -1)) {
					vh.setAuthorName(name);

				} else {
					final SpannableString targetNameS = new SpannableString(
							name);
					// The span covers searchQuery.length() characters from the match; in the
					// example, 4 to 7 highlights "Dia".
					targetNameS.setSpan(highlightSpan, matchIndex, matchIndex
							+ searchQuery.length(), 0);
					vh.setHighlightedAuthorName(targetNameS);

				}
			}

			String category;
			String phone;
			String uid;
			String formatedPhone;
			// Columns 5 to 8 exist only on cursors with more than 8 columns: 5 holds the formatted
			// phone, 6 the category, 7 the phone and 8 the uid. A row counts as a Lenali user only
			// when uid, phone and category are non-null and the category equals the
			// addressbook_label string, ignoring case.
			if (cursor.getColumnCount() > 8) {
				category = cursor.getString(6);
				phone = cursor.getString(7);
				uid = cursor.getString(8);
				formatedPhone = cursor.getString(5);
				vh.mIsLenaliUser = uid != null
						&& phone != null
						&& category != null
						&& category
								.equalsIgnoreCase(ResourceUtils.getString(R.string.addressbook_label));

			} else {
				vh.mIsLenaliUser = false;
				category = null;
				phone = null;
				uid = null;
				formatedPhone = null;
			}


			// Views are recycled, so listeners left from this holder's previous person are
			// detached first. Otherwise their updates would land on a row now showing someone
			// else.
			if (vh.mLenaPerson != null && vh.mLenaPerson.getUid() != null) {
				if (vh.mLenaPersonListener != null) {
					DatabaseRefs.getPeopleRef().child(vh.mLenaPerson.getUid())
							.removeEventListener(vh.mLenaPersonListener);
					vh.mLenaPersonListener = null;
				}
				if (vh.mFollowingListener != null && DatabaseRefs.getLenaUid() != null) {
					DatabaseRefs.getUsersRef().child(DatabaseRefs.getLenaUid())
							.child("following").child(vh.mLenaPerson.getUid())
							.removeEventListener(vh.mFollowingListener);
					vh.mFollowingListener = null;
				}
			}

			// The holder is reset to a blank state before any asynchronous profile data arrives.
			vh.mLenaPerson = null;
			vh.setIcon(null);
			vh.setAuthorDetail(null, null);
			vh.setAuthorAudio(null, null, null);
			vh.hideSocialBar();
			vh.hideAuthorAudioIcon();
			vh.setAuthorPhone(formatedPhone);

			// Bind lena person if available
			if ((uid != null) && (phone != null)
					&& (category != null)
					&& category
							.equalsIgnoreCase(ResourceUtils
									.getString(R.string.addressbook_label))) {

				// Transient state keeps the ListView from recycling this view while the profile
				// listener is pending. Every exit path of onDataChange and onCancelled clears it
				// again.
				ViewCompat.setHasTransientState(view, true);

				// Drops the first character of the phone column, so that column must not be empty
				// here.
				vh.mLenaPerson = new LenaPerson(uid, phone.substring(1));
				// A value listener fires on every change to the profile, not just once.
				vh.mLenaPersonListener = new ValueEventListener() {
					@Override
					public void onDataChange(DataSnapshot dataSnapshot) {

						// A missing snapshot skips straight to clearing the transient state.
						if (dataSnapshot.exists()) {
							LenaPerson lenaPerson = dataSnapshot
									.getValue(LenaPerson.class);
							// Use the holder currently attached to the view
							final LenaPersonViewHolder holder = (LenaPersonViewHolder) view
									.getTag();
							// The tag is read again because the view may have been rebound since
							// the listener was attached.
							if (holder == null) {
								ViewCompat
								.setHasTransientState(view, false);
								return;
							}

							if (holder.mLenaPerson == null || holder.mLenaPerson.getUid() == null) {
								ViewCompat
								.setHasTransientState(view, false);
								return;
							}

							if (lenaPerson == null || lenaPerson.getUid() == null) {
								ViewCompat
								.setHasTransientState(view, false);
								return;
							}


							// The uid comparison, ignoring case, prevents a rebound row from
							// showing a different person's profile.
							if (lenaPerson.getUid().equalsIgnoreCase(
									holder.mLenaPerson.getUid())) {
								holder.mLenaPerson = lenaPerson;
								holder.setIcon(lenaPerson.getThumbnailUrl());
								holder.setAuthorDetail(lenaPerson.getCity(),
										lenaPerson.getProfession());
								holder.setAuthorAudio(
										lenaPerson.getNameAudioUrl(),
										lenaPerson.getProfessionAudioUrl(),
										lenaPerson.getCityAudioUrl());
								holder.showSocialBar();

								String currentUser = DatabaseRefs.getLenaUid();
								if (currentUser != null) {

									// Any earlier following listener on this holder is removed
									// before it is replaced.
									if (holder.mFollowingListener != null) {
										DatabaseRefs.getUsersRef().child(currentUser)
												.child("following")
												.child(holder.mLenaPerson.getUid())
												.removeEventListener(holder.mFollowingListener);
									}

									// Add value listener for following
									holder.mFollowingListener = new ValueEventListener() {
										@Override
										public void onDataChange(
												DataSnapshot dataSnapshot) {
											// A followed person gets the done icon, which is
											// hidden; a person not followed gets the add-person
											// icon, which is shown.
											if (holder.mFollowView != null) {
												if (dataSnapshot.exists()) {
													holder.mFollowView
															.setImageResource(R.drawable.ic_done_24dp);
													holder.mFollowView
															.setVisibility(View.GONE);

												} else {
													holder.mFollowView
															.setImageResource(R.drawable.ic_person_add_black_48dp);
													holder.mFollowView
															.setVisibility(View.VISIBLE);
												}

											}

										}

										@Override
										public void onCancelled(
												DatabaseError databaseError) {
										}
									};


									// Watches the current user's following entry for this person.
									DatabaseRefs.getUsersRef().child(currentUser)
											.child("following")
											.child(holder.mLenaPerson.getUid())
											.addValueEventListener(holder.mFollowingListener);
								}

								// On the current user's own row, the audio, video and GPS call
								// icons are hidden; on every other row they are shown.
								if ((DatabaseRefs.getLenaUid() != null)
										&& holder.mLenaPerson.getUid()
												.equalsIgnoreCase(DatabaseRefs.getLenaUid())) {
									if (holder.mAuthorAudioCallIcon != null)
										holder.mAuthorAudioCallIcon
												.setVisibility(View.GONE);
									if (holder.mAuthorVideoCallIcon != null)
										holder.mAuthorVideoCallIcon
												.setVisibility(View.GONE);
									if (holder.mAuthorGPSCallIcon != null)
										holder.mAuthorGPSCallIcon
												.setVisibility(View.GONE);

								} else {
									if (holder.mAuthorAudioCallIcon != null)
										holder.mAuthorAudioCallIcon
												.setVisibility(View.VISIBLE);
									if (holder.mAuthorVideoCallIcon != null)
										holder.mAuthorVideoCallIcon
												.setVisibility(View.VISIBLE);
									if (holder.mAuthorGPSCallIcon != null)
										holder.mAuthorGPSCallIcon
												.setVisibility(View.VISIBLE);
								}

							}
						}

						// Reached after each data change, including a missing snapshot.
						ViewCompat.setHasTransientState(view, false);

					}

					@Override
					public void onCancelled(DatabaseError databaseError) {

						ViewCompat.setHasTransientState(view, false);
					}

				};
				// The profile listener is attached under the people node for this uid.
				DatabaseRefs.getPeopleRef().child(uid)
						.addValueEventListener(vh.mLenaPersonListener);
			}

			ContactsContract.Contacts.getLookupUri(cursor.getLong(CONTACT_ID_INDEX),
					cursor.getString(LOOKUP_KEY_INDEX));
			// This position is captured by the checkbox listener below.
			final int position = cursor.getPosition();

			// Display the separator only for the first name of each section,
			// showing the current letter
			final int section = getSectionForPosition(position);
			// The separator is shown only on the first row of each section. For example, with rows
			// "Aba", "Adam" and "Bob", "Adam" at position 1 belongs to the section that starts at
			// 0, so its separator is hidden. "Bob" at 2 starts its own section and shows "B", the
			// first character of the name.
			final int nextSectionPosition = getPositionForSection(section);
			if (nextSectionPosition != position) {
				vh.mSeparator.setVisibility(View.GONE);
			} else {
				// show
				vh.mSeparator.setVisibility(View.VISIBLE);
				if (name != null)
					vh.mSeparatorText.setText(String.valueOf(name.charAt(0)));
			}

			// reloadRequired switches the rows into checkbox mode.
			if (reloadRequired) {
				vh.mCheckBox.setVisibility(View.VISIBLE);
				// The listener is replaced on every bind, so it always reports this row's current
				// position.
				vh.mCheckBox
						.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

							@Override
							public void onCheckedChanged(
									CompoundButton buttonView, boolean isChecked) {
								onItemCheckedChanged(vh, position, buttonView,
										isChecked);
							}
						});

				// setChecked runs after the listener is attached, so a change made here also
				// passes through onItemCheckedChanged with the same value.
				if (getListView().isItemChecked(position)) {
					vh.mCheckBox
							.setChecked(true);
				} else {
					vh.mCheckBox
							.setChecked(false);
				}
			} else {

				vh.mCheckBox
						.setVisibility(View.GONE);


			}

		}

		@Override
		public int getCount() {
			// A null or closed cursor reports 0 rows, so the list never reads from a closed
			// cursor.
			return getCursor() == null || getCursor().isClosed() ? 0 : super
					.getCount();
		}

		/**
		 * The following methods are necessary so that the adapter can scroll
		 * by letter
		 */
		@Override
		public int getPositionForSection(int sectionIndex) {

			// Returns 0 when there is no usable cursor, instead of querying the indexer.
			if ((getCursor() == null) || getCursor().isClosed()
					|| alphabetIndexer == null)
				return 0;
			return alphabetIndexer.getPositionForSection(sectionIndex);
		}

		@Override
		public int getSectionForPosition(int position) {

			if ((getCursor() == null) || getCursor().isClosed()
					|| alphabetIndexer == null)
				return 0;
			return alphabetIndexer.getSectionForPosition(position);
		}

		@Override
		public Object[] getSections() {
			return alphabetIndexer.getSections();
		}

		/*
		 * Inflates the contact cell and attaches its view holder @param context
		 * = context in which the list item is being used @param cursor = the
		 * Cursor containing the list of contacts @param parent = the parent
		 * view of the list item @return view in the correct state for bindView
		 * to be called
		 */
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// Each cell gets its holder as the view tag, and bindView and the Firebase listeners
			// rely on that tag.
			View view = inflater.inflate(R.layout.contact_cell, parent, false);
			final LenaPersonViewHolder holder = new LenaPersonViewHolder(view);
			holder.setupUI();
			// The click listener is wired only when the host is a LenaliActivity.
			if (getActivity() instanceof LenaliActivity) {
				holder.mListener = (LenaliActivity) getActivity();
			}

			if (!showActions) {
				LinearLayout llContactActions = (LinearLayout) view
						.findViewById(R.id.contact_actions);
				llContactActions.setVisibility(View.GONE);
			}
			view.setTag(holder);
			return view;
		}

		@Override
		public Cursor swapCursor(Cursor newCursor) {
			// The indexer is repointed before the base swap, so section lookups during the
			// rebinding that follows use the new cursor.
			alphabetIndexer.setCursor(newCursor);
			return super.swapCursor(newCursor);
		}

	}

	protected int getItemHeight() {
		final TypedValue tv = new TypedValue();
		// Resolves the theme's listPreferredItemHeight and converts it to pixels with the display
		// metrics; for example, 64dp at density 2.0 gives 128.
		getActivity().getTheme().resolveAttribute(
				android.R.attr.listPreferredItemHeight, tv, true);
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return (int) tv.getDimension(metrics);
	}

	public void ensureContactsPermission() {
		// A request is made if either the read or the write contacts permission is missing.
		if (ContextCompat.checkSelfPermission(getActivity(),
				Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED ||
				ContextCompat.checkSelfPermission(getActivity(),
						Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
			requestContactsPermission();
		}
	}

	protected void requestContactsPermission() {

		// Provide an additional rationale to the users if the permission was not
		// granted
		// and the user would benefit from additional context for the use of the
		// permission.
		// For example if the user has previously denied the permission.
		if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
				Manifest.permission.READ_CONTACTS) ||
				ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
						Manifest.permission.WRITE_CONTACTS)) {
			// The snackbar stays visible until OK is tapped, and the tap sends the same request
			// with code 1.
			Snackbar.make(footerSnack, R.string.contact_permission,
					Snackbar.LENGTH_INDEFINITE)
					.setAction(android.R.string.ok, new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							ActivityCompat.requestPermissions(getActivity(),
									CONTACT_PERMISSIONS, 1);
						}
					})
					.show();

		} else {
			// Contacts permission has not been granted yet. Request it directly.
			ActivityCompat.requestPermissions(getActivity(), CONTACT_PERMISSIONS, 1);
		}
	}
}
