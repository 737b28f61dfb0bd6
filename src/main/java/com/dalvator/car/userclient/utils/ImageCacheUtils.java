package com.dalvator.car.userclient.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * Downsampled bitmaps keyed by file path. Soft references let the GC drop entries under memory
 * pressure, and those entries are then decoded again.
 */
public class ImageCacheUtils {
	public static ImageCacheUtils cacheInstance = null;
	public HashMap<String, SoftReference<Bitmap>> imageCache = null;
	private Handler mHandler;

	public ImageCacheUtils(){
		// The Handler binds to the constructing thread's Looper, and all decoded bitmaps are
		// posted there. That thread is whichever one first calls getInstance.
		mHandler = new Handler();
		imageCache = new HashMap<String, SoftReference<Bitmap>>();
	}

	/**
	 * getInstance
	 * @return
	 */
	public static ImageCacheUtils getInstance(){
		if(cacheInstance == null ){
			cacheInstance = new ImageCacheUtils();
		}
		return cacheInstance;
	}

	/**
	 * set ImageView resource
	 * @param strFilePath
	 * @param imgView
	 */
	public synchronized void showImageView(String strFilePath,ImageView imgView){
		Bitmap bmp = null;
		if(imageCache.containsKey(strFilePath)){
			SoftReference<Bitmap> bmpSoftReference = imageCache.get(strFilePath);
			bmp = bmpSoftReference.get();
			if(bmp == null || bmp.isRecycled()){
				new Thread(new SetImageResource(strFilePath,imgView)).start();
			}
		}
		else{
			new Thread(new SetImageResource(strFilePath,imgView)).start();
		}
		// On a miss or a cleared entry, the view is set to null at once and filled later from the
		// background thread.
		imgView.setImageBitmap(bmp);
	}

	private class SetImageResource implements Runnable{
		private String strImagePath;
		private Bitmap thumb;
		private ImageView imgView;

		public SetImageResource(String strPath,ImageView imgView) {
			strImagePath = strPath;
			this.imgView = imgView;
		}

		public void run() {
			try {
				//image size
				thumb = revitionImageSize(strImagePath);
				// TEMP and CROP files are never cached, so they are decoded fresh every time.
				if(!strImagePath.endsWith(Constants.CACHE_IMAGE_TEMP) && !strImagePath.endsWith(Constants.CACHE_IMAGE_CROP))
				{
					// Decode threads run side by side: the map is only touched under this lock.
					synchronized (ImageCacheUtils.this) {
						imageCache.put(strImagePath, new SoftReference<Bitmap>(thumb));
					}
				}

				//set the bitmap on the handler's thread
				mHandler.post(new Runnable() {

					public void run() {
						imgView.setImageBitmap(thumb);
					}
				});
			} catch (Exception e) {
			}
		}
	}

	public Bitmap revitionImageSize(String path) throws IOException {
		BufferedInputStream in = new BufferedInputStream(new FileInputStream(new File(path)));
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the bounds and allocates no pixels. The stream is then
		// reopened because this pass consumed it.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(in, null, options);
		in.close();

		int i = 0;

		while (true) {
			if (((options.outWidth >> i <= 800)
					&& (options.outHeight >> i <= 800))) {
				break;
			}
			i += 1;
		}

		in = new BufferedInputStream(new FileInputStream(new File(path)));
		// The sample size is the smallest power of two that brings both sides to 800 or less. For
		// example, 3000x2000 gives i=2, inSampleSize 4, and a 750x500 result.
		options.inSampleSize = (int) Math.pow(2.0D, i);
		options.inJustDecodeBounds = false;
		options.inPreferredConfig = Bitmap.Config.RGB_565;

		//define the purge Bitmap.Config is system temporary in recycled;
		//meanwhile Bitmap is tagged a recycled in the picture, it can be reused; use the operation is bmp.recycle()
		options.inPurgeable = true;

		//temporarily allocate memory for a Bitmap.Config can be purged area;
		options.inInputShareable = true;

		Bitmap resultBmp = BitmapFactory.decodeStream(in, null, options);
		in.close();

		return resultBmp;
	}
}
