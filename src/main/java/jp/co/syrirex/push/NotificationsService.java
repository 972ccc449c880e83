/*
 * Handles push-related intents on a background worker thread: registration results, incoming cloud
 * messages and relaunches from a local notification. runIntentInService lazily creates one shared
 * partial wake lock, acquires it and starts this service. onHandleIntent dispatches by action and
 * releases the lock in a finally block, so each start is balanced by one handled intent. Incoming
 * and local messages can both end in sendNotification, which builds a launch intent and posts a
 * notification whose id cycles through a configured range. The enabled flag and registration id
 * are kept in UserPrefs.
 */
package jp.co.syrirex.push;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsService extends IntentService {
	private static final String TAG = "NotificationsService";

	//通知に使うnotification id
	public static int NOTIFICATION_ID = 1;
	/**
	 * One partial wake lock for the whole process, created on first use; every acquire in
	 * runIntentInService is balanced by the release in onHandleIntent.
	 */
	private static PowerManager.WakeLock sWakeLock;
	private static AtomicInteger referenceCount = new AtomicInteger(0);
	/**
	 * The class object serves as the monitor, so the lazy creation of sWakeLock happens once even
	 * when several threads call in.
	 */
	private static final Object LOCK = NotificationsService.class;
	
	public NotificationsService() {
		super("NotificationsService");
	}

	public static void incrementReferenceCount() {
		referenceCount.incrementAndGet();
	}

	/**
	 * Keeps the CPU awake from the hand-off until onHandleIntent finishes, and redirects the
	 * intent to this service whatever component it named before.
	 */
	static void runIntentInService(Context context, Intent intent) {
		synchronized(LOCK) {
			if (sWakeLock == null) {
				PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				sWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "my_wakelock");
			}
		}
		// Acquired outside the monitor; PowerManager wake locks count acquires by default, so two
		// quick calls need two releases.
		sWakeLock.acquire();
		intent.setClassName(context, NotificationsService.class.getName());
		context.startService(intent);
	}

	static void unregisterReceiver(Context context, Intent intent) {
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			String action = intent.getAction();
			Log.d(TAG, "action :: " + action);
			if (action.equals("com.google.android.c2dm.intent.REGISTRATION")) {
				//端末登録
				handleRegistration(intent);
				Log.i(TAG, "handleRegistration");
			} else if (action.equals("com.google.android.c2dm.intent.RECEIVE")) {
				//プッシュ通知発生
				if(getNotificationEnabled() > 0) {
					handleMessage(intent);
				}
				Log.i(TAG, "handleMessage");
			} else if (action.startsWith("jp.co.syrirex.push.launch_from_local_notification")) {
				handleLocalMessage(intent);
				Log.i(TAG, "handleLocalMessage ");
			}
		} finally {
			// Runs even if a handler throws, which keeps the wake lock's acquire and release
			// counts balanced.
			synchronized(LOCK) {
				if (sWakeLock != null) {
					sWakeLock.release();
				}
			}
		}
	}

	/*
	 * 端末登録・登録解除の結果を処理
	 */
	private void handleRegistration(Intent intent) {

		// The three extras are checked independently, so more than one of the blocks below can run
		// for a single intent.
		String registration_id = intent.getStringExtra("registration_id");
		String error = intent.getStringExtra("error");
		String unregistered = intent.getStringExtra("unregistered");

		SdkInternal client = SdkInternal.getInstance(this);
		UserPrefs pref = new UserPrefs(this);
		
		if (registration_id != null) {
			AsyncNotificationServer asyncServer = new AsyncNotificationServer();
			asyncServer.registUserId(client.getAppId(), registration_id);
			pref.setRegId(registration_id);
			// Registration turns notifications on by storing 1, which onHandleIntent tests as a
			// positive value.
			setNotificationEnabled(1);
			
		}
		
		if (unregistered != null) {
			AsyncNotificationServer asyncServer = new AsyncNotificationServer();
			// The stored id is read before the next line clears it; swapping the two lines would
			// send an empty id to the server.
			asyncServer.unregistUserId(client.getAppId(), pref.getRegId());
			pref.setRegId("");
		}
		
		if (error != null) {
			// Registration failed
			if ("SERVICE_NOT_AVAILABLE".equals(error)) {
				// SERVICE_NOT_AVAILABLE is not logged
			} else {
				Log.i(TAG, "Received error: " + error);
			}
		}
	}
	
	/*
	 * プッシュ通知発生
	 */
	private void handleMessage(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);

		// An intent with no extras skips every type check but still reaches completeWakefulIntent
		// below.
		if (!extras.isEmpty()) {
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
				Log.d(TAG, "messageType: " + messageType + ",body:" + extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
				Log.d(TAG, "messageType: " + messageType + ",body:" + extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				Log.d(TAG, "messageType: " + messageType + ",body:" + extras.toString());
				
				for (int i=0; i<5; i++) {
					Log.i(TAG, "Working... " + (i+1)
							+ "/5 @ " + SystemClock.elapsedRealtime());
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
					}
				}
				Log.i(TAG, "Completed work @ " + SystemClock.elapsedRealtime());
				sendNotification(intent, extras);
				Log.i(TAG, "Received: " + extras.toString());
			}
		}
		NotificationsReceiver.completeWakefulIntent(intent);
	}

	/*
	 * 保存されたデータでlocal notificaitonを作成
	 */
	private void handleLocalMessage(Intent intent) {
		UserPrefs pref = new UserPrefs(this);
		String data = pref.getEnvelop();
		
		try {
			// The saved envelope must hold "message" and "url"; a missing key throws
			// JSONException, which is only printed, so no notification is posted. The message
			// doubles as ticker text through collapse_key.
			JSONObject jobj = new JSONObject(data);
			Bundle extras = new Bundle();
			extras.putString("collapse_key", jobj.getString("message"));
			extras.putString("message", jobj.getString("message"));
			extras.putString("url", jobj.getString("url"));
			sendNotification(intent, extras);
			Log.i(TAG, "Received: " + extras.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void sendNotification(Intent intent, Bundle extras) {

		SdkInternal client = SdkInternal.getInstance(this);
		String title = client.getNotificationTitle();
		// collapse_key becomes the ticker and message the body, while url is only handed to the
		// launched activity.
		String tickerMsg = extras.getString("collapse_key");
		String msg = extras.getString("message");
		String url = extras.getString("url");
		
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);

		Intent intentMain = new Intent();		
		String pkgName = client.getPackageName();
		
		//support配下に別のlauncher classを用意したら新しいランチャに飛ばす
		String launcherClass = "jp.co.syrirex.push.sdk.AppLauncherActivity";
		// Class.forName succeeds only if the launcher class is on this app's classpath; otherwise
		// the app's own launcher activity is built from its package and configured activity name.
		boolean isSupported = true;
		try {
			//if support package supported return true here
			Class.forName(launcherClass);
		} catch(ClassNotFoundException e) {
			isSupported = false;
		}
		
		if(isSupported) {
			//新しいランチャーを経由する
			intentMain.setClassName(pkgName, launcherClass);

			intentMain.putExtra("action", intent.getAction());
			intentMain.putExtra("processId", "jp.co.syrirex.push.notification");

			intentMain.putExtra("title", title);
			intentMain.putExtra("message", msg);
			intentMain.putExtra("url", url);

			//すでに起動中の場合はnew taskしない
			intentMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		} else {
			String launcherActivityClass = client.getLunchActivityName();
			// For example, package "a.b" and activity name "Main" give "a.b.Main".
			String className = client.getPackageName() + "." + launcherActivityClass;
			intentMain.setClassName(pkgName, className);

			//アプリ用ランチャーを起動する
			intentMain.setAction(Intent.ACTION_MAIN);
			intentMain.addCategory(Intent.CATEGORY_LAUNCHER);

			//起動元を渡す
			intentMain.putExtra("processId", "jp.co.syrirex.push.notification");
			intentMain.putExtra("action", intent.getAction());
			intentMain.putExtra("title", title);
			intentMain.putExtra("message", msg);
			intentMain.putExtra("url", url);

			//すでに起動中の場合はnew taskしない
			intentMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}

		// Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
		// PendingIntent, whose extras are replaced by this call's title, message and url.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intentMain, PendingIntent.FLAG_UPDATE_CURRENT); 
		
		if (title!=null) mBuilder.setContentTitle(title);
		if (msg!=null) mBuilder.setContentText(msg);
		if (tickerMsg!=null) mBuilder.setTicker(tickerMsg);
		if (contentIntent!=null) {
			mBuilder.setContentIntent(contentIntent);
		} else {
			NotificationsAPI napi = NotificationsAPI.getInstance();
			contentIntent = PendingIntent.getActivity(napi.getContext(), 0, new Intent(), 
					PendingIntent.FLAG_UPDATE_CURRENT);
			mBuilder.setContentIntent(contentIntent);
		}
		// An empty icon name falls back to the library's launcher drawable; any other name is
		// looked up as a drawable in this app's package.
		if ("".equals(client.getNotificationIcon())) {
			mBuilder.setSmallIcon(R.drawable.ic_launcher);
		} else {
			int appIcon = getResources().getIdentifier(client.getNotificationIcon(), "drawable", getPackageName());
		    mBuilder.setSmallIcon(appIcon);
		}
		
		mBuilder.setAutoCancel(true);
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting with an id that is already shown replaces that notification.
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
        
        //use next id for next notification
    	NOTIFICATION_ID++;
    	// With a count of 3, ids go 1, 2, 3, 1, so at most three notifications stay visible at
    	// once. A count below 1 keeps the id at 1.
    	if(NOTIFICATION_ID > client.getNotificationCnt()) {
    		NOTIFICATION_ID = 1;
    	}
		Log.i(TAG, "sendNotification: complete");	
	}
	
	/*
	 * 通知のenabled状態を取得
	 */
	private int getNotificationEnabled() {
		UserPrefs pref = new UserPrefs(this);
		// onHandleIntent compares this value with zero, and only positive values let incoming
		// messages through.
		return pref.getEnabled();
	}
	
	/*
	 * 通知のenabled状態を変更
	 */
	private void setNotificationEnabled(int isEnabled) {
		UserPrefs pref = new UserPrefs(this);
		pref.setEnabled(isEnabled);
	}
}
