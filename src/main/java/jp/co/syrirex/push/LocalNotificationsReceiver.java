/*
 * Handles the broadcast fired by a local-notification alarm, acting only on actions that start
 * with jp.co.syrirex.push.launch_from_local_notification. It calls SdkInternal.getInstance and
 * cancels the matching pending broadcast through NotificationsAPI.setAction. It then forwards the
 * action to NotificationsService, after raising that service's reference count.
 */
package jp.co.syrirex.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class LocalNotificationsReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().startsWith("jp.co.syrirex.push.launch_from_local_notification")) {

            // sdk initialize
            SdkInternal.getInstance(context.getApplicationContext());

            NotificationsAPI.setAction(context.getApplicationContext(), intent.getAction());

            Context appContext = context.getApplicationContext();
            Intent msgIntent = new Intent(appContext, NotificationsService.class);
            msgIntent.setAction(intent.getAction());
            NotificationsService.incrementReferenceCount();
            NotificationsService.runIntentInService(appContext, msgIntent);
        }
    }
}
