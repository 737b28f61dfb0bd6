/*
 * Base for pager adapters whose pages are views added to the container. destroyItem removes the
 * page and isViewFromObject matches by identity, so a subclass's instantiateItem must return the
 * very view it added. setPrimaryItem tracks the current page and tells the listener only when the
 * page changes.
 */
package com.dalvator.car.userclient.ui.gallery.GalleryWidget;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * Pages are plain views; the listener hears of each new current page.
 */
public abstract class BasePagerAdapter extends PagerAdapter {
    /**
     * Starts at -1 so the first setPrimaryItem, even for page 0, counts as a change.
     */
    protected int mCurrentPosition = -1;
    protected OnItemChangeListener mOnItemChangeListener;

    public void setOnItemChangeListener(OnItemChangeListener listener) {
        mOnItemChangeListener = listener;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        // ViewPager calls this on every populate; only a change of page is reported.
        if (mCurrentPosition == position)
            return;
        mCurrentPosition = position;
        if (mOnItemChangeListener != null)
            mOnItemChangeListener.onItemChange(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    public static interface OnItemChangeListener {
        public void onItemChange(int currentPosition);
    }
}
