/*
 * Shows rating comments in a list. Each row shows a name, a star rating, a time text and the
 * comment body in an emoji-capable text view. No count field is kept: getCount reads the list size
 * on every call, so the reported count always follows the list's current contents. getView takes
 * the record first, then inflates or reuses a row, and writes all four views every time.
 */
package com.dalvator.car.userclient.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dalvator.car.userclient.R;
import com.dalvator.car.userclient.datastruct.RateDetailDataStruct;
import com.rockerhieu.emojicon.EmojiconTextView;

import java.util.List;

public class CommentListAdapter extends BaseAdapter {

    private static final String TAG = "BranchListAdapter";
    private Context mContext;
    private LayoutInflater mInflater;
	private List<RateDetailDataStruct> lData;

	public CommentListAdapter(Context context, List<RateDetailDataStruct> lCommentInfo) {
	    mContext = context;
	    lData = lCommentInfo;
		mInflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount() {
		// Read live on each call, so added or removed comments change the count without any
		// setter.
		return lData.size();
	}

	@Override
	public Object getItem(int position) {
		return lData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids equal positions, so they identify row slots rather than particular comments.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		
		// The record is fetched before any inflation, so an out-of-range position throws before a
		// view is created.
		RateDetailDataStruct commentInfo = lData.get(position);
		if (convertView == null) {
			//获取布局的view
			convertView = mInflater.inflate(R.layout.coach_detail_comment_list_item, null);
			viewHolder = new ViewHolder();
			viewHolder.tvName = (TextView) convertView.findViewById(R.id.coach_detail_comment_list_item_name_tv);
			viewHolder.ratingBar = (RatingBar) convertView.findViewById(R.id.coach_detail_comment_list_item_rating);
			viewHolder.tvDate = (TextView) convertView.findViewById(R.id.coach_detail_comment_list_item_date_tv);
			viewHolder.tvContent = (EmojiconTextView) convertView.findViewById(R.id.coach_detail_comment_list_item_content_tv);
			// A keyed tag, so the else branch must read the holder back with this same id.
			convertView.setTag(R.id.coach_detail_comment_list_item_tag_view, viewHolder);
		} else {
			viewHolder = (ViewHolder)convertView.getTag(R.id.coach_detail_comment_list_item_tag_view);
		}
		
		
		viewHolder.tvName.setText(commentInfo.strName);
		// The double score is narrowed to float for the RatingBar, so 4.5 becomes 4.5f.
		viewHolder.ratingBar.setRating((float)commentInfo.dScore);
		viewHolder.tvDate.setText(commentInfo.strTime);
		// All four setters also run on recycled rows, so no text or rating from an earlier comment
		// carries over.
		viewHolder.tvContent.setText(commentInfo.strComment);
			
		
		return convertView;
	}

	/**
	 * Holds the four child views found once per inflated row, each matched by its own id.
	 */
	private class ViewHolder{
		TextView tvName;
		RatingBar ratingBar;
		EmojiconTextView tvContent;
		TextView tvDate;
    }

}
