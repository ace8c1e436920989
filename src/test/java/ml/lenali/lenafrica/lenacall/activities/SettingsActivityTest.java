/*
 * Checks the call quality settings screen. It is reached through the system's
 * ACTION_APPLICATION_PREFERENCES intent and lists rows for video bitrate, audio bitrate and frame
 * rate. Edits made with the seek bars and the frame-rate dialog are stored and shown again by a
 * new instance. They also reach QBRTCMediaConfig's static fields when calls are signed in. A video
 * bitrate of zero is turned back into 1000, both in the stored preference and in the row's
 * summary.
 */
package ml.lenali.lenafrica.lenacall.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quickblox.videochat.webrtc.QBRTCMediaConfig;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import ml.lenali.lenafrica.LenaliTestBase;
import ml.lenali.lenafrica.R;

public class SettingsActivityTest extends LenaliTestBase {

    @Test
    public void showsCallQualityAndKeepsAChange() throws Exception {
        setUpUser("+22370100020", "Awa");
        // The app's own settings, as the system's app-info page opens them.
        Intent entry = new Intent(Intent.ACTION_APPLICATION_PREFERENCES).setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The manifest must route this intent to SettingsActivity, or resolveActivity finds
        // another activity or none.
        assertEquals(SettingsActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(entry, 0).activityInfo.name);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, entry).setup().get();
        idle();
        // texts walks every row, so a label anywhere in the list counts.
        List<String> shown = texts(list(settings));
        assertTrue(shown.contains("Video bitrate (kbps)"));
        assertTrue(shown.contains("Audio bitrate (kbps)"));
        assertTrue(shown.contains("Video frame rate"));

        // Rows are taken by position: 0 is video bitrate, 1 is audio bitrate and 2 is frame rate,
        // so the screen's row order matters.
        SeekBar videoBitrate = list(settings).getChildAt(0).findViewById(R.id.preference_seekbar);
        assertEquals(1000, videoBitrate.getProgress());
        videoBitrate.setProgress(800);
        // setProgress alone does not raise onStopTrackingTouch, so the listener is called by hand
        // as if a drag had ended.
        shadowOf(videoBitrate).getOnSeekBarChangeListener().onStopTrackingTouch(videoBitrate);
        SeekBar audioBitrate = list(settings).getChildAt(1).findViewById(R.id.preference_seekbar);
        audioBitrate.setProgress(64);
        shadowOf(audioBitrate).getOnSeekBarChangeListener().onStopTrackingTouch(audioBitrate);
        // A click on row 2 opens the frame-rate dialog, and its text field is the standard
        // android.R.id.edit.
        list(settings).performItemClick(list(settings).getChildAt(2), 2, 2);
        AlertDialog frameRate = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) frameRate.findViewById(android.R.id.edit)).setText("24");
        frameRate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        settings.finish();

        // A new instance reads from storage, so seeing 800 here shows the change was kept, not
        // only displayed.
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
        SeekBar shown2 = list(again).getChildAt(0).findViewById(R.id.preference_seekbar);
        assertEquals(800, shown2.getProgress());

        // A call set up after the change gets the new values.
        signInToCalls();
        assertEquals(800, media("videoStartBitrate"));
        assertEquals(64, media("audioStartBitrate"));
        assertEquals(24, media("videoFps"));
    }

    @Test
    public void videoBitrateOfZeroGoesBackToTheDefault() {
        setUpUser("+22370100021", "Awa");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();

        View row = list(settings).getChildAt(0);
        SeekBar videoBitrate = row.findViewById(R.id.preference_seekbar);
        videoBitrate.setProgress(0);
        shadowOf(videoBitrate).getOnSeekBarChangeListener().onStopTrackingTouch(videoBitrate);
        idle();

        // getInt would give 0 if the key were absent, so reading 1000 shows the default was
        // written back, not just the zero dropped.
        assertEquals(1000, PreferenceManager.getDefaultSharedPreferences(settings)
                .getInt(settings.getString(R.string.pref_startbitratevalue_key), 0));
        assertEquals("1000", ((TextView) list(settings).getChildAt(0).findViewById(android.R.id.summary)).getText().toString());
    }

    /** What the QuickBlox stand-in keeps for the next call's media. */
    private static int media(String name) throws Exception {
        // The fields are static, so getInt takes a null target; a wrong name throws
        // NoSuchFieldException.
        java.lang.reflect.Field field = QBRTCMediaConfig.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.getInt(null);
    }

    private static ListView list(SettingsActivity settings) {
        ListView list = settings.findViewById(android.R.id.list);
        // populateItems makes the ListView create its child rows, which getChildAt needs; it runs
        // on every call so the rows are fresh after changes.
        shadowOf(list).populateItems();
        return list;
    }

    /**
     * Depth-first, in child order; an EditText is a TextView and is collected too, and views of
     * any other kind add nothing.
     */
    private static List<String> texts(View view) {
        List<String> found = new ArrayList<>();
        if (view instanceof TextView) {
            found.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return found;
    }
}
