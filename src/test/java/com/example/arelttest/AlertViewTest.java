/*
 * Checks AlertView's dialogs, notifications and alarms against Robolectric's shadows, which record
 * what was shown, posted or scheduled. setUp builds a fresh activity and takes the shadow
 * notification manager and the alarm manager, and each test reads its results from these. Firing
 * an alarm means sending its PendingIntent and idling the main looper so the receiver runs.
 */
package com.example.arelttest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class AlertViewTest {
	private Activity activity;
	private ShadowNotificationManager notifications;
	private AlarmManager alarms;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).create().get();
		// The shadow counts and returns notifications by id, which the replace and cancel tests
		// rely on.
		notifications = shadowOf((NotificationManager) activity.getSystemService(Activity.NOTIFICATION_SERVICE));
		alarms = (AlarmManager) activity.getSystemService(Activity.ALARM_SERVICE);
	}

	@Test
	public void showAlertFromAnotherThreadShowsTheDialogOnTheUiThread() throws Exception {
		// ShowAlert is called from a separate thread. After join, the dialog is checked only once
		// the main looper has run, so the test expects the work to be posted to the UI thread.
		Thread game = new Thread(() -> AlertView.ShowAlert(activity, "Saved", "Info"));
		game.start();
		game.join();
		shadowOf(Looper.getMainLooper()).idle();

		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Info", shadowOf(dialog).getTitle());
		assertEquals("Saved", shadowOf(dialog).getMessage());
		assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		assertTrue(shadowOf(dialog).isCancelable());
	}

	@Test
	public void notificationIsPostedUnderItsIdAndReplacedByTheSameId() {
		AlertView.notification(activity, "ticker", "first", "text", 7);
		// Both calls use id 7, so the second replaces the first. One notification remains,
		// carrying the second call's values.
		AlertView.notification(activity, "ticker 2", "second", "text 2", 7);

		assertEquals(1, notifications.size());
		Notification n = notifications.getNotification(7);
		assertShows(n, "second", "text 2", "ticker 2", 7);
		assertEquals(R.drawable.ic_launcher, n.icon);
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		// The content intent targets the activity that was passed in.
		assertEquals(Activity.class.getName(), open.getComponent().getClassName());
	}

	@Test
	public void notificationcancelClearsEveryNotification() {
		AlertView.notification(activity, "a", "a", "a", 1);
		AlertView.notification(activity, "b", "b", "b", 2);
		AlertView.notificationcancel(activity);
		assertEquals(0, notifications.size());
	}

	@Test
	public void alermFiresAReceiverThatNotifiesAndReopensTheActivity() throws Exception {
		// Read before scheduling, so the expected trigger is now + 60 × 1000 ms. The check allows
		// 1000 ms of slack.
		long now = SystemClock.elapsedRealtime();
		AlertView.Alerm(activity, 60, "Time is up", "Open the game", "Alarm", 3);

		ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
		assertEquals(now + 60000, alarm.getTriggerAtMs(), 1000);

		// Sends the PendingIntent without advancing the clock. The idle then lets the receiver
		// post its notification.
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();

		Notification n = notifications.getNotification(3);
		assertNotNull(n);
		assertShows(n, "Alarm", "Open the game", "Time is up", 3);
		// FLAG_AUTO_CANCEL means a tap removes the notification.
		assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(activity.getPackageName(), open.getComponent().getPackageName());
		assertEquals(Activity.class.getName(), open.getComponent().getClassName());
	}

	@Test
	public void alermCancelRemovesOnlyThatId() {
		AlertView.Alerm(activity, 10, "one", "one", "one", 1);
		AlertView.Alerm(activity, 20, "two", "two", "two", 2);
		AlertView.AlermCancel(activity, 1);

		assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
		// The test expects the id as the intent's MIME type. Intent.filterEquals compares types,
		// so each id gets its own PendingIntent, and cancelling id 1 leaves id 2's alarm.
		assertEquals("2", shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent().getType());
	}

	/**
	 * Reads the title and text from the notification's extras. In every call here the number
	 * equals the id that was passed.
	 */
	private static void assertShows(Notification n, String title, String text, String ticker, int number) {
		assertEquals(title, n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(text, n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(ticker, n.tickerText);
		assertEquals(number, n.number);
	}
}
