/*
 * Static helpers for user-facing messages. ShowAlert shows a dialog on the UI thread, and Alerm
 * schedules a wakeup broadcast to AlarmBroadcastReceiver after a delay in seconds. AlermCancel
 * cancels such an alarm, while notification and notificationcancel post or clear status-bar
 * notifications directly. An alarm is identified by its id, which serves as both the PendingIntent
 * request code and the intent type, so AlermCancel needs the same id that Alerm used.
 */
package com.example.arelttest;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

public class AlertView {
	public static void ShowAlert (final Activity activity, final String msg,
			final String title) {
		// Dialogs must be built on the UI thread, so posting through runOnUiThread lets callers on
		// any thread use this method.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
						activity);
				alertDialogBuilder.setTitle(title);
				alertDialogBuilder.setMessage(msg);
				alertDialogBuilder.setPositiveButton("OK", null);
				alertDialogBuilder.setCancelable(true);

				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			}
		});
	}

	public static void AlermCancel(Activity activity, int id){
		AlarmManager am;
		Intent intent  = new Intent(activity, AlarmBroadcastReceiver.class);
		// With the id as type and request code, this intent matches the one Alerm built for that
		// id and no other, so only that alarm is cancelled.
		intent.setType(Integer.toString(id));
		PendingIntent pi = PendingIntent.getBroadcast(activity, id , intent, PendingIntent.FLAG_UPDATE_CURRENT);
		activity.getApplicationContext();
		am  = (AlarmManager)activity.getSystemService(activity.ALARM_SERVICE);
		am.cancel(pi);
	}


	public static void Alerm(Activity activity,int time,String msg,String list,String title,int id ) {

		Log.d("LogSample", "alerm");
		Log.d("LogClass",activity.getClass().getName());

		// イベント発生時のintent作成
		Date _date = new Date();
		_date.SetActivity(activity.getPackageName(),activity.getClass().getName());
		_date.SetMessage(title,list,msg);
		Intent intent  = new Intent(activity, AlarmBroadcastReceiver.class);

		intent.putExtra("Date",_date);
		intent.putExtra("ID",id);
		intent.setType(Integer.toString(id));


		// FLAG_CANCEL_CURRENT drops any pending intent already registered for this id, so
		// rescheduling an id replaces the earlier alarm and its Date extra.
		PendingIntent pi = PendingIntent.getBroadcast(activity,  id, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		long firstTime = SystemClock.elapsedRealtime();
		// time is in seconds on the elapsed-realtime clock. For example, a time of 90 sets the
		// alarm 90,000 ms after the current elapsedRealtime, and the 1000L keeps the product in
		// long arithmetic.
		firstTime += time * 1000L;
		AlarmManager am;
		activity.getApplicationContext();
		am  = (AlarmManager)activity.getSystemService(activity.ALARM_SERVICE);
		am.set(
			AlarmManager.ELAPSED_REALTIME_WAKEUP,
			firstTime,
			pi
		);

		Log.d("LogSample", "alerm");
		}

	public static void notificationcancel(Activity activity){
		  NotificationManager manager = (NotificationManager) activity.getSystemService(activity.NOTIFICATION_SERVICE);
		  manager.cancelAll();
	}

	public static void notification(Activity activity,String message,String title,String list,int id) {

		Log.d("LogSample", "alerm");
		NotificationManager manager = (NotificationManager) activity.getSystemService(activity.NOTIFICATION_SERVICE);

        Notification notification = new Notification();
        notification.icon = R.drawable.ic_launcher;
        notification.tickerText = message;
        notification.number = id;


                // Intentを作成する
                Intent _intent = new Intent(activity.getApplicationContext(), activity.getClass());
                // Tapping the notification reopens the calling activity's class, and cancelling id
                // first replaces an earlier notification with the same id.
                PendingIntent pending = PendingIntent.getActivity(activity, 0, _intent, 0);

                notification.setLatestEventInfo(activity.getApplicationContext(), title, list, pending);
                manager.cancel(notification.number);
                manager.notify(notification.number, notification);

		Log.d("LogSample", "alerm");
	}

}
