/*
 * Launches the splash activity in a new task whenever any broadcast reaches this receiver.
 */
package ml.lenali.lenafrica;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Intent dialogIntent = new Intent("android.intent.action.MAIN");
        dialogIntent.setClass(context, LenaliSplashActivity.class);
        // Needed because startActivity is called from a receiver's context, not an activity.
        dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(dialogIntent);
    }
}
