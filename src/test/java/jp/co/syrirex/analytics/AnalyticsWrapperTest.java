/*
 * Checks that both analytics entry points, the shared AnalyticsWrapper and a
 * UnitylabAnalyticsWrapper per activity, send the same hits. Both tests read the lines the tracker
 * logs under the GAV3 tag. assertHits expects exactly four lines in order: activity start, the
 * screen view, the event, and activity stop.
 */
package jp.co.syrirex.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsWrapperTest {
	private Activity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).create().get();
		// Cleared before each test so lines from earlier tests don't change the count of four.
		ShadowLog.clear();
	}

	@Test
	public void sharedWrapperTracksViewsAndEvents() {
		AnalyticsWrapper.getInstance().init(activity);
		AnalyticsWrapper.trackView("Title");
		AnalyticsWrapper.trackEvent("stage", "clear", "stage 1", 300);
		AnalyticsWrapper.getInstance().stop();

		assertHits("Title");
	}

	@Test
	public void wrapperPerActivityTracksViewsAndEvents() {
		UnitylabAnalyticsWrapper wrapper = new UnitylabAnalyticsWrapper(activity);
		wrapper.trackView("Shop");
		wrapper.trackEvent("stage", "clear", "stage 1", 300);
		wrapper.stop();

		assertHits("Shop");
	}

	private static void assertHits(String screen) {
		List<String> lines = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAV3")) {
			lines.add(item.msg);
		}
		assertEquals(4, lines.size());
		assertTrue(lines.get(0).startsWith("activityStart"));
		// The tracker logs its fields from a TreeMap, so keys print sorted, with &cd before &t.
		assertEquals("hit {&cd=" + screen + ", &t=appview}", lines.get(1));
		// The event hit still carries &cd=screen, so the screen name from trackView persists into
		// later hits. The sorted keys print as &cd, &ea, &ec, &el, &ev, &t.
		assertEquals("hit {&cd=" + screen + ", &ea=clear, &ec=stage, &el=stage 1, &ev=300, &t=event}", lines.get(2));
		assertTrue(lines.get(3).startsWith("activityStop"));
	}
}
