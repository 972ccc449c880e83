/*
 * Exercises the push SDK end to end inside Robolectric. setUp starts a fresh RegistrationServer on
 * a free port, points AsyncNotificationServer at it through a system property, and gives
 * NotificationsAPI the application context. deliver broadcasts a GCM intent and returns the
 * service intent that the receiver started. handle runs NotificationsService's work synchronously
 * on the test thread, so the assertions can follow at once. NOTIFICATION_ID is static, so tests
 * that check an id reset it first.
 */
package jp.co.syrirex.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import jp.co.syrirex.registration.RegistrationServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
	/**
	 * The action expected on the service intent started when a local-notification alarm fires.
	 */
	private static final String LOCAL = "jp.co.syrirex.push.launch_from_local_notification";

	private Application app;
	private SharedPreferences prefs;
	private ShadowNotificationManager notifications;
	private ShadowAlarmManager alarms;
	private RegistrationServer server;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The same file UserPrefs uses, so the test can read what the SDK stored.
		prefs = app.getSharedPreferences("jp.co.syrirex.push", Context.MODE_PRIVATE);
		notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		server = new RegistrationServer().start(0);
		System.setProperty(AsyncNotificationServer.SERVER_PROPERTY, server.url());
		// Lets the static schedule and cancel calls work without initialize being called first.
		NotificationsAPI.setContext(app);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void initializeRegistersInTheBackgroundAndStoresIdAndVersion() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).create().get();
		NotificationsAPI.getInstance().initialize(activity);
		// initialize registers in the background, so this polls up to 200 × 50 ms, about 10 s, for
		// the id to appear.
		for (int i = 0; i < 200 && prefs.getString("regId", null) == null; i++) {
			Thread.sleep(50);
		}
		assertNotNull(prefs.getString("regId", null));
		assertEquals("1", prefs.getString("version", null));
		SharedPreferences gcm = app.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
		assertTrue(gcm.getBoolean("onServer", false));
		// 7 × 86 400 × 1000 = 604 800 000 ms, which is seven days.
		assertEquals(7 * 86400 * 1000L, gcm.getLong("onServerLifeSpan", 0));
	}

	@Test
	public void registrationBroadcastPostsToTheServerAndEnablesNotifications() throws Exception {
		Intent registration = new Intent("com.google.android.c2dm.intent.REGISTRATION");
		registration.putExtra("registration_id", "reg-1");
		// Handling runs on this thread, so the POST to the server has finished before the
		// assertions.
		handle(deliver(registration));

		JSONArray held = server.registrations("arelttest");
		assertEquals(1, held.length());
		assertEquals("reg-1", held.getJSONObject(0).getString("regId"));
		assertEquals(2, held.getJSONObject(0).getInt("device_type"));
		assertEquals("reg-1", prefs.getString("regId", null));
		assertEquals(1, new UserPrefs(app).getEnabled());

		Intent unregistered = new Intent("com.google.android.c2dm.intent.REGISTRATION");
		unregistered.putExtra("unregistered", app.getPackageName());
		// An unregistration posts a second body for the same app with the old regId, then clears
		// the stored id to "".
		handle(deliver(unregistered));
		held = server.registrations("arelttest");
		assertEquals(2, held.length());
		assertEquals("reg-1", held.getJSONObject(1).optString("regId"));
		assertEquals("", prefs.getString("regId", null));
	}

	@Test
	public void messageWhenEnabledShowsANotificationThatOpensTheLaunchActivity() throws Exception {
		new UserPrefs(app).setEnabled(1);
		// Reset so that the notification posted here gets id 1, whatever earlier tests left
		// behind.
		NotificationsService.NOTIFICATION_ID = 1;
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE");
		message.putExtra("message", "New stage");
		message.putExtra("collapse_key", "update");
		message.putExtra("url", "http://example.com/stage");
		handle(deliver(message));

		Notification n = notifications.getNotification(1);
		assertEquals("arelttest", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("New stage", n.extras.getString(Notification.EXTRA_TEXT));
		// The test expects the collapse_key as the ticker text.
		assertEquals("update", n.tickerText);
		assertEquals(R.drawable.ic_launcher, n.getSmallIcon().getResId());
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals("com.example.arelttest.MainActivity", open.getComponent().getClassName());
		// The extras on the content intent carry the message's action, title, text and url into
		// the launched activity.
		assertEquals("jp.co.syrirex.push.notification", open.getStringExtra("processId"));
		assertEquals("com.google.android.c2dm.intent.RECEIVE", open.getStringExtra("action"));
		assertEquals("arelttest", open.getStringExtra("title"));
		assertEquals("New stage", open.getStringExtra("message"));
		assertEquals("http://example.com/stage", open.getStringExtra("url"));
	}

	@Test
	public void messageWhenNotEnabledShowsNothing() {
		new UserPrefs(app).setEnabled(0);
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE");
		message.putExtra("message", "New stage");
		handle(deliver(message));
		assertEquals(0, notifications.size());
	}

	@Test
	public void scheduleSetsOneWakeUpAlarmAndCancelRemovesIt() throws Exception {
		long now = System.currentTimeMillis();
		NotificationsAPI.scheduleLocalNotification(30, "first", "url1");
		// The second schedule replaces the first, leaving one RTC_WAKEUP alarm at now + 90 × 1000
		// ms. The stored envelope holds the latest message and url.
		NotificationsAPI.scheduleLocalNotification(90, "Come back", "http://example.com");

		assertEquals(1, alarms.getScheduledAlarms().size());
		ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertEquals(now + 90000, alarm.getTriggerAtMs(), 1000);
		JSONObject envelop = new JSONObject(new UserPrefs(app).getEnvelop());
		assertEquals("Come back", envelop.getString("message"));
		assertEquals("http://example.com", envelop.getString("url"));

		NotificationsAPI.cancelLocalNotification();
		assertEquals(0, alarms.getScheduledAlarms().size());
	}

	@Test
	public void firedLocalNotificationShowsTheStoredMessage() throws Exception {
		NotificationsService.NOTIFICATION_ID = 1;
		NotificationsAPI.scheduleLocalNotification(60, "Come back", "http://example.com");
		// Fires the alarm and idles the looper so its receiver runs. The receiver is expected to
		// start the service with the LOCAL action.
		alarms.getNextScheduledAlarm().operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(LOCAL, started.getAction());
		handle(started);

		Notification n = notifications.getNotification(1);
		assertEquals("Come back", n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("Come back", n.tickerText);
		assertEquals("http://example.com", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("url"));
	}

	@Test
	public void notificationIdsCycleBackToOneAfterTheCount() {
		// Stored directly, so handling LOCAL has a message and url without scheduling an alarm.
		new UserPrefs(app).setEnvelop("{\"message\":\"m\",\"url\":\"u\"}");
		NotificationsService.NOTIFICATION_ID = 1;
		int count = SdkInternal.getInstance(app).getNotificationCnt();
		// Runs count + 1 posts. With count 3, the ids go 1, 2, 3, then 1 again, which replaces the
		// first. That leaves 3 notifications and the next id at 2.
		for (int i = 0; i <= count; i++) {
			Intent local = new Intent(LOCAL);
			// Called as the receiver would call it before the service's work runs.
			NotificationsService.runIntentInService(app, local);
			handle(local);
		}
		assertEquals(count, notifications.size());
		assertEquals(2, NotificationsService.NOTIFICATION_ID);
	}

	@Test
	public void registUserIdFailsWhenTheServerIsDown() {
		// Stopped first so the POST cannot connect, and registUserId must report false.
		server.stop();
		assertFalse(new AsyncNotificationServer().registUserId("arelttest", "reg-1"));
	}

	/** Sends a GCM broadcast as GCM does and returns the intent that NotificationsReceiver started. */
	private Intent deliver(Intent intent) {
		intent.addCategory(app.getPackageName());
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		// Checks that the receiver handed the broadcast to NotificationsService.
		assertEquals(NotificationsService.class.getName(), started.getComponent().getClassName());
		return started;
	}

	/** Runs the service's work as its worker thread does. */
	private static void handle(Intent intent) {
		// Calls onHandleIntent directly instead of letting a worker thread run it, so the work
		// completes before this returns.
		Robolectric.buildService(NotificationsService.class, intent).create().get().onHandleIntent(intent);
	}
}
