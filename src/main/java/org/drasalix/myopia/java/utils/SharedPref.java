package org.drasalix.myopia.java.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's one plain preferences file, read and written by key.
 */
public class SharedPref {

    private static final String FILE_NAME = "drasalix_prefs";
    private static SharedPreferences preferences;

    public static void init(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static String read(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public static double read(String key, double defValue) {
        return preferences.getFloat(key, (float) defValue);
    }

    public static void write(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public static void write(String key, float value) {
        preferences.edit().putFloat(key, value).apply();
    }

    public static void remove(String key) {
        preferences.edit().remove(key).apply();
    }
}
