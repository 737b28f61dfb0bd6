/*
 * Lists apps that content can be shared to, each row an icon and a name taken from an AppInfo
 * entry. getView inflates a row only when no recycled view is offered, keeps its two child views
 * in a holder in the view's tag, and refills them from lAppInfo on every call. The count is read
 * from the list each time, so changes the caller makes to that list show up after
 * notifyDataSetChanged.
 */
package com.dalvator.car.userclient.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvator.car.userclient.R;
import com.dalvator.car.userclient.ui.AppInfo;

import java.util.List;

/**
 * app列表adapter
 *
 */
public class SharePlatformAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mInflater;
    private List<AppInfo> lAppInfo;

    public SharePlatformAdapter(Context context, List<AppInfo> lAppData) {
        mContext = context;
        lAppInfo = lAppData;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // Read from the list on each call rather than cached, so it always matches the caller's
        // list.
        return lAppInfo.size();
    }

    @Override
    public Object getItem(int index) {
        return lAppInfo.get(index);
    }

    @Override
    public long getItemId(int index) {
        // The position serves as the id.
        return index;
    }

    @Override
    public View getView(int index, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;

        if (view == null) {
            view = mInflater.inflate(R.layout.share_dialog_item, null);
            viewHolder = new ViewHolder();
            viewHolder.tvAppName = (TextView) view.findViewById(R.id.share_dialog_item_text);
            viewHolder.ivAppIcon = (ImageView) view.findViewById(R.id.share_dialog_item_thumb);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        AppInfo appItem = lAppInfo.get(index);
        viewHolder.tvAppName.setText(appItem.strAppName);
        // The icon is already a Drawable on AppInfo, so it is set directly with no loading step.
        viewHolder.ivAppIcon.setImageDrawable(appItem.bmpIcon);
        return view;
    }

    private class ViewHolder {
        public TextView tvAppName;
        public ImageView ivAppIcon;
    }
}
