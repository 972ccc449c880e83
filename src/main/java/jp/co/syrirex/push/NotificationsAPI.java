/*
 * Entry point for push and local notifications. initialize stores the application context, checks
 * the device and manifest for GCM, and clears the server-registered flag when the versionCode has
 * grown. It then registers with GCM on a background AsyncTask. scheduleLocalNotification and
 * cancelLocalNotification use AlarmManager with a broadcast to LocalNotificationsReceiver on
 * request code 1, so at most one local notification is pending at a time. Both read the static
 * context, so initialize or setContext must run first.
 */
package jp.co.syrirex.push;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.text.format.DateUtils;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsAPI {
    private static final String TAG = "NotificationsAPI";
    /**
     * Application context shared by all static methods; it stays null until setContext runs.
     */
    private static Context context;
    private static NotificationsAPI instance;


    public static NotificationsAPI getInstance() {
            if (instance == null)
                instance = new NotificationsAPI();
        return instance;
    }

    /**
     * Rebuilds the PendingIntent for this action on request code 1, matching what
     * scheduleLocalNotification registered, and cancels it.
     */
    protected static void setAction(Context context, String setAction) {
        Intent msgIntent = new Intent(context, LocalNotificationsReceiver.class);
        msgIntent.setAction(setAction);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, msgIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        if( pendingIntent != null ) {
            pendingIntent.cancel();
        }
    }



    public void initialize(Activity _activity) {
        // GCM setup is skipped entirely below API level 8.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            String msg = "";
            try {
                setContext(_activity.getApplicationContext());
                GCMRegistrar.checkDevice(context);
                GCMRegistrar.checkManifest(context);

                UserPrefs prefs = new UserPrefs(context);
                int currentVersionCode = getCurrentVersionCode(context);
                // After an upgrade, for example stored version 3 and current version 4, the
                // registered flag is cleared so the device counts as not yet registered on the
                // server.
                if (isNewVersion(prefs, currentVersionCode)) {
                    GCMRegistrar.setRegisteredOnServer(context, false);
                }
                // Storing the current code after the check makes the next run compare against it.
                setVersionCode(prefs, currentVersionCode);

                NotificationsAPI.registerInBackground(context);
            } catch (Exception ex) {
                msg = "Error :" + ex.getMessage();
            }
            Log.d(TAG, msg);
        }
    }

    private static void registerInBackground(final Context context) {
        // doInBackground runs the blocking gcm.register off the UI thread. onPostExecute does
        // nothing, so the outcome shows only in the log and the stored preferences.
        new AsyncTask<Void , Void, String >(){
            @Override
            protected String doInBackground(Void... params) {
                SdkInternal.getInstance(context);
                final UserPrefs prefs = new UserPrefs(context);
                String msg;
                try {
                    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
                    String regId = gcm.register("YOUR_GCM_SENDER_ID");
                    // An empty ID is only logged. A non-empty one marks the device as registered
                    // on the server for one week and saves the ID in UserPrefs.
                    if("".equals(regId)) {
                        msg = "RegistrationId 未登録::" + regId;
                    }else {
                        msg = "RegistrationId 登録済み::" + regId;
                        GCMRegistrar.setRegisteredOnServer(context, true);
                        GCMRegistrar.setRegisterOnServerLifespan(context, DateUtils.WEEK_IN_MILLIS);
                        prefs.setRegId(regId);
                    }
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                }
                Log.d(TAG,msg);
                return msg;
            }

            @Override
            protected void onPostExecute(final String msg) {
            }
        }.execute();
    }

    private static int getCurrentVersionCode(Context context) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return packageInfo.versionCode;
    }

    private static void setVersionCode(UserPrefs prefs, int currentVersionCode) {
        prefs.setVersion(String.valueOf(currentVersionCode));
    }

    private static boolean isNewVersion(UserPrefs prefs, int currentVersionCode) {
        String oldVersionCode = prefs.getVersion();
        int oldVer;
        // An empty stored value counts as version 0, so on a first run any positive versionCode is
        // reported as new.
        if ("".equals(oldVersionCode)) {
            oldVer = 0;
        }else {
            oldVer = Integer.parseInt(oldVersionCode);
        }
        Log.d(TAG, "now::" + currentVersionCode + ", old::" + oldVer);
        return currentVersionCode > oldVer;
    }

    /**
     * interval is in seconds on the wall clock (RTC_WAKEUP). For example, an interval of 60 called
     * at time t fires at t plus 60,000 ms.
     */
    public static void scheduleLocalNotification(int interval, String message, String url) {
        Calendar cal = addSecond(interval);
        Date dateTime = cal.getTime();
        Log.v(TAG, dateTime.toString());
        Context context = getContext();
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        JSONObject record = new JSONObject();

        SdkInternal internal = SdkInternal.getInstance(context);

        try {
            // scheduled_at is stored in Unix seconds, while the alarm itself uses milliseconds.
            record.put("scheduled_at", dateTime.getTime()/1000);
            record.put("schedule_id", UUID.randomUUID().toString());
            // Cancelling first removes any earlier alarm and its PendingIntent, so only the new
            // schedule remains.
            cancelLocalNotification();
            // content copies the record before message and url are added, then gets action
            // "schedule"; it is only logged.
            JSONObject content = new JSONObject(record.toString());
            content.put("action", "schedule");
            Log.d(TAG, "scheduleLocalNotification :: " + content.toString());
            record.put("message", message);
            record.put("url", url);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Intent msgIntent = new Intent(context, LocalNotificationsReceiver.class);

        // The action and request code 1 must match those in cancelLocalNotification and setAction,
        // or those calls will not find this PendingIntent. LocalNotificationsReceiver checks the
        // action by prefix.
        msgIntent.setAction("jp.co.syrirex.push.launch_from_local_notification");
        msgIntent.putExtra("processId", "jp.co.syrirex.push.notification");
        msgIntent.putExtra("title", internal.getNotificationTitle());
        msgIntent.putExtra("message", message);
        msgIntent.putExtra("url", url);

        // The envelope holds scheduled_at, schedule_id, message and url. It travels as an extra
        // and is also saved in UserPrefs, where cancelLocalNotification reads it back.
        String envelop = record.toString();
        msgIntent.putExtra("envelop", envelop);

        PendingIntent sender = PendingIntent.getBroadcast(context, 1, msgIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.set(AlarmManager.RTC_WAKEUP, dateTime.getTime(), sender);
        UserPrefs prefs = new UserPrefs(context);
        prefs.setEnvelop(envelop);
    }

    public static void cancelLocalNotification() {
        Context context = getContext();
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent msgIntent = new Intent(context, LocalNotificationsReceiver.class);
        msgIntent.setAction("jp.co.syrirex.push.launch_from_local_notification");

        PendingIntent sender = PendingIntent.getBroadcast(context, 1, msgIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        if(sender != null) {
            sender.cancel();
            alarmManager.cancel(sender);

            try {
                UserPrefs prefs = new UserPrefs(context);
                String record = prefs.getEnvelop();
                // The saved envelope is reread and logged with action "cancel"; the stored value
                // is left in place.
                if (record != null) {
                    JSONObject content = new JSONObject(record);
                    content.put("action", "cancel");
                    Log.d(TAG, "cancelLocalNotification :: " + content.toString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    public static Context getContext(){
        return context;
    }

    public static void setContext(final Context _context) {
        context = _context;
    }

    /**
     * Returns the current time plus the given seconds, with Calendar.add carrying overflow into
     * minutes and hours; for example, 90 seconds at 10:59:00 gives 11:00:30.
     */
    private static Calendar addSecond(int second) {
        return add(null, 0, 0, 0, 0, 0, second, 0);
    }

    private static Calendar add(
            Calendar   cal,
            int addYera,
            int addMonth,
            int addDate,
            int addHour,
            int addMinute,
            int addSecond,
            int addMillisecond
    ) {
        // A null calendar starts from now; otherwise the caller's calendar is changed in place and
        // returned.
        if(cal == null) cal = Calendar.getInstance();
        cal.add(Calendar.YEAR,   addYera);
        cal.add(Calendar.MONTH,  addMonth);
        cal.add(Calendar.DATE,   addDate);
        cal.add(Calendar.HOUR_OF_DAY, addHour);
        cal.add(Calendar.MINUTE, addMinute);
        cal.add(Calendar.SECOND, addSecond);
        cal.add(Calendar.MILLISECOND, addMillisecond);
        return cal;
    }

}
