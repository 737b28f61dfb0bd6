/*
 * Backs an image-picker grid in which position 0 is a camera tile and each later position shows a
 * local image path from the list, shifted by one. Selected items are kept as adapter positions in
 * lSelect, capped by iSize, and getSelectPath turns them back into a semicolon-terminated path
 * string. Thumbnails are decoded on a four-thread pool, downsampled to about 400 pixels and
 * rotated per EXIF. They are stored as soft references keyed by path, then posted back through a
 * Handler to the ImageView that asked for them.
 */
package com.dalvator.car.userclient.blog.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dalvator.car.userclient.CarApplication;
import com.dalvator.car.userclient.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BlogNewSelectImageAdapter extends BaseAdapter {
	// 系统上下文
	private Context mContext;
	private LayoutInflater mInflater;
	// 图片组件portrait宽度，为了方便显示，宽高相等
	private int iWidth = 0;
	// 图片资源组
	private List<String> lImageSrc;
	// 选中的图片
	private List<Integer> lSelect;
	// 记录最多可以选择多少张
	private int iSize = 0;
	// 日志tag
	private static final String TAG = "SelectImageAdapter";
	/**
	 * Thumbnails keyed by file path; soft references let the runtime clear them under memory
	 * pressure, after which showImageView decodes the image again.
	 */
	private ConcurrentHashMap<String, SoftReference<Bitmap>> imageCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>();
	/**
	 * Created in the constructor, so it posts to the looper of the thread that built the adapter.
	 */
	private Handler mHandler;
	ExecutorService executorService;
	
	// 引入额外参数，最多可以选择多少图片
	public BlogNewSelectImageAdapter(Context context, List<String> lImageSrc,
			int iSize) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		this.lImageSrc = lImageSrc;
		this.iSize = iSize;
		this.lSelect = new ArrayList<Integer>();
		// 根据屏幕宽度计算，每行三张
		iWidth = (CarApplication.SCREEN_WIDTH - CarApplication
				.dip2px(26)) / 3;
		mHandler = new Handler();
		executorService = Executors.newFixedThreadPool(4); //固定四个线程来执行任务
	}

	@Override
	public int getCount() {
		// One extra slot for the camera tile at position 0, so an empty list still yields one
		// item.
		return lImageSrc.size() + 1;
	}
	
	public void setImageData(List<String> data){
		// Replaces the backing list but keeps lSelect, whose positions getSelectPath then resolves
		// against the new list.
		this.lImageSrc=data;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public int getSelectCount() {
		return lSelect.size();
	}

	/**
	 * Toggles a position; the Integer cast below picks remove(Object) rather than remove by index.
	 * A new position is refused once the limit is reached and above one. With a limit of one the
	 * old choice is replaced, e.g. iSize 1, selected [3], setSelect(5) gives [5]. With iSize 0
	 * neither check matches after the first add, so selection is unbounded.
	 */
	public void setSelect(int select) {
		if (lSelect.contains(select))
			lSelect.remove((Integer) select);
		else {
			if (lSelect.size() == iSize && iSize > 1)
				return;
			if (lSelect.size() == iSize && iSize == 1)
				lSelect.clear();
			lSelect.add(select);
		}
		this.notifyDataSetChanged();
	}

	/**
	 * Maps each selected position back to lImageSrc minus one for the camera tile, in selection
	 * order, e.g. positions [2,1] give lImageSrc[1];lImageSrc[0]; with a trailing semicolon.
	 * Returns null, not an empty string, when nothing is selected.
	 */
	public String getSelectPath() {
		String strFilePath;
		if (lSelect.size() == 0)
			strFilePath = null;
		else {
			strFilePath = "";
			for (int i = 0; i < lSelect.size(); i++)
				strFilePath += lImageSrc.get(lSelect.get(i) - 1) + ";";
		}
		return strFilePath;
	}
	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Log.i(TAG, "list size:" + lImageSrc.size());
		// A view is inflated fresh on every call and convertView is not reused, so each cell gets
		// its own square layout params of iWidth.
		if (position == 0) {
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(iWidth,
					iWidth);
			convertView = mInflater.inflate(R.layout.blog_new_select_image_camera, null);
			convertView.setLayoutParams(lp);			
		} else {
			convertView = mInflater.inflate(R.layout.blog_new_select_image_item, null);
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(iWidth,
					iWidth);
			convertView.setLayoutParams(lp);
			// 设置相应属性
			ImageView imgSrc = (ImageView) convertView.findViewById(R.id.blog_new_select_image_item_src);
			ImageView imgSelect = (ImageView) convertView
					.findViewById(R.id.blog_new_select_image_item_select);
			// 加载图片
			showImageView(position, imgSrc);
			// lSelect holds adapter positions, so the same position value that setSelect received
			// is checked here.
			if (lSelect.contains(position))
				imgSelect.setImageResource(R.drawable.blog_new_image_select_focus);
			else
				imgSelect.setImageResource(R.drawable.blog_new_image_select_normal);
		}
		return convertView;
	}
	
	/**
	 * 解析图片并且加载
	 */
	private void showImageView(int iIndex, ImageView imgView) {
		// Minus one because position 0 is the camera tile.
		String strFilePath = lImageSrc.get(iIndex - 1);
		Bitmap bmp = null;
		
		// A cached bitmap is shown at once. A missing, cleared or recycled one is queued for
		// decoding, and the view is set to null until the task posts the result.
		if (imageCache.containsKey(strFilePath)) {
			SoftReference<Bitmap> reference = imageCache.get(strFilePath);
			bmp = reference.get();
			if (bmp == null || bmp.isRecycled()) {
				// The Thread object is only passed as a Runnable: the pool thread calls its run,
				// and it is never started on its own.
				Thread p = new Thread(new SetImageResource(strFilePath, imgView));
				executorService.execute(p);
			}
		} else {
			Thread p = new Thread(new SetImageResource(strFilePath, imgView));
			executorService.execute(p);
		}
		imgView.setImageBitmap(bmp);
	}
	

	/**
	 * 以最省内存的方式读取本地图片
	 * 
	 * @param path
	 * @return
	 * @throws IOException
	 */
	public Bitmap revitionImageSize(String path) throws IOException {
		BufferedInputStream in = new BufferedInputStream(new FileInputStream(
				new File(path)));

		// 获取这个图片的宽和高
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the dimensions, so no pixel memory is allocated.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(in, null, options); // 此时返回bm为空
		// The stream is reopened later because the bounds pass has consumed it.
		in.close();
		int i = 0;
		// Finds the smallest shift i at which both sides, halved i times, fit within 400, then
		// decodes at inSampleSize 2^i; e.g. 3000x2000 needs i=3 (375x250), so the sample size is
		// 8. If the bounds pass cannot read the file, both sizes are -1, the test passes at i=0
		// and the full decode returns null.
		while (true) {
			if ((options.outWidth >> i <= 400)
					&& (options.outHeight >> i <= 400)) {
				in = new BufferedInputStream(new FileInputStream(
						new File(path)));
				options.inSampleSize = (int) Math.pow(2.0d, i);
				options.inJustDecodeBounds = false;
				Bitmap bm = BitmapFactory.decodeStream(in, null, options);
				in.close();
				return bm;
			}
			i += 1;
		}

	}

	private int getBitmapDegree(String path) {
		int iDegree = 0;
		try {
			// 从指定路径下读取图片，并获取其EXIF信息
			ExifInterface exifInterface = new ExifInterface(path);
			// 获取图片的旋转信息
			int iOrientation = exifInterface.getAttributeInt(
					ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			// Only the three plain rotation tags map to angles; any other value, mirrored ones
			// included, or a read failure leaves 0.
			switch (iOrientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				iDegree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				iDegree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				iDegree = 270;
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return iDegree;
	}

	private Bitmap rotateBitmapByDegree(Bitmap bm, int iDegree) {
		// 根据旋转角度，生成旋转矩阵
		Matrix matrix = new Matrix();
		matrix.postRotate(iDegree);
		Bitmap returnBm = null;
		// 将原始图片按照旋转矩阵进行旋转，并得到新的图片
		try {
			// For 0 degrees createBitmap may hand back the source itself, and on OutOfMemoryError
			// the unrotated bitmap is kept instead.
			returnBm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(),
					bm.getHeight(), matrix, true);
		} catch (OutOfMemoryError e) {

		}
		if (returnBm == null) {
			returnBm = bm;
		}
		// The source is recycled only when a distinct rotated copy exists, so exactly one live
		// bitmap is returned.
		if (bm != returnBm) {
			bm.recycle();
		}
		return returnBm;
	}
	
	private class SetImageResource implements Runnable{
		private String strImagePath;
		private ImageView imgView;
		private Bitmap thumb;
		
		public SetImageResource(String strPath,ImageView imgView){
			this.strImagePath=strPath;
			this.imgView=imgView;
		}

		@Override
		public void run() {
			try{
			// Runs on a pool thread: decode, rotate, cache, then hand off to the Handler, since
			// the ImageView is touched only on its own thread. A null decode makes the rotation
			// step throw, and the catch below drops it, leaving the view empty.
			thumb = revitionImageSize(strImagePath);
			int iDegree = getBitmapDegree(strImagePath);
			thumb = rotateBitmapByDegree(thumb, iDegree);
			imageCache.put(strImagePath, new SoftReference<Bitmap>(thumb));
			mHandler.post(new Runnable(){
				@Override
				public void run() {
					imgView.setImageBitmap(thumb);
				}
			});
			}catch(Exception e){
				
			}
		}
		
	}

}
