/*
 * Shows coach search results, each row a photo and a name, and opens the coach's detail screen
 * when a row is tapped. By default at most three rows are shown. getView reuses the row through a
 * holder in the view's plain tag, fills it, and then attaches a new click listener that captures
 * that row's item. setCount can change the number shown before notifyDataSetChanged is called, but
 * it must stay within lData's size.
 */
package com.dalvator.car.userclient.adapter;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvator.car.userclient.R;
import com.dalvator.car.userclient.activity.CoachDetailActivity;
import com.dalvator.car.userclient.datastruct.CoachListDataStruct;
import com.dalvator.car.userclient.utils.UiUtils;

import java.util.List;

/**
 * 教练搜索结果列表适配器
 *
 */
public class SearchCoachAdapter extends BaseAdapter {
    private static final String TAG = "CoachListAdapter";
    private Context mContext;
    private LayoutInflater mInflater;
    private List<CoachListDataStruct> lData;
    private int iCount;

    /**
     * adapter构造函数
     *
     * @param context context
     * @param data    data
     */
    public SearchCoachAdapter(Context context, List<CoachListDataStruct> data) {
        this.mContext = context;
        this.mInflater = LayoutInflater.from(context);
        this.lData = data;
        // Caps the first count at three: 5 results give 3 rows, and 2 results give 2.
        iCount = lData.size() <= 3 ? lData.size() : 3;
    }

    @Override
    public int getCount() {
        // The log shows the full list size, while the method returns the capped count.
        Log.d(TAG, "getCount:" + lData.size());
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
        // Read before the view is prepared and declared final so the click listener below can
        // capture it.
        final CoachListDataStruct item = lData.get(position);
        ViewHolder viewHolder = null;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.search_activity_coach_list_item, null);
            // 初始化view holder
            viewHolder = initViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // 填充数据
        setItemData(viewHolder, item);
        // Replaced on every bind so a recycled view opens the coach it now shows, not the one it
        // showed before.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, CoachDetailActivity.class);
                // Both the coach's id and uid are passed to the detail screen as extras under
                // these keys.
                intent.putExtra("coach_detail_extra_id", item.lId);
                intent.putExtra("coach_detail_extra_uid", item.lUid);
                mContext.startActivity(intent);
            }
        });
        return convertView;
    }


    private class ViewHolder {
        ImageView imgPhoto;
        TextView tvName;
    }

    /**
     * 初始化view holder
     */
    private ViewHolder initViewHolder(View convertView) {
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.imgPhoto = (ImageView) convertView.findViewById(R.id.search_activity_coach_list_item_img);
        viewHolder.tvName = (TextView) convertView.findViewById(R.id.search_activity_coach_list_item_tv);
        return viewHolder;
    }


    /**
     * 给view填充数据
     */
    private void setItemData(ViewHolder viewHolder, CoachListDataStruct item) {
        // The photo falls back to a default head image through UiUtils. The name is set as it is,
        // with no default for empty text.
        UiUtils.setImageSrc(item.strPhoto, R.drawable.my_default_head_img, viewHolder.imgPhoto);
        viewHolder.tvName.setText(item.strName);
    }

}
