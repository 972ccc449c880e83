package jp.co.syrirex.push;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives GCM's REGISTRATION and RECEIVE broadcasts and hands them to NotificationsService.
 */
public class NotificationsReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationsService.runIntentInService(context, intent);
    }
}
