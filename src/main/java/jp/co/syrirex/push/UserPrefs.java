/*
 * Thin wrapper over the SharedPreferences file "jp.co.syrirex.push", which NotificationsTest also
 * opens directly by that name. Each setter commits at once, so a read right after sees the new
 * value. With nothing stored, regId and version read as "", enabled as 0 and envelop as null.
 */
package jp.co.syrirex.push;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's own preferences: registration id, notification switch, local notification envelope
 * and the app version last seen.
 */
public class UserPrefs {
	private static final String PREFS_NAME = "jp.co.syrirex.push";

	private final SharedPreferences prefs;

	public UserPrefs(Context context) {
		prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public String getRegId() {
		return prefs.getString("regId", "");
	}

	public void setRegId(String regId) {
		// commit() writes synchronously and returns a success flag that is ignored here.
		prefs.edit().putString("regId", regId).commit();
	}

	public int getEnabled() {
		return prefs.getInt("enabled", 0);
	}

	public void setEnabled(int enabled) {
		prefs.edit().putInt("enabled", enabled).commit();
	}

	public String getEnvelop() {
		// Unlike the other string getters, this one defaults to null, so a caller must check
		// before parsing it.
		return prefs.getString("envelop", null);
	}

	public void setEnvelop(String envelop) {
		prefs.edit().putString("envelop", envelop).commit();
	}

	public String getVersion() {
		return prefs.getString("version", "");
	}

	public void setVersion(String version) {
		prefs.edit().putString("version", version).commit();
	}
}
