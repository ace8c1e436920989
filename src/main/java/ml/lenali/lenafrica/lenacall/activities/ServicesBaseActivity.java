/*
 * Base activity whose onCreate calls the application's request executor getter and the
 * user-preference singleton and builds a GooglePlayServicesHelper before subclasses run their own
 * onCreate code.
 */
package ml.lenali.lenafrica.lenacall.activities;

import android.os.Bundle;

import ml.lenali.lenafrica.BaseCompatActivity;
import ml.lenali.lenafrica.LenaliApplication;
import ml.lenali.lenafrica.core.gcm.GooglePlayServicesHelper;
import ml.lenali.lenafrica.preferences.UserPreference;

public abstract class ServicesBaseActivity extends BaseCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The returned executor and preference instance are discarded; only the calls themselves
        // matter here.
        LenaliApplication.getInstance().getRequestExecutor();
        UserPreference.getInstance();
        new GooglePlayServicesHelper();
    }
}
