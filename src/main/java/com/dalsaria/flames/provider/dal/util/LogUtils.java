/*
 * Thin wrapper over Log.d, used by the event bus and observers.
 */
package com.dalsaria.flames.provider.dal.util;

import android.util.Log;

public class LogUtils {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
