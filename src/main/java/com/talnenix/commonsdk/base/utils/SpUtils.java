/*
 * Reads and writes boolean flags in one app-private SharedPreferences file that every caller
 * shares through SP_NAME.
 */
package com.talnenix.commonsdk.base.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SpUtils {
    private static final String SP_NAME = "talnenix_sdk_sp";

    private static SharedPreferences getSp(Context context) {
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public static boolean getBooleanValueFromSP(Context context, String key, boolean defaultValue) {
        return getSp(context).getBoolean(key, defaultValue);
    }

    public static void setParam(Context context, String key, boolean value) {
        // apply() writes to disk in the background, so a read right after sees the new value from
        // memory, but a crash before the write finishes can lose it.
        getSp(context).edit().putBoolean(key, value).apply();
    }
}
