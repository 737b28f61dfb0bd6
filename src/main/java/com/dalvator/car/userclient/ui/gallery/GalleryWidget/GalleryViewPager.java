/*
 * A ViewPager with both the code constructor and the layout-inflation constructor, adding no
 * behaviour of its own.
 */
package com.dalvator.car.userclient.ui.gallery.GalleryWidget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * 图片浏览的ViewPager, 在布局中使用
 */
public class GalleryViewPager extends ViewPager {

    public GalleryViewPager(Context context) {
        super(context);
    }

    public GalleryViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
