/*
 * Binds coach records to grid cells, each showing a photo, a name and a level, for no more than
 * Constants.COACH_LIST_DISPLAY_LIMIT coaches. The constructor fixes the visible count once.
 * getView then inflates a new cell or reuses a recycled one, and fills it from the record at that
 * position. setCount can later replace the count, and getView and getItem index the list directly,
 * so the count must stay within the list's size.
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
import com.dalvator.car.userclient.datastruct.CoachListDataStruct;
import com.dalvator.car.userclient.utils.Constants;
import com.dalvator.car.userclient.utils.UiUtils;

import java.util.List;

public class CoachGridAdapter extends BaseAdapter{

    private static final String TAG = "CoachListAdapter";
    private Context mContext;
    private LayoutInflater mInflater;
	private List<CoachListDataStruct> lData;
	private int iCount;

	public CoachGridAdapter(Context context, List<CoachListDataStruct> data) {
	    mContext = context;
	    lData = data;
		mInflater = LayoutInflater.from(context);
		// The count is the smaller of the list size and the limit, taken once. For example, 3
		// coaches under a larger limit give 3, and more coaches than the limit give exactly the
		// limit. Later changes to the list do not update it.
		iCount = lData.size()<=Constants.COACH_LIST_DISPLAY_LIMIT?lData.size():Constants.COACH_LIST_DISPLAY_LIMIT;
	}
	
	@Override
	public int getCount() {
		return iCount;
	}

	/**
	 * This replaces the capped count from the constructor. A value larger than lData's size makes
	 * getView and getItem index past the end.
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
		// Ids follow the position, not the coach record.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		
		if (convertView == null) {
			//获取布局的view
			convertView = mInflater.inflate(R.layout.school_detail_coach_grid_item, null);
			viewHolder = new ViewHolder();
			viewHolder.imgPhoto = (ImageView) convertView.findViewById(R.id.coach_grid_item_photo_img);
			viewHolder.tvName = (TextView) convertView.findViewById(R.id.coach_grid_item_name_tv);
			viewHolder.tvLevel = (TextView) convertView.findViewById(R.id.coach_grid_item_level_tv);			
			// The holder is stored under a keyed tag, so the reuse branch must read it back with
			// the same id key.
			convertView.setTag(R.id.coach_grid_item_tag_view, viewHolder);
		} else {
			//getTag()再铺满的列中复用
			viewHolder = (ViewHolder)convertView.getTag(R.id.coach_grid_item_tag_view);
		}
		
		CoachListDataStruct coachInfo = lData.get(position);
		UiUtils.setImageSrc(coachInfo.strPhoto, R.drawable.my_default_head_img, viewHolder.imgPhoto);
		viewHolder.tvName.setText(coachInfo.strName);
		// The integer level is followed by a fixed text suffix, so level 5 shows as 5 and then
		// that suffix.
		viewHolder.tvLevel.setText(coachInfo.iLevel + "级好评度");
		
		return convertView;
	}

	/**
	 * Holds the three child views found once per inflated cell, so rebinding a recycled cell skips
	 * the findViewById lookups.
	 */
	class ViewHolder{
		ImageView imgPhoto;
		TextView tvName;
		TextView tvLevel;
    }



}
