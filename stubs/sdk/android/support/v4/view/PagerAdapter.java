/*
 * Stand-in for android.support.v4.view.PagerAdapter (support-v4, served only as an AAR): the
 * members that the flames pager adapter overrides and calls, feeding the ViewPager stand-in.
 */
package android.support.v4.view;

import android.view.View;
import android.view.ViewGroup;

public abstract class PagerAdapter {

    private ViewPager viewPager;

    public abstract int getCount();

    public abstract boolean isViewFromObject(View view, Object object);

    public Object instantiateItem(ViewGroup container, int position) {
        throw new UnsupportedOperationException("Required method instantiateItem was not overridden");
    }

    public void destroyItem(ViewGroup container, int position, Object object) {
        throw new UnsupportedOperationException("Required method destroyItem was not overridden");
    }

    public void notifyDataSetChanged() {
        if (viewPager != null) {
            viewPager.dataSetChanged();
        }
    }

    void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
    }
}
