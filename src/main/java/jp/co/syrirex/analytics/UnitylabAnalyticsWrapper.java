package jp.co.syrirex.analytics;

import android.app.Activity;
import android.util.Log;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

/**
 * Each instance holds its own activity. Tracking starts on construction, and stop must be called
 * on the same instance.
 */
public class UnitylabAnalyticsWrapper {
	private final String TAG = "UnitylabAnalyticsWrapper";

	private Activity mActivity;

	/**
	 * 初期化処理
	 * @param _activity onStartで実行
	 */
	public UnitylabAnalyticsWrapper(Activity _activity) {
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

    /**
     * トラッキングビュー
     * @param view 画面名
     */
    public void trackView(String view) {
        Log.v(TAG, "trackView");

        Tracker v3EasyTracker = EasyTracker.getInstance(mActivity);
        // "&cd" is the screen name. Once set on the tracker, it stays on later hits until changed.
        v3EasyTracker.set("&cd", view);
        v3EasyTracker.send(MapBuilder.createAppView().build() );
    }

    /**
     * トラッキングイベント
     * @param category カテゴリ
     * @param action アクション
     * @param label ラベル
     * @param value 値
     */
    public void trackEvent(final String category, final String action, final String label, final int value) {
        Log.v(TAG, "trackEvent");

        // Looked up on each call. EasyTracker hands back the shared tracker for the activity's
        // context.
        Tracker v3EasyTracker = EasyTracker.getInstance(mActivity);

        v3EasyTracker.send(MapBuilder
                          .createEvent(category,  // Event category (required)
                                       action,    // Event action (required)
                                       label,     // Event label
                                       (long)value)   // Event value
                          .build()
                        );
    }
}
