/*
 * ImageView subclass that adds only the two standard constructors, so it can be built in code or
 * inflated from layout XML.
 */
package com.dalsaria.flames.ui.base.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 界面库的图片控件
 */
public class FlaImageView extends ImageView {

    public FlaImageView(Context context) {
        super(context);
    }

    public FlaImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
