/*
 * getView returns the stored view for a position and ignores convertView, so each item keeps its
 * own view. Positions outside the list, or an empty list, give null and a count of 0. The list is
 * created on the first addView, and every access locks on the adapter. An item's id is its
 * position.
 */
package com.tv.videoapps.screen;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * Adapter backed by a list of ready-made views.
 */
public class ViewListAdapter extends BaseAdapter {
	private ArrayList<View> views;

	@Override
	public int getCount() {
		synchronized (this) {
			return (views == null ? 0 : views.size());
		}
	}

	@Override
	public Object getItem(int position) {
		synchronized (this) {
			return ((views != null && position >= 0 && position < views.size()) ? views.get(position) : null);
		}
	}

	@Override
	public long getItemId(int position) {
		return (position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		synchronized (this) {
			return (views != null && position >= 0 && position < views.size()) ? views.get(position) : null;
		}
	}

	/**
	 * Adds a view to the list.
	 */
	public void addView(View view) {
		synchronized (this) {
			if (views == null) {
				views = new ArrayList<View>();
			}
			views.add(view);
		}
	}
}
