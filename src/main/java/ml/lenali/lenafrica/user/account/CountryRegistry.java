/*
 * Parses lines of the form id,code into Country records. The records are kept in a static list and
 * in a map keyed by lowercased code, both shared across the process. Each name is the device
 * locale's display name for the code, and each flag is the drawable named after the code.
 */
package ml.lenali.lenafrica.user.account;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CountryRegistry {

    public static final List<Country> countries = new ArrayList<>();
    public static final Map<String, Country> countriesByCode = new HashMap<>();

    public static void loadCountries(Context context, String[] countryLines) {
        // Both collections are cleared first, so a reload replaces the old entries. A line that
        // throws partway leaves only the countries parsed before it.
        countries.clear();
        countriesByCode.clear();

        for (String line : countryLines) {
            String[] parts = line.split(",");
            addCountry(parseCountry(context, parts));
        }
    }

    private static void addCountry(Country country) {
        countries.add(country);
        // With duplicate codes the list keeps every entry, but the map keeps only the last.
        countriesByCode.put(country.code, country);
    }

    private static Country parseCountry(Context context, String[] parts) {
        // Example: "12,FR" gives id 12 and code "fr", and the flag is looked up as drawable/fr.
        // Only the code is trimmed, so " 12" makes parseInt throw, and a line without a comma
        // throws on parts[1].
        String code = parts[1].trim().toLowerCase();
        int countryId = Integer.parseInt(parts[0]);

        Locale locale = new Locale("", code);
        String name = locale.getDisplayCountry().trim();

        // getIdentifier returns 0 when no drawable of that name exists.
        int flagResId = context.getResources().getIdentifier(
                "drawable/" + code, "drawable", context.getPackageName());

        return new Country(countryId, code, name, flagResId);
    }

    public static class Country {
        public final int countryId;
        public final String code;
        public final String name;
        public final int flagResId;

        public Country(int countryId, String code, String name, int flagResId) {
            this.countryId = countryId;
            this.code = code;
            this.name = name;
            this.flagResId = flagResId;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
