/*
 * Wraps the default SharedPreferences in static getters and setters keyed by fixed strings. It
 * adds named accessors for the login credentials, the chosen service and server, and a connection
 * start time. Every write uses apply(), which updates the in-memory values at once and writes them
 * to disk in the background, so a read right after a set sees the new value.
 */
package com.rensavio.Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Locale;

/**
 * Every setting lives in the app's one default preferences file. The string getters for the
 * selection default to "" so callers can lowercase or uppercase them without a null check.
 */
public class SharedPreferenceHelper {

    /**
     * Any Context of the app resolves to the same default file, so activities, adapters and
     * services all share one set of values.
     */
    private static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean getSharedPreferenceBoolean(Context context, String key, boolean defValue) {
        return getPreferences(context).getBoolean(key, defValue);
    }

    public static void setSharedPreferenceBoolean(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    /**
     * As with getBoolean and getString, getInt throws ClassCastException if the key holds a value
     * of another type.
     */
    public static int getSharedPreferenceInt(Context context, String key, int defValue) {
        return getPreferences(context).getInt(key, defValue);
    }

    public static void setSharedPreferenceInt(Context context, String key, int value) {
        getPreferences(context).edit().putInt(key, value).apply();
    }

    public static String getSharedPreferenceString(Context context, String key, String defValue) {
        return getPreferences(context).getString(key, defValue);
    }

    public static void setSharedPreferenceString(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).apply();
    }

    public static void setLoggedIn(Context context, String username, String password) {
        // Both keys go in one edit, so username and password are replaced together.
        getPreferences(context).edit().putString("USERNAME", username).putString("PASSWORD", password).apply();
    }

    public static void setCurrentService(Context context, String service) {
        setSharedPreferenceString(context, "CURRENT_SERVICE", service);
    }

    public static String getCurrentService(Context context) {
        return getSharedPreferenceString(context, "CURRENT_SERVICE", "");
    }

    public static String getCurrentServiceLowercase(Context context) {
        return getCurrentService(context).toLowerCase();
    }

    public static void setSelectedFlag(Context context, String flag) {
        setSharedPreferenceString(context, "SELECTED_FLAG", flag);
    }

    public static String getSelectedFlag(Context context) {
        return getSharedPreferenceString(context, "SELECTED_FLAG", "");
    }

    public static void setSelectedCountry(Context context, String country) {
        setSharedPreferenceString(context, "SELECTED_COUNTRY", country);
    }

    public static String getSelectedCountry(Context context) {
        return getSharedPreferenceString(context, "SELECTED_COUNTRY", "");
    }

    public static void setSelectedServerName(Context context, String serverName) {
        setSharedPreferenceString(context, "SELECTED_SERVER_NAME", serverName);
    }

    public static String getSelectedServerName(Context context) {
        return getSharedPreferenceString(context, "SELECTED_SERVER_NAME", "");
    }

    public static void setConnectionTime(Context context) {
        // Stores the current wall-clock time in milliseconds as the starting point for
        // getConnectionTime.
        getPreferences(context).edit().putLong("CONNECTION_TIME", System.currentTimeMillis()).apply();
    }

    /**
     * Time since setConnectionTime as "HH:mm:ss"; hours keep counting past 24. With no stored
     * moment it reads "00:00:00".
     */
    public static String getConnectionTime(Context context) {
        long now = System.currentTimeMillis();
        // Defaulting to now makes the elapsed time zero when nothing is stored; the integer
        // division drops any partial second.
        long seconds = (now - getPreferences(context).getLong("CONNECTION_TIME", now)) / 1000;
        // For example, 90061 seconds gives 25:01:01. The hours are 90061 / 3600 = 25, the
        // remainder 90061 % 3600 = 61 gives 1 minute, and 61 % 60 = 1 second.
        return String.format(Locale.ROOT, "%02d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60);
    }
}
