/*
 * An abstract list fragment that shows one of three tabbed data sets (left, middle, right), each
 * held in its own cursor field, in a single shared ListView. It also drives a toolbar whose menu
 * moves between browsing, searching and a multi-select state. onCreateView inflates the layout,
 * calls setupToolbar (which calls the subclass's onToolbarReady) and then initViews.
 * onActivityCreated clears the cursors, wires image-work pausing to scrolling and may load initial
 * data. Tab clicks restyle the toggles and set currentMode, and refreshCurrentMode then shows
 * either the list or that mode's empty view, depending on whether the mode's cursor is null.
 */
package ml.lenali.lenafrica.user.contact.ui;

import android.app.Dialog;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.ListFragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import ml.lenali.lenafrica.AppUtils;
import ml.lenali.lenafrica.LenaliActivity;
import ml.lenali.lenafrica.R;
import ml.lenali.lenafrica.cache.ImageWorker;

/**
 * Contact list fragment
 * 
 */
public abstract class BaseContactListFragment extends ListFragment{
	
	/**
	 * Bundle key under which onSaveInstanceState stores the search query and onCreate reads it
	 * back.
	 */
	private static final String QUERY = "query";
	
	/**
	 * Scroll target applied by restoreScrollPosition on resume; any negative value leaves the list
	 * where it is.
	 */
	protected int savedPosition;
	/**
	 * Position restored from saved state; while it is 0, onActivityCreated calls loadInitialData.
	 */
	protected int selectedItem = 0;
	/**
	 * Read from a boolean resource in onCreate; when true, onActivityCreated switches the list to
	 * single choice, but the visibility updates below set multiple choice again whenever the shown
	 * cursor is non-null.
	 */
	protected boolean hasTwoPanes;
	protected View formView;
	protected View progressView;
	/**
	 * Image worker paused while the list flings; when null, scroll state changes are ignored.
	 */
	protected ImageWorker scrollListener;
	/**
	 * Bundle key for the checked list position, saved only together with a non-empty query.
	 */
	private static final String SELECTED_ITEM = "ml.lenali.lenafrica.user.contact.ui.SELECTED_ITEM";
	
	/**
	 * Set to true when delete mode is entered or the action bar is reset, just before the current
	 * mode is redrawn.
	 */
	protected boolean reloadRequired;
	/**
	 * Set to true only when the query text really differs from searchQuery, right before
	 * onQueryChanged runs.
	 */
	protected boolean queryChanged;
	/**
	 * Current filter text; null means no filter, because empty input is stored as null rather than
	 * "".
	 */
	protected String searchQuery;
	
	/**
	 * One cursor per tab; a null cursor makes that tab show its empty view and hides the shared
	 * list.
	 */
	protected Cursor leftCursor;
	protected Cursor middleCursor;
	protected Cursor rightCursor;
	
	/**
	 * Holds one of the MODE_ constants; any other value makes refreshCurrentMode do nothing.
	 */
	protected int currentMode;

	/**
	 * Called from onCreateView after the toolbar and add button are found and before the toggle
	 * buttons are looked up.
	 */
	public abstract void initViews(View v);
	/**
	 * Called by setupToolbar after the menu click listener is set; the search view lookup that
	 * follows expects the bar's menu to contain action_search by then.
	 */
	protected abstract void onToolbarReady(Toolbar toolbar);
	/**
	 * Called after every distinct query change and again when the search view closes with
	 * searchQuery already null.
	 */
	protected abstract void onQueryChanged();
	protected abstract void loadInitialData();
	protected abstract void applySearchFilter();
	/**
	 * Select all and unselect all call this first and setItemsChecked second, with the same value.
	 */
	public abstract void setAllItemsChecked(Boolean c);
	protected abstract void setItemsChecked(boolean checked);
	
	protected SearchView searchView;
	protected TextView leftEmptyView;
	protected TextView middleEmptyView;
	protected TextView rightEmptyView;
	protected CardView topCard;
	protected Toolbar topToolbar;
	protected Toolbar toolbar;
	protected View topTogglebar;
	protected AppCompatEditText nameInput;
	protected FloatingActionButton groupPictureButton;
	protected ToggleButton leftToggle;
	protected ToggleButton middleToggle;
	protected ToggleButton rightToggle;
	protected LinearLayout footerSnack;
	protected FloatingActionButton addButton;
	
	/**
	 * Drawable resource ids placed on the toggles by the select*Tab methods; an id of 0 means no
	 * drawable in that position.
	 */
	protected int leftCheckedIcon;
	protected int leftUncheckedIcon;
	protected int middleCheckedIcon;
	protected int middleUncheckedIcon;
	protected int rightCheckedIcon;
	protected int rightUncheckedIcon;
	protected int rightUncheckedBottomIcon;
	protected int rightCheckedBottomIcon;
	
	/**
	 * These values must match the literal 0, 1 and 2 used by onCreateView and the select*Tab
	 * methods.
	 */
	private static final int MODE_LEFT = 0;
	private static final int MODE_MIDDLE = 1;
	private static final int MODE_RIGHT = 2;
	
	/**
	 * Show only left mode.
	 */
	public void showLeftMode() {
		// Shows the list or the left empty view, then hides the other two empty views as
		// INVISIBLE, so they keep their layout space.
		updateLeftVisibility();
		middleEmptyView.setVisibility(TextView.INVISIBLE);
		rightEmptyView.setVisibility(TextView.INVISIBLE);
		currentMode = MODE_LEFT;
	}
	
	/**
	 * Sets up the toolbar menu and its search view
	 * @param bar
	 */
	protected void setupToolbar(Toolbar bar) {
		
		// Replaces the toolbar's overflow icon with a white one.
		Drawable overflow = ContextCompat.getDrawable(this.getActivity(), R.drawable.ic_more_vert_white_24dp);
		bar.setOverflowIcon(overflow);
		
		
		// Each case switches the menu between the browse, search and selection states by changing
		// item visibility; findItem checks skip items the subclass menu lacks.
		bar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
        	
            @Override
            public boolean onMenuItemClick(MenuItem item) {
            	
            	switch(item.getItemId())
            	{
	        		// Enters the selection state with everything checked: cancel, unselect all and
	        		// done become visible.
	        		case R.id.action_select_all:
	        			
	        			if (toolbar.getMenu().findItem(R.id.action_search) != null)
	        				toolbar.getMenu().findItem(R.id.action_search).setVisible(false);
	        			if (toolbar.getMenu().findItem(R.id.action_delete) != null)
	        				toolbar.getMenu().findItem(R.id.action_delete).setVisible(false);
	        			if (toolbar.getMenu().findItem(R.id.action_cancel) != null)
	        				toolbar.getMenu().findItem(R.id.action_cancel).setVisible(true);
	        			if (toolbar.getMenu().findItem(R.id.action_select_all) != null)
	        				toolbar.getMenu().findItem(R.id.action_select_all).setVisible(false);
	        			if (toolbar.getMenu().findItem(R.id.action_unselect_all) != null)
	        				toolbar.getMenu().findItem(R.id.action_unselect_all).setVisible(true);
	        			if (toolbar.getMenu().findItem(R.id.action_done) != null)
	        				toolbar.getMenu().findItem(R.id.action_done).setVisible(true);
	        			
	        			// Checks all rows first, then lets the subclass update its own check
	        			// state.
	        			setAllItemsChecked(true);
	        			setItemsChecked(true);
	        			return true;
	        		// Stays in the selection state but unchecks every row, swapping unselect all
	        		// for select all.
	        		case R.id.action_unselect_all:
	        			if (toolbar.getMenu().findItem(R.id.action_search) != null)
	        				toolbar.getMenu().findItem(R.id.action_search).setVisible(false);
	        			if (toolbar.getMenu().findItem(R.id.action_delete) != null)
	        				toolbar.getMenu().findItem(R.id.action_delete).setVisible(false);
	        			if (toolbar.getMenu().findItem(R.id.action_cancel) != null)
	        				toolbar.getMenu().findItem(R.id.action_cancel).setVisible(true);
	        			if (toolbar.getMenu().findItem(R.id.action_select_all) != null)
	        				toolbar.getMenu().findItem(R.id.action_select_all).setVisible(true);
	        			if (toolbar.getMenu().findItem(R.id.action_unselect_all) != null)
	        				toolbar.getMenu().findItem(R.id.action_unselect_all).setVisible(false);
	        			if (toolbar.getMenu().findItem(R.id.action_done) != null)
	        				toolbar.getMenu().findItem(R.id.action_done).setVisible(true);
	        			
	        			setAllItemsChecked(false);
	        			setItemsChecked(false);
	        			return true;
	        		// Enters the selection state with nothing checked, hides the top card and
	        		// flags a reload before redrawing the current mode.
	        		case R.id.action_delete:
	        			if (toolbar.getMenu().findItem(R.id.action_search) != null)
	        				toolbar.getMenu().findItem(R.id.action_search).setVisible(false);
	        			if (toolbar.getMenu().findItem(R.id.action_delete) != null)
	        				toolbar.getMenu().findItem(R.id.action_delete).setVisible(false);
	        			if (toolbar.getMenu().findItem(R.id.action_cancel) != null)
	        				toolbar.getMenu().findItem(R.id.action_cancel).setVisible(true);
	        			if (toolbar.getMenu().findItem(R.id.action_select_all) != null)
	        				toolbar.getMenu().findItem(R.id.action_select_all).setVisible(true);
	        			if (toolbar.getMenu().findItem(R.id.action_unselect_all) != null)
	        				toolbar.getMenu().findItem(R.id.action_unselect_all).setVisible(false);
	        			if (toolbar.getMenu().findItem(R.id.action_done) != null)
	        				toolbar.getMenu().findItem(R.id.action_done).setVisible(true);
	        			
	        			
	        				topCard.setVisibility(TextView.GONE);
	        			setAllItemsChecked(false);
	        			reloadRequired = true;
	        			refreshCurrentMode();
	        			return true;
	        		// Leaves the selection state and restores the browse menu and the top card
	        		// without asking.
	        		case R.id.action_cancel:
	        			resetMenuItems();
	        			showTopCard();
	        			refreshCurrentMode();
	        			return true;
	        		case R.id.action_done:
	        			//count items still checked
	        			int itemsChecked = AppUtils.getCheckedCount(getListView());
	        			if (itemsChecked == 0) {
	        				resetMenuItems();
	        				showTopCard();
	        				refreshCurrentMode();
	        				return true;
	        			}
	        			
	        			// If the activity has no instance, no dialog appears and the menu stays in
	        			// the selection state, though the click still counts as handled.
	        			if (LenaliActivity.isInstantiated()) {
	        				
	        				// The dialog comes from the activity and must contain views with the
	        				// delete and cancel ids, or the listener calls below fail.
	        				final Dialog dialog = LenaliActivity.getInstance().createMessageDialog(getString(R.string.delete_text));
	        				Button deleteButton = dialog.findViewById(R.id.delete);
	        				Button cancelButton = dialog.findViewById(R.id.cancel);
	        				deleteButton.setOnClickListener(new View.OnClickListener() {
	        					
	        					@Override
	        					public void onClick(View view) {
	        						// Confirming resets the menu, redraws the current mode, closes
	        						// the dialog and shows the top card again.
	        						resetMenuItems();
	        						refreshMode();
	        						dialog.dismiss();
	        						showTopCard();
	        					}
	        				});
	        				// Declining does the same steps as confirming, redrawing after the
	        				// dialog is dismissed.
	        				cancelButton.setOnClickListener(new View.OnClickListener() {
	        					
	        					@Override
	        					public void onClick(View view) {
	        						resetMenuItems();
	        						dialog.dismiss();
	        						showTopCard();
	        						refreshCurrentMode();
	        					}
	        				});
	        				
	        				dialog.show();
	        			}
	        			return true;
	        		// Hides every action while the search view expands; the top card and add
	        		// button are hidden by the search click listener below.
	        		case R.id.action_search:
	        			if (toolbar.getMenu().findItem(R.id.action_search) != null)
	        				toolbar.getMenu().findItem(R.id.action_search).setVisible(false);
	        			if (toolbar.getMenu().findItem(R.id.action_delete) != null)
	        				toolbar.getMenu().findItem(R.id.action_delete).setVisible(false);
	        			if (toolbar.getMenu().findItem(R.id.action_cancel) != null)
	        				toolbar.getMenu().findItem(R.id.action_cancel).setVisible(false);
	        			if (toolbar.getMenu().findItem(R.id.action_select_all) != null)
	        				toolbar.getMenu().findItem(R.id.action_select_all).setVisible(false);
	        			if (toolbar.getMenu().findItem(R.id.action_unselect_all) != null)
	        				toolbar.getMenu().findItem(R.id.action_unselect_all).setVisible(false);
	        			if (toolbar.getMenu().findItem(R.id.action_done) != null)
	        				toolbar.getMenu().findItem(R.id.action_done).setVisible(false);
	        			return true;
            	}
                // Unknown item ids return false so other menu handling can still run.
                return false;
            }
        });
		
		onToolbarReady(bar);

		// Disables done before the menu is reset, so done is both hidden and disabled in the
		// browse state.
		if (toolbar.getMenu().findItem(R.id.action_done) != null)
			toolbar.getMenu().findItem(R.id.action_done).setEnabled(false);
		
		// Starts in the browse state: search and delete are visible, and every other action is
		// hidden.
		resetMenuItems();
		
		// Takes the search view from the bar's action_search item, so that item must carry a
		// SearchView action view.
		searchView = (SearchView) MenuItemCompat.getActionView(bar.getMenu().findItem(R.id.action_search));

		// The search view starts collapsed to its icon; onResume uses this iconified state to
		// decide whether the top card is shown.
		searchView.setIconifiedByDefault(true);

		// hide the top card and add button while the search view is open
		searchView.setOnSearchClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				topCard.setVisibility(TextView.GONE);
				addButton.setVisibility(View.GONE);
				if (toolbar.getMenu().findItem(R.id.action_delete) != null)
					toolbar.getMenu().findItem(R.id.action_delete).setVisible(false);
			}
		});
		
    	// On close, restores the top card, add button and delete action, then clears the filter.
    	searchView.setOnCloseListener(new SearchView.OnCloseListener() {

			@Override
    		public boolean onClose() {
				topCard.setVisibility(TextView.VISIBLE);
				addButton.setVisibility(View.VISIBLE);
				
				if (toolbar.getMenu().findItem(R.id.action_delete) != null)
					toolbar.getMenu().findItem(R.id.action_delete).setVisible(true);
				// The filter is applied while searchQuery still holds the old text; only
				// afterwards is it cleared and the subclass told of the change.
				if (!TextUtils.isEmpty(searchQuery)) {
					applySearchFilter();
				}
				searchQuery = null;
				onQueryChanged();
	    		
	    		// Returning false lets the SearchView clear its text and collapse as it normally
	    		// does.
	    		return false;
    		}

    	});
    	searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
    		
    		// called when the user submits the query
        	@Override
        	public boolean onQueryTextSubmit(String query) {
        		// Returning false leaves submit handling to the SearchView itself.
        		return false;
        	}

        	// called when the query string is changed
        	@Override
        	public boolean onQueryTextChange(String newText) {
        		// Empty input becomes null, so an empty box and no query compare as equal. For
        		// example, after typing "ann", clearing the box gives filter null; searchQuery
        		// "ann" does not equal null, so searchQuery becomes null and onQueryChanged runs.
        		String filter = !TextUtils.isEmpty(newText) ? newText : null;
        		
        		// don't do anything if the filter is empty
        		if (searchQuery == null && filter == null) {
        			return true;
        		}
        		
        		// don't do anything if the new filter is the same as current filter
        		if (searchQuery != null && searchQuery.equals(filter)) {
        			return true;
        		}
        		
        		// update filter
        		searchQuery = filter;
        		queryChanged = true;
        		onQueryChanged();

        		// Returning false after a real change lets the SearchView apply its default
        		// handling.
        		return false;
        	}
        });
    	
    	// Styles the SearchView's inner text field and plate with white text, a light gray hint
    	// and a custom background.
    	EditText searchText = searchView.findViewById(R.id.search_src_text);
    	searchText.setTextColor(Color.WHITE); 
    	searchText.setHintTextColor(Color.LTGRAY);
    	searchText.setHint(R.string.search_hint);
    	searchView.findViewById(R.id.search_plate).setBackgroundResource(R.drawable.searchcolor);
    	//assure search button set
    	searchView.setSubmitButtonEnabled(true);
    	// Replacing the go button's click listener means tapping it never reaches
    	// onQueryTextSubmit.
    	searchView.findViewById(R.id.search_go_btn).setOnClickListener(new View.OnClickListener() {

		    @Override
		    public void onClick(View view) {
		    	//intentionally does nothing
		    }
		});
	}
	
	/**
	 * Show only middle mode.
	 */
	public void showMiddleMode() {
		// Mirrors showLeftMode for the middle tab: it updates the shared list first, then hides
		// the other empty views.
		updateMiddleVisibility();
		
		leftEmptyView.setVisibility(TextView.INVISIBLE);
		rightEmptyView.setVisibility(TextView.INVISIBLE);
		
		currentMode = MODE_MIDDLE;
	}
	
	/**
	 * sets the visibility of the left mode state
	 */
	protected void updateLeftVisibility() {
		// The three tabs share one ListView, so each update both shows or hides that list and
		// turns multiple choice back on when data exists.
		if (leftCursor == null) {
			leftEmptyView.setVisibility(TextView.VISIBLE);
			getListView().setVisibility(ListView.GONE);
		} else {
			leftEmptyView.setVisibility(TextView.GONE);
			getListView().setVisibility(ListView.VISIBLE);
			getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		}
	}
	
	/**
	 * sets the visibility of the middle mode state
	 */
	protected void updateMiddleVisibility() {
		if (middleCursor == null) {
			middleEmptyView.setVisibility(TextView.VISIBLE);
			getListView().setVisibility(ListView.GONE);
		} else {
			middleEmptyView.setVisibility(TextView.GONE);
			getListView().setVisibility(ListView.VISIBLE);
			getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		}
	}
	
	/**
	 * sets the visibility of the right mode state
	 */
	protected void updateRightVisibility() {
		if (rightCursor == null) {
			rightEmptyView.setVisibility(TextView.VISIBLE);
			getListView().setVisibility(ListView.GONE);
		} else {
			rightEmptyView.setVisibility(TextView.GONE);
			getListView().setVisibility(ListView.VISIBLE);
			getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		}
	}
	
	/**
	 * Show right mode.
	 */
	public void showRightMode() {	
		// Mirrors showLeftMode for the right tab.
		updateRightVisibility();
		
		leftEmptyView.setVisibility(TextView.INVISIBLE);
		middleEmptyView.setVisibility(TextView.INVISIBLE);
		
		currentMode = MODE_RIGHT;
	}
	
	/**
	 * Reset action bar menu items to default state
	 */
	public void resetActionBar() {
		// Unlike resetMenuItems, this also hides delete, shows the top card and flags a reload
		// before redrawing.
		if (toolbar.getMenu().findItem(R.id.action_search) != null)
			toolbar.getMenu().findItem(R.id.action_search).setVisible(true);
		if (toolbar.getMenu().findItem(R.id.action_delete) != null)
			toolbar.getMenu().findItem(R.id.action_delete).setVisible(false);
		if (toolbar.getMenu().findItem(R.id.action_cancel) != null)
			toolbar.getMenu().findItem(R.id.action_cancel).setVisible(false);
		if (toolbar.getMenu().findItem(R.id.action_select_all) != null)
			toolbar.getMenu().findItem(R.id.action_select_all).setVisible(false);
		if (toolbar.getMenu().findItem(R.id.action_unselect_all) != null)
			toolbar.getMenu().findItem(R.id.action_unselect_all).setVisible(false);
		if (toolbar.getMenu().findItem(R.id.action_done) != null)
			toolbar.getMenu().findItem(R.id.action_done).setVisible(false);
		topCard.setVisibility(TextView.VISIBLE);
		reloadRequired = true;
		refreshCurrentMode();
	}
	
	
	/**
	 * Restores the saved scroll position of the list
	 */
	public void restoreScrollPosition() {
		// A position of 0 scrolls to the top; the item is aligned with the list's top edge.
		if (savedPosition >= 0) {
			getListView().setSelectionFromTop(savedPosition, 0);
		}
	}
	
	/**
	 * Makes the top card visible
	 */
	public void showTopCard() {
		topCard.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Refreshes the current mode
	 */
	public void refreshMode() {
		// Only delegates, so callers may use either name with the same effect.
		refreshCurrentMode();
	}
	
	/**
	 * Refreshes the current mode
	 */
	public void refreshCurrentMode() {
		// Re-runs the show method for the stored mode, which recomputes list and empty view
		// visibility from the cursors.
		switch (currentMode) {
		case MODE_LEFT:
			showLeftMode();
			break;
		case MODE_MIDDLE:
			showMiddleMode();
			break;
		case MODE_RIGHT:
			showRightMode();
			break;
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Clears every cursor, so each tab shows its empty view until the subclass supplies data.
		rightCursor = null;
		middleCursor = null;
		leftCursor = null;
		
		// Pauses image work only during a fling; any other scroll state resumes it.
		getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
					if (scrollListener == null) {
						return;
					}
					// Pause work while flinging
					scrollListener.setPauseWork(true);
				} else {
					if (scrollListener == null) {
						return;
					}
					scrollListener.setPauseWork(false);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
				
			
		});
		
		// Single selection when there are two panes
		if (hasTwoPanes) {
			getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		}
		
		// No restored selection, or a restored selection of 0, triggers the initial load; a
		// restored position such as 3 skips it here.
		if (selectedItem == 0)
			loadInitialData();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read before the views exist so that onActivityCreated can pick the list's choice mode.
		hasTwoPanes = getResources().getBoolean(R.bool.has_two_panes);
		// Restores the query and checked position; the position defaults to 0 when the bundle
		// lacks it.
		if (savedInstanceState != null) {
			searchQuery = savedInstanceState.getString(QUERY);
			selectedItem = savedInstanceState.getInt(SELECTED_ITEM, 0);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.fragment_lenacontacts_list,
				container, false);

		getArguments();
		
		leftEmptyView = v.findViewById(R.id.no_left_items);
		middleEmptyView = v.findViewById(R.id.no_middle_items);
		rightEmptyView = v.findViewById(R.id.no_right_items);
		topCard = v.findViewById(R.id.top_card);
		topToolbar = v.findViewById(R.id.topToolbar);
		nameInput = v.findViewById(R.id.name);
		groupPictureButton = v.findViewById(R.id.group_picture);

		// The toolbar field must be set before setupToolbar, because its listeners and its done
		// and reset steps read the field rather than the parameter.
		toolbar = v.findViewById(R.id.toolbar);
		setupToolbar(toolbar);
		
		topTogglebar = v.findViewById(R.id.topTogglebar);
		addButton = v.findViewById(R.id.fab);
		
		// Subclass views are set up after the toolbar and add button exist but before the toggles
		// are styled.
		initViews(v);

		footerSnack = v.findViewById(R.id.footerSnack);
		
		formView = v.findViewById(R.id.content_form);
		progressView = v.findViewById(R.id.content_progress);

		// Starts on the left tab, which matches the checked styling given to the left toggle
		// below.
		currentMode = 0;
		
		//TOGGLE TABS
		leftToggle = v.findViewById(R.id.toggle_button_left);
		leftToggle.setBackgroundResource(R.drawable.shape_toggleleft_checked);
		leftToggle.setTextColor(Color.BLACK);
		
		middleToggle = v.findViewById(R.id.toggle_button_middle);
		middleToggle.setBackgroundResource(R.drawable.shape_toggleleft_unchecked);
		middleToggle.setTextColor(Color.WHITE);
		
		rightToggle = v.findViewById(R.id.toggle_button_right);
		rightToggle.setBackgroundResource(R.drawable.shape_toggleleft_unchecked);
		rightToggle.setTextColor(Color.WHITE);
		
		// Each toggle only forwards to its select method, which ignores clicks on the tab already
		// shown.
		leftToggle.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				selectLeftTab();
			}
		});
		middleToggle.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				selectMiddleTab();
			}
		});
		rightToggle.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				selectRightTab();
			}
		});
		
		return v;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Redraws the current tab; the top card is shown only while the search view is collapsed.
		refreshMode();
		if (searchView != null) {
    		topCard.setVisibility(searchView.isIconified() ? View.VISIBLE : View.GONE);
    	}
		
		restoreScrollPosition();
	}
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The query and checked position are saved only when a query is non-empty, so with no
        // query selectedItem comes back as 0 and the initial load runs again.
        if (!TextUtils.isEmpty(searchQuery)) {
            outState.putString(QUERY, searchQuery);
            // Uses the live list when a view exists, otherwise the last restored value; in
            // multiple-choice mode the list reports INVALID_POSITION and nothing is saved.
            int checked = getView() != null ? getListView().getCheckedItemPosition() : selectedItem;
            if (checked != ListView.INVALID_POSITION)
                outState.putInt(SELECTED_ITEM, checked);
        }
    }
	
	
	/**
	 * Browse state: search and delete are shown and the selection actions are hidden, while the
	 * top card and the data stay as they are.
	 */
	protected void resetMenuItems() {
		if (toolbar.getMenu().findItem(R.id.action_search) != null)
			toolbar.getMenu().findItem(R.id.action_search).setVisible(true);
		if (toolbar.getMenu().findItem(R.id.action_delete) != null)
			toolbar.getMenu().findItem(R.id.action_delete).setVisible(true);
		if (toolbar.getMenu().findItem(R.id.action_cancel) != null)
			toolbar.getMenu().findItem(R.id.action_cancel).setVisible(false);
		if (toolbar.getMenu().findItem(R.id.action_select_all) != null)
			toolbar.getMenu().findItem(R.id.action_select_all).setVisible(false);
		if (toolbar.getMenu().findItem(R.id.action_unselect_all) != null)
			toolbar.getMenu().findItem(R.id.action_unselect_all).setVisible(false);
		if (toolbar.getMenu().findItem(R.id.action_done) != null)
			toolbar.getMenu().findItem(R.id.action_done).setVisible(false);
	}
	
	/**
	 * Returns early if the left tab is already shown; otherwise it restyles all three toggles,
	 * with the left one checked and its icon on top.
	 */
	protected void selectLeftTab() {
		if (currentMode ==  0) {
			return;
		}
		
		leftToggle.setBackgroundResource(R.drawable.shape_toggleleft_checked);
        leftToggle.setTextColor(Color.BLACK);
        leftToggle.setCompoundDrawablesWithIntrinsicBounds( 0, leftCheckedIcon, 0, 0);
        middleToggle.setBackgroundResource(R.drawable.shape_togglemiddle_unchecked);
        middleToggle.setTextColor(Color.WHITE);
        middleToggle.setCompoundDrawablesWithIntrinsicBounds( 0, middleUncheckedIcon, 0, 0);
        rightToggle.setBackgroundResource(R.drawable.shape_toggleright_unchecked);
        rightToggle.setTextColor(Color.WHITE);
        // The right toggle carries both a top and a bottom drawable, picked by its checked state.
        rightToggle.setCompoundDrawablesWithIntrinsicBounds( 0, rightUncheckedIcon, 0, rightUncheckedBottomIcon);
    
        currentMode = 0;
        refreshMode();
	}
	
	/**
	 * Same pattern as selectLeftTab, with the middle toggle checked.
	 */
	protected void selectMiddleTab() {
		if (currentMode ==  1) {
			return;
		}
		
		leftToggle.setBackgroundResource(R.drawable.shape_toggleleft_unchecked);
        leftToggle.setTextColor(Color.WHITE);
        leftToggle.setCompoundDrawablesWithIntrinsicBounds( 0, leftUncheckedIcon, 0, 0);
        middleToggle.setBackgroundResource(R.drawable.shape_togglemiddle_checked);
        middleToggle.setTextColor(Color.BLACK);
        middleToggle.setCompoundDrawablesWithIntrinsicBounds( 0, middleCheckedIcon, 0, 0);
        rightToggle.setBackgroundResource(R.drawable.shape_toggleright_unchecked);
        rightToggle.setTextColor(Color.WHITE);
        rightToggle.setCompoundDrawablesWithIntrinsicBounds( 0, rightUncheckedIcon, 0, rightUncheckedBottomIcon);
     
        currentMode = 1;
        refreshCurrentMode();
	}
	
	/**
	 * Same pattern as selectLeftTab, with the right toggle checked and its checked bottom icon
	 * shown.
	 */
	protected void selectRightTab() {
		if (currentMode ==  2) {
			return;
		}
		
		leftToggle.setBackgroundResource(R.drawable.shape_toggleleft_unchecked);
        leftToggle.setTextColor(Color.WHITE);
        leftToggle.setCompoundDrawablesWithIntrinsicBounds( 0, leftUncheckedIcon, 0, 0);
        middleToggle.setBackgroundResource(R.drawable.shape_togglemiddle_unchecked);
        middleToggle.setTextColor(Color.WHITE);
        middleToggle.setCompoundDrawablesWithIntrinsicBounds( 0, middleUncheckedIcon, 0, 0);
        rightToggle.setBackgroundResource(R.drawable.shape_toggleright_checked);
        rightToggle.setTextColor(Color.BLACK);
        rightToggle.setCompoundDrawablesWithIntrinsicBounds( 0, rightCheckedIcon, 0, rightCheckedBottomIcon);
     
        currentMode = 2;
        refreshCurrentMode();
	}
}
