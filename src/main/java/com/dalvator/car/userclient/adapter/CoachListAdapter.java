/*
 * Binds coach records to list rows, each showing a photo, a name and a level. Unlike the grid
 * adapter, the starting count is the full list size with no cap. When getView has no recycled row,
 * it inflates one and caches its children through initViewHolder in the view's plain tag. For new
 * and recycled rows alike, setItemData then fills those children from the record at that position.
 * setCount can later change how many rows are reported.
 */
package com.dalvator.car.userclient.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvator.car.userclient.R;
import com.dalvator.car.userclient.datastruct.CoachListDataStruct;
import com.dalvator.car.userclient.utils.UiUtils;

import java.util.List;

public class CoachListAdapter extends BaseAdapter {

    private static final String TAG = "CoachListAdapter";
    private Context mContext;
    private LayoutInflater mInflater;
	private List<CoachListDataStruct> lData;
	private int iCount;

	public CoachListAdapter(Context context, List<CoachListDataStruct> data) {
	    mContext = context;
		mInflater = LayoutInflater.from(mContext);
		lData = data;
		// The count is a snapshot of the size at construction. Items added afterwards are not
		// shown until setCount raises the count.
		iCount = lData.size();
	}
	
	@Override
	public int getCount() {
	    // This logs the list's current size, which can differ from the count returned once
	    // setCount has been used.
	    Log.d(TAG, "getCount:" + lData.size());
		return iCount;
	}

	/**
	 * Keep the count no larger than lData's size, because getItem and setItemData index the list
	 * without a bounds check.
	 */
	public void setCount(int count) {
		this.iCount = count;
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
		ViewHolder viewHolder;
		
		if (convertView == null) {
			//获取布局的view
			convertView = mInflater.inflate(R.layout.activity_coach_list_item, null);
			viewHolder = initViewHolder(convertView);
			// Uses the plain, unkeyed tag, so the reuse branch must read it with getTag() and
			// nothing else may overwrite that tag.
			convertView.setTag(viewHolder);
		} else {
			//getTag()再铺满的列中复用
			viewHolder = (ViewHolder)convertView.getTag();
		}
		
		setItemData(viewHolder, position);
		
		return convertView;
	}

    /**
     * Looks up the three children once per inflated row. A missing id would leave a null field
     * that setItemData later dereferences.
     */
    private ViewHolder initViewHolder(View convertView) {
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.imgPhoto = (ImageView) convertView.findViewById(R.id.coach_list_item_photo_img);
        viewHolder.tvName = (TextView) convertView.findViewById(R.id.coach_list_item_name_tv);
        viewHolder.tvLevel = (TextView) convertView.findViewById(R.id.coach_list_item_level_tv);
        return viewHolder;
    }
    
    /**
     * Runs for every row, new or recycled, and overwrites all three views, so nothing from a
     * previous row remains.
     */
    private void setItemData(ViewHolder viewHolder, int position){
        CoachListDataStruct coachInfo = lData.get(position);
        UiUtils.setImageSrc(coachInfo.strPhoto, R.drawable.my_default_head_img, viewHolder.imgPhoto);
        viewHolder.tvName.setText(coachInfo.strName);
        // Level 4 shows as 4 followed by the fixed rating suffix.
        viewHolder.tvLevel.setText(coachInfo.iLevel + "级好评度");
    }

	private class ViewHolder{
		ImageView imgPhoto;
		TextView tvName;
		TextView tvLevel;
    }



}
