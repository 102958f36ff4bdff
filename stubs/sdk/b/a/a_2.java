/*
 * Replacement for the layout helper: RelativeLayout params placed on a 1920x1080 design, scaled to
 * the screen; negative sizes (-2 wrap, -1 match) are kept as they are.
 */
package b.a;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.widget.RelativeLayout;

public class a_2 {
    public static RelativeLayout.LayoutParams a(int x, int y, int w, int h, boolean flag) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(scale(w), scale(h));
        params.leftMargin = scale(x);
        params.topMargin = scale(y);
        return params;
    }

    private static int scale(int px) {
        if (px < 0) {
            return px;
        }
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        return px * Math.max(dm.widthPixels, dm.heightPixels) / 1920;
    }
}
