package com.prirelix.android.token;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The difference between the server's clock and this device's, in seconds, kept in the default
 * preferences.
 */
public class TimeOffset {
    static final String KEY = "time_offset_seconds";

    public static int getOffsetSeconds(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY, 0);
    }

    public static void setOffsetSeconds(Context context, int seconds) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(KEY, seconds).commit();
    }
}
