/*
 * Shows school search results, each row a logo and a title, and opens the school's detail screen
 * when a row is tapped. By default at most three rows are shown. getView reuses the row through a
 * holder in the plain tag, fills it from lData, and binds a new click listener that captures that
 * row's item. The count comes from iCount, which setCount can change before notifyDataSetChanged
 * is called, as long as it stays within lData's size.
 */
package com.dalvator.car.userclient.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvator.car.userclient.R;
import com.dalvator.car.userclient.activity.SchoolDetailActivity;
import com.dalvator.car.userclient.datastruct.SchoolListDataStruct;
import com.dalvator.car.userclient.utils.UiUtils;

import java.util.List;

/**
 * 驾校搜索结果列表适配器
 *
 */
public class SearchSchoolAdapter extends BaseAdapter {
    private static final String TAG = "SearchSchoolAdapter";
    private Context mContext;
    private LayoutInflater mInflater;
    private List<SchoolListDataStruct> lData;
    private int iCount;

    /**
     * adapter构造函数
     *
     * @param context context
     * @param data    data
     */
    public SearchSchoolAdapter(Context context, List<SchoolListDataStruct> data) {
        this.mContext = context;
        this.mInflater = LayoutInflater.from(context);
        this.lData = data;
        // For example, 10 results give 3 rows and 1 result gives 1.
        iCount = lData.size() <= 3 ? lData.size() : 3;
    }


    @Override
    public int getCount() {
        return iCount;
    }

    /**
     * 设置要显示的子项数目，必须在外部设置后调用notifyDataSetChanged才能有效
     *
     * @param count 显示的子项的数目
     */
    public void setCount(int count) {
        iCount = count;
    }

    @Override
    public Object getItem(int position) {
        return lData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Declared final so the listener created below captures this row's item.
        final SchoolListDataStruct item = lData.get(position);
        ViewHolder viewHolder = null;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.search_activity_school_list_item, null);
            // 初始化view holder
            viewHolder = initViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // 填充数据
        setItemData(viewHolder, item);
        // A new listener on each bind keeps a recycled view tied to the school it now shows.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, SchoolDetailActivity.class);
                // Only the school's id is passed, under a school-specific extra key.
                intent.putExtra("school_detail_extra_id", item.lId);
                mContext.startActivity(intent);
            }
        });

        return convertView;
    }


    private class ViewHolder {
        ImageView imgLogo;
        TextView tvTitle;
    }


    /**
     * 初始化view holder
     */
    private ViewHolder initViewHolder(View convertView) {
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.imgLogo = (ImageView) convertView.findViewById(R.id.search_activity_school_list_item_img);
        viewHolder.tvTitle = (TextView) convertView.findViewById(R.id.search_activity_school_list_item_tv);

        return viewHolder;
    }


    /**
     * 给view填充数据
     */
    private void setItemData(ViewHolder viewHolder, SchoolListDataStruct item) {
        UiUtils.setImageSrc(item.strLogo, R.drawable.global_default_img_icon, viewHolder.imgLogo);
        // The title is set as it is, with no default for rejected or empty text, unlike
        // SchoolListAdapter.
        viewHolder.tvTitle.setText(item.strTitle);

    }

}
