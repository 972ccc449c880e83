/*
 * Runs the whole SDK once under Robolectric and prints each visible result to standard output. run
 * starts a local RegistrationServer and publishes its URL through a system property before any SDK
 * call. It then makes the game's calls on a resumed activity and plays the host: it fires every
 * scheduled alarm and delivers GCM's registration and message broadcasts through deliver. After
 * each step it idles the main looper and runs any started NotificationsService through
 * runStartedServices. Printing notifications, log lines and server state comes last, so it sees
 * what every earlier step produced.
 */
package com.example.arelttest;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import jp.co.syrirex.analytics.AnalyticsWrapper;
import jp.co.syrirex.analytics.UnitylabAnalyticsWrapper;
import jp.co.syrirex.push.AsyncNotificationServer;
import jp.co.syrirex.push.NotificationsAPI;
import jp.co.syrirex.push.NotificationsService;
import jp.co.syrirex.registration.RegistrationServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: plays the Unity game's part under Robolectric (Android), and GCM's and the clock's,
 * then prints what Android holds. Not a test: it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
	/** The game's activity. */
	public static class GameActivity extends Activity {
	}

	/**
	 * The Robolectric application. deliver and runStartedServices use it to broadcast and to
	 * collect started services, and run uses it to reach the alarm and notification system
	 * services.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void run() throws Exception {
		// Port 0 lets the system pick a free port. The real URL is read back through url() on the
		// next line.
		RegistrationServer server = new RegistrationServer().start(0);
		// Set ahead of every SDK call below, so none of them can read the property while it is
		// unset.
		System.setProperty(AsyncNotificationServer.SERVER_PROPERTY, server.url());
		// setup() drives the activity through create, start and resume. The dialog and analytics
		// calls then get a live, visible activity.
		Activity activity = Robolectric.buildActivity(GameActivity.class).setup().get();

		// The game's calls
		AlertView.ShowAlert(activity, "Your stamina is full.", "Stamina");
		AlertView.notification(activity, "A gift arrived", "Gift", "Open the game to claim it", 10);
		// Going by AlertViewTest's expectations, this asks for an ELAPSED_REALTIME_WAKEUP alarm
		// about 60 000 ms ahead, and 11 is the id of the notification posted when it fires.
		AlertView.Alerm(activity, 60, "Stage 2 is open", "Come back and play", "New stage", 11);
		AnalyticsWrapper.getInstance().init(activity);
		AnalyticsWrapper.trackView("Title");
		AnalyticsWrapper.trackEvent("stage", "clear", "stage 1", 1200);
		AnalyticsWrapper.getInstance().stop();
		UnitylabAnalyticsWrapper analytics = new UnitylabAnalyticsWrapper(activity);
		analytics.trackView("Shop");
		analytics.trackEvent("shop", "buy", "potion", 3);
		analytics.stop();
		NotificationsAPI.getInstance().initialize(activity);
		NotificationsAPI.scheduleLocalNotification(3600, "Your daily bonus is ready", "http://example.com/bonus");
		// Runs whatever the calls above posted to the main thread, so the dialog read below
		// already exists and is showing.
		shadowOf(Looper.getMainLooper()).idle();

		// ShowAlert is the only dialog maker in this run, so the latest dialog is its dialog.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("dialog: \"" + shadowOf(dialog).getTitle() + "\" / \"" + shadowOf(dialog).getMessage()
				+ "\" [" + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "] showing=" + dialog.isShowing());
		// GAV3 is the tag under which the analytics tracker logs each hit and each activity start
		// or stop as one line.
		for (ShadowLog.LogItem hit : ShadowLog.getLogsForTag("GAV3")) {
			System.out.println("analytics: " + hit.msg);
		}

		// The clock: every alarm comes due and fires
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// Each getNextScheduledAlarm call takes the alarm out of the shadow's list. The loop ends
		// once firing the alarms schedules no further one.
		for (ScheduledAlarm alarm; (alarm = shadowOf(alarms).getNextScheduledAlarm()) != null; ) {
			boolean elapsed = alarm.getType() == AlarmManager.ELAPSED_REALTIME_WAKEUP;
			// The time left is measured on the alarm's own clock; any type other than
			// ELAPSED_REALTIME_WAKEUP is measured on the wall clock. Example: trigger at
			// elapsedRealtime + 59 600 gives in = 59 600, printed as 60 s by the rounding below.
			long in = alarm.getTriggerAtMs() - (elapsed ? SystemClock.elapsedRealtime() : System.currentTimeMillis());
			System.out.println("alarm: " + (elapsed ? "ELAPSED_REALTIME_WAKEUP" : "RTC_WAKEUP") + " in " + Math.round(in / 1000.0)
					+ " s -> " + shadowOf(alarm.operation).getSavedIntent());
			// Fires the PendingIntent at once, without the clock moving. The idle that follows
			// lets the broadcast receiver run.
			alarm.operation.send();
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Firing an alarm can start services, such as the local-notification service, and these
		// are run here before GCM is played.
		runStartedServices();

		// GCM: the registration id it made for this app, then a message
		String regId = GoogleCloudMessaging.getInstance(app).register("YOUR_GCM_SENDER_ID");
		// deliver adds the package category and then runs whatever service the receiver starts, so
		// the registration is posted before the next broadcast.
		deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", regId));
		deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Double EXP weekend!")
				.putExtra("collapse_key", "event").putExtra("url", "http://example.com/event"));

		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Lists only notifications still posted, so one that replaced another under the same id
		// appears once.
		for (StatusBarNotification shown : manager.getActiveNotifications()) {
			Notification n = shown.getNotification();
			System.out.println("notification " + shown.getId() + ": \"" + n.extras.getString(Notification.EXTRA_TITLE) + "\" / \""
					+ n.extras.getString(Notification.EXTRA_TEXT) + "\" ticker \"" + n.tickerText + "\" opens "
					+ shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		}
		for (ShadowLog.LogItem line : ShadowLog.getLogsForTag("NotificationsAPI")) {
			System.out.println("push: " + line.msg);
		}
		// The app id used by the registration posts. The result is the JSON array of every body
		// the server kept for it.
		System.out.println("registration server holds for arelttest: " + server.registrations("arelttest"));
		server.stop();
	}

	/**
	 * Broadcasts one GCM-style intent and then runs everything it caused: the receiver on the main
	 * looper, then the services the receiver started.
	 */
	private void deliver(Intent intent) throws InterruptedException {
		app.sendBroadcast(intent.addCategory(app.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
		runStartedServices();
	}

	/** Android's part: runs each service that was started, until it stops itself. */
	private void runStartedServices() throws InterruptedException {
		// getNextStartedService consumes each intent. Services started while an earlier one runs
		// are picked up by later passes of the same loop.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			System.out.println("service: " + intent.getAction());
			// startCommand passes flags 0 and start id 1. The loop below then polls for the
			// service to call stopSelf.
			Service service = Robolectric.buildService(NotificationsService.class, intent).create().startCommand(0, 1).get();
			// The cap is 600 × 100 ms, about 60 s. After that the loop moves on even if the
			// service never stopped itself.
			for (int i = 0; i < 600 && !shadowOf(service).isStoppedBySelf(); i++) {
				Thread.sleep(100);
			}
		}
	}
}
