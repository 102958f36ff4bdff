/*
 * Stores and reads values in one private preferences file, choosing the typed SharedPreferences
 * call from the runtime class of the value or the default.
 */
package com.dalsaria.flames.ui.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 存取 SharedPreferences, 值的类型跟随所给的值或默认值
 */
public class PreferenceUtil {

    private static final String NAME = "flames";

    public static void put(Context context, String key, Object value) {
        SharedPreferences.Editor editor = prefs(context).edit();
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            // Other types, Float included, are stored as their toString text, and a null value
            // given to putString removes the key.
            editor.putString(key, value == null ? null : value.toString());
        }
        editor.apply();
    }

    public static Object get(Context context, String key, Object defaultValue) {
        SharedPreferences sp = prefs(context);
        if (defaultValue instanceof Integer) {
            // The stored type must match the default's type, or SharedPreferences throws
            // ClassCastException. Example: put(ctx, "k", 1.5f) stores "1.5", and get(ctx, "k", 0f)
            // returns the String "1.5".
            return sp.getInt(key, (Integer) defaultValue);
        } else if (defaultValue instanceof Long) {
            return sp.getLong(key, (Long) defaultValue);
        } else if (defaultValue instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultValue);
        }
        return sp.getString(key, defaultValue == null ? null : defaultValue.toString());
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }
}
