package com.prirelix.android.token;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app version that was last started, kept in the default preferences.
 */
public class ServerTimeOffset {
    static final String KEY = "stored_version";

    public static String getStoredVersion(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY, null);
    }

    public static void storeVersion(Context context, String version) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY, version).commit();
    }
}
