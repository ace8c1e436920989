/*
 * Shows the registry's countries in a RecyclerView, with a search field in the fragment's own
 * toolbar. Each query change rebuilds a filtered list by a case- and accent-insensitive substring
 * match on the name, swaps it into the adapter and scrolls to the top. The host context must
 * implement CountrySelectionListener. onAttach enforces this, and the listener is handed to the
 * adapter when the view is built. The "column-count" argument picks a linear list or a grid.
 */
package ml.lenali.lenafrica.user.account;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

import ml.lenali.lenafrica.R;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link CountrySelectionListener}
 * interface.
 */
public class CountryFragment extends Fragment implements SearchView.OnQueryTextListener
{
    /**
     * Argument key read in onCreate to pick the list layout.
     */
    private static final String ARG_COLUMN_COUNT = "column-count";

    /**
     * Rebuilt as a new list on every filter pass. The adapter is then pointed at it.
     */
    private List<CountryRegistry.Country> filteredCountries;

    /**
     * Unfiltered source list. It stays null until onCreateView finds a RecyclerView, and
     * filterCountries does nothing while it is null.
     */
    private List<CountryRegistry.Country> countries;

    private RecyclerView recyclerView;

    private Toolbar toolbar;

    private FloatingActionButton fab;

    private CountryAdapter adapter;

    /**
     * Values of 1 or less give a single-column list.
     */
    private int columnCount = 1;

    /**
     * Set in onAttach and cleared in onDetach.
     */
    private CountrySelectionListener listener;

    private void setupToolbar(Toolbar toolbar)
    {
        toolbar.setTitle("Select your country");
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        // The back arrow defers to the host's back handling. In CountryActivity that returns the
        // country the screen was opened with.
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                getActivity().onBackPressed();
            }
        });
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem)
            {
                // Consumes clicks on the search item only. Other menu items are left unhandled.
                return menuItem.getItemId() == R.id.action_search;
            }
        });

        // The menu must be inflated before the search item can be found below. Otherwise findItem
        // returns null.
        toolbar.inflateMenu(R.menu.menu_country);

        SearchView searchView = (SearchView) MenuItemCompat.getActionView(toolbar.getMenu()
                                                                                 .findItem(R.id.action_search));
        // Keeps the search field expanded, so the user can type without first tapping an icon.
        searchView.setIconifiedByDefault(false);

        // Styles the text field inside the SearchView so it reads as white text with a light grey
        // hint on the toolbar.
        EditText searchEditText = searchView.findViewById(R.id.search_src_text);
        searchEditText.setTextColor(Color.WHITE);
        searchEditText.setHintTextColor(Color.LTGRAY);
        searchEditText.setHint(R.string.search_hint);

        int plateId = getResources().getIdentifier("android:id/search_plate", null, null);
        View searchPlate = searchView.findViewById(plateId);

        // Routes query changes and submits to onQueryTextChange and onQueryTextSubmit below.
        searchView.setOnQueryTextListener(this);
    }

    private void filterCountries(String query)
    {
        // Also covers a layout without a RecyclerView. In that case adapter and recyclerView were
        // never set either.
        if(countries == null)
        {
            return;
        }

        applyFilter(countries, query);
        adapter.setCountries(filteredCountries);
        adapter.notifyDataSetChanged();

        // Jumps back to the first row so the best match is visible after the list shrinks.
        recyclerView.scrollToPosition(0);
    }

    /**
     * Remove accents from the search query to allow for easier comparison
     */
    private void applyFilter(List<CountryRegistry.Country> countries, String query)
    {
        // NFD splits an accented letter into its base letter plus a combining mark, and the regex
        // then strips the marks. The same steps run on each name. For example, "Côte" becomes
        // "cote", so the query "cote" matches "Côte d'Ivoire".
        query = query.toLowerCase();
        query = Normalizer.normalize(query, Normalizer.Form.NFD);
        query = query.replaceAll("\\p{InCombiningDiacriticalMarks}+", "");

        // Source order is preserved. An empty query matches every name, because contains("") is
        // true, which restores the full list.
        filteredCountries = new ArrayList<>();
        for(CountryRegistry.Country country : countries)
        {
            String countryName = country.name.toLowerCase();
            countryName = Normalizer.normalize(countryName, Normalizer.Form.NFD);
            countryName = countryName.replaceAll("\\p{InCombiningDiacriticalMarks}+", "");

            if(countryName.contains(query))
            {
                filteredCountries.add(country);
            }
        }
    }

    /**
     * Monitor the search box for changes and perform a country filter based on matches
     */
    @Override
    public boolean onQueryTextChange(String newText)
    {
        filterCountries(newText);

        // Returning true marks the text change as handled.
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query)
    {
        filterCountries(query);

        // Stop the search view from handling the event
        return false;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // Throws when the host does not implement the listener, so the fragment cannot run without
        // a receiver for selections.
        if(context instanceof CountrySelectionListener)
        {
            listener = (CountrySelectionListener) context;
        } else
        {
            throw new RuntimeException(context.toString()
                            + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if(getArguments() != null)
        {
            // getInt gives 0 when arguments exist but lack the key. That 0 still falls into the
            // single-column branch.
            columnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_country_list, container, false);

        // Set the adapter
        if(view.findViewById(R.id.list) != null && view.findViewById(R.id.list) instanceof RecyclerView)
        {
            Context context = view.findViewById(R.id.list).getContext();
            recyclerView = view.findViewById(R.id.list);
            if(columnCount <= 1)
            {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else
            {
                // For example, a column count of 3 lays the countries out three per row.
                recyclerView.setLayoutManager(new GridLayoutManager(context, columnCount));
            }

            toolbar = view.findViewById(R.id.topToolbar);
            setupToolbar(toolbar);

            fab = view.findViewById(R.id.fab);
            fab.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    NavUtils.navigateUpFromSameTask(getActivity());
                }
            });

            // The button is wired to navigate up but starts hidden.
            fab.hide();

            // Holds the registry's own list object. Filtering builds new lists and never modifies
            // this one.
            countries = CountryRegistry.countries;
            // The adapter starts with the full list and later gets each filtered list through
            // setCountries.
            adapter = new CountryAdapter(countries, listener);
            recyclerView.setAdapter(adapter);
        }

        return view;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        listener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     * <p/>
     * See the Android Training lesson <a href=
     * "http://developer.android.com/training/basics/fragments/communicating.html"
     * >Communicating with Other Fragments</a> for more information.
     */
    public interface CountrySelectionListener
    {
        /**
         * CountryActivity implements this to return the picked country as its result.
         */
        void onCountrySelected(CountryRegistry.Country country);
    }
}
