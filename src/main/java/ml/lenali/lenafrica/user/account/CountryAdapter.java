/*
 * Shows a list of countries in a RecyclerView, one inflated fragment_country row per entry, and
 * reports the tapped row's country to a selection listener. Binding puts the country's flag
 * drawable on three views and its name on a text view. It also stores the Country on the holder,
 * so the click handler reads whatever that recycled row currently shows. setCountries swaps the
 * list that both binding and the item count read from.
 */
package ml.lenali.lenafrica.user.account;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import ml.lenali.lenafrica.R;

public class CountryAdapter extends RecyclerView.Adapter<CountryAdapter.CountryViewHolder> {

    /**
     * Source for binding and for the item count; size() is called on it directly, so it must be
     * non-null by the time getItemCount runs.
     */
    private List<CountryRegistry.Country> countries;
    /**
     * May be null, in which case row clicks do nothing.
     */
    private final CountryFragment.CountrySelectionListener listener;

    /**
     * Keeps the given list itself, not a copy, as the source for later getItemCount and
     * onBindViewHolder calls.
     */
    public void setCountries(List<CountryRegistry.Country> filteredCountries) {
        this.countries = filteredCountries;
    }

    public CountryAdapter(List<CountryRegistry.Country> countries, CountryFragment.CountrySelectionListener listener) {
        this.countries = countries;
        this.listener = listener;
    }

    @Override
    public CountryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView adds the row view itself; the parent is
        // passed only so the row's layout params resolve against it.
        View view = inflater.inflate(R.layout.fragment_country, parent, false);
        return new CountryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final CountryViewHolder holder, int position) {
        // Saving the bound country on the holder lets the click listener below read the current
        // item even after the holder is reused for another position.
        holder.country = countries.get(position);
        holder.flagInput.setBackgroundResource(countries.get(position).flagResId);
        holder.countryInput.setBackgroundResource(countries.get(position).flagResId);
        holder.flagImage.setImageResource(countries.get(position).flagResId);
        holder.nameText.setText(countries.get(position).name);

        // A fresh listener replaces the previous one on every bind, so a click always reports the
        // country last bound to that row.
        holder.rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onCountrySelected(holder.country);
            }
        });
    }

    @Override
    public int getItemCount() {
        return countries.size();
    }

    public class CountryViewHolder extends RecyclerView.ViewHolder {
        public CountryRegistry.Country country;

        public final View rowView;
        public final EditText flagInput;
        public final AutoCompleteTextView countryInput;
        public final CircleImageView flagImage;
        public final TextView nameText;

        public CountryViewHolder(View view) {
            super(view);
            rowView = view;

            flagInput = view.findViewById(R.id.flag);
            countryInput = view.findViewById(R.id.country);
            flagImage = view.findViewById(R.id.rounded_flag);
            nameText = view.findViewById(R.id.name);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + nameText.getText() + "'";
        }
    }
}
