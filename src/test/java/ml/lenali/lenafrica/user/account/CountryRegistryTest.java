/*
 * Loads the app's country-code string array into CountryRegistry and checks both the list and the
 * by-code map it fills: one country per array line, the dialing id and flag drawable for a code,
 * and the list index the number screen falls back to.
 */
package ml.lenali.lenafrica.user.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;

import ml.lenali.lenafrica.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CountryRegistryTest {

    @Test
    public void loadsOneCountryPerLineWithItsFlag() {
        Context context = RuntimeEnvironment.getApplication();
        String[] lines = context.getResources().getStringArray(R.array.country_codes_array);

        CountryRegistry.loadCountries(context, lines);

        // Equal sizes mean every array line became exactly one country, with none dropped or
        // merged.
        assertEquals(lines.length, CountryRegistry.countries.size());
        CountryRegistry.Country mali = CountryRegistry.countriesByCode.get("ml");
        assertEquals(223, mali.countryId);
        assertEquals(R.drawable.ml, mali.flagResId);
        // the number screen falls back to index 135
        assertEquals(mali, CountryRegistry.countries.get(135));
        assertEquals(R.drawable.fr, CountryRegistry.countriesByCode.get("fr").flagResId);
        assertNotEquals(0, R.drawable.fr);
        // A code with no drawable of the same name keeps flagResId 0, so the non-zero check on fr
        // keeps the fr assertion from passing on two zeros.
        assertEquals(0, CountryRegistry.countriesByCode.get("de").flagResId);
    }
}
