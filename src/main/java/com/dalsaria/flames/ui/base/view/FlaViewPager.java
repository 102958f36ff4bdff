/*
 * ViewPager subclass whose only addition is setPagerAdapter, which accepts only a
 * MessagePagerAdapter and passes it to setAdapter.
 */
package com.dalsaria.flames.ui.base.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import com.dalsaria.flames.ui.base.adapter.MessagePagerAdapter;

/**
 * 消息图片翻页控件
 */
public class FlaViewPager extends ViewPager {

    public FlaViewPager(Context context) {
        super(context);
    }

    public FlaViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagerAdapter(MessagePagerAdapter adapter) {
        setAdapter(adapter);
    }
}
