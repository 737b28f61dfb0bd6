/*
 * Shows a list of place results, each row giving a title, an address and a selection mark. The row
 * count is held separately from the list size so a caller can show fewer rows than the list holds.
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
import com.dalvator.car.userclient.datastruct.PoiInfoDataStruct;

import java.util.List;

public class PoiListAdapter extends BaseAdapter {

	private static final String TAG = "PoiListAdapter";
	private LayoutInflater mInflater;
	
	private List<PoiInfoDataStruct> lData;
	/**
	 * The number of rows reported to the list view. It starts as the list size and must not exceed
	 * it, or getView would index past the end.
	 */
	private int iCount;
	
	public PoiListAdapter(Context context, List<PoiInfoDataStruct> data) {
		mInflater = LayoutInflater.from(context);
		lData = data;
		setCount(lData.size());
	}
	
	@Override
	public int getCount() {
		return iCount;
	}
	
	/**
	 * The list view only picks up a new count after notifyDataSetChanged.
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
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.activity_select_location_poi_list_item, null);
			holder = new ViewHolder();
			holder.imgSelect = (ImageView) convertView.findViewById(R.id.activity_select_location_poi_list_item_img); 
			holder.tvTitle = (TextView) convertView.findViewById(R.id.activity_select_location_poi_list_item_title_tv);
			holder.tvAddress = (TextView) convertView.findViewById(R.id.activity_select_location_poi_list_item_address_tv);
			convertView.setTag(R.id.activity_select_location_poi_list_tag_view, holder);
		} else {
			holder = (ViewHolder) convertView.getTag(R.id.activity_select_location_poi_list_tag_view);
		}
		
		PoiInfoDataStruct item = lData.get(position);
		holder.tvTitle.setText(item.strTitle);
		holder.tvAddress.setText(item.strAddress);
		
		// INVISIBLE rather than GONE keeps the mark's space, so titles stay aligned whether a row
		// is selected or not.
		holder.imgSelect.setVisibility(item.bIsSelected?View.VISIBLE:View.INVISIBLE);
		
		return convertView;
	}

	private class ViewHolder {
		ImageView imgSelect;
		TextView tvTitle;
		TextView tvAddress;
	}
}
