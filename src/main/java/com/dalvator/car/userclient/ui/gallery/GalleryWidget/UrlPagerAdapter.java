/*
 * Builds a new ImageView for each page and loads its entry by kind. The list reference is kept as
 * given, so getCount follows later changes to the caller's list.
 */
package com.dalvator.car.userclient.ui.gallery.GalleryWidget;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dalvator.car.userclient.utils.ImageCacheUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * One ImageView page per entry: http URLs through Universal Image Loader, local paths through
 * ImageCacheUtils.
 */
public class UrlPagerAdapter extends BasePagerAdapter {
    private Context mContext;
    private List<String> lUrl;

    public UrlPagerAdapter(Context context, List<String> lUrl) {
        mContext = context;
        this.lUrl = lUrl;
    }

    @Override
    public int getCount() {
        return lUrl.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imgView = new ImageView(mContext);
        String strUrl = lUrl.get(position);
        // The prefix test matches https as well as http; anything else, such as a file path, goes
        // to ImageCacheUtils.
        if (strUrl.startsWith("http"))
            ImageLoader.getInstance().displayImage(strUrl, imgView);
        else
            ImageCacheUtils.getInstance().showImageView(strUrl, imgView);
        // Added before it is returned, so destroyItem's removeView and the identity check in
        // isViewFromObject find this same view.
        container.addView(imgView);
        return imgView;
    }

    @Override
    public int getItemPosition(Object object) {
        // The list may shrink (BlogNewBrowserImageActivity), so every page is rebuilt on a change.
        return POSITION_NONE;
    }
}
