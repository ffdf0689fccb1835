package com.bravivik.presto.pcl;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Remembers when something last happened, by key, in the app's shared preferences, so the marks
 * are kept across restarts.
 */
public class CacheMarker {
    private static final String PREFS_NAME = "PrestoCacheMarker";

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Marks the key as having happened now.
     */
    public static void justHappened(Context context, String key) {
        long now = System.currentTimeMillis();
        // commit writes before returning, so a mark is on disk even if the process dies right
        // after. It blocks the calling thread meanwhile.
        getPrefs(context).edit().putLong(key, now).commit();
        Log.d("PrestoTag.CL", "cache marker '" + key + "' set at " + now);
    }

    /**
     * True when the key was marked less than ms milliseconds ago. A key never marked, or marked
     * in the future (the clock was set back), has not happened recently.
     */
    public static boolean happenedRecently(Context context, String key, long ms) {
        long when = getPrefs(context).getLong(key, 0L);
        // 0 is the default for a key never marked.
        if (when <= 0L) {
            return false;
        }
        long age = System.currentTimeMillis() - when;
        // For example, a mark made 10000 ms ago with ms 60000 is recent. With ms 0 or below,
        // nothing is ever recent.
        return age >= 0 && age < ms;
    }
}
