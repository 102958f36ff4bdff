/*
 * Stand-in for com.dalsaria.gonzalez.ScreenAdapter (the maker's screen scaling library): scales a
 * length on the 1920x1080 design to the screen's long side.
 */
package com.dalsaria.gonzalez;

import android.content.res.Resources;
import android.util.DisplayMetrics;

public class ScreenAdapter {

    private static final ScreenAdapter INSTANCE = new ScreenAdapter();

    public static ScreenAdapter getInstance() {
        return INSTANCE;
    }

    public int scale(int px) {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return Math.round(px * Math.max(metrics.widthPixels, metrics.heightPixels) / 1920f);
    }
}
