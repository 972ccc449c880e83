/*
 * Lazily built singleton holding the push settings. The constructor reads the attributes of the
 * first start tag in R.xml.push_config, together with the package name. Any exception while
 * reading is only logged, so the fields read after the failing one keep their defaults. Example: a
 * missing notification_cnt makes parseInt(null) throw, so notificationCnt stays 0 and
 * lunch_activity_name stays null.
 */
package jp.co.syrirex.push;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;

/**
 * The SDK's settings, read once for the application from res/xml/push_config.xml.
 */
public class SdkInternal {
	private static final String TAG = "SdkInternal";
	private static SdkInternal instance;

	private String packageName;
	private String appId;
	private String notificationTitle;
	private String notificationIcon;
	private int notificationCnt;
	private String lunchActivityName;

	/**
	 * Synchronized so that concurrent first calls build one instance. The application context is
	 * kept so the singleton never holds an activity.
	 */
	public static synchronized SdkInternal getInstance(Context context) {
		if (instance == null)
			instance = new SdkInternal(context.getApplicationContext());
		return instance;
	}

	private SdkInternal(Context context) {
		packageName = context.getPackageName();
		XmlResourceParser parser = context.getResources().getXml(R.xml.push_config);
		try {
			// Skips the prolog and anything else up to the root element's start tag, whose
			// attributes carry the settings.
			while (parser.next() != XmlPullParser.START_TAG) {
			}
			// Attributes are looked up with no namespace. An absent attribute yields null.
			appId = parser.getAttributeValue(null, "app_id");
			notificationTitle = parser.getAttributeValue(null, "notification_title");
			notificationIcon = parser.getAttributeValue(null, "notification_icon");
			notificationCnt = Integer.parseInt(parser.getAttributeValue(null, "notification_cnt"));
			lunchActivityName = parser.getAttributeValue(null, "lunch_activity_name");
		} catch (Exception e) {
			Log.e(TAG, "push_config :: " + e);
		} finally {
			// In finally, so the parser is closed on both the success and the failure path.
			parser.close();
		}
	}

	public String getPackageName() {
		return packageName;
	}

	public String getAppId() {
		return appId;
	}

	public String getNotificationTitle() {
		return notificationTitle;
	}

	public String getNotificationIcon() {
		return notificationIcon;
	}

	public int getNotificationCnt() {
		return notificationCnt;
	}

	public String getLunchActivityName() {
		return lunchActivityName;
	}
}
