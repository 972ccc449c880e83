/*
 * Wraps the Google Analytics v3 EasyTracker. init stores the activity in a static field and starts
 * activity tracking, and stop ends that tracking. trackView and trackEvent send screen views and
 * events. Every method reads the static mActivity, so init has to run before any other call,
 * because until then the field is null.
 */
package jp.co.syrirex.analytics;

import android.app.Activity;
import android.util.Log;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

public class AnalyticsWrapper {
	private static final String TAG = "AnalyticsWrapper";
	private static AnalyticsWrapper instance = null;

	/**
	 * Static, so the activity from the latest init is shared by the singleton and by the static
	 * tracking methods.
	 */
	private static Activity mActivity;

	public static AnalyticsWrapper getInstance() {
		if (null == instance) {
			instance = new AnalyticsWrapper();
		}
		return instance;
	}

	/**
	 * 初期化処理
	 * @param _activity onStartで実行
	 */
	public void init(Activity _activity) {
		Log.v(TAG, "init");

		mActivity = _activity;

		// Analytics
		EasyTracker.getInstance(mActivity.getApplicationContext()).activityStart(mActivity);
	}

	/**
	 * 終了処理
	 *  onStopで実行
	 */
	public void stop() {
		Log.v(TAG, "stop");

		// Analytics
		EasyTracker.getInstance(mActivity.getApplicationContext()).activityStop(mActivity);
	}

    public static void trackView(String view) {
        Log.v(TAG, "trackView");

        Tracker v3EasyTracker = EasyTracker.getInstance(mActivity);
        // "&cd" is the screen-name field. It stays set on the tracker, so later hits also carry
        // this view name until another view is set.
        v3EasyTracker.set("&cd", view);
        v3EasyTracker.send(MapBuilder.createAppView().build() );
    }

    public static void trackEvent(final String category, final String action, final String label, final int value) {
        Log.v(TAG, "trackEvent");

        final Tracker v3EasyTracker = EasyTracker.getInstance(mActivity);

        v3EasyTracker.send(MapBuilder
                          .createEvent(category,  // Event category (required)
                                       action,    // Event action (required)
                                       label,     // Event label
                                       (long)value)   // Event value
                          .build()
                        );
    }
}
