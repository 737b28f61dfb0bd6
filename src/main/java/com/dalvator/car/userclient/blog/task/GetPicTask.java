/*
 * Collects, on a background thread, the file paths of all JPEG and PNG images in the external
 * media store, newest modified first, and hands the list to the listener on completion.
 */
package com.dalvator.car.userclient.blog.task;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;

import com.dalvator.car.userclient.CarApplication;
import com.dalvator.car.userclient.interfaces.INotifyCommon;

import java.util.ArrayList;
import java.util.List;

public class GetPicTask extends AsyncTask<Void, Void, List<String>>{

	private int retCode = 1;
	private INotifyCommon listener;
	private static final String TAG = "GetPicTask";
	
	public GetPicTask(INotifyCommon listener){
		this.listener=listener;
	}
	
	@Override
	protected List<String> doInBackground(Void... params) {
		List<String> lImageSrc=new ArrayList<String>();
		Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		ContentResolver mContentResolver=CarApplication.mContext.getContentResolver();
		// The two placeholders match either mime type, and DATE_MODIFIED DESC puts recently
		// changed images first.
		Cursor mCursor = mContentResolver
				.query(mImageUri, null, "mime_type=? or mime_type=?",
						new String[] { "image/jpeg", "image/png" },
						MediaStore.Images.Media.DATE_MODIFIED+" DESC");
		while(mCursor.moveToNext()){
			String path=mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media.DATA));	
			lImageSrc.add(path);
		}
		mCursor.close();
		Log.i(TAG, "list size:"+lImageSrc.size());
		return lImageSrc;
	}
	
	@Override
	protected void onPostExecute(List<String> arg) {
		// retCode is never changed in this class, so the listener always receives 1.
		listener.notifyChange(arg,retCode);		
	}

}
