/*
 * Stand-in for the push SDK's entry (no push server here): starting it and the activity hooks do
 * nothing.
 */
package com.dalsaria.msg.push.c;

import android.content.Context;

public class b_2 {
    private static final b_2 instance = new b_2();

    public static b_2 a() {
        return instance;
    }

    public void a(Context context, boolean debug) {
    }

    public void a(Context activity) {
    }

    public void b(Context activity) {
    }
}
