/*
 * Pager adapter over a growing list of ready-made views: the page at a position is the view at
 * that index. That view is attached to the pager's container when the page is created and detached
 * when it is destroyed. The list only grows, and notifyDataSetChanged is needed after addView for
 * the pager to see the new count.
 */
package com.dalsaria.flames.ui.base.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息图片页面的适配器, 每个页面一个View
 */
public class MessagePagerAdapter extends PagerAdapter {

    private final List<View> views = new ArrayList<>();

    public void addView(View view) {
        views.add(view);
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page key is the view itself, because instantiateItem returns it.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = views.get(position);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Only detached from the container; the view stays in the list and is attached again when
        // paged back.
        container.removeView((View) object);
    }
}
