// Stand-in for Google Analytics v3's Tracker (not served here): only the members that
// jp.co.syrirex.analytics calls. Hits go to the log, as a tracker in dry-run mode sends none.
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {
    static final String TAG = "GAV3";

    private final Map<String, String> fields = new TreeMap<String, String>();

    /** Keeps a field for every later hit. */
    public synchronized void set(String key, String value) {
        fields.put(key, value);
    }

    /** Sends one hit: the kept fields with the hit's own, logged as one line. */
    public synchronized void send(Map<String, String> params) {
        Map<String, String> hit = new TreeMap<String, String>(fields);
        hit.putAll(params);
        Log.i(TAG, "hit " + hit);
    }
}
