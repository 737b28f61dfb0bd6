/*
 * Shows the chosen images as a grid with a remove button on each, followed by an add tile. Entries
 * starting with http are loaded by ImageLoader with placeholder options; any other entry is
 * treated as a local path and handed to ImageCacheUtils. Removing an entry edits the list object
 * passed to the constructor directly and refreshes the grid.
 */
package com.dalvator.car.userclient.blog.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dalvator.car.userclient.R;
import com.dalvator.car.userclient.utils.ImageCacheUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class BlogNewSelectImageResultAdapter extends BaseAdapter{
	//选中的图片
	private List<String> lSelectPic;
	//用于inflate布局
	private LayoutInflater inflater;
	private Context mContext;
	//图片工具类
	private ImageCacheUtils imgUtils;
	//显示选中
	private int selectedPosition = -1;
	private DisplayImageOptions options;
	//用户限制选择多少张图片
		private int iPicSize = 0;
	public BlogNewSelectImageResultAdapter(Context context,List<String> lPic,int iSize){
		inflater = LayoutInflater.from(context);
		lSelectPic = lPic;
		iPicSize = iSize;
		mContext=context;
		imgUtils=ImageCacheUtils.getInstance();
		options = new DisplayImageOptions.Builder()
        .showImageOnLoading(R.drawable.placehold_pic)      //加载图片时的图片
        .showImageForEmptyUri(R.drawable.placehold_pic)  //没有图片资源时的默认图片
        .cacheInMemory(true)
        .cacheOnDisc(true)
        .considerExifParams(true)   //考虑图片的EXIF信息
        .showImageOnFail(R.drawable.placehold_pic) //图片加载/解码过程中错误时候显示的图片      
        .build();
		
	}
	

	public int getCount() {
		// The extra slot is the add tile, placed after the last image.
		return lSelectPic.size() + 1;
	}

	public Object getItem(int index) {
		return null;
	}

	public long getItemId(int index) {
		return index;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// Each call inflates a new view and holder; convertView is never reused.
		View view = inflater.inflate(R.layout.blog_new_select_image_result_item, parent, false);
		ViewHolder holder = new ViewHolder();
		holder.image = (ImageView)view.findViewById(R.id.blog_new_select_image_result_item_src);
		holder.imgCancel=(ImageView)view.findViewById(R.id.blog_new_select_image_result_item_cancel);
		if(position==lSelectPic.size()){
			holder.image.setImageResource(R.drawable.blog_new_add_pic_icon);
			holder.imgCancel.setVisibility(View.GONE);
			// When the list has reached the limit, e.g. 9 of 9, the add tile sits at position 9
			// and its image is hidden.
			if (position == this.iPicSize){
				holder.image.setVisibility(View.GONE);
			}
		}else{
			if(lSelectPic.get(position).startsWith("http")){
				ImageLoader.getInstance().displayImage(lSelectPic.get(position), holder.image,options);
			}else{
				imgUtils.showImageView(lSelectPic.get(position), holder.image);
			}
			holder.imgCancel.setVisibility(View.VISIBLE);
		}
		holder.imgCancel.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The position comes from the tag set at bind time; unboxing it to int makes
				// remove delete by index rather than by value.
				int iIndex=(Integer)v.getTag();
				lSelectPic.remove(iIndex);
				notifyDataSetChanged();
			}
		});
		holder.imgCancel.setTag(position);
		return view;
	}
	public class ViewHolder {
		public ImageView image;
		public ImageView imgCancel;
	}
	
}
