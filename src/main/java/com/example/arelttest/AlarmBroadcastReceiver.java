/*
 * Turns an alarm broadcast into a status-bar notification. onReceive reads the serialized Date
 * extra that AlertView.Alerm attached and copies its text and its target package and class into
 * fields. It then posts a notification whose ID comes from the "ID" extra; tapping it launches the
 * activity named by that package and class.
 */
package com.example.arelttest;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AlarmBroadcastReceiver extends BroadcastReceiver {

	Activity activity;
	static String Test;
	/**
	 * list, title and msg are static, so each received alarm overwrites them for every instance of
	 * this receiver.
	 */
	static String list;
	static String title;
	static String msg;
	String _class;
	String _package;
	@Override
	public void onReceive(Context context, Intent intent) {

		Log.d("LogSample", "alerm");
		Date _date = (Date) intent.getSerializableExtra("Date");
		msg = _date.getMessage();
		title = _date.getTitle();
		list = _date.getList();
		_class = _date.ClassGet();
		_package = _date.PackegeGet();

        NotificationManager manager = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);

        Notification notification = new Notification();
        notification.icon = R.drawable.ic_launcher;
        notification.tickerText = msg;
        notification.number = intent.getExtras().getInt("ID");
        notification.flags = Notification.FLAG_AUTO_CANCEL;

                // Intentを作成する
                Intent _intent = new Intent();
                _intent.setClassName(_package, _class);


                PendingIntent pending = PendingIntent.getActivity(context, 0, _intent, 0);

                notification.setLatestEventInfo(context.getApplicationContext(), title, list, pending);
                // Cancelling the same ID first clears a notification left by an earlier alarm with
                // that ID before the new one is posted.
                manager.cancel(notification.number);
                manager.notify(notification.number, notification);

	}

}
