/*
 * Sends one profile change (photo, name or exam status, chosen by iOp) as a form-encoded POST on a
 * worker thread, parses the reply into UpdateProfileRetData, and reports it with the response's
 * "retcode" to the listener on the UI thread. Only the field that matches iOp is sent; the other
 * values passed to the constructor are ignored.
 */
package com.dalvator.car.userclient.task;

import android.os.AsyncTask;
import android.util.Log;

import com.dalvator.car.userclient.datastruct.UpdateProfileRetData;
import com.dalvator.car.userclient.interfaces.INotifyCommon;
import com.dalvator.car.userclient.utils.Constants;
import com.dalvator.car.userclient.utils.HttpUtils;

import org.json.JSONObject;

public class UpdateProfileTask extends AsyncTask<Void, Void, Object> {
	private String TAG = "UpdateProfileTask";
	private INotifyCommon finishListener;
	private String strPhoto;
	private String strType;
	private String strName;
	private int iExamStatus;
	private int iOp;
	private int retCode;

	public UpdateProfileTask(INotifyCommon listener, String strPhoto, String strType, String strName, int iExamStatus, int iOp) {
		this.finishListener = listener;
		this.strPhoto = strPhoto;
		this.strType = strType;
		this.strName = strName;
		this.iExamStatus = iExamStatus;
		this.iOp = iOp;
	}

	@Override
	protected Object doInBackground(Void... params) {
		Object ret = null;
		try {
			String strParam = getParam();
			String strRetData = HttpUtils.sendPost(Constants.CHANGE_PROFILE_POST_URL, strParam);
			Log.i(TAG, "upload pic task, ret:" + strRetData);
			JSONObject jsonData = new JSONObject(strRetData);
			retCode = jsonData.getInt("retcode");
			ret = UpdateProfileRetData.parseFromJson(jsonData);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	@Override
	protected void onPostExecute(Object result) {
		finishListener.notifyChange(result, retCode);
	}
	
	/**
	 * Builds a single key=value pair; for example iOp UPDATE_PROFILE_EXAMTYPE with iExamStatus 2
	 * gives "status=2". Only the name goes through HttpUtils.encode.
	 */
	private String getParam() {
		String strParam = null;
		switch(iOp) {
		case Constants.UPDATE_PROFILE_PHOTO:
			strParam="photo=" + strPhoto;
			break;
		case Constants.UPDATE_PROFILE_NICK:
			strParam="name=" + HttpUtils.encode(strName);
			break;
		case Constants.UPDATE_PROFILE_EXAMTYPE:
			strParam="status=" + iExamStatus;
			break;
			default:
				throw new IllegalArgumentException("illegal_argment_exception");
		}
		return strParam;
	}
}
