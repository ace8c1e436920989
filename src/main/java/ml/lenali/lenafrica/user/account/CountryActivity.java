/*
 * Hosts the country picker and hands the chosen country back to whichever screen started it, as a
 * result intent. When the fragment reports a pick, the name, code and id go under the keys "name",
 * "zip" and "code". A back press instead returns the values this activity was launched with. Both
 * paths add audio hint extras when the session holds a local language, and both finish with
 * RESULT_OK.
 */
package ml.lenali.lenafrica.user.account;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import ml.lenali.lenafrica.BaseCompatActivity;
import ml.lenali.lenafrica.R;

public class CountryActivity extends BaseCompatActivity implements
        CountryFragment.CountrySelectionListener {

    @Override
    public void onCountrySelected(CountryRegistry.Country country)
    {
        Intent returnIntent = new Intent();

        // The keys don't follow the field names: "zip" carries country.code and "code" carries
        // countryId. The caller reads them by these keys.
        returnIntent.putExtra("name", country.name);
        returnIntent.putExtra("zip", country.code);
        returnIntent.putExtra("code", country.countryId);

        // The audio extras are added only when the session has a non-null "lena_local_language".
        // Otherwise the result holds just the three country values.
        String language = (String) session.getObject("lena_local_language");
        if(language != null)
        {
            returnIntent.putExtra("audio_type", "resource");
            returnIntent.putExtra("audio_resource_prefix", "setup_country_flag_");
        }

        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    @Override
    public void onBackPressed()
    {
        Intent returnIntent = new Intent();

        // Back returns the values from the launching intent unchanged, so the caller gets its
        // previous choice back.
        returnIntent.putExtra("name", getIntent().getStringExtra("name"));
        returnIntent.putExtra("zip", getIntent().getStringExtra("zip"));
        // Falls back to 135 when the launching intent has no "code" extra.
        returnIntent.putExtra("code", getIntent().getIntExtra("code", 135));

        String language = (String) session.getObject("lena_local_language");
        if(language != null)
        {
            returnIntent.putExtra("audio_type", "resource");
            returnIntent.putExtra("audio_resource_prefix", "setup_country_flag_");
        }

        // Back also reports RESULT_OK rather than a cancel, so the caller always receives a
        // country in the result.
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_country);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if(getSupportActionBar() != null)
        {
            // The toolbar is registered as the action bar and then hidden. The fragment draws its
            // own toolbar.
            getSupportActionBar().hide();
        }

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
}
