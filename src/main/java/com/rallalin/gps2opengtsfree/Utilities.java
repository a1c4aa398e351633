/*
 * Logs info lines under the GpsTest tag, and copies the account and device IDs from the default
 * shared preferences into the static AppSettings.
 */
package com.rallalin.gps2opengtsfree;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.rallalin.gps2opengtsfree.model.AppSettings;

public class Utilities {

    static final String TAG = "GpsTest";

    public static void LogInfo(String message) {
        Log.i(TAG, message);
    }

    // Loads the account and device IDs from the app's settings.
    public static void PopulateAppSettings(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Both values are trimmed, so " fleet " is stored as fleet. A missing account gives an
        // empty string and a missing device gives test01.
        AppSettings.setAcctID(prefs.getString("account_id", "").trim());
        AppSettings.setDevID(prefs.getString("device_id", "test01").trim());
    }
}
